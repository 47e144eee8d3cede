package net.garlevel.topsrelease.SupportingFiles;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONObject;

/**
 * One call to the TOPS API off the main thread. execute(service, method, parametersJson) tells the
 * delegate GUIOnPreExecute(action) first, and processResults(reply, action) with the parsed reply,
 * or null when the call or its parsing failed.
 */
public class JSONTransaction extends AsyncTask<String, Void, JSONObject> {

    public interface TransactionResponse {
        void GUIOnPreExecute(String action);

        void processResults(JSONObject data, String action);
    }

    private final TransactionResponse delegate;
    private final String action;
    private final Context mContext;

    public JSONTransaction(TransactionResponse delegate, String action, Context context) {
        this.delegate = delegate;
        this.action = action;
        this.mContext = context;
    }

    @Override
    protected void onPreExecute() {
        delegate.GUIOnPreExecute(action);
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        return new JSONCalls(mContext).makeCall(params[0], params[1], params[2]);
    }

    @Override
    protected void onPostExecute(JSONObject reply) {
        delegate.processResults(reply, action);
    }
}
