/*
 * Binds a list of string maps, one per transaction, to the rows of a RecyclerView. Each text field
 * is shown only when its value is non-empty, and an icon is chosen from the NETWORK value. The
 * caller's list is held by reference, and RecyclerView drives the flow: getItemCount sizes the
 * list, onCreateViewHolder inflates a row and caches its views in ViewHolder, and onBindViewHolder
 * fills those cached views for a position. Because holders are recycled, every bind sets
 * visibility, text, colour and image for all fields, so nothing from an earlier row carries over.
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
 * Each map must hold MOBILENO, DATETIME, AMOUNT, STATUS, TRANSACTIONID, REMARKS and BALANCE as
 * non-null strings, because binding calls methods on them without a null check. NETWORK alone may
 * be absent.
 */
public class GetListAdapter extends RecyclerView.Adapter<GetListAdapter.ViewHolder> {
    ArrayList<HashMap<String, String>> ebListItems = new ArrayList<>();
    /**
     * Kept as the context that Picasso requests use during binding.
     */
    Activity activity;

    public GetListAdapter(Context context, ArrayList<HashMap<String, String>> ebMenuList) {
        // The cast requires an Activity, so passing another kind of Context, such as the
        // application context, throws ClassCastException here.
        activity=(Activity) context;
        // The list is shared with the caller, not copied, so after the caller changes it the
        // adapter must be notified before RecyclerView shows the new size or content.
        this.ebListItems=ebMenuList;
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false lets the row take layout parameters from the
        // RecyclerView without being added to it, since RecyclerView attaches rows itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_get_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // RecyclerView binds only positions below getItemCount, so position indexes the shared
        // list directly. If the caller shrinks the list without notifying, this lookup can run
        // past its end.
        if(!ebListItems.isEmpty()) {
            // Each field follows the same pattern: an empty value hides the view with GONE so it
            // takes no space, and otherwise the view is made visible again, which a recycled
            // holder needs if an earlier row hid it. equalsIgnoreCase("") matches only the empty
            // string, so a value made of spaces still shows.
            if(ebListItems.get(position).get("MOBILENO").equalsIgnoreCase("")){
                holder.tv_mobile_number.setVisibility(View.GONE);
            }else{
                holder.tv_mobile_number.setVisibility(View.VISIBLE);
                holder.tv_mobile_number.setText(ebListItems.get(position).get("MOBILENO"));}


            if(ebListItems.get(position).get("DATETIME").equalsIgnoreCase("")){
                holder.tv_date_time.setVisibility(View.GONE);
            }else{
                holder.tv_date_time.setVisibility(View.VISIBLE);
                holder.tv_date_time.setText(ebListItems.get(position).get("DATETIME"));}


            if(ebListItems.get(position).get("AMOUNT").equalsIgnoreCase("")){
                holder.tv_amount.setVisibility(View.GONE);
            }else{
                holder.tv_amount.setVisibility(View.VISIBLE);
                holder.tv_amount.setText(ebListItems.get(position).get("AMOUNT"));}


            if(ebListItems.get(position).get("STATUS").equalsIgnoreCase("")){
                holder.tv_status.setVisibility(View.GONE);
            }else{
                holder.tv_status.setVisibility(View.VISIBLE);
                holder.tv_status.setText(ebListItems.get(position).get("STATUS"));}

            // The colour check is exact and case-sensitive: "FAILED" turns the status red, while
            // "Failed", "SUCCESS" or an empty status all get green (#0B8043). The colour is set on
            // every bind so that a recycled red view does not stay red.
            if(ebListItems.get(position).get("STATUS").equals("FAILED")) {
                holder.tv_status.setTextColor(Color.RED);
            }else{
                holder.tv_status.setTextColor(Color.parseColor("#0B8043"));
            }

            if(ebListItems.get(position).get("TRANSACTIONID").equalsIgnoreCase("")){
                holder.tv_transaction_id.setVisibility(View.GONE);
            }else{
                holder.tv_transaction_id.setVisibility(View.VISIBLE);
                // The id is shown with a fixed prefix, so "98765" displays as "TranID :98765".
                holder.tv_transaction_id.setText("TranID :"+ebListItems.get(position).get("TRANSACTIONID"));}


            // Both the empty string and a single space hide the remark; two spaces or any other
            // text still show it.
            if(ebListItems.get(position).get("REMARKS").equalsIgnoreCase("")|| ebListItems.get(position).get("REMARKS").equalsIgnoreCase(" ")){
                holder.tv_remark.setVisibility(View.GONE);
            }else{
                holder.tv_remark.setVisibility(View.VISIBLE);
                holder.tv_remark.setText(ebListItems.get(position).get("REMARKS"));}



            // BALANCE follows the same hide-when-empty rule, so rows without a balance collapse
            // that line.
            if(ebListItems.get(position).get("BALANCE").equalsIgnoreCase("")){
                holder.tv_balance.setVisibility(View.GONE);
            }else{
                holder.tv_balance.setVisibility(View.VISIBLE);
                holder.tv_balance.setText(ebListItems.get(position).get("BALANCE"));}

            // A null, missing or unknown NETWORK shows no image. The value is upper-cased before comparing,
            // so "Airtel" and "AIRTEL" match alike. Each postpaid name maps to the same drawable
            // as its prepaid one.
            if (ebListItems.get(position).get("NETWORK") != null && ebListItems.get(position).get("NETWORK").toUpperCase().equals("AIRCEL")) {
                // Picasso loads the bundled drawable resource into the image view, and a later
                // request for the same view replaces this one.
                Picasso.with(activity).load(R.drawable.aircel).into(holder.img_network);
            } else if (ebListItems.get(position).get("NETWORK") != null && ebListItems.get(position).get("NETWORK").toUpperCase().equals("AIRCEL POSTPAID")) {
                Picasso.with(activity).load(R.drawable.aircel).into(holder.img_network);
            } else if (ebListItems.get(position).get("NETWORK") != null && ebListItems.get(position).get("NETWORK").toUpperCase().equals("VODAFONE")) {
                Picasso.with(activity).load(R.drawable.vodafone).into(holder.img_network);
            } else if (ebListItems.get(position).get("NETWORK") != null && ebListItems.get(position).get("NETWORK").toUpperCase().equals("VODAFONE POSTPAID")) {
                Picasso.with(activity).load(R.drawable.vodafone).into(holder.img_network);
            } else if (ebListItems.get(position).get("NETWORK") != null && ebListItems.get(position).get("NETWORK").toUpperCase().equals("JIO")) {
                Picasso.with(activity).load(R.drawable.jio).into(holder.img_network);
            }  else if (ebListItems.get(position).get("NETWORK") != null && ebListItems.get(position).get("NETWORK").toUpperCase().equals("JIO POSTPAID")) {
                Picasso.with(activity).load(R.drawable.jio).into(holder.img_network);
            } else if (ebListItems.get(position).get("NETWORK") != null && ebListItems.get(position).get("NETWORK").toUpperCase().equals("AIRTEL")) {
                Picasso.with(activity).load(R.drawable.airtel).into(holder.img_network);
            } else if (ebListItems.get(position).get("NETWORK") != null && ebListItems.get(position).get("NETWORK").toUpperCase().equals("AIRTEL POSTPAID")) {
                Picasso.with(activity).load(R.drawable.airtel).into(holder.img_network);
            } else if (ebListItems.get(position).get("NETWORK") != null && ebListItems.get(position).get("NETWORK").toUpperCase().equals("BSNL")) {
                Picasso.with(activity).load(R.drawable.bsnl).into(holder.img_network);
            } else if (ebListItems.get(position).get("NETWORK") != null && ebListItems.get(position).get("NETWORK").toUpperCase().equals("BSNL POSTPAID")) {
                Picasso.with(activity).load(R.drawable.bsnl).into(holder.img_network);
            } else if (ebListItems.get(position).get("NETWORK") != null && ebListItems.get(position).get("NETWORK").toUpperCase().equals("RELIANCE")) {
                Picasso.with(activity).load(R.drawable.reliance).into(holder.img_network);
            } else if (ebListItems.get(position).get("NETWORK") != null && ebListItems.get(position).get("NETWORK").toUpperCase().equals("RELIANCE POSTPAID")) {
                Picasso.with(activity).load(R.drawable.reliance).into(holder.img_network);
            } else if (ebListItems.get(position).get("NETWORK") != null && ebListItems.get(position).get("NETWORK").toUpperCase().equals("DOCOMO")) {
                Picasso.with(activity).load(R.drawable.docomo).into(holder.img_network);
            } else if (ebListItems.get(position).get("NETWORK") != null && ebListItems.get(position).get("NETWORK").toUpperCase().equals("DOCOMO POSTPAID")) {
                Picasso.with(activity).load(R.drawable.docomo).into(holder.img_network);
            } else if (ebListItems.get(position).get("NETWORK") != null && ebListItems.get(position).get("NETWORK").toUpperCase().equals("IDEA")) {
                Picasso.with(activity).load(R.drawable.idea).into(holder.img_network);
            } else if (ebListItems.get(position).get("NETWORK") != null && ebListItems.get(position).get("NETWORK").toUpperCase().equals("IDEA POSTPAID")) {
                Picasso.with(activity).load(R.drawable.idea).into(holder.img_network);
            } else if (ebListItems.get(position).get("NETWORK") != null && ebListItems.get(position).get("NETWORK").toUpperCase().equals("MTS")) {
                Picasso.with(activity).load(R.drawable.mts).into(holder.img_network);
            } else if (ebListItems.get(position).get("NETWORK") != null && ebListItems.get(position).get("NETWORK").toUpperCase().equals("MTS POSTPAID")) {
                Picasso.with(activity).load(R.drawable.mts).into(holder.img_network);
            } else if (ebListItems.get(position).get("NETWORK") != null && ebListItems.get(position).get("NETWORK").toUpperCase().equals("UNINOR")) {
                Picasso.with(activity).load(R.drawable.uninor).into(holder.img_network);
            } else if (ebListItems.get(position).get("NETWORK") != null && ebListItems.get(position).get("NETWORK").toUpperCase().equals("UNINOR POSTPAID")) {
                Picasso.with(activity).load(R.drawable.uninor).into(holder.img_network);
            } else if (ebListItems.get(position).get("NETWORK") != null && ebListItems.get(position).get("NETWORK").toUpperCase().equals("TATA SKY")) {
                // After the mobile names, the chain maps further exact names, for TV services and
                // money transfer, to their own drawables; the first matching branch wins.
                Picasso.with(activity).load(R.drawable.tatasky).into(holder.img_network);
            } else if (ebListItems.get(position).get("NETWORK") != null && ebListItems.get(position).get("NETWORK").toUpperCase().equals("AIRTEL DTH")) {
                Picasso.with(activity).load(R.drawable.airteldth).into(holder.img_network);
            } else if (ebListItems.get(position).get("NETWORK") != null && ebListItems.get(position).get("NETWORK").toUpperCase().equals("SUN DIRECT")) {
                Picasso.with(activity).load(R.drawable.sundirect).into(holder.img_network);
            } else if (ebListItems.get(position).get("NETWORK") != null && ebListItems.get(position).get("NETWORK").toUpperCase().equals("DISH TV")) {
                Picasso.with(activity).load(R.drawable.dishtv).into(holder.img_network);
            } else if (ebListItems.get(position).get("NETWORK") != null && ebListItems.get(position).get("NETWORK").toUpperCase().equals("VIDEOCON")) {
                Picasso.with(activity).load(R.drawable.videocondth).into(holder.img_network);
            } else if (ebListItems.get(position).get("NETWORK") != null && ebListItems.get(position).get("NETWORK").toUpperCase().equals("BIG TV")) {
                Picasso.with(activity).load(R.drawable.bigtv).into(holder.img_network);
            } else if (ebListItems.get(position).get("NETWORK") != null && ebListItems.get(position).get("NETWORK").toUpperCase().equals("MONEY TRANSFER")) {
                Picasso.with(activity).load(R.drawable.new_moneytransfer).into(holder.img_network);
            }
            else if (ebListItems.get(position).get("NETWORK") != null && ebListItems.get(position).get("NETWORK").toUpperCase().contains("EB")) {
                Picasso.with(activity).load(R.drawable.new_electricity).into(holder.img_network);
            }else if(ebListItems.get(position).get("NETWORK") != null && ebListItems.get(position).get("NETWORK").toUpperCase().contains("PURCHASE")){

                // Reached only when the upper-cased name contains PURCHASE but not EB.
                Picasso.with(activity).load(R.drawable.purchase).into(holder.img_network);

            } else {
                // For a null or unmatched NETWORK, any pending Picasso load into this recycled
                // view is cancelled first, so it cannot finish later and paint an earlier row's
                // icon. Only then is the image cleared.
                Picasso.with(activity).cancelRequest(holder.img_network);
                holder.img_network.setImageDrawable(null);
            }

        }
    }

    /**
     * Reports the size of the shared list at the time of the call, so it changes as soon as the
     * caller changes the list.
     */
    @Override
    public int getItemCount() {
        return ebListItems.size();
    }
    /**
     * Looks up each row's views once when the row is inflated, so binding reuses these references
     * instead of searching the view tree every time. All eight ids must exist in row_get_list, or
     * the fields stay null and binding fails.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{
        private TextView tv_mobile_number,tv_date_time,tv_amount,tv_status,tv_transaction_id,tv_remark,tv_balance;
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
            img_network = itemView.findViewById(R.id.img_network);

        }
    }
}
