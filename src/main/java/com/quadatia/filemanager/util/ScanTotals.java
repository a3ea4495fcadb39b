/*
 * Holds running counts of bytes, files and folders, each starting at zero.
 */
package com.quadatia.filemanager.util;

public class ScanTotals {
    public Long totalBytes = new Long(0);
    public Long fileCount = new Long(0);
    public Long folderCount = new Long(0);
}
