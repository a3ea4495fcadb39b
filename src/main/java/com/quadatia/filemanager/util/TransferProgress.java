/*
 * Snapshot of a transfer: fraction done, total bytes, speed and elapsed milliseconds.
 */
package com.quadatia.filemanager.util;

public class TransferProgress {
    public float fraction;
    public long totalBytes;
    public float speed;
    public long elapsedMillis;
}
