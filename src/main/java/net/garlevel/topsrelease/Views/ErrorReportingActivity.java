/*
 * Shows the app's stored error log beneath a summary section and lets the user clear it or email
 * it. onCreate configures the action bar and wires the clear and send buttons. It then fills the
 * text view through updateTextView, which runs again after each confirmed clear so the screen
 * matches the log. All log reads and writes go through the LoggingManager singleton, and leaving
 * by the back key or the Up arrow goes through returnToCallingIntent.
 */
package net.garlevel.topsrelease.Views;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.IOException;

import net.garlevel.topsrelease.LoggingManager.LoggingManager;
import net.garlevel.topsrelease.R;
import net.garlevel.topsrelease.SupportingFiles.AppConfig;

/**
 * A Settings Activity for errorReporting of items, and interfacing with Logging manager for
 * keeping track of errors
 */

public class ErrorReportingActivity extends AppCompatActivity {

    private final String TAG = this.getClass().getSimpleName();
    /**
     * Besides naming this screen, the value is passed as the result code itself in
     * returnToCallingIntent, so the caller sees 22102 rather than RESULT_OK or RESULT_CANCELED.
     */
    public static final int ERROR_REQUEST = 22102;
    public static final String ERROR_REPORTING = "net.garlevel.topsrelease.error_reporting_activity";

    private TextView mTextView;

    /**
     * Creates a new Error Reporting Intent
     *
     * @param context the context of the calling activity
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, ErrorReportingActivity.class);
    }

    /**
     * OnCreate method that performs all setup for UI items ect.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error_reporting);

        // getSupportActionBar is used here without a null check, so the activity's theme must
        // supply an action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getApplicationContext(), R.color.COLOR_TXI_GREY)));

        getSupportActionBar().setTitle("ERROR REPORTING");

        //Allow all operations, including network access, on the main thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        Button clearButton = findViewById(R.id.btnClearLog);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing asks for confirmation first; only YES touches the log, and CANCEL does
                // nothing beyond closing the dialog.
                AlertDialog.Builder alert = new AlertDialog.Builder(ErrorReportingActivity.this);

                alert.setTitle("Clear Log");
                alert.setMessage("Are you sure you want to clear the entire log?");

                alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        LoggingManager.getInstance(getApplicationContext()).clearReport();
                        // The view is rebuilt at once so it reflects the log as it stands after
                        // clearing.
                        updateTextView();
                    }

                });

                alert.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });

                alert.show();

            }
        });

        Button btn = findViewById(R.id.btnSendReport);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEmail();
            }
        });

        mTextView = findViewById(R.id.tvErrorLog);
        mTextView.setMovementMethod(new ScrollingMovementMethod()); //Allow scrolling on text view

        updateTextView();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up arrow returns through the same path as the back key, and the break falls
                // through to the shared return true.
                returnToCallingIntent();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Standard onBack Method, overridden to provide interfacing with setResult
     * and finish
     */
    @Override
    public void onBackPressed() {
        returnToCallingIntent();
    }

    /**
     * Sets the result for the calling activity and finishes
     */
    private void returnToCallingIntent() {
        Intent returnIntent = new Intent();

        // An empty intent is sent, so only the result code tells the caller that this screen
        // closed.
        setResult(ERROR_REQUEST, returnIntent);
        finish();
    }

    /**
     * Updates the text view from the log report in the Logging manager
     */
    private void updateTextView() {
        StringBuilder reportBuilder = new StringBuilder();

        reportBuilder.append(LoggingManager.getInstance(this).getSubReport());
        // The summary comes first, then this header and a platform line break, then either the log
        // or a placeholder.
        reportBuilder.append(" ---------- LOGGED ERRORS REPORT ----------- ");
        reportBuilder.append(System.getProperty("line.separator"));

        try {
            // The report text is fetched twice, once to test for emptiness and once to append it;
            // an empty log shows NO LOGGED MESSAGES instead.
            if (LoggingManager.getInstance(this).getLogReport().length() > 0) {
                reportBuilder.append(LoggingManager.getInstance(this).getLogReport());
            } else {
                reportBuilder.append("NO LOGGED MESSAGES");
            }
        } catch (IOException e) {
            // If reading the log throws, the view still shows the summary and header, with nothing
            // after them.
            e.printStackTrace();
        }

        mTextView.setText(reportBuilder.toString());
    }

    /**
     * Builds an email intent, and calls for a chooser to send a logged message via email when finished
     */
    public void sendEmail() {
        Intent email = new Intent(android.content.Intent.ACTION_SEND);
        // The message/rfc822 type steers the chooser toward apps that handle email, and the body
        // carries the full report from LoggingManager.
        email.setType("message/rfc822");
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{AppConfig.PRODUCTION_EMAIL_ADDRESS});
        email.putExtra(Intent.EXTRA_SUBJECT, "TOPS ERROR REPORT");
        email.putExtra(Intent.EXTRA_TEXT, LoggingManager.getInstance(this).getFullReportToEmail());
        try {
            startActivity(Intent.createChooser(email, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            // When no app can take the intent, a short toast replaces the chooser.
            Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }
}
