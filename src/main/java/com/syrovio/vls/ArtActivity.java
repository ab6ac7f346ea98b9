/*
 * Base activity whose two-argument onCreate inflates a given layout, installs a toolbar with no
 * title or home button, binds the balance and retailer-ID views, then either fetches header values
 * in the background or opens the no-internet screen. The fetch posts to the stored domain's
 * DoFrameHeader endpoint, parses each AIR element into a map in the shared menuItems list, and
 * afterwards shows the first entry's MAIN and ID values. The views must be bound before the task
 * starts, because onPostExecute writes to them.
 */
package com.syrovio.vls;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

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

public abstract class ArtActivity extends AppCompatActivity {

    XMLParser parser = new XMLParser();
    /**
     * Written by the background task and read on the UI thread in onPostExecute; entries are only
     * added, and only index 0 is displayed.
     */
    ArrayList<HashMap<String, String>> menuItems = new ArrayList<>();
    TextView tv_mainbal,tv_retailer_id;
    private AsyncTask<String, Integer, Boolean> async_task;

    /**
     * This overload is not the framework's onCreate(Bundle), so it runs only when called
     * explicitly; being final, subclasses cannot reorder its setup steps.
     */
    protected final void onCreate(final Bundle savedInstanceState, int layoutId) {

        super.onCreate(savedInstanceState);
        setContentView(layoutId);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
            getSupportActionBar().setTitle("");
        }

        // Must come before the task starts so that the text views are non-null when onPostExecute
        // sets them.
        initView();

        // When offline, no request is made and the toolbar values keep their layout text.
        if (NetworkConnectivity.checkNow(getApplicationContext())) {
            async_task = new LoadToolbarValue().execute();
        } else {
            NativeUtils.callNoInternetActivity(ArtActivity.this);
        }
    }

    private void initView() {
        tv_mainbal = findViewById(R.id.tv_mainbal);
        tv_retailer_id    = findViewById(R.id.tv_retailer_id);
    }

    private class LoadToolbarValue extends AsyncTask<String, Integer, Boolean> implements DialogInterface.OnCancelListener {

        String response;
        ProgressDialog dismiss;

        @Override
        protected Boolean doInBackground(String... params) {

            PostData mPostData = new PostData(getApplicationContext());
            try {
                NativeUtils.ErrorLog("URL", "GPRSService.asmx/DoFrameHeader?");
                // The URL is plain concatenation of three shared-preference values, so the stored
                // app_domain has to end with the path separator.
                response = mPostData.postData(NativeUtils.getShdPrefByKey(ArtActivity.this,"app_domain") + "GPRSService.asmx/DoFrameHeader?uid=" + NativeUtils.getShdPrefByKey(ArtActivity.this,"uid") + "&pwd=" + NativeUtils.getShdPrefByKey(ArtActivity.this,"pwd"));
                NativeUtils.ErrorLog("Result", response);
                // A literal "failed" from postData skips parsing entirely; any other response is
                // treated as XML.
                if (!response.equals("failed")) {
                    if (dismiss != null) {
                        dismiss.dismiss();
                    }

                    Document doc = parser.getDomElement(response); // getting DOM element
                    NodeList nl = doc.getElementsByTagName("AIR");

                    // Each AIR element becomes one map with ID, MAIN and SPECIAL; for example, two
                    // AIR elements add two maps, but only the first is shown.
                    for (int i = 0; i < nl.getLength(); i++) {
                        // creating new HashMap
                        HashMap<String, String> map = new HashMap<>();
                        Element e = (Element) nl.item(i);
                        // adding each child node to HashMap key => value

                        map.put("ID", parser.getValue(e, "ID"));
                        map.put("MAIN", parser.getValue(e, "MAIN"));
                        map.put("SPECIAL",parser.getValue(e,"SPECIAL"));

                        menuItems.add(map);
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
            // The dialog is created in onPreExecute, which runs before this, so it is non-null
            // here.
            if (dismiss.isShowing()) {
                dismiss.dismiss();
            }
            // If nothing was parsed, the text views keep whatever they already showed.
            if(menuItems!=null && !menuItems.isEmpty())
            {
                tv_mainbal.setText(menuItems.get(0).get("MAIN"));
                tv_retailer_id.setText(menuItems.get(0).get("ID"));
            }
        }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Runs on the UI thread before doInBackground; the reference is kept so both later steps
        // can close the dialog.
        dismiss = ArtProgressDialog.show(ArtActivity.this,false);
    }

    @Override
    public void onCancel(DialogInterface dialog) {

        }
}
}
