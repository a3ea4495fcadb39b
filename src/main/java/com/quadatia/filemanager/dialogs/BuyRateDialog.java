/*
 * Shows a single dialog with buy and rate buttons and a message, and passes the user's choice to a
 * BuyRateListener. A static field holds the one open dialog, and each call to showBuyRateDialog
 * closes the previous one first through dismissDialog. The buy and rate buttons call their
 * listener method and then dismiss the dialog, while a cancel by the user calls onCancel instead.
 */
package com.quadatia.filemanager.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;

import com.quadatia.filemanager.noads.R;
import com.rey.material.widget.TextView;

public class BuyRateDialog {
	private static Dialog dialog = null;
	
	public static interface BuyRateListener {
		public void onBuy();
		public void onRate();
		public void onCancel();
	}
	
	/**
	 * Any failure while dismissing is printed and ignored. The field is cleared either way, so
	 * calling this with nothing open is harmless.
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
	
	public static void showBuyRateDialog(Context context, String title, String message, final BuyRateListener listener) {
		dismissDialog();
		dialog = new android.support.v7.app.AlertDialog.Builder(context, R.style.MyDialogTheme)
		.setCancelable(true)
		.setView(View.inflate(context, R.layout.buy_rate_layout, null))
		.setTitle(title)
		.create();
		
		// resize the dialog when the soft keyboard is shown
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();

        // The views are looked up only after show(), once the inflated layout is attached to the
        // dialog.
        TextView rateText = (TextView) dialog.findViewById(R.id.buy_rate_text);
        rateText.setText(message);
		
        dialog.findViewById(R.id.dialog_buy).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onBuy();
				dialog.dismiss();
			}
		
		});
        
        dialog.findViewById(R.id.dialog_rate).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onRate();
				dialog.dismiss();
			}
		
		});
        
        // Only a user cancel, such as the back key allowed by setCancelable(true), reaches this.
        // The dismiss() calls in the buy and rate handlers do not trigger onCancel.
        dialog.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				listener.onCancel();
			}
        	
        });
	}

}
