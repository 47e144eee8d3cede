package net.garlevel.topsrelease.Views;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import net.garlevel.topsrelease.LoggingManager.LoggingManager;
import net.garlevel.topsrelease.Model.Vehicle;
import net.garlevel.topsrelease.OnBoardingActivity;
import net.garlevel.topsrelease.R;
import net.garlevel.topsrelease.SupportingFiles.JSONCalls;
import net.garlevel.topsrelease.SupportingFiles.JSONTransaction;
import net.garlevel.topsrelease.SupportingFiles.SessionManager;
import net.garlevel.topsrelease.SupportingFiles.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An activity representing the home screen of the APP, responsible for most of the
 * activities user interactions and interfaces.
 * <p>
 * The user is presented with the main screen which allows for searching of calls,
 * and accessing settings. Session checks, onboarding checks and Internet checks are performed
 * in this class, in {@link #onWindowFocusChanged(boolean)}.
 * <p>
 * The class is also responsible for receiving results from server after a search is performed
 * if there are any it gives a Bundle of Parcelable {@link Vehicle} objects to the {@link CallsTable}
 * activity to be displayed.
 *
 * @see SessionManager
 * @see JSONTransaction
 * @see Utilities
 * @see Vehicle
 */

public class HomeActivity extends AppCompatActivity implements JSONTransaction.TransactionResponse {

    private final String TAG = this.getClass().getSimpleName();

    // Session storage for the user's settings and credentials
    private SessionManager mSessionManager;

    // Linear Layout for Displaying Search Information on Home Screen
    private LinearLayout mLinearLayout;

    // Arraylist of all activity results
    ArrayList<Vehicle> resultsArray;

    // Global variable to determine if any results are returned from server
    private boolean hasResults;

    // Variable resources used for searching and displaying search results
    private ProgressBar mProgressBar;
    private EditText mSearchField;
    private Button btnSearch;
    private TextView mTextView;

    // Device Data Variables
    private PackageInfo pInfo;
    private TextView tvUsername;

    /**
     * Sets up the home screen: encodes the stored password once, shows the app version
     * and the connection state, and wires up the search controls.
     *
     * @param savedInstanceState If the activity is being re-initialized after
     *                           previously being shut down then this Bundle contains the data it most
     *                           recently supplied in {@link #onSaveInstanceState}. Otherwise it is null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);
        mSessionManager = SessionManager.getInstance(getApplicationContext());

        // Encode the stored password once
        if (!SessionManager.getInstance(this).getBoolForKey("DID_ENC_PASSWORD")) {
            String thePwd = mSessionManager.getValueForKey("kPassword");
            LoggingManager.getInstance(this).addLogToReport("PASSSWORD ENCRYPTED SUCCESSFULLY");

            mSessionManager.setValueForKey("kPassword", Utilities.encodeText(thePwd));
            mSessionManager.setBoolForKey("DID_ENC_PASSWORD", true);
        }

        PackageManager manager = this.getPackageManager();


        pInfo = null;
        try {
            pInfo = manager.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        new JSONTransaction(this, "GetDetails", getApplicationContext()).execute("Business", "GetDetails", "{}");

        getSupportActionBar().setTitle("");

        tvUsername = findViewById(R.id.tvUsername);
        TextView vTV = findViewById(R.id.tvVersion);
        vTV.setText("VERSION: " + pInfo.versionName);

        // tvUsername must be assigned before this call. The same check runs again each time the
        // window regains focus.
        doInternetCheck();

        // All of the search results
        resultsArray = new ArrayList<>();
        hasResults = false;

        // Sets the search button to run a search
        btnSearch = findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doSearch();
            }
        });

        mTextView = findViewById(R.id.lblSearchMessage);
        mTextView.setVisibility(View.INVISIBLE);

        mProgressBar = findViewById(R.id.progressBar2);
        mProgressBar.setVisibility(View.INVISIBLE);

        mSearchField = findViewById(R.id.txtSearchField);

        mSearchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    doSearch();
                    handled = true;
                }
                return handled;
            }
        });
    }

    /**
     * Runs a check each time the window gains focus to ensure the user is still logged in,
     * that onboarding has been completed, and that an Internet connection is available
     *
     * @param hasFocus true if the current window of the activity has focus, otherwise false
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The checks run in order: no session goes to login, then an incomplete onboarding goes
        // there, and only then is the connection checked.
        if (hasFocus) {
            // Check for a users session, if none kick them to the login page
            if (!mSessionManager.isLoggedIn()) {
                logoutUser();
            } else if (!mSessionManager.getBoolForKey("kFirstBoot")) {
                showOnBoardingActivity();
            } else {
                doInternetCheck();
            }
        }
    }

    /**
     * Checks for internet connection, if no connection sets the UI in a state to tell the
     * user to connect to the Internet
     */
    private void doInternetCheck() {
        if (Utilities.hasInternetConnection(HomeActivity.this)) {
            tvUsername.setText("Welcome, " + mSessionManager.getValueForKey("kUsername"));
            tvUsername.setTextColor(ContextCompat.getColor(this.getApplicationContext(), R.color.COLOR_TXI_GREY));
            tvUsername.setTypeface(null, Typeface.NORMAL);
            // Stops the blinking and drops the red background set by the offline branch once a
            // connection is back.
            tvUsername.clearAnimation();
            tvUsername.setBackground(null);
        } else {
            tvUsername.setText(R.string.error_no_internet_connection);
            tvUsername.setTextColor(ContextCompat.getColor(this.getApplicationContext(), R.color.COLOR_TXI_DEBUG));
            tvUsername.setTypeface(null, Typeface.BOLD);
            tvUsername.setBackgroundColor(ContextCompat.getColor(this.getApplicationContext(), R.color.COLOR_TXI_LIGHT_RED));

            // Fades from invisible to opaque over 1000 ms and back again, forever, which gives one
            // full blink every 2 s.
            Animation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(1000);
            animation.setStartOffset(0);
            animation.setRepeatMode(Animation.REVERSE);
            animation.setRepeatCount(Animation.INFINITE);
            tvUsername.startAnimation(animation);
        }
    }

    /**
     * Segue's to the correct activity depending on the String passed to the segue
     *
     */
    private void segueToActivity(String message) {

        // Navigation needs the storage permission. Without it the user is sent back through
        // onboarding.
        if (Utilities.isPermissionGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Intent setIntent = null;
            if (message.equalsIgnoreCase("CALLS")) {
                setIntent = new Intent(this, CallsTable.class);
            }

            startActivity(setIntent);

        } else {
            showOnBoardingActivity();
        }

    }

    public void showOnBoardingActivity() {
        Intent requestIntent = OnBoardingActivity.newIntent(getApplicationContext());
        startActivity(requestIntent);

        // Home is removed from the back stack, so leaving onboarding does not return to this
        // instance.
        finish();
    }

    /**
     * Segue's to the settings activity that has been implemented at the top of the navigation toolbar
     *
     * @param view An instance to a Settings Carat 'V' image that allows for the next screen to be
     *             displayed.
     */
    public void segueToSettings(View view) {
        Intent settingsIntent = SettingsActivity.newIntent(getApplicationContext());
        // 2802 must match the request code checked in onActivityResult.
        startActivityForResult(settingsIntent, 2802);
    }

    /**
     * Instantiates a user logout procedure in the Session Manager
     * @see SessionManager
     */
    private void doLogout() {
        mSessionManager.logUserOut();

        Intent mainIntent = new Intent(HomeActivity.this, LoginActivity.class);
        startActivity(mainIntent);
        finish();
    }

    /**
     * logoutUser logs a user out of the application through provided {@link SessionManager} and starts the login activity.
     * The current activity finishes itself.
     */
    protected void logoutUser() {
        doLogout();
    }

    /**
     * Handles results from launched activities; logs the user out when the settings
     * activity returns a logout request.
     *
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult()
     * @param resultCode  The integer result code returned by the child activity
     * @param data        An Intent carrying result data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results without extras are ignored, so settings closing normally never triggers a
        // logout.
        if (data != null && data.getExtras() != null) {
            if (requestCode == 2802) {
                // Returning from the settings Menu activity, check the extras for a logout request
                if (data.hasExtra(SettingsActivity.SETTINGS_LOGOUT)) {
                    boolean logout = data.getBooleanExtra(SettingsActivity.SETTINGS_LOGOUT, false);

                    if (logout) {
                        logoutUser();
                    }
                }
            }
        }
    }

    /**
     * Validates the text input inside the search field and the connection state,
     * then starts a search for matching calls
     *
     * @see Vehicle
     * @see JSONCalls
     */
    public void doSearch() {
        // Clears any earlier message, which also makes the message view visible with empty text.
        showMessage("");

        String searchText = mSearchField.getText().toString().trim();
        Utilities.hideSoftKeyboard(this);

        if (Utilities.hasInternetConnection(getApplicationContext())) {
            // Length is counted after trimming, so " 12 " has 2 characters and is rejected. At
            // least 4 are needed.
            if (searchText.length() >= 4) {

                performSearch();

            } else {
                // Show message at the top of the page indicating at least four characters are needed to search the database
                showMessage(getString(R.string.searchNotEnoughCharacters));
            }
        } else {
            showMessage(getString(R.string.networkNotAvailble));
        }
    }

    /**
     * Shows any message passed from any function and shows it inside of the mTextView
     * defined inside of the application
     *
     * @param message, string of message to show
     */
    public void showMessage(String message) {
        mTextView.setVisibility(View.VISIBLE);
        mTextView.setText(message);
    }

    /**
     * Starts the transaction that queries the server for vehicles matching the search field
     *
     * @see JSONTransaction
     */
    public void performSearch() {
        // Reads the field again, and cleanString is applied only here. The length check in
        // doSearch saw the uncleaned text.
        String searchKey = mSearchField.getText().toString().trim();
        searchKey = Utilities.cleanString(searchKey);

        // Each search stands alone: the results of an earlier search are not carried over.
        resultsArray = new ArrayList<>();
        hasResults = false;

        JSONObject parameters = new JSONObject();
        try {
            // The same key is sent as both TagNumber and VIN with Or set, and numeric keys are
            // also sent as CallNum and Barcode. For example, "12345" fills all four fields, while
            // "AB12" fills only TagNumber and VIN.
            parameters.put("TagNumber", searchKey);
            parameters.put("VIN", searchKey);
            parameters.put("Or", "true");

            if (Utilities.isNumeric(searchKey)) {
                parameters.put("CallNum", searchKey);
                parameters.put("Barcode", searchKey);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // "FindVehicles" must match the action strings checked in GUIOnPreExecute and
        // processResults.
        JSONTransaction transaction = new JSONTransaction(this, "FindVehicles", this.getApplicationContext());
        transaction.execute("Inventory", "FindVehicles", parameters.toString());
    }

    /**
     * Builds a {@link Vehicle} from each entry of the "Vehicles" object returned by the
     * server, and adds them to the ArrayList of vehicles. Parse errors are caught and printed.
     *
     * @param jsonObject Object that holds the "Vehicles" returned by the server
     */
    public void addResultsToDictionary(JSONObject jsonObject) throws JSONException {

        try {
            // Expects {"Vehicles":{"Vehicle":[...]}}. If "Vehicle" is not an array, nothing is
            // added. A bad entry stops the loop but keeps the vehicles already added.
            JSONObject dataObject = jsonObject.getJSONObject("Vehicles");
            JSONArray carsArray = dataObject.getJSONArray("Vehicle");

            for (int i = 0; i < carsArray.length(); i++) {
                JSONObject carObject = carsArray.getJSONObject(i);
                Vehicle newVehicle = new Vehicle(carObject);
                this.resultsArray.add(newVehicle);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Dedicated method that:
     * -determines if any results were returned from the server
     * -If no results were returned error message will be displayed
     * inside the global 'mTextView'
     * -If results were returned, segues to {@link CallsTable} with the resultsArray
     *
     * @see ArrayList
     */
    public void doCheckForResults() {
        // hasResults depends only on the "Vehicles" key being present. If every entry failed to
        // parse, CallsTable still opens, titled "0 - CALLS".
        if (hasResults) {
            Intent resultsIntent = CallsTable.newIntent(getApplicationContext(), resultsArray);
            startActivity(resultsIntent);
        } else {
            showMessage("NO RESULTS FOUND");

            mProgressBar.setVisibility(View.GONE);
            btnSearch.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Callback Function that allows for intermittent GUI tasks before the action is performed
     *
     * @param action A string defining what action to be performed
     * @see JSONTransaction
     */
    @Override
    public void GUIOnPreExecute(String action) {
        // Action Based settings changes prior to execution of request
        if (action.equalsIgnoreCase("FindVehicles")) {
            mProgressBar.setVisibility(View.VISIBLE);
            btnSearch.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Processes the results of @see JSONTransaction , and executes necessary tasks based on the action value passed through the server
     *
     * @param data   Data returned from the server based on the request
     * @param action An action string parameter, that allows for correct method to be called
     * @see ArrayList
     * @see JSONTransaction
     */
    @Override
    public void processResults(@Nullable JSONObject data, String action) {

        Log.v(TAG, action);
        Log.v(TAG, String.valueOf(data));

        if (data != null) {
            if (data.has("Errors")) {
                try {
                    // Only the first error's Message is read. A message containing "No Vehicles"
                    // counts as an empty search rather than a server error. A missing field throws
                    // and is caught below.
                    if (data.getJSONObject("Errors").getJSONArray("Error").getJSONObject(0).getString("Message") != null) {
                        if (data.getJSONObject("Errors").getJSONArray("Error").getJSONObject(0).getString("Message").length() > 0) {
                            if (data.getJSONObject("Errors").getJSONArray("Error").getJSONObject(0).getString("Message").contains("No Vehicles")) {
                                showMessage("NO RESULTS FOUND");
                            } else {
                                Toast.makeText(this, "ERROR FROM TOPS: " + data.getJSONObject("Errors").getJSONArray("Error").getJSONObject(0).getString("Message"), Toast.LENGTH_LONG).show();

                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Every error response restores the search button and hides the spinner.
                mProgressBar.setVisibility(View.INVISIBLE);
                btnSearch.setVisibility(View.VISIBLE);
            } else if (data.has("Data")) {
                // An empty business Data object is logged instead of being stored.
                if (action.equalsIgnoreCase("GetDetails")) {
                    try {
                        JSONObject businessObject = data.getJSONObject("Data");
                        if (businessObject.length() > 0) {
                            mSessionManager.setBusinessDetails(businessObject);
                        } else {
                            LoggingManager.getInstance(this).addLogToReport(TAG + " ERROR GETTING BUSINESS INFO");
                        }
                    } catch (JSONException e) {
                        String errorStr = e.getLocalizedMessage();
                        LoggingManager.getInstance(this).addLogToReport(TAG + " " + errorStr);
                    }
                }

                if (action.equalsIgnoreCase("FindVehicles")) {
                    try {
                        // --------  Determine if data has results, if so add them to the global results array ---------
                        if (data.has("Data")) {
                            if (data.getJSONObject("Data").has("Vehicles")) {
                                hasResults = true;
                                addResultsToDictionary(data.getJSONObject("Data"));
                            }
                        }
                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                        this.finish();
                    }

                    // The controls are restored before the result check, because that check may
                    // start CallsTable.
                    mProgressBar.setVisibility(View.INVISIBLE);
                    btnSearch.setVisibility(View.VISIBLE);
                    this.doCheckForResults();
                }
            }
        } else {
            // A null response is logged, and the search controls come back as after an error. An
            // empty action string leaves the first message.
            String errorMessage = TAG + "TRANSACTION -ACTION WAS NULL- FAILED DATA WAS NULL ALSO.";

            if (action.length() > 0) {
                errorMessage = TAG + "TRANSACTION " + action + " FAILED: RETURNED DATA WAS NULL";
            }

            Log.d(TAG, errorMessage);
            mProgressBar.setVisibility(View.INVISIBLE);
            btnSearch.setVisibility(View.VISIBLE);
        }
    }
}
