/*
 * Stand-in for the Square Point of Sale SDK's client (the SDK and its payment app can't be had
 * here). It builds the charge intent for the Point of Sale app (package com.squareup) and reads
 * the extras of the result intent that app sends back. It never reports a charge on its own: a
 * charge succeeds only when a result intent says so.
 */
package com.squareup.sdk.pos;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.ArrayList;

public class PosClient {

    static final String POINT_OF_SALE_PACKAGE = "com.squareup";
    static final String EXTRA = "com.squareup.pos.";

    private final Context context;
    private final String clientId;

    PosClient(Context context, String clientId) {
        this.context = context;
        this.clientId = clientId;
    }

    /**
     * @throws ActivityNotFoundException when the Point of Sale app is not installed
     */
    public Intent createChargeIntent(ChargeRequest request) {
        try {
            context.getPackageManager().getPackageInfo(POINT_OF_SALE_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new ActivityNotFoundException("Square Point of Sale is not installed");
        }
        ArrayList<String> tenderTypes = new ArrayList<>();
        for (ChargeRequest.TenderType tenderType : request.tenderTypes) {
            tenderTypes.add(tenderType.name());
        }
        return new Intent(EXTRA + "action.CHARGE")
                .setPackage(POINT_OF_SALE_PACKAGE)
                .putExtra(EXTRA + "CLIENT_ID", clientId)
                .putExtra(EXTRA + "TOTAL_AMOUNT", request.totalAmount)
                .putExtra(EXTRA + "CURRENCY_CODE", request.currencyCode.name())
                .putExtra(EXTRA + "LOCATION_ID", request.locationId)
                .putStringArrayListExtra(EXTRA + "TENDER_TYPES", tenderTypes)
                .putExtra(EXTRA + "NOTE", request.note)
                .putExtra(EXTRA + "REQUEST_METADATA", request.requestMetadata)
                .putExtra(EXTRA + "AUTO_RETURN_TIMEOUT_MS", request.autoReturnMillis);
    }

    public ChargeRequest.Success parseChargeSuccess(Intent data) {
        return new ChargeRequest.Success(data.getStringExtra(EXTRA + "SERVER_TRANSACTION_ID"),
                data.getStringExtra(EXTRA + "CLIENT_TRANSACTION_ID"), data.getStringExtra(EXTRA + "REQUEST_METADATA"));
    }

    /**
     * A result without a known error code reads as UNEXPECTED.
     */
    public ChargeRequest.Error parseChargeError(Intent data) {
        ChargeRequest.ErrorCode code = ChargeRequest.ErrorCode.UNEXPECTED;
        for (ChargeRequest.ErrorCode each : ChargeRequest.ErrorCode.values()) {
            if (each.name().equals(data.getStringExtra(EXTRA + "ERROR_CODE"))) {
                code = each;
            }
        }
        return new ChargeRequest.Error(code, data.getStringExtra(EXTRA + "ERROR_DESCRIPTION"));
    }

    public void launchPointOfSale() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(POINT_OF_SALE_PACKAGE);
        if (launch != null) {
            context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public void openPointOfSalePlayStoreListing() {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + POINT_OF_SALE_PACKAGE))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
