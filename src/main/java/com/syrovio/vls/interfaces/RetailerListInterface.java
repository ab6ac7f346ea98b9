/*
 * Callback that gives a picked retailer's id, name and balance, with its dialog.
 */
package com.syrovio.vls.interfaces;

import android.app.Dialog;

public interface RetailerListInterface {

    void onReceive(Dialog dialog, String ret_id, String name, String balance);
}
