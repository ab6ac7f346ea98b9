/*
 * RecyclerView adapter that renders each transfer map as a row_distributor_transfer_list row with
 * the DATETIME, RETAILERID, AMOUNT and CURBAL values, with no click handling. The context must be
 * an Activity because of the cast, and the list is held by reference, so a caller that changes it
 * must notify the adapter.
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

public class DistributorListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The empty default is always replaced in the constructor.
     */
    ArrayList<HashMap<String, String>> ListItems = new ArrayList<>();
    Activity activity;

    public DistributorListAdapter(Context context, ArrayList<HashMap<String, String>> getTransferList) {
        // A context that is not an Activity throws ClassCastException.
        activity = (Activity) context;
        ListItems = getTransferList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(activity).inflate(R.layout.row_distributor_transfer_list, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ViewHolder holder = (ViewHolder) viewHolder;
        // Bound positions are always below size, so a non-empty list has an entry at position;
        // absent keys give null.
        if (!ListItems.isEmpty()) {
            holder.tv_date_time.setText(ListItems.get(position).get("DATETIME"));
            holder.tv_retailer_id.setText(ListItems.get(position).get("RETAILERID"));
            holder.tv_amount.setText(ListItems.get(position).get("AMOUNT"));
            holder.tv_cur_bal.setText(ListItems.get(position).get("CURBAL"));
        }
    }

    @Override
    public int getItemCount() {
        return ListItems.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tv_date_time, tv_retailer_id, tv_amount, tv_cur_bal;

        /**
         * All four views read in onBindViewHolder are found here, once per inflated row.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            tv_date_time= itemView.findViewById(R.id.tv_date_time);
            tv_retailer_id  = itemView.findViewById(R.id.tv_retailer_id);
            tv_amount   = itemView.findViewById(R.id.tv_amount);
            tv_cur_bal  = itemView.findViewById(R.id.tv_cur_bal);
        }
    }
}
