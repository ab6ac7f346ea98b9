/*
 * Shows payment collections in a RecyclerView, one row per map in the caller's list. Each
 * ViewHolder finds five text views once. onBindViewHolder then fills them from the RETAILERID,
 * RETAILERNAME, AMOUNT, PREVOS and CURRENTOS keys of the map at that position.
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

public class PaymentCollectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Activity activity;

    ArrayList<HashMap<String, String>> outStandingItems = new ArrayList<>();

    /**
     * The context must be an Activity or the cast throws. The list is kept by reference, so
     * changes the caller makes to it are what the adapter counts and binds.
     */
    public PaymentCollectionAdapter(Context context, ArrayList<HashMap<String, String>> transactionList) {
        activity = (Activity) context;
        outStandingItems = transactionList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        // The parent is passed only for layout parameters; with attachToRoot false the
        // RecyclerView attaches the row itself.
        View itemView = LayoutInflater.from(activity).inflate(R.layout.row_payment_collection_list, viewGroup, false);

        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        final ViewHolder holder = (ViewHolder) viewHolder;

        // Rows are looked up by position in this list, so the position must stay below its size.
        if (!outStandingItems.isEmpty()) {
            holder.tv_ret_id.setText(outStandingItems.get(position).get("RETAILERID"));
            holder.tv_retailer_name.setText(outStandingItems.get(position).get("RETAILERNAME"));
            // AMOUNT, PREVOS and CURRENTOS are shown exactly as stored; no arithmetic links them
            // here, so any balance math must already be in the map.
            holder.tv_amount.setText(outStandingItems.get(position).get("AMOUNT"));
            holder.tv_pre_bal.setText(outStandingItems.get(position).get("PREVOS"));
            holder.tv_outstanding.setText(outStandingItems.get(position).get("CURRENTOS"));
        }
    }

    @Override
    public int getItemCount() {
        return outStandingItems.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView tv_retailer_name, tv_pre_bal, tv_outstanding, tv_amount, tv_ret_id;

        public ViewHolder(View itemView) {
            super(itemView);

            // Each field is matched to the view id of the same name in
            // row_payment_collection_list.
            tv_ret_id = itemView.findViewById(R.id.tv_ret_id);
            tv_retailer_name = itemView.findViewById(R.id.tv_retailer_name);
            tv_pre_bal = itemView.findViewById(R.id.tv_pre_bal);
            tv_outstanding = itemView.findViewById(R.id.tv_outstanding);
            tv_amount = itemView.findViewById(R.id.tv_amount);
        }
    }
}
