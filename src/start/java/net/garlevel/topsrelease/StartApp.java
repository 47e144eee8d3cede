/*
 * Runs the whole app under Robolectric from its launcher activity onward and prints what each
 * screen shows. start() brings up a TopsServer and points AppConfig.TOPS_API_URL at it. It then
 * loops: build the activity from the current intent, drain the main looper, print the title and
 * visible text, and take the next activity the app asked to start. The loop stops when no further
 * start was recorded.
 */
package net.garlevel.topsrelease;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import net.garlevel.topsrelease.SupportingFiles.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tops.TopsServer;

/**
 * The app's start, as Android starts it, with Robolectric as its host: starts the TOPS stand-in,
 * launches the manifest's launcher activity, follows each activity the app starts, and prints
 * each screen it reaches. The README's start command runs it; the test run does not.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The tops.port system property picks the port; 8080 is the default.
        TopsServer server = TopsServer.start(Integer.getInteger("tops.port", 8080));
        // Set before any activity runs, because JSONCalls builds the address from TOPS_API_URL on
        // every call.
        AppConfig.TOPS_API_URL = "http://localhost:" + server.port() + "/";
        System.out.println("TOPS stand-in at " + AppConfig.TOPS_API_URL);

        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (intent != null) {
            // The intent only names the class, and Robolectric needs the Class object to build the
            // activity.
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            // Runs the work already queued on the main looper, so the printout includes updates
            // posted during setup.
            shadowOf(Looper.getMainLooper()).idle();
            // The finished mark flags screens that closed during setup, such as LoginActivity when
            // the session is already logged in.
            System.out.println("== " + screen.getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
            if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
                System.out.println("   title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
            }
            print(activity.findViewById(android.R.id.content));
            // Takes the oldest start recorded on the application. Null ends the loop.
            intent = shadowOf(app).getNextStartedActivity();
        }
        server.stop();
    }

    private static void print(View view) {
        // A hidden or gone view is skipped along with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText is tested before TextView because it is a TextView. It is printed as [hint:
        // text] even when empty.
        if (view instanceof EditText) {
            System.out.println("   [" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        // Walks the tree depth-first, with children in layout order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
