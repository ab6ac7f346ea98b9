/*
 * Shows three menu tiles that each open another money-transfer screen, and on creation fetches
 * money-transfer credentials from the server when any of the three stored ones is empty. The path
 * is onCreate, then initView, then fetchMoneyTransferCrenditials, then the background task. The
 * task shows a progress dialog, posts the request, parses each RESULT element, writes the returned
 * values into shared preferences and closes the dialog. The parser and dialog fields are shared
 * between the activity and the task.
 */
package com.syrovio.vls.moneytransfer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.syrovio.vls.R;
import com.syrovio.vls.utils.ArtProgressDialog;
import com.syrovio.vls.utils.NativeUtils;
import com.syrovio.vls.utils.NetworkConnectivity;
import com.syrovio.vls.utils.PostData;
import com.syrovio.vls.utils.XMLParser;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MoneyTransferHome extends Activity {

    /**
     * Tile views, assigned in initView before their click listeners are attached.
     */
    LinearLayout ll_add_customer,ll_transfer,ll_add_beneficiary;
    /**
     * Shared with the background task, which uses it to build the DOM and read child values.
     */
    XMLParser parser = new XMLParser();

    /**
     * Reference to the running credential task, assigned when the task is started.
     */
    private AsyncTask<String, Integer, Boolean> async_task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_money_transfer_home);
        initView();

        // Any one empty key triggers a fetch: for example, stored mnyuid and mnyrid with an empty
        // mnypwd still sends the request. initView runs first, so the tiles are already clickable
        // while the fetch runs.
        if(NativeUtils.getShdPrefByKey(MoneyTransferHome.this, "mnypwd").equals("") ||
                NativeUtils.getShdPrefByKey(MoneyTransferHome.this, "mnyuid").equals("") ||
                NativeUtils.getShdPrefByKey(MoneyTransferHome.this, "mnyrid").equals("")){
            fetchMoneyTransferCrenditials();
        }

    }

    private void fetchMoneyTransferCrenditials() {
        // Without connectivity no request is made and the no-internet screen is opened instead.
        if (NetworkConnectivity.checkNow(getApplicationContext())) {
            async_task = new fetchFundCrendials().execute();

        } else {
            NativeUtils.callNoInternetActivity(MoneyTransferHome.this);
        }
    }

    /**
     * Each tile starts its screen with an explicit intent carrying no extras.
     */
    private void initView() {
        ll_add_customer = findViewById(R.id.ll_add_customer);
        ll_transfer = findViewById(R.id.ll_transfer);
        ll_add_beneficiary = findViewById(R.id.ll_add_beneficiary);
        ll_transfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MoneyTransferHome.this, CustomerBeneficiaryDetailsActivity.class);
                MoneyTransferHome.this.startActivity(intent);
            }
        });
        ll_add_customer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MoneyTransferHome.this, MoneyAddCustomerActivity.class);
                MoneyTransferHome.this.startActivity(intent);
            }
        });
        ll_add_beneficiary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MoneyTransferHome.this, MoneyCreateBeneficiay.class);
                MoneyTransferHome.this.startActivity(intent);
            }
        });
    }

    /**
     * onPreExecute runs on the UI thread and shows the dialog, doInBackground does the network
     * call and parsing, and onPostExecute closes the dialog. onCancel has an empty body.
     */
    private class fetchFundCrendials extends AsyncTask<String, Integer, Boolean> implements DialogInterface.OnCancelListener

    {

        /**
         * Set in onPreExecute and read by the later callbacks to close the dialog.
         */
        ProgressDialog dismiss;
        String response;
        @Override
        protected Boolean doInBackground(String... params) {
            PostData postData = new PostData(getApplicationContext());

            try {

                // The URL is built from the app_domain preference plus the service path, with the
                // general uid and pwd preferences as query parameters.
                response = postData.postData(NativeUtils.getShdPrefByKey(MoneyTransferHome.this,"app_domain") +
                        "GPRSService.asmx/MoneyTransferCredentials?" +
                        "uid=" +NativeUtils.getShdPrefByKey(MoneyTransferHome.this, "uid")+
                        "&pwd=" +NativeUtils.getShdPrefByKey(MoneyTransferHome.this, "pwd"));


                // Only the exact reply text "failed" is taken as a failed request; any other reply
                // is parsed as XML.
                if(!response.equals("failed")){
                    if(dismiss != null){
                        dismiss.dismiss();
                    }
                    Document doc = parser.getDomElement(response);
                    NodeList nl = doc.getElementsByTagName("RESULT");

                    for (int i = 0; i < nl.getLength(); i++) {

                        Element e = (Element) nl.item(i);
                        // For each RESULT element, a RESULT child equal to FAILED only shows a
                        // toast. Any other value stores USERID, RID and PASSWORD under mnyuid,
                        // mnyrid and mnypwd. These are the keys onCreate checks, so once all three
                        // are non-empty, later launches skip the fetch.
                        if (response.contains("RESULT") && parser.getValue(e, "RESULT").equals("FAILED")) {
                            // Toasts must be shown on the UI thread
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MoneyTransferHome.this,"You are Not Elgible to Money Transfer",Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            NativeUtils.setShdPrefByKey(MoneyTransferHome.this, "mnyuid", parser.getValue(e, "USERID"));
                            NativeUtils.setShdPrefByKey(MoneyTransferHome.this, "mnyrid",parser.getValue(e, "RID"));
                            NativeUtils.setShdPrefByKey(MoneyTransferHome.this, "mnypwd",parser.getValue(e, "PASSWORD"));

                        }

                    }
                }
                else {
                    if(dismiss != null){
                        dismiss.dismiss();
                    }
                    NativeUtils.showToast(MoneyTransferHome.this,getString(R.string.please_try_again));
                }

            } catch (IOException e) {
                // An IOException prints the stack trace and shows the retry message; nothing is
                // stored, so the next onCreate tries again.
                e.printStackTrace();
                NativeUtils.showToast(MoneyTransferHome.this,getString(R.string.please_try_again));
            }
            // The result is always true and onPostExecute does not read it.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // The dialog may already have been dismissed in doInBackground, so it is closed only
            // if it is still showing.
            if (dismiss.isShowing()) {
                dismiss.dismiss();
            }

        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // Created with cancelFlag false, so the user cannot close the dialog while the request
            // runs.
            dismiss = ArtProgressDialog.show(MoneyTransferHome.this, false);
        }

        @Override
        public void onCancel(DialogInterface dialog) {

        }
    }
}
