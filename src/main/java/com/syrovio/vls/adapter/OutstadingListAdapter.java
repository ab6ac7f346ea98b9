/*
 * Shows retailers' outstanding balances in a RecyclerView, one row per map in the list the caller
 * hands in. onCreateViewHolder inflates a row and its ViewHolder looks up the three text views
 * once. onBindViewHolder then fills them from the RETAILERID, RETAILERNAME and CURRENTOS keys of
 * the map at that position.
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

public class OutstadingListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Activity activity;

    ArrayList<HashMap<String, String>> outStandingItems = new ArrayList<>();

    /**
     * The context must be an Activity or the cast throws. The list is kept by reference, not
     * copied, so later changes to it are what getItemCount and binding read.
     */
    public OutstadingListAdapter(Context context, ArrayList<HashMap<String, String>> transactionList) {
        activity = (Activity) context;
        outStandingItems = transactionList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        // Passing the parent with attachToRoot false applies the row layout's parameters while
        // leaving the attaching to the RecyclerView.
        View itemView = LayoutInflater.from(activity).inflate(R.layout.row_outstanding_list, viewGroup, false);

        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        final ViewHolder holder = (ViewHolder) viewHolder;

        // Binding reads the map by index, so position must lie below the list size, which
        // getItemCount reports.
        if (!outStandingItems.isEmpty()) {
            // A key missing from the map gives null, which setText shows as empty text.
            holder.tv_retailer_id.setText(outStandingItems.get(position).get("RETAILERID"));
            holder.tv_retailer_name.setText(outStandingItems.get(position).get("RETAILERNAME"));
            holder.tv_amount.setText(outStandingItems.get(position).get("CURRENTOS"));
        }
    }

    @Override
    public int getItemCount() {
        return outStandingItems.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView tv_retailer_id, tv_retailer_name, tv_amount;

        public ViewHolder(View itemView) {
            super(itemView);

            tv_retailer_id = itemView.findViewById(R.id.tv_retailer_id);
            tv_retailer_name = itemView.findViewById(R.id.tv_retailer_name);
            tv_amount = itemView.findViewById(R.id.tv_amount);
        }
    }
}
