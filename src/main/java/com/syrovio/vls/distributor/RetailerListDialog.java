/*
 * Shows a searchable list of retailer rows in a transparent, untitled dialog and hands the tapped
 * row's RETAILERID, RETAILERNAME and MAINBAL values back through the RetailerListInterface,
 * together with the dialog itself. The constructor only stores the list and the callback. onCreate
 * builds the views, then initViews binds an adapter over the full list and adds a search watcher,
 * and clickListener wires taps. Each search edit rebuilds the filtered list and the adapter, sets
 * isSearchFlag and runs clickListener again, so later taps resolve their positions against the
 * filtered rows.
 */
package com.syrovio.vls.distributor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.syrovio.vls.R;
import com.syrovio.vls.adapter.RetailerListDialogAdapter;
import com.syrovio.vls.interfaces.OnItemRecycleViewClickListener;
import com.syrovio.vls.interfaces.RetailerListInterface;

import java.util.ArrayList;
import java.util.HashMap;

public class RetailerListDialog extends Dialog {
    Activity mcontex;
    RecyclerView rv_retailer_list;
    RetailerListDialogAdapter retailerListDialogAdapter;
    LinearLayoutManager mLinearLayoutManager;
    RetailerListInterface retailerListInterface;
    EditText et_search;
    /**
     * Set to true on the first edit of the search box and never reset here; clearing the box still
     * works because every string contains the empty string, so the filter then holds every row in
     * the original order.
     */
    boolean isSearchFlag = false;
    private ArrayList<HashMap<String, String>> retailerList = new ArrayList<>();
    /**
     * Holds the same map objects as retailerList, not copies, filled by the search watcher.
     */
    private ArrayList<HashMap<String, String>> filterRetailerList = new ArrayList<>();


    public RetailerListDialog(Context context, ArrayList<HashMap<String, String>> retailerList, RetailerListInterface mDialogInterface) {
        super(context, R.style.MyDialog_TRANSPARENT);
        // The cast requires the caller to pass an Activity; any other Context throws
        // ClassCastException here.
        mcontex = (Activity) context;
        // Keeps the caller's list itself, so both the adapter and the click handler read that same
        // instance.
        this.retailerList = retailerList;
        this.retailerListInterface = mDialogInterface;


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        this.setContentView(R.layout.dialog_retailer_dialog_list);
        initViews();
        clickListener();
    }


    private void clickListener() {
        // Adapter positions are looked up in the full list, which matches only while the adapter
        // shows that list.
        retailerListDialogAdapter.SetOnItemClickListener(new OnItemRecycleViewClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // A row without one of these keys passes null for that value, because HashMap.get
                // returns null for a missing key.
                retailerListInterface.onReceive(RetailerListDialog.this, retailerList.get(position).get("RETAILERID"),
                        retailerList.get(position).get("RETAILERNAME"), retailerList.get(position).get("MAINBAL"));
            }
        });

        // While searching, positions refer to the filtered list
        if (isSearchFlag) {
            // Replaces the listener set just above, so taps on a filtered adapter index
            // filterRetailerList instead.
            retailerListDialogAdapter.SetOnItemClickListener(new OnItemRecycleViewClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    retailerListInterface.onReceive(RetailerListDialog.this, filterRetailerList.get(position).get("RETAILERID"),
                            filterRetailerList.get(position).get("RETAILERNAME"),
                            filterRetailerList.get(position).get("MAINBAL"));
                }
            });
        }
    }

    private void initViews() {
        rv_retailer_list = findViewById(R.id.rv_retailer_list);
        et_search = findViewById(R.id.et_search);

        mLinearLayoutManager = new LinearLayoutManager(mcontex);
        rv_retailer_list.setLayoutManager(mLinearLayoutManager);
        retailerListDialogAdapter = new RetailerListDialogAdapter(mcontex, retailerList);
        rv_retailer_list.setAdapter(retailerListDialogAdapter);

        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable searchText) {
                // Both the query and the row text are lower-cased, so matching ignores case.
                String text = searchText.toString().toLowerCase();
                filterRetailerList.clear();
                for (int i = 0; i < retailerList.size(); i++) {
                    // Id and name are joined with no separator, so a query can span both: id "R12"
                    // with name "Shop" gives "r12shop", which matches "2sh".
                    String id = retailerList.get(i).get("RETAILERID").toLowerCase() + retailerList.get(i).get("RETAILERNAME").toLowerCase();
                    if (id.contains(text)) {
                        filterRetailerList.add(retailerList.get(i));
                    }
                }
                rv_retailer_list.setLayoutManager(new LinearLayoutManager(mcontex));
                // A new adapter is built on every keystroke, and a new adapter has no click
                // listener, which is why clickListener runs again below.
                retailerListDialogAdapter = new RetailerListDialogAdapter(mcontex, filterRetailerList);
                rv_retailer_list.setAdapter(retailerListDialogAdapter);
                retailerListDialogAdapter.notifyDataSetChanged();
                isSearchFlag = true;
                // Runs after the flag is set, so the filtered-list listener is the one left in
                // place.
                clickListener();
            }
        });
    }
}
