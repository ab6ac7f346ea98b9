/*
 * Shows the stored account's main and special balances and sends a typed amount to the
 * DisSpecialTransfer service. initView starts getMainBal and getSplBal one after the other, each
 * behind its own connectivity check, and then arms the transfer button. Each task builds its URL
 * from the stored app_domain, uid, pwd and rid preferences. It reads the RESULT of the AIR
 * elements in the XML reply on the background thread and updates the screen in onPostExecute.
 * callTransfer also sends the encoded amount and gathers results in responseMap through the shared
 * map field. It then shows a SuccessDialog if the first RESULT contains "TRANS", and a FailDialog
 * otherwise.
 */
package com.syrovio.vls.distributor;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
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

public class SpecialTransfer extends ArtActivity {
    TextView tv_dist_mainbal, tv_dist_splbal, tv_transfer;
    EditText edt_amount;
    /**
     * Holds only the task started last; each execute below overwrites the reference to the one
     * before it.
     */
    private AsyncTask<String, Integer, Boolean> async_task;
    /**
     * amount is written on the main thread when the button is tapped and read by callTransfer's
     * background thread. Both balances start as the empty literal, which onPostExecute compares
     * against.
     */
    String amount = "", main_bal = "", spl_bal = "";
    XMLParser parser = new XMLParser();
    ArrayList<HashMap<String, String>> responseMap = new ArrayList<>();
    /**
     * One map shared by every callTransfer run. Each put replaces its RESULT or MESSAGE entry, and
     * responseMap can hold several references to this same object.
     */
    HashMap<String, String> map = new HashMap<String, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_special_transfer);
        initView();
    }

    private void initView() {
        tv_dist_mainbal = findViewById(R.id.tv_dist_mainbal);
        tv_dist_splbal = findViewById(R.id.tv_dist_splbal);
        tv_transfer = findViewById(R.id.tv_transfer);
        edt_amount = findViewById(R.id.edt_amount);


        if (NetworkConnectivity.checkNow(this)) {
            async_task = new getMainBal().execute();
        } else {
            NativeUtils.callNoInternetActivity(this);
        }

        // A second, independent check and task, so each balance request shows and dismisses its
        // own progress dialog.
        if (NetworkConnectivity.checkNow(this)) {
            async_task = new getSplBal().execute();
        } else {
            NativeUtils.callNoInternetActivity(this);
        }

        tv_transfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                amount = edt_amount.getText().toString();
                // Only emptiness is checked here; any other text is sent as typed, URL-encoded in
                // the request.
                if (amount.length() != 0) {
                    if (NetworkConnectivity.checkNow(SpecialTransfer.this)) {
                        async_task = new callTransfer().execute();
                    } else {
                        NativeUtils.callNoInternetActivity(SpecialTransfer.this);
                    }
                } else {
                    // Marks the field with an error and starts no request.
                    edt_amount.setError("Please Enter Amount");
                }
            }
        });
    }


    private class getMainBal extends AsyncTask<String, Integer, Boolean> implements DialogInterface.OnCancelListener {
        ProgressDialog dismiss;
        String response;

        @Override
        protected Boolean doInBackground(String... arg0) {
            PostData postData = new PostData(getApplicationContext());
            try {
                response = postData.postData(NativeUtils.getShdPrefByKey(SpecialTransfer.this, "app_domain") + "GPRSService.asmx/DisGetAccountMainBalance?uid=" + NativeUtils.getShdPrefByKey(SpecialTransfer.this, "uid") +
                        "&pwd=" + NativeUtils.getShdPrefByKey(SpecialTransfer.this, "pwd") + "&rid=" + NativeUtils.getShdPrefByKey(SpecialTransfer.this, "rid"));
                // On a "failed" reply or an IOException, main_bal keeps its earlier value.
                if (!response.equals("failed")) {
                    if (dismiss != null) {
                        dismiss.dismiss();
                    }
                    NodeList nl = parser.getDomElement(response).getElementsByTagName("AIR");
                    // When the reply has several AIR elements, the last one's RESULT wins: results
                    // "10" then "25" leave main_bal as "25".
                    for (int i = 0; i < nl.getLength(); i++) {
                        Element e = (Element) nl.item(i);
                        main_bal = parser.getValue(e, "RESULT");

                    }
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
            // The field still refers to its initial literal when no AIR element was parsed, and
            // then the label keeps its current text.
            if (main_bal != "") {
                tv_dist_mainbal.setText(main_bal);
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dismiss = ArtProgressDialog.show(SpecialTransfer.this, false);
        }

        @Override
        public void onCancel(DialogInterface dialogInterface) {

        }
    }

    /**
     * Works like getMainBal but calls DisGetAccountSpecialBalance and writes spl_bal and
     * tv_dist_splbal instead.
     */
    private class getSplBal extends AsyncTask<String, Integer, Boolean> implements DialogInterface.OnCancelListener {
        ProgressDialog dismiss;
        String response;

        @Override
        protected Boolean doInBackground(String... arg0) {
            PostData postData = new PostData(getApplicationContext());
            try {
                response = postData.postData(NativeUtils.getShdPrefByKey(SpecialTransfer.this, "app_domain") + "GPRSService.asmx/DisGetAccountSpecialBalance?uid=" + NativeUtils.getShdPrefByKey(SpecialTransfer.this, "uid") +
                        "&pwd=" + NativeUtils.getShdPrefByKey(SpecialTransfer.this, "pwd") + "&rid=" + NativeUtils.getShdPrefByKey(SpecialTransfer.this, "rid"));
                if (!response.equals("failed")) {
                    if (dismiss != null) {
                        dismiss.dismiss();
                    }
                    NodeList nl = parser.getDomElement(response).getElementsByTagName("AIR");
                    for (int i = 0; i < nl.getLength(); i++) {
                        Element e = (Element) nl.item(i);
                        spl_bal = parser.getValue(e, "RESULT");

                    }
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
            // If no AIR element set spl_bal, it still refers to the initial literal and the
            // special balance label is left unchanged.
            if (spl_bal != "") {
                tv_dist_splbal.setText(spl_bal);
            }


        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dismiss = ArtProgressDialog.show(SpecialTransfer.this, false);
        }

        @Override
        public void onCancel(DialogInterface dialogInterface) {

        }
    }

    private class callTransfer extends AsyncTask<String, Integer, Boolean> implements DialogInterface.OnCancelListener {
        ProgressDialog dismiss;
        String response;

        @Override
        protected Boolean doInBackground(String... arg0) {
            PostData postData = new PostData(getApplicationContext());
            try {
                // URLEncoder.encode can throw UnsupportedEncodingException, a subclass of
                // IOException, so the catch below also covers it.
                response = postData.postData(NativeUtils.getShdPrefByKey(SpecialTransfer.this, "app_domain") + "GPRSService.asmx/DisSpecialTransfer?uid=" + NativeUtils.getShdPrefByKey(SpecialTransfer.this, "uid") +
                        "&pwd=" + NativeUtils.getShdPrefByKey(SpecialTransfer.this, "pwd") + "&rid=" + NativeUtils.getShdPrefByKey(SpecialTransfer.this, "rid") + "&amount=" + URLEncoder.encode(amount, "UTF-8"));
                if (!response.equals("failed")) {
                    if (dismiss != null) {
                        dismiss.dismiss();
                    }
                    NodeList nl = parser.getDomElement(response).getElementsByTagName("AIR");
                    for (int i = 0; i < nl.getLength(); i++) {
                        Element e = (Element) nl.item(i);
                        // Every AIR element adds the same map object, so after the loop all
                        // entries read the last RESULT: results "A" then "B" leave two entries
                        // that both show "B".
                        map.put("RESULT", parser.getValue(e, "RESULT"));
                        responseMap.add(map);
                    }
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
            // Success needs at least one parsed entry whose RESULT contains the upper-case text
            // "TRANS"; the check is case-sensitive.
            if (!responseMap.isEmpty() && responseMap.get(0).get("RESULT").contains("TRANS")) {
                SuccessDialog successDialog = new SuccessDialog(SpecialTransfer.this, responseMap);
                successDialog.show();
            } else {
                // The message is added to the shared map, so if a RESULT was parsed that map now
                // carries both keys and is added to responseMap once more.
                map.put("MESSAGE", "Please Try Again !!!.");
                responseMap.add(map);
                FailDialog failDialog = new FailDialog(SpecialTransfer.this, responseMap);
                failDialog.show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dismiss = ArtProgressDialog.show(SpecialTransfer.this, false);
            // Runs on the main thread before doInBackground, so results from an earlier tap cannot
            // decide this one. The shared map itself is not cleared, and its keys stay until they
            // are overwritten.
            responseMap.clear();
        }

        @Override
        public void onCancel(DialogInterface dialogInterface) {

        }
    }
}
