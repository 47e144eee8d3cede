package net.garlevel.topsrelease;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import net.garlevel.topsrelease.LoggingManager.LoggingManager;
import net.garlevel.topsrelease.SupportingFiles.AppConfig;
import net.garlevel.topsrelease.SupportingFiles.SessionManager;
import net.garlevel.topsrelease.SupportingFiles.TXISquareManager;
import net.garlevel.topsrelease.Views.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import tops.TopsServer;

/**
 * Starts the TOPS stand-in for each test, points the app at it, and gives each test fresh
 * app singletons.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected TopsServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        for (Class<?> type : new Class<?>[]{LoggingManager.class, SessionManager.class, TXISquareManager.class}) {
            java.lang.reflect.Field field = type.getDeclaredField("sharedManager");
            field.setAccessible(true);
            field.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        server = TopsServer.start(0);
        AppConfig.TOPS_API_URL = "http://localhost:" + server.port() + "/";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected SessionManager session() {
        return SessionManager.getInstance(app);
    }

    /** A driver signed in as LoginActivity leaves the session, with onboarding done. */
    protected void signIn() {
        session().setValueForKey("kUsername", "driver1");
        session().setValueForKey("kPassword", "Hook&Chain7");
        session().setBoolForKey("kIsLoggedIn", true);
        session().setBoolForKey("kFirstBoot", true);
    }

    protected void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    /** Points the app at a port that nothing listens on, so each request gets a null reply. */
    protected void serverUnreachable() throws java.io.IOException {
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            AppConfig.TOPS_API_URL = "http://localhost:" + closed.getLocalPort() + "/";
        }
    }

    protected void goOffline() {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    /** Runs the main looper until the condition holds, while the app's requests run. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out waiting");
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Waits for the activity to start another one and returns that intent. */
    protected Intent waitForStart(Activity activity) throws InterruptedException {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Signs in, opens Home and searches for the text; the intent Home then starts. */
    protected Intent searchFromHome(String text) throws InterruptedException {
        signIn();
        HomeActivity home = launch(HomeActivity.class, null).get();
        return search(home, text);
    }

    protected Intent search(HomeActivity home, String text) throws InterruptedException {
        ((EditText) home.findViewById(R.id.txtSearchField)).setText(text);
        home.findViewById(R.id.btnSearch).performClick();
        return waitForStart(home);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup();
    }
}
