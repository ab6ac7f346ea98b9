/*
 * Distributor home screen with menu tiles that each open another distributor activity, a scrolling
 * message line, and a pull-to-refresh list of recent transfers. initView wires the tiles, then
 * starts two background tasks, loadRecentTransactions and callScrollerContent, each only when
 * NetworkConnectivity reports a connection. Both tasks send the stored domain, uid, pwd and rid to
 * the GPRS web service and read AIR elements from the XML reply. One task fills the RecyclerView
 * through a fresh RecentTransactionAdapter; the other sets the scroller text. Two dialog builders,
 * one for choosing a transaction count and one for showing balanceMessage, keep their state in the
 * count and balanceMessage fields.
 */
package com.syrovio.vls.gprs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrovio.vls.ArtActivity;
import com.syrovio.vls.R;
import com.syrovio.vls.adapter.RecentTransactionAdapter;
import com.syrovio.vls.distributor.AccountCreation;
import com.syrovio.vls.distributor.DisTransactionListActivity;
import com.syrovio.vls.distributor.DistributorTransferList;
import com.syrovio.vls.distributor.OutstandingList;
import com.syrovio.vls.distributor.PaymentCollection;
import com.syrovio.vls.distributor.PaymentCollectionList;
import com.syrovio.vls.distributor.PaymentTransfer;
import com.syrovio.vls.distributor.RetailerListactivity;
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

public class DistributorMenu extends ArtActivity {
    LinearLayout ll_transfer, ll_transaction_list, ll_outstanding_report, ll_payment_collection, ll_retailer_list,
            ll_transfer_list, ll_retailer_creation, ll_collection_report, ll_exit;
    XMLParser parser = new XMLParser();
    RecentTransactionAdapter recentTransactionAdapter;
    /**
     * Replaced as a whole by each completed load rather than appended to, so the adapter always
     * sees only the latest response.
     */
    ArrayList<HashMap<String, String>> recentTranscations = new ArrayList<HashMap<String, String>>();
    String balanceMessage = "";
    /**
     * Written on the background thread by callScrollerContent and shown in tv_scroller from its
     * onPostExecute.
     */
    String scrollerMessage = "";
    /**
     * Holds "10", "30" or "50" from a preset box, or the typed custom text. An empty value means
     * no count has been chosen yet.
     */
    String count = "";
    private Dialog dialog_Count;
    private Dialog balance_alert;
    /**
     * Keeps only the most recently started task; each new start overwrites the previous reference.
     */
    private AsyncTask<String, Integer, Boolean> async_task;
    RecyclerView rv_recent_transfer_list;
    TextView tv_scroller;
    SwipeRefreshLayout srl_recent_transaction;

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_distributor_menu);
        initView();

    }

    private void initView() {
        ll_transfer = findViewById(R.id.ll_transfer);
        ll_transaction_list = findViewById(R.id.ll_transaction_list);
        ll_outstanding_report = findViewById(R.id.ll_outstanding_report);
        ll_payment_collection = findViewById(R.id.ll_payment_collection);
        ll_collection_report = findViewById(R.id.ll_collection_report);
        ll_retailer_list = findViewById(R.id.ll_retailer_list);
        ll_transfer_list = findViewById(R.id.ll_transfer_list);
        ll_retailer_creation = findViewById(R.id.ll_retailer_creation);
        ll_exit = findViewById(R.id.ll_exit);
        rv_recent_transfer_list = findViewById(R.id.rv_recent_transfer_list);
        tv_scroller = findViewById(R.id.tv_scroller);
        srl_recent_transaction = findViewById(R.id.srl_recent_transaction);
        srl_recent_transaction.setEnabled(true);
        srl_recent_transaction.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is hidden at once and is not tied to the task finishing; the list
                // changes later, when onPostExecute swaps the adapter.
                srl_recent_transaction.setRefreshing(false);
                if (NetworkConnectivity.checkNow(getApplicationContext())) {
                    // A new task object is needed for each refresh, because an AsyncTask instance
                    // can be executed only once.
                    async_task = new loadRecentTransactions().execute();
                } else {
                    NativeUtils.callNoInternetActivity(DistributorMenu.this);
                }
            }
        });
        // With default settings, LinearLayoutManager lays the recent transfers out as a vertical
        // list.
        LinearLayoutManager llm = new LinearLayoutManager(this);
        rv_recent_transfer_list.setLayoutManager(llm);
        // A TextView marquee only animates while the view is selected, so selecting it lets the
        // scroller line move.
        tv_scroller.setSelected(true);
        ll_transaction_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DistributorMenu.this, DisTransactionListActivity.class);
                // Opens the transaction list directly with a fixed count of 900, passed as an int
                // extra.
                intent.putExtra("Count", 900);
                startActivity(intent);
            }
        });

        ll_outstanding_report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DistributorMenu.this, OutstandingList.class);
                startActivity(intent);
            }
        });

        ll_retailer_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DistributorMenu.this, RetailerListactivity.class);
                startActivity(intent);
            }
        });

        ll_transfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DistributorMenu.this, PaymentTransfer.class);
                startActivity(intent);
            }
        });
        ll_payment_collection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DistributorMenu.this, PaymentCollection.class);
                startActivity(intent);
            }
        });

        ll_collection_report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DistributorMenu.this, PaymentCollection.class);
                startActivity(intent);
            }
        });

        // A view keeps one click listener, so this one replaces the listener set just above; the
        // tile opens PaymentCollectionList.
        ll_collection_report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DistributorMenu.this, PaymentCollectionList.class);
                startActivity(intent);
            }
        });

        ll_transfer_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DistributorMenu.this, DistributorTransferList.class);
                startActivity(intent);
            }
        });

        ll_retailer_creation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DistributorMenu.this, AccountCreation.class);
                startActivity(intent);
            }
        });

        // execute() uses AsyncTask's default serial executor, so the scroller request starts only
        // after the recent-transfer task has finished.
        if (NetworkConnectivity.checkNow(getApplicationContext())) {
            async_task = new loadRecentTransactions().execute();
        } else {
            NativeUtils.callNoInternetActivity(this);
        }
        if (NetworkConnectivity.checkNow(getApplicationContext())) {
            async_task = new callScrollerContent().execute();
        } else {
            NativeUtils.callNoInternetActivity(this);
        }
        ll_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


    }


    /**
     * Fills a local list in the background and hands it to the RecyclerView only in onPostExecute,
     * on the UI thread. This task shows no progress dialog.
     */
    private class loadRecentTransactions extends AsyncTask<String, Integer, Boolean> implements DialogInterface.OnCancelListener {
        String response;
        ArrayList<HashMap<String, String>> loaded = new ArrayList<>();

        @Override
        protected Boolean doInBackground(String... params) {
            PostData postData = new PostData(getApplicationContext());
            try {
                response = postData.postData(NativeUtils.getShdPrefByKey(DistributorMenu.this, "app_domain")
                        + "GPRSService.asmx/DoFetchRecentTransfers?uid="
                        + NativeUtils.getShdPrefByKey(DistributorMenu.this, "uid")
                        + "&pwd=" + NativeUtils.getShdPrefByKey(DistributorMenu.this, "pwd")
                        + "&RID=" + NativeUtils.getShdPrefByKey(DistributorMenu.this, "rid"));

                if (!response.equals("failed")) {

                    Document itemRoot = parser.getDomElement(response);
                    NodeList itemsList = itemRoot.getElementsByTagName("AIR");

                    for (int i = 0; i < itemsList.getLength(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        Element e = (Element) itemsList.item(i);
                        // Each RESULT holds '#'-separated transfers; row j shows the one stored under j
                        String splitValue[] = parser.getValue(e, "RESULT").split("\\#");
                        // The same map is added once per part. For a RESULT of "a#b#c", loaded
                        // gains three references to one map holding 0=a, 1=b and 2=c. The next AIR
                        // element starts a new map.
                        for (int j = 0; j < splitValue.length; j++) {
                            map.put(String.valueOf(j), splitValue[j]);
                            loaded.add(map);
                        }
                    }


                } else {
                    NativeUtils.showToast(DistributorMenu.this, getString(R.string.please_try_again));
                }


            } catch (IOException e) {
                e.printStackTrace();
            }
            // Returns true whether the request failed or not, so onPostExecute always swaps in
            // loaded, which may be empty.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            // A new adapter is built on every load instead of notifying the old one of changes.
            recentTranscations = loaded;
            recentTransactionAdapter = new RecentTransactionAdapter(DistributorMenu.this, recentTranscations);
            rv_recent_transfer_list.setAdapter(recentTransactionAdapter);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public void onCancel(DialogInterface dialog) {

        }
    }


    /**
     * Shows a dialog where four check boxes act as one choice: checking any box unchecks the other
     * three. Only the custom box shows the et_count field. Preset boxes write count when checked;
     * the custom value is read only when Done is pressed.
     */
    private void showCountDialog() {
        dialog_Count = new Dialog(this);

        dialog_Count.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog_Count.setContentView(R.layout.dialog_count);
        dialog_Count.setTitle("");
        dialog_Count.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog_Count.show();
        TextView tv_done = dialog_Count.findViewById(R.id.tv_done);
        TextView tv_cancel = dialog_Count.findViewById(R.id.tv_cancel);
        final TextView et_count = dialog_Count.findViewById(R.id.et_count);
        final CheckBox cb_ten = dialog_Count.findViewById(R.id.cb_ten);
        final CheckBox cb_thirty = dialog_Count.findViewById(R.id.cb_thirty);
        final CheckBox cb_fifty = dialog_Count.findViewById(R.id.cb_fifty);
        final CheckBox cb_custom = dialog_Count.findViewById(R.id.cb_custom);
        cb_custom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checking custom hides nothing but clears the presets and reveals et_count.
                // Unchecking it hides the field again.
                if (cb_custom.isChecked()) {
                    cb_ten.setChecked(false);
                    cb_thirty.setChecked(false);
                    cb_fifty.setChecked(false);
                    et_count.setVisibility(View.VISIBLE);
                } else {
                    cb_custom.setChecked(false);
                    et_count.setVisibility(View.GONE);
                }

            }
        });
        cb_ten.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cb_ten.isChecked()) {
                    cb_custom.setChecked(false);
                    cb_thirty.setChecked(false);
                    cb_fifty.setChecked(false);

                    // Unchecking a preset later leaves count at this value.
                    count = "10";
                } else {
                    cb_ten.setChecked(false);
                }

            }
        });
        cb_thirty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cb_thirty.isChecked()) {
                    cb_custom.setChecked(false);
                    cb_ten.setChecked(false);
                    cb_fifty.setChecked(false);
                    count = "30";
                } else {
                    cb_thirty.setChecked(false);
                }
            }
        });
        cb_fifty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cb_fifty.isChecked()) {
                    cb_custom.setChecked(false);
                    cb_ten.setChecked(false);
                    cb_thirty.setChecked(false);
                    count = "50";
                } else {
                    cb_fifty.setChecked(false);
                }
            }
        });

        // The dialog closes before the choice is used. A checked custom box sends the typed text
        // as count. Otherwise a preset must have set count, or a toast asks for one. Both paths
        // pass Count as a String extra.
        tv_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_Count.dismiss();
                if (cb_custom.isChecked()) {
                    count = et_count.getText().toString();
                    Intent intent = new Intent(DistributorMenu.this, DisTransactionListActivity.class);
                    intent.putExtra("Count", count);
                    startActivity(intent);
                } else {
                    if (!count.equals("")) {
                        Intent intent = new Intent(DistributorMenu.this, DisTransactionListActivity.class);
                        intent.putExtra("Count", count);
                        startActivity(intent);
                    } else
                        Toast.makeText(DistributorMenu.this, "Please Select Count", Toast.LENGTH_SHORT).show();
                }


            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_Count.dismiss();
            }
        });


    }


    /**
     * Fetches the ROV message for tv_scroller behind a progress dialog opened in onPreExecute and
     * closed in onPostExecute.
     */
    private class callScrollerContent extends AsyncTask<String, Integer, Boolean> implements DialogInterface.OnCancelListener {
        ProgressDialog dismiss;

        String response;

        @Override
        protected Boolean doInBackground(String... params) {
            PostData postData = new PostData(getApplicationContext());
            try {
                response = postData.postData(NativeUtils.getShdPrefByKey(DistributorMenu.this, "app_domain")
                        + "GPRSService.asmx/ROV?uid="
                        + NativeUtils.getShdPrefByKey(DistributorMenu.this, "uid")
                        + "&pwd=" + NativeUtils.getShdPrefByKey(DistributorMenu.this, "pwd")
                        + "&RID=" + NativeUtils.getShdPrefByKey(DistributorMenu.this, "rid"));

                if (!response.equals("failed")) {
                    if (dismiss != null) {
                        dismiss.dismiss();
                    }


                    Document itemRoot = parser.getDomElement(response);
                    NodeList itemsList = itemRoot.getElementsByTagName("AIR");

                    // Each pass overwrites scrollerMessage, so with several AIR elements only the
                    // last RESULT is shown.
                    for (int i = 0; i < itemsList.getLength(); i++) {
                        Element e = (Element) itemsList.item(i);
                        scrollerMessage = parser.getValue(e, "RESULT");
                    }

                } else
                    NativeUtils.showToast(DistributorMenu.this, getString(R.string.please_try_again));


            } catch (IOException e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (dismiss.isShowing()) {
                dismiss.dismiss();
            }

            // On a "failed" reply or an IOException, scrollerMessage keeps its previous value,
            // which starts as an empty string.
            tv_scroller.setText(scrollerMessage);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dismiss = ArtProgressDialog.show(DistributorMenu.this, false);
        }

        @Override
        public void onCancel(DialogInterface dialog) {

        }
    }

    /**
     * Shows balanceMessage in a full-width, untitled dialog_balance_alert dialog that closes on
     * Done. A null message leaves the layout's own text in place.
     */
    private void callAlertDialog() {
        balance_alert = new Dialog(this);

        balance_alert.requestWindowFeature(Window.FEATURE_NO_TITLE);

        balance_alert.setContentView(R.layout.dialog_balance_alert);
        balance_alert.setTitle("");
        balance_alert.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        balance_alert.show();
        TextView tv_done = balance_alert.findViewById(R.id.tv_done);
        TextView tv_message = balance_alert.findViewById(R.id.tv_message);
        if (balanceMessage != null)
            tv_message.setText(balanceMessage);


        tv_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                balance_alert.dismiss();
            }
        });
    }

    /**
     * Defers to the default back behaviour. The exit tile reaches this through onBackPressed as
     * well.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
