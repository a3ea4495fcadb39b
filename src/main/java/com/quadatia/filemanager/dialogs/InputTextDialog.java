/*
 * Asks the user for text in a dialog filled in with an existing value, and passes the confirmed
 * text to an InputListener. A static field holds the single open dialog, and each show call
 * dismisses the previous one first. OK passes the current text on and closes the dialog; cancel
 * only closes it, without calling the listener.
 */
package com.quadatia.filemanager.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;

import com.quadatia.filemanager.noads.R;
import com.rey.material.widget.EditText;

public class InputTextDialog {
	private static Dialog dialog = null;
	
	public static interface InputListener {
		public void onInputConfirmed(String input);
	}
	
	/**
	 * Failures while dismissing are printed and swallowed, and the reference is cleared
	 * regardless.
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
	
	public static void showInputText(Context context, String title, String helper, String original, final InputListener listener) {
		dismissDialog();
		dialog = new android.support.v7.app.AlertDialog.Builder(context, R.style.MyDialogTheme)
		.setCancelable(true)
		.setTitle(title)
		.setView(View.inflate(context, R.layout.input_text_layout, null))
		.create();
		
		// resize the dialog when the soft keyboard is shown
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();

        final EditText editText = (EditText) dialog.findViewById(R.id.input_edit_text);
        editText.setHelper(helper);
        editText.setText(original);
        
        dialog.findViewById(R.id.dialog_ok).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The text is read at click time, so edits made after the dialog opened are
				// included.
				listener.onInputConfirmed(editText.getText().toString());
				dialog.dismiss();
			}
		});
        
        dialog.findViewById(R.id.dialog_cancel).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

}
