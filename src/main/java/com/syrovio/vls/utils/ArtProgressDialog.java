/*
 * Creates, configures and shows a dark-themed progress dialog with a fixed loading message,
 * returning it so the caller can dismiss it.
 */
package com.syrovio.vls.utils;

import android.app.ProgressDialog;
import android.content.Context;

public class ArtProgressDialog {

	public static ProgressDialog show(Context context, boolean cancelFlag) {

		ProgressDialog pdialog = new ProgressDialog(context,android.app.AlertDialog.THEME_HOLO_DARK);
		pdialog.setCancelable(cancelFlag);
		pdialog.setMessage("Loading....");
		pdialog.show();
		return pdialog;
	}

	public void dismissHelpr(ProgressDialog dialog) {

		dialog.dismiss();
	}
}
