/*
 * Walks file entries recursively on an AsyncTask worker thread, counting files, their total bytes
 * and subfolders in one ScanTotals. It passes progress and the final totals to a
 * CountTaskListener. Every file found publishes the same ScanTotals instance that the walk keeps
 * adding to.
 */
package com.quadatia.filemanager.util;

import android.os.AsyncTask;

import com.quadatia.filemanager.files.FileEntry;

public class CountTask extends AsyncTask {

    public interface CountTaskListener {
        void onCountProgress(ScanTotals totals);
        void onCountFinished(ScanTotals totals, boolean cancelled);
     }
	CountTaskListener listener;
    
	public CountTask(CountTaskListener callback) {
        super();
        this.listener = callback;
    }

    private void countEntry(FileEntry file, ScanTotals totals) {
    	if(!file.isDirectory()) {
            long fileSizeBytes = file.length();
            
            totals.fileCount++;
            totals.totalBytes += fileSizeBytes;
            
            publishProgress(new ScanTotals[]{totals});
        } else {
        	// Directories are searched depth first, and a null listing counts as empty.
        	// Cancellation is checked before each child.
        	FileEntry[] children = file.listFiles();
        	if(children != null) {
        		for (FileEntry fileEntry : children) {
        			if(isCancelled()) {
        				return;
        			}
        			
        			if(fileEntry.isDirectory()) {
        				// Only directories found inside other directories are counted. A folder A
        				// passed in, holding file f and folder B with file g, gives folderCount 1
        				// and fileCount 2.
        				totals.folderCount++;
        			}
        			
        			countEntry(fileEntry, totals);
				}
        	}
        }
    }
    
    protected ScanTotals countInBackground(FileEntry... files) {
    	ScanTotals totals = new ScanTotals();
    		
        for (FileEntry file : files) {
        	countEntry(file, totals);
        }
        return totals;
    }

    protected void notifyCompleted(ScanTotals totals) {
        listener.onCountFinished(totals, isCancelled());
    }

    protected void notifyProgress(ScanTotals... totals) {
        listener.onCountProgress(totals[0]);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return countInBackground((FileEntry[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
    	notifyCompleted((ScanTotals) result);
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        notifyProgress((ScanTotals[]) values);
    }

}
