/*
 * Lets the user send a mobile recharge for a chosen operator and shows that operator's recent
 * transactions. onCreate wires the views through initView, then starts loadRecentTransactions,
 * which fetches the history from the server and hands it to a RecyclerView adapter. Tapping
 * continue copies the number and amount into fields and validates them. It may then check a stored
 * pin in a dialog, and finally runs calllRechage, which posts the request with the code from
 * checkoperator and shows the parsed results in a success dialog. Changing operator restarts the
 * activity with new extras instead of updating state in place.
 */
package com.syrovio.vls.gprs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrovio.vls.ArtActivity;
import com.syrovio.vls.FailDialog;
import com.syrovio.vls.R;
import com.syrovio.vls.RechargeSuccessDialog;
import com.syrovio.vls.adapter.RecentTransactionAdapter;
import com.syrovio.vls.interfaces.ArtPermissionChecker;
import com.syrovio.vls.utils.ArtProgressDialog;
import com.syrovio.vls.utils.NativeUtils;
import com.syrovio.vls.utils.NetworkConnectivity;
import com.syrovio.vls.utils.PostData;
import com.syrovio.vls.utils.XMLParser;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RechargeActivity extends ArtActivity {
    /**
     * Request code handed to NativeUtils.checkArtContactPermission; onActivityResult here does not
     * handle it.
     */
    public final int INTENT_GET_PER_RESULT = 111;
    /**
     * Request code for the contact picker; onActivityResult acts only on results that carry this
     * code.
     */
    private final int REQUEST_CODE = 99;
    Boolean internetFlag = true;
    XMLParser parser = new XMLParser();
    /**
     * Filled by calllRechage with one map per AIR element, keyed RESULT, and passed as it stands
     * to RechargeSuccessDialog; onPreExecute clears it so each recharge shows only its own
     * results.
     */
    ArrayList<HashMap<String, String>> menuItems = new ArrayList<>();
    ArrayList<HashMap<String, String>> recentTranscations = new ArrayList<>();
    public Dialog networkDialog;
    /**
     * Operator key from the intent extra. It stays empty when the extra is empty or select, and
     * then the history request sends an empty sMSP and checkoperator finds no match.
     */
    String operator = "";
    public Dialog pinDialog;
    /**
     * Type flag set by the radio buttons, 0 for normal and 1 for special; it changes the result of
     * checkoperator only for keys that test type.
     */
    String option = "0";
    /**
     * mobileNumber and amount are copied from the inputs on each continue click and read later by
     * calllRechage on its background thread.
     */
    String mobileNumber = "0";
    String amount = "0";
    /**
     * Value of the activity extra. Postpaid hides the normal/special choice and selects
     * checkoperator's postpaid table, and the value is forwarded whenever an operator pick
     * restarts the screen.
     */
    String activity = "";

    EditText et_mobilenumber, et_amount;
    ImageView img_contact;
    TextView tv_continue, tv_network;
    RadioButton radio_normal;
    RadioGroup rg_normal_special;
    SwipeRefreshLayout srl_recent_transaction;
    RecyclerView rv_recent_transactions;

    RecentTransactionAdapter recentTransactionAdapter;
    /**
     * Holds only the task started last, since every start overwrites it; onDestroy cancels just
     * that one.
     */
    private AsyncTask<String, Integer, Boolean> async_task;

    @SuppressLint("MissingSuperCall")
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_recharge);
        initView();

        // Without extras activity stays empty, which keeps the radio group visible and the prepaid
        // codes in use.
        if (getIntent().getExtras() != null) {
            activity = getIntent().getExtras().getString("activity");
        }
        if (activity.equals("postpaid")) {
            rg_normal_special.setVisibility(View.GONE);
        }


        // internetFlag starts true, so the first load runs whenever a connection is present;
        // without one the no-internet screen opens and the list stays empty.
        if (internetFlag) {
            if (NetworkConnectivity.checkNow(getApplicationContext())) {
                async_task = new RechargeActivity.loadRecentTransactions().execute();
            } else {
                internetFlag = false;
                NativeUtils.callNoInternetActivity(RechargeActivity.this);
            }
        }
    }

    /**
     * The network dialog may open from here before onCreate reads the activity extra, but its row
     * listeners read activity only when tapped, by which time it is set.
     */
    private void initView() {
        et_mobilenumber = findViewById(R.id.et_mobilenumber);
        et_amount = findViewById(R.id.et_amount);
        img_contact = findViewById(R.id.img_contact);
        tv_continue = findViewById(R.id.tv_continue);
        tv_network = findViewById(R.id.tv_network);
        radio_normal = findViewById(R.id.radio_normal);
        rg_normal_special = findViewById(R.id.rg_normal_special);
        // Normal is checked by default, matching the initial option of 0.
        radio_normal.setChecked(true);
        rv_recent_transactions = findViewById(R.id.rv_recent_transactions);
        srl_recent_transaction = findViewById(R.id.srl_recent_transaction);
        srl_recent_transaction.setEnabled(true);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        rv_recent_transactions.setLayoutManager(llm);
        rv_recent_transactions.setNestedScrollingEnabled(true);

        // The launching intent must carry an operator extra, because isEmpty is called on it
        // directly; select opens the picker at once, and any other value becomes the operator,
        // shown in upper case.
        if (!getIntent().getStringExtra("operator").isEmpty()) {
            if (getIntent().getStringExtra("operator").equals("select")) {
                showNetworkDialog();
            } else {
                operator = getIntent().getStringExtra("operator");
                tv_network.setText(operator.toUpperCase());
            }

        }
        srl_recent_transaction.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is cleared at once; the list is replaced when the reload finishes,
                // not while it runs.
                srl_recent_transaction.setRefreshing(false);
                if (NetworkConnectivity.checkNow(getApplicationContext())) {
                    async_task = new RechargeActivity.loadRecentTransactions().execute();
                } else {
                    internetFlag = false;
                    NativeUtils.callNoInternetActivity(RechargeActivity.this);
                }
            }
        });
        img_contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens only from the success callback, so without the permission the
                // number field is left as it is.
                NativeUtils.checkArtContactPermission(RechargeActivity.this, INTENT_GET_PER_RESULT, new ArtPermissionChecker() {
                    @Override
                    public void onPermissionSuccess() {
                        NativeUtils.ErrorLog("Permission", "Permission Granded");
                        Intent intent = new Intent(Intent.ACTION_PICK,
                                ContactsContract.Contacts.CONTENT_URI);
                        startActivityForResult(intent, REQUEST_CODE);
                    }
                });
            }
        });

        tv_continue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mobileNumber = et_mobilenumber.getText().toString();
                amount = et_amount.getText().toString();
                // The && short-circuits, so with a bad number the amount is not checked and only
                // the number field shows an error.
                if (validateMobileNumber() && validateAmount()) {
                    // An empty stored tpass sends the recharge straight away; any other value must
                    // first be matched in the pin dialog.
                    if (NativeUtils.getShdPrefByKey(RechargeActivity.this, "tpass").equals("")) {
                        if (NetworkConnectivity.checkNow(getApplicationContext())) {
                            async_task = new RechargeActivity.calllRechage().execute();
                        } else {
                            NativeUtils.callNoInternetActivity(RechargeActivity.this);
                        }

                    } else {
                        showPinDialog();
                    }
                }
            }
        });
        tv_network.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNetworkDialog();
            }
        });
    }

    private void showNetworkDialog() {
        // A new dialog is built on every call and kept in networkDialog, which the row listeners
        // dismiss.
        networkDialog = new Dialog(RechargeActivity.this);
        networkDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        networkDialog.setContentView(R.layout.dialog_network_list);
        networkDialog.setTitle("");
        networkDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        networkDialog.show();

        RelativeLayout rl_airtel = networkDialog.findViewById(R.id.rl_airtel);
        RelativeLayout rl_vodafone = networkDialog.findViewById(R.id.rl_vodafone);
        RelativeLayout rl_bsnl = networkDialog.findViewById(R.id.rl_bsnl);
        RelativeLayout rl_tata_docomo = networkDialog.findViewById(R.id.rl_tata_docomo);
        RelativeLayout rl_idea = networkDialog.findViewById(R.id.rl_idea);
        RelativeLayout rl_jio = networkDialog.findViewById(R.id.rl_jio);
        // Each row does the same with its own operator key: dismiss, start a fresh
        // RechargeActivity with that key and the current activity extra, then finish this one, so
        // number, amount, option and both lists start over. The keys must match the ones
        // checkoperator tests, including their case.
        rl_airtel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                networkDialog.dismiss();
                Intent refershIntent = new Intent(RechargeActivity.this, RechargeActivity.class);
                refershIntent.putExtra("operator", "airtel");
                refershIntent.putExtra("activity", activity);
                startActivity(refershIntent);
                RechargeActivity.this.finish();
            }
        });
        rl_vodafone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                networkDialog.dismiss();
                Intent refershIntent = new Intent(RechargeActivity.this, RechargeActivity.class);
                refershIntent.putExtra("operator", "vodafone");
                refershIntent.putExtra("activity", activity);
                startActivity(refershIntent);
                RechargeActivity.this.finish();
            }
        });
        rl_bsnl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                networkDialog.dismiss();
                Intent refershIntent = new Intent(RechargeActivity.this, RechargeActivity.class);
                refershIntent.putExtra("operator", "BSNL");
                refershIntent.putExtra("activity", activity);
                startActivity(refershIntent);
                RechargeActivity.this.finish();
            }
        });
        rl_tata_docomo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                networkDialog.dismiss();
                Intent refershIntent = new Intent(RechargeActivity.this, RechargeActivity.class);
                refershIntent.putExtra("operator", "docomo");
                refershIntent.putExtra("activity", activity);
                startActivity(refershIntent);
                RechargeActivity.this.finish();
            }
        });
        rl_idea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                networkDialog.dismiss();
                Intent refershIntent = new Intent(RechargeActivity.this, RechargeActivity.class);
                refershIntent.putExtra("operator", "idea");
                refershIntent.putExtra("activity", activity);
                startActivity(refershIntent);
                RechargeActivity.this.finish();
            }
        });
        rl_jio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                networkDialog.dismiss();
                Intent refershIntent = new Intent(RechargeActivity.this, RechargeActivity.class);
                refershIntent.putExtra("operator", "JIO");
                refershIntent.putExtra("activity", activity);
                startActivity(refershIntent);
                RechargeActivity.this.finish();
            }
        });
    }

    /**
     * Builds a new pin dialog per call and keeps it in pinDialog so the button listeners can close
     * it.
     */
    private void showPinDialog() {
        pinDialog = new Dialog(RechargeActivity.this);
        pinDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pinDialog.setContentView(R.layout.dialog_pin_enter);
        pinDialog.setTitle("");
        pinDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        pinDialog.show();

        final EditText et_pin = pinDialog.findViewById(R.id.et_pin);
        TextView tv_cancel = pinDialog.findViewById(R.id.tv_cancel);
        TextView tv_done = pinDialog.findViewById(R.id.tv_done);
        tv_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pin = et_pin.getText().toString();
                // The typed text must equal the stored tpass exactly; a match starts calllRechage,
                // which sends the stored value rather than the typed one.
                if (pin.equals(NativeUtils.getShdPrefByKey(RechargeActivity.this, "tpass"))) {
                    if (NetworkConnectivity.checkNow(getApplicationContext())) {
                        async_task = new RechargeActivity.calllRechage().execute();
                    } else {
                        NativeUtils.callNoInternetActivity(RechargeActivity.this);
                    }
                    pinDialog.dismiss();
                } else {

                    // FailDialog takes a list of maps, so the message goes into a one-element list
                    // under the MESSAGE key. Both branches close the pin dialog, so a retry means
                    // pressing continue again.
                    HashMap<String, String> map = new HashMap<>();
                    ArrayList<HashMap<String, String>> responseMap = new ArrayList<>();
                    map.put("MESSAGE", "Enter Pin is Wrong Please Try Again !!!.");
                    responseMap.add(map);
                    FailDialog failDialog = new FailDialog(RechargeActivity.this, responseMap);
                    failDialog.show();
                    pinDialog.dismiss();
                }


            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pinDialog.dismiss();
            }
        });
    }

    /**
     * Fetches recent transactions for the current operator without a progress dialog and always
     * returns true; the list is filled only when a response arrives and parses.
     */
    private class loadRecentTransactions extends AsyncTask<String, Integer, Boolean> implements DialogInterface.OnCancelListener {
        String response;
        ArrayList<HashMap<String, String>> loaded = new ArrayList<>();

        @Override
        protected Boolean doInBackground(String... voids) {
            PostData postData = new PostData(getApplicationContext());
            try {
                // The service address and credentials come from shared preferences; sType is fixed
                // at 0 and sMSP is the operator in upper case.
                response = postData.postData(NativeUtils.getShdPrefByKey(RechargeActivity.this, "app_domain") +
                        "GPRSService.asmx/DoFetchRecentTransactions?uid=" + NativeUtils.getShdPrefByKey(RechargeActivity.this, "uid") +
                        "&pwd=" + NativeUtils.getShdPrefByKey(RechargeActivity.this, "pwd") +
                        "&RID=" + NativeUtils.getShdPrefByKey(RechargeActivity.this, "rid") +
                        "&sType=0&sMSP=" + operator.toUpperCase());
                // PostData reports failure with the string failed; an IOException is only logged,
                // and either way loaded stays empty.
                if (!response.equals("failed")) {
                    NodeList nl = parser.getDomElement(response).getElementsByTagName("AIR");
                    for (int i = 0; i < nl.getLength(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        Element e = (Element) nl.item(i);
                        // each RESULT holds '#'-separated transactions; row j shows the one stored under j
                        String[] arr = parser.getValue(e, "RESULT").split("\\#");
                        for (int j = 0; j < arr.length; j++) {
                            map.put(String.valueOf(j), arr[j]);
                            loaded.add(map);
                        }
                    }
                } else {
                    NativeUtils.showToast(RechargeActivity.this, getString(R.string.please_try_again));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return true;
        }

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The list and adapter are replaced on every load, so a refresh shows only the newest
            // response, and a failed one shows an empty list.
            recentTranscations = loaded;
            recentTransactionAdapter = new
                    RecentTransactionAdapter(RechargeActivity.this, recentTranscations);
            rv_recent_transactions.setAdapter(recentTransactionAdapter);
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
        }
    }

    /**
     * Maps an operator key and the type flag to the code string that the Recharge call sends as
     * msp. The postpaid table applies when activity is postpaid, otherwise the prepaid one. For
     * keys that test type, the postpaid table gives one code for both flags. For example, one such
     * key gives 05 for type 0 and 06 for type 1 when prepaid, but 26 for both when postpaid. An
     * unmatched key returns null, which the URL concatenation writes as the text null.
     */
    public String checkoperator(String msp, String type) {
        String ret = null;
        if (activity.equals("postpaid")) {
            if (msp.equals("airtel")) {
                ret = "22";
            } else if (msp.equals("aircel")) {
                ret = "23";
            } else if (msp.equals("vodafone")) {
                ret = "24";
            } else if (msp.equals("reliance")) {
                ret = "25";
            } else if (msp.equals("BSNL") & type.equals("0")) {
                ret = "26";
            } else if (msp.equals("BSNL") & type.equals("1")) {
                ret = "26";
            } else if (msp.equals("docomo") & type.equals("0")) {
                ret = "27";
            } else if (msp.equals("docomo") & type.equals("1")) {
                ret = "27";
            } else if (msp.equals("uninor") & type.equals("0")) {
                ret = "30";
            } else if (msp.equals("uninor") & type.equals("1")) {
                ret = "30";
            } else if (msp.equals("idea")) {
                ret = "28";
            } else if (msp.equals("mts")) {
                ret = "29";
            } else if (msp.equals("JIO")) {
                // This postpaid entry yields an empty string rather than null, so msp is sent
                // blank.
                ret = "";
            }
        } else {
            if (msp.equals("airtel")) {
                ret = "01";
            } else if (msp.equals("aircel")) {
                ret = "02";
            } else if (msp.equals("vodafone")) {
                ret = "03";
            } else if (msp.equals("reliance")) {
                ret = "04";
            } else if (msp.equals("BSNL") & type.equals("0")) {
                ret = "05";
            } else if (msp.equals("BSNL") & type.equals("1")) {
                ret = "06";
            } else if (msp.equals("docomo") & type.equals("0")) {
                ret = "08";
            } else if (msp.equals("docomo") & type.equals("1")) {
                ret = "07";
            } else if (msp.equals("uninor") & type.equals("0")) {
                ret = "11";
            } else if (msp.equals("uninor") & type.equals("1")) {
                ret = "12";
            } else if (msp.equals("idea")) {
                ret = "09";
            } else if (msp.equals("mts")) {
                ret = "10";
            } else if (msp.equals("JIO")) {
                ret = "15";
            } else if (msp.equals("SRILANKAAIRTEL")) {
                ret = "31";
            } else if (msp.equals("MOBITEL")) {
                ret = "32";
            } else if (msp.equals("DIALOG")) {
                ret = "33";
            } else if (msp.equals("ETISLAT")) {
                ret = "34";
            } else if (msp.equals("HUTCH")) {
                ret = "35";
            }
        }
        return ret;
    }

    /**
     * Only the length is checked: exactly 10 characters passes, so a 12-digit number that still
     * has a country prefix fails.
     */
    public boolean validateMobileNumber() {
        boolean ret = true;
        if (mobileNumber.length() != 10) {
            et_mobilenumber.setError("Invalid number");
            ret = false;
        }
        return ret;
    }

    public boolean validateAmount() {
        boolean ret = true;
        // Only an empty field or the exact text 0 is rejected; any other amount is sent as typed.
        if (amount.length() == 0 || amount.equals("0")) {
            et_amount.setError("Invalid amount");
            ret = false;
        }
        return ret;
    }

    /**
     * Receives clicks from both radio buttons and updates option, which calllRechage passes to
     * checkoperator as its type argument.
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
                if (checked) {
                    option = "1";
                    radio_normal.setChecked(false);
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        switch (reqCode) {
            case (REQUEST_CODE):
                // A cancelled pick leaves the number field untouched.
                if (resultCode == Activity.RESULT_OK) {
                    Uri contactData = data.getData();
                    Cursor c = getContentResolver().query(contactData, null, null, null,
                            null);
                    if (c.moveToFirst()) {
                        String contactId = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                        String hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                        // HAS_PHONE_NUMBER is read as a string and parsed; only the value 1 leads
                        // to the phone lookup.
                        if (Integer.valueOf(hasPhone) == 1) {
                            // Phone rows are selected by contact id, and every number of the
                            // contact is written in turn, so the last row returned stays in the
                            // field.
                            Cursor numbers = getContentResolver().query(
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null,
                                    null);
                            while (numbers.moveToNext()) {
                                // The number is trimmed, then the first of - + . ^ : , is dropped
                                // wherever it occurs. For example +91 98765 43210 becomes 91 98765
                                // 43210, which is neither 10 nor 11 long, so its spaces are
                                // removed and the first 91 is dropped, giving 9876543210.
                                // 09876543210 has 11 characters and only loses its leading 0.
                                String num1 = numbers.getString(numbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).trim()
                                        .replaceFirst("[-+.^:,]", "");
                                if (num1.length() == 10) {
                                    et_mobilenumber.setText(num1);
                                } else if (num1.length() == 11) {
                                    et_mobilenumber.setText(num1.replaceFirst("^0", ""));
                                } else {
                                    et_mobilenumber.setText(num1.replaceAll("\\s+", "").replaceFirst("91", ""));
                                }
                            }
                        }
                    }
                }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) interrupts the background work of the latest task only; earlier tasks keep
        // running.
        if (async_task != null) {
            async_task.cancel(true);
        }
    }

    /**
     * Sends the recharge and collects the AIR results for the success dialog; the progress dialog
     * opened in onPreExecute is closed in onPostExecute whether or not the call succeeded.
     */
    private class calllRechage extends AsyncTask<String, Integer, Boolean> implements DialogInterface.OnCancelListener {
        String response;
        ProgressDialog dismiss;

        @Override
        protected Boolean doInBackground(String... voids) {
            PostData postData = new PostData(getApplicationContext());
            try {
                // The request time is day/month/year directly followed by hour:minute:second, with
                // no separator between the two parts.
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyyHH:mm:ss");
                String currentDateandTime = sdf.format(new Date());
                response = postData.postData(NativeUtils.getShdPrefByKey(RechargeActivity.this, "app_domain") + "GPRSService.asmx/Recharge?uid=" + NativeUtils.getShdPrefByKey(RechargeActivity.this, "uid") +
                        "&pwd=" + NativeUtils.getShdPrefByKey(RechargeActivity.this, "pwd") + "&RID=" + NativeUtils.getShdPrefByKey(RechargeActivity.this, "rid") +
                        "&mno=" + mobileNumber + "&amount=" + amount + "&msp=" + checkoperator(operator, option) + "&altno=%27%27&tpass=" +
                        NativeUtils.getShdPrefByKey(RechargeActivity.this, "tpass") + "&rqtime=" + currentDateandTime);
                NativeUtils.ErrorLog("response", response);
                // A response of failed returns false, so onPostExecute opens no dialog; an
                // IOException does the same after its toast.
                if (!response.equals("failed")) {
                    if (dismiss != null) {
                        dismiss.dismiss();
                    }
                    NodeList nl = parser.getDomElement(response).getElementsByTagName("AIR");
                    for (int i = 0; i < nl.getLength(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        Element e = (Element) nl.item(i);
                        // Each AIR element contributes one map holding only its RESULT text.
                        map.put("RESULT", parser.getValue(e, "RESULT"));
                        menuItems.add(map);
                    }
                } else {
                    NativeUtils.showToast(RechargeActivity.this, getString(R.string.please_try_again));
                    return false;
                }
            } catch (IOException e) {
                e.printStackTrace();
                NativeUtils.showToast(RechargeActivity.this, getString(R.string.please_try_again));
                return false;
            }

            return true;
        }

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The progress dialog is closed for both outcomes; only a true result opens
            // RechargeSuccessDialog with the collected results, the operator and the activity
            // value.
            dismiss.cancel();
            if (result) {
                RechargeSuccessDialog successDialog = new RechargeSuccessDialog(RechargeActivity.this, menuItems, operator, activity);
                successDialog.show();
            }

        }

        protected void onPreExecute() {
            super.onPreExecute();
            // Clearing before the request stops results from an earlier recharge from showing
            // again.
            menuItems.clear();
            dismiss = ArtProgressDialog.show(RechargeActivity.this, false);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
        }
    }

}
