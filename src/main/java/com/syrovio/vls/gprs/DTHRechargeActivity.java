/*
 * Runs a recharge screen for one operator, whose key arrives in the "operator" intent extra and is
 * kept in the operator field. On create and on pull-to-refresh, loadRecentTransactions fetches
 * past transactions for that operator in the background and hands them to a RecyclerView adapter.
 * Continue validates the customer id length against the operator code and checks that the amount
 * is non-empty, then either starts calllRechage directly or first asks for the PIN stored under
 * "tpass". Picking another operator relaunches this activity with a new extra and finishes the
 * current one, so the operator never changes inside a running instance.
 */
package com.syrovio.vls.gprs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrovio.vls.ArtActivity;
import com.syrovio.vls.FailDialog;
import com.syrovio.vls.R;
import com.syrovio.vls.SuccessDialog;
import com.syrovio.vls.adapter.RecentTransactionAdapter;
import com.syrovio.vls.utils.ArtProgressDialog;
import com.syrovio.vls.utils.NativeUtils;
import com.syrovio.vls.utils.NetworkConnectivity;
import com.syrovio.vls.utils.PostData;
import com.syrovio.vls.utils.XMLParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DTHRechargeActivity extends ArtActivity {

    /**
     * Set to false only when a pull-to-refresh finds no connection; nothing in this class reads it
     * back.
     */
    Boolean internetFlag = true;
    SwipeRefreshLayout srl_recent_transaction;
    RecyclerView rv_recent_transactions;
    RecentTransactionAdapter recentTransactionAdapter;
    TextView tv_continue, tv_network, tv_currency_amount;
    EditText et_amount, et_customerid;
    /**
     * Holds the most recently started background task, whether a history load or a recharge, so
     * onDestroy can cancel it; starting a new task overwrites the reference to the previous one.
     */
    private AsyncTask<String, Integer, Boolean> async_task;
    XMLParser parser = new XMLParser();
    public Dialog networkDialog;
    public Dialog pinDialog;

    /**
     * Operator key from the intent extra, such as "airteldth" or "select"; checkoperator and
     * changekoperatorName translate it for the request URLs.
     */
    String operator = "";
    String customerId = "";
    String amount = "";
    /**
     * Result rows of the current recharge: cleared in calllRechage.onPreExecute, filled in
     * doInBackground, then passed to SuccessDialog in onPostExecute.
     */
    ArrayList<HashMap<String, String>> menuItems = new ArrayList<>();
    /**
     * Replaced wholesale by each completed history load rather than appended to.
     */
    ArrayList<HashMap<String, String>> recentTranscations = new ArrayList<>();

    @Override
    @SuppressLint("MissingSuperCall")
    protected void onCreate(Bundle savedInstanceState) {
        // The ArtActivity overload takes the layout id, which is why the lint check for a missing
        // plain super call is suppressed.
        super.onCreate(savedInstanceState, R.layout.activity_dth_recharge);
        initView();
        // Without a connection no load starts and the no-internet screen is opened instead.
        if (NetworkConnectivity.checkNow(getApplicationContext())) {
            async_task = new loadRecentTransactions().execute();
        } else {
            NativeUtils.callNoInternetActivity(this);
        }
    }

    private void initView() {
        et_customerid = findViewById(R.id.et_customerid);
        et_amount = findViewById(R.id.et_amount);
        tv_continue = findViewById(R.id.tv_continue);
        tv_network = findViewById(R.id.tv_network);
        tv_currency_amount = findViewById(R.id.tv_currency_amount);
        srl_recent_transaction = findViewById(R.id.srl_recent_transaction);
        srl_recent_transaction.setEnabled(true);
        rv_recent_transactions = findViewById(R.id.rv_recent_transactions);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        rv_recent_transactions.setLayoutManager(llm);
        //pull to refresh
        srl_recent_transaction.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is hidden straight away; the reload runs without a visible refresh
                // indicator.
                srl_recent_transaction.setRefreshing(false);
                if (NetworkConnectivity.checkNow(getApplicationContext())) {
                    async_task = new loadRecentTransactions().execute();
                } else {
                    internetFlag = false;
                    NativeUtils.callNoInternetActivity(DTHRechargeActivity.this);
                }
            }
        });


        // An empty extra leaves operator as "" and the network label untouched; "select" means no
        // operator has been chosen yet, so the picker opens immediately.
        if (!getIntent().getStringExtra("operator").equals("")) {
            operator = getIntent().getStringExtra("operator");
            if (operator.equals("select")) {
                showNetworkDialog();
            } else {
                tv_network.setText(operator.toUpperCase());
            }
        }

        et_amount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Mirrors every edit of the amount field into the currency label as it is typed.
                tv_currency_amount.setText(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        tv_continue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customerId = et_customerid.getText().toString();
                amount = et_amount.getText().toString();
                // Both checks run only after the current field text has been copied into
                // customerId and amount, because the validators and the recharge task read those
                // fields rather than the views.
                if (validatenumber() && validateamt()) {
                    // An empty stored "tpass" means no transaction PIN is set, so the recharge
                    // starts without asking; otherwise the PIN dialog gates it.
                    if (NativeUtils.getShdPrefByKey(DTHRechargeActivity.this, "tpass").equals("")) {
                        if (NetworkConnectivity.checkNow(getApplicationContext())) {
                            async_task = new calllRechage().execute();
                        } else {
                            NativeUtils.callNoInternetActivity(DTHRechargeActivity.this);
                        }
                    } else {
                        showPinDialog();
                    }

                }
            }
        });

        tv_network.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNetworkDialog();
            }
        });

    }

    /**
     * Offers six operator rows; each one dismisses the dialog, starts a fresh instance of this
     * activity carrying that operator key, and finishes this one, so initView runs again with the
     * new operator.
     */
    private void showNetworkDialog() {
        networkDialog = new Dialog(this);
        networkDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        networkDialog.setContentView(R.layout.dialog_dth_network_list);
        networkDialog.setTitle("");
        networkDialog.getWindow()
                .setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        networkDialog.show();

        //init dialog view
        RelativeLayout rl_airtel_dth = networkDialog.findViewById(R.id.rl_airtel_dth);
        RelativeLayout rl_sun_direct = networkDialog.findViewById(R.id.rl_sun_direct);
        RelativeLayout rl_tata_sky = networkDialog.findViewById(R.id.rl_tata_sky);
        RelativeLayout rl_big_tv = networkDialog.findViewById(R.id.rl_big_tv);
        RelativeLayout rl_dish_tv = networkDialog.findViewById(R.id.rl_dish_tv);
        RelativeLayout rl_video_con = networkDialog.findViewById(R.id.rl_video_con);

        //network click listner
        rl_airtel_dth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                networkDialog.dismiss();
                Intent refershIntent = new Intent(DTHRechargeActivity.this, DTHRechargeActivity.class);
                refershIntent.putExtra("operator", "airteldth");
                startActivity(refershIntent);
                finish();
            }
        });

        rl_sun_direct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                networkDialog.dismiss();
                Intent refershIntent = new Intent(DTHRechargeActivity.this, DTHRechargeActivity.class);
                refershIntent.putExtra("operator", "sundirectdth");
                startActivity(refershIntent);
                finish();
            }
        });

        rl_tata_sky.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                networkDialog.dismiss();
                Intent refershIntent = new Intent(DTHRechargeActivity.this, DTHRechargeActivity.class);
                refershIntent.putExtra("operator", "tataskydth");
                startActivity(refershIntent);
                finish();
            }
        });

        rl_big_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                networkDialog.dismiss();
                Intent refershIntent = new Intent(DTHRechargeActivity.this, DTHRechargeActivity.class);
                refershIntent.putExtra("operator", "bigtvdth");
                startActivity(refershIntent);
                finish();
            }
        });

        rl_dish_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                networkDialog.dismiss();
                Intent refershIntent = new Intent(DTHRechargeActivity.this, DTHRechargeActivity.class);
                refershIntent.putExtra("operator", "dishtvdth");
                startActivity(refershIntent);
                finish();
            }
        });

        rl_video_con.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                networkDialog.dismiss();
                Intent refershIntent = new Intent(DTHRechargeActivity.this, DTHRechargeActivity.class);
                refershIntent.putExtra("operator", "videocondth");
                startActivity(refershIntent);
                finish();
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (async_task != null) {
            // Stops a pending load or recharge so its callbacks do not touch views of a destroyed
            // activity.
            async_task.cancel(true);
        }
    }

    /**
     * Starts the recharge only when the typed PIN equals the stored "tpass" value; a mismatch
     * shows FailDialog with a single MESSAGE row. The dialog is dismissed in both cases, so each
     * attempt needs a new Continue tap.
     */
    private void showPinDialog() {
        pinDialog = new Dialog(this);
        pinDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pinDialog.setContentView(R.layout.dialog_pin_enter);
        pinDialog.setTitle("");
        pinDialog.getWindow()
                .setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        pinDialog.show();

        //init dialog view
        final EditText et_pin = pinDialog.findViewById(R.id.et_pin);
        TextView tv_cancel = pinDialog.findViewById(R.id.tv_cancel);
        TextView tv_done = pinDialog.findViewById(R.id.tv_done);

        tv_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pin = et_pin.getText().toString();
                if (pin.equals(NativeUtils.getShdPrefByKey(DTHRechargeActivity.this, "tpass"))) {
                    if (NetworkConnectivity.checkNow(getApplicationContext())) {
                        async_task = new calllRechage().execute();
                    } else {
                        NativeUtils.callNoInternetActivity(DTHRechargeActivity.this);
                    }
                    pinDialog.dismiss();
                } else {
                    // FailDialog takes the same list-of-maps shape as the server results, so the
                    // error text is wrapped in a one-entry list under "MESSAGE".
                    HashMap<String, String> map = new HashMap<String, String>();
                    ArrayList<HashMap<String, String>> responseMap = new ArrayList<>();
                    map.put("MESSAGE", "Enter Pin is Wrong Please Try Again !!!.");
                    responseMap.add(map);
                    FailDialog failDialog = new FailDialog(DTHRechargeActivity.this, responseMap);
                    failDialog.show();
                    pinDialog.dismiss();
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

    /**
     * Maps an operator key to the code string sent as msp in the recharge request and used by
     * validatenumber; any key not listed, including "" and "select", yields null.
     */
    public String checkoperator(String option) {
        String ret = null;
        if (option.equals("airteldth"))
            ret = "17";
        else if (option.equals("sundirectdth"))
            ret = "16";
        else if (option.equals("tataskydth"))
            ret = "18";
        else if (option.equals("bigtvdth"))
            ret = "19";
        else if (option.equals("dishtvdth"))
            ret = "20";
        else if (option.equals("videocondth"))
            ret = "21";

        return ret;
    }
    /**
     * Maps an operator key to the uppercase name sent as sMSP when loading recent transactions; an
     * unknown key yields null, which string concatenation turns into the text "null".
     */
    public String changekoperatorName(String option) {
        String ret = null;
        if (option.equals("airteldth"))
            ret = "AIRTEL";
        else if (option.equals("sundirectdth"))
            ret = "SUN DIRECT";
        else if (option.equals("tataskydth"))
            ret = "TATA SKY";
        else if (option.equals("bigtvdth"))
            ret = "BIG TV";
        else if (option.equals("dishtvdth"))
            ret = "DISH TV";
        else if (option.equals("videocondth"))
            ret = "VIDEOCON";

        return ret;
    }

    public boolean validatenumber() {
        boolean ret;
        int minlength = 0, maxlength = 0;

        // allowed customer id length per operator code
        String code = checkoperator(operator);
        // A null code becomes "" so the switch does not throw; no case matches it, leaving both
        // limits at 0, so only an empty customer id would pass.
        switch (code == null ? "" : code) {
            case "17":
                minlength = 10;
                maxlength = 10;
                break;

            case "16":
                minlength = 11;
                maxlength = 11;
                break;

            case "18":
                minlength = 10;
                maxlength = 10;
                break;

            case "19":
                minlength = 12;
                maxlength = 12;
                break;

            case "20":
                minlength = 11;
                maxlength = 11;
                break;

            case "21":
                minlength = 7;
                maxlength = 9;
                break;

        }

        // Inclusive range check; for code "21" the limits are 7 and 9, so an 8-character id passes
        // and a 10-character id sets the error. The non-short-circuit & still evaluates both
        // comparisons, which is harmless for these plain booleans.
        if ((customerId.length() >= minlength) & (customerId.length() <= maxlength))
            ret = true;
        else {
            et_customerid.setError("Invalid number");
            ret = false;
        }
        return ret;
    }

    /**
     * Percent-encodes a value as UTF-8 for a query string; the checked exception cannot occur for
     * UTF-8, and callers rely on the enclosing IOException catch.
     */
    private static String encodeParam(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }

    /**
     * Only checks for an empty amount; any non-empty text, numeric or not, passes and is sent as
     * is.
     */
    public boolean validateamt() {
        boolean ret;
        if (amount.length() == 0) {
            et_amount.setError("Invalid amount");
            ret = false;
        } else
            ret = true;
        return ret;
    }

    /**
     * Fetches recent transactions for the current operator name and turns every AIR element of the
     * XML reply into a map for RecentTransactionAdapter. It always reports true, so a failed
     * request simply shows an empty list.
     */
    private class loadRecentTransactions extends AsyncTask<String, Integer, Boolean> implements DialogInterface.OnCancelListener {

        String response;
        /**
         * Built off the UI thread and only assigned to recentTranscations in onPostExecute, so the
         * adapter never sees a half-filled list.
         */
        ArrayList<HashMap<String, String>> loaded = new ArrayList<>();

        @Override
        protected Boolean doInBackground(String... params) {
            PostData postData = new PostData(getApplicationContext());
            try {
                // The base URL comes from the "app_domain" preference and is expected to end with
                // a path separator; only RID is encoded, while uid, pwd and the operator name are
                // inserted raw.
                response = postData.postData(NativeUtils.getShdPrefByKey(DTHRechargeActivity.this, "app_domain")
                        + "GPRSService.asmx/DoFetchRecentTransactions" +
                        "?uid=" + NativeUtils.getShdPrefByKey(DTHRechargeActivity.this, "uid") +
                        "&pwd=" + NativeUtils.getShdPrefByKey(DTHRechargeActivity.this, "pwd") +
                        "&RID=" + encodeParam(NativeUtils.getShdPrefByKey(DTHRechargeActivity.this, "rid")) +
                        "&sType=" + "1" +
                        "&sMSP=" + changekoperatorName(operator)
                );

                // The literal reply "failed" is treated as a transport failure; any other text is
                // parsed as XML.
                if (!response.equals("failed")) {
                    Document document = parser.getDomElement(response);
                    NodeList nl = document.getElementsByTagName("AIR");
                    for (int i = 0; i < nl.getLength(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        Element e = (Element) nl.item(i);
                        // RESULT is split on '#' and each piece is stored under its index as key,
                        // so "a#b#c" gives {"0":"a","1":"b","2":"c"}.
                        String[] arr = parser.getValue(e, "RESULT").split("\\#");
                        for (int j = 0; j < arr.length; j++) {
                            map.put("" + j, arr[j]);
                            loaded.add(map);
                        }
                    }
                } else {
                    NativeUtils.showToast(DTHRechargeActivity.this, getString(R.string.please_try_again));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Assigned here on the UI thread before a new adapter is created, replacing any
            // earlier list and adapter.
            recentTranscations = loaded;
            recentTransactionAdapter = new RecentTransactionAdapter(DTHRechargeActivity.this, recentTranscations);
            rv_recent_transactions.setAdapter(recentTransactionAdapter);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        public void onCancel(DialogInterface dialog) {

        }
    }

    //for call recharge
    private class calllRechage extends AsyncTask<String, Integer, Boolean> implements DialogInterface.OnCancelListener {

        String response;
        /**
         * Progress dialog created in onPreExecute and closed in onPostExecute, so it is always set
         * by the time onPostExecute runs.
         */
        ProgressDialog dismiss;

        @Override
        protected Boolean doInBackground(String... params) {
            PostData postData = new PostData(getApplicationContext());
            try {

                // The pattern puts the time directly after the year with no separator, and the
                // formatted text is added to the URL without encoding.
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyyHH:mm:ss");
                String currentDateandTime = sdf.format(new Date());
                // Builds the recharge request from stored credentials, the entered customer id and
                // amount, the operator code and the stored "tpass"; the user-entered values are
                // percent-encoded before they are concatenated.
                response = postData.postData(NativeUtils.getShdPrefByKey(DTHRechargeActivity.this, "app_domain")
                        + "GPRSService.asmx/Recharge"
                        + "?uid=" + NativeUtils.getShdPrefByKey(DTHRechargeActivity.this, "uid")
                        + "&pwd=" + NativeUtils.getShdPrefByKey(DTHRechargeActivity.this, "pwd")
                        + "&RID=" + encodeParam(NativeUtils.getShdPrefByKey(DTHRechargeActivity.this, "rid"))
                        + "&mno=" + encodeParam(customerId)
                        + "&amount=" + encodeParam(amount)
                        + "&msp=" + checkoperator(operator)
                        + "&altno=" + "%27%27"
                        + "&tpass=" + encodeParam(NativeUtils.getShdPrefByKey(DTHRechargeActivity.this, "tpass"))
                        + "&rqtime=" + currentDateandTime
                );

                // Logs the raw reply before it is checked or parsed.
                NativeUtils.ErrorLog("response", response);

                if (!response.equals("failed")) {

                    // Closing the dialog from the worker thread is guarded by the null check;
                    // onPostExecute closes it again only if it is still showing.
                    if (dismiss != null) {
                        dismiss.dismiss();
                    }

                    // Each AIR element's RESULT text is stored unsplit under "RESULT", the key
                    // SuccessDialog receives; an empty reply document adds no rows.
                    Document document = parser.getDomElement(response);
                    NodeList nl = document.getElementsByTagName("AIR");
                    for (int i = 0; i < nl.getLength(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        Element e = (Element) nl.item(i);
                        map.put("RESULT", parser.getValue(e, "RESULT"));

                        menuItems.add(map);
                    }

                } else {

                    NativeUtils.showToast(DTHRechargeActivity.this, getString(R.string.please_try_again));
                    // Returning false makes onPostExecute skip the success dialog, so after a
                    // failure only the toast is shown.
                    return false;
                }

            } catch (IOException e) {
                e.printStackTrace();
                NativeUtils.showToast(DTHRechargeActivity.this, getString(R.string.please_try_again));
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // The dialog may already be closed by doInBackground, so it is dismissed only when it
            // is still visible.
            if (dismiss.isShowing()) {
                dismiss.dismiss();
            }
            // Only a true result opens SuccessDialog with the rows collected in menuItems.
            if (aBoolean) {
                SuccessDialog successDialog = new SuccessDialog(DTHRechargeActivity.this, menuItems);
                successDialog.show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clearing here, before the background work starts, keeps rows from an earlier
            // recharge out of this result.
            menuItems.clear();
            // The false argument is passed to ArtProgressDialog.show when the dialog is created,
            // before doInBackground begins.
            dismiss = ArtProgressDialog.show(DTHRechargeActivity.this, false);
        }

        @Override
        public void onCancel(DialogInterface dialog) {

        }
    }
}
