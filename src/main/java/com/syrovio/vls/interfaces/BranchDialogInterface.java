/*
 * Callback that gives a picked branch's name and id, with its dialog.
 */
package com.syrovio.vls.interfaces;

import android.app.Dialog;

public interface BranchDialogInterface {

    void onReceive(Dialog dialog, String branch_name, String branch_id);
}
