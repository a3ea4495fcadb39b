/*
 * Static helpers for path strings and FileEntry trees: extension and path splitting, resolving a
 * path to the deepest existing entry, opening a file through a VIEW intent, and flattening,
 * deleting and copying trees. openFile sends loose zip files to extractArchive. extractArchive
 * runs an ExtractTask behind a PercentProgressDialog, shows the outcome in a SnackBar and then
 * calls the DoneCallback.
 */
package com.quadatia.filemanager.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.format.Formatter;
import android.webkit.MimeTypeMap;

import com.quadatia.filemanager.dialogs.PercentProgressDialog;
import com.quadatia.filemanager.ui.SnackBarHelper;
import com.quadatia.filemanager.files.FileEntry;
import com.quadatia.filemanager.noads.R;
import com.rey.material.widget.SnackBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class FileUtils {

	/**
	 * Returns the extension with its dot and case kept: "photo.JPG" gives ".JPG" and "readme"
	 * gives "". "v1.0 final" also gives "", because the text after the last dot holds a space.
	 * null stays null.
	 */
	public static String getExtension(String filename) {
		if (filename == null) {
			return null;
		}
		int dotPos = filename.lastIndexOf(".");
		if (dotPos < 0) {
			return "";
		}
		String ext = filename.substring(dotPos);
		if (ext.contains(" ")) {
			return "";
		}
		return ext;
	}

	/**
	 * Drops the first character, which is expected to be a slash: "/usb/docs/a.txt" becomes
	 * ["usb", "docs", "a.txt"].
	 */
	public static String[] splitPath(String path) {
		return path.substring(1).split("/");
	}

	/**
	 * Stops at the first segment that has no matching child and returns the deepest entry reached,
	 * never null.
	 */
	public static FileEntry resolvePath(FileEntry entry, String path) {
		FileEntry finalEntry = entry;
		String[] segments = splitPath(path);
		int skippedRoot = 0;

		// skip the usb root segment
		for (String segment : segments) {
			// skippedRoot is 0 only for the first segment, so "usb" is skipped there, while a
			// later folder named "usb" is still looked up.
			if (skippedRoot++ == 0 && "usb".equals(segment))
				continue;

			FileEntry child = finalEntry.getChild(segment);
			if (child == null) {
				return finalEntry;
			}

			finalEntry = child;
		}

		return finalEntry;
	}

	public static String formatSize(Context context, long size) {
		return Formatter.formatFileSize(context, size);
	}

	/**
	 * The name must contain a dot: with none, lastIndexOf gives -1 and substring throws.
	 * "a.tar.gz" gives "a.tar".
	 */
	public static String stripExtension(String fileName) {
		return fileName.substring(0, fileName.lastIndexOf("."));
	}

	/**
	 * Matches segments by position and rebuilds the rest with a slash before each. Base
	 * "/sdcard/DCIM" with child "/sdcard/DCIM/Camera/a.jpg" gives "/Camera/a.jpg"; equal paths
	 * give "".
	 */
	public static String relativePath(String base, String child) {
		String newPath = "";
		String childSegments[] = child.split("/");
		String baseSegments[] = base.split("/");
		int i = 0;

		// skip common segments
		while ((i < childSegments.length) && (i < baseSegments.length)) {
			String baseSeg = baseSegments[i];
			String childSeg = childSegments[i];
			if (!baseSeg.equals(childSeg)) {
				break;
			}
			++i;
		}

		while (i < childSegments.length) {
			newPath += "/";
			newPath += childSegments[i];
			++i;
		}

		return newPath;
	}

	public interface DoneCallback {
		public void onDone();
	}

	public static void openFile(final FileEntry entry, final Context context, final SnackBar snackBar, final DoneCallback callback) {
		String ext = entry.getExtension();
		Uri uri = entry.getUri();

		// zip files outside an archive get an extract/open choice, everything else is opened directly
		if (entry.getArchive() != null || !ext.equalsIgnoreCase(".zip")) {

			// On every direct-open path, a failure to start an activity is only printed, and
			// callback is never called.
			if (ext.equalsIgnoreCase(".mp3") || ext.equalsIgnoreCase(".wav")) {

				try {
					Intent i = new Intent();

					i.setAction(Intent.ACTION_VIEW);
					i.setDataAndType(uri, "audio/*");
					context.startActivity(i);
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (ext.equalsIgnoreCase(".pdf")) {

				Intent i = new Intent();
				i.setAction(Intent.ACTION_VIEW);
				i.setDataAndType(uri, "application/pdf");
				try {
					context.startActivity(i);
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				String type = null;

				if (ext.length() > 1) {
					final MimeTypeMap mime = MimeTypeMap.getSingleton();
					type = mime.getMimeTypeFromExtension(ext.substring(1).toLowerCase());
				}

				if (type == null) {
					type = "*/*";
				}

				Intent myIntent = new Intent();
				myIntent.setAction(Intent.ACTION_VIEW);
				myIntent.setDataAndType(uri, type);
				try {
					context.startActivity(myIntent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			final CharSequence[] items = new CharSequence[] { context.getString(R.string.extract_here),
					context.getString(R.string.open) };
			AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialogTheme);
			builder.setTitle(context.getString(R.string.choose_option));
			builder.setItems(items, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						// Only this choice reaches callback, through extractArchive.
						FileEntry destDir = entry.getAncestor(1);

						extractArchive(entry, destDir, context, snackBar, callback);
						break;

					case 1:
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setDataAndType(entry.getUri(), "application/zip");
						try {
							context.startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					}
				}
			});
			builder.create().show();
		}
	}

	/**
	 * Starts the task with the archive first and the destination second, then shows the dialog
	 * whose cancel calls cancel(true) on the task. callback is called after every finish, so it
	 * must be non-null.
	 */
	public static void extractArchive(FileEntry archiveEntry, FileEntry destEntry, final Context context,
			final SnackBar snackBar, final DoneCallback callback) {
		final ExtractTask task = new ExtractTask(new ExtractTask.ExtractTaskListener() {
			@Override
			public void onExtractProgress(float percentDone) {
				PercentProgressDialog.updatePercent(context, percentDone);
			}

			@Override
			public void onExtractFinished(boolean success, boolean cancelled) {
				PercentProgressDialog.dismissDialog();

				// success is checked before cancelled, so exactly one message shows, always after
				// the dialog is dismissed.
				if (success) {
					SnackBarHelper.show(context.getString(R.string.extract_successfull), snackBar);
				} else if (cancelled) {
					SnackBarHelper.show(context.getString(R.string.extract_canceled), snackBar);
				} else {
					SnackBarHelper.show(context.getString(R.string.extract_failed), snackBar);
				}

				callback.onDone();
			}
		});

		task.execute(new FileEntry[] { archiveEntry, destEntry });

		PercentProgressDialog.showPercentProgress(context, context.getString(R.string.extracting_files_dialog),
				new PercentProgressDialog.CancelListener() {

					@Override
					public void onCancel() {
						task.cancel(true);
					}
				});

	}

	/**
	 * A single 4,194,304-byte array, held statically and public.
	 */
	public static final byte buffer[] = new byte[4 * 1024 * 1024];

	/**
	 * Depth-first over listFiles. Folder A holding f1 and subfolder B with f2 yields [f1, f2, B,
	 * A] when listFiles returns f1 before B.
	 */
	private static void collectRecursive(FileEntry entry, ArrayList<FileEntry> all) {
		if (entry.isDirectory()) {
			FileEntry children[] = entry.listFiles();
			for (FileEntry child : children) {
				collectRecursive(child, all);
			}

			all.add(entry); // directories come after their contents
		} else {
			all.add(entry);
		}
	}

	/**
	 * Joins each given entry's subtree in array order. A file passed directly is added as itself,
	 * and an empty array gives an empty result.
	 */
	public static FileEntry[] flattenTree(FileEntry dirs[]) {
		ArrayList<FileEntry> all = new ArrayList<FileEntry>();

		for (FileEntry dir : dirs) {
			collectRecursive(dir, all);
		}

		return all.toArray(new FileEntry[all.size()]);
	}

	/**
	 * Keeps going after a failure and still tries the folder itself. Returns false if any child or
	 * the folder could not be deleted.
	 */
	public static boolean deleteRecursive(FileEntry file) {
		boolean ok = true;

		if (file.isDirectory()) {
			FileEntry children[] = file.listFiles();
			boolean childOk = true;

			for (FileEntry child : children) {
				if (!deleteRecursive(child)) {
					childOk = false;
				}
			}

			if (!file.delete()) {
				childOk = false;
			}

			if (!childOk) {
				ok = false;
			}
		} else {
			ok = file.delete();
		}

		return ok;
	}

	/**
	 * For entry "song.mp3", the path "/Music/Rock/song.mp3" skips the empty first segment and the
	 * final name, reuses or creates Music and Rock, and copies into dest/Music/Rock. Returns false
	 * if a folder cannot be created or if copyTo throws IOException.
	 */
	public static boolean copyInto(FileEntry entry, FileEntry dest, String relativePath, FileEntry.CopyListener listener) {
		boolean ok = false;
		FileEntry finalEntry = dest;
		HashMap<String, FileEntry> entryCache = new HashMap<String, FileEntry>();
		String entryName = entry.getName();

		// first get destination
		String segments[] = relativePath.split("/");
		for (int i = 0; i < segments.length; ++i) {
			String segment = segments[i];
			FileEntry child;

			if (segment.length() == 0) {
				continue;
			}

			// Only the last segment is the entry itself; a folder above it may share its name.
			if (i == segments.length - 1 && segment.equals(entryName)) {
				continue;
			}

			// Keyed by the folder's path, so a name that repeats at another depth is not mixed up.
			String key = finalEntry.getPath() + "/" + segment;
			child = entryCache.get(key);
			if (child == null) {
				child = finalEntry.getChild(segment);
				if (child != null) {
					entryCache.put(key, child);
				}
			}

			if (child == null) {
				child = finalEntry.createSubdirectory(segment);
				entryCache.put(key, child);
			}

			if (child == null) {
				return false;
			}

			finalEntry = child;
		}

		try {
			entry.copyTo(finalEntry, listener);
			ok = true;
		} catch (IOException e) {
			ok = false;
			e.printStackTrace();
		}

		return ok;
	}

	/**
	 * Exact, case-sensitive name match against the direct children of dest, calling listFiles
	 * again for each entry. An empty entries array gives false.
	 */
	public static boolean hasNameConflict(FileEntry entries[], FileEntry dest) {
		for (FileEntry entry : entries) {
			for (FileEntry child : dest.listFiles()) {
				if (child.getName().equals(entry.getName())) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * True only if every entry lies directly in dest; an empty array gives true.
	 */
	public static boolean allChildrenOf(FileEntry entries[], FileEntry dest) {
		for (int i = 0; i < entries.length; ++i) {
			FileEntry entry = entries[i];
			if (!entry.isChildOf(dest)) {
				return false;
			}
		}

		return true;
	}

}
