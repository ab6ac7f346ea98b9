/*
 * Runs the login screen. On start it restores any saved credentials and fetches two base URLs in
 * background tasks, storing them as the app_domain and money_transfer_url preferences. A tap on
 * login saves or clears the remembered credentials, then DoLogin posts the URI-encoded name and
 * password to ValidateLoginCredentials and stores uid, pwd, rid and tpass. When DoLogin parses a
 * login row, it chains checkUserType, which reads those stored values back, saves the reported
 * category as user_type and opens the retailer or distributor menu. The tasks pass data only
 * through shared preferences and the menuItems list, so a login can go ahead only once app_domain
 * has been stored.
 */
package com.syrovio.vls.gprs;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.syrovio.vls.R;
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

public class LoginActivity extends AppCompatActivity {

    CheckBox cb_save_password;
    TextView tv_login;
    EditText et_user_name, et_password;
    private AsyncTask<String, Integer, Boolean> async_task;
    XMLParser parser = new XMLParser();
    /**
     * Holds the login rows parsed from the AIR elements of the validation reply; whether it is
     * empty after DoLogin decides if checkUserType runs.
     */
    ArrayList<HashMap<String, String>> menuItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
            getSupportActionBar().setTitle(R.string.login);
        }
        initView();
        callFetchDynamicId();
        tv_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields must be non-empty; otherwise the tap does nothing and no message is
                // shown.
                if (et_user_name.getText().toString().length() != 0 && et_password.getText().toString().length() != 0) {
                    // With the box ticked, the typed name and password are remembered, and
                    // id_checked makes initView tick the box on the next launch.
                    if (cb_save_password.isChecked()) {
                        NativeUtils.setShdPrefByKey(LoginActivity.this, "user_name", et_user_name.getText().toString());
                        NativeUtils.setShdPrefByKey(LoginActivity.this, "user_password", et_password.getText().toString());
                        NativeUtils.setBooleanPreference(LoginActivity.this, "id_checked", true);
                    } else if (NativeUtils.getShdPrefByKey(LoginActivity.this, "user_name") != null) {
                        NativeUtils.clearShdPrefSelected(LoginActivity.this, "user_name");
                        NativeUtils.clearShdPrefSelected(LoginActivity.this, "user_password");
                        NativeUtils.clearShdPrefSelected(LoginActivity.this, "rid");
                        NativeUtils.clearShdPrefSelected(LoginActivity.this, "tpass");
                        NativeUtils.setBooleanPreference(LoginActivity.this, "id_checked", false);
                    }
                    doLogin();
                }
            }
        });
    }

    @SuppressLint("NewApi")
    private void callFetchDynamicId() {
        if (NetworkConnectivity.checkNow(getApplicationContext())) {
            async_task = new FetchDynamicID().execute();
        } else {
            NativeUtils.callNoInternetActivity(this);
        }
        if (NetworkConnectivity.checkNow(getApplicationContext())) {
            async_task = new FetchMoneyTransferURL().execute();
        } else {
            NativeUtils.callNoInternetActivity(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Login is refused with the address-failure toast while app_domain equals "", so
     * FetchDynamicID must have stored an address first. Name and password are URI-encoded here so
     * the query string stays well formed, which also means the uid and pwd stored later are in
     * encoded form and can be put into later URLs as they are.
     */
    private void doLogin() {
        if (!NativeUtils.getShdPrefByKey(LoginActivity.this, "app_domain").
                equals("")) {
            if (NetworkConnectivity.checkNow(getApplicationContext())) {
                async_task = new DoLogin().execute(Uri.encode(et_user_name.getText().toString()),
                        Uri.encode(et_password.getText().toString()));
            } else {
                NativeUtils.callNoInternetActivity(this);
            }
        } else {
            loginFailedAlert();
        }
    }

    /**
     * Prefills the form from the values saved by an earlier login made with the box ticked.
     */
    private void initView() {
        cb_save_password = findViewById(R.id.cb_save_password);
        tv_login = findViewById(R.id.tv_login);
        et_user_name = findViewById(R.id.et_user_name);
        et_password = findViewById(R.id.et_password);

        if (NativeUtils.getShdPrefByKey(LoginActivity.this, "user_name") != null) {
            et_user_name.setText(NativeUtils.getShdPrefByKey(LoginActivity.this, "user_name"));
        }
        if (NativeUtils.getShdPrefByKey(LoginActivity.this, "user_password") != null) {
            et_password.setText(NativeUtils.getShdPrefByKey(LoginActivity.this, "user_password"));
        }
        if (NativeUtils.getBooleanPreference(LoginActivity.this, "id_checked", false)) {
            cb_save_password.setChecked(true);
        }
    }

    private void loginFailedAlert() {
        Toast.makeText(this, getString(R.string.ip_address_failed), Toast.LENGTH_SHORT).show();
    }

    @SuppressLint("NewApi")
    private class DoLogin extends AsyncTask<String, Integer, Boolean> implements DialogInterface.OnCancelListener {

        ProgressDialog dismiss;
        String response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dismiss = ArtProgressDialog.show(LoginActivity.this, false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            PostData postData = new PostData(getApplicationContext());
            try {
                NativeUtils.ErrorLog("URL", "GPRSService.asmx/ValidateLoginCredentials?");
                response = postData.postData(
                        NativeUtils.getShdPrefByKey(LoginActivity.this, "app_domain")
                                + "GPRSService.asmx/ValidateLoginCredentials?" + "uid="
                                + params[0] + "&pwd=" + params[1]);
                if (!response.equals("failed")) {
                    // uid and pwd are stored before the reply is parsed, so they are saved even
                    // when the service then reports FAILED; checkUserType reads them back from
                    // preferences.
                    NativeUtils.setShdPrefByKey(LoginActivity.this, "uid", params[0]);
                    NativeUtils.setShdPrefByKey(LoginActivity.this, "pwd", params[1]);
                    if (dismiss != null) {
                        dismiss.dismiss();
                    }
                    Document doc = parser.getDomElement(response);
                    NodeList nl = doc.getElementsByTagName("AIR");
                    // menuItems is cleared on every pass, so it holds only the current AIR element
                    // and get(0) is that element; with several AIR elements, the RID and TPASS of
                    // the last one end up stored.
                    for (int i = 0; i < nl.getLength(); i++) {
                        menuItems.clear();
                        HashMap<String, String> map = new HashMap<String, String>();
                        Element e = (Element) nl.item(i);

                        // A RESULT containing FAILED returns right after the clear, leaving
                        // menuItems empty. Example: one AIR element with RESULT FAILED is cleared,
                        // false is returned, and onPostExecute sees an empty list and calls
                        // loginFailedAlert.
                        if (parser.getValue(e, "RESULT").contains("FAILED")) {
                            return false;
                        }
                        map.put("ID", parser.getValue(e, "ID"));
                        map.put("NAME", parser.getValue(e, "NAME"));
                        map.put("RID", parser.getValue(e, "RID"));
                        map.put("TPASS", parser.getValue(e, "TPASS"));
                        menuItems.add(map);
                        NativeUtils.clearShdPrefSelected(LoginActivity.this, "rid");
                        NativeUtils.clearShdPrefSelected(LoginActivity.this, "tpass");
                        NativeUtils.setShdPrefByKey(LoginActivity.this, "rid",
                                menuItems.get(0).get("RID"));
                        NativeUtils.setShdPrefByKey(LoginActivity.this, "tpass",
                                menuItems.get(0).get("TPASS"));
                    }

                } else {
                    if (dismiss != null) {
                        dismiss.dismiss();
                    }
                    NativeUtils.showToast(LoginActivity.this, getString(R.string.please_try_again));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // onPostExecute does not read this value; success is judged from menuItems.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (dismiss.isShowing()) {
                dismiss.dismiss();
            }
            // An empty menuItems covers both a FAILED result and a reply with no AIR elements.
            // Otherwise the user category is fetched next, and that request uses the rid just
            // stored.
            if (menuItems.isEmpty()) {
                loginFailedAlert();
                menuItems.clear();
            } else {
                if (NetworkConnectivity.checkNow(getApplicationContext())) {
                    async_task = new checkUserType().execute();
                } else {
                    NativeUtils.callNoInternetActivity(LoginActivity.this);
                }
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
        }
    }

    /**
     * Asks CheckUserCategory for the user's category using the uid, pwd and rid stored by DoLogin,
     * so it is started only from DoLogin's onPostExecute after those values are saved.
     */
    private class checkUserType extends AsyncTask<String, Integer, Boolean> implements DialogInterface.OnCancelListener {

        ProgressDialog dismiss;
        String response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dismiss = ArtProgressDialog.show(LoginActivity.this, false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            PostData postData = new PostData(getApplicationContext());
            try {
                response = postData.postData(
                        NativeUtils.getShdPrefByKey(LoginActivity.this, "app_domain")
                                + "GPRSService.asmx/CheckUserCategory?" + "uid="
                                + NativeUtils.getShdPrefByKey(LoginActivity.this, "uid") + "&pwd="
                                + NativeUtils.getShdPrefByKey(LoginActivity.this, "pwd")
                                + "&rid=" + NativeUtils.getShdPrefByKey(LoginActivity.this, "rid"));
                if (!response.equals("failed")) {
                    if (dismiss != null) {
                        dismiss.dismiss();
                    }
                    Document doc = parser.getDomElement(response);
                    // Only the first AIR element is read, and its RESULT text is kept as
                    // user_type.
                    Element e = (Element) doc.getElementsByTagName("AIR").item(0);
                    NativeUtils.setShdPrefByKey(LoginActivity.this, "user_type", parser.getValue(e, "RESULT"));
                } else {
                    if (dismiss != null) {
                        dismiss.dismiss();
                    }
                    NativeUtils.showToast(LoginActivity.this, getString(R.string.please_try_again));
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
            Log.e("UserType", NativeUtils.getShdPrefByKey(LoginActivity.this, "user_type"));
            // Matching is by substring with RETAILER tested first, so a category containing both
            // words opens the retailer menu; any other text gives the failure toast.
            if (NativeUtils.getShdPrefByKey(LoginActivity.this, "user_type") != null) {
                if (NativeUtils.getShdPrefByKey(LoginActivity.this, "user_type").contains("RETAILER")) {
                    Intent intent = new Intent(LoginActivity.this, RetailerMenuActivity.class);
                    startActivity(intent);
                } else if (NativeUtils.getShdPrefByKey(LoginActivity.this, "user_type").contains("DISTRIBUTOR")) {
                    Intent intent = new Intent(LoginActivity.this, DistributorMenu.class);
                    startActivity(intent);
                } else {
                    loginFailedAlert();
                }
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
        }
    }

    /**
     * Looks up the base address of the service for this app's id; a "failed" or "0 results" reply
     * leaves url empty.
     */
    private class FetchDynamicID extends AsyncTask<String, Integer, Boolean> implements DialogInterface.OnCancelListener {
        ProgressDialog dismiss;
        String response;
        String url = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dismiss = ArtProgressDialog.show(LoginActivity.this, false);

        }

        @Override
        protected Boolean doInBackground(String... params) {
            PostData postData = new PostData(getApplicationContext());
            try {
                response = postData.getData(
                        "http://dynamic-url.example/DynamicURL.php?ID="
                                + getString(R.string.app_id) + "&ServiceType=APP");
                if (!response.equals("failed")) {
                    // A literal "0 results" reply returns false with nothing kept, so no address
                    // is stored.
                    if (response.equals("0 results")) {
                        return false;
                    } else {
                        url = response;
                    }
                } else {
                    if (dismiss != null) {
                        dismiss.dismiss();
                    }
                    NativeUtils.showToast(LoginActivity.this, getString(R.string.please_try_again));
                    return false;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // The outcome is applied only while the progress dialog is still showing. On the
            // "failed" path doInBackground has already dismissed it, so only the earlier retry
            // toast appears and neither the preference nor the address-failure toast is written.
            if (dismiss.isShowing()) {
                dismiss.dismiss();
                if (!url.equals("")) {
                    // The trailing slash lets callers append the service path directly, so a
                    // stored base X becomes X/GPRSService.asmx/ValidateLoginCredentials?... in
                    // DoLogin.
                    NativeUtils.setShdPrefByKey(LoginActivity.this, "app_domain", url + "/");
                } else {
                    Toast.makeText(LoginActivity.this, getString(R.string.ip_address_failed), Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
        }
    }

    /**
     * Performs the same kind of lookup for the money-transfer service, without a progress dialog,
     * and stores the result as money_transfer_url.
     */
    private class FetchMoneyTransferURL extends AsyncTask<String, Integer, Boolean> implements DialogInterface.OnCancelListener {
        String response;
        String url = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            PostData postData = new PostData(getApplicationContext());
            try {

                response = postData.getData(
                        "http://dynamic-url.example/DynamicURL.php?ID="
                                + "YOUR_MONEY_APP_ID" + "&ServiceType=MONEY");
                if (!response.equals("failed")) {
                    if (response.equals("0 results")) {
                        return false;
                    } else {
                        url = response;
                    }
                } else {
                    NativeUtils.showToast(LoginActivity.this, getString(R.string.please_try_again));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // An empty url (a "failed" reply, "0 results" or an IOException) triggers the same
            // address-failure toast used by the login path.
            if (!url.equals("")) {
                NativeUtils.setShdPrefByKey(LoginActivity.this, "money_transfer_url", url + "/");
            } else {
                loginFailedAlert();
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
        }
    }
}
