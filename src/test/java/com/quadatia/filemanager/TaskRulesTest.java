/*
 * Runs the copy, count, zip and extract tasks on real files and checks what each reports through
 * its finish callback, both when it completes and when it is cancelled. It also checks how the
 * directory pager builds tab titles from a path, and that a restored selection pointing past the
 * end of a listing is dropped. Each callback stores its result in the shared finished array, so
 * the test reads that array only after runTasks has drained the queued work.
 */
package com.quadatia.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quadatia.filemanager.files.FileEntry;
import com.quadatia.filemanager.files.LocalFile;
import com.quadatia.filemanager.ui.IconResolver;
import com.quadatia.filemanager.util.CopyTask;
import com.quadatia.filemanager.util.CountTask;
import com.quadatia.filemanager.util.ExtractTask;
import com.quadatia.filemanager.util.ScanTotals;
import com.quadatia.filemanager.util.TransferProgress;
import com.quadatia.filemanager.util.ZipCompressTask;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/**
 * What the background tasks report, and the page rules the listing rests on.
 */
public class TaskRulesTest extends AppTestBase {
    /**
     * Slot 0 holds the reported result and slot 1 the cancelled flag; every finish callback
     * overwrites them.
     */
    final Object[] finished = new Object[2];

    /**
     * Builds a copy task with source as the base folder and target as the destination. Only the
     * finish callback stores anything.
     */
    CopyTask copyTask(String source, String target) {
        return new CopyTask(new CopyTask.CopyTaskListener() {
            public void onCopyProgress(TransferProgress progress) {
            }

            public void onCopyFinished(TransferProgress progress, boolean cancelled) {
                finished[0] = progress;
                finished[1] = cancelled;
            }
        }, local(source), local(target));
    }

    @Test
    public void copyTaskReportsTheWholeTransferOrItsCancel() throws Exception {
        write("src/d/a.txt", "12345");
        write("src/b.txt", "123");
        local("dst").mkdir();
        // The file, its folder and another file are all passed in, yet the total is 8 = 5 + 3
        // bytes: the nested a.txt is counted once, not twice.
        copyTask("src", "dst").execute(new FileEntry[] {local("src/d/a.txt"), local("src/d"), local("src/b.txt")});
        runTasks();
        TransferProgress progress = (TransferProgress) finished[0];
        assertEquals(8, progress.totalBytes);
        assertEquals(1f, progress.fraction, 0f);
        assertEquals(false, finished[1]);
        // The folder structure under src is kept in the destination.
        assertEquals("12345", read(new File(SDCARD, "dst/d/a.txt")));

        CopyTask cancelled = copyTask("src", "dst");
        cancelled.execute(new FileEntry[] {local("src/b.txt")});
        // Cancelling before the queue runs still triggers the finish callback, with cancelled set
        // to true.
        cancelled.cancel(true);
        runTasks();
        assertEquals(true, finished[1]);
    }

    @Test
    public void countTaskCountsNestedFoldersFilesAndBytesAndACancelReportsNothing() throws Exception {
        write("d/a.txt", "12345");
        write("d/e/f/b.txt", "12");
        CountTask.CountTaskListener listener = new CountTask.CountTaskListener() {
            public void onCountProgress(ScanTotals totals) {
            }

            public void onCountFinished(ScanTotals totals, boolean cancelled) {
                finished[0] = totals;
            }
        };
        new CountTask(listener).execute(new FileEntry[] {local("d")});
        runTasks();
        ScanTotals totals = (ScanTotals) finished[0];
        // 7 = 5 + 2 bytes across the two files, and two folders, matching e and f beneath the
        // selected d.
        assertEquals(Arrays.asList(7L, 2L, 2L), Arrays.asList(totals.totalBytes, totals.fileCount, totals.folderCount));

        finished[0] = null;
        CountTask cancelled = new CountTask(listener);
        cancelled.execute(new FileEntry[] {local("d")});
        cancelled.cancel(true);
        runTasks();
        // A cancelled count leaves no totals behind: finished[0] stays null.
        assertNull(finished[0]);
    }

    ZipCompressTask.ProgressListener zipListener() {
        return new ZipCompressTask.ProgressListener() {
            public void onProgress(float percentDone) {
            }

            public void onFinished(boolean success, boolean cancelled) {
                finished[0] = success;
                finished[1] = cancelled;
            }
        };
    }

    @Test
    public void zipTaskSucceedsOrReportsItsCancel() throws Exception {
        write("d/a.txt", "a");
        // The arguments are the archive to write, then the entry to compress.
        new ZipCompressTask(1, zipListener()).execute(local("out.zip"), local("d"));
        runTasks();
        assertEquals(Arrays.asList(true, false), Arrays.asList(finished));
        // The one-element holder lets the anonymous class reach its own task, cancelling it from
        // getAncestor while the task is running.
        final ZipCompressTask[] cancelled = {new ZipCompressTask(1, zipListener())};
        cancelled[0].execute(local("out2.zip"), new LocalFile(local("d")) {
            @Override
            public FileEntry getAncestor(int levels) {
                cancelled[0].cancel(true);
                return super.getAncestor(levels);
            }
        });
        runCancelledTasks();
        assertEquals(Arrays.asList(false, true), Arrays.asList(finished));
    }

    /** A task cancelled while it runs here interrupts this thread: clear that afterwards. */
    void runCancelledTasks() {
        runTasks();
        Thread.interrupted();
        // Runs what remains after the interrupt has been cleared, so the finish report reaches
        // finished before the assertion.
        idle();
    }

    ExtractTask extractTask() {
        return new ExtractTask(new ExtractTask.ExtractTaskListener() {
            public void onExtractProgress(float progress) {
            }

            public void onExtractFinished(boolean success, boolean cancelled) {
                finished[0] = success;
                finished[1] = cancelled;
            }
        });
    }

    @Test
    public void extractTaskFailsOnABrokenArchiveAndReportsItsCancel() throws Exception {
        write("broken.zip", "not a zip");
        local("out").mkdir();
        // The arguments are the archive, then the target folder. A file that is not a zip reports
        // failure without the cancelled flag.
        extractTask().execute(new FileEntry[] {local("broken.zip"), local("out")});
        runTasks();
        assertEquals(Arrays.asList(false, false), Arrays.asList(finished));
        zip(new File(SDCARD, "good.zip"), "a.txt", "a");
        final ExtractTask[] cancelled = {extractTask()};
        // Cancelling from getPath on the target fires once the task begins using the destination
        // folder.
        cancelled[0].execute(new FileEntry[] {local("good.zip"), new LocalFile(local("out")) {
            @Override
            public String getPath() {
                cancelled[0].cancel(true);
                return super.getPath();
            }
        }});
        runCancelledTasks();
        assertEquals(Arrays.asList(false, true), Arrays.asList(finished));
    }

    /**
     * A listener that does nothing, so a pager can be built without any screen.
     */
    static final DirectoryPagerAdapter.PagerListener IGNORED = new DirectoryPagerAdapter.PagerListener() {
        public void onPagesUpdated() {
        }

        public void onPageSelected(int position) {
        }

        public void onSelectionChanged() {
        }

        public void onRefreshRequested() {
        }
    };

    /**
     * Puts a '|' after every title, the last one included, so the expected strings end with '|'.
     */
    static String titles(DirectoryPagerAdapter pager) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < pager.getCount(); i++) {
            titles.append(pager.getPageTitle(i)).append('|');
        }
        return titles.toString();
    }

    @Test
    public void pathSegmentsTakeTheStorageRootAsOneTab() {
        DirectoryPagerAdapter pager = new DirectoryPagerAdapter(local("a/b"), IGNORED, null);
        // The whole storage root path is one tab, followed by one tab per segment below it.
        assertEquals(SDCARD.getPath() + "|a|b|", titles(pager));
        // Opening at index 1 keeps the root and a tabs, and the image file's tab is titled
        // PICTURES.
        pager.openDirectoryAt(local("a/p.jpg"), 1);
        assertEquals(SDCARD.getPath() + "|a|PICTURES|", titles(pager));
        pager.openDirectory(new LocalFile("/tmp/x"));
        // Outside the storage root, each path segment becomes its own tab, and the root name is
        // the first segment.
        assertEquals("tmp|x|", titles(pager));
        assertEquals("tmp", pager.getRootName());
    }

    @Test
    public void aRestoredSelectionPastTheEndIsDropped() throws Exception {
        write("a.txt", "a");
        IconResolver.DirectoryState state = new IconResolver.DirectoryState();
        // The folder holds only a.txt at position 0, so position 5 is past the end.
        state.selectedPositions = Arrays.asList(0, 5);
        IconResolver.init(savedPreferences());
        IconResolver.getInstance().save(savedPreferences(), SDCARD.getPath(), state);
        start();
        // The whole restored selection is discarded, even the valid position 0.
        assertEquals(0, page().getSelectedItems().length);
        assertEquals(Collections.emptyList(), page().getSelection().getSelectedPositions());
    }
}
