/*
 * Wraps one libaums UsbFile together with its parent entry. Each path is the parent's path plus
 * the child's name, so entries come into being only by walking down from the drive root. File's
 * queries are overridden to answer from the UsbFile, and reads and writes go through libaums
 * streams. getUri and getMountPoint tie an entry to the local HTTP server, which resolves these
 * same paths from the root.
 */
package com.quadatia.filemanager.files;

import android.net.Uri;

import com.github.mjdev.libaums.fs.UsbFile;
import com.github.mjdev.libaums.fs.UsbFileInputStream;
import com.github.mjdev.libaums.fs.UsbFileOutputStream;
import com.quadatia.filemanager.http.UsbFileHttpServerService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An entry of a mounted USB drive, read and written through libaums. The drive's root has the path
 * "/usb"; other entries add their names below it.
 */
public class UsbFileEntry extends FileEntry {
    private final UsbFile file;
    /**
     * Null only for the drive root; isRoot, getAncestor and getMountPoint all walk this chain.
     */
    private final UsbFileEntry parent;

    /**
     * The root entry of a drive.
     */
    public UsbFileEntry(UsbFile root) {
        this(root, "/usb", null);
    }

    private UsbFileEntry(UsbFile file, String path, UsbFileEntry parent) {
        super(path);
        this.file = file;
        this.parent = parent;
    }

    private UsbFileEntry child(UsbFile childFile) {
        // For the root /usb and a child named docs this gives /usb/docs.
        return new UsbFileEntry(childFile, getPath() + separator + childFile.getName(), this);
    }

    @Override
    public boolean isDirectory() {
        return file.isDirectory();
    }

    @Override
    public long length() {
        // Folders report a length of 0 without asking libaums.
        return file.isDirectory() ? 0 : file.getLength();
    }

    /**
     * The drive's root keeps no date.
     */
    @Override
    public long lastModified() {
        return isRoot() ? 0 : file.lastModified();
    }

    @Override
    public boolean canRead() {
        return true;
    }

    @Override
    public boolean canWrite() {
        return true;
    }

    @Override
    public boolean isHidden() {
        // Uses the leading-dot rule; no hidden attribute of the drive is read.
        return getName().startsWith(".");
    }

    @Override
    public boolean delete() {
        // Success is reported whenever libaums throws no IOException.
        try {
            file.delete();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public FileEntry[] listFiles() {
        try {
            UsbFile[] files = file.listFiles();
            FileEntry[] children = new FileEntry[files.length];
            for (int i = 0; i < files.length; i++) {
                children[i] = child(files[i]);
            }
            return children;
        } catch (IOException e) {
            // A failed listing shows as an empty folder, as the contract requires.
            return new FileEntry[0];
        }
    }

    @Override
    public FileEntry getChild(String name) {
        try {
            UsbFile childFile = file.search(name);
            return childFile == null ? null : child(childFile);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public FileEntry createSubdirectory(String name) {
        try {
            // Any IOException from libaums becomes the null result.
            return child(file.createDirectory(name));
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public FileEntry createFile(String name) throws IOException {
        // Unlike createSubdirectory, an IOException here reaches the caller, so copyTo fails with
        // it.
        UsbFile existing = file.search(name);
        if (existing == null) {
            return child(file.createFile(name));
        }
        // An existing file is cut to zero length and reused, so a copy over it starts from an
        // empty file.
        existing.setLength(0);
        return child(existing);
    }

    @Override
    public boolean rename(String newName) {
        try {
            file.setName(newName);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Stops at the drive's root.
     */
    @Override
    public FileEntry getAncestor(int levels) {
        UsbFileEntry ancestor = this;
        for (int i = 0; i < levels && ancestor.parent != null; i++) {
            ancestor = ancestor.parent;
        }
        return ancestor;
    }

    @Override
    public boolean isRoot() {
        return parent == null;
    }

    /**
     * The entry's address on the HTTP service that serves the drive, so other apps can read it.
     */
    @Override
    public Uri getUri() {
        return Uri.parse("http://127.0.0.1:" + UsbFileHttpServerService.PORT + Uri.encode(getPath(), separator));
    }

    @Override
    public InputStream openInputStream() {
        return new UsbFileInputStream(file);
    }

    @Override
    public OutputStream openOutputStream() {
        return new UsbFileOutputStream(file);
    }

    @Override
    public FileEntry getMountPoint() {
        // Recurses up the parent chain until it reaches the entry that has no parent.
        return parent == null ? this : parent.getMountPoint();
    }

    @Override
    public Object getExternalHandle() {
        // Returns the wrapped UsbFile field itself.
        return file;
    }
}
