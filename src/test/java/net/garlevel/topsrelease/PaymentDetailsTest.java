/*
 * Tests the payment details screen for one call. The screen loads the receipt into a charges area
 * and a payments area, and it also handles capturing and uploading a signature and charging the
 * balance through Square Point of Sale. details launches the screen for a call key and waits until
 * both the main layout and the signature image are visible. For a signature, tapping the image
 * starts CaputureSignatureActivity for request 120, and its result is handed back to trigger
 * StoreSignature and a GetSignature reload. The Square button appears only when a package named
 * com.squareup is installed; its result either posts AddSquarePayment and reloads the receipt or
 * shows an error dialog.
 */
package net.garlevel.topsrelease;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.garlevel.topsrelease.LoggingManager.LoggingManager;
import net.garlevel.topsrelease.SupportingFiles.SignatureCaputure.views.SignaturePad;
import net.garlevel.topsrelease.Views.CaputureSignatureActivity;
import net.garlevel.topsrelease.Views.PaymentDetailsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class PaymentDetailsTest extends AppTestCase {

    private PaymentDetailsActivity details(String callKey) throws InterruptedException {
        signIn();
        Intent intent = new Intent(app, PaymentDetailsActivity.class).putExtra("SELECTED_CALLKEY", callKey);
        PaymentDetailsActivity details = launch(PaymentDetailsActivity.class, intent).get();
        // The two views become visible after separate replies, so both are waited on; after that,
        // callers can read rows and labels directly.
        waitFor(() -> details.findViewById(R.id.llMainPayment).getVisibility() == View.VISIBLE
                && details.findViewById(R.id.ivSignature).getVisibility() == View.VISIBLE);
        return details;
    }

    /** Each row of the area as "title price". */
    private static List<String> rows(Activity activity, int area) {
        // Each child of the area must be a LinearLayout holding two TextViews, title first and
        // price second, or the casts fail; total lines such as "SUBTOTAL: $202.50" are rows too,
        // in display order.
        LinearLayout layout = activity.findViewById(area);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) layout.getChildAt(i);
            rows.add(((TextView) row.getChildAt(0)).getText() + " " + ((TextView) row.getChildAt(1)).getText());
        }
        return rows;
    }

    private static void installPointOfSale() {
        // Registers a fake package in the shadow package manager; the Square button is shown only
        // when this package is present.
        PackageInfo pointOfSale = new PackageInfo();
        pointOfSale.packageName = "com.squareup";
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pointOfSale);
    }

    @Test
    public void chargesPaymentsAndTotalsAreShown() throws Exception {
        PaymentDetailsActivity details = details("10001");
        assertEquals("10001 DETAILS", details.getSupportActionBar().getTitle().toString());
        assertEquals("Dana Whitfield", text(details, R.id.tvPaymentName));
        assertEquals("2016 Ford F-150 Blue", text(details, R.id.tvPaymentVehicle));
        assertEquals("INVOICE: INV-5101", text(details, R.id.tvPaymentInvoice));
        assertEquals("PO: PO-88231", text(details, R.id.tvPONum));
        // Worked totals for call 10001: 125.00 + 60.00 + 17.50 = 202.50 subtotal, minus the 10.00
        // discount, plus 7.50 tax, gives 200.00; one 50.00 cash payment leaves a balance of
        // 150.00.
        assertEquals(List.of("Light Duty Tow $125.00", "Storage (2 days) $60.00", "Mileage (7 mi) $17.50",
                "SUBTOTAL: $202.50", "DISCOUNT: $10.00", "TAX: $7.50", "GRAND TOTAL: $200.00"), rows(details, R.id.llChargesArea));
        assertEquals(List.of("Cash $50.00", "PAYMENTS TOTAL: $50.00", "BALANCE: $150.00"), rows(details, R.id.llPaymentsArea));
        assertEquals(View.GONE, details.findViewById(R.id.tvNOPayments).getVisibility());
        // The point-of-sale package is not installed in this test, so the Square button stays
        // gone.
        assertEquals(View.GONE, details.findViewById(R.id.btnSquare).getVisibility());
    }

    @Test
    public void callsWithoutDiscountChargesOrPaymentsSayso() throws Exception {
        PaymentDetailsActivity details = details("10002");
        // Call 10002 has no discount, so no DISCOUNT row appears: 95.00 + 45.00 = 140.00, plus
        // 8.40 tax, gives 148.40; with no payments, tvNOPayments is shown.
        assertEquals(List.of("Light Duty Tow $95.00", "Winch Out $45.00", "SUBTOTAL: $140.00", "TAX: $8.40",
                "GRAND TOTAL: $148.40"), rows(details, R.id.llChargesArea));
        assertEquals(View.VISIBLE, details.findViewById(R.id.tvNOPayments).getVisibility());

        details = details("10004");
        // Call 10004 has no charges, so the area is empty with its notice shown, and an empty PO
        // reads "None Entered".
        assertEquals(View.VISIBLE, details.findViewById(R.id.tvNOCharges).getVisibility());
        assertEquals(0, rows(details, R.id.llChargesArea).size());
        assertEquals("PO: None Entered", text(details, R.id.tvPONum));
    }

    @Test
    public void offlineTheScreenToastsAndCloses() {
        signIn();
        goOffline();
        Intent intent = new Intent(app, PaymentDetailsActivity.class).putExtra("SELECTED_CALLKEY", "10001");
        PaymentDetailsActivity details = launch(PaymentDetailsActivity.class, intent).get();
        // When offline, the screen shows a toast and finishes before sending GetReceiptDetails.
        assertEquals(details.getString(R.string.error_no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertTrue(details.isFinishing());
        assertNull(server.lastParameters("GetReceiptDetails"));
    }

    @Test
    public void aFailedOrEmptyReplyEndsTheSpinners() throws Exception {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        serverUnreachable();
        PaymentDetailsActivity details = details("10001");
        // Even with the server unreachable, the wait in details ends, because the failure hides
        // the spinner and shows both views; the log entry separates the method name and FAILED
        // with a tab.
        assertEquals(View.GONE, details.findViewById(R.id.pbPayment).getVisibility());
        assertTrue(LoggingManager.getInstance(app).getLogReport().contains("GetReceiptDetails\tFAILED"));

        // GUIOnPreExecute is called by hand to put the signature into its loading state; an empty
        // reply must then restore the image and hide its spinner.
        details.GUIOnPreExecute("GetSignature");
        details.processResults(new JSONObject("{\"Data\": {}}"), "GetSignature");
        assertEquals(View.VISIBLE, details.findViewById(R.id.ivSignature).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.pbSignature).getVisibility());
    }

    private static void stroke(SignaturePad pad) {
        // Four points with one shared downTime: ACTION_DOWN, two ACTION_MOVE, then ACTION_UP, 20
        // ms apart, forming one stroke that enables save and clear.
        long time = SystemClock.uptimeMillis();
        float[][] points = {{10, 10}, {40, 30}, {80, 20}, {120, 60}};
        for (int i = 0; i < points.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            pad.dispatchTouchEvent(MotionEvent.obtain(time, time + 20L * i, action, points[i][0], points[i][1], 0));
        }
    }

    /**
     * started works as an out-parameter, so the caller keeps the request intent to pass back with
     * the result.
     */
    private CaputureSignatureActivity openSignature(PaymentDetailsActivity details, ShadowActivity.IntentForResult[] started) {
        details.findViewById(R.id.ivSignature).performClick();
        started[0] = shadowOf(details).getNextStartedActivityForResult();
        assertEquals(120, started[0].requestCode);
        return launch(CaputureSignatureActivity.class, started[0].intent).get();
    }

    @Test
    public void aSavedSignatureIsStoredAndShown() throws Exception {
        PaymentDetailsActivity details = details("10001");
        Drawable placeholder = ((ImageView) details.findViewById(R.id.ivSignature)).getDrawable();
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        CaputureSignatureActivity capture = openSignature(details, started);
        // The agreement line shows the call's grand total of $200.00.
        assertEquals("I AGREE TO PAY THE AMOUNT OF $200.00", text(capture, R.id.tvAgree));
        Button save = capture.findViewById(R.id.btnAcceptSignature);
        Button clear = capture.findViewById(R.id.btnClearSignature);
        // Save stays disabled until something is drawn.
        assertFalse(save.isEnabled());

        SignaturePad pad = capture.findViewById(R.id.signature_pad);
        stroke(pad);
        assertTrue(save.isEnabled() && clear.isEnabled());
        clear.performClick();
        // Clear empties the pad and disables both buttons again.
        assertFalse(save.isEnabled() || clear.isEnabled());
        stroke(pad);
        save.performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        Intent result = shadowOf(capture).getResultIntent();
        // The returned extra is Base64 text that decodes to SVG markup with at least one path.
        String svg = new String(Base64.decode(result.getStringExtra(CaputureSignatureActivity.RETURN_SIGNATURE_STRING), Base64.DEFAULT));
        assertTrue(svg.contains("<svg") && svg.contains("<path"));

        // Delivering RESULT_OK starts the upload with the call key, shows a toast, and reloads the
        // image as jpg, replacing the placeholder drawable.
        shadowOf(details).receiveResult(started[0].intent, Activity.RESULT_OK, result);
        waitFor(() -> "SIGNATURE UPLOADED SUCCESSFULLY".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("10001", server.lastParameters("StoreSignature").getString("CallKey"));
        ImageView signature = details.findViewById(R.id.ivSignature);
        waitFor(() -> signature.getVisibility() == View.VISIBLE && signature.getDrawable() != placeholder);
        assertEquals("jpg", server.lastParameters("GetSignature").getString("ReturnImageType"));
    }

    @Test
    public void cancelOrBackSendsNoSignature() throws Exception {
        PaymentDetailsActivity details = details("10001");
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        CaputureSignatureActivity capture = openSignature(details, started);
        stroke(capture.findViewById(R.id.signature_pad));
        capture.findViewById(R.id.btnCancelSignature).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
        // The cancel result is fed back; the second round leaves through back instead.
        shadowOf(details).receiveResult(started[0].intent, Activity.RESULT_CANCELED, shadowOf(capture).getResultIntent());

        capture = openSignature(details, started);
        capture.onBackPressed();
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
        // idle() runs any posted work, so the null check proves that neither exit sent
        // StoreSignature.
        idle();
        assertNull(server.lastParameters("StoreSignature"));
    }

    @Test
    public void aSquareChargeIsPostedAndTheBalanceReloads() throws Exception {
        installPointOfSale();
        PaymentDetailsActivity details = details("10001");
        Button square = details.findViewById(R.id.btnSquare);
        assertTrue(square.getVisibility() == View.VISIBLE && square.isEnabled());

        square.performClick();
        ShadowActivity.IntentForResult charge = shadowOf(details).getNextStartedActivityForResult();
        assertEquals("com.squareup", charge.intent.getPackage());
        // The amount is sent in cents, so a 150.00 balance becomes 15000; the metadata carries the
        // call key, which comes back in the result.
        assertEquals(15000, charge.intent.getIntExtra("com.squareup.pos.TOTAL_AMOUNT", 0));
        assertEquals("10001", charge.intent.getStringExtra("com.squareup.pos.REQUEST_METADATA"));

        Intent success = new Intent().putExtra("com.squareup.pos.SERVER_TRANSACTION_ID", "SRV-1")
                .putExtra("com.squareup.pos.CLIENT_TRANSACTION_ID", "CLI-1")
                .putExtra("com.squareup.pos.REQUEST_METADATA", "10001");
        // A fake success carrying transaction IDs makes the screen post AddSquarePayment with the
        // server ID and then reload the receipt.
        shadowOf(details).receiveResult(charge.intent, Activity.RESULT_OK, success);
        waitFor(() -> rows(details, R.id.llPaymentsArea).contains("BALANCE: $0.00"));
        assertEquals("SRV-1", server.lastParameters("AddSquarePayment").getString("TransactionID"));
        // The new 150.00 card payment brings the balance to 0.00, so the button reads ZERO BALANCE
        // and is disabled.
        assertTrue(rows(details, R.id.llPaymentsArea).contains("Square Card $150.00"));
        assertEquals("Payment of $150.00 recorded for call 10001", ShadowToast.getTextOfLatestToast());
        assertEquals("ZERO BALANCE", square.getText().toString());
        assertFalse(square.isEnabled());
    }

    /**
     * Delivers a point-of-sale result and returns the message text of the newest dialog.
     */
    private static String dialogAfter(PaymentDetailsActivity details, Intent request, int resultCode, Intent result) {
        shadowOf(details).receiveResult(request, resultCode, result);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void squareErrorsShowTheirDialogAndTheButtonFollowsTheReceipt() throws Exception {
        PaymentDetailsActivity details = details("10002");
        // Without the package, the button stays gone even though call 10002 has an open balance.
        assertEquals(View.GONE, details.findViewById(R.id.btnSquare).getVisibility());

        installPointOfSale();
        // Call 10003 already has a zero balance, so the button is disabled with that label.
        details = details("10003");
        Button square = details.findViewById(R.id.btnSquare);
        assertEquals("ZERO BALANCE", square.getText().toString());
        assertFalse(square.isEnabled());

        details = details("10002");
        details.findViewById(R.id.btnSquare).performClick();
        Intent request = shadowOf(details).getNextStartedActivityForResult().intent;
        // Each error code maps to its own message; for TRANSACTION_CANCELED, the result's own
        // ERROR_DESCRIPTION is shown.
        assertEquals("You are not logged into Square with this company.", dialogAfter(details, request, Activity.RESULT_CANCELED,
                new Intent().putExtra("com.squareup.pos.ERROR_CODE", "ILLEGAL_LOCATION_ID")));
        assertEquals("Please complete the current transaction in Point of Sale.", dialogAfter(details, request, Activity.RESULT_CANCELED,
                new Intent().putExtra("com.squareup.pos.ERROR_CODE", "TRANSACTION_ALREADY_IN_PROGRESS")));
        assertEquals("Canceled by the driver", dialogAfter(details, request, Activity.RESULT_CANCELED,
                new Intent().putExtra("com.squareup.pos.ERROR_CODE", "TRANSACTION_CANCELED")
                        .putExtra("com.squareup.pos.ERROR_DESCRIPTION", "Canceled by the driver")));
        // A null result intent is reported as the point-of-sale app having been uninstalled or
        // having crashed.
        assertEquals("Square Point of Sale was uninstalled or crashed", dialogAfter(details, request, Activity.RESULT_CANCELED, null));
        idle();
        // No error result may post a payment.
        assertNull(server.lastParameters("AddSquarePayment"));
    }
}
