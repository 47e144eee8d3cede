/*
 * Singleton that sends Square charge data to TOPS as an AddSquarePayment call through
 * JSONTransaction and passes the reply on to its listeners. Screens register before calling
 * didReceiveSquareData and can remove themselves later. The manager is itself the transaction's
 * delegate, so processResults runs on the main thread once the background call has ended.
 */
package net.garlevel.topsrelease.SupportingFiles;

import android.content.Context;

import net.garlevel.topsrelease.LoggingManager.LoggingManager;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Posts successful Square charges to TOPS (Call/AddSquarePayment) and tells its listeners once
 * TOPS has recorded them.
 */
public class TXISquareManager implements JSONTransaction.TransactionResponse {

    private final String TAG = getClass().getSimpleName();

    private static TXISquareManager sharedManager;

    private final Context mContext;
    private final List<TXISquareManagerInterface> listeners = new ArrayList<>();

    private TXISquareManager(Context context) {
        // Holds the application context, since this single instance outlives whichever screen
        // first asked for it.
        mContext = context.getApplicationContext();
    }

    public static TXISquareManager getInstance(Context context) {
        if (sharedManager == null) {
            sharedManager = new TXISquareManager(context);
        }
        return sharedManager;
    }

    public void setOnTXISquareUpdateListener(TXISquareManagerInterface listener) {
        // A listener added twice is kept once, so it hears each reply only once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeOnTXISquareUpdateListener(TXISquareManagerInterface listener) {
        listeners.remove(listener);
    }

    /**
     * @param squareData CallKey (the call number), TransactionID and ClientTransactionID
     */
    public void didReceiveSquareData(JSONObject squareData) {
        new JSONTransaction(this, "AddSquarePayment", mContext).execute("Call", "AddSquarePayment", squareData.toString());
    }

    /**
     * No progress is shown for this call because the manager has no screen of its own.
     */
    @Override
    public void GUIOnPreExecute(String action) {
    }

    /**
     * A Data reply goes to every listener; an Errors or null reply is only logged.
     */
    @Override
    public void processResults(JSONObject data, String action) {
        // optJSONObject gives null when Data is missing or is not an object, so {"Errors": ...}
        // and a null reply both take the logging branch.
        JSONObject result = data == null ? null : data.optJSONObject("Data");
        if (result != null) {
            // Loops over a copy, so a listener may remove itself inside didPostSquareToTOPSAPI
            // without breaking the loop.
            for (TXISquareManagerInterface listener : new ArrayList<>(listeners)) {
                listener.didPostSquareToTOPSAPI(result);
            }
        } else {
            LoggingManager.getInstance(mContext).addLogToReport(TAG + " TRANSACTION " + action + " FAILED: " + data);
        }
    }
}
