/*
 * Screen with two recharge entry points, mobile and DTH, plus a recent-transactions list. On
 * creation and on each pull-to-refresh it checks connectivity and either opens the no-internet
 * screen or starts loadRecentTransactions. That task builds a service URL from shared-preference
 * values, fetches the XML in the background and parses each AIR element's RESULT into a map. On
 * the UI thread it then swaps the parsed list into a new adapter. Whether the tiles open the
 * operator-spinner recharge screens or the network-picker screens depends on the network_spinner
 * string resource.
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

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SelectNetworkDthActivity extends ArtActivity {
    ImageView img_mobile, img_dth;
    Boolean internetFlag = true;
    XMLParser parser = new XMLParser();
    RecyclerView rv_recent_transactions;
    RecentTransactionAdapter recentTransactionAdapter;
    /**
     * Replaced wholesale by each completed load rather than appended to.
     */
    ArrayList<HashMap<String, String>> recentTranscations = new ArrayList<HashMap<String, String>>();
    /**
     * Holds the most recently started load; starting a refresh assigns a new task here.
     */
    private AsyncTask<String, Integer, Boolean> async_task;
    SwipeRefreshLayout srl_recent_transaction;

    @SuppressLint("MissingSuperCall")
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_select_network_dth);
        initView();
        // The load starts only when connectivity is present. Otherwise the list stays empty and
        // the no-internet screen is opened.
        if (NetworkConnectivity.checkNow(getApplicationContext())) {
            async_task = new loadRecentTransactions().execute();
        } else {
            internetFlag = false;
            NativeUtils.callNoInternetActivity(this);
        }

    }

    private void initView() {
        rv_recent_transactions = findViewById(R.id.rv_recent_transactions);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        rv_recent_transactions.setLayoutManager(llm);
        img_mobile = findViewById(R.id.img_mobile);
        img_dth = findViewById(R.id.img_dth);

        img_mobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the exact text "True" selects the spinner-based recharge screen; any other
                // value, including "true", falls through to MobileNetwork.
                String activity = getString(R.string.network_spinner);
                if (activity.equals("True")) {
                    Intent intent = new Intent(SelectNetworkDthActivity.this, RechargeActivity.class);
                    // The "select" operator and the "prepaid" activity extras tell
                    // RechargeActivity to open with no operator chosen, in prepaid mode.
                    intent.putExtra("operator", "select");
                    intent.putExtra("activity", "prepaid");
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(SelectNetworkDthActivity.this, MobileNetwork.class);
                    startActivity(intent);
                }


            }
        });

        img_dth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String activity = getString(R.string.network_spinner);

                // The same resource flag as the mobile tile; here it chooses between
                // DTHRechargeActivity and DTHNetwork.
                if (activity.equals("True")) {
                    Intent intent = new Intent(SelectNetworkDthActivity.this, DTHRechargeActivity.class);
                    intent.putExtra("operator", "select");
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(SelectNetworkDthActivity.this, DTHNetwork.class);
                    startActivity(intent);
                }
            }
        });

        srl_recent_transaction = findViewById(R.id.srl_recent_transaction);
        srl_recent_transaction.setEnabled(true);
        srl_recent_transaction.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh spinner is stopped at once, so the reload runs with no visible
                // progress indicator.
                srl_recent_transaction.setRefreshing(false);
                if (NetworkConnectivity.checkNow(getApplicationContext())) {
                    async_task = new loadRecentTransactions().execute();
                } else {
                    internetFlag = false;
                    NativeUtils.callNoInternetActivity(SelectNetworkDthActivity.this);
                }

            }
        });

    }

    /* Loads the recent transactions list */
    private class loadRecentTransactions extends AsyncTask<String, Integer,
            Boolean> implements DialogInterface.OnCancelListener {
        String response;
        /**
         * Each task instance gets its own list, so every refresh rebuilds from empty instead of
         * adding to the previous results.
         */
        ArrayList<HashMap<String, String>> loaded = new ArrayList<HashMap<String, String>>();

        @Override
        protected Boolean doInBackground(String... arg0) {
            PostData pd = new PostData(getApplicationContext());
            try {
                // The uid, pwd and rid query values are read from shared preferences and appended
                // to the stored app_domain base, while sType and sMSP are sent empty.
                response = pd.postData(NativeUtils.getShdPrefByKey(SelectNetworkDthActivity.this, "app_domain") + "GPRSService.asmx/DoFetchRecentTransactions?uid=" + NativeUtils.getShdPrefByKey(SelectNetworkDthActivity.this, "uid") + "&pwd=" + NativeUtils.getShdPrefByKey(SelectNetworkDthActivity.this, "pwd") + "&RID=" + NativeUtils.getShdPrefByKey(SelectNetworkDthActivity.this, "rid") + "&sType=&sMSP=");
                // A response equal to "failed" skips parsing, so onPostExecute shows an empty
                // list.
                if (!response.equals("failed")) {
                    Document doc = parser.getDomElement(response);
                    NodeList nl = doc.getElementsByTagName("AIR");
                    for (int i = 0; i < nl.getLength(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        Element e = (Element) nl.item(i);
                        // RESULT is split on '#' and each piece is stored under its index as a
                        // string key, so a value "A#B#C" yields keys "0", "1" and "2".
                        String resultArray[] = parser.getValue(e, "RESULT").split("\\#");
                        for (int j = 0; j < resultArray.length; j++) {
                            map.put("" + j, resultArray[j]);
                            loaded.add(map);
                        }
                    }

                }
            } catch (IOException e1) {
                // The error is only logged; the method still returns true, so onPostExecute runs
                // with whatever was parsed before the failure.
                e1.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean valid) {
            super.onPostExecute(valid);
            /* After Data Loaded in Background Call Adapter to Populate Data */
            recentTranscations = loaded;
            recentTransactionAdapter = new RecentTransactionAdapter(SelectNetworkDthActivity.this, recentTranscations);
            rv_recent_transactions.setAdapter(recentTransactionAdapter);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public void onCancel(DialogInterface arg0) {
        }

    }
}
