package net.garlevel.topsrelease.SupportingFiles;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Makes the HTTP calls to the TOPS API at AppConfig.TOPS_API_URL.
 */
public class JSONCalls {

    private final String TAG = getClass().getSimpleName();

    private final Context mContext;

    public JSONCalls(Context context) {
        mContext = context;
    }

    /**
     * Posts {"Username", "Password", "Parameters"} to TOPS_API_URL + service + "/" + method, with
     * the signed-in user's credentials. The password goes in its encoded form: until HomeActivity
     * has stored it encoded (DID_ENC_PASSWORD), it is encoded here.
     *
     * @return the parsed reply, or null when the call or its parsing failed
     */
    public JSONObject makeCall(String service, String method, String parameters) {
        SessionManager sessionManager = SessionManager.getInstance(mContext);
        String password = sessionManager.getValueForKey("kPassword");
        if (!sessionManager.getBoolForKey("DID_ENC_PASSWORD")) {
            password = Utilities.encodeText(password);
        }

        HttpURLConnection connection = null;
        try {
            JSONObject request = new JSONObject();
            request.put("Username", sessionManager.getValueForKey("kUsername"));
            request.put("Password", password);
            request.put("Parameters", new JSONObject(parameters));

            connection = (HttpURLConnection) new URL(AppConfig.TOPS_API_URL + service + "/" + method).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }

            StringBuilder reply = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    reply.append(line);
                }
            }
            return new JSONObject(reply.toString());
        } catch (IOException | JSONException e) {
            Log.e(TAG, service + "/" + method + " FAILED: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
