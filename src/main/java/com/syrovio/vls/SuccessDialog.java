/*
 * Shows a success message, the first map's RESULT value, in a transparent, untitled,
 * non-cancelable dialog that reuses the recharge-success layout. The done button dismisses the
 * dialog and finishes the host activity, so the context passed in must be an Activity.
 */
package com.syrovio.vls;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class SuccessDialog extends Dialog {
    TextView tv_message, tv_done;
    private final ArrayList<HashMap<String, String>> hashMap;
    private final Context context;

    public SuccessDialog(@NonNull Context context, ArrayList<HashMap<String, String>> hashMap) {
        super(context, R.style.MyDialog_TRANSPARENT);
        this.context = context;
        this.hashMap = hashMap;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_recharge_success);
        this.setCancelable(false);
        setTitle("");

        tv_message = findViewById(R.id.tv_message);
        tv_done = findViewById(R.id.tv_done);

        // A null list leaves the layout's text; a non-null list must hold at least one map.
        if (hashMap != null) {
            tv_message.setText(hashMap.get(0).get("RESULT"));
        }

        tv_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the dialog before finishing lets its window go before the owning
                // activity.
                dismiss();
                ((Activity) context).finish();
            }
        });
    }
}
