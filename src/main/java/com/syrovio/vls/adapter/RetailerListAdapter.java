/*
 * Lists retailers with their id, name, main balance and outstanding amount. Tapping a row stores
 * that row's RETAILERID in selectedId and opens a small action dialog. The dialog's transfer
 * option closes it and starts PaymentTransfer with that id as the "retID" extra. selectedId and
 * alert are shared between the row click and the dialog buttons, so the dialog acts on the most
 * recently tapped row.
 */
package com.syrovio.vls.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.syrovio.vls.R;
import com.syrovio.vls.distributor.PaymentTransfer;

import java.util.ArrayList;
import java.util.HashMap;

public class RetailerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Activity activity;
    /**
     * Starts empty and is overwritten on each row tap, just before the dialog opens.
     */
    String selectedId = "";

    ArrayList<HashMap<String, String>> outRetailerItems = new ArrayList<>();

    /**
     * Each showAlertDialog call creates a new Dialog and stores it here, and the transfer button
     * dismisses the one stored.
     */
    Dialog alert;

    public RetailerListAdapter(Context context, ArrayList<HashMap<String, String>> transactionList) {
        // The context must be an Activity: it is cast here and later used to build the dialog and
        // to start PaymentTransfer.
        activity = (Activity) context;
        outRetailerItems = transactionList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View itemView = LayoutInflater.from(activity).inflate(R.layout.row_retailer_list, viewGroup, false);

        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        final ViewHolder holder = (ViewHolder) viewHolder;

        // Binding indexes the list by position, so it depends on getItemCount reporting the
        // current size of this same list.
        holder.tv_retailer_id.setText(outRetailerItems.get(position).get("RETAILERID"));
        holder.tv_retailer_name.setText(outRetailerItems.get(position).get("RETAILERNAME"));
        holder.tv_dist_mainbal.setText(outRetailerItems.get(position).get("MAINBAL"));
        holder.tv_outstanding.setText(outRetailerItems.get(position).get("OUTSTANDING"));

    }

    @Override
    public long getItemId(int position){
        // Ids equal positions, so a row's id changes whenever rows before it are added or removed.
        return position;
    }
    @Override
    public int getItemCount() {
        return outRetailerItems.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView tv_retailer_id, tv_retailer_name, tv_dist_mainbal, tv_outstanding, tv_dist_splbal;

        public ViewHolder(View itemView) {
            super(itemView);

            tv_retailer_id = itemView.findViewById(R.id.tv_retailer_id);
            tv_retailer_name = itemView.findViewById(R.id.tv_retailer_name);
            tv_dist_mainbal = itemView.findViewById(R.id.tv_dist_mainbal);
            tv_outstanding = itemView.findViewById(R.id.tv_outstanding);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, so a reused holder picks up the retailer
                    // it currently shows.
                    selectedId = outRetailerItems.get(getAdapterPosition()).get("RETAILERID");
                    showAlertDialog();
                }
            });
        }
    }
    public void showAlertDialog(){
        alert = new Dialog(activity);
        // Window features must be requested before setContentView, which is why this call comes
        // first.
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alert.setContentView(R.layout.dialog_retailer_list);
        alert.setTitle("");
        // The window is set to the full screen width and to the height of its content.
        alert.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        alert.show();

        // The views are found through the dialog, which holds the content view set above.
        final TextView tv_transfer = alert.findViewById(R.id.tv_transfer);
        final TextView tv_profile = alert.findViewById(R.id.tv_profile);
        final TextView tv_status = alert.findViewById(R.id.tv_status);

        tv_transfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the next activity starts, so it does not stay
                // open behind it.
                alert.dismiss();
                Intent intent = new Intent(activity, PaymentTransfer.class);
                // selectedId is read when the button is pressed, so it carries the id stored by
                // the tap that opened this dialog.
                intent.putExtra("retID", selectedId);
                activity.startActivity(intent);
            }
        });

        tv_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        tv_status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }
}
