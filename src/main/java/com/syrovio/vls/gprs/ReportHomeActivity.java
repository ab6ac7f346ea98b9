/*
 * Report menu screen whose tiles open other report screens. The transaction-list tile opens
 * GetList with a "Count" extra of the int 900, the purchase tile opens TransactionReport, and the
 * day-book tile opens DayReport. showGetListCountDialog builds a count picker whose four
 * checkboxes act as one choice: a preset tick writes "10", "30" or "50" into the shared count
 * field, and the custom tick reveals a text field. Done then starts GetList with the chosen count
 * as a String extra.
 */
package com.syrovio.vls.gprs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrovio.vls.ArtActivity;
import com.syrovio.vls.R;

public class ReportHomeActivity extends ArtActivity {
    LinearLayout ll_transaction_list,ll_purchase_report,ll_payment_report,ll_day_book;
    Dialog dialog_Count;
    /**
     * Holds the preset picked in the count dialog, or the typed text when Done is pressed with the
     * custom box ticked. It starts empty, so pressing Done with no choice shows a toast instead of
     * launching GetList.
     */
    String count = "";
    /**
     * The lint check for a missing super.onCreate(Bundle) call is silenced because the code calls
     * ArtActivity's two-argument overload, which also takes the layout.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState,R.layout.activity_report_home);
        // Views can only be found after the layout has been set by the super call above.
        intView();
    }

    private void intView() {
        ll_transaction_list = findViewById(R.id.ll_transaction_list);
        ll_purchase_report = findViewById(R.id.ll_purchase_report);
        ll_payment_report =findViewById(R.id.ll_payment_report);
        ll_day_book=findViewById(R.id.ll_day_book);
        ll_transaction_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ReportHomeActivity.this,GetList.class);
                // Passed as an int, so GetList receives 900 here, while the count dialog passes
                // the same key as a String.
                intent.putExtra("Count",900);
                startActivity(intent);
            }
        });

        ll_purchase_report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(ReportHomeActivity.this,TransactionReport.class);
                startActivity(intent);
            }
        });

        ll_day_book.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ReportHomeActivity.this, DayReport.class));
            }
        });
    }

    /**
     * Each box's click handler unticks the other three, so at most one choice stays ticked, like a
     * radio group. The dialog is shown before its views are wired, which works because the views
     * already exist once setContentView has run.
     */
    private void showGetListCountDialog() {
        dialog_Count = new Dialog(this);
        dialog_Count.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_Count.setContentView(R.layout.dialog_count);
        dialog_Count.setTitle("");
        dialog_Count.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog_Count.show();
        TextView tv_done = dialog_Count.findViewById(R.id.tv_done);
        TextView tv_cancel = dialog_Count.findViewById(R.id.tv_cancel);
        final TextView et_count =dialog_Count.findViewById(R.id.et_count);
        final CheckBox cb_ten = dialog_Count.findViewById(R.id.cb_ten);
        final CheckBox cb_thirty = dialog_Count.findViewById(R.id.cb_thirty);
        final CheckBox cb_fifty = dialog_Count.findViewById(R.id.cb_fifty);
        final CheckBox cb_custom=dialog_Count.findViewById(R.id.cb_custom);
        cb_custom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ticking custom clears every preset and shows the input. The count field keeps
                // any earlier preset value until Done reads the typed text.
                if (cb_custom.isChecked()){
                    cb_ten.setChecked(false);
                    cb_thirty.setChecked(false);
                    cb_fifty.setChecked(false);
                    et_count.setVisibility(View.VISIBLE);
                }
                else {
                    // The click has already unticked the box, so this only hides the custom input
                    // again.
                    cb_custom.setChecked(false);
                    et_count.setVisibility(View.GONE);
                }
            }
        });
        cb_ten.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cb_ten.isChecked()){
                    cb_custom.setChecked(false);
                    cb_thirty.setChecked(false);
                    cb_fifty.setChecked(false);
                    // Unticking a preset later does not reset count. For example, ticking ten and
                    // then unticking it still leaves "10" for Done to use.
                    count ="10";
                }
                else {
                    cb_ten.setChecked(false);
                }
            }
        });
        cb_thirty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cb_thirty.isChecked()){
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
            public void onClick(View view) {
                if (cb_fifty.isChecked()){
                    cb_custom.setChecked(false);
                    cb_ten.setChecked(false);
                    cb_thirty.setChecked(false);
                    count ="50";
                }
                else {
                    cb_fifty.setChecked(false);
                }
            }
        });
        tv_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog closes before the branch runs, so it is gone whether GetList starts
                // or the toast appears.
                dialog_Count.dismiss();
                if (cb_custom.isChecked()){
                    // The typed text is used as is, so typing 25 sends "25" and an empty field
                    // sends "".
                    count =et_count.getText().toString();
                    Intent intent = new Intent(ReportHomeActivity.this,GetList.class);
                    intent.putExtra("Count",count);
                    startActivity(intent);
                }
                else {
                    // This branch is reached only when custom is unticked, so it relies on the
                    // last preset written to count.
                    if(!count.equals("")){
                        Intent intent = new Intent(ReportHomeActivity.this,GetList.class);
                        intent.putExtra("Count",count);
                        startActivity(intent);
                    }
                    else {
                        Toast.makeText(ReportHomeActivity.this, "Please Select Count", Toast.LENGTH_SHORT).show();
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
}
