/*
 * Shows the user's recent transactions from a web service, plus a row of operator images that each
 * open RechargeActivity. onCreate wires the views, reads the optional "activity" extra and then
 * starts loadRecentTransactions if the connectivity check passes; otherwise it records the failure
 * and hands off to NativeUtils. Swipe-to-refresh runs the same check-then-load path. The task
 * parses the XML reply into a list of maps on a worker thread, and onPostExecute, on the UI
 * thread, installs that list with a fresh adapter.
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

public class MobileNetwork extends ArtActivity {
    ImageView img_airtel, img_vodafone, img_bsnl, img_docomo, img_idea, img_jio;
    RecyclerView rv_recent_transactions;
    RecentTransactionAdapter recentTransactionAdapter;
    /**
     * Stays "" when the intent carries no extras; if extras exist without the "activity" key,
     * Bundle.getString returns null and that null is what gets forwarded to RechargeActivity.
     */
    String activity = "";
    private AsyncTask<String, Integer, Boolean> async_task;
    SwipeRefreshLayout srl_recent_transaction;
    /**
     * Set to false whenever a connectivity check fails; nothing in this class sets it back to
     * true.
     */
    Boolean internetFlag = true;
    XMLParser parser = new XMLParser();
    /**
     * Replaced as a whole by each finished load rather than edited in place, so it always points
     * at the list of the most recent completed task.
     */
    ArrayList<HashMap<String, String>> recentTranscations = new ArrayList<HashMap<String, String>>();

    /**
     * The layout is passed through ArtActivity's two-argument onCreate, and the annotation
     * silences the lint check that expects a direct super.onCreate(Bundle) call.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_mobile_network);
        initView();
        if(getIntent().getExtras() != null){
            activity = getIntent().getExtras().getString("activity");
        }
        // The first load happens only when connectivity is available; otherwise the list stays
        // without an adapter until a later refresh succeeds.
        if (NetworkConnectivity.checkNow(getApplicationContext())) {
            async_task = new loadRecentTransactions().execute();
        } else {
            internetFlag = false;
            NativeUtils.callNoInternetActivity(this);
        }
    }

    private void initView() {
        img_airtel = findViewById(R.id.img_airtel);
        img_vodafone = findViewById(R.id.img_vodafone);
        img_bsnl = findViewById(R.id.img_bsnl);
        img_docomo = findViewById(R.id.img_docomo);
        img_idea = findViewById(R.id.img_idea);
        img_jio = findViewById(R.id.img_jio);
        rv_recent_transactions = findViewById(R.id.rv_recent_transactions);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        rv_recent_transactions.setLayoutManager(llm);
        srl_recent_transaction = findViewById(R.id.srl_recent_transaction);
        srl_recent_transaction.setEnabled(true);
        srl_recent_transaction.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The spinner is cleared at once, so the reload below runs with no refresh
                        // indicator showing.
                        srl_recent_transaction.setRefreshing(false);
                        if (NetworkConnectivity.checkNow(getApplicationContext())) {
                            async_task = new loadRecentTransactions().execute();
                        } else {
                            internetFlag = false;
                            NativeUtils.callNoInternetActivity(MobileNetwork.this);
                        }
                    }
                }
        );
        // Each operator image sends a fixed "operator" string, with BSNL and JIO in upper case and
        // the rest in lower case, together with the incoming "activity" value. The receiving
        // screen gets these strings exactly as written.
        img_airtel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MobileNetwork.this, RechargeActivity.class);
                intent.putExtra("operator", "airtel");
                intent.putExtra("activity",activity);
                startActivity(intent);
            }
        });
        img_vodafone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MobileNetwork.this, RechargeActivity.class);
                intent.putExtra("operator", "vodafone");
                intent.putExtra("activity",activity);
                startActivity(intent);
            }
        });
        img_bsnl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MobileNetwork.this, RechargeActivity.class);
                intent.putExtra("operator", "BSNL");
                intent.putExtra("activity",activity);
                startActivity(intent);
            }
        });
        img_docomo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MobileNetwork.this, RechargeActivity.class);
                intent.putExtra("operator", "docomo");
                intent.putExtra("activity",activity);
                startActivity(intent);
            }
        });
        img_idea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MobileNetwork.this, RechargeActivity.class);
                intent.putExtra("operator", "idea");
                intent.putExtra("activity",activity);
                startActivity(intent);
            }
        });
        img_jio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MobileNetwork.this, RechargeActivity.class);
                intent.putExtra("operator", "JIO");
                intent.putExtra("activity",activity);
                startActivity(intent);
            }
        });
    }


    /**
     * Started with no arguments, so params is empty and every input is read from NativeUtils by
     * key while the request runs.
     */
    private class loadRecentTransactions extends AsyncTask<String, Integer, Boolean> implements DialogInterface.OnCancelListener {
        String response;
        /**
         * Owned by one task run, so overlapping refreshes each fill their own list and the last to
         * finish wins in onPostExecute.
         */
        ArrayList<HashMap<String, String>> loaded = new ArrayList<>();

        @Override
        protected Boolean doInBackground(String... params) {
            PostData postData = new PostData(getApplicationContext());
            try {
                // The query string is built by plain concatenation of stored values, with sType
                // fixed at 0 and sMSP left empty.
                response = postData.postData(
                        NativeUtils.getShdPrefByKey(MobileNetwork.this, "app_domain")
                                + "GPRSService.asmx/DoFetchRecentTransactions?"
                                + "uid=" + NativeUtils.getShdPrefByKey(MobileNetwork.this, "uid")
                                + "&pwd=" + NativeUtils.getShdPrefByKey(MobileNetwork.this, "pwd")
                                + "&RID=" + NativeUtils.getShdPrefByKey(MobileNetwork.this, "rid")
                                + "&sType=0" + "&sMSP=");
                // PostData's result is compared with the literal "failed"; any other text is
                // parsed as XML.
                if (!response.equals("failed")) {
                    Document doc = parser.getDomElement(response);
                    // Each AIR element contributes one map built from its RESULT child text.
                    NodeList nl = doc.getElementsByTagName("AIR");
                    for (int i = 0; i < nl.getLength(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        Element e = (Element) nl.item(i);
                        // Transactions are '#'-separated; row j shows the one keyed by j
                        String[] parts = parser.getValue(e, "RESULT").split("\\#");
                        // For a RESULT of "a#b" the map ends as {"0"="a", "1"="b"}; a RESULT with
                        // no '#' gives a single key "0".
                        for (int j = 0; j < parts.length; j++) {
                            map.put(String.valueOf(j), parts[j]);
                            loaded.add(map);
                        }
                    }
                } else {
                    // On "failed" nothing is added, so loaded stays empty and onPostExecute
                    // installs an empty list.
                    NativeUtils.showToast(
                            MobileNetwork.this,
                            getString(R.string.please_try_again));
                }
            } catch (IOException e) {
                // The exception is only logged, and the task still returns true with whatever rows
                // were parsed before it.
                e.printStackTrace();
            }
            // The result is always true, and onPostExecute does not look at it.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            recentTranscations = loaded;
            // A new adapter is created on each load instead of notifying the old one.
            recentTransactionAdapter = new RecentTransactionAdapter(MobileNetwork.this, recentTranscations);
            rv_recent_transactions.setAdapter(recentTransactionAdapter);
        }

        @Override
        public void onCancel(DialogInterface dialog) {

        }

        /**
         * No progress dialog is shown for this load; the list is just replaced when the task
         * finishes.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
