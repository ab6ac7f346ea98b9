/*
 * Lets the user pick a date on a calendar and a Normal or Special account type. It then fetches a
 * daily report from the GPRS web service and shows the report's first row in a dialog. The
 * calendar listener fills the date field and the radio handler fills the option field. The Done
 * click checks both fields and network access before starting callReport. callReport clears and
 * refills the shared menuItems list on a background thread; its onPostExecute then opens the
 * result dialog, or hands a single message row to FailDialog when nothing came back.
 */
package com.syrovio.vls.gprs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CalendarView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.syrovio.vls.ArtActivity;
import com.syrovio.vls.FailDialog;
import com.syrovio.vls.R;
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

public class DayReport extends ArtActivity {
    CalendarView cv_date;
    TextView tv_done;
    /**
     * Empty until the calendar reports a selection change; then holds the ddMMyyyy text sent as
     * TDate. It is cleared again after each request.
     */
    String date = "";
    /**
     * "0" for Normal and "1" for Special, sent as AcType. It stays empty until a radio button is
     * checked and is never reset afterwards.
     */
    String option = "";
    SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");
    private Dialog dialog_result;
    private AsyncTask<String, Integer, Boolean> async_task;
    TextView tv_date_time, tv_opening_bal, tv_purchase, tv_sales, tv_transfer, tv_closing_bal;
    XMLParser parser = new XMLParser();
    ImageView img_close;
    /**
     * One map per RESULT element of the last response. callReport writes it on a background
     * thread, and the UI reads it only from onPostExecute onward.
     */
    ArrayList<HashMap<String, String>> menuItems = new ArrayList<HashMap<String, String>>();

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_day_report);
        initView();

    }

    private void initView() {
        cv_date = findViewById(R.id.cv_date);
        tv_done = findViewById(R.id.tv_done);

        cv_date.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(@NonNull CalendarView view, int year, int month, int dayOfMonth) {
                Calendar cal = Calendar.getInstance();
                // The order of these sets does not matter, because Calendar recomputes only on
                // getTime. CalendarView's month is zero-based like Calendar.MONTH, so it is used
                // unchanged.
                cal.set(Calendar.DATE, dayOfMonth);
                cal.set(Calendar.MONTH, month);
                cal.set(Calendar.YEAR, year);
                // The pattern gives a two-digit day, a two-digit month and a four-digit year with
                // no separators.
                date = sdf.format(cal.getTime());
            }
        });


        tv_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The date is checked before the account type, so a toast names the first missing
                // input. The connectivity check runs only when both are set.
                if (date != "") {

                    if (option != "") {

                        if (NetworkConnectivity.checkNow(getApplicationContext())) {
                            async_task = new callReport().execute();
                        } else {
                            NativeUtils.callNoInternetActivity(DayReport.this);
                        }

                    } else {
                        Toast.makeText(DayReport.this, "Please Select Normal (or) Special", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(DayReport.this, "Please Select Date", Toast.LENGTH_SHORT).show();
                }


            }
        });


    }


    /**
     * Runs the DailyReport request off the UI thread. dismiss is the progress dialog opened in
     * onPreExecute and closed in onPostExecute.
     */
    private class callReport extends AsyncTask<String, Integer, Boolean> implements DialogInterface.OnCancelListener {
        ProgressDialog dismiss;
        String response;

        @Override
        protected Boolean doInBackground(String... params) {
            PostData postData = new PostData(getApplicationContext());
            // Emptied first so rows from an earlier report cannot reach the result dialog or
            // FailDialog.
            menuItems.clear();
            try {
                // Domain and credentials come from shared preferences; TDate and AcType come from
                // the date and option fields.
                response = postData.postData(NativeUtils.getShdPrefByKey(DayReport.this, "app_domain")
                        + "GPRSService.asmx/DailyReport?uid="
                        + NativeUtils.getShdPrefByKey(DayReport.this, "uid")
                        + "&pwd=" + NativeUtils.getShdPrefByKey(DayReport.this, "pwd")
                        + "&RID=" + NativeUtils.getShdPrefByKey(DayReport.this, "rid")
                        + "&TDate=" + date + "&AcType=" + option);

                // The literal "failed" marks an unsuccessful post; any other text is parsed as
                // XML.
                if (!response.equals("failed")) {
                    if (dismiss != null) {
                        dismiss.dismiss();
                    }

                    Document itemRoot = parser.getDomElement(response);
                    NodeList itemsList = itemRoot.getElementsByTagName("RESULT");

                    // Each RESULT element becomes a map with six keys, copied by name from its
                    // child values.
                    for (int i = 0; i < itemsList.getLength(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        Element e = (Element) itemsList.item(i);
                        map.put("DATETIME", parser.getValue(e, "DATETIME"));
                        map.put("OPENINGBAL", parser.getValue(e, "OPENINGBAL"));
                        map.put("PURCHASE", parser.getValue(e, "PURCHASE"));
                        map.put("SALES", parser.getValue(e, "SALES"));
                        map.put("TRANSFERS", parser.getValue(e, "TRANSFERS"));
                        map.put("CLBAL", parser.getValue(e, "CLBAL"));
                        menuItems.add(map);
                    }
                    NativeUtils.ErrorLog("Value", menuItems.toString());
                } else
                    NativeUtils.showToast(DayReport.this, getString(R.string.please_try_again));

            } catch (IOException e) {
                e.printStackTrace();
            }
            // Returns true even after an IOException. onPostExecute therefore decides by whether
            // menuItems received rows, not by this flag.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (dismiss.isShowing()) {
                dismiss.dismiss();
            }
            // Cleared so the next Done click needs a fresh calendar selection.
            date = "";
            if (!menuItems.isEmpty()) {
                showReportResultDialog();

            } else {
                // With no rows, the list is reused to carry a single MESSAGE entry for FailDialog.
                // The next request clears it.
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("MESSAGE", "No Record Found");
                menuItems.add(map);
                FailDialog alert = new FailDialog(DayReport.this, menuItems);
                alert.show();
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dismiss = ArtProgressDialog.show(DayReport.this, false);
        }

        @Override
        public void onCancel(DialogInterface dialog) {

        }
    }

    /**
     * Builds a full-width, untitled dialog from dialog_get_list and fills its six fields from
     * menuItems' first row only; later rows are not displayed.
     */
    private void showReportResultDialog() {
        dialog_result = new Dialog(this);

        dialog_result.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog_result.setContentView(R.layout.dialog_get_list);
        dialog_result.setTitle("");
        dialog_result.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        dialog_result.show();
        tv_date_time = dialog_result.findViewById(R.id.tv_date_time);
        tv_opening_bal = dialog_result.findViewById(R.id.tv_opening_bal);
        tv_purchase = dialog_result.findViewById(R.id.tv_purchase);
        tv_sales = dialog_result.findViewById(R.id.tv_sales);
        tv_transfer = dialog_result.findViewById(R.id.tv_transfer);
        tv_closing_bal = dialog_result.findViewById(R.id.tv_closing_bal);
        img_close = dialog_result.findViewById(R.id.img_close);
        // The fields are filled only when the first row carries a non-null DATETIME; otherwise
        // they keep their layout text.
        if (!menuItems.isEmpty() && menuItems.get(0).get("DATETIME") != null) {
            tv_date_time.setText(menuItems.get(0).get("DATETIME"));
            tv_opening_bal.setText(menuItems.get(0).get("OPENINGBAL"));
            tv_purchase.setText(menuItems.get(0).get("PURCHASE"));
            tv_sales.setText(menuItems.get(0).get("SALES"));
            tv_transfer.setText(menuItems.get(0).get("TRANSFERS"));
            tv_closing_bal.setText(menuItems.get(0).get("CLBAL"));

        }

        dialog_result.show();

        img_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_result.dismiss();
            }
        });


    }

    /**
     * Only a button that ends up checked changes option. A click on any other view id leaves
     * option as it was.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch (view.getId()) {
            case R.id.radio_normal:
                if (checked)
                    option = "0";
                break;
            case R.id.radio_special:
                if (checked)
                    option = "1";
                break;
        }
    }

}
