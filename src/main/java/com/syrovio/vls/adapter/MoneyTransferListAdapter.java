/*
 * Binds a list of money-transfer records, one string map per row, to RecyclerView rows, hiding
 * each text field whose value is empty and showing a status icon. RecyclerView calls getItemCount,
 * then onCreateViewHolder to inflate row_money_transfer_list and cache its views in ViewHolder,
 * then onBindViewHolder for each position. Each bind sets visibility, text, colour and image for
 * every field, which recycled holders need so that an earlier row's state does not linger.
 */
package com.syrovio.vls.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrovio.vls.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Every map must carry MOBILENO, DATETIME, AMOUNT, STATUS, TRANSACTIONID, REMARKS and BALANCE as
 * non-null strings, since they are dereferenced directly. ACCOUNTNO may be missing.
 */
public class MoneyTransferListAdapter extends RecyclerView.Adapter<MoneyTransferListAdapter.ViewHolder> {
    ArrayList<HashMap<String, String>> moneyTransferList = new ArrayList<>();
    Activity activity;

    public MoneyTransferListAdapter(Context context, ArrayList<HashMap<String, String>> ebMenuList) {
        // The cast requires an Activity context, which Picasso uses when loading icons.
        activity=(Activity) context;
        // The caller's list is kept by reference, so edits made there show here once the adapter
        // is notified.
        this.moneyTransferList=ebMenuList;
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_money_transfer_list, parent, false);
        return new ViewHolder(view);

    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if(!moneyTransferList.isEmpty()) {
            // An empty value hides the view with GONE, removing its space. The else branch
            // restores VISIBLE because a recycled holder may have been hidden by an earlier row.
            // Only the exact empty string counts as empty.
            if(moneyTransferList.get(position).get("MOBILENO").equalsIgnoreCase("")){
                holder.tv_mobile_number.setVisibility(View.GONE);
            }else{
                holder.tv_mobile_number.setVisibility(View.VISIBLE);
                holder.tv_mobile_number.setText(moneyTransferList.get(position).get("MOBILENO"));}


            if(moneyTransferList.get(position).get("DATETIME").equalsIgnoreCase("")){
                holder.tv_date_time.setVisibility(View.GONE);
            }else{
                holder.tv_date_time.setVisibility(View.VISIBLE);
                holder.tv_date_time.setText(moneyTransferList.get(position).get("DATETIME"));}


            if(moneyTransferList.get(position).get("AMOUNT").equalsIgnoreCase("")){
                holder.tv_amount.setVisibility(View.GONE);
            }else{
                holder.tv_amount.setVisibility(View.VISIBLE);
                holder.tv_amount.setText(moneyTransferList.get(position).get("AMOUNT"));}


            if(moneyTransferList.get(position).get("STATUS").equalsIgnoreCase("")){
                holder.tv_status.setVisibility(View.GONE);
            }else{
                holder.tv_status.setVisibility(View.VISIBLE);
                holder.tv_status.setText(moneyTransferList.get(position).get("STATUS"));}

            // ACCOUNTNO is the one text field checked for null first, so a map without that key
            // hides the account number instead of failing.
            if(moneyTransferList.get(position).get("ACCOUNTNO") == null || moneyTransferList.get(position).get("ACCOUNTNO").equalsIgnoreCase("")){
                holder.tv_account_number.setVisibility(View.GONE);
            }else{
                holder.tv_account_number.setVisibility(View.VISIBLE);
                holder.tv_account_number.setText(moneyTransferList.get(position).get("ACCOUNTNO"));}

            // The check is case-sensitive: only "FAILED" is red, while "failed", "PENDING" or an
            // empty status get green (#0B8043).
            if(moneyTransferList.get(position).get("STATUS").equals("FAILED")) {
                holder.tv_status.setTextColor(Color.RED);
            }else{
                holder.tv_status.setTextColor(Color.parseColor("#0B8043"));
            }

            if(moneyTransferList.get(position).get("TRANSACTIONID").equalsIgnoreCase("")){
                holder.tv_transaction_id.setVisibility(View.GONE);
            }else{
                holder.tv_transaction_id.setVisibility(View.VISIBLE);
                // A value of "4567" shows as "TranID :4567".
                holder.tv_transaction_id.setText("TranID :"+moneyTransferList.get(position).get("TRANSACTIONID"));}


            // An empty remark or a single space is hidden; longer whitespace is shown as it is.
            if(moneyTransferList.get(position).get("REMARKS").equalsIgnoreCase("")|| moneyTransferList.get(position).get("REMARKS").equalsIgnoreCase(" ")){
                holder.tv_remark.setVisibility(View.GONE);
            }else{
                holder.tv_remark.setVisibility(View.VISIBLE);
                holder.tv_remark.setText(moneyTransferList.get(position).get("REMARKS"));}



            if(moneyTransferList.get(position).get("BALANCE").equalsIgnoreCase("")){
                holder.tv_balance.setVisibility(View.GONE);
            }else{
                holder.tv_balance.setVisibility(View.VISIBLE);
                holder.tv_balance.setText(moneyTransferList.get(position).get("BALANCE"));}

            // The icon check compares the upper-cased STATUS, so "failed" gets the cancel icon
            // while its text stays green above. Any status other than SUCCESS or FAILED shows no
            // icon.
            if (moneyTransferList.get(position).get("STATUS") != null && moneyTransferList.get(position).get("STATUS").toUpperCase().equals("SUCCESS")) {
                // Picasso loads the bundled drawable into the row's image view, replacing any
                // earlier request for that view.
                Picasso.with(activity).load(R.drawable.icons8_ok_36).into(holder.img_network);
            } else if (moneyTransferList.get(position).get("STATUS") != null && moneyTransferList.get(position).get("STATUS").toUpperCase().equals("FAILED")) {
                Picasso.with(activity).load(R.drawable.icons8_cancel_36).into(holder.img_network);
            } else {
                // Cancelling first stops a Picasso load started for an earlier row from landing on
                // this recycled view after it is cleared.
                Picasso.with(activity).cancelRequest(holder.img_network);
                holder.img_network.setImageDrawable(null);
            }


        }
    }

    @Override
    public int getItemCount() {
        return moneyTransferList.size();
    }

    /**
     * Finds each view once per inflated row. All nine ids must exist in row_money_transfer_list,
     * or binding fails on a null field.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{
        private TextView tv_mobile_number,tv_date_time,tv_amount,tv_status,tv_transaction_id,tv_remark,tv_balance,tv_account_number;
        private ImageView img_network;

        public ViewHolder(View itemView) {
            super(itemView);

            tv_mobile_number = itemView.findViewById(R.id.tv_mobile_number);
            tv_date_time = itemView.findViewById(R.id.tv_date_time);
            tv_amount = itemView.findViewById(R.id.tv_amount);
            tv_status= itemView.findViewById(R.id.tv_status);
            tv_transaction_id = itemView.findViewById(R.id.tv_transaction_id);
            tv_remark = itemView.findViewById(R.id.tv_remark);
            tv_balance = itemView.findViewById(R.id.tv_balance);
            tv_account_number = itemView.findViewById(R.id.tv_account_number);
            img_network = itemView.findViewById(R.id.img_network);
        }
    }
}
