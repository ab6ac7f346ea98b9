/*
 * Runs the screen where a distributor picks a retailer account, enters an amount and posts a
 * payment collection, with a list of recent payments below. Tapping the retailer id runs
 * callRetailerList, whose dialog callback sets accountId. Tapping done stamps the date and runs
 * fetchWebId, whose onPostExecute checks amount, accountId and webID and then chains
 * callPaymentCollection. Recent payments load on open and on swipe refresh through
 * loadRecentCollections. The tasks share state only through the activity's fields, and async_task
 * holds whichever task started last so onDestroy can cancel it.
 */
package com.syrovio.vls.distributor;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.syrovio.vls.ArtActivity;
import com.syrovio.vls.R;
import com.syrovio.vls.SuccessDialog;
import com.syrovio.vls.adapter.RecentTransactionAdapter;
import com.syrovio.vls.interfaces.RetailerListInterface;
import com.syrovio.vls.utils.ArtProgressDialog;
import com.syrovio.vls.utils.NativeUtils;
import com.syrovio.vls.utils.NetworkConnectivity;
import com.syrovio.vls.utils.PostData;
import com.syrovio.vls.utils.XMLParser;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PaymentCollection extends ArtActivity {
    TextView tv_accountId, tv_done, tv_ret_id;
    EditText edt_amount;
    /**
     * All four start empty, and an empty value means not yet entered, chosen or fetched;
     * fetchWebId.onPostExecute tests amount, accountId and webID for emptiness before posting the
     * payment.
     */
    String amount = "", accountId = "", webID = "", date = "";
    /**
     * The pattern has no separator between year and hour, so the year digits run straight into the
     * time in the TDate parameter.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyyHH:mm:ss");
    /**
     * Holds the parsed RESULT entries of the payment call; it is cleared in
     * callPaymentCollection.onPreExecute and handed to SuccessDialog.
     */
    ArrayList<HashMap<String, String>> responseMap = new ArrayList<>();
    XMLParser parser = new XMLParser();
    /**
     * Written by callPaymentCollection.doInBackground under the key RESULT and then added to
     * responseMap.
     */
    HashMap<String, String> map = new HashMap<>();
    /**
     * Filled by callRetailerList and cleared both before each fetch and once a retailer is picked,
     * so the dialog never shows rows from an earlier fetch.
     */
    ArrayList<HashMap<String, String>> retailerList = new ArrayList<>();
    ArrayList<HashMap<String, String>> recentTranscations = new ArrayList<>();
    RetailerListDialog retailerListDialog;
    SwipeRefreshLayout srl_recent_transaction;
    RecyclerView rv_recent_transfer_list;
    RecentTransactionAdapter recentTransactionAdapter;
    /**
     * Only the most recently started task is kept here, because every start overwrites it;
     * onDestroy cancels just that one.
     */
    private AsyncTask<String, Integer, Boolean> async_task;

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout id is passed to ArtActivity's two-argument onCreate; the lint suppression is
        // there because the one-argument super.onCreate is not called directly.
        super.onCreate(savedInstanceState, R.layout.activity_payment_collection);

        initView();

    }

    private void initView() {

        tv_accountId = findViewById(R.id.tv_accountId);
        edt_amount = findViewById(R.id.edt_amount);
        tv_done = findViewById(R.id.tv_done);
        tv_ret_id = findViewById(R.id.tv_ret_id);
        srl_recent_transaction = findViewById(R.id.srl_recent_transaction);
        srl_recent_transaction.setEnabled(true);
        rv_recent_transfer_list = findViewById(R.id.rv_recent_transfer_list);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        rv_recent_transfer_list.setLayoutManager(llm);
        srl_recent_transaction.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped at once because loadRecentCollections shows no progress
                // of its own; the refreshed list appears when its onPostExecute sets a new
                // adapter.
                srl_recent_transaction.setRefreshing(false);
                if (NetworkConnectivity.checkNow(getApplicationContext())) {
                    async_task = new loadRecentCollections().execute();
                } else {
                    NativeUtils.callNoInternetActivity(PaymentCollection.this);
                }
            }
        });
        tv_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callPaymentRequest();
            }
        });
        tv_ret_id.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (NetworkConnectivity.checkNow(getApplicationContext())) {
                    // The retailer dialog opens only from this task's onPostExecute, after the
                    // list has been fetched.
                    async_task = new callRetailerList().execute();
                } else {
                    NativeUtils.callNoInternetActivity(PaymentCollection.this);
                }
            }
        });
        // Loads recent payments as soon as the screen opens; with no connection the no-internet
        // screen is shown instead.
        if (NetworkConnectivity.checkNow(getApplicationContext())) {
            async_task = new loadRecentCollections().execute();
        } else {
            NativeUtils.callNoInternetActivity(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) interrupts the background thread, and a cancelled AsyncTask calls
        // onCancelled instead of onPostExecute, so no dialog or adapter is set on a destroyed
        // activity.
        if (async_task != null) {
            async_task.cancel(true);
        }
    }

    private void callPaymentRequest() {
        // accountId stays empty until a retailer is picked in the dialog opened by
        // callRetailerList.
        if (!accountId.equals("")) {
            // The timestamp is taken at the moment of the tap, before the web id round trip, so
            // TDate reflects when the user pressed done.
            date = sdf.format(new Date());
            // Spaces become %20 because the amount is concatenated straight into the request URL;
            // for example "1 000" is sent as "1%20000". An empty amount is not rejected here but
            // in fetchWebId.onPostExecute.
            amount = edt_amount.getText().toString().replaceAll(" ", "%20");
            fetchWebID();
        } else {
            Toast.makeText(this, "Please select account Id First", Toast.LENGTH_SHORT).show();
        }
    }

    private void fetchWebID() {
        if (NetworkConnectivity.checkNow(getApplicationContext())) {

            async_task = new fetchWebId().execute();
        } else {
            NativeUtils.callNoInternetActivity(this);

        }

    }

    /**
     * Posts the payment for the selected retailer using the fetched webID, the amount and the
     * date. It stores the AIR RESULT values in responseMap and shows SuccessDialog when the first
     * one contains SUCCESS. It is started only from fetchWebId.onPostExecute.
     */
    private class callPaymentCollection extends AsyncTask<String, Integer, Boolean> implements DialogInterface.OnCancelListener {
        ProgressDialog dismiss;
        String response;

        @Override
        protected Boolean doInBackground(String... params) {
            PostData postData = new PostData(getApplicationContext());

            try {
                response = postData.postData(NativeUtils.getShdPrefByKey(PaymentCollection.this, "app_domain") + "GPRSService.asmx/DisPaymentCollection?uid=" + NativeUtils.getShdPrefByKey(PaymentCollection.this, "uid") + "&pwd=" + NativeUtils.getShdPrefByKey(PaymentCollection.this, "pwd") + "&rid=" + NativeUtils.getShdPrefByKey(PaymentCollection.this, "rid") + "&DID=" + webID + "&Amount=" + amount + "&TDate=" + date);

                // A response equal to "failed" is treated as no data, which leaves responseMap
                // empty so no dialog is shown.
                if (!response.equals("failed")) {
                    if (dismiss != null) {
                        dismiss.dismiss();
                    }
                    Document document = parser.getDomElement(response);
                    NodeList nl = document.getElementsByTagName("AIR");
                    for (int i = 0; i < nl.getLength(); i++) {

                        Element e = (Element) nl.item(i);
                        map.put("RESULT", parser.getValue(e, "RESULT"));
                        responseMap.add(map);
                    }

                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The return value is always true and onPostExecute does not read it; success is
            // decided from responseMap instead.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // dismiss is never null here because onPreExecute always assigns it before the
            // background work starts.
            if (dismiss.isShowing()) {
                dismiss.dismiss();
            }

            // Only the first entry is checked, and "SUCCESS" only has to appear somewhere in the
            // text; any other outcome closes the progress dialog without showing a message.
            if (!responseMap.isEmpty() && responseMap.get(0).get("RESULT").contains("SUCCESS")) {
                SuccessDialog successDialog = new SuccessDialog(PaymentCollection.this, responseMap);
                successDialog.show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dismiss = ArtProgressDialog.show(PaymentCollection.this, false);
            // Cleared so that a result from an earlier payment cannot trigger the success dialog
            // for this one.
            responseMap.clear();
        }

        @Override
        public void onCancel(DialogInterface dialog) {

        }
    }

    /**
     * Asks the server for a web reference id for the selected accountId and stores it in webID.
     * Then it validates the inputs and, if they pass, chains the payment post.
     */
    private class fetchWebId extends AsyncTask<String, Integer, Boolean> implements DialogInterface.OnCancelListener {
        ProgressDialog dismiss;
        String response;

        @Override
        protected Boolean doInBackground(String... params) {
            PostData postData = new PostData(getApplicationContext());
            // webID is set to "" in onPreExecute, so this test always passes when the task runs
            // through execute().
            if (webID != null) {
                try {
                    // orid carries the logged-in user's stored rid, while rid carries the retailer
                    // picked in the dialog.
                    response = postData.postData(NativeUtils.getShdPrefByKey(PaymentCollection.this, "app_domain") + "GPRSService.asmx/FetchWebReferenceID?uid=" + NativeUtils.getShdPrefByKey(PaymentCollection.this, "uid") + "&pwd=" + NativeUtils.getShdPrefByKey(PaymentCollection.this, "pwd") + "&orid=" + NativeUtils.getShdPrefByKey(PaymentCollection.this, "rid") + "&rid=" + accountId);

                    if (!response.equals("failed")) {
                        if (dismiss != null) {
                            dismiss.dismiss();
                        }
                        Document document = parser.getDomElement(response);
                        NodeList nl = document.getElementsByTagName("AIR");
                        for (int i = 0; i < nl.getLength(); i++) {
                            Element e = (Element) nl.item(i);
                            // If several AIR nodes come back, each overwrites webID and the last
                            // one wins.
                            webID = parser.getValue(e, "RESULT");
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (dismiss.isShowing()) {
                dismiss.dismiss();
            }

            // The checks run in order: an empty amount puts an error on the field, an empty
            // accountId shows a toast, and an empty webID stops the flow with no message. For
            // example, amount "500" with a retailer chosen but no AIR node in the reply leaves
            // webID "" and posts nothing.
            if (!amount.equals("")) {
                if (!accountId.equals("")){
                    if (!webID.equals("")){
                        if (NetworkConnectivity.checkNow(PaymentCollection.this)) {
                            async_task = new callPaymentCollection().execute();
                        } else {
                            NativeUtils.callNoInternetActivity(PaymentCollection.this);
                        }
                    }
                }else{
                    Toast.makeText(PaymentCollection.this, "Please select account Id First", Toast.LENGTH_SHORT).show();
                }
            } else {
                edt_amount.setError("Please Enter Valid Amount");
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dismiss = ArtProgressDialog.show(PaymentCollection.this, false);
            // Resetting webID means a stale id from an earlier request cannot be reused if this
            // fetch returns nothing.
            webID = "";
        }

        @Override
        public void onCancel(DialogInterface dialog) {

        }
    }

    /**
     * Fetches the retailers under the logged-in id as TR rows holding id, name and main balance,
     * then opens RetailerListDialog. The dialog's callback records the picked retailer as
     * accountId.
     */
    private class callRetailerList extends AsyncTask<String, Integer, Boolean> implements DialogInterface.OnCancelListener {
        ProgressDialog dismiss;
        String response;

        @Override
        protected Boolean doInBackground(String... params) {
            PostData postData = new PostData(getApplicationContext());

            try {
                response = postData.postData(NativeUtils.getShdPrefByKey(PaymentCollection.this, "app_domain") + "GPRSService.asmx/NewRetailerList?uid=" + NativeUtils.getShdPrefByKey(PaymentCollection.this, "uid") + "&pwd=" + NativeUtils.getShdPrefByKey(PaymentCollection.this, "pwd") + "&rid=" + NativeUtils.getShdPrefByKey(PaymentCollection.this, "rid"));

                // Unlike the other tasks, this one tests for null rather than for the text
                // "failed".
                if (response != null) {
                    if (dismiss != null) {
                        dismiss.dismiss();
                    }
                    Document document = parser.getDomElement(response);
                    NodeList nl = document.getElementsByTagName("TR");
                    for (int i = 0; i < nl.getLength(); i++) {
                        // A new map per row keeps each retailer's three values separate inside
                        // retailerList.
                        HashMap<String, String> map = new HashMap<>();
                        Element e = (Element) nl.item(i);
                        map.put("RETAILERID", parser.getValue(e, "RETAILERID"));
                        map.put("RETAILERNAME", parser.getValue(e, "RETAILERNAME"));
                        map.put("MAINBAL", parser.getValue(e, "MAINBAL"));
                        retailerList.add(map);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }


            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            // The dialog is built and shown even if no rows were parsed, in which case it opens
            // with an empty list.
            retailerListDialog = new RetailerListDialog(PaymentCollection.this, retailerList, new RetailerListInterface() {
                @Override
                public void onReceive(Dialog dialog, String ret_id, String name, String balance) {
                    // The label reads "id - name - balance", for example "R12 - Shop - 450", while
                    // tv_ret_id shows the id alone.
                    tv_accountId.setText(ret_id + " - " + name + " - " + balance);
                    accountId = ret_id;
                    tv_ret_id.setText(ret_id);
                    dialog.dismiss();
                    // Cleared after a pick so the list does not hold rows once the dialog is gone;
                    // onPreExecute clears it again before the next fetch.
                    retailerList.clear();
                }
            });
            retailerListDialog.show();

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dismiss = ArtProgressDialog.show(PaymentCollection.this, false);

            retailerList.clear();
        }

        @Override
        public void onCancel(DialogInterface dialog) {

        }
    }

    /**
     * Fetches recent payments and turns each AIR RESULT into a map keyed by field position. It
     * then replaces the list's adapter with one built on the new data. It shows no progress
     * dialog, which is why the swipe handler stops the spinner itself.
     */
    private class loadRecentCollections extends AsyncTask<String, Integer, Boolean> implements DialogInterface.OnCancelListener {
        String response;
        /**
         * Each task instance builds its own list, so a refresh replaces the shown rows rather than
         * appending to recentTranscations.
         */
        ArrayList<HashMap<String, String>> loaded = new ArrayList<>();

        @Override
        protected Boolean doInBackground(String... params) {
            PostData postData = new PostData(getApplicationContext());

            try {
                response = postData.postData(NativeUtils.getShdPrefByKey(PaymentCollection.this, "app_domain") + "GPRSService.asmx/DoFetchRecentPayments?uid=" + NativeUtils.getShdPrefByKey(PaymentCollection.this, "uid") + "&pwd=" + NativeUtils.getShdPrefByKey(PaymentCollection.this, "pwd") + "&RID=" + NativeUtils.getShdPrefByKey(PaymentCollection.this, "rid"));

                if (!response.equals("failed")) {
                    Document document = parser.getDomElement(response);
                    NodeList nl = document.getElementsByTagName("AIR");
                    for (int i = 0; i < nl.getLength(); i++) {
                        HashMap<String, String> map = new HashMap<>();
                        Element e = (Element) nl.item(i);
                        // each RESULT holds '#'-separated fields, stored under their index
                        String[] arr = parser.getValue(e, "RESULT").split("\\#");

                        // For example, a RESULT of "R1#500#paid" splits into three parts, stored
                        // under the keys "0", "1" and "2".
                        for (int j = 0; j < arr.length; j++) {
                            map.put(String.valueOf(j), arr[j]);
                            loaded.add(map);
                        }

                    }
                } else {
                    NativeUtils.showToast(PaymentCollection.this, getString(R.string.please_try_again));
                }

            } catch (IOException e) {
                e.printStackTrace();
            }


            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            // The field now points to this task's list, and a fresh adapter is attached instead of
            // notifying the old one.
            recentTranscations = loaded;
            recentTransactionAdapter = new RecentTransactionAdapter(PaymentCollection.this, recentTranscations);
            rv_recent_transfer_list.setAdapter(recentTransactionAdapter);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public void onCancel(DialogInterface dialog) {

        }
    }


}
