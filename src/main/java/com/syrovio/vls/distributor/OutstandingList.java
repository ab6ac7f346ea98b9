/*
 * Retrieves the distributor's outstanding balances per retailer from the server's
 * DisOutstandingList call and lists them in a vertical RecyclerView. initView starts the
 * background task when connectivity is present and otherwise opens the no-internet screen. The
 * task parses each TR element of the XML reply into a map in getOutstandingList. onPostExecute
 * then binds that list to OutstadingListAdapter, or shows FailDialog with a No Record Found
 * message when the list is empty.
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
import com.syrovio.vls.adapter.OutstadingListAdapter;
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

public class OutstandingList extends ArtActivity {
    RecyclerView rv_outstanding_list;
    OutstadingListAdapter outstadingListAdapter;
    private AsyncTask<String, Integer, Boolean> async_task;
    XMLParser parser = new XMLParser();
    /**
     * Shared between doInBackground, which fills it, and onPostExecute, which reads it; row maps
     * hold RETAILERID, RETAILERNAME and CURRENTOS, and in the empty case one map holds MESSAGE.
     */
    ArrayList<HashMap<String, String>> getOutstandingList = new ArrayList<HashMap<String, String>>();

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_outstanding_list);
        initView();
    }

    private void initView() {
        rv_outstanding_list = findViewById(R.id.rv_outstanding_list);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        rv_outstanding_list.setLayoutManager(llm);
        if (NetworkConnectivity.checkNow(OutstandingList.this)) {
            // Started with no arguments; uid, pwd and rid for the request are read from shared
            // preferences inside the task.
            async_task = new loadOutstandingList().execute();
        } else {
            NativeUtils.callNoInternetActivity(OutstandingList.this);
        }
    }

    private class loadOutstandingList extends AsyncTask<String, Integer, Boolean>
            implements DialogInterface.OnCancelListener {
        ProgressDialog dismiss;
        String response;

        @Override
        protected Boolean doInBackground(String... arg0) {
            PostData comReq = new PostData(getApplicationContext());
            try {
                response = comReq.postData(NativeUtils.getShdPrefByKey(OutstandingList.this, "app_domain") +
                        "GPRSService.asmx/DisOutstandingList?uid=" + NativeUtils.getShdPrefByKey(OutstandingList.this, "uid") +
                        "&pwd=" + NativeUtils.getShdPrefByKey(OutstandingList.this, "pwd") +
                        "&rid=" + NativeUtils.getShdPrefByKey(OutstandingList.this, "rid"));

                // A "failed" response skips parsing, so the list stays empty on a first run and
                // the no-record dialog follows.
                if (!response.equals("failed")) {
                    if (dismiss != null) {
                        dismiss.dismiss();
                    }
                    // Clearing before parsing prevents duplicate rows if the task runs again on
                    // the same list.
                    getOutstandingList.clear();
                    Document doc = parser.getDomElement(response); // getting DOM element

                    NodeList nl = doc.getElementsByTagName("TR");
                    // Builds one map per TR element in the order the server returned them; no TR
                    // elements means an empty list.
                    for (int i = 0; i < nl.getLength(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        Element el = (Element) nl.item(i);

                        map.put("RETAILERID", parser.getValue(el, "RETAILERID"));
                        map.put("RETAILERNAME", parser.getValue(el, "RETAILERNAME"));
                        map.put("CURRENTOS", parser.getValue(el, "CURRENTOS"));

                        getOutstandingList.add(map);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Every return path yields true; the value is unused, and the display depends only
                // on whether rows were parsed.
                return true;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Safe to dereference because onPreExecute assigned dismiss before the background work
            // began.
            if (dismiss.isShowing()) {
                dismiss.dismiss();
            }
            // When empty, the MESSAGE map is added to this same list before it is given to
            // FailDialog, so the dialog receives a single entry.
            if (!getOutstandingList.isEmpty()) {
                outstadingListAdapter = new OutstadingListAdapter(OutstandingList.this, getOutstandingList);
                rv_outstanding_list.setAdapter(outstadingListAdapter);
            } else {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("MESSAGE", "No Record Found");
                getOutstandingList.add(map);
                FailDialog failDialog = new FailDialog(OutstandingList.this, getOutstandingList);
                failDialog.show();
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the UI thread before doInBackground starts, so the dialog covers the whole
            // network call.
            dismiss = ArtProgressDialog.show(OutstandingList.this, false);
        }

        @Override
        public void onCancel(DialogInterface dialogInterface) {

        }
    }
}
