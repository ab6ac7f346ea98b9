/*
 * Downloads the retailer list for the stored account from the NewRetailerList service, shows it in
 * a RecyclerView and filters it by name as the user types. initView first attaches the search
 * watcher, then starts loadRetailerList only when NetworkConnectivity reports a connection, and
 * otherwise opens the no-internet screen. The task shows a progress dialog. It parses every TR
 * element of the XML reply into a map in getRetailerList on the background thread. On completion
 * it either binds that list or shows a FailDialog with a single "No Record Found" message. The
 * watcher and the task share getRetailerList, and filterRetailerList holds the rows that match.
 */
package com.syrovio.vls.distributor;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.syrovio.vls.ArtActivity;
import com.syrovio.vls.FailDialog;
import com.syrovio.vls.R;
import com.syrovio.vls.adapter.RetailerListAdapter;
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

public class RetailerListactivity extends ArtActivity {
    RecyclerView rv_retailer_list;
    TextView et_search;
    RetailerListAdapter retailerListAdapter;
    private AsyncTask<String, Integer, Boolean> async_task;
    XMLParser parser = new XMLParser();
    /**
     * Filled on the task's background thread and read on the main thread by onPostExecute and the
     * search watcher.
     */
    ArrayList<HashMap<String, String>> getRetailerList = new ArrayList<>();
    ArrayList<HashMap<String, String>> filterRetailerList = new ArrayList<>();

    /**
     * The lint check is suppressed because onCreate calls ArtActivity's overload that also takes
     * the layout, not the one-argument super.onCreate.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_retailer_activity);
        initView();
    }

    private void initView() {
        rv_retailer_list = findViewById(R.id.rv_retailer_list);
        et_search = findViewById(R.id.et_search);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        rv_retailer_list.setLayoutManager(llm);
        rv_retailer_list.isClickable();

        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable searchText) {
                // Matches on the name only, ignoring case: the query "sh" keeps a row named "Shop"
                // and drops "Mart". Before the download finishes, getRetailerList is empty, so
                // every query shows an empty list.
                String text = searchText.toString().toLowerCase();
                filterRetailerList.clear();
                for (int i = 0; i < getRetailerList.size(); i++) {
                    String id = getRetailerList.get(i).get("RETAILERNAME").toLowerCase();
                    if (id.contains(text)) {
                        filterRetailerList.add(getRetailerList.get(i));
                    }
                }
                rv_retailer_list.setLayoutManager(new LinearLayoutManager(RetailerListactivity.this));
                // Each edit swaps in a fresh adapter over filterRetailerList rather than updating
                // the existing one.
                retailerListAdapter = new RetailerListAdapter(RetailerListactivity.this, filterRetailerList);
                rv_retailer_list.setAdapter(retailerListAdapter);
                retailerListAdapter.notifyDataSetChanged();
            }
        });
        
        // The download starts only after the watcher is attached, so searches typed during the
        // download already have a handler.
        if (NetworkConnectivity.checkNow(this)) {
            async_task = new loadRetailerList().execute();
        } else {
            NativeUtils.callNoInternetActivity(this);
        }
    }

    /**
     * Its cancel callback is empty, so cancelling the progress dialog leaves the request running.
     */
    private class loadRetailerList extends AsyncTask<String, Integer, Boolean> implements DialogInterface.OnCancelListener {
        ProgressDialog dismiss;
        String response;

        @Override
        protected Boolean doInBackground(String... arg0) {
            PostData postData = new PostData(getApplicationContext());
            try {
                // The request URL is the stored app_domain value followed by the service path,
                // with the uid, pwd and rid preference values appended as stored.
                response = postData.postData(NativeUtils.getShdPrefByKey(RetailerListactivity.this, "app_domain") + "GPRSService.asmx/NewRetailerList?uid=" + NativeUtils.getShdPrefByKey(RetailerListactivity.this, "uid") +
                        "&pwd=" + NativeUtils.getShdPrefByKey(RetailerListactivity.this, "pwd") + "&rid=" + NativeUtils.getShdPrefByKey(RetailerListactivity.this, "rid"));
                // A reply equal to "failed" skips parsing, so the list keeps its earlier contents,
                // which are empty on the first load.
                if (!response.equals("failed")) {
                    if (dismiss != null) {
                        dismiss.dismiss();
                    }

                    // Cleared only once a usable reply arrives, so a reload replaces the rows
                    // rather than appending to them.
                    getRetailerList.clear();
                    NodeList nl = parser.getDomElement(response).getElementsByTagName("TR");
                    for (int i = 0; i < nl.getLength(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        Element e = (Element) nl.item(i);
                        // Each TR element becomes one map with four keys, the shape the adapters
                        // and RetailerListDialog read.
                        map.put("RETAILERID", parser.getValue(e, "RETAILERID"));
                        map.put("RETAILERNAME", parser.getValue(e, "RETAILERNAME"));
                        map.put("MAINBAL", parser.getValue(e, "MAINBAL"));
                        map.put("OUTSTANDING", parser.getValue(e, "OUTSTANDING"));
                        getRetailerList.add(map);
                    }
                }
            } catch (IOException e) {
                // An IOException is only printed, and the task continues with whatever the list
                // holds.
                e.printStackTrace();
            }

            // Always returns true, and onPostExecute ignores the flag: the outcome is decided only
            // by whether the list is empty.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // dismiss was set in onPreExecute, which runs before this on the main thread, so it is
            // not null here.
            if (dismiss.isShowing()) {
                dismiss.dismiss();
            }
            // An empty list can come from a "failed" reply, an IOException or a reply with no TR
            // elements, and all three show the same FailDialog.
            if (!getRetailerList.isEmpty()) {
                retailerListAdapter = new RetailerListAdapter(RetailerListactivity.this, getRetailerList);
                rv_retailer_list.setAdapter(retailerListAdapter);
            } else {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("MESSAGE", "No Record Found");
                ArrayList<HashMap<String, String>> message = new ArrayList<>();
                message.add(map);
                FailDialog failDialog = new FailDialog(RetailerListactivity.this, message);
                failDialog.show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dismiss = ArtProgressDialog.show(RetailerListactivity.this, false);
        }

        @Override
        public void onCancel(DialogInterface dialogInterface) {

        }
    }
}
