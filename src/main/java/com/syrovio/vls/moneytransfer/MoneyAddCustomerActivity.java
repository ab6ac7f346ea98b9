/*
 * Collects a customer's name, mobile number and pin code, checks them in a fixed order and
 * registers the customer with a remote money-transfer service. A tap on the create button copies
 * the trimmed field values into the activity's three string fields. The background task later
 * reads those fields to build the request URL. The task shows a progress dialog, sends the request
 * and parses the XML reply. When the reply confirms registration, the activity opens the
 * beneficiary details screen and finishes itself.
 */
package com.syrovio.vls.moneytransfer;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.syrovio.vls.R;
import com.syrovio.vls.utils.ArtProgressDialog;
import com.syrovio.vls.utils.NativeUtils;
import com.syrovio.vls.utils.NetworkConnectivity;
import com.syrovio.vls.utils.PostData;
import com.syrovio.vls.utils.XMLParser;

import java.io.IOException;
import java.net.URLEncoder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MoneyAddCustomerActivity extends AppCompatActivity {

    EditText et_customer_name, et_customer_mobile_number, et_customer_pin_code;
    TextView tv_create_customer;

    /**
     * The click handler writes these just before it starts the task, and createCustomer reads them
     * on its worker thread, so they must be set before execute is called.
     */
    String custName = "", custMobileNumber = "", custPincode = "";
    /**
     * Holds only the most recently started task, since each valid tap replaces it with a new one.
     */
    private AsyncTask<String, Integer, Boolean> async_task;
    XMLParser parser = new XMLParser();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_money_add_customer);

        intView();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(false);
            getSupportActionBar().setTitle(R.string.add_customer);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The home arrow hides the keyboard and then goes back. The mobile-number field's window
        // token is used because all the fields share one window.
        if (itemId == android.R.id.home) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(et_customer_mobile_number.getWindowToken(), 0);
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void intView() {
        et_customer_name = findViewById(R.id.et_customer_name);
        et_customer_mobile_number = findViewById(R.id.et_customer_mobile_number);
        et_customer_pin_code = findViewById(R.id.et_customer_pin_code);
        tv_create_customer = findViewById(R.id.tv_create_customer);

        // When the caller passes a MobileNumber extra, its trimmed value prefills the mobile
        // field. The user can still edit it before submitting.
        if (getIntent().getStringExtra("MobileNumber") != null) {
            custMobileNumber = getIntent().getStringExtra("MobileNumber").trim();
            et_customer_mobile_number.setText(custMobileNumber);
        }
        tv_create_customer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                custName = et_customer_name.getText().toString().trim();
                custMobileNumber = et_customer_mobile_number.getText().toString().trim();
                custPincode = et_customer_pin_code.getText().toString().trim();

                // Checks run in order and only the first failing rule sets an error: name, mobile
                // and pin must be non-empty, then the mobile must be 10 characters and the pin 6.
                // For example, an empty name with a 9-character mobile flags only the name.
                if (!custName.equals("")) {
                    if (!custMobileNumber.equals("")) {
                        if (!custPincode.equals("")) {
                            if (custMobileNumber.length() == 10) {
                                if (custPincode.length() == 6) {
                                    // Connectivity is checked only after every field passes. When
                                    // offline, control goes to NativeUtils.callNoInternetActivity
                                    // and no request is sent.
                                    if (NetworkConnectivity.checkNow(getApplicationContext())) {
                                        async_task = new createCustomer().execute();
                                    } else {
                                        NativeUtils.callNoInternetActivity(MoneyAddCustomerActivity.this);
                                    }
                                } else {
                                    et_customer_pin_code.setError("Please enter Valid PinCode");
                                }
                            } else {
                                et_customer_mobile_number.setError("Please enter Valid Mobile Number");
                            }
                        } else {
                            et_customer_pin_code.setError("Please enter PinCode");
                        }
                    } else {
                        et_customer_mobile_number.setError("Please enter Mobile Number");
                    }
                } else {
                    et_customer_name.setError("Please enter Customer Name");
                }
            }
        });
    }

    /**
     * doInBackground yields true only when the server confirms the registration. The dismiss field
     * holds the progress dialog created in onPreExecute.
     */
    private class createCustomer extends AsyncTask<String, Integer, Boolean> implements DialogInterface.OnCancelListener {
        ProgressDialog dismiss;
        String response;

        @Override
        protected Boolean doInBackground(String... strings) {
            PostData postData = new PostData(getApplicationContext());
            try {
                // The URL is the stored money_transfer_url prefix plus the RegisterCustomer
                // endpoint. Only the upper-cased name is URL-encoded as UTF-8. Mobile and pin,
                // already length-checked, go in as typed, followed by the stored mnyuid, mnyrid
                // and mnypwd values.
                response = postData.postData(NativeUtils.getShdPrefByKey(
                        MoneyAddCustomerActivity.this, "money_transfer_url") + "MoneyTransfer.asmx/RegisterCustomer?CustomerName=" +
                        URLEncoder.encode(custName.toUpperCase(), "UTF-8") +
                        "&CustomerMobileNo=" + custMobileNumber + "&CustomerPinCode=" + custPincode +
                        "&uid=" + NativeUtils.getShdPrefByKey(MoneyAddCustomerActivity.this, "mnyuid")
                        + "&rid=" + NativeUtils.getShdPrefByKey(MoneyAddCustomerActivity.this, "mnyrid")
                        + "&pwd=" + NativeUtils.getShdPrefByKey(MoneyAddCustomerActivity.this, "mnypwd"));

                // PostData reports failure with the literal string "failed", and any other reply
                // is parsed as XML.
                if (!response.equals("failed")) {
                    if (dismiss != null)
                        dismiss.dismiss();
                    Document doc = parser.getDomElement(response);
                    NodeList nl = doc.getElementsByTagName("data");
                    // Only the first "data" element decides the result
                    for (int i = 0; i < nl.getLength(); i++) {
                        Element e = (Element) nl.item(i);
                        // The resText value must match the confirmation text exactly, including
                        // case.
                        if (parser.getValue(e, "resText").equals("Customer successfully registered")) {
                            return true;
                        }else return false;
                    }
                } else
                    NativeUtils.showToast(MoneyAddCustomerActivity.this, getString(R.string.please_try_again));
            } catch (IOException e) {
                // An IOException, including one from URL encoding, is only logged and then falls
                // through to return false.
                e.printStackTrace();
            }
            // Reached when the reply was "failed", contained no data element, or an exception was
            // caught.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (dismiss.isShowing()) {
                dismiss.dismiss();
            }
            // On false the activity stays open with the entered values, so the user can tap create
            // again.
            if (aBoolean) {
                Toast.makeText(MoneyAddCustomerActivity.this, "Customer successfully registered", Toast.LENGTH_SHORT).show();
                // The next screen is started without extras, so this intent does not pass it the
                // registered mobile number.
                Intent intent = new Intent(MoneyAddCustomerActivity.this, CustomerBeneficiaryDetailsActivity.class);
                startActivity(intent);
                finish();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is created here on the UI thread before the request starts, so that both
            // doInBackground and onPostExecute have one to dismiss.
            dismiss = ArtProgressDialog.show(MoneyAddCustomerActivity.this,false);
        }

        /**
         * The body is empty, so a cancel event delivered here neither stops the task nor changes
         * any state.
         */
        @Override
        public void onCancel(DialogInterface dialogInterface) {

        }
    }
}
