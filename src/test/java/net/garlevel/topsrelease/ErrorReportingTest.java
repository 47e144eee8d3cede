/*
 * Drives the error-reporting screen under Robolectric. A message written through LoggingManager
 * shows up in the screen's log text with a timestamp and a permission summary, goes out as an
 * email through a chooser, and can be cleared after a confirmation dialog. The tests also check
 * that leaving by back or by up sets ERROR_REQUEST as the result code. Messages added before the
 * write permission is granted are not stored.
 */
package net.garlevel.topsrelease;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;

import net.garlevel.topsrelease.LoggingManager.LoggingManager;
import net.garlevel.topsrelease.SupportingFiles.AppConfig;
import net.garlevel.topsrelease.Views.ErrorReportingActivity;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

public class ErrorReportingTest extends AppTestCase {

    @Test
    public void theReportShowsTheLogWhichCanBeClearedAndSent() {
        // The report lists permission states, and a message is kept only with write access, so the
        // permission is granted before the message is logged.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        signIn();
        LoggingManager.getInstance(app).addLogToReport("TOW TRUCK 7 CHECKED IN");
        ErrorReportingActivity reporting = launch(ErrorReportingActivity.class, null).get();
        String report = text(reporting, R.id.tvErrorLog);
        assertTrue(report.contains("WRITE: GRANTED"));
        // (?s) lets .* cross line breaks, so the entry may sit anywhere in the multi-line report;
        // the entry must read "[ yyyy-MM-dd HH:mm:ss ] - " followed by the message.
        assertTrue(report.matches("(?s).*\\[ \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d ] - TOW TRUCK 7 CHECKED IN.*"));

        reporting.findViewById(R.id.btnSendReport).performClick();
        // The send button starts a chooser, and the actual email intent travels inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(AppConfig.PRODUCTION_EMAIL_ADDRESS, email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String body = email.getStringExtra(Intent.EXTRA_TEXT);
        // The body carries session values, such as the signed-in user under kUsername, as well as
        // the log itself.
        assertTrue(body.contains("kUsername: driver1"));
        assertTrue(body.contains("TOW TRUCK 7 CHECKED IN"));

        reporting.findViewById(R.id.btnClearLog).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(text(reporting, R.id.tvErrorLog).endsWith("NO LOGGED MESSAGES"));
    }

    @Test
    public void backAndUpReturnErrorRequest() {
        ErrorReportingActivity reporting = launch(ErrorReportingActivity.class, null).get();
        reporting.onBackPressed();
        assertTrue(reporting.isFinishing());
        assertEquals(ErrorReportingActivity.ERROR_REQUEST, shadowOf(reporting).getResultCode());

        // A fresh instance is launched for the up check because the first one is already
        // finishing.
        reporting = launch(ErrorReportingActivity.class, null).get();
        MenuItem up = new RoboMenuItem(android.R.id.home);
        reporting.onOptionsItemSelected(up);
        assertTrue(reporting.isFinishing());
        assertEquals(ErrorReportingActivity.ERROR_REQUEST, shadowOf(reporting).getResultCode());
    }

    @Test
    public void withoutTheWritePermissionNothingIsLogged() throws Exception {
        LoggingManager.getInstance(app).addLogToReport("NOT KEPT");
        // Without write permission, addLogToReport leaves no log_report.txt in the app's private
        // file directory.
        assertFalse(app.getFileStreamPath("log_report.txt").exists());

        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting the permission afterwards does not bring back the earlier message, so the
        // report is an empty string.
        assertEquals("", LoggingManager.getInstance(app).getLogReport());
    }
}
