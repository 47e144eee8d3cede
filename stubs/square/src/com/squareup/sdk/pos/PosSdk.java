/*
 * Stand-in for the Square Point of Sale SDK (not served here, and its payment app can't be had):
 * only the members the app calls. See PosClient.
 */
package com.squareup.sdk.pos;

import android.content.Context;

public final class PosSdk {

    private PosSdk() {
    }

    public static PosClient createClient(Context context, String clientId) {
        return new PosClient(context, clientId);
    }
}
