/*
 * Shows a list of branches in a title-less dialog with a transparent background, and reports the
 * tapped one. The caller passes the rows and a BranchDialogInterface. onCreate builds the
 * RecyclerView with BranchListAdapter over those rows, then hooks the item click, which passes
 * this dialog and the row's BANKDET and BID values to the callback.
 */
package com.syrovio.vls.gprs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;

import com.syrovio.vls.R;
import com.syrovio.vls.adapter.BranchListAdapter;
import com.syrovio.vls.interfaces.BranchDialogInterface;
import com.syrovio.vls.interfaces.OnItemRecycleViewClickListener;

import java.util.ArrayList;
import java.util.HashMap;

public class BranchDialog extends Dialog {

    Activity mcontex;
    RecyclerView rv_companylist;
    private ArrayList<HashMap<String, String>> branch_List = new ArrayList<HashMap<String, String>>();
    BranchDialogInterface mBranchDialogInterface;
    LinearLayoutManager mLinearLayoutManager;
    BranchListAdapter branchListAdapter;

    public BranchDialog(Context context, ArrayList<HashMap<String, String>> branch_list, BranchDialogInterface mDialogInterface) {
        super(context, R.style.MyDialog_TRANSPARENT);
        // The context is cast to Activity, so any other kind of Context throws ClassCastException.
        // The given list replaces the empty default and is used as passed.
        this.mcontex = (Activity) context;
        this.branch_List = branch_list;
        this.mBranchDialogInterface = mDialogInterface;
    }

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        // The no-title feature is requested before setContentView, as Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_branch_list);
        // initViews must run first, because it creates branchListAdapter, on which clickListener
        // sets the listener.
        initViews();
        clickListener();
    }

    private void clickListener() {
        branchListAdapter.SetOnItemClickListener(new OnItemRecycleViewClickListener() {
            @Override
            public void onItemClick(View itemView, int pos) {
                // The dialog does not close itself here; the callback receives this dialog and
                // decides what to do with it. A row missing either key passes null for that value.
                mBranchDialogInterface.onReceive(BranchDialog.this, branch_List.get(pos).get("BANKDET"), branch_List.get(pos).get("BID"));
            }
        });
    }

    private void initViews() {
        rv_companylist = findViewById(R.id.rv_branchlist);
        mLinearLayoutManager = new LinearLayoutManager(mcontex);
        rv_companylist.setLayoutManager(mLinearLayoutManager);
        branchListAdapter = new BranchListAdapter(mcontex, branch_List);
        rv_companylist.setAdapter(branchListAdapter);
    }
}
