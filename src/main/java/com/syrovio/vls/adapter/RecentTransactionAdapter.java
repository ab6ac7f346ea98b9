/*
 * Shows recent transactions as single text rows coloured by outcome. Each map in the list holds
 * its text under a key equal to its own index as a string, so row 0 reads key "0" and row 3 reads
 * key "3". A '$' in the text marks a status part. Such text is split onto two lines at the '$' and
 * shown green if it contains SUCCESS, red otherwise. Text without a '$' is shown green.
 */
package com.syrovio.vls.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrovio.vls.R;
import com.syrovio.vls.interfaces.OnItemRecycleViewClickListener;

import java.util.ArrayList;
import java.util.HashMap;

public class RecentTransactionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Activity activity;

    ArrayList<HashMap<String, String>> recenttransaction = new ArrayList<>();
    OnItemRecycleViewClickListener mItemClickListener;

    //setadapter and initiating transactionList
    public RecentTransactionAdapter(Context context, ArrayList<HashMap<String, String>> recentTranscations) {
        // The context must be an Activity or the cast throws. The list is stored by reference, not
        // copied.
        activity = (Activity) context;
        recenttransaction = recentTranscations;
    }

    //initializing the  view  holder
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(activity).inflate(R.layout.row_recent_transactions, viewGroup, false);
        return new ViewHolder(itemView);

    }

    //set value to recyclerview row
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ViewHolder holder = (ViewHolder) viewHolder;

        if (!recenttransaction.isEmpty()) {
            //to change color according the status

            if(recenttransaction.get(position).get(String.valueOf(position)).contains("$"))
            {
                // SUCCESS is searched in the whole text, before or after the '$'. For example
                // "100$SUCCESS" turns green (#008000) and "100$FAILED" turns red (#FF0000).
                if(recenttransaction.get(position).get(String.valueOf(position)).contains("SUCCESS"))
                {
                    holder.tv_recenttransaction.setTextColor(Color.parseColor("#008000"));
                }
                else{
                    holder.tv_recenttransaction.setTextColor(Color.parseColor("#FF0000"));
                }

            }
            else{
                // Colours are set on every bind, so a reused row does not keep the colour of the
                // row it showed before.
                holder.tv_recenttransaction.setTextColor(Color.parseColor("#008000"));
            }


            //change to next line after $ symbol

            if(recenttransaction.get(position).get(String.valueOf(position)).contains("$")) {
                // split takes a regular expression, where '$' is an anchor, so it is escaped.
                // "A$B" becomes ["A","B"] and shows as "A" above "B". With "A$B$C" only A and B
                // are shown.
                String splittext[] = recenttransaction.get(position).get(String.valueOf(position)).split("\\$");
                holder.tv_recenttransaction.setText(splittext[0]+"\n"+splittext[1]);
            }else {
                holder.tv_recenttransaction.setText(recenttransaction.get(position).get(String.valueOf(position)));
            }
        }
    }

    //return the total items
    @Override
    public int getItemCount() {
        return recenttransaction.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView tv_recenttransaction;

        public ViewHolder(View itemView) {
            super(itemView);
            tv_recenttransaction = itemView.findViewById(R.id.tv_recenttransaction);
            // The holder is its own click listener, set once per created row view.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A tap is forwarded with the row's current adapter position only when a listener is
            // present.
            if (mItemClickListener != null) {
                mItemClickListener.onItemClick(v, getAdapterPosition());
            }

        }
    }
}
