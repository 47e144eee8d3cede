/*
 * Collects a signature on a landscape pad and hands it back to the launching activity as
 * Base64-encoded SVG text. Callers start it through newIntent with the amount shown in the
 * agreement line, and read the result under RETURN_SIGNATURE_STRING. The pad's listener enables
 * Save and Clear once something is drawn and disables them when the pad is cleared. Save, Cancel,
 * the back key and the Up arrow all end in returnToCallingIntent, which sets the result and
 * finishes.
 */
package net.garlevel.topsrelease.Views;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import net.garlevel.topsrelease.R;
import net.garlevel.topsrelease.SupportingFiles.SignatureCaputure.views.SignaturePad;

public class CaputureSignatureActivity extends AppCompatActivity {

    private final String TAG = this.getClass().getSimpleName();

    private SignaturePad mSignaturePad;
    private Button mClearButton;
    private Button mBtnSave;
    private Button mBtnCancel;

    public static final int SIGNATURE_REQUEST_CODE = 120;
    /**
     * This is the extra key under which a saved signature comes back; it is set only on a
     * RESULT_OK return.
     */
    public static final String RETURN_SIGNATURE_STRING = "net.garlevel.topsrelease.signature_string";

    private static final String SIGNATURE_AMOUNT = "net.garlevel.topsrelease.signature_amount";

    public static Intent newIntent(Context context, String signatureAmount) {
        Intent newIntent = new Intent(context, CaputureSignatureActivity.class);
        newIntent.putExtra(SIGNATURE_AMOUNT, signatureAmount);
        return newIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation is fixed before the layout is set, so the signing screen always runs in
        // landscape.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_caputure_signature);

        String totalAmount = getIntent().getStringExtra(SIGNATURE_AMOUNT);

        mSignaturePad = findViewById(R.id.signature_pad);

        mSignaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {
                // nothing yet!
            }

            @Override
            public void onSigned() {
                mBtnSave.setEnabled(true);
                mClearButton.setEnabled(true);
            }

            @Override
            public void onClear() {
                mBtnSave.setEnabled(false);
                mClearButton.setEnabled(false);
            }
        });

        mClearButton = findViewById(R.id.btnClearSignature);
        mClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSignaturePad.clear();
            }
        });

        mBtnSave = findViewById(R.id.btnAcceptSignature);
        mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnToCallingIntent(false);
            }
        });

        mBtnCancel = findViewById(R.id.btnCancelSignature);
        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnToCallingIntent(true);
            }
        });

        TextView tv = findViewById(R.id.tvAgree);
        tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        // If no amount was supplied, Java string concatenation prints it here as null.
        tv.setText("I AGREE TO PAY THE AMOUNT OF " + totalAmount);

    }

    @Override
    public void onBackPressed() {
        returnToCallingIntent(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up arrow follows the same path as the back key, so it also reports a
                // cancelled result.
                this.onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Encodes the current drawing even when cancelling but attaches it only on a save; a cancelled
     * return carries an empty intent under RESULT_CANCELED.
     */
    private void returnToCallingIntent(boolean didCancel) {
        String outputString;

        try {
            outputString = convertStringToBase64(mSignaturePad.getSignatureSvg());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // If encoding fails, a save still returns RESULT_OK but with an empty signature
            // string.
            outputString = "";
        }

        Intent returnIntent = new Intent();

        if (didCancel) {
            setResult(RESULT_CANCELED, returnIntent);

        } else {

            Bundle returnSignature = new Bundle();
            returnSignature.putString(RETURN_SIGNATURE_STRING, outputString);

            returnIntent.putExtras(returnSignature);

            setResult(RESULT_OK, returnIntent);
        }


        // finish comes after setResult so the caller receives the code set just above.
        finish();
    }

    private String convertStringToBase64(String svgString) throws UnsupportedEncodingException {
        byte[] data = svgString.getBytes(StandardCharsets.UTF_8);
        // The DEFAULT flag adds line breaks to the output; for example, the 6 UTF-8 bytes of
        // <svg/> encode to PHN2Zy8+ followed by a newline.
        return Base64.encodeToString(data, Base64.DEFAULT);
    }
}
