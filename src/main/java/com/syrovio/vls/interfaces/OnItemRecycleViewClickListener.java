/*
 * Row-click callback of the same shape: the clicked view and its position.
 */
package com.syrovio.vls.interfaces;

import android.view.View;

public interface OnItemRecycleViewClickListener {

    void onItemClick(View view, int position);
}
