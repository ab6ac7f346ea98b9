/*
 * Fetches the distributor's transaction list from the server's DisTransactionList call and shows
 * it in a vertical RecyclerView. initView sets up the list and reads an optional Count extra. When
 * the network is up, it starts the background task; otherwise it opens the no-internet screen. The
 * task fills the shared getTransactionList with one map per TR element. onPostExecute then either
 * binds that list to an adapter or shows a failure dialog carrying a No Record Found message.
 */
package com.syrovio.vls.distributor;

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
import com.syrovio.vls.adapter.DisTransactionListAdapter;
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

public class DisTransactionListActivity extends ArtActivity {
    RecyclerView rv_transaction_list;
    DisTransactionListAdapter disTransactionListAdapter;
    private AsyncTask<String, Integer, Boolean> async_task;
    /**
     * Value of the Count extra, passed to the task as its argument; doInBackground does not read
     * it, and the request asks for 900 entries through the Nos parameter.
     */
    String count = "";
    XMLParser parser = new XMLParser();
    /**
     * Filled on the background thread and read in onPostExecute after the task finishes; each row
     * map holds DATETIME, MOBILENO, AMOUNT and BALANCE for the adapter, or only MESSAGE in the
     * empty case.
     */
    ArrayList<HashMap<String, String>> getTransactionList = new ArrayList<HashMap<String, String>>();

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_transaction);
        initView();
    }

    private void initView() {
        rv_transaction_list = findViewById(R.id.rv_transaction_list);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        rv_transaction_list.setLayoutManager(llm);
        if (getIntent().getExtras() != null) {
            // Without extras, count stays the empty string.
            count = getIntent().getExtras().getString("Count");
        }
        if (NetworkConnectivity.checkNow(DisTransactionListActivity.this)) {
            async_task = new DisTransactionListActivity.loadGetTransactionList().execute(count);
        } else {
            NativeUtils.callNoInternetActivity(DisTransactionListActivity.this);
        }
    }

    private class loadGetTransactionList extends AsyncTask<String, Integer, Boolean>
            implements DialogInterface.OnCancelListener {
        ProgressDialog dismiss;
        String response;

        @Override
        protected Boolean doInBackground(String... arg0) {
            PostData comReq = new PostData(getApplicationContext());
            try {
                response = comReq.postData(NativeUtils.getShdPrefByKey(DisTransactionListActivity.this, "app_domain") +
                        "GPRSService.asmx/DisTransactionList?uid=" + NativeUtils.getShdPrefByKey(DisTransactionListActivity.this, "uid") +
                        "&pwd=" + NativeUtils.getShdPrefByKey(DisTransactionListActivity.this, "pwd") +
                        "&rid=" + NativeUtils.getShdPrefByKey(DisTransactionListActivity.this, "rid") +
                        "&Nos=" + "900");

                // A "failed" response leaves the list untouched, which is empty on a first run, so
                // onPostExecute shows the no-record dialog.
                if (!response.equals("failed")) {
                    if (dismiss != null) {
                        dismiss.dismiss();
                    }
                    // Clearing first keeps rows from an earlier run from being shown twice.
                    getTransactionList.clear();
                    Document doc = parser.getDomElement(response); // getting DOM element

                    NodeList nl = doc.getElementsByTagName("TR");
                    // One map per TR element in document order, so the adapter shows rows in the
                    // order the server sent them.
                    for (int i = 0; i < nl.getLength(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        Element el = (Element) nl.item(i);

                        map.put("DATETIME", parser.getValue(el, "DATETIME"));
                        map.put("MOBILENO", parser.getValue(el, "MOBILENO"));
                        map.put("AMOUNT", parser.getValue(el, "AMOUNT"));
                        map.put("BALANCE", parser.getValue(el, "BALANCE"));

                        getTransactionList.add(map);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Every return path yields true; onPostExecute ignores the value and decides only
                // from whether the list is empty.
                return true;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // dismiss was assigned in onPreExecute, which always runs before this method.
            if (dismiss.isShowing()) {
                dismiss.dismiss();
            }
            // With no rows, a single MESSAGE map is added to the same list and passed to
            // FailDialog, so the list is no longer empty afterwards.
            if(!getTransactionList.isEmpty()){
                disTransactionListAdapter = new DisTransactionListAdapter(DisTransactionListActivity.this, getTransactionList);
                rv_transaction_list.setAdapter(disTransactionListAdapter);
            }else {

                HashMap<String, String> map = new HashMap<String, String>();
                map.put("MESSAGE", "No Record Found");
                getTransactionList.add(map);
                FailDialog failDialog = new FailDialog(DisTransactionListActivity.this, getTransactionList);
                failDialog.show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before the request starts; it is closed once parsing begins or, at the latest,
            // in onPostExecute.
            dismiss = ArtProgressDialog.show(DisTransactionListActivity.this, false);
        }

        @Override
        public void onCancel(DialogInterface dialogInterface) {

        }
    }

}
