/*
 * Purchase report screen. The user picks a from date and a to date with two date pickers, each
 * formatted as dd/MM/yyyy, then presses Get Status. That runs loadTransactionReport, which shows a
 * progress dialog and sends both dates with stored credentials to the PurchaseReport service. It
 * reads each TR element's DATETIME and AMOUNT into maps in transactionReportItems. Afterwards the
 * date panel is swapped for the results panel and both dates are cleared. The results then appear
 * in the list, or a FailDialog carrying a "No Record Found" message appears when nothing was
 * loaded.
 */
package com.syrovio.vls.gprs;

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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrovio.vls.ArtActivity;
import com.syrovio.vls.FailDialog;
import com.syrovio.vls.R;
import com.syrovio.vls.adapter.PurchaseListAdapter;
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

public class TransactionReport extends ArtActivity {
    TextView tv_from, tv_to_date, tv_get_status;
    RecyclerView rv_transaction_status;
    RelativeLayout rl_date, rl_status;
    PurchaseListAdapter purchaseListAdapter;
    /**
     * Shared by both pickers and by the request, so the dates sent match what the user sees, for
     * example day 5 of March shows as "05/03/" followed by the four-digit year.
     */
    SimpleDateFormat sdf;
    /**
     * Both the from and the to picker are stored in this one field; only the listener differs.
     */
    DatePickerDialog fromDatePickerDialog;
    /**
     * Empty until a date is picked, and cleared again after every completed load.
     */
    String fromDate = "", toDate = "";
    XMLParser parser = new XMLParser();
    /**
     * Each load appends to this list, and this class never clears it before a new request.
     */
    ArrayList<HashMap<String, String>> transactionReportItems = new ArrayList<>();
    private AsyncTask<String, Integer, Boolean> async_task;

    public TransactionReport() {
        this.sdf = new SimpleDateFormat("dd/MM/yyyy");
    }

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_transaction_report);
        initView();
        // The recycler is bound here after initView because initView does not touch it.
        rv_transaction_status = findViewById(R.id.rv_transaction_status);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        rv_transaction_status.setLayoutManager(llm);
    }

    private void initView() {
        tv_from = findViewById(R.id.tv_from);
        tv_to_date = findViewById(R.id.tv_to_date);
        tv_get_status = findViewById(R.id.tv_get_status);
        rl_date = findViewById(R.id.rl_date);
        rl_status = findViewById(R.id.rl_status);

        // The screen opens on the date panel; the status panel is shown only after a load
        // finishes.
        rl_date.setVisibility(View.VISIBLE);
        rl_status.setVisibility(View.GONE);

        tv_get_status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both dates are required before a query. If either is missing, a toast asks for a
                // date and no request is made.
                if (fromDate != "" && toDate != "") {

                    if (NetworkConnectivity.checkNow(TransactionReport.this)) {
                        async_task = new loadTransactionReport().execute();
                    } else {
                        NativeUtils.callNoInternetActivity(TransactionReport.this);
                    }
                } else {
                    Toast.makeText(TransactionReport.this, "Please Select Date", Toast.LENGTH_SHORT).show();
                }

            }
        });

        tv_from.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showFromDatePicker();
            }
        });

        tv_to_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showToDatePicker();
            }
        });
    }

    // method for fromDatePickerDialog.
    private void showFromDatePicker() {
        // The picker opens on today's date, taken from a fresh Calendar.
        Calendar lCal = Calendar.getInstance();
        this.fromDatePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                /* Create Instance of Calendar here for Set Date*/
                Calendar lCalendar = Calendar.getInstance();
                lCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // DatePicker reports the month zero-based, which is what Calendar.MONTH expects,
                // so the value passes straight through; for example, 2 means March and formats as
                // "03".
                lCalendar.set(Calendar.MONTH, monthOfYear);
                lCalendar.set(Calendar.YEAR, year);
                // The from date is not compared with the to date, so any order is sent to the
                // service.
                fromDate = sdf.format(lCalendar.getTime());
                tv_from.setText(sdf.format(lCalendar.getTime()));

            }

        }, lCal.get(Calendar.YEAR), lCal.get(Calendar.MONTH), lCal.get(Calendar.DAY_OF_MONTH));
        this.fromDatePickerDialog.show();
    }

    // method for toDatePickerDialog.
    private void showToDatePicker() {
        Calendar lCal = Calendar.getInstance();

        // The to picker reuses the fromDatePickerDialog field. Only its listener, which writes
        // toDate and tv_to_date, makes it the to picker.
        this.fromDatePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                /* Create Instance of Calendar here for Set Date*/
                Calendar lCalendar = Calendar.getInstance();
                lCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                lCalendar.set(Calendar.MONTH, monthOfYear);
                lCalendar.set(Calendar.YEAR, year);
                tv_to_date.setText(sdf.format(lCalendar.getTime()));
                toDate = sdf.format(lCalendar.getTime());
            }
        }, lCal.get(Calendar.YEAR), lCal.get(Calendar.MONTH), lCal.get(Calendar.DAY_OF_MONTH));

        this.fromDatePickerDialog.show();
    }

    /* For get TransactionReport Services */
    private class loadTransactionReport extends AsyncTask<String, Integer, Boolean>
            implements DialogInterface.OnCancelListener {
        String response;
        /**
         * Set in onPreExecute, so it exists by the time doInBackground and onPostExecute run.
         */
        ProgressDialog dismiss;

        @Override
        protected Boolean doInBackground(String... arg0) {

            PostData pd = new PostData(getApplicationContext());
            try {
                // The dates go to the service in the same dd/MM/yyyy form produced by sdf.
                response = pd.postData(
                        NativeUtils.getShdPrefByKey(TransactionReport.this, "app_domain")
                                + "GPRSService.asmx/PurchaseReport?uid=" + NativeUtils.getShdPrefByKey(TransactionReport.this, "uid")
                                + "&pwd=" + NativeUtils.getShdPrefByKey(TransactionReport.this, "pwd")
                                + "&rid=" + NativeUtils.getShdPrefByKey(TransactionReport.this, "rid")
                                + "&FDate=" + fromDate + "&TDate=" + toDate);

                if (!response.equals("failed")) {
                    // The progress dialog is closed as soon as a non-failed response arrives.
                    // onPostExecute checks isShowing before dismissing, so it is not dismissed
                    // twice.
                    if (dismiss != null) {
                        dismiss.dismiss();
                    }
                    Document doc = parser.getDomElement(response);
                    NodeList nl = doc.getElementsByTagName("TR");
                    for (int i = 0; i < nl.getLength(); i++) {
                        HashMap<String, String> transaction = new HashMap<String, String>();
                        Element e = (Element) nl.item(i);
                        // Each TR element keeps only its DATETIME and AMOUNT child values, read
                        // through parser.getValue.
                        transaction.put("DATETIME", parser.getValue(e, "DATETIME"));
                        transaction.put("AMOUNT", parser.getValue(e, "AMOUNT"));
                        transactionReportItems.add(transaction);
                    }
                } else {
                    // On a "failed" response the list is left as it was, and the retry message is
                    // shown.
                    NativeUtils.showToast(TransactionReport.this, getString(R.string.please_try_again));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean valid) {
            super.onPostExecute(valid);
            // This covers the failed and error paths, where doInBackground did not close the
            // dialog.
            if (dismiss.isShowing()) {
                dismiss.dismiss();
            }
            // The results panel replaces the date panel even when the load failed, so the user
            // sees either the list or the fail dialog.
            rl_date.setVisibility(View.GONE);
            rl_status.setVisibility(View.VISIBLE);
            // Both dates are cleared, so a further query requires the user to pick dates again.
            toDate = "";
            fromDate = "";
            if (!transactionReportItems.isEmpty()) {
                purchaseListAdapter = new PurchaseListAdapter(TransactionReport.this, transactionReportItems);
                rv_transaction_status.setAdapter(purchaseListAdapter);
            } else {
                // An empty result is turned into a one-item list carrying a MESSAGE entry, which
                // FailDialog receives in place of transactions.
                HashMap<String, String> transaction = new HashMap<String, String>();
                transaction.put("MESSAGE", "No Record Found");
                transactionReportItems.add(transaction);
                FailDialog fd = new FailDialog(TransactionReport.this, transactionReportItems);
                fd.show();
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dismiss = ArtProgressDialog.show(TransactionReport.this, false);
        }

        @Override
        public void onCancel(DialogInterface arg0) {
        }
    }

}
