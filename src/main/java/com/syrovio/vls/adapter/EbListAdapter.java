/*
 * RecyclerView adapter that renders each bill-payment map as a row_eb_list row, copying the
 * SERVICENO, DATETIME, AMOUNT, STATUS, REFNO and REMARKS values into six text views, with no click
 * handling. The context must be an Activity because of the cast, and the list is held by
 * reference, so a caller that changes it must notify the adapter.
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

import java.util.ArrayList;
import java.util.HashMap;

public class EbListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The empty default is always replaced by the constructor's argument.
     */
    ArrayList<HashMap<String, String>> ebListItems = new ArrayList<>();
    Activity activity;

    public EbListAdapter(Context context, ArrayList<HashMap<String, String>> ebMenuList) {
        // A context that is not an Activity throws ClassCastException.
        activity = (Activity) context;
        ebListItems = ebMenuList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(activity).inflate(R.layout.row_eb_list, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ViewHolder holder = (ViewHolder) viewHolder;
        // RecyclerView binds only positions below getItemCount, so a non-empty list always has an
        // entry here; a missing key yields null.
        if (!ebListItems.isEmpty()) {
            holder.tv_service_number.setText(ebListItems.get(position).get("SERVICENO"));
            holder.tv_date_time.setText(ebListItems.get(position).get("DATETIME"));
            holder.tv_amount.setText(ebListItems.get(position).get("AMOUNT"));
            holder.tv_status.setText(ebListItems.get(position).get("STATUS"));
            holder.tv_ref_no.setText(ebListItems.get(position).get("REFNO"));
            holder.tv_remark.setText(ebListItems.get(position).get("REMARKS"));
        }
    }

    @Override
    public int getItemCount() {
        return ebListItems.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tv_service_number, tv_date_time, tv_amount, tv_status, tv_ref_no, tv_remark;

        /**
         * Each of the six views written in onBindViewHolder is looked up once here and reused
         * whenever the row is recycled.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            tv_service_number = itemView.findViewById(R.id.tv_service_number);
            tv_date_time = itemView.findViewById(R.id.tv_date_time);
            tv_amount = itemView.findViewById(R.id.tv_amount);
            tv_status = itemView.findViewById(R.id.tv_status);
            tv_ref_no = itemView.findViewById(R.id.tv_ref_no);
            tv_remark = itemView.findViewById(R.id.tv_remark);
        }
    }
}
