/*
 * Shows a purchase history list in which each row is a single text view reading "DATETIME -
 * AMOUNT" from the row's map, reusing the row_branch_list layout. Each ViewHolder registers itself
 * as its row's click listener. A tap forwards the view and the row's adapter position to whatever
 * listener SetOnItemClickListener last stored.
 */
package com.syrovio.vls.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrovio.vls.R;
import com.syrovio.vls.interfaces.OnItemRecycleViewClickListener;

import java.util.ArrayList;
import java.util.HashMap;

public class PurchaseListAdapter extends RecyclerView .Adapter<PurchaseListAdapter.ViewHolder> {

    OnItemRecycleViewClickListener mItemClickListener;
    Context mContext;
    ArrayList<HashMap<String, String>> purchaseList;
    LayoutInflater layoutInflater;

    /**
     * The list is kept by reference; the positions given to the click listener index into this
     * same list.
     */
    public PurchaseListAdapter(Context context, ArrayList<HashMap<String, String>> purchaseList) {
        mContext = context;
        this.purchaseList=purchaseList;
        layoutInflater = LayoutInflater.from(mContext);
    }

    @Override
    public PurchaseListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates from the parent's context with attachToRoot false, so the RecyclerView attaches
        // the row.
        return new PurchaseListAdapter.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_branch_list, parent, false));
    }

    @Override
    public void onBindViewHolder(PurchaseListAdapter.ViewHolder holder, int position) {
        // String concatenation turns a missing key into the text "null": a map with AMOUNT "500"
        // and no DATETIME shows "null - 500".
        holder.tv_branch_list.setText(purchaseList.get(position).get("DATETIME") +" - "+ purchaseList.get(position).get("AMOUNT"));
    }

    @Override
    public int getItemCount() {
        return purchaseList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView tv_branch_list;

        public ViewHolder(View itemView) {
            super(itemView);
            tv_branch_list = itemView.findViewById(R.id.tv_branch_list);

            // The click listener is set once when a holder is created, so it stays in place when
            // the RecyclerView reuses the holder for other rows.
            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {

            // Clicks before a listener is set are ignored. getAdapterPosition is read at click
            // time, so a reused holder reports the row it currently shows.
            if (mItemClickListener != null) {
                mItemClickListener.onItemClick(v, getAdapterPosition());
            }

        }
    }

    /**
     * Holders read the field on each click, so a listener set after rows exist still takes effect.
     */
    public void SetOnItemClickListener(final OnItemRecycleViewClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }
}
