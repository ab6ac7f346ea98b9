/*
 * Runs one money transfer to a saved beneficiary in three steps: the user types an amount, the
 * server returns the charge on it, and the user confirms with the done button. The beneficiary
 * details arrive as intent extras. Typing an amount stores it and starts fetchCommisionAmount,
 * which fills in the charge and net total and shows the done button. Tapping it runs a chain of
 * background tasks: validatebalance, then callIntiateTransfer unless the app name matches one
 * fixed value, then callTransfer, whose parsed result fills a status dialog. The amount, charge
 * and net total fields written by earlier steps are read by later ones, so each step relies on the
 * one before having finished.
 */
package com.syrovio.vls.moneytransfer;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrovio.vls.R;
import com.syrovio.vls.utils.ArtProgressDialog;
import com.syrovio.vls.utils.NativeUtils;
import com.syrovio.vls.utils.NetworkConnectivity;
import com.syrovio.vls.utils.PostData;
import com.syrovio.vls.utils.XMLParser;

import java.io.IOException;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Each network step runs as an AsyncTask inner class whose onPostExecute on the UI thread decides
 * whether to start the next step or show a retry toast.
 */
public class MoneyTransferActivity extends AppCompatActivity {
    TextView tv_customer_name, tv_bf_account_number, tv_bf_ifsc_code, tv_net_amount, tv_done, tv_commison_amt;
    /**
     * Beneficiary fields keep their empty defaults unless the intent supplies a non-empty
     * "Bfname". transferAmount is empty whenever the typed amount is missing, too short or out of
     * range.
     */
    String bfname = "", bfaccnum = "", bfifsc = "", bfid = "", mobileNumber = "", transferAmount = "";
    EditText et_amount;
    /**
     * Holds only the most recently started task; starting a new one replaces the reference without
     * touching the earlier task.
     */
    private AsyncTask<String, Integer, Boolean> async_task;
    /**
     * One parser instance is shared by all the background tasks in this activity.
     */
    XMLParser parser = new XMLParser();
    /**
     * trasnferCommison holds the last CHARGES value parsed from the server. comssionAmount is that
     * charge once it has been applied to the current amount, and netAmount is the amount plus the
     * charge; the balance check and both transfer requests read these.
     */
    double trasnferCommison = 0.0, comssionAmount = 0.0, netAmount = 0.0;
/**
 * Built fresh by each showSuccessPopup call and dismissed by its own done button.
 */
Dialog transferStatusDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_money_transfer);
        initView();

        /**
         * toolbar create
         */

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(false);
            getSupportActionBar().setTitle(R.string.add_beneficiary);
        }
        // Only when a beneficiary name is supplied are the other extras copied and shown;
        // otherwise all the fields keep their empty defaults.
        if (!getIntent().getStringExtra("Bfname").equals("")) {
            bfname = getIntent().getStringExtra("Bfname");
            bfaccnum = getIntent().getStringExtra("Bfaccnum");
            bfifsc = getIntent().getStringExtra("Bfifsc");
            bfid = getIntent().getStringExtra("Bfid");
            mobileNumber = getIntent().getStringExtra("MobileNumber");
            tv_customer_name.setText(bfname);
            tv_bf_account_number.setText(bfaccnum);
            tv_bf_ifsc_code.setText(bfifsc);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        INPUT_METHOD_SERVICE);
                // Hides the keyboard before going back; any view attached to this window supplies
                // the window token.
                imm.hideSoftInputFromWindow(tv_bf_account_number.getWindowToken(), 0);
                onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void initView() {
        tv_customer_name = findViewById(R.id.tv_customer_name);
        tv_bf_account_number = findViewById(R.id.tv_bf_account_number);
        tv_bf_ifsc_code = findViewById(R.id.tv_bf_ifsc_code);
        tv_net_amount = findViewById(R.id.tv_net_amount);
        tv_done = findViewById(R.id.tv_done);
        tv_commison_amt = findViewById(R.id.tv_commison_amt);
        et_amount = findViewById(R.id.et_amount);
        // Every edit of the amount resets or recalculates the charge, so the done button never
        // stays visible for an amount whose charge was not fetched.
        et_amount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                String amount = String.valueOf(charSequence);
                // Needs at least two characters, so entering a single digit such as "5" takes the
                // else branch and clears every derived value and label.
                if (amount != null && !amount.equals("")&&amount.length()>1) {
                    Integer amnt=Integer.parseInt(amount);
                    if (amnt > 1) {
                        // Only whole amounts from 100 to 5000 inclusive are kept. For example "50"
                        // or "6000" shows the error and clears transferAmount, so no charge is
                        // requested, while "250" is stored as "250".
                        if(amnt>5000 || amnt<100){
                            et_amount.setError("Enter between 100 to 5000");
                            transferAmount = "";
                        } else {
                            transferAmount = String.valueOf(amnt);
                        }

                        // A charge request goes out only for a valid amount, one request for each
                        // edit. The done button is hidden at once and shown again only when that
                        // request succeeds.
                        if (!transferAmount.equals("")) {
                            if (NetworkConnectivity.checkNow(getApplicationContext())) {
                                async_task = new fetchCommisionAmount().execute(String.valueOf(amnt));
                            } else {
                                NativeUtils.callNoInternetActivity(MoneyTransferActivity.this);
                            }
                        }
                    }
                    tv_done.setVisibility(View.GONE);
                } else {
                    transferAmount = "";
                    trasnferCommison = 0.0;
                    comssionAmount = 0.0;
                    netAmount=0.0;
                    tv_net_amount.setText("");
                    tv_done.setVisibility(View.GONE);
                    tv_commison_amt.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // The done button starts the confirmation chain, beginning with the balance check.
        tv_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkBalance();
            }
        });
    }
    /**
     * Checks connectivity first; with no network it opens the no-internet screen instead of
     * starting validatebalance.
     */
    private void checkBalance() {
        if (NetworkConnectivity.checkNow(getApplicationContext())) {
            async_task = new validatebalance().execute();
        } else {
            NativeUtils.callNoInternetActivity(MoneyTransferActivity.this);
        }
    }

    @Override
    public void onBackPressed() {
        // After the normal back handling this always opens the beneficiary details screen and
        // closes this one, so pressing back leads to that screen.
        super.onBackPressed();
        Intent i = new Intent(this, CustomerBeneficiaryDetailsActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Fetches the charge for the amount passed as the first parameter and, on the UI thread, fills
     * in the commission and net totals. It shows no progress dialog, so it runs while the user
     * keeps typing.
     */
    private class fetchCommisionAmount extends AsyncTask<String, Integer, Boolean> implements DialogInterface.OnCancelListener {
String response;
        @Override
        protected Boolean doInBackground(String... strings) {
            PostData postData = new PostData(getApplicationContext());
            try {
                // Requests MoneyTransferCharges with the amount plus the "rid", "pwd" and "uid"
                // values read from shared preferences, on the domain stored under "app_domain".
                response = postData.postData(
                        NativeUtils.getShdPrefByKey(MoneyTransferActivity.this, "app_domain") + "GPRSService.asmx/MoneyTransferCharges?" + "Amount=" + strings[0] +
                                "&rid=" + NativeUtils.getShdPrefByKey(MoneyTransferActivity.this, "rid") +
                                "&pwd=" + NativeUtils.getShdPrefByKey(MoneyTransferActivity.this, "pwd") +
                                "&uid=" + NativeUtils.getShdPrefByKey(MoneyTransferActivity.this, "uid"));
                NativeUtils.ErrorLog("Response", response);
// The literal response "failed" leads to a toast and a false result. Any other response is parsed
// as XML.
if(response.equals("failed"))
{
    NativeUtils.showToast(MoneyTransferActivity.this,getString(R.string.please_try_again));
}else {
    // Each RESULT element overwrites trasnferCommison, so the last one wins. With no RESULT
    // element the previous charge is left unchanged and false is returned.
    NodeList nl = parser.getDomElement(response).getElementsByTagName("RESULT");
    for (int i = 0; i < nl.getLength(); i++) {
        Element e = (Element) nl.item(i);
        trasnferCommison = Double.parseDouble(parser.getValue(e, "CHARGES"));

    }
    // True means at least one RESULT was parsed. An IOException or a "failed" response falls
    // through to return false.
    return nl.getLength() > 0;
}

            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // On failure both the net amount and commission labels are blanked, and the done
            // button stays hidden because the text watcher already hid it.
            if (!aBoolean) {
                tv_net_amount.setText("");
                tv_commison_amt.setText("");
                return;
            }
            // The net total is the charge plus the typed amount. For example, an amount of "250"
            // and a CHARGES value of 5 give comssionAmount 5.0 and netAmount 255.0, shown as
            // "255.0".
            if (!transferAmount.equals("")) {
                comssionAmount = trasnferCommison;
                netAmount = comssionAmount + Double.parseDouble(transferAmount);
                tv_net_amount.setText(String.valueOf(netAmount));
            } else if (transferAmount.equals("") || transferAmount.length() < 1) {
                tv_net_amount.setText("");
                tv_done.setVisibility(View.GONE);
                tv_commison_amt.setText("");
            }
            // Runs after either branch: the commission label gets the current comssionAmount and
            // the done button becomes visible.
            tv_commison_amt.setText(String.valueOf(comssionAmount));
            tv_done.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public void onCancel(DialogInterface dialogInterface) {

        }
    }

    /**
     * Starts the final transfer request, or opens the no-internet screen when there is no
     * connectivity.
     */
    private void callMoneyTransfer() {
        if (NetworkConnectivity.checkNow(getApplicationContext())) {
            async_task = new callTransfer().execute();
        } else {
            NativeUtils.callNoInternetActivity(MoneyTransferActivity.this);
        }
    }
    /**
     * Shows a non-cancelable dialog built from the parsed transfer result. The only way out is its
     * done button, which leaves for the beneficiary details screen.
     */
    private void showSuccessPopup(HashMap<String, String> map) {
        transferStatusDialog = new Dialog(MoneyTransferActivity.this);
        transferStatusDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        transferStatusDialog.setContentView(R.layout.dialog_fundtransfer_status);
        transferStatusDialog.setCancelable(false);
        transferStatusDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        transferStatusDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        ImageView img_failed = transferStatusDialog.findViewById(R.id.img_failed);
        ImageView img_success = transferStatusDialog.findViewById(R.id.img_success);
        TextView tv_amount, tv_transaction_id, tv_done,tv_tittle;
        tv_amount = transferStatusDialog.findViewById(R.id.tv_amount);
        tv_transaction_id = transferStatusDialog.findViewById(R.id.tv_transaction_id);
        tv_done = transferStatusDialog.findViewById(R.id.tv_done);
        tv_tittle=transferStatusDialog.findViewById(R.id.tv_tittle);
        // Any STATUS other than "FAILED" is shown as a success, with the success image and title.
        if (map.get("STATUS").equals("FAILED")) {
            img_failed.setVisibility(View.VISIBLE);
            tv_tittle.setText("Transaction Failed");
        } else {
            img_success.setVisibility(View.VISIBLE);
            tv_tittle.setText("Transaction Success");
        }


        tv_transaction_id.setText(map.get("REFNO"));
        tv_amount.setText(map.get("AMOUNT"));

        // Dismisses the dialog, opens the beneficiary details screen and finishes this activity so
        // the transfer screen cannot be reached again with back.
        tv_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                transferStatusDialog.dismiss();
                Intent i=new Intent(MoneyTransferActivity.this,CustomerBeneficiaryDetailsActivity.class);
                startActivity(i);
                finish();
            }
        });
        transferStatusDialog.show();
    }

    /**
     * Sends the actual transfer and collects STATUS, REFNO, ACCOUNTNO and AMOUNT from the response
     * into map for the status dialog.
     */
    private class callTransfer extends AsyncTask<String, Integer, Boolean> implements DialogInterface.OnCancelListener {
        ProgressDialog dismiss;
        String response;
        HashMap<String, String> map = new HashMap<String, String>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog is created on the UI thread before doInBackground starts, and
            // onPostExecute dismisses it.
            dismiss = ArtProgressDialog.show(MoneyTransferActivity.this, false);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            PostData postData = new PostData(getApplicationContext());
            try {
                // User-entered text values are URL-encoded. The amounts are sent as they are, and
                // AdminCharges and RetailerCharges carry trasnferCommison and netAmount. URID is
                // "RC" plus the current epoch time in seconds, so 1234567890123 ms gives
                // "RC1234567890".
                response = postData.postData(NativeUtils.getShdPrefByKey(MoneyTransferActivity.this, "app_domain") + "GPRSService.asmx/TransferMoney?" +
                                "CustomerMobileNo=" + Uri.encode(mobileNumber) +
                                "&Amount=" + transferAmount +
                                "&AdminCharges=" + trasnferCommison +
                                "&RetailerCharges=" + netAmount +
                                "&BFID=" + Uri.encode(bfid) +
                                "&AccountNo=" + Uri.encode(bfaccnum) +
                                "&AccountName=" + Uri.encode(bfname) +
                                "&IFSCCode=" + Uri.encode(bfifsc) +
                                "&URID=RC" + System.currentTimeMillis() / 1000 +
                                "&rid=" + NativeUtils.getShdPrefByKey(MoneyTransferActivity.this, "rid") +
                                "&UID=" + NativeUtils.getShdPrefByKey(MoneyTransferActivity.this, "uid") +
                                "&pwd=" + NativeUtils.getShdPrefByKey(MoneyTransferActivity.this, "pwd"));
                NativeUtils.ErrorLog("Response", response);
                if(response.equals("failed")) {
                    NativeUtils.showToast(MoneyTransferActivity.this,getString(R.string.please_try_again));
                }else {
                    if (dismiss != null) {
                        dismiss.dismiss();
                    }
                    // When several RESULT elements are present, the later ones overwrite the
                    // earlier keys in map.
                    NodeList nl = parser.getDomElement(response).getElementsByTagName("RESULT");
                    for (int i = 0; i < nl.getLength(); i++) {
                        Element e = (Element) nl.item(i);
                        map.put("STATUS", parser.getValue(e, "STATUS"));
                        map.put("REFNO", parser.getValue(e, "REFNO"));
                        map.put("ACCOUNTNO", parser.getValue(e, "ACCOUNTNO"));
                        map.put("AMOUNT", parser.getValue(e, "AMOUNT"));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Success is judged only by whether any RESULT was parsed, not by its STATUS; a parsed
            // "FAILED" status still opens the dialog, which shows the failure.
            return !map.isEmpty();
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {

            super.onPostExecute(aBoolean);
            if (dismiss.isShowing()) {
                dismiss.dismiss();
            }
            if (aBoolean) {
                // Hands map, filled in the background, to the dialog, which reads the STATUS,
                // REFNO and AMOUNT keys.
                showSuccessPopup(map);
            } else {
                NativeUtils.showToast(MoneyTransferActivity.this, getString(R.string.please_try_again));
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {

        }
    }

    // Money Transfer Initiate
    private class callIntiateTransfer extends AsyncTask<String, Integer, Boolean> implements DialogInterface.OnCancelListener {
        /**
         * Shows a progress dialog, sends the same parameters as the transfer to
         * InitiateMoneyTransfer, and continues to callMoneyTransfer only when the response is
         * accepted.
         */
        ProgressDialog dismiss;
        String response;
        HashMap<String, String> map = new HashMap<String, String>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dismiss = ArtProgressDialog.show(MoneyTransferActivity.this, false);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            PostData postData = new PostData(getApplicationContext());
            try {
                response = postData.postData(NativeUtils.getShdPrefByKey(MoneyTransferActivity.this, "app_domain") + "GPRSService.asmx/InitiateMoneyTransfer?" +
                                "CustomerMobileNo=" + Uri.encode(mobileNumber) +
                                "&Amount=" + transferAmount +
                                "&AdminCharges=" + trasnferCommison +
                                "&RetailerCharges=" + netAmount +
                                "&BFID=" + Uri.encode(bfid) +
                                "&AccountNo=" + Uri.encode(bfaccnum) +
                                "&AccountName=" + Uri.encode(bfname) +
                                "&IFSCCode=" + Uri.encode(bfifsc) +
                                "&URID=RC" + System.currentTimeMillis() / 1000 +
                                "&rid=" + NativeUtils.getShdPrefByKey(MoneyTransferActivity.this, "rid") +
                                "&UID=" + NativeUtils.getShdPrefByKey(MoneyTransferActivity.this, "uid") +
                                "&pwd=" + NativeUtils.getShdPrefByKey(MoneyTransferActivity.this, "pwd"));
                NativeUtils.ErrorLog("Response", response);
                if(response.equals("failed")) {
                    NativeUtils.showToast(MoneyTransferActivity.this,getString(R.string.please_try_again));
                }else {
                    if (dismiss != null) {
                        dismiss.dismiss();
                    }
                    // Only the first AIR element is read, and only a RESULT value of exactly
                    // "TRUE" counts as accepted. No AIR element, or any other value, returns
                    // false.
                    NodeList nl = parser.getDomElement(response).getElementsByTagName("AIR");
                    if(nl.getLength() > 0) {
                        Element e = (Element) nl.item(0);
                        if (parser.getValue(e, "RESULT").equals("TRUE")) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {

            super.onPostExecute(aBoolean);
            if (dismiss.isShowing()) {
                dismiss.dismiss();
            }
            // On success the final transfer starts. This task's progress dialog has already
            // closed, and callTransfer opens its own.
            if (aBoolean) {
                callMoneyTransfer();
            } else {
                NativeUtils.showToast(MoneyTransferActivity.this, getString(R.string.please_try_again));
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {

        }
    }
    /**
     * Builds part of the confirmation chain. When the app name, lower-cased, equals one fixed
     * value, the initiate step is skipped and the transfer is sent right away. Every other app
     * name goes through callIntiateTransfer first.
     */
    private void callIntiateMonetTransfer() {
        String appName = getString(R.string.app_name);
        if (appName.toLowerCase().equals("rechargepanda")) {
            callMoneyTransfer();
        } else {
            if (NetworkConnectivity.checkNow(getApplicationContext())) {
                async_task = new callIntiateTransfer().execute();
            } else {
                NativeUtils.callNoInternetActivity(MoneyTransferActivity.this);
            }
        }
    }
    //===========validate balance============
    private class validatebalance extends AsyncTask<String, Integer, Boolean> implements DialogInterface.OnCancelListener {
        /**
         * Asks the server whether the account can cover netAmount, the amount plus the charge, and
         * only then continues to the initiate or transfer step.
         */
        ProgressDialog dismiss;
        String response;
        HashMap<String, String> map = new HashMap<String, String>();
        @Override
        protected Boolean doInBackground(String... strings) {
            PostData postData = new PostData(getApplicationContext());
            try {
                // The amount checked is netAmount, not transferAmount. With 250 typed and a charge
                // of 5, the request carries Amount=255.0.
                response = postData.postData(NativeUtils.getShdPrefByKey(MoneyTransferActivity.this, "app_domain") + "GPRSService.asmx/ValidateMoneyTransferBalance?" +
                        "uid=" + NativeUtils.getShdPrefByKey(MoneyTransferActivity.this, "uid") +
                        "&pwd=" + NativeUtils.getShdPrefByKey(MoneyTransferActivity.this, "pwd") +
                        "&RID=" + NativeUtils.getShdPrefByKey(MoneyTransferActivity.this, "rid") +
                        "&Amount=" + netAmount);
                NativeUtils.ErrorLog("Response", response);
                if(response.equals("failed")) {
                    NativeUtils.showToast(MoneyTransferActivity.this,getString(R.string.please_try_again));
                }else {
                    if (dismiss != null) {
                        dismiss.dismiss();
                    }
                    // Reads the first AIR element and treats a RESULT of exactly "TRUE" as enough
                    // balance; any other value returns false and ends the chain with a toast.
                    NodeList nl = parser.getDomElement(response).getElementsByTagName("AIR");
                    Element e = (Element) nl.item(0);
                    if (parser.getValue(e, "RESULT").equals("TRUE")) {
                        return true;
                    } else {
                        return false;
                    }

                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Checks both for null and for showing before dismissing, so the null-safe paths are
            // kept.
            if (dismiss != null && dismiss.isShowing()) {
                dismiss.dismiss();
            }
            // Moves on only on a non-null true result; a failed check, a parse failure or an
            // IOException all lead to the same retry toast.
            if (aBoolean != null && aBoolean) {
                callIntiateMonetTransfer();
            } else {
                NativeUtils.showToast(MoneyTransferActivity.this, getString(R.string.please_try_again));
            }
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A non-cancelable progress dialog is shown while the balance check runs.
            dismiss = ArtProgressDialog.show(MoneyTransferActivity.this, false);
        }

        @Override
        public void onCancel(DialogInterface dialog) {

        }
    }

}
