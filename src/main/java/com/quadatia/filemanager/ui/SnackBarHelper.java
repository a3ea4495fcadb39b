/*
 * Sets the given snackbar's text to the message and shows it.
 */
package com.quadatia.filemanager.ui;

import com.rey.material.widget.SnackBar;

public class SnackBarHelper {
    public static void show(String message, SnackBar snackBar) {
        snackBar.text(message).show();
    }
}
