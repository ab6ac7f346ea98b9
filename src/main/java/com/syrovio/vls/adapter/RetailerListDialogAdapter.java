/*
 * Shows retailers for picking from a dialog, each row being one text view reading "RETAILERID -
 * RETAILERNAME - MAINBAL". Each ViewHolder listens for taps on its row. A tap passes the view and
 * the row's adapter position to the listener stored through SetOnItemClickListener, and the caller
 * maps that position back to its own list.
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

public class RetailerListDialogAdapter extends RecyclerView .Adapter<RetailerListDialogAdapter.ViewHolder> {

    OnItemRecycleViewClickListener mItemClickListener;
    Context mContext;
    ArrayList<HashMap<String, String>> branch_List;
    LayoutInflater layoutInflater;

    /**
     * The list is kept by reference, so a position from a click indexes the caller's same list.
     */
    public RetailerListDialogAdapter(Context context, ArrayList<HashMap<String, String>> branch_List) {
        mContext = context;
        this.branch_List=branch_List;
        layoutInflater = LayoutInflater.from(mContext);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches each row itself.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_retailer_list_dialog, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A map of RETAILERID "R1", RETAILERNAME "Shop" and MAINBAL "250" shows "R1 - Shop - 250".
        // A missing key prints as "null".
        holder.tv_branch_list.setText(branch_List.get(position).get("RETAILERID") +" - "+ branch_List.get(position).get("RETAILERNAME")
                +" - "+branch_List.get(position).get("MAINBAL"));
    }

    @Override
    public int getItemCount() {
        return branch_List.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView tv_branch_list;

        public ViewHolder(View itemView) {
            super(itemView);
            tv_branch_list = itemView.findViewById(R.id.tv_branch_list);

            // Registered once per created view, so the listener stays in place when the holder is
            // reused.
            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {

            // Taps are dropped until a listener is set. The position is read at click time, so it
            // matches the row the holder currently shows.
            if (mItemClickListener != null) {
                mItemClickListener.onItemClick(v, getAdapterPosition());
            }

        }
    }

    /**
     * Holders read the field on every tap, so setting or replacing the listener later affects rows
     * that already exist.
     */
    public void SetOnItemClickListener(final OnItemRecycleViewClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }
}
