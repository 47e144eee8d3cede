/*
 * Sign-in screen. A session already marked logged in skips straight to HomeActivity. Otherwise the
 * button saves the typed credentials in SessionManager and sends Session/Login through a
 * JSONTransaction. The reply either shows the server's first error message or marks the session
 * logged in and opens Home.
 */
package net.garlevel.topsrelease.Views;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import net.garlevel.topsrelease.R;
import net.garlevel.topsrelease.SupportingFiles.JSONTransaction;
import net.garlevel.topsrelease.SupportingFiles.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs the user in with TOPS (Session/Login). The credentials are kept by SessionManager; a
 * session that is already logged in goes straight to Home.
 */
public class LoginActivity extends AppCompatActivity implements JSONTransaction.TransactionResponse {

    private final String TAG = this.getClass().getSimpleName();

    private SessionManager mSessionManager;

    private EditText mUsernameField;
    private EditText mPasswordField;
    private Button btnLogin;
    private TextView mMessageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mSessionManager = SessionManager.getInstance(getApplicationContext());

        // Checked before any view is looked up. The early return leaves the fields unbound because
        // showHomeActivity finishes this screen.
        if (mSessionManager.isLoggedIn()) {
            showHomeActivity();
            return;
        }

        mUsernameField = findViewById(R.id.etUsername);
        mPasswordField = findViewById(R.id.etPassword);
        mMessageView = findViewById(R.id.tvLoginMessage);

        btnLogin = findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doLogin();
            }
        });
    }

    /**
     * An empty user name or password sends nothing. Otherwise the credentials are stored, so that
     * JSONCalls sends them, and checked with Session/Login.
     */
    private void doLogin() {
        // The user name is trimmed but the password is not, so spaces in a password are sent as
        // typed.
        String username = mUsernameField.getText().toString().trim();
        String password = mPasswordField.getText().toString();

        if (username.isEmpty() || password.isEmpty()) {
            mMessageView.setText(R.string.login_missing_fields);
            return;
        }

        // Stored before the call because JSONCalls.makeCall reads kUsername and kPassword from
        // SessionManager, not from the parameters. The password is stored as typed; since logout
        // clears DID_ENC_PASSWORD, makeCall encodes it.
        mSessionManager.setValueForKey("kUsername", username);
        mSessionManager.setValueForKey("kPassword", password);

        JSONTransaction transaction = new JSONTransaction(this, "Login", getApplicationContext());
        // The parameters are an empty object, "{}", because the credentials travel in the request
        // envelope.
        transaction.execute("Session", "Login", new JSONObject().toString());
    }

    private void showHomeActivity() {
        startActivity(new Intent(this, HomeActivity.class));
        // Finishing removes the login screen from the back stack, so Back from Home does not
        // return here.
        finish();
    }

    @Override
    public void GUIOnPreExecute(String action) {
        // Disabled for the length of the call so a second tap cannot send another Login.
        // processResults re-enables it for every kind of reply.
        btnLogin.setEnabled(false);
        mMessageView.setText("");
    }

    @Override
    public void processResults(JSONObject data, String action) {
        btnLogin.setEnabled(true);

        // Null covers no network, an unreachable server and a reply that is not JSON.
        if (data == null) {
            mMessageView.setText(R.string.error_no_internet_connection);
        } else if (data.has("Errors")) {
            try {
                // Shows Errors.Error[0].Message; for example,
                // {"Errors":{"Error":[{"Message":"Invalid login"}]}} shows "Invalid login". Any
                // other shape throws, and the exception's message is shown instead.
                mMessageView.setText(data.getJSONObject("Errors").getJSONArray("Error").getJSONObject(0).getString("Message"));
            } catch (JSONException e) {
                mMessageView.setText(e.getLocalizedMessage());
            }
        } else if (data.has("Data")) {
            // This flag lets the next onCreate go straight to Home.
            mSessionManager.setBoolForKey("kIsLoggedIn", true);
            showHomeActivity();
        }
    }
}
