/*
 * Shows a list of beneficiaries, one string map per row with name, account number and IFSC code,
 * and reports row taps to an optional listener. RecyclerView inflates rows through
 * onCreateViewHolder and fills them in onBindViewHolder. Each row's ViewHolder forwards its clicks
 * to the listener set by SetOnItemClickListener.
 */
package com.syrovio.vls.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrovio.vls.R;
import com.syrovio.vls.interfaces.OnItemRecycleClickListener;

import java.util.ArrayList;
import java.util.HashMap;

public class MnyCustomerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    ArrayList<HashMap<String, String>> customertList = new ArrayList<>();
    Activity activity;
    OnItemRecycleClickListener mItemClickListener;

    public MnyCustomerListAdapter(Context context, ArrayList<HashMap<String, String>> ebMenuList) {
        // The context must be an Activity, since it is cast here and then used to inflate rows.
        activity = (Activity) context;
        // Kept by reference, so the caller's later edits appear once the adapter is notified.
        this.customertList = ebMenuList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(activity).inflate(R.layout.row_customer_list, parent, false);
        return new ViewHolder(itemView);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns this class's ViewHolder.
        MnyCustomerListAdapter.ViewHolder viewHolder = (MnyCustomerListAdapter.ViewHolder) holder;
        if (!customertList.isEmpty()) {
            // Values are read by the keys beneficiaryName, beneficiaryAccountNumber and ifscCode,
            // exactly as spelled and cased.
            viewHolder.tv_bf_name.setText(customertList.get(position).get("beneficiaryName"));
            viewHolder.tv_bf_account_number.setText(customertList.get(position).get("beneficiaryAccountNumber"));
            viewHolder.tv_bf_ifsc_code.setText(customertList.get(position).get("ifscCode"));
        }
    }

    @Override
    public int getItemCount() {
        return customertList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        TextView tv_bf_name, tv_bf_account_number, tv_bf_ifsc_code;

        public ViewHolder(View itemView) {
            super(itemView);
            tv_bf_name = itemView.findViewById(R.id.tv_bf_name);
            tv_bf_account_number = itemView.findViewById(R.id.tv_bf_account_number);
            tv_bf_ifsc_code = itemView.findViewById(R.id.tv_bf_ifsc_code);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The listener is read at click time, so one set after the rows are built still
            // receives their clicks, and taps made before any listener is set are ignored.
            if(mItemClickListener != null){
                // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row is being
                // removed or the data has changed without a layout pass, and the listener then
                // receives -1.
                mItemClickListener.onItemClick(v,getAdapterPosition());
            }
        }
    }
    public void SetOnItemClickListener(final OnItemRecycleClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }
}
