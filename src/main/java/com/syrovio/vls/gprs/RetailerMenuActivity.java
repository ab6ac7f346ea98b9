/*
 * Builds the retailer's home menu, where each tile opens a recharge, bill, report, search or
 * money-transfer screen, and runs four background tasks against the GPRSService web service. Each
 * request uses the app_domain, uid, pwd and rid values kept in shared preferences. initView binds
 * the views and starts the scroller-text fetch, plus the customer-care fetch when no number is
 * stored yet. onCreate then wires the tile listeners and starts the recent-transactions load,
 * which the swipe-to-refresh gesture repeats. Results reach the UI through activity fields that
 * are filled on the worker thread and read in each task's onPostExecute. The customer-care numbers
 * are also written to shared preferences, so they outlive the activity.
 */
package com.syrovio.vls.gprs;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrovio.vls.ArtActivity;
import com.syrovio.vls.R;
import com.syrovio.vls.adapter.RecentTransactionAdapter;
import com.syrovio.vls.interfaces.ArtPermissionChecker;
import com.syrovio.vls.moneytransfer.CustomerBeneficiaryDetailsActivity;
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

/**
 * Relies on ArtActivity's two-argument onCreate to inflate the layout; the tile fields below are
 * plain LinearLayouts used only as click targets.
 */
public class RetailerMenuActivity extends ArtActivity {
    LinearLayout ll_mobile_recharge, ll_dth_recharge, ll_post_paid, ll_electricity, ll_search, ll_money_transfer
            , ll_transaction_list, ll_customer_care, ll_exit;

    /**
     * Holds the task started most recently; each launch overwrites it, so earlier tasks are no
     * longer reachable through this field.
     */
    private AsyncTask<String, Integer, Boolean> async_task;
    private Dialog dialog_Count;
    RecyclerView rv_recent_transactions;

    /**
     * Request code passed to NativeUtils.checkArtCallPermission when the user taps a customer-care
     * number and CALL_PHONE is needed.
     */
    public final int INTENT_GET_PER_RESULT = 111;
    /**
     * Request code passed to the SEND_SMS permission check that initView runs on every creation.
     */
    public final int INTENT_GET_SMS_RESULT = 111;
    RecentTransactionAdapter recentTransactionAdapter;
    Dialog dialog_CustomercareNumber;

    TextView tv_scroller;

    SwipeRefreshLayout srl_recent_transaction;

    /**
     * One parser shared by all four tasks; it turns a response string into a DOM Document and
     * reads child element text by tag name.
     */
    XMLParser parser = new XMLParser();
    /**
     * Receives one NO1/NO2 map per RESULT element from the customer-care response; onPostExecute
     * reads only the entry at index 0.
     */
    ArrayList<HashMap<String, String>> number = new ArrayList<HashMap<String, String>>();
    /**
     * Replaced by a whole new list each time loadRecentTransactions finishes; the adapter is built
     * on whichever list is current at that moment.
     */
    ArrayList<HashMap<String, String>> recentTranscations = new ArrayList<HashMap<String, String>>();


    /**
     * In-memory copies of the fetched numbers; the dialog and the customer-care tile read the
     * shared-preference copies instead.
     */
    String customerCareNumber1 = "";
    String customerCareNumber2 = "";

    /**
     * Written by callScrollerContent on the worker thread and copied into tv_scroller once the
     * task completes; it keeps its previous value when a call fails.
     */
    String scrollerMessage = "";
    /**
     * Count picked in the count dialog: "10", "30" or "50" from a fixed checkbox, or the typed
     * custom text. An empty value means nothing was picked yet. As a field, it keeps its value
     * between dialog openings.
     */
    String count = "";

    /**
     * The layout id goes to ArtActivity's own onCreate overload, which is why the MissingSuperCall
     * lint check is suppressed. initView must run before the listeners below, because each of them
     * uses a view field that initView assigns.
     */
    @Override
    @SuppressLint("MissingSuperCall")
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_retailer_menu);
        initView();
        ll_mobile_recharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(RetailerMenuActivity.this, MobileNetwork.class);
                startActivity(i);
            }
        });
        ll_dth_recharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(RetailerMenuActivity.this, DTHNetwork.class);
                startActivity(i);
            }
        });
        ll_post_paid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Postpaid reuses the MobileNetwork screen; the "activity" extra set to "postpaid"
                // is the only thing that tells it apart from the prepaid tile.
                Intent i = new Intent(RetailerMenuActivity.this, MobileNetwork.class);
                i.putExtra("activity", "postpaid");
                startActivity(i);
            }
        });
        ll_electricity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(RetailerMenuActivity.this, EbMenu.class);
                startActivity(i);
            }
        });
        ll_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(RetailerMenuActivity.this, TransactionStatus.class);
                startActivity(i);
            }
        });
        ll_money_transfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Eligibility is checked on the server before the transfer screen opens; without
                // connectivity the no-internet screen is shown and no request is made.
                if (NetworkConnectivity.checkNow(getApplicationContext())) {
                    async_task = new validateMoneyTransferEligible().execute();
                } else {
                    NativeUtils.callNoInternetActivity(RetailerMenuActivity.this);
                }


            }
        });
        ll_transaction_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(RetailerMenuActivity.this, ReportHomeActivity.class);
                startActivity(i);
            }
        });
        ll_customer_care.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-empty customer_care_number1 serves as proof that the customer-care fetch
                // succeeded; customer_care_number2 is not checked before the dialog opens.
                if (!NativeUtils.getShdPrefByKey(RetailerMenuActivity.this, "customer_care_number1").equals("")) {
                    showCustomerCareListDialog();
                } else {
                    NativeUtils.showToast(RetailerMenuActivity.this, "Please Contract your Distributor");
                }

            }
        });

        ll_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exit goes through the normal back navigation, so it behaves exactly like the
                // hardware back button.
                onBackPressed();
            }
        });

        // A TextView with marquee ellipsizing scrolls its text only while it is selected, so this
        // starts the scroller text moving.
        tv_scroller.setSelected(true);


        // First load of the recent-transaction list; any later reload comes from the swipe-refresh
        // listener set up in initView.
        if (NetworkConnectivity.checkNow(getApplicationContext())) {

            async_task = new loadRecentTransactions().execute();
        } else {
            NativeUtils.callNoInternetActivity(this);
        }

    }


    /**
     * Builds a new title-less, full-width dialog on each tap and fills both number views from
     * shared preferences. Tapping a number runs the CALL_PHONE permission helper and then dials
     * that number directly with ACTION_CALL.
     */
    private void showCustomerCareListDialog() {
        dialog_CustomercareNumber = new Dialog(this);
        dialog_CustomercareNumber.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_CustomercareNumber.setContentView(R.layout.dialog_customer_care_numbers);
        dialog_CustomercareNumber.setTitle("");
        // The window size is set after show(), so the dialog spans the screen width instead of
        // keeping its default width.
        dialog_CustomercareNumber.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog_CustomercareNumber.show();

        final TextView tv_customer_care_number1 = dialog_CustomercareNumber.findViewById(R.id.tv_customer_care_number1);
        final TextView tv_customer_care_number2 = dialog_CustomercareNumber.findViewById(R.id.tv_customer_care_number2);

        if (NativeUtils.getShdPrefByKey(this, "customer_care_number1") != "") {
            tv_customer_care_number1.setText(NativeUtils.getShdPrefByKey(this, "customer_care_number1"));
        }

        if (NativeUtils.getShdPrefByKey(this, "customer_care_number2") != "") {
            tv_customer_care_number2.setText(NativeUtils.getShdPrefByKey(this, "customer_care_number2"));
        }


        tv_customer_care_number1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onPermissionSuccess runs once the helper reports the permission as satisfied;
                // the number is read from preferences again at tap time, not from the TextView.
                NativeUtils.checkArtCallPermission(RetailerMenuActivity.this, INTENT_GET_PER_RESULT, new ArtPermissionChecker() {
                    @Override
                    public void onPermissionSuccess() {
                        // checkSelfPermission is checked again because starting ACTION_CALL
                        // without CALL_PHONE throws a SecurityException; returning early here
                        // simply does nothing.
                        if (ActivityCompat.checkSelfPermission(RetailerMenuActivity.this,
                                Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        } else {
                            if (!NativeUtils.getShdPrefByKey(RetailerMenuActivity.this, "customer_care_number1").equals("")) {
                                Intent callIntent = new Intent(Intent.ACTION_CALL);
                                // A stored value such as 12345 becomes the URI tel:12345, which
                                // ACTION_CALL dials at once, with no dialer confirmation screen.
                                callIntent.setData(Uri.parse("tel:" + NativeUtils.getShdPrefByKey(RetailerMenuActivity.this, "customer_care_number1")));
                                startActivity(callIntent);
                            }
                        }
                    }
                });

            }
        });

        // Same flow as the first number, but keyed on customer_care_number2 in both the check and
        // the dial URI.
        tv_customer_care_number2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NativeUtils.checkArtCallPermission(RetailerMenuActivity.this, INTENT_GET_PER_RESULT, new ArtPermissionChecker() {
                    @Override
                    public void onPermissionSuccess() {
                        if (ActivityCompat.checkSelfPermission(RetailerMenuActivity.this,
                                Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        } else {
                            if (!NativeUtils.getShdPrefByKey(RetailerMenuActivity.this, "customer_care_number2").equals("")) {
                                Intent callIntent = new Intent(Intent.ACTION_CALL);
                                callIntent.setData(Uri.parse("tel:" + NativeUtils.getShdPrefByKey(RetailerMenuActivity.this, "customer_care_number2")));
                                startActivity(callIntent);
                            }
                        }
                    }
                });

            }
        });

    }

    /**
     * Binds every view field and then starts the startup network work, so it must run before any
     * code that touches these views or listeners.
     */
    private void initView() {
        ll_mobile_recharge = findViewById(R.id.ll_mobile_recharge);
        ll_dth_recharge = findViewById(R.id.ll_dth_recharge);
        ll_post_paid = findViewById(R.id.ll_post_paid);
        ll_electricity = findViewById(R.id.ll_electricity);
        ll_search = findViewById(R.id.ll_search);
        ll_money_transfer = findViewById(R.id.ll_money_transfer);
        ll_transaction_list = findViewById(R.id.ll_transaction_list);
        ll_customer_care = findViewById(R.id.ll_customer_care);
        ll_exit = findViewById(R.id.ll_exit);
        rv_recent_transactions = findViewById(R.id.rv_recent_transactions);
        // The RecyclerView needs a layout manager before it can lay out any rows; this one gives a
        // vertical list.
        LinearLayoutManager llm = new LinearLayoutManager(this);
        rv_recent_transactions.setLayoutManager(llm);

        tv_scroller = findViewById(R.id.tv_scroller);

        srl_recent_transaction = findViewById(R.id.srl_recent_transaction);
        srl_recent_transaction.setEnabled(true);
        srl_recent_transaction.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh spinner is hidden at once, because loadRecentTransactions shows no
                // progress of its own; the list just swaps when the response arrives.
                srl_recent_transaction.setRefreshing(false);

                if (NetworkConnectivity.checkNow(getApplicationContext())) {
                    async_task = new loadRecentTransactions().execute();
                } else {
                    NativeUtils.callNoInternetActivity(RetailerMenuActivity.this);
                }
            }
        });


        // Asks for SEND_SMS on every creation; on success the callback only writes a log line.
        NativeUtils.checkArtSendSMSPermission(RetailerMenuActivity.this, INTENT_GET_SMS_RESULT, new ArtPermissionChecker() {
            @Override
            public void onPermissionSuccess() {
                NativeUtils.ErrorLog("Permission", "Permission Successed");
            }
        });


        // The customer-care numbers are fetched only while none is stored; after one successful
        // fetch, later starts read them from preferences with no network call.
        if (NativeUtils.getShdPrefByKey(RetailerMenuActivity.this, "customer_care_number1").equals("")) {
            if (NetworkConnectivity.checkNow(getApplicationContext())) {
                async_task = new callCustomerCareNumber().execute();
            } else {
                NativeUtils.callNoInternetActivity(this);
            }
        }

        // The scroller text is fetched on every creation and shows a blocking progress dialog
        // while it runs.
        if (NetworkConnectivity.checkNow(getApplicationContext())) {
            async_task = new callScrollerContent().execute();
        } else {
            NativeUtils.callNoInternetActivity(this);
        }

        // onCreate calls initView before setting its own listener on this tile, so onCreate's
        // listener replaces this one; both run the same connectivity check and task.
        ll_money_transfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (NetworkConnectivity.checkNow(getApplicationContext())) {

                    async_task = new validateMoneyTransferEligible().execute();
                } else {
                    NativeUtils.callNoInternetActivity(RetailerMenuActivity.this);
                }
            }
        });
    }


    /**
     * Lets the user pick one of three fixed counts or type a custom count, then opens GetList with
     * the value in the "Count" extra. Each click handler unchecks the other boxes, so the four
     * checkboxes behave as one exclusive group.
     */
    private void showGetListCountDialog() {
        dialog_Count = new Dialog(this);
        dialog_Count.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_Count.setContentView(R.layout.dialog_count);
        dialog_Count.setTitle("");
        dialog_Count.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog_Count.show();

        final TextView tv_done = dialog_Count.findViewById(R.id.tv_done);
        TextView tv_cancel = dialog_Count.findViewById(R.id.tv_cancel);
        final TextView et_count = dialog_Count.findViewById(R.id.et_count);

        final CheckBox cb_ten = dialog_Count.findViewById(R.id.cb_ten);
        final CheckBox cb_thirty = dialog_Count.findViewById(R.id.cb_thirty);
        final CheckBox cb_fifty = dialog_Count.findViewById(R.id.cb_fifty);
        final CheckBox cb_custom = dialog_Count.findViewById(R.id.cb_custom);

        // Checking custom clears the fixed boxes and shows the text field, and unchecking it hides
        // the field again. count is not reset here, so a fixed value picked earlier stays stored.
        cb_custom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
        // Each fixed box clears the others and stores its own value in count; unchecking it leaves
        // count unchanged.
        cb_ten.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cb_ten.isChecked()) {
                    cb_custom.setChecked(false);
                    cb_thirty.setChecked(false);
                    cb_fifty.setChecked(false);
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

        // Dismisses first and then decides. With custom checked, the typed text is sent as the
        // count. Otherwise count must already hold a value, or a toast asks for a selection. For
        // example, ticking 30 and then Done starts GetList with Count "30".
        tv_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_Count.dismiss();
                if (cb_custom.isChecked()) {
                    count = et_count.getText().toString();
                    Intent i = new Intent(RetailerMenuActivity.this, GetList.class);
                    i.putExtra("Count", count);
                    startActivity(i);
                } else {
                    if (!count.equals("")) {
                        Intent i = new Intent(RetailerMenuActivity.this, GetList.class);
                        i.putExtra("Count", count);
                        startActivity(i);
                    } else {
                        Toast.makeText(RetailerMenuActivity.this, "Please Select Count", Toast.LENGTH_SHORT).show();
                    }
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
     * Only calls the default back behaviour, which finishes this activity; the exit tile calls
     * this method too.
     */
    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }


    //Scroller Response
    private class callScrollerContent extends AsyncTask<String, Integer, Boolean> implements DialogInterface.OnCancelListener {
        /**
         * Blocking progress dialog opened in onPreExecute and closed in onPostExecute if it is
         * still showing.
         */
        ProgressDialog dismiss;
        String response;


        /**
         * Posts to the ROV endpoint and keeps the RESULT text of each AIR element. Each pass of
         * the loop overwrites scrollerMessage, so the last element wins. The task always returns
         * true, so onPostExecute takes the same path whether the call succeeded or failed.
         */
        @Override
        protected Boolean doInBackground(String... params) {

            PostData postData = new PostData(RetailerMenuActivity.this.getApplicationContext());
            try {
                response = postData.postData(NativeUtils.getShdPrefByKey(RetailerMenuActivity.this, "app_domain")+"GPRSService.asmx/ROV?uid=" + NativeUtils.getShdPrefByKey(RetailerMenuActivity.this, "uid") + "&pwd=" + NativeUtils.getShdPrefByKey(RetailerMenuActivity.this, "pwd") + "&RID=" + NativeUtils.getShdPrefByKey(RetailerMenuActivity.this, "rid"));
                // A response equal to the string "failed" is treated as a failed call; any other
                // response is parsed as XML.
                if (!response.equals("failed")) {

                    if (dismiss != null) {
                        dismiss.dismiss();
                    }

                    Document doc = parser.getDomElement(response);
                    NodeList nl = doc.getElementsByTagName("AIR");
                    for (int i = 0; i < nl.getLength(); i++) {
                        Element e = (Element) nl.item(i);
                        scrollerMessage = parser.getValue(e, "RESULT");
                    }

                } else {
                    NativeUtils.showToast(RetailerMenuActivity.this, getString(R.string.please_try_again));
                }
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
            // Shows whatever scrollerMessage holds: the new text after a successful call, or the
            // previous text (empty on first load) when the call failed.
            tv_scroller.setText(scrollerMessage);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dismiss = ArtProgressDialog.show(RetailerMenuActivity.this, false);
        }

        @Override
        public void onCancel(DialogInterface dialog) {

        }
    }

    //Customer Care
    private class callCustomerCareNumber extends AsyncTask<String, Integer, Boolean> implements DialogInterface.OnCancelListener {
        /**
         * Progress dialog shown while the customer-care numbers are fetched.
         */
        ProgressDialog dismiss;
        String response;


        /**
         * Turns each RESULT element into a map with keys NO1 and NO2 and appends it to the shared
         * number list. The list is never cleared here, so a second run adds its entries after the
         * earlier ones.
         */
        @Override
        protected Boolean doInBackground(String... params) {

            PostData postData = new PostData(RetailerMenuActivity.this.getApplicationContext());
            try {
                response = postData.postData(NativeUtils.getShdPrefByKey(RetailerMenuActivity.this, "app_domain")+"GPRSService.asmx/DoFecthCustomerCareNos?uid=" + NativeUtils.getShdPrefByKey(RetailerMenuActivity.this, "uid") + "&pwd=" + NativeUtils.getShdPrefByKey(RetailerMenuActivity.this, "pwd") + "&RID=" + NativeUtils.getShdPrefByKey(RetailerMenuActivity.this, "rid"));
                if (!response.equals("failed")) {

                    if (dismiss != null) {
                        dismiss.dismiss();
                    }

                    Document doc = parser.getDomElement(response);
                    NodeList nl = doc.getElementsByTagName("RESULT");
                    for (int i = 0; i < nl.getLength(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        Element e = (Element) nl.item(i);
                        map.put("NO1", parser.getValue(e, "NO1"));
                        map.put("NO2", parser.getValue(e, "NO2"));
                        number.add(map);
                    }

                } else {
                    NativeUtils.showToast(RetailerMenuActivity.this, getString(R.string.please_try_again));
                }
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
            // Nothing was fetched (request failed or empty result)
            if (number.isEmpty()) {
                return;
            }
            // Only the first RESULT entry is used. Saving both numbers to shared preferences is
            // what enables the customer-care tile and stops initView from fetching them again on
            // later starts.
            customerCareNumber1 = number.get(0).get("NO1");
            customerCareNumber2 = number.get(0).get("NO2");
            NativeUtils.setShdPrefByKey(RetailerMenuActivity.this, "customer_care_number1", customerCareNumber1);
            NativeUtils.setShdPrefByKey(RetailerMenuActivity.this, "customer_care_number2", customerCareNumber2);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dismiss = ArtProgressDialog.show(RetailerMenuActivity.this, false);
        }

        @Override
        public void onCancel(DialogInterface dialog) {

        }
    }

    //Validate MoneyTransferEligible
    private class validateMoneyTransferEligible extends AsyncTask<String, Integer, Boolean> implements DialogInterface.OnCancelListener {
        /**
         * Progress dialog for the eligibility check, opened in onPreExecute.
         */
        ProgressDialog dismiss;
        String response;
        HashMap<String, String> map = new HashMap<String, String>();

        /**
         * Asks the MONEYTRANSFERELIGIBLE endpoint whether this retailer may transfer money. The
         * result is true only when the first AIR element's RESULT equals "TRUE" exactly, so
         * "true", "FALSE", a "failed" response or an IOException all give false.
         */
        @Override
        protected Boolean doInBackground(String... params) {

            PostData postData = new PostData(RetailerMenuActivity.this.getApplicationContext());
            try {
                response = postData.postData(NativeUtils.getShdPrefByKey(RetailerMenuActivity.this, "app_domain")+"GPRSService.asmx/MONEYTRANSFERELIGIBLE?uid=" + NativeUtils.getShdPrefByKey(RetailerMenuActivity.this, "uid") + "&pwd=" + NativeUtils.getShdPrefByKey(RetailerMenuActivity.this, "pwd") + "&RID=" + NativeUtils.getShdPrefByKey(RetailerMenuActivity.this, "rid"));
                NativeUtils.ErrorLog("Response", response);
                if (!response.equals("failed")) {

                    if (dismiss != null) {
                        dismiss.dismiss();
                    }

                    Document doc = parser.getDomElement(response);
                    NodeList nl = doc.getElementsByTagName("AIR");
                    // Only the first AIR element is read; any later ones are ignored.
                    Element e = (Element) nl.item(0);
                    if (parser.getValue(e, "RESULT").equals("TRUE")) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    NativeUtils.showToast(RetailerMenuActivity.this, getString(R.string.please_try_again));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (dismiss.isShowing()) {
                dismiss.dismiss();
            }
            // Boolean.TRUE.equals avoids unboxing a null result. When the retailer is not
            // eligible, nothing is shown and the user stays on the menu.
            if (Boolean.TRUE.equals(aBoolean)) {
                Intent intent = new Intent(RetailerMenuActivity.this, CustomerBeneficiaryDetailsActivity.class);
                startActivity(intent);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dismiss = ArtProgressDialog.show(RetailerMenuActivity.this, false);
        }

        @Override
        public void onCancel(DialogInterface dialog) {

        }
    }

    //To Get recent Transactions
    private class loadRecentTransactions extends AsyncTask<String, Integer, Boolean> implements DialogInterface.OnCancelListener {
        String response;
        /**
         * Filled on the worker thread and handed to the activity only in onPostExecute, so the
         * list on screen is replaced as a whole rather than changed while loading.
         */
        ArrayList<HashMap<String, String>> loaded = new ArrayList<>();


        /**
         * Calls DoFetchRecentTransactions with empty sType and sMSP filters and no progress
         * dialog. Each AIR element's RESULT is a '#'-separated record whose fields go into one map
         * under the keys "0", "1", and so on. For example, RESULT "a#b#c" becomes {0=a, 1=b, 2=c}.
         */
        @Override
        protected Boolean doInBackground(String... params) {

            PostData postData = new PostData(RetailerMenuActivity.this.getApplicationContext());
            try {
                response = postData.postData(NativeUtils.getShdPrefByKey(RetailerMenuActivity.this, "app_domain")+"GPRSService.asmx/DoFetchRecentTransactions?uid=" + NativeUtils.getShdPrefByKey(RetailerMenuActivity.this, "uid") + "&pwd=" + NativeUtils.getShdPrefByKey(RetailerMenuActivity.this, "pwd") + "&RID=" + NativeUtils.getShdPrefByKey(RetailerMenuActivity.this, "rid") + "&sType=&sMSP=");
                if (!response.equals("failed")) {

                    Document doc = parser.getDomElement(response);
                    NodeList nl = doc.getElementsByTagName("AIR");
                    for (int i = 0; i < nl.getLength(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        Element e = (Element) nl.item(i);
                        // split takes a regular expression, hence the escaped '#'. String.split
                        // drops trailing empty fields, so "a#b##" yields only keys 0 and 1.
                        String[] arr = parser.getValue(e, "RESULT").split("\\#");
                        for (int j = 0; j < arr.length; j++) {
                            map.put(String.valueOf(j), arr[j]);
                            loaded.add(map);
                        }
                    }
                } else {
                    NativeUtils.showToast(RetailerMenuActivity.this, getString(R.string.please_try_again));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // After a failed call, loaded is empty, so the list shows no rows. A new adapter is
            // built each time instead of updating the old one.
            recentTranscations = loaded;
            recentTransactionAdapter = new RecentTransactionAdapter(RetailerMenuActivity.this, recentTranscations);
            rv_recent_transactions.setAdapter(recentTransactionAdapter);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public void onCancel(DialogInterface dialog) {

        }
    }
}
