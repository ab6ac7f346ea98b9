/*
 * Loads the distributor's transfer list from the server's TransferList call and displays it in a
 * vertical RecyclerView. initView starts the background task when the network check passes and
 * otherwise opens the no-internet screen. The request is authenticated with the uid, pwd and rid
 * values read from shared preferences. Each TR element becomes one map in getTransferList.
 * onPostExecute binds that list to DistributorListAdapter, or shows FailDialog with a No Record
 * Found message when nothing was parsed.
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
import com.syrovio.vls.adapter.DistributorListAdapter;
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

public class DistributorTransferList extends ArtActivity {
    RecyclerView rv_transfer_list;
    DistributorListAdapter distributorListAdapter;
    private AsyncTask<String, Integer, Boolean> async_task;
    XMLParser parser = new XMLParser();
    /**
     * Written on the background thread and read in onPostExecute; row maps carry DATETIME,
     * RETAILERID, AMOUNT and CURBAL, and in the empty case a single map holds only MESSAGE.
     */
    ArrayList<HashMap<String, String>> getTransferList = new ArrayList<HashMap<String, String>>();

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_distributor_trasnfer_list);
        initView();
    }

    private void initView() {
        rv_transfer_list = findViewById(R.id.rv_transfer_list);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        rv_transfer_list.setLayoutManager(llm);
        if (NetworkConnectivity.checkNow(DistributorTransferList.this)) {
            // The task takes no arguments; all request parameters come from shared preferences.
            async_task = new DistributorTransferList.loadTransferList().execute();
        } else {
            NativeUtils.callNoInternetActivity(DistributorTransferList.this);
        }
    }

    private class loadTransferList extends AsyncTask<String, Integer, Boolean>
            implements DialogInterface.OnCancelListener {
        ProgressDialog dismiss;
        String response;

        @Override
        protected Boolean doInBackground(String... arg0) {
            PostData comReq = new PostData(getApplicationContext());
            try {
                response = comReq.postData(NativeUtils.getShdPrefByKey(DistributorTransferList.this, "app_domain") +
                        "GPRSService.asmx/TransferList?uid=" + NativeUtils.getShdPrefByKey(DistributorTransferList.this, "uid") +
                        "&pwd=" + NativeUtils.getShdPrefByKey(DistributorTransferList.this, "pwd") +
                        "&rid=" + NativeUtils.getShdPrefByKey(DistributorTransferList.this, "rid"));

                // On a "failed" response nothing is parsed and the list stays empty on a first
                // run, leading to the no-record dialog.
                if (!response.equals("failed")) {
                    if (dismiss != null) {
                        dismiss.dismiss();
                    }
                    // Cleared before parsing so a later run replaces the rows instead of adding to
                    // them.
                    getTransferList.clear();
                    Document doc = parser.getDomElement(response); // getting DOM element

                    NodeList nl = doc.getElementsByTagName("TR");
                    // Rows keep the server's document order; a reply without TR elements leaves
                    // the list empty.
                    for (int i = 0; i < nl.getLength(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        Element el = (Element) nl.item(i);

                        map.put("DATETIME", parser.getValue(el, "DATETIME"));
                        map.put("RETAILERID", parser.getValue(el, "RETAILERID"));
                        map.put("AMOUNT", parser.getValue(el, "AMOUNT"));
                        map.put("CURBAL", parser.getValue(el, "CURBAL"));

                        getTransferList.add(map);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Both return paths yield true, and onPostExecute does not read the result, so the
                // empty-list check alone decides what is shown.
                return true;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // dismiss is non-null here because onPreExecute assigned it before the task ran.
            if (dismiss.isShowing()) {
                dismiss.dismiss();
            }
            // In the empty case the MESSAGE map is appended to the same list that FailDialog
            // receives, so it holds exactly one entry.
            if(!getTransferList.isEmpty()){
                distributorListAdapter = new DistributorListAdapter(DistributorTransferList.this, getTransferList);
                rv_transfer_list.setAdapter(distributorListAdapter);
            }else {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("MESSAGE", "No Record Found");
                getTransferList.add(map);
                FailDialog failDialog = new FailDialog(DistributorTransferList.this, getTransferList);
                failDialog.show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Displayed before the request is sent, so the user sees progress while the network
            // call runs.
            dismiss = ArtProgressDialog.show(DistributorTransferList.this, false);
        }

        @Override
        public void onCancel(DialogInterface dialogInterface) {

        }
    }
}
