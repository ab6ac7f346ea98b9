/*
 * Menu screen with three actions on the EB service. Bill payment opens ElectricityRequest. Get
 * status asks for a service number, runs checkEbstatus against the EBStatus endpoint and shows the
 * first parsed entry in a result dialog. Get list asks for a count, either one of the presets 10,
 * 30 or 50 or a custom value, and starts EBList with it as the "Count" extra. Each dialog is
 * rebuilt on every open, and the fields serviceNumber, count and ebStatus carry values between the
 * dialogs, the background task and the result dialog.
 */
package com.syrovio.vls.gprs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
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
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EbMenu extends ArtActivity {

    /**
     * Rebuilt each time a status result is shown; the close icon's listener dismisses it.
     */
    private Dialog dialog_result;
    /**
     * img_close is only assigned when the result dialog is built, not in initView.
     */
    ImageView img_billpayment,img_getstatus,img_getlist,img_close;
    private Dialog dialog_phone;
    EditText edt_mobileNumber;
    /**
     * Set from the trimmed dialog input just before the status task starts, which receives it as
     * params[0].
     */
    String serviceNumber = "";
    private AsyncTask<String, Integer, Boolean> async_task;
    XMLParser parser = new XMLParser();
    /**
     * Filled by checkEbstatus and read by showEBStatusResultDialog, which displays only entry 0.
     */
    ArrayList<HashMap<String, String>> ebStatus = new ArrayList<>();
    TextView tv_service_number,tv_name,tv_amount,tv_status,tv_ref_no,tv_remark;
    private Dialog dialog_Count;
    EditText et_count;

    /**
     * Overwritten only when a preset checkbox is checked and never reset by unchecking, so it
     * keeps the last preset chosen since the activity started, even across reopened count dialogs.
     */
    String count = "";

    @Override
    @SuppressLint("MissingSuperCall")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_eb_menu);
        initView();
    }

    private void initView() {
        img_billpayment = findViewById(R.id.img_billpayment);
        img_getstatus = findViewById(R.id.img_getstatus);
        img_getlist = findViewById(R.id.img_getlist);

        // Opens the payment form without extras; that screen collects all its own input.
        img_billpayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EbMenu.this, ElectricityRequest.class);
                startActivity(intent);
            }
        });

        img_getstatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEBStatusDialog();
            }
        });

        img_getlist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCountDialog();
            }
        });
    }

    /**
     * Builds a fresh dialog on each call and replaces the dialog_phone and edt_mobileNumber
     * references.
     */
    private void showEBStatusDialog() {
        dialog_phone = new Dialog(EbMenu.this);
        dialog_phone.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_phone.setContentView(R.layout.dialog_phonenumber);
        dialog_phone.setTitle("");
        // Must come after setContentView: the dialog spans the full width and wraps its content
        // height.
        dialog_phone.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        edt_mobileNumber = dialog_phone.findViewById(R.id.edt_mobileNumber);

        edt_mobileNumber.requestFocus();

        TextView tv_done = dialog_phone.findViewById(R.id.tv_done);
        tv_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Trimming makes whitespace-only input count as empty, which the length check then
                // rejects.
                serviceNumber =  edt_mobileNumber.getText().toString().trim();

                if (serviceNumber.length() <= 0){
                    Toast.makeText(EbMenu.this, "Please enter mobile number", Toast.LENGTH_SHORT).show();
                }else {

                    // The dialog closes before the connectivity check, so it also closes when the
                    // no-internet screen is shown.
                    dialog_phone.dismiss();
                    if (NetworkConnectivity.checkNow(EbMenu.this)) {
                        //Method to call async task
                        async_task = new checkEbstatus().execute(serviceNumber);
                    } else {
                        NativeUtils.callNoInternetActivity(EbMenu.this);
                    }
                }
            }
        });

        TextView tv_cancel = dialog_phone.findViewById(R.id.tv_cancel);
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_phone.dismiss();
            }
        });

        // Together with requestFocus above, this opens the soft keyboard as the dialog appears.
        dialog_phone.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog_phone.show();
    }

    /**
     * Four checkboxes act as a single choice: checking any one unchecks the other three. The three
     * presets write count directly, while custom only reveals et_count, which is read on Done.
     */
    private void showCountDialog() {


        dialog_Count = new Dialog(EbMenu.this);
        dialog_Count.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_Count.setContentView(R.layout.dialog_count);
        dialog_Count.setTitle("");
        dialog_Count.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        dialog_Count.show();

        TextView tv_done = dialog_Count.findViewById(R.id.tv_done);

        TextView tv_cancel = dialog_Count.findViewById(R.id.tv_cancel);

        // Local view that shadows the field of the same name; its visibility follows the custom
        // checkbox, starting from whatever the layout sets.
        final TextView et_count = dialog_Count.findViewById(R.id.et_count);

        final CheckBox cb_ten = dialog_Count.findViewById(R.id.cb_ten);



        final CheckBox cb_thirty = dialog_Count.findViewById(R.id.cb_thirty);

        final CheckBox cb_fifty = dialog_Count.findViewById(R.id.cb_fifty);
        final CheckBox cb_custom = dialog_Count.findViewById(R.id.cb_custom);

        // By the time this runs, the click has already toggled the box, so isChecked gives the new
        // state: checked shows the custom input and clears the presets, unchecked hides it again.
        cb_custom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                if(cb_custom.isChecked()){

                    cb_ten.setChecked(false);;
                    cb_thirty.setChecked(false);
                    cb_fifty.setChecked(false);

                    et_count.setVisibility(View.VISIBLE);

                }else {
                    cb_custom.setChecked(false);
                    et_count.setVisibility(View.GONE);

                }
            }
        });
        // Checking sets count to "10" and unchecks the others; unchecking leaves count unchanged,
        // as do the 30 and 50 handlers below.
        cb_ten.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(cb_ten.isChecked()){

                    cb_custom.setChecked(false);
                    cb_thirty.setChecked(false);
                    cb_fifty.setChecked(false);

                    count ="10";

                }else {
                    cb_ten.setChecked(false);
                }

            }
        });

        cb_thirty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(cb_thirty.isChecked()){

                    cb_custom.setChecked(false);
                    cb_ten.setChecked(false);
                    cb_fifty.setChecked(false);

                    count ="30";

                }else {
                    cb_thirty.setChecked(false);
                }

            }
        });

        cb_fifty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(cb_fifty.isChecked()){

                    cb_custom.setChecked(false);
                    cb_ten.setChecked(false);
                    cb_thirty.setChecked(false);

                    count = "50";


                }else {
                    cb_fifty.setChecked(false);
                }

            }
        });


        tv_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The dialog closes before validation, so after the "Please Select Count" toast
                // the user has to reopen it.
                dialog_Count.dismiss();

                // Custom takes priority over any earlier preset value. For example, with 30 chosen
                // earlier and custom checked with "25", EBList receives "25".
                if (cb_custom.isChecked()){

                     // Taken untrimmed and without a length check, so an empty custom field starts
                     // EBList with an empty Count.
                     count = et_count.getText().toString();

                    Intent intent = new Intent(EbMenu.this, EBList.class);
                    //sending called back
                    intent.putExtra("Count",count);
                    startActivity(intent);

                }else {
                    // count is only empty when no preset has been checked since the activity
                    // started.
                    if (!count.equals("")){
                        Intent intent = new Intent(EbMenu.this, EBList.class);
                        //sending called back
                        intent.putExtra("Count",count);
                        startActivity(intent);
                    }else {
                        Toast.makeText(EbMenu.this, "Please Select Count", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });


        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog_Count.dismiss();

            }
        });
    }

    /**
     * Fills the views only from entry 0, and only when that entry has SERVICENO. A MESSAGE-only
     * entry fails the check, and the dialog then opens with the layout's own text.
     */
    private void showEBStatusResultDialog() {

        dialog_result = new Dialog(EbMenu.this);
        dialog_result.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_result.setContentView(R.layout.dialog_eb_status);
        dialog_result.setTitle("");
        dialog_result.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        tv_service_number = dialog_result.findViewById(R.id.tv_service_number);
        tv_name = dialog_result.findViewById(R.id.tv_name);
        tv_amount = dialog_result.findViewById(R.id.tv_amount);
        tv_status = dialog_result.findViewById(R.id.tv_status);
        tv_ref_no = dialog_result.findViewById(R.id.tv_ref_no);
        tv_remark = dialog_result.findViewById(R.id.tv_remark);
        img_close = dialog_result.findViewById(R.id.img_close);

        if (!ebStatus.isEmpty()) {

            if (ebStatus.get(0).get("SERVICENO") != null){
                tv_service_number.setText(ebStatus.get(0).get("SERVICENO"));
                tv_name.setText(ebStatus.get(0).get("NAME"));
                tv_amount.setText(ebStatus.get(0).get("AMOUNT"));
                tv_status.setText(ebStatus.get(0).get("STATUS"));
                tv_ref_no.setText(ebStatus.get(0).get("REFNO"));
                tv_remark.setText(ebStatus.get(0).get("REMARKS"));
            }
        }

        dialog_result.show();

        img_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog_result.dismiss();
            }
        });
    }

    /**
     * Status lookup for one service number. onPreExecute shows the progress dialog and clears
     * ebStatus, doInBackground fills ebStatus from the AIR elements, and onPostExecute shows
     * either the result dialog or a FailDialog.
     */
    private class checkEbstatus extends AsyncTask<String, Integer, Boolean> implements DialogInterface.OnCancelListener {

        String response;

        ProgressDialog dismiss;

        @Override
        protected Boolean doInBackground(String... params) {
            PostData postData = new PostData(getApplicationContext());
            try {
                String app_domain = NativeUtils.getShdPrefByKey(EbMenu.this, "app_domain");
                String uid = NativeUtils.getShdPrefByKey(EbMenu.this, "uid");
                String pwd = NativeUtils.getShdPrefByKey(EbMenu.this, "pwd");
                String rid = NativeUtils.getShdPrefByKey(EbMenu.this, "rid");

                // Same credential keys as the list request, but on the EBStatus endpoint, with the
                // URL-encoded number sent as ServiceNo.
                String url = app_domain + "GPRSService.asmx/EBStatus?uid=" + uid + "&pwd=" + pwd + "&rid=" + rid + "&ServiceNo=" + URLEncoder.encode(String.valueOf(params[0]), "UTF-8");

                response = postData.postData(url);
                if (!response.equals("failed")) {

                    if (dismiss != null) {
                        dismiss.dismiss();
                    }
                    // Cleared again just before parsing, so the list holds only entries from this
                    // response.
                    ebStatus.clear();

                    Document doc = parser.getDomElement(response); // getting DOM element

                    // Unlike the list screen, this response's records are AIR elements, and NAME
                    // is read in place of DATETIME.
                    NodeList nl = doc.getElementsByTagName("AIR");
                    // looping through all AIR nodes
                    for (int i = 0; i < nl.getLength(); i++) {
                        // creating new HashMap
                        HashMap<String, String> map = new HashMap<>();
                        Element e = (Element) nl.item(i);
                        // adding each child node to HashMap key => value

                        if (parser.getValue(e,"SERVICENO") != null) {
                            map.put("SERVICENO", parser.getValue(e, "SERVICENO"));
                            map.put("NAME", parser.getValue(e, "NAME"));
                            map.put("AMOUNT", parser.getValue(e, "AMOUNT"));
                            map.put("STATUS", parser.getValue(e, "STATUS"));
                            map.put("REFNO", parser.getValue(e, "REFNO"));
                            map.put("REMARKS", parser.getValue(e, "REMARKS"));

                            ebStatus.add(map);
                        } else {
                            HashMap<String, String> map1 = new HashMap<>();
                            map1.put("MESSAGE", "No Record Found");
                            ebStatus.add(map1);

                            FailDialog failDialog = new FailDialog(EbMenu.this, ebStatus);
                            failDialog.show();
                        }

                    }

                } else {
                    NativeUtils.showToast(EbMenu.this, getString(R.string.please_try_again));
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            // Not used: onPostExecute branches on whether ebStatus is empty.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Guarded because doInBackground may already have dismissed it on a non-failed
            // response.
            if (dismiss.isShowing()) {
                dismiss.dismiss();
            }

            // Empty when the response was "failed", held no AIR elements, or the request threw an
            // IOException.
            if (!ebStatus.isEmpty()) {
                showEBStatusResultDialog();
            } else {
                HashMap<String, String> map = new HashMap<>();
                map.put("MESSAGE", "No Record Found");
                ebStatus.add(map);
                FailDialog failDialog = new FailDialog(EbMenu.this,ebStatus);
                failDialog.show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dismiss = ArtProgressDialog.show(EbMenu.this, false);
            ebStatus.clear();

        }

        @Override
        public void onCancel(DialogInterface dialog) {

        }
    }
}
