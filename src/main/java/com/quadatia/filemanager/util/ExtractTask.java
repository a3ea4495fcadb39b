/*
 * Extracts a zip archive into a destination folder on an AsyncTask worker thread, and reports byte
 * progress and the outcome to an ExtractTaskListener. extractZip first sums the uncompressed sizes
 * of all file entries, then extracts the entries in order. Each entry is streamed through a shared
 * buffer, and the running byte count drives the progress updates. Cancellation is checked after
 * every buffer and every entry. Any exception, including an entry path outside the destination or
 * a failed directory creation, ends the run with false.
 */
package com.quadatia.filemanager.util;

import android.os.AsyncTask;
import android.util.Log;

import com.quadatia.filemanager.files.FileEntry;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ExtractTask extends AsyncTask {
    public interface ExtractTaskListener {
        void onExtractProgress(float progress);
        void onExtractFinished(boolean success, boolean cancelled);
     }
    ExtractTaskListener callback;
    
    
    /**
     * Reused for every entry of the archive.
     */
    byte[] buffer = new byte[10*1024];
    private long totalSize;
    private long extractedSize;
    
    public ExtractTask(ExtractTaskListener callback) {
    	super();
        this.callback = callback;
    }
    
    private void ensureDirectory(File file) {
		if(!file.exists()) {
			Log.i("ExtractFileTask", "Creating dir " + file.getName());
	        // The RuntimeException thrown here is caught in extractZip, which logs it and returns
	        // false.
	        if(!file.mkdirs())
	            throw new RuntimeException("Can not create dir " + file);
	    }
	}
    
	private long countArchiveSize(ZipFile zf) {
		long size = 0;
        Enumeration< ? extends ZipEntry> entries = zf.entries();
        while(entries.hasMoreElements())
        {
            ZipEntry ze = entries.nextElement();
            if(!ze.isDirectory()) {
                long fileSize = ze.getSize();
                size += fileSize;
            }
        }
        return size;
	}
	
	private void extractEntry(ZipFile zipFile, ZipEntry ze, String destinationPath) throws IOException {
		// refuse entries that would be written outside the destination
		String destinationRoot = new File(destinationPath).getCanonicalPath();
		String entryPath = new File(destinationPath, ze.getName()).getCanonicalPath();
		// Canonical paths resolve ".." and symbolic links. The appended separator keeps a sibling
		// such as /data/out2 from passing as inside /data/out. With destination /data/out, an
		// entry named ../x resolves to /data/x and is rejected.
		if(!entryPath.equals(destinationRoot) && !entryPath.startsWith(destinationRoot + File.separator))
			throw new IOException("Zip entry outside of destination: " + ze.getName());
		
		if(ze.isDirectory()) {
            ensureDirectory(new File(destinationPath, ze.getName()));
        }
        else {
            File file = new File(destinationPath, ze.getName());
            if(!file.getParentFile().exists())
                ensureDirectory(file.getParentFile());
            
            Log.i("ExtractFileTask", "Extracting: " + ze);
            BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(ze));
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
            try {
	            int len = 0;
	            while((len = bis.read(buffer)) > 0)
	            {
	                bos.write(buffer, 0, len);
	                extractedSize += len;
	                // With 5120 of 20480 bytes written, progress is 0.25.
	                float progress = extractedSize/((float)totalSize);
	                publishProgress(new Float[]{progress});
					if(isCancelled()) {
						// Breaking leaves the file partly written. The streams are still closed in
						// the finally block, and extractZip then sees the cancel and returns
						// false.
						break;
					}
	            } 
            } finally {
        		bos.close();   
        		bis.close();
            }
        }
	}
	
	protected Boolean extractInBackground(FileEntry... files) {
		// Expects the source archive at index 0 and the destination folder at index 1. An entry
		// with an external handle is not extracted and yields false.
		if(files[0].getExternalHandle() == null) {
			// This assignment compiles because FileEntry is a File, so ZipFile can open the entry
			// directly.
			File source = files[0];
			String destinationPath = files[1].getPath();
			return extractZip(source, destinationPath);
		}
		return false;
	}
	
    protected void notifyResult(Boolean result) {
    	callback.onExtractFinished(result, isCancelled());
    }
    
    protected void notifyProgress(Float... values) {
        callback.onExtractProgress(values[0]);
    }
	
    /**
     * Returns true only when every entry was extracted without a cancel or an exception.
     */
    public boolean extractZip(File source, String destinationPath) {
        
        try {
        	ZipFile zipFile = new ZipFile(source);
            try {
                totalSize = countArchiveSize(zipFile);
                Enumeration< ? extends ZipEntry> entries = zipFile.entries();
                while(entries.hasMoreElements()) {
                    ZipEntry ze = entries.nextElement();
                    extractEntry(zipFile, ze, destinationPath);
                    if(isCancelled()) {
                        return false;
                    }
                }
            } finally {
                // Closing the archive also closes any entry stream still open.
                zipFile.close();
            }
        }
        catch (Exception e) {
            Log.e("ExtractFileTask", "Error while extracting file " + source, e);
            return false;
        }

        return true;
    }
    
    protected void notifyCancelled(Boolean result) {
        // Reached through onCancelled, which AsyncTask calls instead of onPostExecute once the
        // task is cancelled.
        callback.onExtractFinished(result, true);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return extractInBackground((FileEntry[]) params);
    }

    @Override
    protected void onCancelled(Object result) {
        notifyCancelled((Boolean) result);
    }

    @Override
    protected void onPostExecute(Object result) {
    	notifyResult((Boolean) result);
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        notifyProgress((Float[]) values);
    }

}
