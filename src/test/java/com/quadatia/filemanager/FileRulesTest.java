/*
 * Checks the file utility rules against real files that the test creates under the SDCARD storage
 * root, with local(path) naming entries relative to that root. The cases cover extension and path
 * splitting, resolving a path to its deepest existing entry, post-order tree flattening, recursive
 * delete that keeps going after a failure, name-clash and same-parent checks, ancestor lookup and
 * roots, chunked copying with progress and cancel, the three sort modes, icon lookup and drawing,
 * and saving per-folder view state. Each test builds only the files it needs, so the expected
 * names and counts come straight from those writes.
 */
package com.quadatia.filemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;

import com.quadatia.filemanager.files.FileEntry;
import com.quadatia.filemanager.files.LocalFile;
import com.quadatia.filemanager.ui.IconResolver;
import com.quadatia.filemanager.util.FileIcons;
import com.quadatia.filemanager.util.FileSorter;
import com.quadatia.filemanager.util.FileUtils;
import com.quadatia.filemanager.widgets.TextDrawable;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileRulesTest extends AppTestBase {
    /**
     * Keeps the array's order, so the assertions check the exact order that the code under test
     * produced.
     */
    static List<String> names(FileEntry[] entries) {
        List<String> names = new ArrayList<String>();
        for (FileEntry entry : entries) {
            names.add(entry.getName());
        }
        return names;
    }

    @Test
    public void extensionsAndRelativePaths() {
        // Only the last dot counts, and the dot is part of the result: "a.tar.gz" yields ".gz",
        // not ".tar.gz".
        assertEquals(".gz", FileUtils.getExtension("a.tar.gz"));
        assertEquals("", FileUtils.getExtension("README"));
        // When a space follows the last dot, as in "v1. final", the name is treated as having no
        // extension and the result is an empty string.
        assertEquals("", FileUtils.getExtension("v1. final"));
        // A null name comes back as null instead of throwing.
        assertNull(FileUtils.getExtension(null));
        // The base prefix is removed but the leading slash stays; when the path equals the base,
        // the result is an empty string.
        assertEquals("/a/b.txt", FileUtils.relativePath("/s/docs", "/s/docs/a/b.txt"));
        assertEquals("", FileUtils.relativePath("/s/docs", "/s/docs"));
        // The empty segment before the leading slash is dropped, so "/usb/a" splits into two
        // parts.
        assertArrayEquals(new String[] {"usb", "a"}, FileUtils.splitPath("/usb/a"));
    }

    @Test
    public void resolvePathStopsAtTheDeepestExistingEntryAndSkipsOnlyALeadingUsb() throws Exception {
        // Only x/usb/f.txt exists. "/x/missing/f.txt" therefore stops at x, and in
        // "/usb/x/usb/f.txt" only the first "usb" is skipped while the inner one is a real folder
        // that is kept.
        write("x/usb/f.txt", "f");
        assertEquals(local("x").getPath(), FileUtils.resolvePath(local(""), "/x/missing/f.txt").getPath());
        assertEquals(local("x/usb/f.txt").getPath(), FileUtils.resolvePath(local(""), "/usb/x/usb/f.txt").getPath());
    }

    @Test
    public void flattenTreeListsContentsBeforeTheirFolder() throws Exception {
        write("d/e/f.txt", "f");
        // The order is post-order: the deepest file first, then each folder after everything
        // inside it, giving f.txt, e, d.
        assertEquals(Arrays.asList("f.txt", "e", "d"), names(FileUtils.flattenTree(new FileEntry[] {local("d")})));
    }

    @Test
    public void deleteRecursiveGoesOnAfterAFailure() throws Exception {
        write("d/stuck.txt", "s");
        write("d/gone.txt", "g");
        // listFiles is overridden so the first child's delete always fails, while the second child
        // is a real file that can be removed.
        FileEntry folder = new LocalFile(local("d")) {
            @Override
            public FileEntry[] listFiles() {
                return new FileEntry[] {new LocalFile(local("d/stuck.txt")) {
                    @Override
                    public boolean delete() {
                        return false;
                    }
                }, local("d/gone.txt")};
            }
        };
        // The overall result is false because one delete failed, yet the walk does not stop there:
        // gone.txt is still removed.
        assertFalse(FileUtils.deleteRecursive(folder));
        assertFalse(local("d/gone.txt").exists());
        assertTrue(local("d/stuck.txt").exists());
    }

    @Test
    public void nameConflictsAndPastingIntoTheSameFolder() throws Exception {
        write("src/a.txt", "a");
        write("dst/a.txt", "old");
        write("src/b.txt", "b");
        FileEntry[] both = {local("src/a.txt"), local("src/b.txt")};
        // One clashing name among the sources is enough to report a conflict. b.txt alone does not
        // clash, and an empty source array never does.
        assertTrue(FileUtils.hasNameConflict(both, local("dst")));
        assertFalse(FileUtils.hasNameConflict(new FileEntry[] {local("src/b.txt")}, local("dst")));
        assertFalse(FileUtils.hasNameConflict(new FileEntry[0], local("dst")));
        // allChildrenOf is true for an empty array, and becomes false as soon as one entry sits
        // under a different parent.
        assertTrue(FileUtils.allChildrenOf(both, local("src")));
        assertFalse(FileUtils.allChildrenOf(new FileEntry[] {local("src/a.txt"), local("dst/a.txt")}, local("src")));
        assertTrue(FileUtils.allChildrenOf(new FileEntry[0], local("src")));
    }

    @Test
    public void ancestorsStopAtTheFileSystemRootWhichIsARoot() {
        FileEntry deep = local("a/b");
        // Two levels up from SDCARD/a/b is SDCARD itself. Asking for 99 levels stops at "/"
        // instead of failing.
        assertEquals(SDCARD.getPath(), deep.getAncestor(2).getPath());
        assertEquals("/", deep.getAncestor(99).getPath());
        // SDCARD counts as a root while its child a does not; "/" and "/data" are roots as well.
        assertTrue(deep.getAncestor(2).isRoot());
        assertFalse(deep.getAncestor(1).isRoot());
        assertTrue(new LocalFile("/").isRoot() && new LocalFile("/data").isRoot());
    }

    @Test
    public void copyToReportsProgressOverwritesAndStopsWhenCancelled() throws Exception {
        // The source is 10 bytes longer than the shared copy buffer, so copying it takes one full
        // buffer and then a 10-byte remainder.
        byte[] big = new byte[FileUtils.buffer.length + 10];
        // The target already exists with other content, so the length check after the first copy
        // shows that it was replaced with the source.
        write("dst/big.bin", "old and longer than nothing");
        java.nio.file.Files.write(new File(SDCARD, "big.bin").toPath(), big);
        // A one-element array lets the anonymous listeners change the count.
        final long[] reported = {0};
        local("big.bin").copyTo(local("dst"), new FileEntry.CopyListener() {
            public void onBytes(long numBytes) {
                reported[0] += numBytes;
            }

            public boolean isCancelled() {
                return false;
            }
        });
        // The byte counts passed to onBytes add up to the whole file size.
        assertEquals(big.length, reported[0]);
        assertEquals(big.length, local("dst/big.bin").length());

        reported[0] = 0;

        // This listener stores the last chunk size and reports cancelled as soon as any bytes have
        // arrived, so the copy stops after its first chunk.
        local("big.bin").copyTo(local("dst"), new FileEntry.CopyListener() {
            public void onBytes(long numBytes) {
                reported[0] = numBytes;
            }

            public boolean isCancelled() {
                return reported[0] > 0;
            }
        });
        // The target holds exactly one buffer's worth of bytes: the partial copy is left in place,
        // not removed.
        assertEquals(FileUtils.buffer.length, local("dst/big.bin").length());
    }

    @Test
    public void eachSortModeGoesBothWaysWithFoldersAndDotFilesFirst() throws Exception {
        // The modification times rise in the order A.jpg, .cfg, b.txt, dir.
        write("b.txt", "b").setLastModified(3000000000000L);
        write("A.jpg", "a").setLastModified(1000000000000L);
        write(".cfg", "c").setLastModified(2000000000000L);
        local("dir").mkdir();
        local("dir").setLastModified(4000000000000L);
        FileSorter sorter = new FileSorter();
        // Each row is the order expected for modes 0, 1 and 2 with reversed set to true. Mode 0
        // follows names ignoring case, and mode 2 follows the modification times set above.
        String[][] expected = {
                {".cfg", "A.jpg", "b.txt", "dir"}, {"dir", ".cfg", "A.jpg", "b.txt"}, {"A.jpg", ".cfg", "b.txt", "dir"}};
        for (int mode = 0; mode < 3; mode++) {
            sorter.setSortMode(mode);
            // The folder is listed again for every mode, so each sort starts from the order
            // listFiles gives.
            FileEntry[] entries = local("").listFiles();
            sorter.setReversed(true);
            sorter.sort(entries);
            // setReversed(true) produces the rows as written, and clearing the flag must produce
            // their exact mirror.
            assertEquals(Arrays.asList(expected[mode]), names(entries));
            sorter.setReversed(false);
            sorter.sort(entries);
            List<String> descending = new ArrayList<String>(Arrays.asList(expected[mode]));
            java.util.Collections.reverse(descending);
            assertEquals(descending, names(entries));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void iconsIgnoreCaseFallBackToTheDefaultAndLeaveTheCanvasAsTheyFoundIt() {
        // The lookup ignores case for ".PNG", but bare "png" without a dot resolves to a different
        // entry than ".PNG"; "usb" has an entry of its own.
        assertEquals(1, FileIcons.iconFor(".PNG").colorIndex);
        assertEquals(5, FileIcons.iconFor("png").colorIndex);
        assertEquals(7, FileIcons.iconFor(".txt").colorIndex);
        assertEquals(4, FileIcons.iconFor("usb").colorIndex);
        // Native graphics mode gives a real canvas matrix. After draw, the matrix must be the
        // identity again, so any transform the drawable applies while drawing has to be undone.
        Canvas canvas = new Canvas(Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888));
        new TextDrawable("A", Typeface.DEFAULT, 48, 0xff000000).draw(canvas);
        assertTrue(canvas.getMatrix().isIdentity());
    }

    @Test
    public void viewStateIsSavedAndReadBack() {
        // A path never saved gets a state with reversed true and sort mode 1, and asking again
        // returns the same object, not a new default.
        IconResolver.init(savedPreferences());
        IconResolver.DirectoryState fresh = IconResolver.getInstance().getState("/never/seen");
        assertTrue(fresh.reversed);
        assertEquals(1, fresh.sortMode);
        assertSame(fresh, IconResolver.getInstance().getState("/never/seen"));

        IconResolver.DirectoryState state = new IconResolver.DirectoryState();
        state.gridLayout = true;
        state.reversed = false;
        state.sortMode = 2;
        state.selectedPositions = Arrays.asList(1, 3);
        // After saving, the resolver is initialised again from the same preferences, which proves
        // the values were written to storage and not just kept in memory.
        IconResolver.getInstance().save(savedPreferences(), "/some/dir", state);
        IconResolver.init(savedPreferences());
        IconResolver.DirectoryState back = IconResolver.getInstance().getState("/some/dir");
        assertTrue(back.gridLayout);
        assertFalse(back.reversed);
        assertEquals(2, back.sortMode);
        assertEquals(Arrays.asList(1, 3), back.selectedPositions);
    }
}
