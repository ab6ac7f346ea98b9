/*
 * Lists money-transfer records fetched from the server. The "Count" intent extra is sent as the
 * Nos parameter to the MoneyTransferList service, and each TR element of the XML reply becomes a
 * map of eight fields shown in a RecyclerView through MoneyTransferListAdapter. The
 * moneyTransferList field is filled in doInBackground and read in onPostExecute. The task's
 * Boolean result separates a parsed reply (true) from a failed one (false). When the list ends up
 * empty, that result chooses the message given to FailDialog.
 */
package com.syrovio.vls.moneytransfer;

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
import com.syrovio.vls.adapter.MoneyTransferListAdapter;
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

public class MoneyTransferListAcivity extends ArtActivity {

    RecyclerView rv_money_transfer_list;
    MoneyTransferListAdapter moneyTransferListAdapter;
    /**
     * Defaults to an empty string, which is what gets sent as Nos when the intent has no extras.
     */
    String count = "";
    XMLParser parser = new XMLParser();
    /**
     * Each map holds one record keyed by its XML tag name. On empty results the list instead holds
     * a single MESSAGE map for FailDialog.
     */
    ArrayList<HashMap<String, String>> moneyTransferList = new ArrayList<>();
    private AsyncTask<String, Integer, Boolean> async_task;

    @Override
    @SuppressLint("MissingSuperCall")
    protected void onCreate(Bundle savedInstanceState) {
        // ArtActivity's two-argument onCreate takes the layout; the annotation suppresses lint's
        // MissingSuperCall check for this override.
        super.onCreate(savedInstanceState, R.layout.activity_money_transfer_list);



        initView();
        if(getIntent().getExtras() != null){
            count= getIntent().getExtras().getString("Count");
        }

    }
    private void initView() {
        rv_money_transfer_list = findViewById(R.id.rv_money_transfer_list) ;
        LinearLayoutManager llm = new LinearLayoutManager(this);
        rv_money_transfer_list.setLayoutManager(llm);

        // Count must be read here, before execute, because it is passed to the task as params[0].
        if(getIntent().getExtras() != null){
            count= getIntent().getExtras().getString("Count");
        }
        if (NetworkConnectivity.checkNow(MoneyTransferListAcivity.this)) {
            async_task = new loadMoneyTrasferStatus().execute(count);

        } else {
            NativeUtils.callNoInternetActivity(MoneyTransferListAcivity.this);
        }
    }

    private class loadMoneyTrasferStatus extends AsyncTask<String, Integer, Boolean> implements DialogInterface.OnCancelListener{

        String response;

        ProgressDialog dismiss;

        @Override
        protected Boolean doInBackground(String... params) {
            PostData postData = new PostData(getApplicationContext());

            try {

                // Besides uid and pwd, the query carries the rid preference and the requested
                // number of records as Nos.
                response = postData.postData(NativeUtils.getShdPrefByKey(MoneyTransferListAcivity.this,"app_domain") +
                        "GPRSService.asmx/MoneyTransferList?" +
                        "uid="+NativeUtils.getShdPrefByKey(MoneyTransferListAcivity.this,"uid")+
                        "&pwd="+NativeUtils.getShdPrefByKey(MoneyTransferListAcivity.this,"pwd")+
                        "&rid="+NativeUtils.getShdPrefByKey(MoneyTransferListAcivity.this,"rid")+
                        "&Nos="+params[0]);



                // The exact reply "failed" is treated as a failed request; anything else is
                // parsed.
                if(!response.equals("failed")){

                    if(dismiss != null){

                        dismiss.dismiss();
                    }
                    // Cleared before parsing so that repeated runs do not append duplicate rows.
                    moneyTransferList.clear();
                    Document doc = parser.getDomElement(response);
                    NodeList nl = doc.getElementsByTagName("TR");

                    // For each TR element, the eight child values are copied into a new map under
                    // the same tag names, so the adapter reads them by those keys.
                    for (int i = 0; i < nl.getLength(); i++) {

                        HashMap<String, String> map = new HashMap<String, String>();
                        Element e = (Element) nl.item(i);


                        map.put("DATETIME", parser.getValue(e, "DATETIME"));
                        map.put("MOBILENO", parser.getValue(e, "MOBILENO"));
                        map.put("AMOUNT", parser.getValue(e, "AMOUNT"));
                        map.put("STATUS", parser.getValue(e, "STATUS"));
                        map.put("BALANCE", parser.getValue(e, "BALANCE"));
                        map.put("ACCOUNTNO",parser.getValue(e, "ACCOUNTNO"));
                        map.put("TRANSACTIONID", parser.getValue(e, "TRANSACTIONID"));
                        map.put("REMARKS", parser.getValue(e, "REMARKS"));

                        moneyTransferList.add(map);

                    }
                    // Returns true even when the reply has no TR elements; onPostExecute then
                    // shows "No Record Found".
                    return true;
                }
                else {
                    if(dismiss != null){

                        dismiss.dismiss();
                    }
                    NativeUtils.showToast(MoneyTransferListAcivity.this,getString(R.string.please_try_again));
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached after a "failed" reply or an IOException, and marks the result as a failure.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (dismiss.isShowing()) {
                dismiss.dismiss();
            }


            // Any parsed row means the adapter is built over the same list instance.
            if(!moneyTransferList.isEmpty()){
                moneyTransferListAdapter = new MoneyTransferListAdapter(MoneyTransferListAcivity.this,moneyTransferList);
                rv_money_transfer_list.setAdapter(moneyTransferListAdapter);
            }
            else{
                // For example, a true result with zero rows gives "No Record Found", while a false
                // result gives the retry string. The map is added to the same list that FailDialog
                // receives.
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("MESSAGE",aBoolean ? "No Record Found" : getString(R.string.please_try_again));
                moneyTransferList.add(map);

                FailDialog failDialog = new FailDialog(MoneyTransferListAcivity.this,moneyTransferList);
                failDialog.show();
            }



        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // Created with cancelFlag false, so the dialog cannot be closed by the user while
            // loading.
            dismiss = ArtProgressDialog.show(MoneyTransferListAcivity.this, false);
        }

        @Override
        public void onCancel(DialogInterface dialog)
        {

        }
    }
}
