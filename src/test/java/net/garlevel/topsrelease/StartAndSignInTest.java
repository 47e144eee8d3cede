/*
 * Follows the path from start to sign-in. The splash screen forwards to login and finishes, and
 * login rejects missing fields locally before sending Login to the test server. A successful
 * sign-in stores the credentials and opens home, while a refusal or an unreachable server keeps
 * the user at login with a message, and a session that is already signed in skips login. Settings,
 * opened from home with request code 2802, can open error reporting; logout clears the session and
 * returns to login, while back leaves the session as it was.
 */
package net.garlevel.topsrelease;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import net.garlevel.topsrelease.Views.ErrorReportingActivity;
import net.garlevel.topsrelease.Views.HomeActivity;
import net.garlevel.topsrelease.Views.LoginActivity;
import net.garlevel.topsrelease.Views.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class StartAndSignInTest extends AppTestCase {

    private LoginActivity startApp() {
        // The splash screen is built directly so its outgoing intent can be checked; login is then
        // launched with that same intent.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent login = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        return launch(LoginActivity.class, login).get();
    }

    private void type(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.etUsername)).setText(user);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
    }

    @Test
    public void goodCredentialsSignInAndOpenHome() throws Exception {
        LoginActivity login = startApp();
        type(login, "driver1", "Hook&Chain7");

        // Sign-in completes asynchronously, so the test waits until login starts the next
        // activity.
        Intent home = waitForStart(login);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(session().isLoggedIn());
        assertEquals("driver1", session().getValueForKey("kUsername"));
        // The plain password is stored right after login; HomeActivity encodes it on its first
        // launch.
        assertEquals("Hook&Chain7", session().getValueForKey("kPassword"));
    }

    @Test
    public void missingOrBadCredentialsStayAtLogin() throws Exception {
        LoginActivity login = startApp();
        // An empty password or a username of only whitespace counts as missing, and no Login
        // request is sent.
        type(login, "driver1", "");
        assertEquals(login.getString(R.string.login_missing_fields), text(login, R.id.tvLoginMessage));
        type(login, " ", "Hook&Chain7");
        assertEquals(login.getString(R.string.login_missing_fields), text(login, R.id.tvLoginMessage));
        assertNull(server.lastParameters("Login"));

        type(login, "driver1", "wrong password");
        // The server's refusal text is shown as is, and the session stays signed out.
        waitFor(() -> text(login, R.id.tvLoginMessage).equals("Invalid user name or password"));
        assertFalse(session().isLoggedIn());

        // With the server stopped, login shows the no-internet message.
        server.stop();
        type(login, "driver1", "Hook&Chain7");
        waitFor(() -> text(login, R.id.tvLoginMessage).equals(login.getString(R.string.error_no_internet_connection)));
        assertFalse(session().isLoggedIn());
        assertNull(nextStarted());
    }

    @Test
    public void loggedInSessionGoesStraightHome() {
        signIn();
        LoginActivity login = launch(LoginActivity.class, null).get();
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void settingsLogoutClearsTheSessionAndOpensLogin() {
        signIn();
        HomeActivity home = launch(HomeActivity.class, null).get();
        home.findViewById(R.id.btnSettings).performClick();
        ShadowActivity.IntentForResult toSettings = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(2802, toSettings.requestCode);

        SettingsActivity settings = launch(SettingsActivity.class, toSettings.intent).get();
        settings.findViewById(R.id.btnErrorReporting).performClick();
        ShadowActivity.IntentForResult toReporting = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(ErrorReportingActivity.class.getName(), toReporting.intent.getComponent().getClassName());
        assertEquals(ErrorReportingActivity.ERROR_REQUEST, toReporting.requestCode);

        // Back leaves the session as it is.
        SettingsActivity backedOut = launch(SettingsActivity.class, toSettings.intent).get();
        backedOut.onBackPressed();
        // The back result from settings is handed to home in the same way the system would deliver
        // it.
        shadowOf(home).receiveResult(toSettings.intent, shadowOf(backedOut).getResultCode(), shadowOf(backedOut).getResultIntent());
        assertTrue(session().isLoggedIn());

        settings.findViewById(R.id.btnLogout).performClick();
        assertTrue(settings.isFinishing());
        // Logout finishes settings with RESULT_OK; home then opens login, having cleared the
        // password to "" and reset DID_ENC_PASSWORD.
        shadowOf(home).receiveResult(toSettings.intent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(session().isLoggedIn());
        assertEquals("", session().getValueForKey("kPassword"));
        assertFalse(session().getBoolForKey("DID_ENC_PASSWORD"));
    }
}
