/*
 * Shows a distributor's payment-collection report for a single chosen day. The date picker stores
 * the day as ddMMyyyy in date, and Continue refuses to run until it is set.
 * fetchPaymentCollectionList then posts DisCollectionReport and parses the TR rows into
 * transactionReportItems. Its onPostExecute either swaps the date form for the result list or
 * shows FailDialog with a message. async_task is cancelled in onDestroy.
 */
package com.syrovio.vls.distributor;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrovio.vls.ArtActivity;
import com.syrovio.vls.FailDialog;
import com.syrovio.vls.R;
import com.syrovio.vls.adapter.PaymentCollectionAdapter;
import com.syrovio.vls.utils.ArtProgressDialog;
import com.syrovio.vls.utils.NativeUtils;
import com.syrovio.vls.utils.NetworkConnectivity;
import com.syrovio.vls.utils.PostData;
import com.syrovio.vls.utils.XMLParser;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PaymentCollectionList extends ArtActivity {
    /**
     * ll_parent holds the date form and ll_list the results; a non-empty report hides the first
     * and shows the second.
     */
    LinearLayout ll_parent, ll_list;
    TextView tv_date, tv_continue;
    /**
     * Stays empty until a date is picked, and Continue tests that emptiness before starting a
     * fetch.
     */
    String date = "";
    /**
     * Produces eight digits with no separators, day first, which is the form sent as TDate.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");
    XMLParser parser = new XMLParser();
    RecyclerView rv_payment_collection_list;
    PaymentCollectionAdapter paymentCollectionAdapter;
    DatePickerDialog datePickerDialog;
    ArrayList<HashMap<String, String>> transactionReportItems = new ArrayList<>();
    private AsyncTask<String, Integer, Boolean> async_task;

    /**
     * The layout id is passed to ArtActivity's two-argument onCreate, and the suppression covers
     * the one-argument super.onCreate not being called directly.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_payment_collection_list);

        initView();
    }

    private void initView() {
        tv_date = findViewById(R.id.tv_date);
        tv_continue = findViewById(R.id.tv_continue);
        ll_parent = findViewById(R.id.ll_parent);
        ll_list = findViewById(R.id.ll_list);
        ll_parent.setVisibility(View.VISIBLE);
        rv_payment_collection_list = findViewById(R.id.rv_payment_collection_list);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        rv_payment_collection_list.setLayoutManager(llm);

        tv_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });
        tv_continue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a picked date, no request is made and an error is shown on the date view
                // instead.
                if (!date.equals("")) {
                    if (NetworkConnectivity.checkNow(PaymentCollectionList.this)) {
                        async_task = new fetchPaymentCollectionList().execute();
                    } else {
                        NativeUtils.callNoInternetActivity(PaymentCollectionList.this);
                    }

                } else {
                    tv_date.setError("Please Select Date");
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (async_task != null) {
            async_task.cancel(true);
        }
    }

    private void showDatePicker() {
        // The picker opens on today's date.
        Calendar newCalendar = Calendar.getInstance();
        datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // A fresh Calendar keeps the current time of day, but the ddMMyyyy format drops
                // it. DatePicker's monthOfYear is zero-based like Calendar.MONTH, so it is passed
                // through unchanged.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.YEAR, year);
                // The same formatted string is both sent to the server and shown to the user, so
                // what they see is exactly what is queried.
                date = sdf.format(calendar.getTime());
                tv_date.setText(sdf.format(calendar.getTime()));
            }

        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    private class fetchPaymentCollectionList extends AsyncTask<String, Integer, Boolean> implements DialogInterface.OnCancelListener {
        ProgressDialog dismiss;
        String response;

        @Override
        protected Boolean doInBackground(String... params) {
            PostData postData = new PostData(getApplicationContext());

            try {
                // The report is requested for the logged-in user's rid and the selected TDate.
                response = postData.postData(NativeUtils.getShdPrefByKey(PaymentCollectionList.this, "app_domain") + "GPRSService.asmx/DisCollectionReport?uid=" + NativeUtils.getShdPrefByKey(PaymentCollectionList.this, "uid") + "&pwd=" + NativeUtils.getShdPrefByKey(PaymentCollectionList.this, "pwd") + "&rid=" + NativeUtils.getShdPrefByKey(PaymentCollectionList.this, "rid") + "&TDate=" + date);

                if (!response.equals("failed")) {
                    if (dismiss != null) {
                        dismiss.dismiss();
                    }
                    Document document = parser.getDomElement(response);
                    NodeList nl = document.getElementsByTagName("TR");
                    for (int i = 0; i < nl.getLength(); i++) {
                        HashMap<String, String> map = new HashMap<>();
                        Element e = (Element) nl.item(i);

                        map.put("RETAILERID", parser.getValue(e, "RETAILERID"));
                        map.put("RETAILERNAME", parser.getValue(e, "RETAILERNAME"));
                        map.put("AMOUNT", parser.getValue(e, "AMOUNT"));
                        map.put("PREVOS", parser.getValue(e, "PREVOS"));
                        map.put("CURRENTOS", parser.getValue(e, "CURRENTOS"));

                        // Each TR row becomes its own map with five keys that
                        // PaymentCollectionAdapter reads.
                        transactionReportItems.add(map);
                    }

                }

            } catch (IOException e) {
                e.printStackTrace();
                // false tells onPostExecute to show the "please try again" message instead of "No
                // Record Found".
                return false;
            }


            // A reply that parsed but held no TR rows returns true, so the user sees "No Record
            // Found"; a "failed" reply returns false and leads to the retry message.
            return !response.equals("failed");
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // dismiss is always set by onPreExecute before this runs.
            if (dismiss.isShowing()) {
                dismiss.dismiss();
            }

            if (!transactionReportItems.isEmpty()) {
                ll_parent.setVisibility(View.GONE);
                ll_list.setVisibility(View.VISIBLE);
                paymentCollectionAdapter = new PaymentCollectionAdapter(PaymentCollectionList.this, transactionReportItems);
                rv_payment_collection_list.setAdapter(paymentCollectionAdapter);
            } else {
                // On an empty result, a single MESSAGE map is added to the same list and passed to
                // FailDialog; onPreExecute clears it before the next fetch.
                HashMap<String, String> map = new HashMap<>();
                map.put("MESSAGE", aBoolean ? "No Record Found" : getString(R.string.please_try_again));
                transactionReportItems.add(map);
                FailDialog failDialog = new FailDialog(PaymentCollectionList.this, transactionReportItems);
                failDialog.show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dismiss = ArtProgressDialog.show(PaymentCollectionList.this, false);
            // Clearing before each fetch keeps repeated Continue taps from stacking rows from
            // earlier reports.
            transactionReportItems.clear();
        }

        @Override
        public void onCancel(DialogInterface dialog) {

        }
    }
}
