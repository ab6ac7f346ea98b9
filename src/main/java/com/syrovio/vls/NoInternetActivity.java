/*
 * Builds its whole screen in code as one centred TextView that holds a no-connection message, with
 * no layout resource and no other logic.
 */
package com.syrovio.vls;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class NoInternetActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView message = new TextView(this);
        message.setGravity(Gravity.CENTER);
        message.setText("No internet connection. Please connect to a network and try again.");
        setContentView(message);
    }
}
