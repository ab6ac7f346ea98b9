/*
 * Collects a customer mobile number and a beneficiary's bank details, checks them on the device,
 * and sends them to a money-transfer web service whose base address is read from shared
 * preferences. The XML reply picks the next step. If the reply is "Successfully Added ,
 * Verification Pending", the details form is hidden, the OTP panel is shown, and an SMS receiver
 * is registered so a received code can be filled in through updateOtp. The OTP is then sent
 * together with the beneficiary id saved from the first reply. That second reply is shown in a
 * dialog whose button opens CustomerBeneficiaryDetailsActivity and closes this screen. The string
 * and flag fields carry state between the click handlers and the two background tasks.
 */
package com.syrovio.vls.moneytransfer;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrovio.vls.R;
import com.syrovio.vls.SmsBroadcastReceiver;
import com.syrovio.vls.utils.ArtProgressDialog;
import com.syrovio.vls.utils.NativeUtils;
import com.syrovio.vls.utils.NetworkConnectivity;
import com.syrovio.vls.utils.PostData;
import com.syrovio.vls.utils.XMLParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MoneyCreateBeneficiay extends AppCompatActivity{

    /**
     * Input fields. Their trimmed text is copied into the string fields below when a button is
     * tapped, and the background tasks read only those copies.
     */
    EditText et_customer_mobile_number,et_beneficiary_name,et_beneficiary_mobile_number,et_beneficiary_account_number,et_beneficiary_ifsc_code
            ,et_otp;
    TextView tv_create_beneficiary,tv_validate_otp;
    /**
     * A single parser shared by both background tasks to turn the XML reply into a DOM and read
     * child values.
     */
    XMLParser parser = new XMLParser();
    /**
     * The customer number starts from an intent extra and is overwritten with the edited field
     * text on each create tap.
     */
    String customerNumber = "";
    String beneficiaryName = "";
    String beneficiaryMobilenumber = "";
    String beneficiaryAccountNumber = "";
    String beneficiaryIfscCode = "";
    String otp = "";
    /**
     * The beneficiary id from the AddBeneficiary reply. It stays empty unless that reply reported
     * pending verification, and it is sent as BFID when the OTP is verified.
     */
    String bfid = "";
    /**
     * Set to true in the background when the beneficiary is added pending verification. Nothing
     * resets it, so it stays true for the life of this activity.
     */
    boolean otpVerification = false;
    LinearLayout ll_beneficiary_details,ll_otp_verification;
    Dialog otpDialog;
    /**
     * Points at the instance that last ran onCreate, so code outside the activity can reach
     * updateOtp.
     */
    private static MoneyCreateBeneficiay inst;
    /**
     * Non-null only between registration in createBeneficiary.onPostExecute and
     * unRegisteredReceiver.
     */
    private SmsBroadcastReceiver smsBroadcastReceiver;
    /**
     * Holds whichever background task was started last.
     */
    private AsyncTask<String,Integer,Boolean> async_task;


    /**
     * Returns null until some instance has run onCreate.
     */
    public static MoneyCreateBeneficiay instance() {
        return inst;
    }

    /**
     * String.valueOf turns a null into the text "null" before encoding. For example, "A B&C"
     * becomes "A+B%26C", so spaces and ampersands cannot break the query string.
     */
    private static String encodeParam(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static handle is set before the layout loads, so it is available as soon as the
        // activity exists.
        inst = this;
        setContentView(R.layout.activity_money_create_beneficiay);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(false);
            getSupportActionBar().setTitle(R.string.money_transfer);
        }

        // Reads the "MOBILENUMBER" extra. initView later checks a second extra, "MobileNumber",
        // which replaces this value when it is present.
        if(getIntent().getExtras() !=null){
            customerNumber = getIntent().getExtras().getString("MOBILENUMBER");
        }

        initView();
    }

    /**
     * Acts only on messages longer than six characters and keeps the first six. For example,
     * "123456 is your OTP" fills in "123456". A message of exactly six characters is ignored.
     */
    public void updateOtp(String message) {
        if (message != null && message.length() > 6) {
            et_otp.setText("");
            // Setting six characters fires the TextWatcher on et_otp, which submits the code for
            // verification automatically.
            et_otp.setText(message.substring(0, 6));
            et_otp.setSelection(et_otp.getText().toString().trim().length());
            // Unregistering after the first usable message means later SMS cannot overwrite the
            // code.
            unRegisteredReceiver();
        }
    }


    /**
     * The null check and the reset to null make any call after the first do nothing.
     */
    private void unRegisteredReceiver() {
        if (smsBroadcastReceiver != null) {
            unregisterReceiver(smsBroadcastReceiver);
            smsBroadcastReceiver = null;
        }
    }

    private void initView() {
        et_customer_mobile_number = findViewById(R.id.et_customer_mobile_number);
        et_beneficiary_name = findViewById(R.id.et_beneficiary_name);
        et_beneficiary_mobile_number = findViewById(R.id.et_beneficiary_mobile_number);
        et_beneficiary_account_number = findViewById(R.id.et_beneficiary_account_number);
        et_beneficiary_ifsc_code = findViewById(R.id.et_beneficiary_ifsc_code);
        et_otp = findViewById(R.id.et_otp);
        tv_create_beneficiary = findViewById(R.id.tv_create_beneficiary);
        tv_validate_otp = findViewById(R.id.tv_validate_otp);
        ll_beneficiary_details = findViewById(R.id.ll_beneficiary_details);
        ll_otp_verification = findViewById(R.id.ll_otp_verification);

        // Shows the number taken from the "MOBILENUMBER" extra, which the next block may replace.
        et_customer_mobile_number.setText(customerNumber);

        if(getIntent().getStringExtra("MobileNumber") != null){
            customerNumber = getIntent().getStringExtra("MobileNumber");
            et_customer_mobile_number.setText(customerNumber);
        }

        // The checks run in a fixed order and only the first failure sets an error. All the empty
        // checks come before the length checks. For example, a customer number of "98765" passes
        // the empty check, then fails the length-10 check with "Enter valid Customer Mobile
        // Number". The account number needs at least 7 characters and the IFSC code at least 6.
        tv_create_beneficiary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                customerNumber = et_customer_mobile_number.getText().toString().trim();
                beneficiaryName = et_beneficiary_name.getText().toString().trim();
                beneficiaryMobilenumber = et_beneficiary_mobile_number.getText().toString().trim();
                beneficiaryAccountNumber = et_beneficiary_account_number.getText().toString().trim();
                beneficiaryIfscCode = et_beneficiary_ifsc_code.getText().toString().trim();

                if(!customerNumber.equals("")){
                    if(!beneficiaryName.equals("")){
                        if(!beneficiaryMobilenumber.equals("")){
                            if(!beneficiaryAccountNumber.equals("")){
                                if(!beneficiaryIfscCode.equals("")){
                                    if(customerNumber.length() == 10){
                                        if(beneficiaryMobilenumber.length() == 10){
                                            if(beneficiaryAccountNumber.length()>6){
                                                if(beneficiaryIfscCode.length()>5){
                                                    // Connectivity is checked just before the task
                                                    // starts. Without a connection the no-internet
                                                    // screen opens and no request is sent.
                                                    if(NetworkConnectivity.checkNow(getApplicationContext())){
                                                        async_task =  new createBeneficiary().execute();
                                                    }else{
                                                        NativeUtils.callNoInternetActivity(MoneyCreateBeneficiay.this);
                                                    }
                                                }else{
                                                    et_beneficiary_ifsc_code.setError("Enter valid IFSC Code");
                                                }
                                            }else{
                                                et_beneficiary_account_number.setError("Enter valid Account Number");
                                            }
                                        }else{
                                            et_beneficiary_mobile_number.setError("Enter valid Beneficiary Mobile Number");
                                        }
                                    }else{
                                        et_customer_mobile_number.setError("Enter valid Customer Mobile Number");
                                    }
                                }else{
                                    et_beneficiary_ifsc_code.setError("Please Enter IFSC Code");
                                }
                            }else{
                                et_beneficiary_account_number.setError("Please enter Account Number");
                            }
                        }else{
                            et_beneficiary_mobile_number.setError("Please enter Beneficiary Mobile Number");
                        }
                    }else{
                        et_beneficiary_name.setError("Please enter Beneficiary Name");
                    }
                }else{
                    et_customer_mobile_number.setError("Please enter Customer Mobile Number");
                }
            }
        });

        tv_validate_otp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The OTP field is read here, so a code edited by hand after auto-submit is picked
                // up on the next tap.
                otp = et_otp.getText().toString().trim();

                if (otp.length() != 0) {
                    // Any length of six or more is accepted, and a longer code is sent whole.
                    if(otp.length() >= 6){
                        if(NetworkConnectivity.checkNow(getApplicationContext())){
                            async_task = new callValidateOTP().execute();
                        }else{
                            NativeUtils.callNoInternetActivity(MoneyCreateBeneficiay.this);
                        }
                    }else{
                        et_otp.setError("Please Verify the OTP");
                    }
                } else {
                    et_otp.setError("Please Enter OTP");
                }

            }
        });

        et_otp.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // submit automatically once a full six-digit OTP has been entered
                if (s.length() == 6) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    // Hides the keyboard before the progress dialog appears.
                    imm.hideSoftInputFromWindow(et_otp.getWindowToken(), 0);
                    if(NetworkConnectivity.checkNow(getApplicationContext())){
                        // Taken from the watcher's text because the button handler that normally
                        // fills otp does not run on this path.
                        otp = s.toString().trim();
                        async_task = new callValidateOTP().execute();
                    }else{
                        NativeUtils.callNoInternetActivity(MoneyCreateBeneficiay.this);
                    }

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Sends the beneficiary details, then in onPostExecute switches the screen according to the
     * server's resText.
     */
    private class createBeneficiary extends AsyncTask<String,Integer,Boolean> implements DialogInterface.OnCancelListener{

        ProgressDialog dismiss;
        String response;
        String responseMessage = "";

        @Override
        protected Boolean doInBackground(String... params) {

            PostData postData = new PostData(getApplicationContext());
            try {
                // Builds the AddBeneficiary URL from the preferences base address. The name and
                // IFSC code are upper-cased, then every value is URL-encoded. The stored mnyuid,
                // mnyrid and mnypwd preference values are sent as uid, rid and pwd.
                response = postData.postData(NativeUtils.getShdPrefByKey(MoneyCreateBeneficiay.this,"money_transfer_url")
                                +"MoneyTransfer.asmx/AddBeneficiary?CustomerMobileNo=" + encodeParam(customerNumber) + "&BFName="+encodeParam(beneficiaryName.toUpperCase()) +"&BFMobileNumber="+
                                encodeParam(beneficiaryMobilenumber) + "&BFAccountNo=" + encodeParam(beneficiaryAccountNumber) +"&IFSCCode="+ encodeParam(beneficiaryIfscCode.toUpperCase()) + "&uid="+
                                encodeParam(NativeUtils.getShdPrefByKey(MoneyCreateBeneficiay.this, "mnyuid")) +"&rid="+ encodeParam(NativeUtils.getShdPrefByKey(MoneyCreateBeneficiay.this, "mnyrid")) +
                                "&pwd="+ encodeParam(NativeUtils.getShdPrefByKey(MoneyCreateBeneficiay.this, "mnypwd")));

                // A reply equal to "failed" skips parsing and shows a retry toast, leaving
                // responseMessage empty.
                if (!response.equals("failed")) {

                    if (dismiss != null) {
                        dismiss.dismiss();
                    }

                    Document document = parser.getDomElement(response);
                    NodeList nl = document.getElementsByTagName("data");
                    // resText is read from every data element and the last one wins.
                    // otpVerification and bfid are set if any element reports pending
                    // verification.
                    for (int i = 0; i < nl.getLength(); i++) {
                        Element e = (Element) nl.item(i);
                        responseMessage = parser.getValue(e, "resText");
                        if(responseMessage.equals("Successfully Added , Verification Pending")){
                            otpVerification = true;
                            bfid = parser.getValue(e, "beneficiaryId");
                        }
                    }

                } else {
                    NativeUtils.showToast(MoneyCreateBeneficiay.this,
                            getString(R.string.please_try_again));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Always returns true, and onPostExecute does not use the result.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (dismiss.isShowing()) {
                dismiss.dismiss();
            }
            // The pending-verification case is checked first. Each of the three other known
            // messages shows a toast, opens the details screen and finishes. Any other reply,
            // including an empty one, leaves the form on screen with no message.
            if(otpVerification){
                ll_beneficiary_details.setVisibility(View.GONE);
                ll_otp_verification.setVisibility(View.VISIBLE);
                smsBroadcastReceiver = new SmsBroadcastReceiver();
                // Listens for the SMS_RECEIVED broadcast so an incoming code can reach updateOtp.
                registerReceiver(smsBroadcastReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
            }else if(responseMessage.equals("Customer successfully registered")) {
                Toast.makeText(MoneyCreateBeneficiay.this, "Customer successfully registered", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(MoneyCreateBeneficiay.this,CustomerBeneficiaryDetailsActivity.class);
                startActivity(intent);
                finish();
            }else if(responseMessage.equals("Customer already exists")){
                Toast.makeText(MoneyCreateBeneficiay.this, "Customer already exists", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(MoneyCreateBeneficiay.this,CustomerBeneficiaryDetailsActivity.class);
                startActivity(intent);
                finish();
            }else if(responseMessage.equals("Invalid Ifsc Code")){
                Toast.makeText(MoneyCreateBeneficiay.this, "Invalid Ifsc Code", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(MoneyCreateBeneficiay.this,CustomerBeneficiaryDetailsActivity.class);
                startActivity(intent);
                finish();
            }
            }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog is created on the UI thread before doInBackground starts.
            // onPostExecute closes it only if it is still showing.
            dismiss = ArtProgressDialog.show(MoneyCreateBeneficiay.this,
                    false);
        }

        /**
         * Cancelling has no handling, so the task keeps running.
         */
        @Override
        public void onCancel(DialogInterface dialogInterface) {

        }
    }
    /**
     * Sends the customer number, the saved bfid and the entered otp to VerifyBeneficiary, then
     * shows the server's reply in a dialog.
     */
    private class callValidateOTP extends AsyncTask<String,Integer,Boolean> implements DialogInterface.OnCancelListener{

        ProgressDialog dismiss;
        String response;
        String responseMessage = "";

        @Override
        protected Boolean doInBackground(String... params) {

            PostData postData = new PostData(getApplicationContext());
            try {
                // Uses the same base address and credential preferences as the create request.
                // bfid is empty if verification was never reported as pending.
                response = postData.postData(NativeUtils.getShdPrefByKey(MoneyCreateBeneficiay.this,"money_transfer_url")
                                +"MoneyTransfer.asmx/VerifyBeneficiary?CustomerMobileNo=" + encodeParam(customerNumber) + "&BFID=" + encodeParam(bfid) +"&OTP="+encodeParam(otp)+
                        "&uid="+ encodeParam(NativeUtils.getShdPrefByKey(MoneyCreateBeneficiay.this, "mnyuid")) +"&rid="+ encodeParam(NativeUtils.getShdPrefByKey(MoneyCreateBeneficiay.this, "mnyrid")) +
                        "&pwd="+ encodeParam(NativeUtils.getShdPrefByKey(MoneyCreateBeneficiay.this, "mnypwd")));

                if (!response.equals("failed")) {

                    if (dismiss != null) {
                        dismiss.dismiss();
                    }

                    Document document = parser.getDomElement(response);
                    NodeList nl = document.getElementsByTagName("data");
                    // As in createBeneficiary, the last data element's resText is kept.
                    for (int i = 0; i < nl.getLength(); i++) {
                        Element e = (Element) nl.item(i);
                        responseMessage = parser.getValue(e, "resText");
                    }

                } else {
                    NativeUtils.showToast(MoneyCreateBeneficiay.this,
                            getString(R.string.please_try_again));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (dismiss.isShowing()) {
                dismiss.dismiss();
            }
            // Both branches show the same dialog with the server text. If there was no data
            // element or the request failed, the dialog message is empty.
            if(responseMessage.equals("Successfully Verified")){
                showOtpDialog(responseMessage);
            }else {
                showOtpDialog(responseMessage);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dismiss = ArtProgressDialog.show(MoneyCreateBeneficiay.this, false);
        }

        @Override
        public void onCancel(DialogInterface dialog) {

        }
    }

    /**
     * Builds an untitled, full-width dialog with a transparent background from dialog_otp and
     * shows the message in tv_otp_message.
     */
    private void showOtpDialog(String responseMessage) {
        otpDialog = new Dialog(MoneyCreateBeneficiay.this);
        otpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        otpDialog.setContentView(R.layout.dialog_otp);
        otpDialog.setTitle("");
        otpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        otpDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView tv_otp_message = otpDialog
                .findViewById(R.id.tv_otp_message);
        TextView tv_done = otpDialog.findViewById(R.id.tv_done);

        tv_otp_message.setText(responseMessage);

        // Whatever the message says, Done closes the dialog, opens
        // CustomerBeneficiaryDetailsActivity and finishes this activity.
        tv_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                otpDialog.dismiss();
                Intent intent = new Intent(MoneyCreateBeneficiay.this,CustomerBeneficiaryDetailsActivity.class);
                startActivity(intent);
                finish();
            }
        });
        otpDialog.show();
    }
    /**
     * The up arrow hides the keyboard, using the account number field's window token, and then
     * behaves like back. Other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                InputMethodManager imm = (InputMethodManager)getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(et_beneficiary_account_number.getWindowToken(), 0);
                onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }
}
