/*
 * Displays styled text with install and not-now buttons, and reports the user's choices to a
 * MessageListener. The single open dialog is kept in a static field and replaced on each
 * showMessage call, after dismissDialog closes the previous one. Tapping the text reports
 * onMessageClick but leaves the dialog open. Install reports onInstall and closes it, and not-now
 * closes it without a callback.
 */
package com.quadatia.filemanager.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;

import com.quadatia.filemanager.noads.R;
import com.rey.material.widget.TextView;

public class MessageDialog {
	private static Dialog dialog = null;
	
	public static interface MessageListener {
		public void onInstall();
		public void onMessageClick();
	}
	
	/**
	 * Dismiss errors are printed and ignored, and the field is always reset to null.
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
	
	public static void showMessage(Context context, String title, Spanned text, final MessageListener listener) {
		dismissDialog();
		dialog = new android.support.v7.app.AlertDialog.Builder(context, R.style.MyDialogTheme)
		.setCancelable(true)
		.setView(View.inflate(context, R.layout.message_layout, null))
		.setTitle(title)
		.create();
		
		// resize the dialog when the soft keyboard is shown
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();

        TextView textView = (TextView) dialog.findViewById(R.id.message_text);
        textView.setText(text);
        // Lets a message longer than the text view scroll inside it instead of being cut off.
        textView.setMovementMethod(new ScrollingMovementMethod());
        textView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listener.onMessageClick();
			}
		});
        
        dialog.findViewById(R.id.dialog_install).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onInstall();
				dialog.dismiss();
			}
		});
        
        dialog.findViewById(R.id.dialog_not_now).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
}
