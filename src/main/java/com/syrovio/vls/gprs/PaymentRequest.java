/*
 * Form for sending a remote payment request. The user picks a date and a payment mode, picks a
 * bank when the mode is bank transfer, and types an amount and a reference. The done button then
 * checks these in a fixed order and sends them with callPaymentRequest. The form values live in
 * fields shared by the click listeners and the background tasks, which read them while building
 * the request URL. loadBranchList fetches banks into bankList and opens BranchDialog, whose
 * callback sets bankId and the bank label. Both tasks show an ArtProgressDialog in onPreExecute
 * and close it in onPostExecute.
 */
package com.syrovio.vls.gprs;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.syrovio.vls.ArtActivity;
import com.syrovio.vls.R;
import com.syrovio.vls.SuccessDialog;
import com.syrovio.vls.interfaces.BranchDialogInterface;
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

public class PaymentRequest extends ArtActivity {
    TextView tv_date, tv_payment_mode, tv_bank_id, tv_done;
    EditText et_amount, et_reference_number;
    DatePickerDialog datePickerDialog;
    /**
     * Formats the picked date as the string sent in TDate; day 5 with month index 2 becomes
     * "05/03/" followed by the four-digit year.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
    String date = "",amount = "",refNo = "";
    BranchDialog mBranchDialog;
    Dialog paymentMode;
    /**
     * A paymentmode of 5 means no mode has been chosen, and the done handler rejects it; the
     * dialog sets 0 to 3. bankId stays 0 until a bank is picked and is sent as BID with every
     * mode. Choosing another mode after a bank hides the bank field but leaves bankId as it was.
     */
    int paymentmode = 5, bankId = 0;
    private AsyncTask<String, Integer, Boolean> async_task;
    XMLParser parser = new XMLParser();
    /**
     * Filled by loadBranchList, which clears it before parsing; it is cleared again once a bank is
     * chosen.
     */
    ArrayList<HashMap<String, String>> bankList = new ArrayList<HashMap<String, String>>();
    /**
     * The layout goes through ArtActivity's two-argument onCreate, and the annotation silences
     * lint's check for a direct super.onCreate(Bundle) call.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_payment_request);
        initView();
    }

    private void initView() {
        tv_date = findViewById(R.id.tv_date);
        tv_payment_mode = findViewById(R.id.tv_payment_mode);
        tv_bank_id = findViewById(R.id.tv_bank_id);
        tv_done = findViewById(R.id.tv_done);
        et_amount = findViewById(R.id.et_amount);
        et_reference_number = findViewById(R.id.et_reference_number);

        tv_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        tv_payment_mode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPaymentModeDialog();
            }
        });

        // Every tap fetches the bank list again before showing the picker.
        tv_bank_id.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkConnectivity.checkNow(getApplicationContext())) {
                    async_task = new loadBranchList().execute();
                } else {
                    NativeUtils.callNoInternetActivity(PaymentRequest.this);
                }
            }
        });

        tv_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text is read into fields at tap time because callPaymentRequest reads these
                // fields, not the views, when it builds its URL.
                amount = et_amount.getText().toString();
                refNo = et_reference_number.getText().toString();
                // Checks run in the order date, mode, amount, reference; the first one missing
                // shows its toast and nothing is sent.
                if(date != null && !date.isEmpty()){
                   if(paymentmode != 5){
                       if(amount != null && !amount.isEmpty()){
                           if(refNo != null && !refNo.isEmpty()){
                               if (NetworkConnectivity.checkNow(getApplicationContext())) {
                                   async_task = new callPaymentRequest().execute();
                               } else {
                                   NativeUtils.callNoInternetActivity(PaymentRequest.this);
                               }
                           } else {
                               Toast.makeText(PaymentRequest.this, "Please Enter Reference Number", Toast.LENGTH_SHORT).show();
                           }
                       }else{
                           Toast.makeText(PaymentRequest.this, "Please Enter Amount", Toast.LENGTH_SHORT).show();
                       }
                   } else{
                       Toast.makeText(PaymentRequest.this, "Please Select Payment Mode", Toast.LENGTH_SHORT).show();
                   }
                }else{
                    Toast.makeText(PaymentRequest.this, "Please Select Date", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * A new dialog is built on each call and replaces the previous one held in paymentMode.
     */
    private void showPaymentModeDialog() {
        paymentMode = new Dialog(this);
        // The no-title feature must be requested before setContentView, because Android rejects
        // window features once content has been added.
        paymentMode.requestWindowFeature(Window.FEATURE_NO_TITLE);
        paymentMode.setContentView(R.layout.dialog_payemet_mode);
        paymentMode.setTitle("");
        paymentMode.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        paymentMode.show();

        TextView tv_cash, tv_atm_transfer, tv_cmd, tv_bank_transfer;
        tv_cash = paymentMode.findViewById(R.id.tv_cash);
        tv_atm_transfer = paymentMode.findViewById(R.id.tv_atm_transfer);
        tv_cmd = paymentMode.findViewById(R.id.tv_cmd);
        tv_bank_transfer = paymentMode.findViewById(R.id.tv_bank_transfer);

        tv_cash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paymentmode = 0;
                // Only bank transfer shows the bank field; cash, ATM and CDM all hide it.
                tv_bank_id.setVisibility(View.GONE);
                tv_payment_mode.setText(R.string.cash);
                paymentMode.dismiss();
            }
        });

        tv_atm_transfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paymentmode = 1;
                tv_bank_id.setVisibility(View.GONE);
                tv_payment_mode.setText(R.string.atm);
                paymentMode.dismiss();
            }
        });

        tv_cmd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paymentmode = 2;
                tv_bank_id.setVisibility(View.GONE);
                tv_payment_mode.setText(R.string.cdm);
                paymentMode.dismiss();
            }
        });

        tv_bank_transfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paymentmode = 3;
                tv_bank_id.setVisibility(View.VISIBLE);
                tv_payment_mode.setText(R.string.bank_transfer);
                paymentMode.dismiss();
            }
        });
    }

    /**
     * The picker opens on today's date.
     */
    private void showDatePicker() {
        Calendar newCalendar = Calendar.getInstance();
        datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                // Starts from the current instant and overwrites only day, month and year; the
                // time of day stays but the format drops it. DatePicker's monthOfYear and
                // Calendar.MONTH are both zero-based, so they line up.
                Calendar newDate = Calendar.getInstance();
                newDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                newDate.set(Calendar.MONTH, monthOfYear);
                newDate.set(Calendar.YEAR, year);
                date = sdf.format(newDate.getTime());
                tv_date.setText(sdf.format(newDate.getTime()));
            }

        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    private class callPaymentRequest extends AsyncTask<String, Integer, Boolean> implements DialogInterface.OnCancelListener {
        ProgressDialog dismiss;
        String response;
        @Override
        protected Boolean doInBackground(String... params) {
            PostData postData = new PostData(getApplicationContext());
            try {
                // Only the reference number goes through Uri.encode; the amount goes in as typed
                // and the date as formatted, slashes included.
                response = postData.postData(NativeUtils.getShdPrefByKey(PaymentRequest.this, "app_domain") + "GPRSService.asmx/RemotePaymentRequest?"
                        + "uid=" + NativeUtils.getShdPrefByKey(PaymentRequest.this, "uid")
                        + "&pwd=" + NativeUtils.getShdPrefByKey(PaymentRequest.this, "pwd")
                        + "&RID=" + NativeUtils.getShdPrefByKey(PaymentRequest.this, "rid")
                        + "&PMODE=" + paymentmode
                        + "&BID=" + bankId
                        + "&Amount=" + amount
                        + "&ReferenceNo=" + Uri.encode(refNo)
                        + "&TDate=" + date);
                if (!response.equals("failed")) {
                    if (dismiss != null) {
                        dismiss.dismiss();
                    }
                    Document doc = parser.getDomElement(response);
                    // The loop returns on its first pass, so the first RESULT element alone
                    // decides the outcome. It succeeds only when that element's RESULT text
                    // contains "SUCCESS", matched case-sensitively.
                    NodeList nl = doc.getElementsByTagName("RESULT");
                    for (int i = 0; i < nl.getLength(); i++) {
                        Element e = (Element) nl.item(i);
                        String result = parser.getValue(e, "RESULT");
                        if(result.contains("SUCCESS")){
                            return true;
                        }else{
                            return false;
                        }
                    }
                } else {
                    NativeUtils.showToast(PaymentRequest.this, getString(R.string.please_try_again));
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            // Reached when the reply was "failed" or held no RESULT elements, so both cases count
            // as a failed request.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // dismiss was set in onPreExecute, which runs before this on the UI thread.
            if (dismiss.isShowing()) {
                dismiss.dismiss();
            }
            // A false result shows the retry toast and stops, so the success dialog appears only
            // for a true result.
            if (!aBoolean) {
                NativeUtils.showToast(PaymentRequest.this, getString(R.string.please_try_again));
                return;
            }
            // SuccessDialog is given a one-row list whose RESULT entry is a fixed confirmation
            // message, not the server's text.
            ArrayList<HashMap<String, String>> menuItems = new ArrayList<HashMap<String,String>>();
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("RESULT", "You Successfully Booked!");
            menuItems.add(map);
            SuccessDialog successDialog = new SuccessDialog(PaymentRequest.this, menuItems);
            successDialog.show();
        }

        @Override
        public void onCancel(DialogInterface dialog) {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before the request starts and closed in onPostExecute.
            dismiss = ArtProgressDialog.show(PaymentRequest.this, false);
        }
    }

    private class loadBranchList extends AsyncTask<String, Integer, Boolean> implements DialogInterface.OnCancelListener {
        ProgressDialog dismiss;
        String response;
        @Override
        protected Boolean doInBackground(String... params) {
            PostData postData = new PostData(getApplicationContext());
            try {
                response = postData.postData(NativeUtils.getShdPrefByKey(PaymentRequest.this, "app_domain") + "GPRSService.asmx/BankList?"
                        + "uid=" + NativeUtils.getShdPrefByKey(PaymentRequest.this, "uid")
                        + "&pwd=" + NativeUtils.getShdPrefByKey(PaymentRequest.this, "pwd")
                        + "&RID=" + NativeUtils.getShdPrefByKey(PaymentRequest.this, "rid"));
                if (!response.equals("failed")) {
                    if (dismiss != null) {
                        dismiss.dismiss();
                    }
                    // Cleared before parsing so repeated taps do not pile up duplicate banks.
                    bankList.clear();
                    Document doc = parser.getDomElement(response);
                    NodeList nl = doc.getElementsByTagName("BANK");
                    for (int i = 0; i < nl.getLength(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        Element e = (Element) nl.item(i);
                        // Each BANK element becomes a map with its BID and BANKDET child values,
                        // which BranchDialog receives through bankList.
                        map.put("BID", parser.getValue(e, "BID"));
                        map.put("BANKDET", parser.getValue(e, "BANKDET"));
                        bankList.add(map);
                    }
                } else {
                    NativeUtils.showToast(PaymentRequest.this, getString(R.string.please_try_again));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Always true, so the bank dialog opens even when the fetch failed and bankList is
            // empty.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (dismiss.isShowing()) {
                dismiss.dismiss();
            }
            mBranchDialog = new BranchDialog(PaymentRequest.this, bankList, new BranchDialogInterface() {
                @Override
                public void onReceive(Dialog dialog, String branch_name, String branch_id) {
                    tv_bank_id.setText(branch_name);
                    // branch_id must be a decimal integer string, or parseInt throws
                    // NumberFormatException.
                    bankId = Integer.parseInt(branch_id);
                    dialog.dismiss();
                    // The list is emptied after a pick; the next tap on the bank field fetches it
                    // again anyway.
                    bankList.clear();
                    Log.e("Bank Id",branch_id);
                }
            });
            mBranchDialog.show();
        }

        @Override
        public void onCancel(DialogInterface dialog) {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dismiss = ArtProgressDialog.show(PaymentRequest.this, false);
        }
    }
}
