/*
 * Settings screen with two buttons. Error reporting opens ErrorReportingActivity for a result.
 * Logout returns RESULT_OK with SETTINGS_LOGOUT set to true and leaves acting on it to the caller,
 * because this screen touches no session data itself.
 */
package net.garlevel.topsrelease.Views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import net.garlevel.topsrelease.R;

/**
 * Opens error reporting, and signs out: logout finishes with the SETTINGS_LOGOUT extra, which
 * HomeActivity.onActivityResult reads. Back or Up finishes without it.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Prefixed with the package name so the extra cannot clash with extras from other sources.
     */
    public static final String SETTINGS_LOGOUT = "net.garlevel.topsrelease.settings_logout";

    public static Intent newIntent(Context context) {
        return new Intent(context, SettingsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // The Up arrow comes back as android.R.id.home and is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.settings);

        findViewById(R.id.btnErrorReporting).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Started for a result, with ERROR_REQUEST as the request code.
                startActivityForResult(ErrorReportingActivity.newIntent(SettingsActivity.this), ErrorReportingActivity.ERROR_REQUEST);
            }
        });

        findViewById(R.id.btnLogout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent result = new Intent();
                result.putExtra(SETTINGS_LOGOUT, true);
                // The result is set before finish so the caller receives it with the extra.
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishing without setResult gives the caller RESULT_CANCELED and no logout extra.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
