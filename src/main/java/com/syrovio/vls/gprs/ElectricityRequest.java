/*
 * Collects a consumer number, amount, mobile number and customer name, and sends them as one
 * request to the EBRequest endpoint. The Continue click validates the four inputs in order, copies
 * them into fields and starts calllRechage with no parameters, so the background step reads those
 * fields directly. The task parses RESULT values from the response's AIR elements into menuItems,
 * and its boolean result decides between a SuccessDialog given that list and a retry toast.
 */
package com.syrovio.vls.gprs;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syrovio.vls.ArtActivity;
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

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ElectricityRequest extends ArtActivity {

    EditText et_service_number,et_amount,et_mobilenumber,et_name;
    TextView tv_continue;
    /**
     * Written on the UI thread by the Continue click and read later by doInBackground when it
     * builds the URL.
     */
    String serviceNumber = "";
    String amount = "";
    String mobilenumber = "";
    String name ="";
    XMLParser parser = new XMLParser();
    /**
     * Cleared in onPreExecute and filled in doInBackground; its emptiness becomes the task's
     * result.
     */
    ArrayList<HashMap<String, String>> menuItems = new ArrayList<>();
    private AsyncTask<String, Integer, Boolean> async_task;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_electricity_request);
        initView();
    }

    private void initView() {

        et_service_number = findViewById(R.id.et_service_number);
        et_amount = findViewById(R.id.et_amount);
        et_mobilenumber = findViewById(R.id.et_mobilenumber);
        et_name = findViewById(R.id.et_name);
        tv_continue = findViewById(R.id.tv_continue);

        tv_continue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Inputs are not trimmed, so whitespace-only text passes the length checks below.
                serviceNumber  = et_service_number.getText().toString();
                amount  = et_amount.getText().toString();
                mobilenumber  = et_mobilenumber.getText().toString();
                name  = et_name.getText().toString();

                // Only the first empty field gets an error and the rest are not checked; for
                // example, with amount and name both empty, only the amount field is marked.
                if (serviceNumber.length() == 0){
                    et_service_number.setError("Please enter Valid Number");
                }else if (amount.length()== 0){
                    et_amount.setError("Please enter Valid Amount");
                }else if (mobilenumber.length()== 0){
                    et_mobilenumber.setError("Please enter Valid Number");
                }else if (name.length()== 0){
                    et_name.setError("Please enter Valid name");
                }else {
                    if (NetworkConnectivity.checkNow(getApplicationContext())) {
                        //Method to call async task
                        async_task = new calllRechage().execute();
                    } else {
                        NativeUtils.callNoInternetActivity(ElectricityRequest.this);
                    }
                }
            }
        });
    }

    private class calllRechage extends AsyncTask<String,Integer,Boolean> implements DialogInterface.OnCancelListener{

       ProgressDialog dismiss;
       String response;
        @Override
        protected Boolean doInBackground(String... params) {
            PostData postData = new PostData(getApplicationContext());
            try {
                String app_domain = NativeUtils.getShdPrefByKey(ElectricityRequest.this,"app_domain");
                String uid = NativeUtils.getShdPrefByKey(ElectricityRequest.this,"uid");
                String pwd = NativeUtils.getShdPrefByKey(ElectricityRequest.this,"pwd");
                String rid = NativeUtils.getShdPrefByKey(ElectricityRequest.this,"rid");
                String tpass = NativeUtils.getShdPrefByKey(ElectricityRequest.this,"tpass");

                // Every user value is URL-encoded, and in CustomerName the '+' that URLEncoder
                // writes for a space becomes %20; a literal '+' is already %2B, so only spaces
                // change. For example, "Main Shop" is sent as Main%20Shop. The parameter is RID
                // here rather than rid, and tpass is encoded with Uri.encode.
                String url  = app_domain+"GPRSService.asmx/EBRequest?uid="+uid+"&pwd="+pwd+"&RID="+rid+"&ConsumerNo="+URLEncoder.encode(serviceNumber, "UTF-8")+"&Amount="+URLEncoder.encode(amount, "UTF-8")+"&Mobileno="+URLEncoder.encode(mobilenumber, "UTF-8")+"&CustomerName="+URLEncoder.encode(name, "UTF-8").replace("+","%20")+"&tpass="+Uri.encode(tpass);

                response = postData.postData(url);

                NativeUtils.ErrorLog("response",response);

                if (!response.equals("failed")) {
                    if(dismiss != null)
                        dismiss.dismiss();

                    Document doc = parser.getDomElement(response); // getting DOM element

                    // Each AIR element adds one map holding only its RESULT value.
                    NodeList nl = doc.getElementsByTagName("AIR");
                    // looping through all AIR nodes
                    for (int i = 0; i < nl.getLength(); i++) {
                        // creating new HashMap
                        HashMap<String, String> map = new HashMap<>();
                        Element e = (Element) nl.item(i);
                        map.put("RESULT",parser.getValue(e, "RESULT"));

                        menuItems.add(map);

                    }

                } else {
                    NativeUtils.showToast(ElectricityRequest.this, getString(R.string.please_try_again));
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            // Unlike the other screens' tasks, the result matters here: true only when at least
            // one AIR element was parsed, and false after a "failed" response, an IOException or
            // no AIR elements.
            return !menuItems.isEmpty();

        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (dismiss.isShowing()) {
                dismiss.dismiss();
            }
            // On success the whole menuItems list is passed to SuccessDialog; otherwise the retry
            // toast is shown.
            if (aBoolean) {
                SuccessDialog successDialog = new SuccessDialog(ElectricityRequest.this,menuItems);
                successDialog.show();
            } else {
                NativeUtils.showToast(ElectricityRequest.this, getString(R.string.please_try_again));
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dismiss = ArtProgressDialog.show(ElectricityRequest.this,false);
            // Cleared before each request so a repeated Continue tap does not add to results from
            // an earlier one.
            menuItems.clear();

        }

        @Override
        public void onCancel(DialogInterface dialog) {

        }
    }
}
