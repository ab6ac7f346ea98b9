/*
 * Collects the details for a new account from eight input fields, checks that none is empty and
 * sends them to the server's RegisterCustomer call on a background task. The click handler
 * URL-encodes each field into the activity's string fields. The task then reads those fields to
 * build the request URL, together with the app_domain, uid, pwd and rid values read from shared
 * preferences. The task parses the XML reply, and on the UI thread either shows a retry toast or a
 * success dialog. onDestroy cancels a task that is still running.
 */
package com.syrovio.vls.distributor;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syrovio.vls.ArtActivity;
import com.syrovio.vls.R;
import com.syrovio.vls.SuccessDialog;
import com.syrovio.vls.utils.ArtProgressDialog;
import com.syrovio.vls.utils.NativeUtils;
import com.syrovio.vls.utils.NetworkConnectivity;
import com.syrovio.vls.utils.PostData;
import com.syrovio.vls.utils.XMLParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AccountCreation extends ArtActivity {
    TextView tv_continue;
    EditText et_shop_name, et_retailer_id, et_contact_number, et_transaction_number, et_flatcommison,
            et_user_name, et_user_tran_password, et_user_password;
    private AsyncTask<String, Integer, Boolean> async_task;
    /**
     * Hold the URL-encoded field values; the click handler sets them on the UI thread before the
     * task starts, and doInBackground reads them when it builds the query string.
     */
    String retailerId = "", shop_name = "", contact_number = "", transaction_number = "",
            flatcommsion = "", user_name = "", tran_password = "", user_password = "";
    XMLParser parser = new XMLParser();
    /**
     * Rows handed to SuccessDialog; one map is appended on each successful submission and the list
     * is not cleared here, so repeated successes in the same activity instance add further
     * entries.
     */
    ArrayList<HashMap<String, String>> resultMap = new ArrayList<HashMap<String, String>>();

    /**
     * The base class's two-argument onCreate, which takes a layout id, is used instead of the
     * one-argument form, so the lint check for the super call is suppressed.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_account_creation);
        initView();
    }

    private void initView() {
        et_shop_name = findViewById(R.id.et_shop_name);
        et_retailer_id = findViewById(R.id.et_retailer_id);
        et_contact_number = findViewById(R.id.et_contact_number);
        et_transaction_number = findViewById(R.id.et_transaction_number);
        et_flatcommison = findViewById(R.id.et_flatcommison);
        tv_continue = findViewById(R.id.tv_continue);
        et_user_name = findViewById(R.id.et_user_name);
        et_user_password = findViewById(R.id.et_user_password);
        et_user_tran_password = findViewById(R.id.et_user_tran_password);
        tv_continue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Encoding before the empty checks still works because Uri.encode of an empty
                // string is empty; encoding keeps characters such as & from breaking the query
                // string, e.g. "A&B" becomes "A%26B".
                shop_name = Uri.encode(et_shop_name.getText().toString());
                retailerId = Uri.encode(et_retailer_id.getText().toString());
                contact_number = Uri.encode(et_contact_number.getText().toString());
                transaction_number = Uri.encode(et_transaction_number.getText().toString());
                flatcommsion = Uri.encode(et_flatcommison.getText().toString());
                user_name = Uri.encode(et_user_name.getText().toString());
                user_password = Uri.encode(et_user_password.getText().toString());
                tran_password = Uri.encode(et_user_tran_password.getText().toString());
                // Only the first empty field gets an error, checked in the order retailer ID, shop
                // name, contact, transaction number, flat commission, user name, password,
                // transaction password; the request is sent only when all eight are non-empty.
                if (retailerId.equals("")) {
                    et_retailer_id.setError("Please enter RetailerID");
                } else if (shop_name.equals("")) {
                    et_shop_name.setError("Please enter Shop Name");
                } else if (contact_number.equals("")) {
                    et_contact_number.setError("Please enter Contact Number");
                } else if (transaction_number.equals("")) {
                    et_transaction_number.setError("Please Enter Transaction Number");
                } else if (flatcommsion.equals("")) {
                    et_flatcommison.setError("Please enter FlaTCommssion");
                } else if (user_name.equals("")) {
                    et_user_name.setError("Please enter UserName");
                } else if (user_password.equals("")) {
                    et_user_password.setError("Please enter UserPassword");
                } else if (tran_password.equals("")) {
                    et_user_tran_password.setError("Please enter Transaction Password");
                } else {
                    callRetailerCreation();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling with true asks the task to interrupt its worker thread; the null check covers
        // the case where no submission was started.
        if (async_task != null) {
            async_task.cancel(true);
        }
    }

    protected void callRetailerCreation() {
        // When the check fails, the no-internet screen is opened instead and no request is made.
        if (NetworkConnectivity.checkNow(getApplicationContext())) {
            async_task = new AccountCreation.callAccountCreation().execute();
        } else {
            NativeUtils.callNoInternetActivity(AccountCreation.this);
        }
    }


    /**
     * onPreExecute shows the progress dialog, doInBackground returns whether the server reported
     * success, and onPostExecute closes the dialog and tells the user the outcome.
     */
    private class callAccountCreation extends AsyncTask<String, Integer, Boolean>
            implements DialogInterface.OnCancelListener {
        ProgressDialog dismiss;
        String response;

        @Override
        protected Boolean doInBackground(String... arg0) {
            PostData comReq = new PostData(getApplicationContext());
            try {
                // The shop name is sent as the Cperson parameter; the user values were encoded in
                // the click handler, while the shared-preference values are appended as read.
                response = comReq.postData(NativeUtils.getShdPrefByKey(AccountCreation.this, "app_domain") +
                        "GPRSService.asmx/RegisterCustomer?uid=" + NativeUtils.getShdPrefByKey(AccountCreation.this, "uid") +
                        "&pwd=" + NativeUtils.getShdPrefByKey(AccountCreation.this, "pwd") +
                        "&RID=" + NativeUtils.getShdPrefByKey(AccountCreation.this, "rid") +
                        "&RetailerID=" + retailerId +
                        "&Cperson=" + shop_name +
                        "&ContactNo=" + contact_number +
                        "&TransactionNo=" + transaction_number +
                        "&FComm=" + flatcommsion +
                        "&UserName=" + user_name +
                        "&Password=" + user_password +
                        "&TranPassword=" + tran_password);
                // A response of "failed" skips parsing and falls through to return false.
                if (!response.equals("failed")) {
                    if (dismiss != null) {
                        dismiss.dismiss();
                    }
                    Document doc = parser.getDomElement(response); // getting DOM element
                    NodeList nl = doc.getElementsByTagName("AIR");
                    // Only the first AIR element is examined, because both branches return during
                    // the first iteration; the result is true only if its RESULT is exactly
                    // SUCCESS, and with no AIR elements the loop ends and false is returned.
                    for (int i = 0; i < nl.getLength(); i++) {
                        Element el = (Element) nl.item(i);
                        if(parser.getValue(el, "RESULT").equals("SUCCESS")){
                            return true;
                        }
                        return false;
                    }
                }
            } catch (IOException e) {
                // Only IOException is caught; it yields false, which onPostExecute turns into the
                // retry toast.
                e.printStackTrace();
                return false;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // dismiss was set in onPreExecute, which runs before this method, so it is non-null
            // here.
            if (dismiss.isShowing()) {
                dismiss.dismiss();
            }
            // false covers a "failed" response, a RESULT other than SUCCESS, a reply without AIR
            // elements and an IOException.
            if (!aBoolean) {
                NativeUtils.showToast(AccountCreation.this, getString(R.string.please_try_again));
                return;
            }
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("RESULT", "Success");
            resultMap.add(map);
            SuccessDialog successDialog = new SuccessDialog(AccountCreation.this, resultMap);
            successDialog.show();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before the background work starts, so both doInBackground and onPostExecute
            // can close it.
            dismiss = ArtProgressDialog.show(AccountCreation.this, false);
        }

        @Override
        public void onCancel(DialogInterface dialogInterface) {

        }
    }
}
