/*
 * Shows a grid of DTH operator logos and a swipe-refreshable list of recent transactions. Tapping
 * a logo opens DTHRechargeActivity with that operator's code as the "operator" extra. On create
 * and on each refresh, connectivity is checked: if online, a background task is started, otherwise
 * the no-internet screen is opened. The task builds a request URL from shared-preference values
 * and reads every AIR element's RESULT field from the XML reply. Back on the UI thread, it swaps
 * in a new list and adapter.
 */
package com.syrovio.vls.gprs;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.syrovio.vls.ArtActivity;
import com.syrovio.vls.R;
import com.syrovio.vls.adapter.RecentTransactionAdapter;
import com.syrovio.vls.utils.NativeUtils;
import com.syrovio.vls.utils.NetworkConnectivity;
import com.syrovio.vls.utils.PostData;
import com.syrovio.vls.utils.XMLParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DTHNetwork extends ArtActivity {
    ImageView img_airtel, img_sundirect, img_tatasky, img_bigtv, img_dishtv, img_videocon;
    RecyclerView rv_recent_transactions;
    SwipeRefreshLayout srl_recent_transaction;
    /**
     * Holds the most recently started load; each refresh overwrites it with a new task.
     */
    private AsyncTask<String, Integer, Boolean> async_task;
    XMLParser parser    =   new XMLParser();
    /**
     * Replaced wholesale by each finished load, never appended to.
     */
    ArrayList<HashMap<String, String>>  recentTranscations  =  new ArrayList<>();
    RecentTransactionAdapter recentTransactionAdapter;

    /**
     * The two-argument ArtActivity onCreate is called instead of onCreate(Bundle), so the lint
     * check for a missing super call is suppressed.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_dth_network);
        // Must run before the load starts so that rv_recent_transactions exists when onPostExecute
        // sets its adapter.
        initView();
        if( NetworkConnectivity.checkNow(getApplicationContext())){
            async_task    =   new loadRecentTransactions().execute();
        }else{
            NativeUtils.callNoInternetActivity(DTHNetwork.this);
        }
    }

    private void initView(){
        img_airtel          =   findViewById(R.id.img_airtel);
        img_sundirect       =   findViewById(R.id.img_sundirect);
        img_tatasky         =   findViewById(R.id.img_tatasky);
        img_bigtv           =   findViewById(R.id.img_bigtv);
        img_dishtv          =   findViewById(R.id.img_dishtv);
        img_videocon        =   findViewById(R.id.img_videocon);

        srl_recent_transaction  =   findViewById(R.id.srl_recent_transaction);
        srl_recent_transaction.setEnabled(true);
        srl_recent_transaction.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is hidden at once and is not tied to the task finishing.
                srl_recent_transaction.setRefreshing(false);
                if( NetworkConnectivity.checkNow(getApplicationContext())){
                    async_task    =   new loadRecentTransactions().execute();
                }else{
                    NativeUtils.callNoInternetActivity(DTHNetwork.this);
                }
            }
        });

        rv_recent_transactions  =   findViewById(R.id.rv_recent_transactions);


        // A RecyclerView lays out no rows without a layout manager.
        LinearLayoutManager llm =   new LinearLayoutManager(this);
        rv_recent_transactions.setLayoutManager(llm);

        // The six logo listeners differ only in the operator code they put in the intent.
        img_airtel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent   =   new Intent(DTHNetwork.this, DTHRechargeActivity.class);
                intent.putExtra("operator",    "airteldth");
                startActivity(intent);
            }
        });
        img_sundirect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent   =   new Intent(DTHNetwork.this, DTHRechargeActivity.class);
                intent.putExtra("operator",    "sundirectdth");
                startActivity(intent);
            }
        });
        img_tatasky.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent   =   new Intent(DTHNetwork.this, DTHRechargeActivity.class);
                intent.putExtra("operator",    "tataskydth");
                startActivity(intent);
            }
        });
        img_bigtv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent   =   new Intent(DTHNetwork.this, DTHRechargeActivity.class);
                intent.putExtra("operator",    "bigtvdth");
                startActivity(intent);
            }
        });
        img_dishtv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent   =   new Intent(DTHNetwork.this, DTHRechargeActivity.class);
                intent.putExtra("operator",    "dishtvdth");
                startActivity(intent);
            }
        });
        img_videocon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent   =   new Intent(DTHNetwork.this, DTHRechargeActivity.class);
                intent.putExtra("operator",    "videocondth");
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * No parameters are read, so execute() is called without arguments.
     */
    private class loadRecentTransactions extends AsyncTask<String, Integer, Boolean> implements DialogInterface.OnCancelListener{
        String response;
        /**
         * Each task starts from its own empty list, so results from earlier loads never carry
         * over.
         */
        ArrayList<HashMap<String, String>>  loaded  =  new ArrayList<>();
        @Override
        protected Boolean doInBackground(String... params) {
            PostData postData = new PostData(getApplicationContext());
            try {
                // Query values uid, pwd and RID come from shared preferences and are appended
                // after the app_domain prefix; sType is fixed at 1 and sMSP is sent empty.
                response   =   postData.postData(NativeUtils.getShdPrefByKey(DTHNetwork.this,    "app_domain")+"GPRSService.asmx/DoFetchRecentTransactions?uid="+NativeUtils.getShdPrefByKey(DTHNetwork.this,   "uid")+"&pwd="+NativeUtils.getShdPrefByKey(DTHNetwork.this,    "pwd")+"&RID="+NativeUtils.getShdPrefByKey(DTHNetwork.this,   "rid")+"&sType=1&sMSP=");
                // The literal "failed" is compared as the failure reply from postData.
                if(!response.equals("failed")){
                    NodeList nl     =   parser.getDomElement(response).getElementsByTagName("AIR");
                    for( int i  =   0;  i < nl.getLength(); i++){
                        HashMap<String, String>     map =   new HashMap<>();
                        Element e = (Element) nl.item(i);
                        // RESULT holds '#'-separated transactions; row j shows the one keyed by j
                        String[]    arr     =   parser.getValue(e, "RESULT").split("\\#");
                        // With RESULT "a#b#c", the single map ends up holding keys "0", "1" and
                        // "2" and is added three times, so every row references the same complete
                        // map.
                        for( int j  =   0;  j < arr.length; j++){
                            map.put(String.valueOf(j),  arr[j]);
                            loaded.add(map);
                        }
                    }
                }else{
                    NativeUtils.showToast(DTHNetwork.this,  getString(R.string.please_try_again));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The result is always true, and onPostExecute does not read it.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // On the UI thread, a failed or empty fetch leaves loaded empty, so the list on screen
            // is cleared.
            recentTranscations  =   loaded;
            // A fresh adapter is built on every load rather than the old one being notified.
            recentTransactionAdapter    =   new RecentTransactionAdapter(DTHNetwork.this, recentTranscations);
            rv_recent_transactions.setAdapter(recentTransactionAdapter);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Implements the dialog cancel callback but takes no action.
         */
        @Override
        public void onCancel(DialogInterface dialog) {

        }
    }
}
