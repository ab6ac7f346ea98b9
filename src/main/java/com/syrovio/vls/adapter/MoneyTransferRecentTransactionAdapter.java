/*
 * Lists recent transfers as one line of text per row, "account - amount - status", with an icon on
 * the right showing success or failure, and passes row taps to a listener. RecyclerView inflates
 * row_recent_transactions in onCreateViewHolder, onBindViewHolder builds the text and picks the
 * icon, and each ViewHolder forwards its clicks.
 */
package com.syrovio.vls.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrovio.vls.R;
import com.syrovio.vls.interfaces.OnItemRecycleViewClickListener;

import java.util.ArrayList;
import java.util.HashMap;

public class MoneyTransferRecentTransactionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    ArrayList<HashMap<String, String>> recenttransaction = new ArrayList<>();
    Activity activity;
    /**
     * Stays null unless it is assigned; onClick checks for null before calling it.
     */
    OnItemRecycleViewClickListener mItemClickListener;

    public MoneyTransferRecentTransactionAdapter(Context context, ArrayList<HashMap<String, String>> recentTranscations) {
        activity = (Activity) context;
        this.recenttransaction = recentTranscations;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(activity).inflate(R.layout.row_recent_transactions, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        if (!recenttransaction.isEmpty()) {
            // The values are joined with " - ", so ACCOUNTNO "1234", AMOUNT "500" and STATUS
            // "SUCCESS" show as "1234 - 500 - SUCCESS". Through string concatenation, a missing
            // key shows as the text "null".
            viewHolder.tv_recenttransaction.setText(recenttransaction.get(position).get("ACCOUNTNO") + " - "+recenttransaction.get(position).get("AMOUNT") +
                    " - "+recenttransaction.get(position).get("STATUS"));

            // Only the exact, case-sensitive "SUCCESS" gets the tick icon; "success", "PENDING" or
            // any other status gets the cancel icon. STATUS must not be null here.
            if (recenttransaction.get(position).get("STATUS").equals("SUCCESS")){
                // Context.getDrawable(int) exists only from API 21, so on older versions no icon
                // is set and the row shows text alone.
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                    // The drawable goes in the right-hand slot, and passing null for the other
                    // three clears any drawable there.
                    viewHolder.tv_recenttransaction.setCompoundDrawablesWithIntrinsicBounds(null, null, activity.getDrawable(R.drawable.icons8_ok_36), null);
                }
            }
            else {
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                    viewHolder.tv_recenttransaction.setCompoundDrawablesWithIntrinsicBounds(null, null, activity.getDrawable(R.drawable.icons8_cancel_36), null);

                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return recenttransaction.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView tv_recenttransaction;

        public ViewHolder(View itemView) {
            super(itemView);
            tv_recenttransaction = itemView.findViewById(R.id.tv_recenttransaction);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Taps made before a listener exists are dropped. The position passed is NO_POSITION
            // (-1) if the row is being removed.
            if (mItemClickListener != null) {
                mItemClickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }

}
