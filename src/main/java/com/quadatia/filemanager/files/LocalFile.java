/*
 * Backs FileEntry with the device file system. Every child is a new LocalFile built from this path
 * and a name, and each answer comes straight from java.io.File calls on that path.
 */
package com.quadatia.filemanager.files;

import android.net.Uri;

import com.quadatia.filemanager.util.StorageRoots;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An entry of the phone's own storage.
 */
public class LocalFile extends FileEntry {
    public LocalFile(String path) {
        super(path);
    }

    public LocalFile(File file) {
        super(file.getPath());
    }

    public LocalFile(FileEntry parent, String name) {
        super(new File(parent, name).getPath());
    }

    @Override
    public FileEntry[] listFiles() {
        // list returns null when this is not a folder or cannot be read, and that becomes the
        // empty array the contract asks for.
        String[] names = list();
        if (names == null) {
            return new FileEntry[0];
        }
        FileEntry[] children = new FileEntry[names.length];
        for (int i = 0; i < names.length; i++) {
            children[i] = new LocalFile(this, names[i]);
        }
        return children;
    }

    @Override
    public FileEntry getChild(String name) {
        LocalFile child = new LocalFile(this, name);
        return child.exists() ? child : null;
    }

    @Override
    public FileEntry createSubdirectory(String name) {
        LocalFile child = new LocalFile(this, name);
        return child.mkdir() ? child : null;
    }

    @Override
    public FileEntry createFile(String name) throws IOException {
        LocalFile child = new LocalFile(this, name);
        // FileOutputStream creates the file or truncates an existing one, so closing it at once
        // leaves an empty file.
        child.openOutputStream().close();
        return child;
    }

    @Override
    public boolean rename(String newName) {
        // The new File has the same parent folder, so only the last name changes.
        return renameTo(new File(getParentFile(), newName));
    }

    @Override
    public FileEntry getAncestor(int levels) {
        File ancestor = this;
        // Stops at the topmost parent: for /sd/a with levels 5 the result is /, and a path with no
        // parent returns itself.
        for (int i = 0; i < levels && ancestor.getParentFile() != null; i++) {
            ancestor = ancestor.getParentFile();
        }
        return new LocalFile(ancestor);
    }

    /**
     * The external storage root, or a folder straight under the file system's root.
     */
    @Override
    public boolean isRoot() {
        String parent = getParent();
        // For /storage the parent is the separator, so it counts as a root; /storage/emulated does
        // not, unless that path is the storage root.
        return getPath().equals(StorageRoots.getRootPath()) || parent == null || parent.equals(separator);
    }

    @Override
    public Uri getUri() {
        return Uri.fromFile(this);
    }

    @Override
    public InputStream openInputStream() {
        try {
            return new FileInputStream(this);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public OutputStream openOutputStream() throws IOException {
        return new FileOutputStream(this);
    }
}
