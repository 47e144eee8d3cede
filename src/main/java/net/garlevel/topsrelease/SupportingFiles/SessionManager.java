package net.garlevel.topsrelease.SupportingFiles;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps the user's session and settings in the app's SharedPreferences. An absent key reads as ""
 * or false.
 */
public class SessionManager {

    private static final String PREFS_NAME = "net.garlevel.topsrelease.session";

    private static SessionManager sharedManager;

    private final SharedPreferences mPreferences;

    private SessionManager(Context context) {
        mPreferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static SessionManager getInstance(Context context) {
        if (sharedManager == null) {
            sharedManager = new SessionManager(context);
        }
        return sharedManager;
    }

    public void setValueForKey(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }

    public String getValueForKey(String key) {
        return mPreferences.getString(key, "");
    }

    public void setBoolForKey(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolForKey(String key) {
        return mPreferences.getBoolean(key, false);
    }

    /**
     * True once LoginActivity has signed the user in with the server.
     */
    public boolean isLoggedIn() {
        return getBoolForKey("kIsLoggedIn");
    }

    /**
     * Forgets the credentials, so the next sign-in stores and encodes its password afresh.
     */
    public void logUserOut() {
        mPreferences.edit().remove("kIsLoggedIn").remove("kUsername").remove("kPassword")
                .remove("DID_ENC_PASSWORD").apply();
    }

    public void setBusinessDetails(JSONObject businessDetails) {
        setValueForKey("kBusinessDetails", businessDetails.toString());
    }

    /**
     * Every stored key with its value, one a line, sorted by key.
     */
    public String getAllPrefs() {
        StringBuilder prefs = new StringBuilder();
        for (Map.Entry<String, ?> entry : new TreeMap<>(mPreferences.getAll()).entrySet()) {
            prefs.append(entry.getKey()).append(": ").append(entry.getValue()).append(System.getProperty("line.separator"));
        }
        return prefs.toString();
    }
}
