/*
 * Shows a dialog the user can cancel, with a title and the undetermined progress layout. It is
 * kept in a static field, so each call replaces the previous one. It offers no updates or
 * callbacks and closes through dismissDialog or a user cancel.
 */
package com.quadatia.filemanager.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.quadatia.filemanager.noads.R;

public class UndeterminedProgressDialog {		
	private static Dialog dialog = null;
	
	public static void dismissDialog() {
		if(dialog != null) {
			try {
				dialog.dismiss();
			} catch(Throwable e) {
				e.printStackTrace();
			}
		}
		dialog = null;
	}
	
	public static void showUndeterminedProgress(Context context, String title) {
		dismissDialog();
		dialog = new android.support.v7.app.AlertDialog.Builder(context, R.style.MyDialogTheme)
		.setCancelable(true)
		.setTitle(title)
		.setView(View.inflate(context, R.layout.undetermined_progress_layout, null))
		.create();

		dialog.show();
	}
}
