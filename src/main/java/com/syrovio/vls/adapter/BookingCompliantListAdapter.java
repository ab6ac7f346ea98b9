/*
 * RecyclerView adapter that renders each complaint map as a row_complliant_list row, copying seven
 * keyed values into text views, and reports row taps to an optional listener. The list given to
 * the constructor is held by reference, so a caller that changes it must notify the adapter
 * itself. The context must be an Activity, because the constructor casts it.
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

public class BookingCompliantListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The empty default is always replaced by the constructor's argument.
     */
    ArrayList<HashMap<String, String>> compliantListMenu = new ArrayList<>();
    Activity activity;

    public BookingCompliantListAdapter(Context context, ArrayList<HashMap<String, String>> ebMenuList) {
        // A context that is not an Activity throws ClassCastException here.
        activity = (Activity) context;
        compliantListMenu = ebMenuList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(activity).inflate(R.layout.row_complliant_list, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ViewHolder holder = (ViewHolder) viewHolder;
        // Positions come from RecyclerView and are below getItemCount, so a non-empty list always
        // has an entry at position; a key missing from a map gives null.
        if (!compliantListMenu.isEmpty()) {
            holder.tv_ref_no.setText(compliantListMenu.get(position).get("REFNO"));
            holder.tv_date_time.setText(compliantListMenu.get(position).get("DATETIME"));
            holder.tv_network.setText(compliantListMenu.get(position).get("MSP"));
            holder.tv_mobile_number.setText(compliantListMenu.get(position).get("MOBILENO"));
            holder.tv_amount.setText(compliantListMenu.get(position).get("AMOUNT"));
            holder.tv_status.setText(compliantListMenu.get(position).get("STATUS"));
            holder.tv_remark.setText(compliantListMenu.get(position).get("REMARKS"));
        }
    }

    @Override
    public int getItemCount() {
        return compliantListMenu.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView tv_ref_no, tv_date_time, tv_network, tv_mobile_number, tv_amount, tv_status, tv_remark;

        public ViewHolder(View itemView) {
            super(itemView);
            tv_ref_no = itemView.findViewById(R.id.tv_ref_no);
            tv_date_time = itemView.findViewById(R.id.tv_date_time);
            tv_network = itemView.findViewById(R.id.tv_network);
            tv_mobile_number = itemView.findViewById(R.id.tv_mobile_number);
            tv_amount = itemView.findViewById(R.id.tv_amount);
            tv_status = itemView.findViewById(R.id.tv_status);
            tv_remark = itemView.findViewById(R.id.tv_remark);

            // The whole row is the tap target, not any single text view.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Taps are ignored until a listener is set.
            if (mItemClickListener != null) {
                // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while a removal is
                // pending layout; the listener receives that value unchanged.
                mItemClickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }

    //Listener
    OnItemRecycleClickListener mItemClickListener;

    /**
     * Replaces any earlier listener; passing null turns taps off again.
     */
    public void SetOnItemClickListener(final OnItemRecycleClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }
}
