/*
 * Runs a screen that transfers stock balance from the logged-in account to a chosen retailer
 * account, and shows recent transfers. The target account comes from a "retID" intent extra or
 * from the list that callRetailerList loads. The fetch button runs fetchWebId and then
 * fetchFlatComm, which fill webID and write the amount plus commission into et_flatcommison. The
 * transfer button sends the typed amount and that commission through callTransfer, with a PIN
 * prompt first when a "tpass" value is stored. Every request URL is built from the
 * shared-preference domain and credentials, and each XML reply is read with the one shared parser.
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
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.syrovio.vls.ArtActivity;
import com.syrovio.vls.FailDialog;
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
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PaymentTransfer extends ArtActivity {

    EditText edt_amount;
    TextView tv_ret_id, tv_transfer, tv_fetch, tv_accountId;
    EditText et_flatcommison;

    /**
     * accountId is the selected retailer, and the empty string means none is picked yet. webID is
     * filled by fetchWebId and sent as "did" by fetchFlatComm.
     */
    String accountId = "", webID = "";
    String option = "";

    /**
     * flatcomm is the commission percentage from the server, and commstionAmt is the amount with
     * that percentage added on.
     */
    Double flatcomm = 0.0, commstionAmt = 0.0;
    /**
     * responseMap is the result list handed to SuccessDialog or FailDialog after a transfer.
     * callTransfer clears it before every run.
     */
    ArrayList<HashMap<String, String>> responseMap = new ArrayList<>();
    ArrayList<HashMap<String, String>> retailerList = new ArrayList<>();
    /**
     * callTransfer keeps writing STATUS, RESULT and MESSAGE into this single map, so every entry
     * it adds to responseMap is this same object.
     */
    HashMap<String, String> map = new HashMap<>();
    XMLParser parser = new XMLParser();
    String amount = "";
    RetailerListDialog retailerListDialog;
    /**
     * Replaced with a fresh list on each load, and a new adapter is built around it.
     */
    ArrayList<HashMap<String, String>> recentTranscations = new ArrayList<>();
    SwipeRefreshLayout srl_recent_transaction;
    RecyclerView rv_recent_transfer_list;
    RecentTransactionAdapter recentTransactionAdapter;
    /**
     * Holds only the task started most recently, because each start overwrites it.
     */
    private AsyncTask<String, Integer, Boolean> async_task;
    public Dialog pinDialog;
    /**
     * When checked, the transfer sends PaymentSatus=PAID. Otherwise that parameter is sent with an
     * empty value.
     */
    RadioButton rdb_payment;


    /**
     * The layout goes to ArtActivity's two-argument onCreate instead of the plain
     * super.onCreate(Bundle), which is why the lint check is suppressed.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_payment_transfer);
        initView();
        // initView must run first because it binds the views used here. With a retID extra the
        // account is fixed, and the picker is hidden so the user cannot change it.
        if (getIntent().getExtras() != null) {
            accountId = getIntent().getExtras().getString("retID");
            tv_ret_id.setVisibility(View.GONE);
            tv_accountId.setText(accountId);
            edt_amount.requestFocus();
        }
    }

    /**
     * Binds the views, starts the first recent-transfer load, and wires up the fetch, picker,
     * transfer and refresh handlers.
     */
    private void initView() {
        tv_accountId = findViewById(R.id.tv_accountId);
        edt_amount = findViewById(R.id.edt_amount);
        et_flatcommison = findViewById(R.id.et_flatcommison);
        tv_ret_id = findViewById(R.id.tv_ret_id);
        tv_transfer = findViewById(R.id.tv_transfer);
        tv_fetch = findViewById(R.id.tv_fetch);
        rdb_payment = findViewById(R.id.rdbPaymentRecd);

        rv_recent_transfer_list = findViewById(R.id.rv_recent_transfer_list);
        LinearLayoutManager llm = new LinearLayoutManager(PaymentTransfer.this);
        rv_recent_transfer_list.setLayoutManager(llm);

        // Without connectivity the no-internet screen opens and the list stays empty until the
        // user swipes to refresh.
        if (NetworkConnectivity.checkNow(getApplicationContext())) {
            async_task = new loadRecentTransactions().execute();
        } else {
            NativeUtils.callNoInternetActivity(PaymentTransfer.this);
        }


        tv_fetch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fetch needs both a chosen account and a non-blank amount, because fetchWebId
                // sends accountId and fetchFlatComm parses the amount.
                if (!accountId.equals("")) {
                    if (edt_amount.getText().toString().trim().length() != 0) {
                        // Tasks started with execute() run one at a time on AsyncTask's default
                        // serial executor. So fetchWebId finishes before fetchFlatComm's
                        // background work reads webID.
                        fetchWebID();
                        calculateFlatCommision();
                    } else {
                        Toast.makeText(PaymentTransfer.this, "Please Enter the Valid Amount", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(PaymentTransfer.this, "Please select Account ID First", Toast.LENGTH_SHORT).show();
                }
            }
        });
        tv_ret_id.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkConnectivity.checkNow(getApplicationContext())) {
                    async_task = new callRetailerList().execute();
                } else {
                    NativeUtils.callNoInternetActivity(PaymentTransfer.this);
                }
            }
        });

        tv_transfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saved in a field so the PIN dialog can send the same amount later.
                amount = edt_amount.getText().toString().trim();
                String commissionAmount = et_flatcommison.getText().toString().trim();
                // Both fields must be non-empty. The commission field is normally filled by the
                // fetch step, so fetch comes before transfer.
                if (!(amount.length() == 0) && !commissionAmount.equals("")) {
                    // With no stored "tpass" the transfer is sent at once; with one, the PIN
                    // dialog decides whether it goes ahead.
                    if (NativeUtils.getShdPrefByKey(PaymentTransfer.this, "tpass").equals("")) {

                        if (NetworkConnectivity.checkNow(PaymentTransfer.this)) {
                            async_task = new callTransfer().execute(amount, commissionAmount);
                        } else {
                            NativeUtils.callNoInternetActivity(PaymentTransfer.this);
                        }
                    } else showPinDialog();
                } else {
                    Toast.makeText(getApplicationContext()
                            , "Please Enter the Valid Amount", Toast.LENGTH_SHORT).show();
                }

            }
        });

        srl_recent_transaction = findViewById(R.id.srl_recent_transaction);
        srl_recent_transaction.setEnabled(true);
        srl_recent_transaction.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped immediately, so the reload runs with no progress
                // indicator.
                srl_recent_transaction.setRefreshing(false);
                if (NetworkConnectivity.checkNow(getApplicationContext())) {
                    async_task = new loadRecentTransactions().execute();
                } else {
                    NativeUtils.callNoInternetActivity(PaymentTransfer.this);
                }
            }
        });

    }

    /**
     * Builds a new dialog on each call. The commission text is read once when the dialog opens,
     * while amount is the field set by the transfer button.
     */
    private void showPinDialog() {

        pinDialog = new Dialog(PaymentTransfer.this);
        pinDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pinDialog.setContentView(R.layout.dialog_pin_enter);
        pinDialog.setTitle("");
        pinDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pinDialog.show();

        final EditText et_pin = pinDialog.findViewById(R.id.et_pin);
        TextView tv_cancel = pinDialog.findViewById(R.id.tv_cancel);
        TextView tv_done = pinDialog.findViewById(R.id.tv_done);

        // This local shadows the Double field of the same name. It is the text of et_flatcommison
        // as it stood when the dialog opened.
        final String commstionAmt = et_flatcommison.getText().toString().trim();

        tv_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pin = et_pin.getText().toString();

                // If the stored "tpass" has become empty, pressing done does nothing and the
                // dialog stays open.
                if (!NativeUtils.getShdPrefByKey(PaymentTransfer.this, "tpass").equals("")) {

                    // The typed PIN is compared as a plain string with the stored "tpass". On a
                    // match the dialog closes whether or not the network was reachable.
                    if (pin.equals(NativeUtils.getShdPrefByKey(PaymentTransfer.this, "tpass"))) {
                        if (NetworkConnectivity.checkNow(PaymentTransfer.this)) {
                            async_task = new callTransfer().execute(amount, commstionAmt);
                        } else {
                            NativeUtils.callNoInternetActivity(PaymentTransfer.this);
                        }
                        pinDialog.dismiss();
                    } else {
                        // These locals shadow the fields, so a wrong PIN leaves callTransfer's
                        // shared responseMap and map untouched.
                        HashMap<String, String> map = new HashMap<>();
                        ArrayList<HashMap<String, String>> responseMap = new ArrayList<>();
                        map.put("MESSAGE", "Enter Pin is Wrong Please Try Again !!!.");
                        responseMap.add(map);
                        FailDialog failDialog = new FailDialog(PaymentTransfer.this, responseMap);
                        failDialog.show();
                        pinDialog.dismiss();
                    }

                }
            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pinDialog.dismiss();
            }
        });

    }

    private void calculateFlatCommision() {
        if (NetworkConnectivity.checkNow(getApplicationContext())) {
            async_task = new fetchFlatComm().execute();
        } else {
            NativeUtils.callNoInternetActivity(PaymentTransfer.this);
        }
    }

    private void fetchWebID() {
        if (NetworkConnectivity.checkNow(getApplicationContext())) {
            async_task = new fetchWebId().execute();
        } else {
            NativeUtils.callNoInternetActivity(PaymentTransfer.this);
        }
    }

    /**
     * The retailer picker. onPreExecute shows progress and empties retailerList. doInBackground
     * turns each TR element into a RETAILERID, RETAILERNAME and MAINBAL map, and onPostExecute
     * opens RetailerListDialog over the list.
     */
    private class callRetailerList extends AsyncTask<String, Integer, Boolean>
            implements DialogInterface.OnCancelListener {
        String response;
        ProgressDialog dismiss;

        @Override
        protected Boolean doInBackground(String... params) {
            PostData postData = new PostData(getApplicationContext());
            try {
                response = postData.postData
                        (NativeUtils.getShdPrefByKey(PaymentTransfer.this, "app_domain")
                                + "GPRSService.asmx/NewRetailerList?uid="
                                + NativeUtils.getShdPrefByKey(PaymentTransfer.this, "uid")
                                + "&pwd="
                                + NativeUtils.getShdPrefByKey(PaymentTransfer.this, "pwd")
                                + "&rid="
                                + NativeUtils.getShdPrefByKey(PaymentTransfer.this, "rid")
                        );

                // A null response or an IOException leaves retailerList empty, and the dialog
                // still opens with no entries because the task always returns true.
                if (response != null) {
                    if (dismiss != null) {
                        dismiss.dismiss();
                    }

                    NodeList nl = parser.getDomElement(response).getElementsByTagName("TR");

                    for (int i = 0; i < nl.getLength(); i++) {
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
            if (dismiss.isShowing()) {
                dismiss.dismiss();
            }

            // Picking a row sets accountId and shows "id - name - balance", for example "R1 - Shop
            // - 500". It also clears retailerList so the next load starts empty.
            retailerListDialog = new RetailerListDialog(PaymentTransfer.this, retailerList, new RetailerListInterface() {
                @Override
                public void onReceive(Dialog dialog, String ret_id, String name, String balance) {
                    tv_ret_id.setText(ret_id);
                    tv_accountId.setText(ret_id + " - " + name + " - " + balance);
                    accountId = ret_id;
                    dialog.dismiss();
                    retailerList.clear();
                    Log.e("Retailer Id", ret_id);
                }
            });

            retailerListDialog.show();

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dismiss = ArtProgressDialog.show(PaymentTransfer.this, false);
            retailerList.clear();
        }

        @Override
        public void onCancel(DialogInterface dialog) {

        }
    }

    /**
     * Sends the transfer. params[0] is the raw amount and params[1] is the commission amount,
     * passed as RawAmount and CommAmount with DID set to accountId.
     */
    private class callTransfer extends AsyncTask<String, Integer, Boolean>
            implements DialogInterface.OnCancelListener {
        String response;
        ProgressDialog dismiss;

        @Override
        protected Boolean doInBackground(String... params) {
            PostData postData = new PostData(getApplicationContext());

            try {

                // Stays empty unless the payment radio button is checked.
                String Payment = "";

                if (rdb_payment.isChecked()) {
                    Payment = "PAID";
                }

                // The stored "tpass" is sent with the request whether or not the PIN dialog was
                // used.
                response = postData.postData
                        (NativeUtils.getShdPrefByKey(PaymentTransfer.this, "app_domain")
                                + "GPRSService.asmx/StockTransfer?uid="
                                + NativeUtils.getShdPrefByKey(PaymentTransfer.this, "uid")
                                + "&pwd="
                                + NativeUtils.getShdPrefByKey(PaymentTransfer.this, "pwd")
                                + "&rid="
                                + NativeUtils.getShdPrefByKey(PaymentTransfer.this, "rid")
                                + "&DID=" + accountId
                                + "&RawAmount=" + params[0]
                                + "&CommAmount=" + params[1] + "&PaymentSatus="
                                + Payment + "&TPass="
                                + NativeUtils.getShdPrefByKey(PaymentTransfer.this, "tpass")

                        );


                if (response != null) {
                    if (dismiss != null) {
                        dismiss.dismiss();
                    }

                    // Each AIR element's STATUS overwrites the same map, which is added once per
                    // element. With two AIR elements, responseMap holds one map twice, carrying
                    // the second STATUS.
                    NodeList nl = parser.getDomElement(response).getElementsByTagName("AIR");

                    for (int i = 0; i < nl.getLength(); i++) {
                        Element e = (Element) nl.item(i);
                        map.put("STATUS", parser.getValue(e, "STATUS"));
                        responseMap.add(map);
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
            if (dismiss.isShowing()) {
                dismiss.dismiss();
            }
            // Success needs at least one entry whose STATUS is exactly "SUCCESS", case-sensitive.
            // A null response or an IOException leaves responseMap empty and takes the failure
            // branch.
            if (!responseMap.isEmpty() && "SUCCESS".equals(responseMap.get(0).get("STATUS"))) {
                map.put("RESULT", "SUCCESS");
                SuccessDialog successDialog = new SuccessDialog(PaymentTransfer.this, responseMap);
                successDialog.show();
            } else {
                // MESSAGE is written into the shared map and the map is appended again, so
                // FailDialog sees it even when the server returned nothing.
                map.put("MESSAGE", "Failed Please Try again !!!");
                responseMap.add(map);
                FailDialog failDialog = new FailDialog(PaymentTransfer.this, responseMap);
                failDialog.show();

            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dismiss = ArtProgressDialog.show(PaymentTransfer.this, false);
            responseMap.clear();
        }

        @Override
        public void onCancel(DialogInterface dialog) {

        }
    }

    /**
     * Asks the server for the web reference ID of the chosen account. The user's own "rid" goes as
     * orid and accountId as rid, and webID keeps the RESULT of the last AIR element.
     */
    private class fetchWebId extends AsyncTask<String, Integer, Boolean>
            implements DialogInterface.OnCancelListener {
        String response;
        ProgressDialog dismiss;

        @Override
        protected Boolean doInBackground(String... params) {
            PostData postData = new PostData(getApplicationContext());
            // webID is set to "" at declaration and only replaced by parser.getValue results.
            if (webID != null) {
                try {
                    response = postData.postData
                            (NativeUtils.getShdPrefByKey(PaymentTransfer.this, "app_domain")
                                    + "GPRSService.asmx/FetchWebReferenceID?uid="
                                    + NativeUtils.getShdPrefByKey(PaymentTransfer.this, "uid")
                                    + "&pwd="
                                    + NativeUtils.getShdPrefByKey(PaymentTransfer.this, "pwd")
                                    + "&orid="
                                    + NativeUtils.getShdPrefByKey(PaymentTransfer.this, "rid")
                                    + "&rid=" + accountId
                            );

                    if (response != null) {
                        if (dismiss != null) {
                            dismiss.dismiss();
                        }

                        NodeList nl = parser.getDomElement(response).getElementsByTagName("AIR");

                        for (int i = 0; i < nl.getLength(); i++) {
                            Element e = (Element) nl.item(i);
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
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dismiss = ArtProgressDialog.show(PaymentTransfer.this, false);
        }

        @Override
        public void onCancel(DialogInterface dialog) {

        }
    }

    /**
     * Gets the commission percentage for webID. It returns false on an IOException or when the
     * reply has no AIR element. A null response falls through to true and leaves flatcomm as it
     * was.
     */
    private class fetchFlatComm extends AsyncTask<String, Integer, Boolean>
            implements DialogInterface.OnCancelListener {
        String response;
        ProgressDialog dismiss;

        @Override
        protected Boolean doInBackground(String... params) {
            PostData postData = new PostData(getApplicationContext());
            if (webID != null) {
                try {
                    response = postData.postData
                            (NativeUtils.getShdPrefByKey(PaymentTransfer.this, "app_domain")
                                    + "GPRSService.asmx/FetchPrimaryCommission?uid="
                                    + NativeUtils.getShdPrefByKey(PaymentTransfer.this, "uid")
                                    + "&pwd="
                                    + NativeUtils.getShdPrefByKey(PaymentTransfer.this, "pwd")
                                    + "&RID="
                                    + NativeUtils.getShdPrefByKey(PaymentTransfer.this, "rid")
                                    + "&did=" + webID
                            );

                    if (response != null) {
                        if (dismiss != null) {
                            dismiss.dismiss();
                        }

                        NodeList nl = parser.getDomElement(response).getElementsByTagName("AIR");

                        for (int i = 0; i < nl.getLength(); i++) {
                            Element e = (Element) nl.item(i);
                            // Double.valueOf parses the RESULT text, and with several AIR elements
                            // the last value is kept.
                            flatcomm = Double.valueOf(parser.getValue(e, "RESULT"));
                        }
                        return nl.getLength() != 0;

                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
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
            // On false the user gets a retry toast and the commission field keeps its earlier
            // text.
            if (!aBoolean) {
                NativeUtils.showToast(PaymentTransfer.this, getString(R.string.please_try_again));
                return;
            }
            // For example, amount 1000 and flatcomm 2.5 give 1000 + 2500 / 100 = 1025.0, and the
            // field shows "1025.0".
            double flat = Double.parseDouble(edt_amount.getText().toString());
            // amount plus the percentage commission on it
            commstionAmt = flat + (flat * flatcomm) / 100;
            Log.e("commstionAmt", String.valueOf(commstionAmt));
            et_flatcommison.setText(String.valueOf(commstionAmt));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dismiss = ArtProgressDialog.show(PaymentTransfer.this, false);
        }

        @Override
        public void onCancel(DialogInterface dialog) {

        }
    }

    /**
     * Fills the recent-transfer list without a progress dialog. Rows go into the task's own list
     * and are given to the adapter only in onPostExecute, on the UI thread.
     */
    private class loadRecentTransactions extends AsyncTask<String, Integer, Boolean> implements DialogInterface.OnCancelListener {

        String response;
        ArrayList<HashMap<String, String>> loaded = new ArrayList<>();

        @Override
        protected Boolean doInBackground(String... params) {
            PostData postData = new PostData(getApplicationContext());
            try {
                response = postData.postData(NativeUtils.getShdPrefByKey(PaymentTransfer.this, "app_domain")
                        + "GPRSService.asmx/DoFetchRecentTransfers?uid="
                        + NativeUtils.getShdPrefByKey(PaymentTransfer.this, "uid")
                        + "&pwd=" + NativeUtils.getShdPrefByKey(PaymentTransfer.this, "pwd")
                        + "&RID=" + NativeUtils.getShdPrefByKey(PaymentTransfer.this, "rid"));

                // A response of exactly "failed" is treated as failure, and the list then ends up
                // empty.
                if (!response.equals("failed")) {
                    NodeList nl = parser.getDomElement(response).getElementsByTagName("AIR");
                    for (int i = 0; i < nl.getLength(); i++) {
                        HashMap<String, String> map = new HashMap<>();
                        Element e = (Element) nl.item(i);
                        // each RESULT holds '#'-separated transfers; row j shows the one keyed by j
                        String[] arr = parser.getValue(e, "RESULT").split("\\#");
                        // For RESULT "a#b#c", arr has 3 items, so the map gets keys "0", "1" and
                        // "2" and is added 3 times. Each AIR element gets its own map.
                        for (int j = 0; j < arr.length; j++) {
                            map.put(String.valueOf(j), arr[j]);
                            loaded.add(map);
                        }
                    }
                } else {
                    NativeUtils.showToast(PaymentTransfer.this, getString(R.string.please_try_again));
                }


            } catch (IOException e) {
                e.printStackTrace();
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Each load swaps in a new list and a new adapter instead of changing the old ones, so
            // an empty result clears the screen.
            recentTranscations = loaded;
            recentTransactionAdapter = new RecentTransactionAdapter(PaymentTransfer.this, recentTranscations);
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
