/*
 * Menu screen with two tappable images. Postpaid opens MobileNetwork with "activity" set to
 * "postpaid", and MobileNetwork passes that value on to RechargeActivity. Electricity opens EbMenu
 * with no extras.
 */
package com.syrovio.vls.gprs;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.syrovio.vls.ArtActivity;
import com.syrovio.vls.R;

public class PaymentHome extends ArtActivity {
    ImageView img_payments,img_postpaid,img_elecricity;
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_payment_home);
        initView();
    }

    private void initView() {
        img_postpaid = findViewById(R.id.img_postpaid);
        img_elecricity = findViewById(R.id.img_elecricity);
        img_postpaid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PaymentHome.this, MobileNetwork.class);
                // This tag is the only value MobileNetwork reads from its extras.
                intent.putExtra("activity", "postpaid");
                startActivity(intent);
            }
        });
        img_elecricity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PaymentHome.this, EbMenu.class);
                startActivity(intent);
            }
        });
    }
}
