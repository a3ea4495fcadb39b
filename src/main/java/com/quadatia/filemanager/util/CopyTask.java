/*
 * Copies a set of file entries into a target on an AsyncTask worker thread, and reports byte
 * progress and completion to a CopyTaskListener on the UI thread. copyFiles first sums the sizes
 * of the entries that are not directories, then copies each entry. The per-chunk callback updates
 * one shared TransferProgress and publishes it again after every chunk. A failed copy cancels the
 * task, which stops the loop and sends the result through onCancelled rather than onPostExecute.
 */
package com.quadatia.filemanager.util;

import android.os.AsyncTask;

import com.quadatia.filemanager.files.FileEntry;

public class CopyTask extends AsyncTask {

    public interface CopyTaskListener {
        void onCopyProgress(TransferProgress progress);
        void onCopyFinished(TransferProgress progress, boolean cancelled);
     }
    CopyTaskListener callback;

    private final FileEntry source;
    private final FileEntry target;
    /**
     * Running byte count across all files of this task. Only the copy callback adds to it.
     */
    private long copiedBytes;
    private long startTime;
    
    public CopyTask(CopyTaskListener callback, FileEntry source, FileEntry target) {
        super();
        this.callback = callback;
        this.source = source;
        this.target = target;
    }

    private void copyEntry(FileEntry file, TransferProgress result) {
    	// Directory entries are skipped here, and only entries that are not directories are passed
    	// to copyInto.
    	if(!file.isDirectory()) {
	    	String relativePath = FileUtils.relativePath(source.getPath(), file.getPath());
	       
	    	boolean success = FileUtils.copyInto(file, target, relativePath, new FileEntry.CopyListener() {

				@Override
				public void onBytes(long numBytes) {
					copiedBytes += numBytes;
					
        			// With 250 of 1000 total bytes copied, fraction is 0.25.
        			result.fraction = (float)copiedBytes/(float)result.totalBytes;
        			long now = System.currentTimeMillis();
        			result.elapsedMillis = now - startTime;
        			// Bytes per second, guarded against a zero elapsed time: 5,000,000 bytes after
        			// 2000 ms gives 2,500,000.
        			result.speed = result.elapsedMillis > 0 ? copiedBytes*1000L/result.elapsedMillis : 0;
        			
        			publishProgress(new TransferProgress[]{result});
				}

				@Override
				public boolean isCancelled() {
					// Answers the copy listener's cancellation query with this task's own
					// cancelled state.
					return CopyTask.this.isCancelled();
				}

			});
	        if(!success) {
	        	// Cancelling stops the loop in copyFiles after this entry and makes AsyncTask
	        	// deliver the result to onCancelled.
	        	cancel(true);
	        }
    	}
    }
    
    protected TransferProgress copyFiles(FileEntry... files) {
    	TransferProgress result = new TransferProgress();
    	startTime = System.currentTimeMillis();
    	
    	for (FileEntry file : files) {
    		if(!file.isDirectory()) {
    			result.totalBytes += file.length();
    		}
		}
    	
        for (FileEntry file : files) {
        	copyEntry(file, result);
            if (isCancelled()) break;
        }
        
        return result;
    }

    protected void notifyCompleted(TransferProgress result) {
        callback.onCopyFinished(result, isCancelled());
    }

    protected void notifyProgress(TransferProgress... values) {
        callback.onCopyProgress(values[0]);
    }

    protected void notifyCancelled(TransferProgress result) {
        callback.onCopyFinished(result, true);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return copyFiles((FileEntry[]) params);
    }

    @Override
    protected void onCancelled(Object result) {
        notifyCancelled((TransferProgress) result);
    }

    @Override
    protected void onPostExecute(Object result) {
    	notifyCompleted((TransferProgress) result);
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        notifyProgress((TransferProgress[]) values);
    }

}
