/*
 * Covers the first-run onboarding screen. Each permission button asks for confirmation in a dialog
 * before requesting its permission, and the finish button is enabled only after write access is
 * granted. Finishing sets kFirstBoot and opens home, and a denial offers a snackbar whose action
 * opens the app's details settings. Push registration sends the device token and details to the
 * server as UpdateDeviceInfo, and the buttons come back whether the server accepts, refuses or
 * cannot be reached.
 */
package net.garlevel.topsrelease;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import net.garlevel.topsrelease.LoggingManager.LoggingManager;
import net.garlevel.topsrelease.Views.HomeActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class OnBoardingTest extends AppTestCase {

    /**
     * Signs in and sets kFirstBoot to false, the state in which the home gate redirects here.
     */
    private OnBoardingActivity onBoarding() {
        signIn();
        session().setBoolForKey("kFirstBoot", false);
        return launch(OnBoardingActivity.class, null).get();
    }

    /** Taps the button, answers Yes in the dialog and returns the permission the system asked for. */
    private String ask(OnBoardingActivity onBoarding, int button) {
        onBoarding.findViewById(button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Only the first permission of the last request is returned, so each button is expected to
        // ask for a single permission first.
        return shadowOf(onBoarding).getLastRequestedPermission().requestedPermissions[0];
    }

    @Test
    public void grantingWriteEnablesFinishWhichOpensHome() {
        OnBoardingActivity onBoarding = onBoarding();
        Button finish = onBoarding.findViewById(R.id.btnSetupComplete);
        assertFalse(finish.isEnabled());

        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, ask(onBoarding, R.id.btnGetWrite));
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission is granted in the shadow and the result is fed in directly; the screen
        // reads it to relabel the button and enable finish.
        onBoarding.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("WRITE ACCESS GRANTED", text(onBoarding, R.id.btnGetWrite));
        assertTrue(finish.isEnabled());

        finish.performClick();
        // Finishing stores kFirstBoot as true, so the home gate stops sending the user here.
        assertTrue(session().getBoolForKey("kFirstBoot"));
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void aDenialOffersTheAppSettings() throws Exception {
        OnBoardingActivity onBoarding = onBoarding();
        assertEquals(Manifest.permission.CAMERA, ask(onBoarding, R.id.btnGetCamera));
        onBoarding.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        // The snackbar appears asynchronously; its action button uses the material library's
        // snackbar_action id.
        waitFor(() -> onBoarding.findViewById(com.google.android.material.R.id.snackbar_action) != null);
        Button enable = onBoarding.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals("ENABLE", enable.getText().toString());

        enable.performClick();
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent points at this package's own details page.
        assertEquals("package:net.garlevel.topsrelease", settings.getDataString());
        // The screen still works after the trip to settings: the GPS button asks for fine
        // location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, ask(onBoarding, R.id.btnGetGPS));
    }

    @Test
    public void pushRegistrationSendsTheTokenToTops() throws Exception {
        OnBoardingActivity onBoarding = onBoarding();
        onBoarding.findViewById(R.id.btnPush).performClick();
        // Registration completes asynchronously and marks success with kDidRegisterTops.
        waitFor(() -> session().getBoolForKey("kDidRegisterTops"));

        JSONObject sent = server.lastParameters("UpdateDeviceInfo");
        // The DeviceID sent is the stored FCM token, which must not be empty.
        assertEquals(session().getValueForKey("kDeviceFCMToken"), sent.getString("DeviceID"));
        assertFalse(sent.getString("DeviceID").isEmpty());
        assertEquals("2021.1", sent.getString("AppVersion"));
        assertTrue(sent.getString("DeviceModel").contains(Build.MODEL));
        assertTrue(session().getBoolForKey("kPushInternalNotifications"));
        // After success the push button is visible again and its spinner is gone.
        assertEquals(View.VISIBLE, onBoarding.findViewById(R.id.btnPush).getVisibility());
        assertEquals(View.GONE, onBoarding.findViewById(R.id.pbPushNotifications).getVisibility());
    }

    @Test
    public void aRefusedRegistrationBringsTheButtonsBack() throws Exception {
        OnBoardingActivity onBoarding = onBoarding();
        // A wrong stored password makes the server refuse; the wait lasts until the request was
        // made and the push button is enabled and visible again.
        session().setValueForKey("kPassword", "wrong");
        Button push = onBoarding.findViewById(R.id.btnPush);
        push.performClick();
        waitFor(() -> server.lastParameters("UpdateDeviceInfo") != null && push.isEnabled()
                && push.getVisibility() == View.VISIBLE);
        assertTrue(onBoarding.findViewById(R.id.btnSetupComplete).isEnabled());
        assertEquals(View.GONE, onBoarding.findViewById(R.id.pbPushNotifications).getVisibility());
        // A refusal leaves kDidRegisterTops false and keeps finish enabled.
        assertFalse(session().getBoolForKey("kDidRegisterTops"));

        // Write access is granted so the failure message is kept in the log.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        serverUnreachable();
        push.performClick();
        // getLogReport throws IOException, so the lambda wraps it in an AssertionError to fit the
        // wait condition.
        waitFor(() -> {
            try {
                return LoggingManager.getInstance(app).getLogReport().contains("UpdateDeviceInfo FAILED");
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(push.isEnabled() && push.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, onBoarding.findViewById(R.id.pbPushNotifications).getVisibility());
    }
}
