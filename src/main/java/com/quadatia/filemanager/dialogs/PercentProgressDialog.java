/*
 * Shows a progress dialog that the user cannot cancel. The bar switches to determinate mode once
 * updatePercent is called. One instance is held in a static field, and showPercentProgress
 * replaces any earlier one. The cancel button only notifies the CancelListener, so the dialog
 * stays open until the caller invokes dismissDialog.
 */
package com.quadatia.filemanager.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ProgressBar;

import com.quadatia.filemanager.noads.R;
import com.rey.material.widget.TextView;

public class PercentProgressDialog {
	private static Dialog dialog = null;
	
	public static interface CancelListener {
		public void onCancel();
	}
	
	/**
	 * Errors from dismiss are printed and dropped, and the field is cleared in all cases.
	 */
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
	
	/**
	 * Updates that arrive with no dialog open are dropped by the null check. A value of 0.25
	 * becomes 250 of 1000.
	 */
	public static void updatePercent(Context context, float fraction) {
		if(dialog != null) {
			ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.progress_progress);
			progressBar.setIndeterminate(false);
			progressBar.setMax(1000);
			// The cast truncates toward zero, so 0.9996 gives 999 rather than 1000.
			progressBar.setProgress((int)(fraction*1000));
		
			TextView progressText = (TextView) dialog.findViewById(R.id.progress_text);
			progressText.setVisibility(View.GONE);
		}
	}
	
	public static void showPercentProgress(Context context, String title, final CancelListener listener) {
		dismissDialog();
		dialog = new android.support.v7.app.AlertDialog.Builder(context, R.style.MyDialogTheme)
		.setCancelable(false)
		.setView(View.inflate(context, R.layout.progress_layout, null))
		.setTitle(title)
		.create();
		
		dialog.show();

        dialog.findViewById(R.id.progress_cancel).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onCancel();
				
			}
			
		});
	}
}
