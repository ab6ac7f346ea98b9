/*
 * Runs the money transfer start screen. On start it loads the five most recent transfers into a
 * list the user can refresh by swiping. If no "mnyrid" preference is stored, it also fetches
 * transfer credentials and saves them to shared preferences. Typing a ten-character mobile number
 * starts a customer lookup whose XML reply fills CustomerList and the static errorCodeState and
 * errorMessage. The lookup's onPostExecute then shows a beneficiary picker, or opens the
 * add-customer or create-beneficiary screen. A separate count dialog picks how many transfers the
 * list screen should load.
 */
package com.syrovio.vls.moneytransfer;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrovio.vls.R;
import com.syrovio.vls.adapter.MnyCustomerListAdapter;
import com.syrovio.vls.adapter.MoneyTransferRecentTransactionAdapter;
import com.syrovio.vls.interfaces.OnItemRecycleClickListener;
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

public class CustomerBeneficiaryDetailsActivity extends AppCompatActivity {
    /**
     * One parser instance serves all three background tasks, both for building DOM documents from
     * reply strings and for reading child element text.
     */
    XMLParser parser = new XMLParser();
    /**
     * Beneficiaries of the customer just looked up, one map per beneficiaryList element, keyed by
     * beneficiaryName, beneficiaryMobileNumber, beneficiaryAccountNumber, ifscCode and
     * beneficiaryId. It is filled on the lookup's background thread and read by the picker dialog
     * and its click handler.
     */
    ArrayList<HashMap<String, String>> CustomerList = new ArrayList<HashMap<String, String>>();
    /**
     * Rows shown in rv_recent_transactions; each loadRecentTransactions run replaces this
     * reference with its own freshly built list instead of editing it in place.
     */
    ArrayList<HashMap<String, String>> TransactionList = new ArrayList<HashMap<String, String>>();
    RecyclerView rv_recent_transactions;
    EditText et_mobile_number;
    MnyCustomerListAdapter mnyCustomerListAdapter;
    MoneyTransferRecentTransactionAdapter moneyTransferRecentTransactionAdapter;
    SwipeRefreshLayout srl_recent_transaction;
    LinearLayout ll_add_customer,ll_add_beneficiary,ll_transfer_list;
    /**
     * Set when the number field reaches ten characters, then sent with the lookup and forwarded to
     * whichever screen the lookup result opens.
     */
    String mobileNumber = "";
    /**
     * Status code of the last customer lookup. Being static, it is shared by every instance of
     * this activity and keeps its value until the next lookup's onPreExecute resets it. While it
     * is "110", the add-beneficiary button refuses to proceed.
     */
    static String errorCodeState = "";
    /**
     * resText from the last lookup reply; onPostExecute compares it with "Mobile number not
     * registered" to decide whether to open the add-customer screen.
     */
    static String errorMessage = "";
    Dialog customerListDialog;
    /**
     * Refers to whichever task was started last; each new execute overwrites it.
     */
    private AsyncTask<String, Integer, Boolean> async_task;
    private Dialog dialog_Count;
    /**
     * Transfer count chosen in the count dialog, held as text. It is a field rather than a local,
     * so a preset picked in one opening of the dialog is still set the next time the dialog is
     * opened.
     */
    String count = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_beneficiary_details);
        // All view lookups, listeners and the first network calls happen in initView, so nothing
        // else may touch the view fields before this call.
        initView();
    }

    private void initView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        rv_recent_transactions = findViewById(R.id.rv_recent_transactions);
        srl_recent_transaction = findViewById(R.id.srl_recent_transaction);
        ll_add_customer = findViewById(R.id.ll_add_customer);
        ll_add_beneficiary = findViewById(R.id.ll_add_beneficiary);
        ll_transfer_list = findViewById(R.id.ll_transfer_list);

        // The swipe gesture stays enabled so the user can reload the recent transfers at any time.
        srl_recent_transaction.setEnabled(true);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        rv_recent_transactions.setLayoutManager(llm);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(false);
            getSupportActionBar().setTitle(R.string.money_transfer);
        }
        // Recent transfers load once at start; with no connection the no-internet screen is opened
        // instead.
        if(NetworkConnectivity.checkNow(getApplicationContext())){
            async_task = new CustomerBeneficiaryDetailsActivity.loadRecentTransactions().execute();
        }else {
            NativeUtils.callNoInternetActivity(CustomerBeneficiaryDetailsActivity.this);
        }
        // Credentials are fetched only while the stored "mnyrid" is empty. Once
        // FetchFundTransferCredentials saves a value, later launches skip this request.
        if(NativeUtils.getShdPrefByKey(CustomerBeneficiaryDetailsActivity.this,"mnyrid").equals("")){
            if(NetworkConnectivity.checkNow(getApplicationContext())){
                async_task = new CustomerBeneficiaryDetailsActivity.FetchFundTransferCredentials().execute();
            }else {
                NativeUtils.callNoInternetActivity(CustomerBeneficiaryDetailsActivity.this);
            }
        }
        et_mobile_number = findViewById(R.id.et_mobile_number);
        et_mobile_number.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The lookup fires whenever a change leaves exactly ten characters. Typing the
                // tenth digit triggers it, an eleventh does not, and deleting back down to ten
                // triggers it again.
                if(s.length() == 10){
                    mobileNumber = et_mobile_number.getText().toString().trim();

                    // The keyboard is hidden before the lookup so the progress dialog and any
                    // result popup are not covered by it.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(et_mobile_number.getWindowToken(), 0);
                    if(NetworkConnectivity.checkNow(CustomerBeneficiaryDetailsActivity.this)){
                        // The number goes in as params[0] of fetchCustomerList; the task's result
                        // arrives through CustomerList and the static status fields, not through
                        // its return value.
                        async_task = new fetchCustomerList().execute(mobileNumber);
                    }else {
                        NativeUtils.callNoInternetActivity(CustomerBeneficiaryDetailsActivity.this);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        srl_recent_transaction.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped at once, so the reload runs without a visible indicator.
                // The list changes only when the task swaps in a new adapter.
                srl_recent_transaction.setRefreshing(false);
                if(NetworkConnectivity.checkNow(getApplicationContext())){
                    async_task = new CustomerBeneficiaryDetailsActivity.loadRecentTransactions().execute();
                }
                else{
                    NativeUtils.callNoInternetActivity(CustomerBeneficiaryDetailsActivity.this);
                }

            }
        });


        ll_add_customer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // This path opens the add-customer screen without passing any mobile number, unlike
              // the not-registered path in fetchCustomerList.
              Intent intent = new Intent(CustomerBeneficiaryDetailsActivity.this,MoneyAddCustomerActivity.class);
              startActivity(intent);
            }
        });

        ll_add_beneficiary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any trimmed input longer than nine characters is accepted here. A "110" status
                // left by the last lookup blocks the create-beneficiary screen.
                String mobileNumeber = et_mobile_number.getText().toString().trim();
                if(mobileNumeber.length()>9){
                    if(!errorCodeState.equals("110")){
                        Intent intent = new Intent(CustomerBeneficiaryDetailsActivity.this,MoneyCreateBeneficiay.class);
                        // This path passes the number under the extra key "MOBILENUMBER", while
                        // fetchCustomerList's onPostExecute opens the same screen with the key
                        // "MobileNumber".
                        intent.putExtra("MOBILENUMBER",et_mobile_number.getText().toString().trim());
                        startActivity(intent);
                    }else {
                        Toast.makeText(CustomerBeneficiaryDetailsActivity.this, "You Are Not Eligible for this service", Toast.LENGTH_SHORT).show();
                    }
                }else {
                    NativeUtils.showToast(CustomerBeneficiaryDetailsActivity.this,"Please Enter Valid Mobile Number");
                }

            }
        });

        ll_transfer_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGetListCountDialog();
            }
        });

    }
    /**
     * Builds and shows the count dialog. Its four checkboxes act as mutually exclusive choices by
     * unchecking each other in their click handlers, and the done button turns the choice into an
     * extra for MoneyTransferListAcivity.
     */
    private void showGetListCountDialog() {
        dialog_Count = new Dialog(this);
        dialog_Count.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_Count.setContentView(R.layout.dialog_count);
        dialog_Count.setTitle("");
        dialog_Count.getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        dialog_Count.show();

        TextView tv_done = dialog_Count.findViewById(R.id.tv_done);
        TextView tv_cancel = dialog_Count.findViewById(R.id.tv_cancel);
        final TextView et_count = dialog_Count.findViewById(R.id.et_count);
        final CheckBox cb_ten = dialog_Count.findViewById(R.id.cb_ten);
        final CheckBox cb_thirty = dialog_Count.findViewById(R.id.cb_thirty);
        final CheckBox cb_fifty = dialog_Count.findViewById(R.id.cb_fifty);
        final CheckBox cb_custom = dialog_Count.findViewById(R.id.cb_custom);

            // Checking custom clears the three presets and reveals the text field. It does not
            // reset count, because the done handler reads the field directly whenever custom is
            // checked.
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

        // Each preset unchecks the other three boxes and writes its value into count. Unchecking a
        // preset leaves count at its last value.
        cb_ten.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cb_ten.isChecked()) {
                    cb_custom.setChecked(false);
                    cb_thirty.setChecked(false);
                    cb_fifty.setChecked(false);

                    count = "10";
                }
                else {
                    cb_ten.setChecked(false);
                }
            }
        });

        cb_thirty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cb_thirty.isChecked()) {
                    cb_custom.setChecked(false);
                    cb_ten.setChecked(false);
                    cb_fifty.setChecked(false);
                    count = "30";
                }
                else {
                    cb_thirty.setChecked(false);
                }
            }
        });

        cb_fifty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cb_fifty.isChecked()) {
                    cb_custom.setChecked(false);
                    cb_ten.setChecked(false);
                    cb_thirty.setChecked(false);

                    count = "50";
                }
                else {
                    cb_fifty.setChecked(false);
                }
            }
        });


        tv_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before validation, so after the "Please Select Count" toast
                // the user must reopen it.
                dialog_Count.dismiss();
                // With custom checked, the typed text is passed as is, with no check on its
                // content.
                if(cb_custom.isChecked()){
                    count = et_count.getText().toString();
                    Intent intent = new Intent(CustomerBeneficiaryDetailsActivity.this,MoneyTransferListAcivity.class);
                    intent.putExtra("Count",count);
                    startActivity(intent);
                }
                else  if(!count.equals("")){
                    Intent intent = new Intent(CustomerBeneficiaryDetailsActivity.this,MoneyTransferListAcivity.class);
                    intent.putExtra("Count",count);
                    startActivity(intent);
                }
                else {
                    Toast.makeText(CustomerBeneficiaryDetailsActivity.this, "Please Select Count", Toast.LENGTH_SHORT).show();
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
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                // The keyboard is hidden before going back so it does not stay open over the
                // previous screen.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(et_mobile_number.getWindowToken(), 0);
                onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Shows CustomerList in a full-width dialog. Picking a row hands that beneficiary to the
     * transfer screen and closes this activity.
     */
    private void ShowCustomerListPopUp() {
        customerListDialog = new Dialog(this);
        customerListDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        customerListDialog.setContentView(R.layout.dialog_customer_list_fundtransfer);
        customerListDialog.setTitle("");
        // The window background is made transparent, so only the layout's own drawing is visible
        // around the list.
        customerListDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        customerListDialog.getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        customerListDialog.show();

        RecyclerView rv_customer_list = customerListDialog.findViewById(R.id.rv_customer_list);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        rv_customer_list.setLayoutManager(llm);

        mnyCustomerListAdapter = new MnyCustomerListAdapter(CustomerBeneficiaryDetailsActivity.this, CustomerList);
        rv_customer_list.setAdapter(mnyCustomerListAdapter);

        mnyCustomerListAdapter.SetOnItemClickListener(new OnItemRecycleClickListener() {
            @Override
            public void onItemClick(View view, int position) {
               // finish() does not stop this handler, so the clear and setText below still run.
               // setText("") re-enters the text watcher with length 0, which does not trigger a
               // lookup.
               customerListDialog.dismiss();
                Intent intent = new Intent(CustomerBeneficiaryDetailsActivity.this, MoneyTransferActivity.class);
                // The extras take the string values read from the selected map before CustomerList
                // is cleared a few lines later.
                intent.putExtra("Bfname", CustomerList.get(position).get("beneficiaryName"));
                intent.putExtra("Bfaccnum", CustomerList.get(position).get("beneficiaryAccountNumber"));
                intent.putExtra("Bfifsc", CustomerList.get(position).get("ifscCode"));
                intent.putExtra("Bfid", CustomerList.get(position).get("beneficiaryId"));
                intent.putExtra("MobileNumber", mobileNumber);
                startActivity(intent);
                finish();
                CustomerList.clear();
                et_mobile_number.setText("");
            }

        });

    }

    /**
     * Looks up a customer by mobile number. It uses the money_transfer_url preference as the base
     * and the mny* credentials written by FetchFundTransferCredentials. The outcome is recorded in
     * CustomerList, errorCodeState and errorMessage, and onPostExecute routes on those.
     */
    private class fetchCustomerList extends AsyncTask<String, Integer, Boolean> implements OnCancelListener {

        ProgressDialog dismiss;
        String response;

        @Override
        protected Boolean doInBackground(String... params) {
            PostData postData = new PostData(getApplicationContext());
            try {
                // The number and the stored credentials are appended to the base URL as query
                // parameters.
                response = postData.postData(NativeUtils.getShdPrefByKey(CustomerBeneficiaryDetailsActivity.this, "money_transfer_url") + "MoneyTransfer.asmx/CustomerList?CustomerMobileNo="+params[0]+"&UID=" + NativeUtils.getShdPrefByKey(CustomerBeneficiaryDetailsActivity.this, "mnyuid") + "&pwd=" + NativeUtils.getShdPrefByKey(CustomerBeneficiaryDetailsActivity.this, "mnypwd")+"&rid="+NativeUtils.getShdPrefByKey(CustomerBeneficiaryDetailsActivity.this, "mnyrid"));
                NativeUtils.ErrorLog("Response",response);
                // The reply string "failed" is treated as a request failure; any other reply is
                // parsed as XML.
                if (!response.equals("failed")) {

                    if(dismiss!=null)
                        dismiss.dismiss();

                    CustomerList.clear();


                    Document doc = parser.getDomElement(response);

                    // error_code and resText are read from the first "data" element, and RESULT
                    // from the first "AIR" element. Every "beneficiaryList" element in the reply
                    // becomes one map.
                    NodeList mainNodeList = doc.getElementsByTagName("data");
                    NodeList nodeList = doc.getElementsByTagName("AIR");

                    Element mainElement = (Element) mainNodeList.item(0);
                    Element mainElement1 = (Element) nodeList.item(0);

                    NodeList nl = doc.getElementsByTagName("beneficiaryList");

                    // The eligibility check runs only when an AIR element exists. Without one,
                    // mainElement1 is null and control goes straight to the error_code checks.
                    if (nodeList != null) {

                        if (mainElement1 != null) {
                            String status = parser.getValue(mainElement1, "RESULT");

                            // "110" marks a customer who is not eligible for the service
                            if (status.equals("NOT ELIGIBLE")) {
                                errorCodeState = "110";
                                return false;
                            }
                        }
                        // error_code is matched with contains, so "200" matches, and so would any
                        // code containing it, such as "1200". This branch returns true whether or
                        // not any beneficiaries were found.
                        if (parser.getValue(mainElement, "error_code").contains("200")) {
                            if (nl.getLength() > 0) {
                                for (int i = 0; i < nl.getLength(); i++) {
                                    // creating new HashMap
                                    HashMap<String, String> map = new HashMap<String, String>();
                                    Element e = (Element) nl.item(i);
                                    map.put("beneficiaryName", parser.getValue(e, "beneficiaryName"));
                                    map.put("beneficiaryMobileNumber", parser.getValue(e, "beneficiaryMobileNumber"));
                                    map.put("beneficiaryAccountNumber", parser.getValue(e, "beneficiaryAccountNumber"));
                                    map.put("ifscCode", parser.getValue(e, "ifscCode"));
                                    map.put("beneficiaryId", parser.getValue(e, "beneficiaryId"));
                                    CustomerList.add(map);
                                }
                                errorCodeState = parser.getValue(mainElement, "error_code");
                                errorMessage = parser.getValue(mainElement, "resText");
                                return true;
                            } else {
                                // No beneficiaries leaves CustomerList empty. onPostExecute then
                                // sends the user to beneficiary creation, but only if error_code
                                // equals "200" exactly.
                                errorCodeState = parser.getValue(mainElement, "error_code");
                                errorMessage = parser.getValue(mainElement, "resText");
                                return true;
                            }
                        } else if (parser.getValue(mainElement, "error_code").contains("123")) {
                            errorCodeState = parser.getValue(mainElement, "error_code");
                            errorMessage = parser.getValue(mainElement, "resText");
                            return false;
                        }

                    }
                } else {
                    if(dismiss!=null)
                        dismiss.dismiss();
                    // On a "failed" reply the user gets a retry toast and the status fields stay
                    // empty, so onPostExecute opens no screen.
                    NativeUtils.showToast(CustomerBeneficiaryDetailsActivity.this, getString(R.string.please_try_again));
                    return false;
                }
            } catch (IOException e) {
                // After an IOException the list and status fields are left as onPreExecute set
                // them, so onPostExecute only dismisses the progress dialog.
                e.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Resetting before each lookup stops an earlier number's result from routing this one,
            // and lifts any "110" block until the new reply arrives.
            CustomerList.clear();
            errorCodeState = "";
            errorMessage = "";
            dismiss = ArtProgressDialog.show(CustomerBeneficiaryDetailsActivity.this, false);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (dismiss != null) {
                dismiss.dismiss();
            }
            // Routing order matters: a non-empty list wins, then the "not registered" message,
            // then an exact "200" with no beneficiaries, then "110". aBoolean is not consulted.
            // For example, error_code "200" with no beneficiaryList elements opens
            // MoneyCreateBeneficiay with the number.
            if (!CustomerList.isEmpty()) {
                ShowCustomerListPopUp();
            } else if (errorMessage.equals("Mobile number not registered")) {
                Intent intent = new Intent(CustomerBeneficiaryDetailsActivity.this,MoneyAddCustomerActivity.class);
                intent.putExtra("MobileNumber", mobileNumber);
                startActivity(intent);
            } else if (errorCodeState.equals("200") && CustomerList.size() == 0) {
                Intent intent = new Intent(CustomerBeneficiaryDetailsActivity.this, MoneyCreateBeneficiay.class);
                intent.putExtra("MobileNumber", mobileNumber);
                startActivity(intent);
            } else if (errorCodeState.equals("110")) {
                Toast.makeText(CustomerBeneficiaryDetailsActivity.this, "You Are Not Eligible for this service", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {

        }

    }
    /**
     * Fetches recent transfers using the general uid, pwd and rid preferences against the
     * app_domain base. Rows are built in a task-local list and handed to the RecyclerView only in
     * onPostExecute, on the main thread.
     */
    private class loadRecentTransactions extends AsyncTask<String, Integer, Boolean> implements OnCancelListener{

        String response;
        ArrayList<HashMap<String, String>> loaded = new ArrayList<>();
        @Override
        protected Boolean doInBackground(String... params) {
            PostData  postData = new PostData(getApplicationContext());
            try {
                // Nos=5 asks the server for five transfers.
                response = postData.postData(NativeUtils.getShdPrefByKey(CustomerBeneficiaryDetailsActivity.this,"app_domain")+"GPRSService.asmx/MoneyTransferList?uid="+NativeUtils.getShdPrefByKey(CustomerBeneficiaryDetailsActivity.this,"uid")+"&pwd="+NativeUtils.getShdPrefByKey(CustomerBeneficiaryDetailsActivity.this,"pwd")+"&RID="+NativeUtils.getShdPrefByKey(CustomerBeneficiaryDetailsActivity.this,"rid")+"&Nos=5");
                if (!response.equals("failed")) {
                    // Each TR element becomes one map holding seven fields, keyed by the same tag
                    // names the adapter receives.
                    loaded.clear();
                    NodeList nl = parser.getDomElement(response).getElementsByTagName("TR");
                    for (int i = 0; i < nl.getLength(); i++) {
                        // creating new HashMap
                        HashMap<String, String> map = new HashMap<String, String>();
                        Element e = (Element) nl.item(i);
                        map.put("DATETIME", parser.getValue(e, "DATETIME"));
                        map.put("MOBILENO", parser.getValue(e, "MOBILENO"));
                        map.put("ACCOUNTNO", parser.getValue(e, "ACCOUNTNO"));
                        map.put("AMOUNT", parser.getValue(e, "AMOUNT"));
                        map.put("STATUS", parser.getValue(e, "STATUS"));
                        map.put("TRANSACTIONID", parser.getValue(e, "TRANSACTIONID"));
                        map.put("REMARKS", parser.getValue(e, "REMARKS"));
                        loaded.add(map);
                    }

                } else {
                    NativeUtils.showToast(CustomerBeneficiaryDetailsActivity.this, getString(R.string.please_try_again));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The task returns true in every case. If the request fails, loaded stays empty, and
            // onPostExecute still replaces the displayed rows, so a failed refresh leaves the list
            // empty.
            return true;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // A new adapter is built on each run instead of notifying the old one, so the view
            // always shows exactly the rows from the latest response.
            TransactionList = loaded;
            moneyTransferRecentTransactionAdapter = new MoneyTransferRecentTransactionAdapter(CustomerBeneficiaryDetailsActivity.this, TransactionList);
            rv_recent_transactions.setAdapter(moneyTransferRecentTransactionAdapter);

        }

        @Override
        public void onCancel(DialogInterface dialog) {

        }
    }


    /**
     * Requests money transfer credentials for this app and stores USERNAME, RID and PASSWORD under
     * mnyuid, mnyrid and mnypwd, the keys fetchCustomerList reads. With several RESULT elements,
     * each overwrites the last, so the final one is kept.
     */
    private class FetchFundTransferCredentials extends AsyncTask<String, Integer, Boolean> implements OnCancelListener {

        String response;

        @Override
        protected Boolean doInBackground(String... params) {
            PostData postData = new PostData(getApplicationContext());
            try {
                // Unlike the other two tasks, the host here is fixed in code rather than read from
                // preferences. The app_id string resource identifies the app to the server.
                response = postData.postData("http://203.0.113.10:3795/GPRSService.asmx/ValidateRCPandaCredentials?MLID=" + getString(R.string.app_id));
                if (!response.equals("failed")) {


                    NodeList nl = parser.getDomElement(response).getElementsByTagName("RESULT");
                    for (int i = 0; i < nl.getLength(); i++) {
                        Element ele = (Element) nl.item(i);
                        NativeUtils.setShdPrefByKey(CustomerBeneficiaryDetailsActivity.this,"mnyuid",parser.getValue(ele, "USERNAME"));
                        NativeUtils.setShdPrefByKey(CustomerBeneficiaryDetailsActivity.this,"mnyrid",parser.getValue(ele, "RID"));
                        NativeUtils.setShdPrefByKey(CustomerBeneficiaryDetailsActivity.this,"mnypwd",parser.getValue(ele, "PASSWORD"));

                    }



                } else {
                    NativeUtils.showToast(CustomerBeneficiaryDetailsActivity.this, getString(R.string.please_try_again));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The result is unused and onPostExecute does nothing, so the saved preferences are
            // the task's only effect. If no RESULT element arrives, mnyrid stays empty and the
            // next launch requests credentials again.
            return true;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

        }

        @Override
        public void onCancel(DialogInterface dialog) {

        }
    }
}
