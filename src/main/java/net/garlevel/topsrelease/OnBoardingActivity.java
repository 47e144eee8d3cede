/*
 * Walks a user through first-run setup: it asks for camera, location and storage-write permissions
 * through a confirmation dialog, registers the device's Firebase push token with the TOPS server,
 * and lets the user move on to HomeActivity. Each permission button opens a dialog whose yes
 * button fires the system request, and onRequestPermissionsResult then either reruns
 * doPermissionCheck or offers a snackbar link to this app's settings page. doPermissionCheck looks
 * only at write access, and a granted write permission is what enables the finish button. Push
 * registration stores the token, builds a JSON body and runs a JSONTransaction whose callbacks,
 * GUIOnPreExecute and processResults, switch the push button, progress bar and finish button.
 */
package net.garlevel.topsrelease;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.FirebaseMessaging;

import net.garlevel.topsrelease.LoggingManager.LoggingManager;
import net.garlevel.topsrelease.SupportingFiles.AppConfig;
import net.garlevel.topsrelease.SupportingFiles.JSONTransaction;
import net.garlevel.topsrelease.SupportingFiles.SessionManager;
import net.garlevel.topsrelease.SupportingFiles.Utilities;
import net.garlevel.topsrelease.Views.HomeActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnBoardingActivity extends AppCompatActivity implements JSONTransaction.TransactionResponse {

    private Button btnCamera, btnGPS, btnWrite, btnPush, btnFinished;
    /**
     * Spinner shown in place of the push button while the device registration transaction runs.
     */
    private ProgressBar pbPushNotifications;
    /**
     * Request codes are sent with each permission request and matched in
     * onRequestPermissionsResult to tell which permission a result belongs to, so they must stay
     * distinct.
     */
    private static final int REQUEST_PERMISSION_CAMERA = 1;
    private static final int REQUEST_PERMISSION_GPS = 2;
    private static final int REQUEST_PERMISSION_WRITE = 3;

    /**
     * Log tag and message prefix, taken from the runtime class name.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Each request asks for exactly one of these permissions, so grantResults[0] holds its answer.
     */
    private final String PERMISSION_CAMERA = Manifest.permission.CAMERA;
    private final String PERMISSION_LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;
    private final String PERMISSION_WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;


    /**
     * Builds an explicit intent that starts this screen from any context.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, OnBoardingActivity.class);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_boarding);

        btnWrite = findViewById(R.id.btnGetWrite);
        // The write button starts enabled and the finish button disabled; doPermissionCheck flips
        // both when write access is already held, for example on a later visit.
        btnWrite.setEnabled(true);

        btnFinished = findViewById(R.id.btnSetupComplete);
        btnFinished.setEnabled(false);

        btnPush = findViewById(R.id.btnPush);
        pbPushNotifications = findViewById(R.id.pbPushNotifications);

        // Runs on every creation, so a recreated screen shows permissions that were granted in the
        // meantime.
        doPermissionCheck();

    }

    /**
     * When write access is granted, the write button is locked, relabelled and turned green, and
     * the finish button turns blue and enabled; when it is not granted nothing changes, so this
     * check never disables a button.
     */
    private void doPermissionCheck() {

        if (Utilities.isPermissionGranted(this, PERMISSION_WRITE)) {
            btnWrite.setEnabled(false); btnWrite.setText(  "WRITE ACCESS GRANTED" );
            btnWrite.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.COLOR_TXI_GREEN));

            btnFinished.setEnabled(true); btnFinished.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.COLOR_TXI_BLUE));
        }


    }

    /**
     * The View argument is ignored; the dialog text and request code choose which permission is
     * asked for and which name the result handler reports.
     */
    public void doCameraPermission(View view) {
        String[] permissions = {PERMISSION_CAMERA};

        showPermissionDialogue(permissions, "TOPS NEEDS CAMERA ACCESS", REQUEST_PERMISSION_CAMERA);
    }
    public void doGPSPermission(View view) {
        String[] permissions = {PERMISSION_LOCATION};

        showPermissionDialogue(permissions, "TOPS NEEDS TO KNOW YOUR LOCATION", REQUEST_PERMISSION_GPS);

    }
    public void doWritePermission(View view) {
        String[] permissions = {PERMISSION_WRITE};

        showPermissionDialogue(permissions, "TOPS NEEDS TO WRITE TO YOUR STORAGE", REQUEST_PERMISSION_WRITE);

    }


    /**
     * Gets this device's push token from Firebase Cloud Messaging and registers it with TOPS.
     */
    public void doPushRegistration(View view) {
        // Only the success case has a listener; the button state changes only later, once the
        // transaction calls GUIOnPreExecute.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String token) {
                sendRegistrationToServer(token);
            }
        });
    }

    public void finishedSetup(View view) {

        // Stores kFirstBoot as true before opening the home screen; finish is not called, so this
        // activity stays on the back stack.
        SessionManager.getInstance(this).setBoolForKey("kFirstBoot", true);

        startActivity(new Intent(this, HomeActivity.class));

    }


    /**
     * Shows a cancellable dialog with a single yes button; dismissing it sends no request, so the
     * same button can simply be pressed again.
     */
    private void showPermissionDialogue(final String[] permissions,  String errorMsg , final int requestCode) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setCancelable(true);
        alertDialog.setTitle("PERMISSION NECESSARY");
        alertDialog.setMessage(errorMsg);

        alertDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                // The request code goes out with the system prompt and comes back in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(OnBoardingActivity.this, permissions, requestCode);
            }


        });

        AlertDialog dialog = alertDialog.create();
        dialog.show();
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An interrupted permission request delivers no results
        if (grantResults.length == 0) {
            return;
        }

        // Only the branch whose code matches can fire: a grant reruns the button check and a
        // denial shows the settings snackbar with the matching name, so code 2 denied shows ERROR
        // GETTING GPS PERMISSION.
        if (requestCode == REQUEST_PERMISSION_CAMERA && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            doPermissionCheck();

        } else if (requestCode == REQUEST_PERMISSION_CAMERA && grantResults[0] == PackageManager.PERMISSION_DENIED) {

            showSettingsPermissionIntent("CAMERA");
        }

        if (requestCode == REQUEST_PERMISSION_GPS && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            doPermissionCheck();

        } else if (requestCode == REQUEST_PERMISSION_GPS && grantResults[0] == PackageManager.PERMISSION_DENIED) {

            showSettingsPermissionIntent("GPS");
        }

        if (requestCode == REQUEST_PERMISSION_WRITE && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            doPermissionCheck();

        } else if (requestCode == REQUEST_PERMISSION_WRITE && grantResults[0] == PackageManager.PERMISSION_DENIED) {

            showSettingsPermissionIntent("WRITE ACCESS");
        }

    }

    private void showSettingsPermissionIntent(String name) {

        // The snackbar stays until dismissed or replaced, and its ENABLE action opens this app's
        // system settings page, where a denied permission can be switched on by hand.
        Snackbar.make(findViewById(android.R.id.content), "ERROR GETTING " + name + " PERMISSION", Snackbar.LENGTH_INDEFINITE)
                .setAction("ENABLE", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent myAppSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
                        // The package: URI picks which app's details page the settings screen
                        // shows.
                        myAppSettings.setData(Uri.parse("package:" + getPackageName()));
                        // These three flags open settings as a separate task that keeps no history
                        // or recents entry after the user leaves it.
                        myAppSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        myAppSettings.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        myAppSettings.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        startActivity(myAppSettings);
                    }
                }).show();

    }


    private  void sendRegistrationToServer(String token) {

        // The token is saved locally before the server call, so it is kept even if registration
        // fails.
        SessionManager.getInstance(getApplicationContext()).setValueForKey("kDeviceFCMToken", token);


        // If the lookup fails, pinfo stays null and reading versionName below throws a
        // NullPointerException, which the second catch absorbs; the JSON then holds only the
        // fields put before AppVersion.
        PackageInfo pinfo = null;
        try {
            pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        JSONObject deviceRegistrationJSON = new JSONObject();

        try {
            // Alert, badge and sound flags are always sent as 1, and DeviceInfo is the fixed label
            // GCM.
            deviceRegistrationJSON.put("DeviceID", token );
            deviceRegistrationJSON.put("PushAlert", 1 );
            deviceRegistrationJSON.put("PushBadge", 1 );
            deviceRegistrationJSON.put("PushSound", 1 );
            deviceRegistrationJSON.put("DeviceInfo", "GCM" );
            deviceRegistrationJSON.put("AppName", AppConfig.PRODUCT_INSTANCE);
            deviceRegistrationJSON.put("AppVersion", pinfo.versionName);
            deviceRegistrationJSON.put("DeviceModel", Utilities.getDeviceName());
            deviceRegistrationJSON.put("DeviceVersion", Utilities.getOSVersion());

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }

        // This activity is passed as the listener together with the action name UpdateDeviceInfo,
        // which both callbacks compare against.
        JSONTransaction deviceRegistrationTxn = new JSONTransaction(OnBoardingActivity.this, "UpdateDeviceInfo",  getApplicationContext());
        // Passes Session, UpdateDeviceInfo and the JSON body as text, in that order; how they are
        // used is up to JSONTransaction.
        deviceRegistrationTxn.execute(new String[]{"Session","UpdateDeviceInfo", deviceRegistrationJSON.toString()});
    }



    @Override
    public void GUIOnPreExecute(String action) {

        // Only this action hides the push button and blocks finishing while the spinner shows;
        // processResults undoes this.
        if (action.equalsIgnoreCase("UpdateDeviceInfo")) {
            btnPush.setEnabled(false);
            btnPush.setVisibility(View.GONE);
            btnFinished.setEnabled(false);

            pbPushNotifications.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void processResults(JSONObject data, String action) {

        // Null data is logged, and the buttons come back as after an error reply.
        if (data == null ) {
            String message = TAG + "TRANSACTION -ACTION WAS NULL- FAILED DATA WAS NULL ALSO.";
            // The action name goes into the message only when it is non-empty; a null or empty
            // action keeps the generic text.
            if ( action != null && action.length() > 0) {
                message = TAG + "TRANSACTION " + action + " FAILED: RETURNED DATA WAS NULL";
            }
            LoggingManager.getInstance(getApplicationContext()).addLogToReport(message);
            btnPush.setEnabled(true);
            btnPush.setVisibility(View.VISIBLE);
            btnFinished.setEnabled(true);
            pbPushNotifications.setVisibility(View.GONE);
            return;
        }

        // A reply with neither Errors nor Data changes nothing, so the spinner stays visible and
        // both buttons stay as GUIOnPreExecute left them.
        if (data.has("Errors")) {

            String errMsg = "";

            try {
                JSONObject errorsObj  = data.getJSONObject("Errors");
                // Expects Errors to hold an Error array and reports only the Message of its first
                // entry.
                JSONArray errorArray  = errorsObj.getJSONArray("Error");

                errorsObj             = errorArray.getJSONObject(0);

                errMsg = "ERROR FROM TOPS: " + errorsObj.getString("Message");


            } catch (JSONException jsonE) {
                // A malformed error body makes the parse error text the message that gets logged.
                errMsg = jsonE.getLocalizedMessage();
                LoggingManager.getInstance(this).addLogToReport(TAG + " " + errMsg);
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            }

            LoggingManager.getInstance(this).addLogToReport(TAG + " " + errMsg);

            // Restores the buttons so the user can retry push registration or finish without it.
            btnPush.setEnabled(true);
            btnPush.setVisibility(View.VISIBLE);
            btnFinished.setEnabled(true);

            pbPushNotifications.setVisibility(View.GONE);

        } else if (data.has("Data")) {

            Log.i(TAG, "data.has(Data)" );

            // On success, both registration flags are stored in the session, the server's
            // ResultMessage is logged and the push button is shown again.
            if (action.equalsIgnoreCase("UpdateDeviceInfo")) {

                Log.i(TAG, "UpdateDeviceInfo" );

                SessionManager sessionManager = SessionManager.getInstance(getApplicationContext());
                sessionManager.setBoolForKey("kDidRegisterTops", true);
                sessionManager.setBoolForKey("kPushInternalNotifications", true);

                try {
                    // data.get throws JSONException when ResultMessage is absent; it is caught so
                    // the success path still goes on.
                    LoggingManager.getInstance(this).addLogToReport(TAG + " " + data.get("ResultMessage"));

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                }

                // The push button comes back visible but stays disabled from GUIOnPreExecute, so
                // registration is not started again.
                btnPush.setVisibility(View.VISIBLE);
                pbPushNotifications.setVisibility(View.GONE);

                // The finish button is re-enabled only through this check, so after a successful
                // registration it stays disabled until write access is granted.
                doPermissionCheck();

            }

        }
    }


}
