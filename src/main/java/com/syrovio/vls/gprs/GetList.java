/*
 * Shows the account's transaction list. On creation it checks connectivity, then a background task
 * posts the stored domain, uid, pwd and rid to the TransactionList service. The task parses each
 * TR element of the XML reply into a map of eight fields. On the UI thread, onPostExecute either
 * binds those maps to the RecyclerView or shows a FailDialog holding a single MESSAGE entry when
 * no rows came back. The getList field carries rows from the background step to onPostExecute, and
 * AsyncTask runs the two one after the other.
 */
package com.syrovio.vls.gprs;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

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
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

// Transaction List

public class GetList extends ArtActivity {
    private AsyncTask<String, Integer, Boolean> async_task;
    /**
     * Holds the value of the "Count" intent extra, or "" when the activity starts without extras;
     * it is passed as the task's argument.
     */
    String count = "";

    /**
     * The lint suppression is needed because onCreate calls ArtActivity's overload that takes the
     * layout id instead of the one-argument super method.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_get_list);
        initView();
    }

    XMLParser parser = new XMLParser();
    /**
     * Holds the rows parsed from the reply, one map per TR element; the background task fills it
     * and onPostExecute reads it.
     */
    ArrayList<HashMap<String, String>> getList = new ArrayList<>();
    GetListAdapter getListAdapter;
    RecyclerView rv_eb_list;

    private void initView() {
        rv_eb_list = findViewById(R.id.rv_eb_list);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        rv_eb_list.setLayoutManager(llm);
        if (getIntent().getExtras() != null) {
            count = getIntent().getExtras().getString("Count");
        }

        // Without a connection no request is made and the no-internet screen opens instead, so the
        // list stays empty and no adapter is set.
        if (NetworkConnectivity.checkNow(GetList.this)) {
            async_task = new loadGetStatus().execute(count);
        } else {
            NativeUtils.callNoInternetActivity(GetList.this);
        }
    }

    /**
     * Loads the transactions off the UI thread; the progress dialog opened in onPreExecute stays
     * up until the reply has arrived or onPostExecute runs.
     */
    private class loadGetStatus extends AsyncTask<String, Integer, Boolean> implements DialogInterface.OnCancelListener {
        ProgressDialog dismiss;
        String response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dismiss = ArtProgressDialog.show(GetList.this, false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            PostData postData = new PostData(getApplicationContext());

            try {
                response = postData.postData(NativeUtils.getShdPrefByKey(GetList.this, "app_domain")
                        + "GPRSService.asmx/TransactionList?" + "uid=" + NativeUtils.getShdPrefByKey(GetList.this, "uid")
                        + "&pwd=" + NativeUtils.getShdPrefByKey(GetList.this, "pwd") + "&rid="
                        + NativeUtils.getShdPrefByKey(GetList.this, "rid")
                        + "&Nos=900" + "&MobileNo=");
                // PostData returns "failed" for a request that did not succeed; only other replies
                // are parsed as XML.
                if (!response.equals("failed")) {
                    if (dismiss != null) {
                        dismiss.dismiss();
                    }
                    // Clearing first keeps rows from an earlier load out of the new result.
                    getList.clear();

                    Document doc = parser.getDomElement(response);
                    // Each TR element is one transaction; with no TR elements the loop adds
                    // nothing and onPostExecute takes the empty branch.
                    NodeList nl = doc.getElementsByTagName("TR");
                    for (int i = 0; i < nl.getLength(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        Element e = (Element) nl.item(i);
                        map.put("DATETIME", parser.getValue(e, "DATETIME"));
                        map.put("NETWORK", parser.getValue(e, "NETWORK"));
                        map.put("MOBILENO", parser.getValue(e, "MOBILENO"));
                        map.put("AMOUNT", parser.getValue(e, "AMOUNT"));
                        map.put("STATUS", parser.getValue(e, "STATUS"));
                        map.put("BALANCE", parser.getValue(e, "BALANCE"));
                        map.put("TRANSACTIONID", parser.getValue(e, "TRANSACTIONID"));
                        map.put("REMARKS", parser.getValue(e, "REMARKS"));
                        getList.add(map);
                    }
                } else {
                    NativeUtils.showToast(GetList.this, getString(R.string.please_try_again));
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            // The result is always true and onPostExecute does not read it; the outcome is judged
            // from whether getList has rows.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (dismiss.isShowing()) {
                dismiss.dismiss();
            }

            // An empty list (no TR elements, a "failed" reply or an IOException) becomes a single
            // map holding MESSAGE so FailDialog has text to show; the RecyclerView gets no adapter
            // in that case.
            if (!getList.isEmpty()) {
                getListAdapter = new GetListAdapter(GetList.this, getList);
                rv_eb_list.setAdapter(getListAdapter);
            } else {
                HashMap<String, String> map = new HashMap<>();
                map.put("MESSAGE", "No Record Found");
                getList.add(map);
                FailDialog failDialog = new FailDialog(GetList.this, getList);
                failDialog.show();
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
        }
    }
}
