/*
 * Shows a transfer dialog that the user cannot cancel; updateProgress refreshes its bar and text
 * from TransferProgress snapshots. The single open dialog sits in a static field: showProgress
 * dismisses any earlier one first, and updates that arrive with no dialog open are ignored. The
 * cancel button only informs the CancelListener, and the caller closes the dialog with
 * dismissDialog.
 */
package com.quadatia.filemanager.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ProgressBar;

import com.quadatia.filemanager.noads.R;
import com.quadatia.filemanager.util.FileUtils;
import com.quadatia.filemanager.util.TransferProgress;
import com.rey.material.widget.TextView;

public class TransferProgressDialog {
	private static Dialog dialog = null;
	
	public static interface CancelListener {
		public void onCancel();
	}
	
	/**
	 * Dismiss failures are printed and ignored, and the reference is cleared afterwards.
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
	
	public static void updateProgress(Context context, TransferProgress transferProgress) {
		if(dialog != null) {
			ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.progress_progress);
			progressBar.setIndeterminate(false);
			progressBar.setMax(1000);
			// A fraction of 0.5 sets 500 of the 1000-step maximum; the cast drops any remainder.
			progressBar.setProgress((int)(transferProgress.fraction*1000));
			
			// Builds three lines: the speed formatted as a size per second, the elapsed whole
			// seconds by integer division (2500 ms gives 2), and the total size.
			String progressTextString = context.getString(R.string.progress_speed) + FileUtils.formatSize(context, (long)(transferProgress.speed)) + "/s\n" + 
										context.getString(R.string.progress_time) + transferProgress.elapsedMillis/1000 + " s \n" + 
										context.getString(R.string.progress_total_size) + FileUtils.formatSize(context, transferProgress.totalBytes);
			
			TextView progressText = (TextView) dialog.findViewById(R.id.progress_text);
			progressText.setText(progressTextString);
		}
	}
	
	public static void showProgress(Context context, String title, final CancelListener listener) {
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
