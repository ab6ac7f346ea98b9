/*
 * Lets a user find a past transaction and file a complaint about it. On Continue, the mobile
 * number, amount and picked date are checked in that order, then sent with stored login values to
 * FetchTransactionDetail. Each returned TR row becomes a map in transactionReportItems, and that
 * list replaces the search form. Tapping a row opens a dialog that records the row index in
 * postion; its Done button reads the message and starts a BookComplaint request built from that
 * row. The fields date, mobileNumber, amount, message and postion carry values from the UI thread
 * into the background tasks, so each must be set before its task starts.
 */
package com.syrovio.vls.gprs;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrovio.vls.ArtActivity;
import com.syrovio.vls.FailDialog;
import com.syrovio.vls.R;
import com.syrovio.vls.SuccessDialog;
import com.syrovio.vls.adapter.BookingCompliantListAdapter;
import com.syrovio.vls.interfaces.OnItemRecycleClickListener;
import com.syrovio.vls.utils.ArtProgressDialog;
import com.syrovio.vls.utils.NativeUtils;
import com.syrovio.vls.utils.NetworkConnectivity;
import com.syrovio.vls.utils.PostData;
import com.syrovio.vls.utils.XMLParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BookingCompliants extends ArtActivity {
    EditText et_mobile_number, et_amount;
    TextView tv_date, tv_continue;
    DatePickerDialog datePickerDialog;
    LinearLayout ll_parent, ll_list;
    RecyclerView rv_compliants_list;
    private Dialog dialog_Booking_Compliants;
    BookingCompliantListAdapter bookingCompliantListAdapter;
    /**
     * Filled from the inputs on Continue and read by fetchTranctionDetails on its background
     * thread. date is set only by the picker and stays the empty string until one is chosen.
     */
    String mobileNumber = "", amount = "", date = "";
    /**
     * Format for both the date shown in tv_date and the TranDate value sent to the server: day
     * first, with slashes.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
    private AsyncTask<String, Integer, Boolean> async_task;
    XMLParser parser = new XMLParser();
    /**
     * Rows from the transaction search, one map per TR element keyed by tag name. The list
     * adapter, the complaint dialog and the complaint request all index into it by position.
     */
    ArrayList<HashMap<String, String>> transactionReportItems = new ArrayList<HashMap<String, String>>();
    /**
     * message holds the complaint text from the dialog and postion the index of the row the dialog
     * was opened for. callBookCompliants reads both, and result keeps the RESULT text from the
     * complaint reply.
     */
    String message = "";
    int postion;
    int refId;
    String result = "";

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout goes to ArtActivity's two-argument onCreate rather than to setContentView
        // here. initView runs after it because it looks the views up in that layout.
        super.onCreate(savedInstanceState, R.layout.activity_booking_compliants);
        initView();
        // The search form starts visible and is hidden only when a search finishes.
        ll_parent.setVisibility(View.VISIBLE);

        tv_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker();
            }
        });
        tv_continue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Checks run in the order mobile number, amount, date, and only the first failing
                // one is reported. The mobile and amount fields are only tested for being
                // non-empty.
                if (!et_mobile_number.getText().toString().isEmpty()) {
                    if (!et_amount.getText().toString().isEmpty()) {
                        if (!date.isEmpty()) {

                            // Values are copied into fields just before the task starts, because
                            // doInBackground builds the URL from these fields rather than from
                            // task parameters.
                            mobileNumber = et_mobile_number.getText().toString();
                            amount = et_amount.getText().toString();
                            // With no connection no request is made, and the no-internet screen
                            // from NativeUtils opens instead.
                            if (NetworkConnectivity.checkNow(BookingCompliants.this)) {
                                async_task = new fetchTranctionDetails().execute();
                            } else {
                                NativeUtils.callNoInternetActivity(BookingCompliants.this);
                            }
                        } else {
                            Toast.makeText(BookingCompliants.this, "Please Select date", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(BookingCompliants.this, "Please enter Valid Amount", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(BookingCompliants.this, "Please enter Mobile Valid Number", Toast.LENGTH_SHORT).show();
                }

            }
        });

    }

    /**
     * URLEncoder uses form encoding, which turns a space into '+', so each '+' is swapped for %20.
     * A literal '+' in the input was already encoded as %2B and is not touched. For example, "a b"
     * gives "a%20b", and each slash in a dd/MM/yyyy date becomes %2F. String.valueOf turns a null
     * value into the text "null".
     */
    private static String encodeParam(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20");
    }

    protected void initView() {
        et_mobile_number = findViewById(R.id.et_mobile_number);
        et_amount = findViewById(R.id.et_amount);
        tv_date = findViewById(R.id.tv_date);
        tv_continue = findViewById(R.id.tv_continue);
        ll_parent = findViewById(R.id.ll_parent);
        ll_list = findViewById(R.id.ll_list);
        rv_compliants_list = findViewById(R.id.rv_compliants_list);
        // A vertical LinearLayoutManager is set once here; the adapter is attached later, when the
        // search returns rows.
        LinearLayoutManager llm = new LinearLayoutManager(this);
        rv_compliants_list.setLayoutManager(llm);

    }

    /**
     * Builds and shows the complaint dialog for one row of transactionReportItems. It records
     * position in postion, which callBookCompliants later reads to pick that row's fields, so the
     * position must still match the list when Done is pressed.
     */
    private void callAlertDialog(final int position) {
        // custom dialog
        dialog_Booking_Compliants = new Dialog(BookingCompliants.this);
        // The no-title feature has to be requested before setContentView.
        dialog_Booking_Compliants.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_Booking_Compliants.setContentView(R.layout.dialog_booking_compliants);
        dialog_Booking_Compliants.setTitle("");
        // The window size is set after show: full width, and as tall as its content.
        dialog_Booking_Compliants.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog_Booking_Compliants.show();
        postion = position;
        ImageView img_close = dialog_Booking_Compliants.findViewById(R.id.img_close);

        TextView tv_ref_no = dialog_Booking_Compliants.findViewById(R.id.tv_ref_no);
        TextView tv_mobile_number = dialog_Booking_Compliants.findViewById(R.id.tv_mobile_number);
        TextView tv_network = dialog_Booking_Compliants.findViewById(R.id.tv_network);
        TextView tv_amount = dialog_Booking_Compliants.findViewById(R.id.tv_amount);
        TextView tv_cancel = dialog_Booking_Compliants.findViewById(R.id.tv_cancel);
        TextView tv_done = dialog_Booking_Compliants.findViewById(R.id.tv_done);
        final EditText et_compliant_message = dialog_Booking_Compliants.findViewById(R.id.et_compliant_message);
        tv_ref_no.setText(transactionReportItems.get(position).get("REFNO"));
        // Integer.parseInt throws NumberFormatException if REFNO is null or not a whole number,
        // before any listener below is attached.
        refId = Integer.parseInt(transactionReportItems.get(position).get("REFNO"));
        tv_mobile_number.setText(transactionReportItems.get(position).get("MOBILENO"));
        tv_network.setText(transactionReportItems.get(position).get("MSP"));
        tv_amount.setText(transactionReportItems.get(position).get("AMOUNT"));

        // Close and Cancel only dismiss the dialog; postion keeps the value set above.
        img_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_Booking_Compliants.dismiss();
            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_Booking_Compliants.dismiss();
            }
        });
        tv_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is read before dismiss, and the dialog closes even when the text is
                // empty, so an empty message means reopening the row.
                message = et_compliant_message.getText().toString();
                dialog_Booking_Compliants.dismiss();
                if (message.length() != 0) {
                    // A non-empty message with a connection starts callBookCompliants. Without a
                    // connection the no-internet screen opens and the text stays only in the
                    // message field.
                    if (NetworkConnectivity.checkNow(getApplicationContext())) {
                        async_task = new callBookCompliants().execute();
                    } else {
                        NativeUtils.callNoInternetActivity(BookingCompliants.this);
                    }
                } else {
                    Toast.makeText(BookingCompliants.this, "Please Enter Message", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Opens a date picker preset to today. The chosen day, month and year are set on a Calendar
     * that still holds the current time of day. Only the date part is formatted through sdf, so a
     * pick yields a dd/MM/yyyy string, stored in date and shown in tv_date.
     */
    private void showDatePicker() {
        final Calendar newCalendar = Calendar.getInstance();
        datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                newDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // monthOfYear is zero-based like Calendar.MONTH, so it is set unchanged; the
                // preset below passes Calendar.MONTH to the picker the same way.
                newDate.set(Calendar.MONTH, monthOfYear);
                newDate.set(Calendar.YEAR, year);
                date = sdf.format(newDate.getTime());
                tv_date.setText(sdf.format(newDate.getTime()));
            }
        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    /**
     * Runs the transaction search. onPreExecute shows the progress dialog, doInBackground fetches
     * the reply and parses it into transactionReportItems, and onPostExecute switches from the
     * form to the list or to a no-record dialog.
     */
    private class fetchTranctionDetails extends AsyncTask<String, Integer, Boolean> implements DialogInterface.OnCancelListener {

        private ProgressDialog dismiss;
        String response;

        @Override
        protected Boolean doInBackground(String... params) {
            PostData postData = new PostData(getApplicationContext());
            try {

                // The URL joins the stored app_domain, uid, pwd and rid values with the date,
                // mobile number and amount; the mobile number is sent as ReferenceNo. Only the
                // user-entered values pass through encodeParam.
                response = postData.postData(NativeUtils.getShdPrefByKey(BookingCompliants.this, "app_domain")
                        + "GPRSService.asmx/FetchTransactionDetail?uid="
                        + NativeUtils.getShdPrefByKey(BookingCompliants.this, "uid")
                        + "&pwd="
                        + NativeUtils.getShdPrefByKey(BookingCompliants.this, "pwd")
                        + "&rid="
                        + NativeUtils.getShdPrefByKey(BookingCompliants.this, "rid")
                        + "&TranDate=" + encodeParam(date)
                        + "&ReferenceNo=" + encodeParam(mobileNumber)
                        + "&Amount="
                        + encodeParam(amount));
                // A reply equal to "failed" is treated as a failed call; any other text is parsed
                // as XML.
                if (!response.equals("failed")) {
                    if (dismiss != null) {
                        dismiss.dismiss();
                    }

                    org.w3c.dom.Document doc = parser.getDomElement(response);

                    // Each TR element gives one map with the same eight keys. A reply with no TR
                    // elements adds no rows.
                    NodeList nl = doc.getElementsByTagName("TR");
                    for (int i = 0; i < nl.getLength(); i++) {
                        // creating new HashMap
                        HashMap<String, String> map = new HashMap<String, String>();
                        Element e = (Element) nl.item(i);

                        map.put("REFNO", parser.getValue(e, "REFNO"));
                        map.put("DATETIME", parser.getValue(e, "DATETIME"));
                        map.put("MSP", parser.getValue(e, "MSP"));
                        map.put("MOBILENO", parser.getValue(e, "MOBILENO"));
                        map.put("AMOUNT", parser.getValue(e, "AMOUNT"));
                        map.put("STATUS", parser.getValue(e, "STATUS"));
                        map.put("TID", parser.getValue(e, "TID"));
                        map.put("REMARKS", parser.getValue(e, "REMARKS"));

                        // adding HashList to ArrayList
                        transactionReportItems.add(map);
                    }
                } else {
                    NativeUtils.showToast(BookingCompliants.this, getString(R.string.please_try_again));
                }

            } catch (IOException e) {
                // An IOException is only logged. The task still returns true, and onPostExecute
                // runs with whatever rows the list holds.
                e.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // dismiss was created in onPreExecute, so it is non-null here. doInBackground may
            // already have closed it, hence the isShowing check.
            if (dismiss.isShowing()) {
                dismiss.dismiss();
            }
            // The form is hidden and the list area shown for every outcome, the empty case
            // included.
            ll_parent.setVisibility(View.GONE);
            ll_list.setVisibility(View.VISIBLE);
            if (!transactionReportItems.isEmpty()) {
                bookingCompliantListAdapter = new BookingCompliantListAdapter(BookingCompliants.this, transactionReportItems);
                rv_compliants_list.setAdapter(bookingCompliantListAdapter);
                // Tapping a row opens the complaint dialog for that row's position.
                bookingCompliantListAdapter.SetOnItemClickListener(new OnItemRecycleClickListener() {
                    @Override
                    public void onItemClick(View itemView, int position) {
                        callAlertDialog(position);

                    }
                });
            } else {
                // When there are no rows, a single map with a MESSAGE key is added to
                // transactionReportItems and handed to FailDialog.
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("MESSAGE", "No Record Found");
                transactionReportItems.add(map);
                FailDialog failDialog = new FailDialog(BookingCompliants.this, transactionReportItems);
                failDialog.show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dismiss = ArtProgressDialog.show(BookingCompliants.this, false);
        }

        @Override
        public void onCancel(DialogInterface dialogInterface) {

        }
    }

    /**
     * Sends the complaint for the row at postion, with the text in message, and reports the
     * outcome. doInBackground returns true only when the reply's RESULT text contains SUCCESS.
     */
    private class callBookCompliants extends AsyncTask<String, Integer, Boolean> implements DialogInterface.OnCancelListener {

        private ProgressDialog dismiss;
        String response;

        @Override
        protected Boolean doInBackground(String... params) {
            PostData postData = new PostData(getApplicationContext());
            try {

                // The user_type preference is sent as Category. The reference number, mobile
                // number, amount and MSP all come from the selected row, not from the search
                // inputs, and only those row values and the message are encoded.
                response = postData.postData(NativeUtils.getShdPrefByKey(BookingCompliants.this, "app_domain")
                        + "GPRSService.asmx/BookComplaint?uid=" +
                        NativeUtils.getShdPrefByKey(BookingCompliants.this, "uid")
                        + "&pwd="
                        + NativeUtils.getShdPrefByKey(BookingCompliants.this, "pwd")
                        + "&RID="
                        + NativeUtils.getShdPrefByKey(BookingCompliants.this, "rid")
                        + "&Category=" +
                        NativeUtils.getShdPrefByKey(BookingCompliants.this, "user_type")
                        + "&ReferenceNo="
                        + encodeParam(transactionReportItems.get(postion).get("REFNO"))
                        + "&MobileNo=" +
                        encodeParam(transactionReportItems.get(postion).get("MOBILENO"))
                        + "&Amount="
                        + encodeParam(transactionReportItems.get(postion).get("AMOUNT"))
                        + "&MSP="
                        + encodeParam(transactionReportItems.get(postion).get("MSP"))
                        + "&ComplaintContent=" + encodeParam(message));

                if (!response.equals("failed")) {
                    if (dismiss != null) {
                        dismiss.dismiss();
                    }

                    org.w3c.dom.Document doc = parser.getDomElement(response);

                    // Only the first RESULT element is used.
                    NodeList nl = doc.getElementsByTagName("RESULT");
                    Element e = (Element) nl.item(0);

                    result = parser.getValue(e, "RESULT");

                    // Any RESULT value containing SUCCESS counts as success: "SUCCESS" returns
                    // true, and "FAILED" returns false.
                    if (result.contains("SUCCESS")) {
                        return true;
                    } else {
                        return false;
                    }

                } else {
                    NativeUtils.showToast(BookingCompliants.this, getString(R.string.please_try_again));
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached on a "failed" reply or an IOException; both end as false, like a reply
            // without SUCCESS.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (dismiss.isShowing()) {
                dismiss.dismiss();
            }
            // date is cleared on every outcome, so another search needs a new date pick even
            // though tv_date still shows the old one.
            date = "";
            // Every false result gives the same retry toast, whether the server refused the
            // complaint or the call failed.
            if (!aBoolean) {
                NativeUtils.showToast(BookingCompliants.this, getString(R.string.please_try_again));
                return;
            }
            // On success, a one-entry list with a RESULT key is built for SuccessDialog;
            // transactionReportItems is left as it is.
            ArrayList<HashMap<String, String>> menuItems = new ArrayList<HashMap<String, String>>();
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("RESULT", "You Successfully Booked!");
            menuItems.add(map);
            SuccessDialog successDialog = new SuccessDialog(BookingCompliants.this, menuItems);
            successDialog.show();

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dismiss = ArtProgressDialog.show(BookingCompliants.this, false);
        }

        @Override
        public void onCancel(DialogInterface dialogInterface) {

        }
    }
}
