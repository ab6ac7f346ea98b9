/*
 * Sends an entered amount through the service's OWNStockTransfer call and reports the outcome in a
 * success or failure dialog. A tap on the transfer view with a non-empty amount either starts
 * callTransfer at once or, when a transaction PIN is stored under "tpass", first shows a PIN
 * dialog that compares the typed PIN with the stored one. callTransfer clears responseMap in
 * onPreExecute and sends the stored credentials with the URL-encoded amount. It collects RESULT
 * from each AIR element, and onPostExecute chooses SuccessDialog when the first result contains
 * "SUCCESS". The click handlers and the task share the amount, parser, map and responseMap fields,
 * and onDestroy cancels any task still held.
 */
package com.syrovio.vls.gprs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrovio.vls.ArtActivity;
import com.syrovio.vls.FailDialog;
import com.syrovio.vls.R;
import com.syrovio.vls.SuccessDialog;
import com.syrovio.vls.utils.ArtProgressDialog;
import com.syrovio.vls.utils.NativeUtils;
import com.syrovio.vls.utils.NetworkConnectivity;
import com.syrovio.vls.utils.PostData;
import com.syrovio.vls.utils.XMLParser;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TransferActivity extends ArtActivity {
    TextView tv_retailer_name, tv_transfer;
    EditText et_amount;

    /**
     * The layout goes to ArtActivity's two-argument onCreate, so the lint missing-super-call check
     * is suppressed.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_transfer);
        initView();
    }

    private void initView() {
        tv_retailer_name = findViewById(R.id.tv_retailer_name);
        tv_transfer = findViewById(R.id.tv_transfer);
        et_amount = findViewById(R.id.et_amount);

        // The retailer name view shows the stored uid.
        tv_retailer_name.setText(NativeUtils.getShdPrefByKey(this, "uid"));
        tv_transfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Kept in a field because the PIN dialog's done handler starts the task later with
                // the same value.
                amount = et_amount.getText().toString();
                // Only emptiness is checked; an empty field does nothing and shows no message.
                if (!amount.equals("")) {
                    // Without a stored transaction PIN the transfer starts right away
                    if (NativeUtils.getShdPrefByKey(TransferActivity.this,"tpass").equals("")) {
                        if (NetworkConnectivity.checkNow(TransferActivity.this)) {
                            // The amount is the task's single argument and is read back as
                            // strings[0].
                            async_task = new callTransfer().execute(amount);
                        } else {
                            NativeUtils.callNoInternetActivity(TransferActivity.this);
                        }
                    } else {
                        showPinDialog();
                    }
                }
            }
        });
    }

    /**
     * Replaced by a new dialog on every showPinDialog call.
     */
    public Dialog pinDialog;

    /**
     * Shows a title-less, full-width dialog for the PIN. Done and cancel each close it, so a wrong
     * PIN needs a fresh tap on the transfer view.
     */
    private void showPinDialog() {
        pinDialog = new Dialog(this);
        pinDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        pinDialog.setContentView(R.layout.dialog_pin_enter);
        pinDialog.setTitle("");
        pinDialog.getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        pinDialog.show();

        final EditText et_pin = pinDialog.findViewById(R.id.et_pin);
        TextView tv_cancel = pinDialog.findViewById(R.id.tv_cancel);

        TextView tv_done = pinDialog.findViewById(R.id.tv_done);
        tv_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String pin = et_pin.getText().toString();
                // Plain string equality with the stored tpass. A match starts the transfer, or
                // opens the no-internet screen; either way the dialog then closes.
                if (pin.equals(NativeUtils.getShdPrefByKey(TransferActivity.this, "tpass"))) {
                    if (NetworkConnectivity.checkNow(TransferActivity.this)) {
                        async_task = new callTransfer().execute(amount);
                    } else {
                        NativeUtils.callNoInternetActivity(TransferActivity.this);
                    }
                    pinDialog.dismiss();
                } else {
                    // The failure list is local, so the wrong-PIN message never touches the
                    // responseMap the task uses.
                    HashMap<String, String> map = new HashMap<String, String>();
                    ArrayList<HashMap<String, String>> responseMap = new ArrayList<HashMap<String, String>>();

                    map.put("MESSAGE", "Enter Pin is Wrong Please Try Again !!!.");
                    responseMap.add(map);

                    FailDialog failDialog = new FailDialog(TransferActivity.this, responseMap);
                    failDialog.show();

                    pinDialog.dismiss();
                }
            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pinDialog.dismiss();
            }
        });
    }

    /**
     * Held so onDestroy can cancel a transfer that is still running.
     */
    private AsyncTask<String, Integer, Boolean> async_task;
    String amount = "";

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) may interrupt the background thread, and a cancelled AsyncTask runs
        // onCancelled instead of onPostExecute, so no result dialog appears.
        if (async_task != null) {
            async_task.cancel(true);
        }
    }

    /**
     * Performs one transfer request and turns the RESULT values of the reply into responseMap
     * entries for the success or failure dialog.
     */
    private class callTransfer extends AsyncTask<String, Integer, Boolean> implements DialogInterface.OnCancelListener {
        String response;
        ProgressDialog dismiss;

        @Override
        protected Boolean doInBackground(String... strings) {
            PostData postData = new PostData(getApplicationContext());
            try {
                // DID is filled from the same rid preference as rid. TPass sends the stored PIN,
                // which is empty when the PIN step was skipped because tpass is "".
                response = postData.postData(NativeUtils.getShdPrefByKey(TransferActivity.this, "app_domain")
                        + "GPRSService.asmx/OWNStockTransfer?uid=" + NativeUtils.getShdPrefByKey(TransferActivity.this, "uid")
                        + "&pwd=" + NativeUtils.getShdPrefByKey(TransferActivity.this, "pwd")
                        + "&rid=" + NativeUtils.getShdPrefByKey(TransferActivity.this, "rid")
                        + "&DID=" + NativeUtils.getShdPrefByKey(TransferActivity.this, "rid")
                        + "&RawAmount=" + URLEncoder.encode(strings[0], "UTF-8")
                        + "&TPass=" + NativeUtils.getShdPrefByKey(TransferActivity.this, "tpass"));
                // Only the exact reply "failed" skips parsing.
                if (!response.equals("failed")) {
                    if (dismiss != null)
                        dismiss.dismiss();
                    NodeList nl = parser.getDomElement(response).getElementsByTagName("AIR");
                    for (int i = 0; i < nl.getLength(); i++) {

                        Element e = (Element) nl.item(i);
                        // Every AIR element writes RESULT into the one shared map. With two AIR
                        // elements, responseMap holds the same map twice, carrying the second
                        // element's RESULT.
                        map.put("RESULT", parser.getValue(e, "RESULT"));

                        responseMap.add(map);
                    }

                } else {
                    NativeUtils.showToast(TransferActivity.this, getString(R.string.please_try_again));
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

            // With an empty list, the && stops before get(0). Otherwise only the first entry's
            // RESULT is checked, and any text containing "SUCCESS" anywhere picks SuccessDialog.
            if (!responseMap.isEmpty() && responseMap.get(0).get("RESULT").contains("SUCCESS")) {

                SuccessDialog successDialog = new SuccessDialog(TransferActivity.this, responseMap);
                successDialog.show();
            } else {
                // MESSAGE is put into the shared map, which may still hold a RESULT from this or
                // an earlier reply, and that map is added to responseMap once more.
                map.put("MESSAGE", "Please Try Again !!!.");
                responseMap.add(map);
                FailDialog failDialog = new FailDialog(TransferActivity.this, responseMap);
                failDialog.show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cleared on the UI thread before the request, so an earlier transfer's entries cannot
            // decide this result; the map itself is not cleared.
            responseMap.clear();
            dismiss = ArtProgressDialog.show(TransferActivity.this, false);
        }

        @Override
        public void onCancel(DialogInterface dialog) {

        }
    }

    ArrayList<HashMap<String, String>> responseMap = new ArrayList<HashMap<String, String>>();
    XMLParser parser = new XMLParser();
    /**
     * One map instance reused by every callTransfer run, both for parsed results and for the
     * failure message.
     */
    HashMap<String, String> map = new HashMap<String, String>();
}
