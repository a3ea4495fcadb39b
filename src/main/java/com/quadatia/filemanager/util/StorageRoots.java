/*
 * Holds storage-location FileEntry objects, built once from Environment paths when the class first
 * loads, plus a USB root that other code can set.
 */
package com.quadatia.filemanager.util;

import android.os.Environment;

import com.quadatia.filemanager.files.FileEntry;
import com.quadatia.filemanager.files.LocalFile;

public class StorageRoots {
	public final static FileEntry externalRoot = new LocalFile(Environment
			.getExternalStorageDirectory());
	
	public final static FileEntry musicDir = new LocalFile(
			Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC));
	public final static FileEntry downloadsDir = new LocalFile(
			Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
	public final static FileEntry dcimDir = new LocalFile(
			Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));

	/**
	 * Must stay below externalRoot, since static initializers run in source order and it would
	 * otherwise receive null.
	 */
	public final static FileEntry bluetoothDir = new LocalFile(externalRoot,
			"Bluetooth");
	
	/**
	 * The mounted USB drive's root; null while none is mounted.
	 */
	public static FileEntry usbRoot = null;

	/**
	 * The storage root that counts as one tab.
	 */
	public static String getRootPath() {
		return externalRoot.getPath();
	}
}
