/*
 * Shows the receipt for one dispatch and lets the user capture a signature and take a card payment
 * through Square Point of Sale. onCreate reads the call key from the intent, builds the views, and
 * starts a GetReceiptDetails request. Each JSONTransaction reports back through GUIOnPreExecute
 * and processResults, tagged with its method name; processResults routes on that name. A
 * successful receipt load fills the screen in updateGUI, which then requests the stored signature.
 * Signature and Square results come back through onActivityResult, and a Square payment's outcome
 * arrives later from TXISquareManager through didPostSquareToTOPSAPI. That listener is registered
 * in onCreate and removed in onDestroy.
 */
package net.garlevel.topsrelease.Views;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.squareup.sdk.pos.ChargeRequest;
import com.squareup.sdk.pos.CurrencyCode;
import com.squareup.sdk.pos.PosClient;
import com.squareup.sdk.pos.PosSdk;

import java.text.NumberFormat;
import java.util.concurrent.TimeUnit;

import net.garlevel.topsrelease.LoggingManager.LoggingManager;
import net.garlevel.topsrelease.R;
import net.garlevel.topsrelease.SupportingFiles.AppConfig;
import net.garlevel.topsrelease.SupportingFiles.ImageUtility;
import net.garlevel.topsrelease.SupportingFiles.JSONTransaction;
import net.garlevel.topsrelease.SupportingFiles.TXISquareManager;
import net.garlevel.topsrelease.SupportingFiles.TXISquareManagerInterface;
import net.garlevel.topsrelease.SupportingFiles.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentDetailsActivity extends AppCompatActivity implements TXISquareManagerInterface, JSONTransaction.TransactionResponse
{
    /**
     * Built by updateGUI from the vehicle fields, then reused in the Square charge note.
     */
    String vehicleString = "";
    /**
     * The four square_ fields are filled by updateGUI only when the Square button is shown;
     * acceptSquarePayment reads them all when it builds the charge.
     */
    String square_location_id = "";
    String square_remit = "";
    String square_call_num = "";
    String square_balance = "";
    /**
     * Used as the log tag and as the prefix of failure reports sent to LoggingManager.
     */
    private final String TAG = getClass().getSimpleName();

    private Button btnSquare;

    private ImageView ivSignature;

    private TextView tvCustomer;
    private TextView tvVehicle;
    private TextView tvInvoice;

    /**
     * Created in onCreate. Builds the charge intent and parses the charge result that Square
     * returns.
     */
    private PosClient posClient;

    /**
     * Must differ from CaputureSignatureActivity.SIGNATURE_REQUEST_CODE so onActivityResult can
     * tell the two results apart.
     */
    private static final int SQUARE_CHARGE_REQUEST_CODE = 1322;
 
    /**
     * Covers the whole page while GetReceiptDetails runs; processResults also hides it for
     * AddSquarePayment results.
     */
    private ProgressBar mProgressBar;
    private ProgressBar pbSignature;
    private LinearLayout llMainPayment;

    private LinearLayout llChargesArea;
    private LinearLayout llPaymentsArea;

    private TextView tvNoCharges;
    private TextView tvNoPayments;

    private TextView tvPONum;

    private Button btnSavePO;
    private Button btnCancelPO;

    /**
     * The dispatch key from the launching intent; GetReceiptDetails, GetSignature and
     * StoreSignature all send it as CallKey.
     */
    private String CALL_KEY = "";
    /**
     * Formatted grand total, set in updateGUI and shown on the signature screen.
     */
    private String agreementAmount = "";

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Removes the listener that onCreate registered, so TXISquareManager stops calling back
        // into this activity.
        unRegisterAsListener();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_payment_details);

        // Without a key none of the requests can be built, so the failure is logged and the
        // activity closes. The return skips the rest of setup.
        CALL_KEY = (String) getIntent().getSerializableExtra("SELECTED_CALLKEY");
        if (CALL_KEY == null)
        {
            LoggingManager.getInstance(getApplicationContext()).addLogToReport("ERROR GETTING SELECTED DISPATCH THE KEY WAS NULL");
            finish();
            return;
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // A key of "1234" gives the title "1234 DETAILS".
            actionBar.setTitle(String.format("%s DETAILS",CALL_KEY));
        }

        posClient = PosSdk.createClient(this, AppConfig.SQUARE_APP_ID);

        // initGUI has to run before reloadData, because the transaction callbacks write into the
        // views it looks up.
        initGUI();
        reloadData();

        // Registered last, after the early-finish path, so only a fully set-up screen receives
        // Square updates.
        registerAsListener();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private void unRegisterAsListener()
    {
        TXISquareManager.getInstance(this).removeOnTXISquareUpdateListener(this);
    }

    private void registerAsListener()
    {
        TXISquareManager.getInstance(this).setOnTXISquareUpdateListener(this);
    }

    /**
     * Looks up the views and sets the loading state: main spinner shown, main layout and Square
     * button hidden. That state lasts until processResults handles GetReceiptDetails.
     */
    private void initGUI()
    {
        btnSquare = findViewById(R.id.btnSquare);
        btnSquare.setVisibility(View.GONE); // hidden until the receipt details allow a Square payment
        btnSquare.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                acceptSquarePayment();
            }
        });

        tvCustomer = findViewById(R.id.tvPaymentName);
        tvVehicle = findViewById(R.id.tvPaymentVehicle);
        tvInvoice = findViewById(R.id.tvPaymentInvoice);

        tvNoCharges = findViewById(R.id.tvNOCharges);
        tvNoPayments = findViewById(R.id.tvNOPayments);

        tvPONum = findViewById(R.id.tvPONum);

        mProgressBar = findViewById(R.id.pbPayment);
        mProgressBar.setVisibility(View.VISIBLE);

        pbSignature = findViewById(R.id.pbSignature);
        pbSignature.setVisibility(View.GONE);

        llMainPayment = findViewById(R.id.llMainPayment);
        llMainPayment.setVisibility(View.GONE);

        llChargesArea = findViewById(R.id.llChargesArea);
        llPaymentsArea = findViewById(R.id.llPaymentsArea);

        ivSignature = findViewById(R.id.ivSignature);
        ivSignature.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                captureSignature();
            }
        });

        // Placeholder image until GetSignature returns a stored signature; tapping it opens
        // signature capture.
        ivSignature.setImageDrawable(ResourcesCompat.getDrawable(getResources(),R.drawable.signature,null));
    }

    /**
     * Re-requests the receipt. Because updateGUI ends by calling getSignature, this also refreshes
     * the signature.
     */
    public void reloadData()
    {
        getPaymentDetails();
    }

    /**
     * Uses the device locale's currency style; in a US locale 45.5 formats as "$45.50".
     */
    private final NumberFormat formatter = NumberFormat.getCurrencyInstance();

    /**
     * Fills the page from the receipt's Data object. Most fields are read in their own try, so a
     * missing key skips only that field. Exceptions from the Square block and from the
     * Price_Discount read are not caught here. They end the method early and reach processResults,
     * which still reveals the layout.
     */
    private void updateGUI(JSONObject theData) throws JSONException
    {
        //<editor-fold desc="SQR*****Customer Name Area Code******************************">
        if (theData.has("Square_LocationID"))
        {
            Context context = getApplicationContext();
            // The button appears only when Utilities.isPackageInstalled reports "com.squareup" and
            // the location ID is non-empty. Otherwise it stays hidden and disabled.
            if (Utilities.isPackageInstalled("com.squareup",context.getPackageManager()) && theData.getString("Square_LocationID").length() > 0)
            {
                btnSquare.setVisibility(View.VISIBLE);
                btnSquare.setEnabled(true);
                square_location_id = theData.getString("Square_LocationID");
                square_remit = theData.getString("Remit_Name");
                square_call_num = theData.getString("Call_Call_Num");
                square_balance = theData.getString("Square_Balance");

                // Square_Balance is read as a whole number. A value of 0 or below leaves the
                // button visible but disabled, grey, and labelled ZERO BALANCE.
                if (Integer.parseInt(square_balance) <= 0)
                {
                    btnSquare.setEnabled(false);
                    btnSquare.setText("ZERO BALANCE");

                    btnSquare.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.COLOR_TXI_GREY));

                }
            }
            else
            {
                btnSquare.setVisibility(View.GONE);
                btnSquare.setEnabled(false);
            }
        }

        try
        {
            if (theData.getString("Customer_Name").length() > 0)
            {
                tvCustomer.setText(theData.getString("Customer_Name"));
            }
            else
            {
                tvCustomer.setText(R.string.NO_CUSTOMER_LISTED);
            }
        }
        catch (JSONException | NullPointerException e)
        {
            e.printStackTrace();
        }
        //</editor-fold>

        //<editor-fold desc="SQR*****Vehicle Area Code******************************">
        vehicleString = "";

        // vehicleString was reset just above, so a reload does not append to the previous text.
        // For example, year "2015", make "Ford", empty model and color "Red" give "2015 Ford Red".
        try
        {
            if (theData.getString("Vehicle_Year").length() > 0)
                vehicleString += theData.getString("Vehicle_Year");
            if (theData.getString("Vehicle_Make").length() > 0)
                vehicleString += " " + theData.getString("Vehicle_Make");
            if (theData.getString("Vehicle_Model").length() > 0)
                vehicleString += " " + theData.getString("Vehicle_Model");
            if (theData.getString("Vehicle_Color").length() > 0)
                vehicleString += " " + theData.getString("Vehicle_Color");
        }
        catch (JSONException | NullPointerException e)
        {
            e.printStackTrace();
        }

        // With no vehicle fields at all, the placeholder text is shown in red.
        if (vehicleString.length() <= 0)
        {   // vehicle info missing from dispatch
            vehicleString = getString(R.string.VEHICLE_INFO_MISSING);
            tvVehicle.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.COLOR_TXI_RED));
        }

        tvVehicle.setText(vehicleString);
        //</editor-fold>

        //<editor-fold desc="SQR*****INVOICE Area Code******************************">
        try
        {
            if (theData.getString("Call_Invoice_Num").length() > 0)
            {
                tvInvoice.setVisibility(View.VISIBLE);
                tvInvoice.setText(String.format("INVOICE: %s",theData.getString("Call_Invoice_Num")));
            }
            else
            {
                tvInvoice.setVisibility(View.GONE);
            }
        }
        catch (JSONException | NullPointerException e)
        {
            e.printStackTrace();
        }

        try
        {
            if (theData.getString("PO_Num").length() > 0)
            {
                tvPONum.setText(String.format("PO: %s",theData.getString("PO_Num")));
            }
            else
            {
                tvPONum.setText("PO: None Entered");
            }
        }
        catch (JSONException | NullPointerException e)
        {
            e.printStackTrace();
        }
        //</editor-fold>

        //<editor-fold desc="PriceObjects***INFO Area Code******************************">

        JSONArray priceArray = new JSONArray();

        JSONObject priceObject = null;

        try
        {
            // When Pricing is missing or has no LineItem array, priceArray stays empty and the "no
            // charges" label is shown.
            if (theData.getJSONObject("Pricing").has("LineItem"))
            {
                priceArray = theData.getJSONObject("Pricing").getJSONArray("LineItem");
            }
        }
        catch (JSONException | NullPointerException e)
        {
            e.printStackTrace();
        }

        // Both areas are cleared first, so repeated loads replace the rows instead of stacking
        // them.
        llPaymentsArea.removeAllViews();
        llChargesArea.removeAllViews();

        if (priceArray.length() > 0)
        {
            tvNoCharges.setVisibility(View.GONE);
            for (int i = 0; i < priceArray.length(); i++)
            {
                try
                {
                    priceObject = priceArray.getJSONObject(i);

                    // Amount arrives as a string and is parsed before formatting. "120" becomes
                    // "$120.00" beside its Description.
                    llChargesArea.addView(getLineItemLayout(priceObject.getString("Description"),formatter.format(Double.parseDouble(priceObject.getString("Amount")))));
                }
                catch (JSONException | NullPointerException e)
                {
                    e.printStackTrace();
                }
            }
            try
            {
                llChargesArea.addView(getTotalItemLayout("SUBTOTAL:", formatter.format(theData.getDouble("Price_Subtotal"))));
            }
            catch (JSONException | NullPointerException e)
            {
                e.printStackTrace();
            }

            // The discount row is skipped only when the value's text is exactly "0". A value
            // written as "0.00" still shows as "$0.00".
            if (!theData.get("Price_Discount").toString().equalsIgnoreCase("0"))
            {
                try
                {
                    llChargesArea.addView(getTotalItemLayout("DISCOUNT:", formatter.format(theData.getDouble("Price_Discount"))));
                }
                catch (JSONException | NullPointerException e)
                {
                    e.printStackTrace();
                }
            }

            try
            {
                llChargesArea.addView(getTotalItemLayout("TAX:", formatter.format(theData.getDouble("Price_Tax"))));
            }
            catch (JSONException | NullPointerException e)
            {
                e.printStackTrace();
            }
            try
            {
                llChargesArea.addView(getTotalItemLayout("GRAND TOTAL:", formatter.format(theData.getDouble("Price_Total"))));
            }
            catch (JSONException | NullPointerException e)
            {
                e.printStackTrace();
            }


        }
        else
        {
            tvNoCharges.setVisibility(View.VISIBLE);
        }

        JSONArray paymentsArray = new JSONArray();

        try
        {
            // Payments counts only when it is an object wrapping a Payment array. Any other value
            // yields no payment rows. If Payment is not an array, the read throws and the array
            // stays empty.
            paymentsArray = (theData.get("Payments") instanceof JSONObject) ? theData.getJSONObject("Payments").getJSONArray("Payment") : new JSONArray();
        }
        catch (JSONException | NullPointerException e)
        {
            e.printStackTrace();
        }

        try
        {
            // This formatted total is handed to the signature screen by captureSignature. It keeps
            // its previous value when Price_Total cannot be read, and is ERROR when it had none.
            agreementAmount = formatter.format(theData.getDouble("Price_Total"));
        }
        catch (JSONException | NullPointerException e)
        {
            e.printStackTrace();
        }

        // If Price_Total could not be read on the first load, the field is still empty here, so
        // the signature screen shows ERROR.
        if (agreementAmount.length() <= 0)
        {
            agreementAmount = "ERROR";
        }


        if (paymentsArray.length() > 0)
        {
            tvNoPayments.setVisibility(View.GONE);
            for (int i = 0; i < paymentsArray.length(); i++)
            {
                try
                {
                    priceObject = paymentsArray.getJSONObject(i);

                    llPaymentsArea.addView(getLineItemLayout(priceObject.getString("Type"),formatter.format(Double.parseDouble(priceObject.getString("Amount")))));
                }
                catch (JSONException | NullPointerException e)
                {
                    e.printStackTrace();
                }
            }

            try
            {
                llPaymentsArea.addView(getTotalItemLayout("PAYMENTS TOTAL:", formatter.format(theData.getDouble("Payment_Total"))));
            }
            catch (JSONException | NullPointerException e)
            {
                e.printStackTrace();
            }

            try
            {
                // Balance arrives as a string and is parsed. It is shown only when at least one
                // payment exists.
                llPaymentsArea.addView(getTotalItemLayout("BALANCE:", formatter.format(Double.parseDouble(theData.getString("Balance")))));
            }
            catch (JSONException | NullPointerException e)
            {
                e.printStackTrace();
            }
        }

        else
        {
            tvNoPayments.setVisibility(View.VISIBLE);
        }

        //</editor-fold>

        getSignature();
    }

    /**
     * Inflating with no parent means the row's root layout_ attributes are ignored, and the row
     * takes LinearLayout's default params when added.
     */
    private View getLineItemLayout(String title,String price)
    {
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        View v = inflater.inflate(R.layout.payment_line_item,null);

        ((TextView) v.findViewById(R.id.tv_Payment_Line_Title)).setText(title);
        ((TextView) v.findViewById(R.id.tv_Payment_Line_Price)).setText(price);

        return v;
    }

    /**
     * Same as getLineItemLayout, but with the totals row layout.
     */
    private View getTotalItemLayout(String title,String price)
    {
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        View v = inflater.inflate(R.layout.payment_total_item,null);

        ((TextView) v.findViewById(R.id.tv_Payment_Total_Title)).setText(title);
        ((TextView) v.findViewById(R.id.tv_Payment_Total_Price)).setText(price);

        return v;
    }

    /**
     *  Calls GetReceiptDetails from the API to get the display information for that page
     */
    private void getPaymentDetails()
    {
        // Without a connection the page has nothing to show, so it closes after the toast.
        if (Utilities.hasInternetConnection(this))
        {
            JSONObject params = new JSONObject();
            try
            {
                params.put("CallKey", CALL_KEY);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            // The method name given here is passed back to GUIOnPreExecute and processResults to
            // tell the responses apart.
            JSONTransaction jsonTransaction = new JSONTransaction(this, "GetReceiptDetails", getApplicationContext());
            jsonTransaction.execute("Call", "GetReceiptDetails", params.toString());
        }
        else
        {
            Toast.makeText(this, R.string.error_no_internet_connection, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Two separate launches return here and are told apart by request code: signature capture
        // and the Square charge.
        if (requestCode == CaputureSignatureActivity.SIGNATURE_REQUEST_CODE)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // On RESULT_OK the capture screen returns the signature as a string extra, which
                // is uploaded through StoreSignature.
                String signatureString = data.getExtras().getString(CaputureSignatureActivity.RETURN_SIGNATURE_STRING);
                if (Utilities.hasInternetConnection(this))
                {
                    sendSignature(signatureString);
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_internet_connection, Toast.LENGTH_LONG).show();
                }

            }
        }
        if (requestCode == SQUARE_CHARGE_REQUEST_CODE)
        {
            // A missing result intent means Square returned nothing. This is checked before the
            // result code so the parse calls never receive null.
            if (data == null)
            {
                showDialog("Error", "Square Point of Sale was uninstalled or crashed", null);
            }
            else if (resultCode == Activity.RESULT_OK)
            {
                // Charge was successful
                ChargeRequest.Success success = posClient.parseChargeSuccess(data);
                // acceptSquarePayment set requestMetadata to the call number, so it comes back
                // here and is sent on as CallKey.
                sendReceiptToTOPS(success.serverTransactionId,success.clientTransactionId,success.requestMetadata);
            }
            else
            {
                // Charge failed
                ChargeRequest.Error error = posClient.parseChargeError(data);
                // An ILLEGAL_LOCATION_ID error means the Square session does not belong to the
                // enforced business location.
                if (error.code == ChargeRequest.ErrorCode.ILLEGAL_LOCATION_ID)
                {
                    showDialog("Error", "You are not logged into Square with this company.", null);
                }
                else if (error.code == ChargeRequest.ErrorCode.TRANSACTION_ALREADY_IN_PROGRESS)
                {
                    showDialog("A\ttransaction\tis already in\tprogress", "Please complete the current transaction in Point of Sale.",
                            new DialogInterface.OnClickListener()
                    {
                        @Override public void onClick(DialogInterface dialog, int which)
                        {
                            // Reopens Point of Sale so the user can finish the pending transaction
                            // there.
                            posClient.launchPointOfSale();
                        }
                    });
                }
                else
                {
                    // Any other error shows its code as the title and Square's debug text as the
                    // message.
                    showDialog("Error: " + error.code, error.debugDescription, null);
                }
            }
        }
    }

    /**
     * Packs the Square transaction IDs and hands them to TXISquareManager. The outcome returns
     * later through didPostSquareToTOPSAPI.
     */
    private void sendReceiptToTOPS(String id,String clientTID, String callKey)
    {
        JSONObject params = new JSONObject();
        try
        {
            params.put("CallKey", callKey);
            params.put("TransactionID", id);
            params.put("ClientTransactionID", clientTID);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        TXISquareManager.getInstance(getApplicationContext()).didReceiveSquareData(params);
    }

    public void captureSignature()
    {
        // Passes the current agreementAmount. Before the first receipt load finishes, that value
        // is still an empty string.
        Intent intent = CaputureSignatureActivity.newIntent(getApplicationContext(),agreementAmount);
        startActivityForResult(intent,CaputureSignatureActivity.SIGNATURE_REQUEST_CODE);
    }

    private void showSignatureFromTOPS(String signature)
    {
        // The signature arrives as a string and ImageUtility turns it into a bitmap.
        ivSignature.setImageBitmap(ImageUtility.convertStringToBitmap(signature));
    }

    /**
     * Uploads the captured signature with Version "2". A successful upload leads processResults to
     * call getSignature, so the shown image is the stored copy.
     */
    private void sendSignature(String signature)
    {
        JSONObject params = new JSONObject();
        try
        {
            params.put("CallKey", CALL_KEY);
            params.put("SignatureData", signature);
            params.put("Version","2");

        }
        catch (JSONException | NullPointerException e)
        {
            e.printStackTrace();
        }
        JSONTransaction jsonTransaction = new JSONTransaction(this, "StoreSignature", getApplicationContext());
        jsonTransaction.execute("Call", "StoreSignature", params.toString());
    }

    /**
     * Asks for the stored signature as a jpg. Without a connection it only toasts and keeps the
     * page open, unlike getPaymentDetails.
     */
    private void getSignature()
    {
        if (Utilities.hasInternetConnection(this))
        {
            JSONObject params = new JSONObject();
            try
            {
                params.put("CallKey", CALL_KEY);
                params.put("ReturnImageType", "jpg");
            }
            catch (JSONException | NullPointerException e)
            {
                e.printStackTrace();
            }
            JSONTransaction jsonTransaction = new JSONTransaction(this, "GetSignature", getApplicationContext());
            jsonTransaction.execute("Call", "GetSignature", params.toString());
        }
        else
        {
            Toast.makeText(this, R.string.error_no_internet_connection, Toast.LENGTH_LONG).show();
        }
    }

    private void acceptSquarePayment()
    {
        // The amount is the integer balance from updateGUI. The Square SDK takes it in the
        // currency's smallest unit, so 12500 charges $125.00.
        ChargeRequest.Builder requestBuilder = new ChargeRequest.Builder(Integer.parseInt(square_balance), CurrencyCode.USD);

        // The charge is locked to the receipt's location and to card tenders, and it carries the
        // call number as metadata for onActivityResult. Point of Sale returns on its own after
        // 3200 ms. With remit "R", call "77" and vehicle "2015 Ford Red", the note reads "R Tow
        // Service - Call: 77 for Vehicle: 2015 Ford Red :[Android]".
        ChargeRequest request =
                requestBuilder.enforceBusinessLocation(square_location_id).restrictTendersTo(ChargeRequest.TenderType.CARD)
                        .note(square_remit + " Tow Service - Call: "+ square_call_num +" for Vehicle: " + vehicleString  +" :[Android]")
                        .requestMetadata(square_call_num).autoReturn(3200L, TimeUnit.MILLISECONDS).build();

        if (request == null)
        {
            Log.d(TAG,"ChargeRequest is null");
            showDialog("Error", "There was an issue with creating a Square Request", null);
            return;
        }
        // The catch covers both building and starting the intent. If Square is not installed, the
        // user is sent to its store listing.
        try
        {
            Intent intent = posClient.createChargeIntent(request);
            if (intent != null)
            {
                startActivityForResult(intent, SQUARE_CHARGE_REQUEST_CODE);
            }
            else
            {
                showDialog("Error", "Error with Intent" , null);
            }
        }
        catch (ActivityNotFoundException e)
        {
            showDialog("Error", "Square Point of Sale is not installed", null);
            posClient.openPointOfSalePlayStoreListing();
        }
    }

    /**
     * A null onDismiss makes OK simply close the dialog.
     */
    private void showDialog(String title, String message, DialogInterface.OnClickListener onDismiss)
    {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onDismiss)
                .show();
    }

    /**
     * Called from the listener after the Square payment was posted to the TOPS API
     * @param success --- the raw data from the TOPS API
     */
    @Override
    public void didPostSquareToTOPSAPI(JSONObject success)
    {
        // Reloads so the new balance and payment rows appear, then toasts the "value" text from
        // the response. A missing value is only logged.
        reloadData();
        try
        {
            Toast.makeText(this, success.getString("value"), Toast.LENGTH_LONG).show();
        }
        catch (JSONException e)
        {
            Log.e(TAG,e.getLocalizedMessage());
        }

    }

    @Override
    public void GUIOnPreExecute(String methodName)
    {
        // Each request swaps its own area to a spinner. processResults swaps it back on every
        // outcome.
        if(methodName.equalsIgnoreCase("StoreSignature"))
        {
            pbSignature.setVisibility(View.VISIBLE);
            ivSignature.setVisibility(View.GONE);
        }

        if(methodName.equalsIgnoreCase("GetReceiptDetails"))
        {
            mProgressBar.setVisibility(View.VISIBLE);
            llMainPayment.setVisibility(View.GONE);
        }

        if(methodName.equalsIgnoreCase("GetSignature"))
        {
            pbSignature.setVisibility(View.VISIBLE);
            ivSignature.setVisibility(View.GONE);
        }
    }

    @Override
    public void processResults(JSONObject jsonObject, String methodName)
    {
        // A null result is logged with the method name when there is one. The area that was
        // loading is then restored.
        if (jsonObject == null)
        {
            String errorText = TAG + "TRANSACTION\t-ACTION\tWAS\tNULL- FAILED DATA WAS NULL ALSO.";
            if (methodName.length() > 0)
            {
                errorText = TAG + "TRANSACTION " + methodName + "\tFAILED:\tRETURNED DATA WAS NULL";
            }
            // The failure is logged, and the area that was loading comes back from its spinner.
            LoggingManager.getInstance(getApplicationContext()).addLogToReport(errorText);
            // Any method other than GetReceiptDetails restores the signature area, including
            // methods that never hid it.
            if(methodName.equalsIgnoreCase("GetReceiptDetails"))
            {
                mProgressBar.setVisibility(View.GONE);
                llMainPayment.setVisibility(View.VISIBLE);
            }
            else
            {
                pbSignature.setVisibility(View.GONE);
                ivSignature.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if(jsonObject.has("Errors"))
            {
                String errorMessage = "";
                try
                {
                    // Only the first error's Message is shown. If the structure differs, the toast
                    // text stays empty.
                    errorMessage = "ERROR FROM TOPS:\t" + jsonObject.getJSONObject("Errors").getJSONArray("Error").getJSONObject(0).getString("Message");
                }
                catch (JSONException | NullPointerException e)
                {
                    e.printStackTrace();
                }
                // GetSignature errors show no toast; the placeholder or the previous image stays.
                if(methodName.equalsIgnoreCase("GetSignature"))
                {
                    pbSignature.setVisibility(View.GONE);
                    ivSignature.setVisibility(View.VISIBLE);
                }
                else
                {
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    if(methodName.equalsIgnoreCase("GetReceiptDetails"))
                    {
                        mProgressBar.setVisibility(View.GONE);
                        llMainPayment.setVisibility(View.VISIBLE);
                    }

                    if(methodName.equalsIgnoreCase("StoreSignature"))
                    {
                        pbSignature.setVisibility(View.GONE);
                        ivSignature.setVisibility(View.VISIBLE);
                    }
                    if(methodName.equalsIgnoreCase("AddSquarePayment"))
                    {
                        btnSquare.setVisibility(View.VISIBLE);
                        mProgressBar.setVisibility(View.GONE);
                    }
                }
            }
            else if(jsonObject.has("Data"))
            {
                // The button and main spinner are restored first. The receipt is reloaded only if
                // TOPS returns a ResultMessage.
                if(methodName.equalsIgnoreCase("AddSquarePayment"))
                {
                    btnSquare.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.GONE);
                    try
                    {
                        if (jsonObject.getJSONObject("Data").has("ResultMessage"))
                        {
                            Toast.makeText(this,"PAYMENT RECEIVED BY TOPS",Toast.LENGTH_SHORT).show();
                            reloadData();
                        }
                    }
                    catch (JSONException | NullPointerException e)
                    {
                        e.printStackTrace();
                    }
                }

                if(methodName.equalsIgnoreCase("GetSignature"))
                {
                    try
                    {
                        pbSignature.setVisibility(View.GONE);
                        ivSignature.setVisibility(View.VISIBLE);
                        // The image is replaced only when SignatureData is present; otherwise the
                        // previous image stays.
                        if(jsonObject.getJSONObject("Data").has("SignatureData"))
                        {
                            showSignatureFromTOPS(jsonObject.getJSONObject("Data").getString("SignatureData"));
                        }
                    }
                    catch (JSONException | NullPointerException e)
                    {
                        e.printStackTrace();
                    }
                }

                if(methodName.equalsIgnoreCase("StoreSignature"))
                {
                    try
                    {
                        if(jsonObject.getJSONObject("Data").has("ResultMessage"))
                        {
                            Toast.makeText(this,"SIGNATURE UPLOADED SUCCESSFULLY",Toast.LENGTH_SHORT).show();
                            getSignature();
                        }
                    }
                    catch (JSONException | NullPointerException e)
                    {
                        e.printStackTrace();
                    }
                }

                if(methodName.equalsIgnoreCase("GetReceiptDetails"))
                {
                    try
                    {
                        // updateGUI runs only when Remit_Name is present. The spinner is hidden
                        // afterwards either way, so a failed update still reveals the layout.
                        if (jsonObject.getJSONObject("Data").has("Remit_Name"))
                        {
                            updateGUI(jsonObject.getJSONObject("Data"));
                        }
                    }
                    catch (JSONException | NullPointerException e)
                    {
                        e.printStackTrace();
                    }

                    mProgressBar.setVisibility(View.GONE);
                    llMainPayment.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
