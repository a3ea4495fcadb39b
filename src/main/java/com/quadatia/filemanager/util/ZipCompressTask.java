/*
 * Writes FileEntry trees into one zip file on a background thread. params[0] is the destination,
 * and every later entry is a source. Entry names are paths relative to getAncestor(1) of the first
 * source. Progress is published as bytesDone divided by the caller's totalSize, a fraction rather
 * than a percent. The listener gets onFinished from onPostExecute, or from onCancelled with
 * cancelled true.
 */
package com.quadatia.filemanager.util;

import android.os.AsyncTask;

import com.quadatia.filemanager.files.FileEntry;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipCompressTask extends AsyncTask<FileEntry, Float, Boolean> {
	
	public interface ProgressListener {
		public void onProgress(float percentDone);

		public void onFinished(boolean success, boolean cancelled);

	}
	ProgressListener listener;
	
	/**
	 * Streams each file chunk by chunk and checks for cancellation after every chunk and after
	 * each child; the finally block closes the input even on an early return.
	 */
	private void addEntry(FileEntry entry, ZipOutputStream out) throws IOException {

		if (!entry.isDirectory()) {
			String relativePath = FileUtils.relativePath(baseDir.getPath(), entry.getPath());

			out.putNextEntry(new ZipEntry(relativePath));
			
			BufferedInputStream inStream = new BufferedInputStream(entry.openInputStream());
			try {
				int count;
				while ((count = inStream.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					bytesDone += count;
					// With totalSize 20,000,000 and 5,000,000 bytes written, this publishes 0.25.
					publishProgress((float) bytesDone / totalSize);

					if (isCancelled())
						return;
				}

				out.closeEntry();
			} finally {
				inStream.close();
			}
		} else if (entry.isDirectory()) {
			FileEntry children[] = entry.listFiles();

			for (int i = 0; i < children.length; ++i) {
				addEntry(children[i], out);
				if (isCancelled()) {
					return;
				}
			}

		}
	}
	
	private FileEntry baseDir;
	
	@Override
	protected void onProgressUpdate(Float... values) {
		notifyProgress(values);
	}
	
	private long totalSize;
	private long bytesDone;

	/**
	 * addEntry reads through this 10,240-byte instance buffer, not FileUtils.buffer.
	 */
	byte[] buffer = new byte[10240];
	protected Boolean compressAll(FileEntry... files) {
		FileEntry destEntry = files[0];
		// Needs at least one source after the destination, since files[1] is always read.
		baseDir = files[1].getAncestor(1);
		
		try {
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
					destEntry.openOutputStream(), 2048));
			try {
				for (int i = 1; i < files.length; ++i) {
					FileEntry entry = files[i];
					
					addEntry(entry, out);
					if (isCancelled()) {
						return false;
					}

				}
			} finally {
				// Closing in finally also finishes the zip when the loop returns early on cancel.
				out.close();
			}

		} catch (FileNotFoundException e) {

			e.printStackTrace();
			return false;
		} catch (IOException e) {

			e.printStackTrace();
			return false;
		}

		return true;

	}

	public ZipCompressTask(long totalSize, ProgressListener listener) {
		this.totalSize = totalSize;
		this.listener = listener;
	}	

	protected void notifyDone(Boolean result) {
		listener.onFinished(result, isCancelled());
	}

	@Override
	protected void onPostExecute(Boolean result) {
		notifyDone(result);
	}

	@Override
	protected void onCancelled(Boolean result) {
		notifyCancelled(result);
	}

	@Override
	protected Boolean doInBackground(FileEntry... params) {
		return compressAll(params);
	}
	
	protected void notifyProgress(Float... values) {
		listener.onProgress(values[0]);
	}
	
	protected void notifyCancelled(Boolean result) {
		listener.onFinished(result, true);
	}

}
