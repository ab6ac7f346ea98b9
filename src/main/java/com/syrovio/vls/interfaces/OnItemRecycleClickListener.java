/*
 * Click callback for a list row, passing the row's view and its position.
 */
package com.syrovio.vls.interfaces;

import android.view.View;

public interface OnItemRecycleClickListener {

    void onItemClick(View itemView, int position);
}
