/*
 * RecyclerView adapter that shows each branch map's BANKDET value in a single text view per
 * row_branch_list row and passes the tapped row's adapter position to an optional listener. The
 * list is held by reference, so changes made by the caller need adapter notifications.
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

public class BranchListAdapter extends RecyclerView.Adapter<BranchListAdapter.ViewHolder> {
    ArrayList<HashMap<String,String>> branch_List;
    Context mContext;

    /**
     * Built in the constructor, while onCreateViewHolder inflates from the parent's context
     * instead.
     */
    LayoutInflater layoutInflater;


    public BranchListAdapter(Context context, ArrayList<HashMap<String, String>> hashMap)
    {
        this.mContext       = context;
        this.branch_List    = hashMap;
        layoutInflater = LayoutInflater.from(mContext);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With attachToRoot false, RecyclerView adds the row itself, and the parent only supplies
        // layout parameters.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_branch_list,parent,false));
    }

    @Override
    public void onBindViewHolder(BranchListAdapter.ViewHolder holder, int position) {
        // There is no empty check because RecyclerView only binds positions below getItemCount.
        holder.tv_branch_list.setText(branch_List.get(position).get("BANKDET"));
    }

    @Override
    public int getItemCount() {
        return branch_List.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView tv_branch_list;

        public ViewHolder(View itemView) {
            super(itemView);
            tv_branch_list= itemView.findViewById(R.id.tv_branch_list);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // With no listener set, the tap does nothing.
            if (mItemClickListener != null){
                mItemClickListener.onItemClick(view,getAdapterPosition());
            }
        }
    }

    //Listener
    OnItemRecycleViewClickListener mItemClickListener;

    /**
     * Replaces any earlier listener; null turns tap handling off.
     */
    public void SetOnItemClickListener(final OnItemRecycleViewClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }
}
