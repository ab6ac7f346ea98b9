/*
 * Fetches a list of records from the EBList service and shows them in a RecyclerView. The number
 * of records comes from the "Count" extra of the starting intent. onCreate calls initView, which
 * checks connectivity and starts loadEbList. That task shows a progress dialog and clears ebStatus
 * on the UI thread, fills ebStatus from the response's TR elements in the background, then either
 * binds the list to an EbListAdapter or shows a FailDialog carrying a single "No Record Found"
 * entry.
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
import com.syrovio.vls.adapter.EbListAdapter;
import com.syrovio.vls.utils.ArtProgressDialog;
import com.syrovio.vls.utils.NativeUtils;
import com.syrovio.vls.utils.NetworkConnectivity;
import com.syrovio.vls.utils.PostData;
import com.syrovio.vls.utils.XMLParser;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EBList extends ArtActivity{

    RecyclerView rv_eb_list;
    XMLParser parser = new XMLParser();
    EbListAdapter ebListAdapter;
    /**
     * Shared between the task's background step and onPostExecute, and handed to the adapter as
     * is, so each map becomes one row in response order.
     */
    ArrayList<HashMap<String, String>> ebStatus = new ArrayList<>();
    private AsyncTask<String, Integer, Boolean> async_task;
    /**
     * Stays empty when the intent has no extras, and is then sent as an empty Nos value.
     */
    String count = "";

    @Override
    @SuppressLint("MissingSuperCall")
    protected void onCreate(Bundle savedInstanceState) {
        // The lint check is suppressed because this calls ArtActivity's two-argument onCreate with
        // the layout id rather than onCreate(Bundle) directly.
        super.onCreate(savedInstanceState,R.layout.activity_eblist);
        initView();
    }

    private void initView() {
        rv_eb_list = findViewById(R.id.rv_eb_list);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        rv_eb_list.setLayoutManager(llm);

        if (getIntent().getExtras() != null){
            // If extras exist but have no "Count" key, count becomes null, and String.valueOf in
            // the task turns it into the text "null" for Nos.
            count = getIntent().getExtras().getString("Count");
        }

        // The task only starts when the connectivity check passes; otherwise control goes to
        // NativeUtils.callNoInternetActivity and nothing is loaded.
        if (NetworkConnectivity.checkNow(this)) {
            //Method to call async task

            async_task = new loadEbList().execute(count);
        } else {
            NativeUtils.callNoInternetActivity(EBList.this);
        }
    }

    private class loadEbList extends AsyncTask<String, Integer, Boolean> implements DialogInterface.OnCancelListener {
        /**
         * Set in onPreExecute before doInBackground runs, and closed by whichever of the two later
         * steps reaches it first.
         */
        ProgressDialog dismiss;

        String response;
        @Override
        protected Boolean doInBackground(String... params) {
            PostData postData = new PostData(getApplicationContext());
            try {
                String app_domain = NativeUtils.getShdPrefByKey(EBList.this,"app_domain");
                String uid = NativeUtils.getShdPrefByKey(EBList.this,"uid");
                String pwd = NativeUtils.getShdPrefByKey(EBList.this,"pwd");
                String rid = NativeUtils.getShdPrefByKey(EBList.this,"rid");

                // uid, pwd and rid are appended exactly as stored, and only Nos is URL-encoded;
                // for example, a count of "30" ends the query with &Nos=30.
                String url  = app_domain+"GPRSService.asmx/EBList?uid="+uid+"&pwd="+pwd+"&rid="+rid+"&Nos="+URLEncoder.encode(String.valueOf(params[0]), "UTF-8");

                response = postData.postData(url);
                // The literal text "failed" from postData is the failure marker; any other
                // response is parsed as XML.
                if (!response.equals("failed")) {
                    if(dismiss != null) {
                        dismiss.dismiss();
                    }

                    Document doc = parser.getDomElement(response); // getting DOM element

                    // Each TR element becomes one map with the same six keys, whose values are
                    // read from its child elements by name.
                    NodeList nl = doc.getElementsByTagName("TR");
                    // looping through all TR nodes
                    for (int i = 0; i < nl.getLength(); i++) {
                        // creating new HashMap
                        HashMap<String, String> map = new HashMap<>();
                        Element e = (Element) nl.item(i);
                        // adding each child node to HashMap key => value
                        map.put("SERVICENO",parser.getValue(e, "SERVICENO"));
                        map.put("DATETIME",parser.getValue(e, "DATETIME"));
                        map.put("AMOUNT",parser.getValue(e, "AMOUNT"));
                        map.put("STATUS",parser.getValue(e, "STATUS"));
                        map.put("REFNO",parser.getValue(e, "REFNO"));
                        map.put("REMARKS",parser.getValue(e, "REMARKS"));

                        ebStatus.add(map);

                    }

                } else {
                    NativeUtils.showToast(EBList.this, getString(R.string.please_try_again));
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            // The result is not used: onPostExecute decides from whether ebStatus is empty.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // The background step may already have closed the dialog, so it is only dismissed
            // while still showing.
            if (dismiss.isShowing()) {
                dismiss.dismiss();
            }

            if(!ebStatus.isEmpty()) {
               ebListAdapter = new EbListAdapter(EBList.this,ebStatus);
                rv_eb_list.setAdapter(ebListAdapter);
            } else {
                // The message entry goes into the same list, which FailDialog then receives in
                // place of records.
                HashMap<String, String> map = new HashMap<>();
                map.put("MESSAGE", "No Record Found");
                ebStatus.add(map);
                FailDialog failDialog = new FailDialog(EBList.this,ebStatus);
                failDialog.show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dismiss = ArtProgressDialog.show(EBList.this,false);

            // Clearing here, before the background step, keeps a rerun from adding to rows left
            // over from an earlier load.
            ebStatus.clear();

        }

        @Override
        public void onCancel(DialogInterface dialog) {

        }
    }
}
