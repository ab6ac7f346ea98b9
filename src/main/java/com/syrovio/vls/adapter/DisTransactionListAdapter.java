/*
 * RecyclerView adapter that renders each transaction map as a row_dis_transaction_list row,
 * showing the DATETIME, MOBILENO, AMOUNT and BALANCE values. Rows have no click handling. The
 * context must be an Activity because of the cast, and the list is held by reference, so changes
 * need adapter notifications from the caller.
 */
package com.syrovio.vls.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrovio.vls.R;

import java.util.ArrayList;
import java.util.HashMap;

public class DisTransactionListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The empty default is always replaced by the constructor's argument.
     */
    ArrayList<HashMap<String, String>> transactionItems = new ArrayList<>();
    Activity activity;

    public DisTransactionListAdapter(Context context, ArrayList<HashMap<String, String>> transactionList) {
        // A context that is not an Activity throws ClassCastException.
        activity = (Activity) context;
        transactionItems = transactionList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(activity).inflate(R.layout.row_dis_transaction_list, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ViewHolder holder = (ViewHolder) viewHolder;
        // For a non-empty list, every bound position is below size; a missing key yields null.
        if (!transactionItems.isEmpty()) {
            holder.tv_date_time.setText(transactionItems.get(position).get("DATETIME"));
            holder.tv_mobile_number.setText(transactionItems.get(position).get("MOBILENO"));
            holder.tv_amount.setText(transactionItems.get(position).get("AMOUNT"));
            holder.tv_balance.setText(transactionItems.get(position).get("BALANCE"));
        }
    }

    @Override
    public int getItemCount() {
        return transactionItems.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout ll_remark;
        /**
         * Only tv_date_time, tv_mobile_number, tv_amount and tv_balance are looked up below; the
         * others stay null, so binding code must not use them without first adding a findViewById.
         */
        TextView  tv_transaction_id, tv_date_time, tv_mobile_number, tv_amount,tv_balance, tv_status, tv_remark,
                tv_retailer_id, tv_network;


        public ViewHolder(View itemView) {
            super(itemView);
            tv_date_time = itemView.findViewById(R.id.tv_date_time);
            tv_mobile_number = itemView.findViewById(R.id.tv_mobile_number);
            tv_amount = itemView.findViewById(R.id.tv_amount);
            tv_balance = itemView.findViewById(R.id.tv_balance);
        }
    }


}
