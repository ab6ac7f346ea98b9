/*
 * Lets the user enter a mobile number, fetches that number's recent transactions from the GPRS web
 * service and lists them in a dialog. A tap on the status view checks the input and the
 * connection, then starts loadGetStatus. That task's background step builds the request URL from
 * shared-preference values plus the URL-encoded number. It parses each TR element of the XML reply
 * into a map of named fields and appends it to the shared getList. On the UI thread, onPostExecute
 * either opens callAlertDialog, which binds getList to a RecyclerView through GetListAdapter, or
 * shows a FailDialog with one "No Record Found" entry. A second task class,
 * loadtTransactionsStatus, queries the TransactionStatus endpoint and fills transcationsMap from
 * AIR elements instead.
 */
package com.syrovio.vls.gprs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrovio.vls.ArtActivity;
import com.syrovio.vls.FailDialog;
import com.syrovio.vls.R;
import com.syrovio.vls.adapter.GetListAdapter;
import com.syrovio.vls.utils.ArtProgressDialog;
import com.syrovio.vls.utils.NativeUtils;
import com.syrovio.vls.utils.NetworkConnectivity;
import com.syrovio.vls.utils.PostData;
import com.syrovio.vls.utils.XMLParser;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TransactionStatus extends ArtActivity
{

    /**
     * The layout goes to ArtActivity's two-argument onCreate instead of the framework overload,
     * and the lint suppression silences the missing-super-call check for that.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState, R.layout.activity_transaction_status);
        // Must run after the layout is set, because it looks the views up by id.
        initViews();
    }

    /**
     * Points at the most recently started loadGetStatus task; each accepted tap replaces it.
     */
    private AsyncTask<String, Integer, Boolean> async_task;
    EditText et_mobile_number;
    TextView tv_get_status;
    /**
     * Set on each tap and read later in doInBackground, when the request URL is built.
     */
    String mobileNumber = "";
    /**
     * One parser instance is shared by both task classes.
     */
    XMLParser parser = new XMLParser();

    public void initViews()
    {
        et_mobile_number = findViewById(R.id.et_mobile_number);
        tv_get_status = findViewById(R.id.tv_get_status);
        tv_get_status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mobileNumber = et_mobile_number.getText().toString();
                // Only the length is checked: "98" passes, while "9" or an empty field shows the
                // toast instead.
                if (mobileNumber.length() > 1)
                {
                    // Without a connection the no-internet screen opens and no request is made.
                    if (NetworkConnectivity.checkNow(getApplicationContext())) {
                        async_task = new loadGetStatus().execute();
                    } else {
                        NativeUtils.callNoInternetActivity(TransactionStatus.this);
                    }
                }  else {
                    Toast.makeText(TransactionStatus.this, "Please Enter Valid Phone Number", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    private Dialog dialog_status;
    /**
     * Filled only by loadtTransactionsStatus, one map per AIR element.
     */
    ArrayList<HashMap<String,String>> transcationsMap = new ArrayList<HashMap<String, String>>();

    GetListAdapter getListAdapter;
    /**
     * Builds a new full-width, title-less dialog on every call; requestWindowFeature has to come
     * before setContentView, as the framework requires.
     */
    private void callAlertDialog()
    {

        dialog_status = new Dialog(this);
        dialog_status.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_status.setContentView(R.layout.dialog_transation_status);

        dialog_status.setTitle("");
        // Set on the window after setContentView, so the dialog spans the screen width and wraps
        // its content in height.
        dialog_status.getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        dialog_status.show();

        RecyclerView rv_transaction_status = dialog_status.findViewById(R.id.rv_transaction_status);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        rv_transaction_status.setLayoutManager(llm);

        // The adapter is given the getList reference itself, so it shows whatever rows the last
        // loadGetStatus run left there.
        getListAdapter= new GetListAdapter(this,getList);
        rv_transaction_status.setAdapter(getListAdapter);
    }

    /**
     * Fetches the TransactionStatus reply for mobileNumber and turns each AIR element into a map
     * of DATETIME, AMOUNT, TRANID and REASON. When it finishes it opens the same dialog, which is
     * bound to getList.
     */
    private class loadtTransactionsStatus extends AsyncTask<String,Integer,Boolean> implements DialogInterface.OnCancelListener {
        String response;
        ProgressDialog dismiss;

        @Override
        protected Boolean doInBackground(String... strings) {
            PostData postData = new PostData(getApplicationContext());
            try {
                // The stored domain, uid, pwd and rid go into the URL as they are; only the mobile
                // number is URL-encoded.
                response = postData.postData(NativeUtils.getShdPrefByKey(TransactionStatus.this,"app_domain")
                        + "GPRSService.asmx/TransactionStatus?uid=" + NativeUtils.getShdPrefByKey(TransactionStatus.this,"uid")
                        + "&pwd=" + NativeUtils.getShdPrefByKey(TransactionStatus.this,"pwd")
                        + "&RID=" + NativeUtils.getShdPrefByKey(TransactionStatus.this,"rid")
                        + "&MobileNo=" + URLEncoder.encode(mobileNumber, "UTF-8"));
                // A reply of exactly "failed" counts as an error, and any other text is parsed as
                // XML.
                if(!response.equals("failed")) {
                    if (dismiss != null)
                        dismiss.dismiss();
                    // Cleared before parsing, so a repeat request replaces the old rows instead of
                    // appending to them.
                    transcationsMap.clear();
                    NodeList nl = parser.getDomElement(response).getElementsByTagName("AIR");
                    for (int i = 0; i < nl.getLength(); i++) {

                        HashMap<String,String> map = new HashMap<String, String>();
                        Element e = (Element) nl.item(i);
                        map.put("DATETIME" , parser.getValue(e,"DATETIME"));
                        map.put("AMOUNT" , parser.getValue(e,"AMOUNT"));
                        map.put("TRANID" , parser.getValue(e,"TRANID"));
                        map.put("REASON" , parser.getValue(e,"REASON"));

                        transcationsMap.add(map);
                    }
                }else {
                    NativeUtils.showToast(TransactionStatus.this,getString(R.string.please_try_again));
                }
            } catch (IOException e) {
                // The exception is only logged; the task still returns true, and onPostExecute
                // runs with whatever the list holds.
                e.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // dismiss is set in onPreExecute, which AsyncTask runs before doInBackground, so it is
            // not null here.
            if (dismiss.isShowing()) {
                dismiss.dismiss();
            }
            if (transcationsMap != null)
            {
                callAlertDialog();
            }
            else
            {
                Toast.makeText(TransactionStatus.this, R.string.no_data_found, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the UI thread before the background step starts.
            dismiss = ArtProgressDialog.show(TransactionStatus.this, false);
        }

        @Override
        public void onCancel(DialogInterface dialog) {

        }
    }

    /**
     * Rows shown by callAlertDialog; emptied at the start of each loadGetStatus run and refilled
     * from TR elements.
     */
    ArrayList<HashMap<String,String>> getList = new ArrayList<HashMap<String, String>>();
    /**
     * Fetches up to the service's list of transactions for mobileNumber and decides between the
     * list dialog and a failure dialog.
     */
    private class loadGetStatus extends AsyncTask<String,Integer,Boolean> implements DialogInterface.OnCancelListener {
        String response;
        ProgressDialog dismiss;

        @Override
        protected Boolean doInBackground(String... strings) {
            PostData postData = new PostData(getApplicationContext());
            // Cleared first, so a "failed" reply or an IOException leaves the list empty, which
            // onPostExecute treats as no records.
            getList.clear();
            try {
                // Calls TransactionList with the fixed parameter Nos=10 and the same stored
                // credentials; the parameter here is lowercase rid.
                response = postData.postData(NativeUtils.getShdPrefByKey(TransactionStatus.this,"app_domain")
                        + "GPRSService.asmx/TransactionList?uid=" + NativeUtils.getShdPrefByKey(TransactionStatus.this,"uid")
                        + "&pwd=" + NativeUtils.getShdPrefByKey(TransactionStatus.this,"pwd")
                        + "&rid=" + NativeUtils.getShdPrefByKey(TransactionStatus.this,"rid")
                        + "&Nos=10&MobileNo=" + URLEncoder.encode(mobileNumber, "UTF-8"));
                if(!response.equals("failed")) {
                    if (dismiss != null)
                        dismiss.dismiss();
                    // Each TR element becomes one map with eight keys, so a reply with three TR
                    // elements yields three rows.
                    NodeList nl = parser.getDomElement(response).getElementsByTagName("TR");
                    for (int i = 0; i < nl.getLength(); i++) {

                        HashMap<String,String> map = new HashMap<String, String>();
                        Element e = (Element) nl.item(i);
                        map.put("DATETIME",parser.getValue(e,"DATETIME"));
                        map.put("NETWORK",parser.getValue(e,"NETWORK"));
                        map.put("MOBILENO",parser.getValue(e,"MOBILENO"));
                        map.put("AMOUNT",parser.getValue(e,"AMOUNT"));
                        map.put("STATUS",parser.getValue(e,"STATUS"));
                        map.put("BALANCE",parser.getValue(e,"BALANCE"));
                        map.put("TRANSACTIONID",parser.getValue(e,"TRANSACTIONID"));
                        map.put("REMARKS",parser.getValue(e,"REMARKS"));
                        getList.add(map);
                    }
                }else {
                    NativeUtils.showToast(TransactionStatus.this,getString(R.string.please_try_again));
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
            // Any parsed row opens the list dialog; an empty list takes the failure path.
            if(!getList.isEmpty())
            {
                callAlertDialog();
            }
            else
            {
                // The placeholder row goes into getList itself, and that list is handed to
                // FailDialog. The next run's clear removes it before parsing.
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("MESSAGE", "No Record Found");
                getList.add(map);
                FailDialog failDialog = new FailDialog(TransactionStatus.this, getList);
                failDialog.show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dismiss = ArtProgressDialog.show(TransactionStatus.this, false);
        }

        @Override
        public void onCancel(DialogInterface dialog) {

        }
    }
}
