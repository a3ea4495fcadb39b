/*
 * Defines the common type the app uses for entries on any storage, built on java.io.File so that
 * path, name and parent work for every kind. Subclasses supply listing, creation, renaming,
 * ancestry and streams. The shared copyTo and isChildOf are built only from those calls, so they
 * behave the same on phone storage and on a USB drive. The defaults for mount point, external
 * handle, archive and icon return null, which marks a local entry.
 */
package com.quadatia.filemanager.files;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.quadatia.filemanager.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An entry of any storage the app browses. Local entries answer File's own methods from the disk;
 * a subclass for another storage overrides them.
 */
public abstract class FileEntry extends File {

    /**
     * Lets a caller of copyTo count progress and stop the copy: isCancelled is asked before every
     * read, and onBytes gets each chunk's size after that chunk is written.
     */
    public interface CopyListener {
        void onBytes(long numBytes);
        boolean isCancelled();
    }

    protected FileEntry(String path) {
        super(path);
    }

    /**
     * Never null: a folder that cannot be read lists as empty.
     */
    public abstract FileEntry[] listFiles();

    /**
     * Null when there is no child of that name.
     */
    public abstract FileEntry getChild(String name);

    /**
     * The new folder, or null when it cannot be made (it exists already, or the storage refuses).
     */
    public abstract FileEntry createSubdirectory(String name);

    /**
     * An empty file of that name in this folder; an existing one is emptied.
     */
    public abstract FileEntry createFile(String name) throws IOException;

    public abstract boolean rename(String newName);

    /**
     * The folder that many levels up; 0 is this entry.
     */
    public abstract FileEntry getAncestor(int levels);

    /**
     * True for the first folder of a path.
     */
    public abstract boolean isRoot();

    public abstract Uri getUri();

    /**
     * Null when the entry cannot be read.
     */
    public abstract InputStream openInputStream();

    public abstract OutputStream openOutputStream() throws IOException;

    /**
     * The root entry of the drive this entry lies on, or null for local storage.
     */
    public FileEntry getMountPoint() {
        return null;
    }

    /**
     * The storage library's own file object, or null for local storage.
     */
    public Object getExternalHandle() {
        return null;
    }

    /**
     * The archive this entry lies in; no entry of this app lies inside one.
     */
    public FileEntry getArchive() {
        return null;
    }

    public Drawable getCustomIcon() {
        return null;
    }

    public String getExtension() {
        return FileUtils.getExtension(getName());
    }

    /**
     * True when this entry lies directly in dest, so moving it there changes nothing.
     */
    public boolean isChildOf(FileEntry dest) {
        // Compares paths as strings: for a file at /sd/a/b.txt this is true with dest /sd/a and
        // false with dest /sd.
        return getAncestor(1).getPath().equals(dest.getPath());
    }

    /**
     * Writes a file of the same name into destDir, reporting each chunk, until done or cancelled.
     */
    public void copyTo(FileEntry destDir, CopyListener listener) throws IOException {
        // The source is opened before the target is created, so an unreadable entry throws without
        // leaving an empty file in destDir.
        InputStream in = openInputStream();
        if (in == null) {
            throw new IOException("Cannot read " + getPath());
        }
        try {
            // createFile empties any file of the same name first; if it throws, the outer finally
            // still closes the input.
            OutputStream out = destDir.createFile(getName()).openOutputStream();
            try {
                int count;
                // A cancelled copy stops between chunks and leaves the part already written in
                // place.
                while (!listener.isCancelled() && (count = in.read(FileUtils.buffer)) != -1) {
                    out.write(FileUtils.buffer, 0, count);
                    listener.onBytes(count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
