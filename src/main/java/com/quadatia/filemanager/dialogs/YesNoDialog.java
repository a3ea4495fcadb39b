/*
 * Asks a yes-or-no question with scrollable text and reports a yes to the YesNoListener, together
 * with the text shown. A static field holds the single open dialog, and showYesNo closes any
 * previous one first. The no button closes the dialog without calling the listener, and a cancel
 * by the user does the same.
 */
package com.quadatia.filemanager.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;

import com.quadatia.filemanager.noads.R;
import com.rey.material.widget.TextView;

public class YesNoDialog {
	private static Dialog dialog = null;
	
	public static interface YesNoListener {
		public void onYes(final String text);
	}
	
	/**
	 * Dismiss failures are printed and swallowed, and the reference is always cleared.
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
	
	public static void showYesNo(Context context, String title, String text, final YesNoListener listener) {
		dismissDialog();
		dialog = new android.support.v7.app.AlertDialog.Builder(context, R.style.MyDialogTheme)
		.setCancelable(true)
		.setView(View.inflate(context, R.layout.yes_no_layout, null))
		.setTitle(title)
		.create();
		
		// resize the dialog when the soft keyboard is shown
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();

        final TextView textView = (TextView) dialog.findViewById(R.id.yes_no_text);
        // The yes handler dismisses this dialog, not one that its listener may have opened.
        final Dialog shown = dialog;
        textView.setText(text);
        // Long text scrolls within the text view instead of being clipped.
        textView.setMovementMethod(new ScrollingMovementMethod());
        
        dialog.findViewById(R.id.dialog_yes).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The listener gets the text read back from the view at click time.
				listener.onYes(textView.getText().toString());
				shown.dismiss();
			}
		});
        
        dialog.findViewById(R.id.dialog_no).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

}
