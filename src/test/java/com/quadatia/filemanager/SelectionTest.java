/*
 * Drives the file list screen through taps, long presses and menu clicks, then checks what each
 * selection and action does. The cases cover which action bars and buttons appear for a selection,
 * new folders, rename, delete, copy, cut and paste with a clash prompt, cancelling a copy,
 * zipping, extracting (including an entry that would escape its folder), open-as and share
 * intents, and counted sizes in the info panel. Operations that run in the background are finished
 * with runTasks before their files or snackbar messages are checked.
 */
package com.quadatia.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.quadatia.filemanager.dialogs.PercentProgressDialog;
import com.quadatia.filemanager.files.FileEntry;
import com.quadatia.filemanager.noads.R;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

public class SelectionTest extends AppTestBase {
    /**
     * Lists names in the order getSelectedItems gives, which the assertions treat as meaningful.
     */
    List<String> selected() {
        List<String> names = new ArrayList<String>();
        for (FileEntry entry : page().getSelectedItems()) {
            names.add(entry.getName());
        }
        return names;
    }

    /**
     * Only VISIBLE counts; both INVISIBLE and GONE read as hidden.
     */
    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    String inputText() {
        return ((com.rey.material.widget.EditText) dialog().findViewById(R.id.input_edit_text)).getText().toString();
    }

    @Test
    public void longPressSelectsTapsToggleSelectAllTogglesAndCancelClears() throws Exception {
        write("a.txt", "a");
        zip(new File(SDCARD, "b.zip"), "x.txt", "x");
        new File(SDCARD, "dir").mkdir();
        start();
        // With nothing selected, only the single-select bar is visible.
        assertTrue(shown(R.id.singleselect_layout) && !shown(R.id.multiselect_layout));
        // The multiselect button switches into selectable mode without selecting anything. Even
        // with an empty selection, delete is shown and open-as-text is not.
        click(R.id.action_multiselect);
        assertTrue(page().getSelection().isSelectable() && shown(R.id.multiselect_layout));
        assertTrue(!shown(R.id.action_open_as_text) && shown(R.id.action_delete));
        click(R.id.action_multiselect);
        assertFalse(page().getSelection().isSelectable());

        // A long press both selects the item and brings up the multiselect bar.
        longPress("a.txt");
        assertEquals(Arrays.asList("a.txt"), selected());
        assertTrue(shown(R.id.multiselect_layout) && !shown(R.id.singleselect_layout));
        // A single plain file offers open-as-text and rename, but no extract action.
        assertTrue(shown(R.id.action_open_as_text) && shown(R.id.action_rename) && !shown(R.id.action_extract_here));

        tap("b.zip");
        assertEquals(Arrays.asList("a.txt", "b.zip"), selected());
        // With two items selected, the actions that need exactly one item are hidden while copy
        // stays.
        assertTrue(!shown(R.id.action_rename) && !shown(R.id.action_open_as_text) && shown(R.id.action_copy));

        tap("a.txt");
        assertEquals(Arrays.asList("b.zip"), selected());
        // A single zip offers both extract actions, and the "Extract into" label uses the archive
        // name without ".zip".
        assertTrue(shown(R.id.action_extract_here) && shown(R.id.action_extract_in));
        assertEquals("Extract into b", text(activity.getWindow().getDecorView(), R.id.action_extract_in));

        // Select-all toggles: when some items are selected it clears them all, and a second click
        // selects every entry in listing order, with the folder first.
        click(R.id.action_select_all);
        assertEquals(Collections.emptyList(), selected());
        click(R.id.action_select_all);
        assertEquals(Arrays.asList("dir", "a.txt", "b.zip"), selected());
        // Cancel clears the selection and also leaves selectable mode.
        click(R.id.action_cancel_multiselect);
        assertEquals(Collections.emptyList(), selected());
        assertFalse(page().getSelection().isSelectable());
        assertTrue(shown(R.id.singleselect_layout));
    }

    @Test
    public void newFolderIsCreatedAndATakenNameIsRefused() {
        start();
        click(R.id.action_new_folder);
        enterText("fresh");
        assertTrue(new File(SDCARD, "fresh").isDirectory());
        assertEquals("Folder created", snack());
        // The listing is refreshed, so the new folder appears straight away.
        assertEquals(Arrays.asList("fresh"), listed());
        click(R.id.action_new_folder);
        enterText("fresh");
        // Creating a folder whose name is already taken is refused with a message.
        assertEquals("Could not create the folder", snack());
    }

    @Test
    public void renameStartsWithTheOldNameAndSelectsTheNewOne() throws Exception {
        write("old.txt", "content");
        start();
        longPress("old.txt");
        click(R.id.action_rename);
        // The rename input starts out holding the current name.
        assertEquals("old.txt", inputText());
        enterText("new.txt");
        assertEquals("content", read(new File(SDCARD, "new.txt")));
        assertFalse(new File(SDCARD, "old.txt").exists());
        // After the rename, the selection holds the renamed entry.
        assertEquals(Arrays.asList("new.txt"), selected());
    }

    @Test
    public void deleteListsTheNamesAndRemovesThemRecursively() throws Exception {
        write("dir/sub/x.txt", "x");
        write("a.txt", "a");
        write("keep.txt", "k");
        start();
        longPress("dir");
        tap("a.txt");
        click(R.id.action_delete);
        // The confirmation lists each selected name followed by a newline, in selection order.
        assertEquals("dir\na.txt\n", text(dialog().getWindow().getDecorView(), R.id.yes_no_text));
        clickInDialog(R.id.dialog_yes);
        // The folder is removed along with its nested sub/x.txt.
        assertFalse(new File(SDCARD, "dir").exists() || new File(SDCARD, "a.txt").exists());
        assertEquals(Arrays.asList("keep.txt"), listed());
        assertEquals("Deleted", snack());
    }

    /**
     * Jumps to the storage root first, so folder must be a direct child of the root.
     */
    void goTo(String folder) {
        click(R.id.action_sdcard);
        tap(folder);
    }

    @Test
    public void copyPastesTheTreeCutMovesAndAClashAsksFirst() throws Exception {
        write("src/tree/x.txt", "x");
        write("src/tree/in/tree/y.txt", "y");
        write("src/tree/z/z", "z");
        write("src/m.txt", "m");
        new File(SDCARD, "dst").mkdir();
        start();
        goTo("src");
        longPress("tree");
        click(R.id.action_copy);
        // Folders are counted too: tree, x.txt, in, in/tree, y.txt, z and z/z make 7.
        assertEquals("7 files copied", snack());
        goTo("dst");
        click(R.id.action_paste);
        // Paste runs in the background, so queued tasks are drained before the files are checked.
        runTasks();
        assertEquals("x", read(new File(SDCARD, "dst/tree/x.txt")));
        assertEquals("y", read(new File(SDCARD, "dst/tree/in/tree/y.txt")));
        assertEquals("z", read(new File(SDCARD, "dst/tree/z/z")));
        assertEquals("Copied", snack());

        // Pasting again into dst, where tree now exists, asks first; answering yes goes ahead with
        // the copy.
        click(R.id.action_paste);
        assertEquals(activity.getString(R.string.exists_message),
                text(dialog().getWindow().getDecorView(), R.id.yes_no_text));
        clickInDialog(R.id.dialog_yes);
        runTasks();
        assertEquals("Copied", snack());

        goTo("src");
        longPress("m.txt");
        click(R.id.action_cut);
        goTo("dst");
        // A cut followed by paste moves the file, so the source is gone afterwards.
        click(R.id.action_paste);
        runTasks();
        assertEquals("m", read(new File(SDCARD, "dst/m.txt")));
        assertFalse(new File(SDCARD, "src/m.txt").exists());
        assertEquals("Moved", snack());
    }

    @Test
    public void cancellingTheProgressDialogStopsTheCopy() throws Exception {
        write("src/a.txt", "a");
        new File(SDCARD, "dst").mkdir();
        start();
        goTo("src");
        longPress("a.txt");
        click(R.id.action_copy);
        goTo("dst");
        click(R.id.action_paste);
        // Cancel is pressed before the queued copy runs, so the task ends as a failure and writes
        // nothing.
        clickInDialog(R.id.progress_cancel);
        runTasks();
        assertEquals("Copy failed", snack());
        assertFalse(new File(SDCARD, "dst/a.txt").exists());
    }

    @Test
    public void zipProposesANameAndHoldsTheTreeRelativeToItsFolder() throws Exception {
        write("docs/a.txt", "a");
        write("docs/sub/b.txt", "b");
        start();
        longPress("docs");
        click(R.id.action_zip_selection);
        // The proposed archive name is the selected folder's name plus ".zip".
        assertEquals("docs.zip", inputText());
        enterText("docs.zip");
        runTasks();
        assertEquals("Zip file created", snack());
        PercentProgressDialog.updatePercent(activity, 1f);
        ZipFile zip = new ZipFile(new File(SDCARD, "docs.zip"));
        List<String> names = new ArrayList<String>();
        for (java.util.Enumeration<? extends java.util.zip.ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
            names.add(e.nextElement().getName());
        }
        zip.close();
        Collections.sort(names);
        // Entry names start with a slash followed by the selected folder's name, so the tree is
        // stored relative to that folder's parent. The names are sorted because the archive's
        // order is not part of the check.
        assertEquals(Arrays.asList("/docs/a.txt", "/docs/sub/b.txt"), names);
    }

    @Test
    public void extractHereAndIntoAFolderWriteTheEntries() throws Exception {
        // Arguments after the archive are pairs of entry name and content.
        zip(new File(SDCARD, "z.zip"), "d/a.txt", "a", "b.txt", "b");
        start();
        longPress("z.zip");
        click(R.id.action_extract_here);
        runTasks();
        assertEquals("a", read(new File(SDCARD, "d/a.txt")));
        longPress("z.zip");
        click(R.id.action_extract_in);
        runTasks();
        // Extract-in creates a folder named after the archive without ".zip" and writes the
        // entries into it.
        assertEquals("b", read(new File(SDCARD, "z/b.txt")));
        assertEquals("Extracted", snack());
    }

    @Test
    public void anEntryThatWouldLandOutsideTheFolderIsRefused() throws Exception {
        new File(SDCARD, "in").mkdir();
        // "../escaped.txt" would resolve to the parent of in; the extraction must fail without
        // writing it.
        zip(new File(SDCARD, "in/evil.zip"), "../escaped.txt", "x");
        start();
        goTo("in");
        longPress("evil.zip");
        click(R.id.action_extract_here);
        runTasks();
        assertFalse(new File(SDCARD, "escaped.txt").exists());
        assertEquals("Extraction failed", snack());
    }

    @Test
    public void openAsCarriesTheChosenType() throws Exception {
        write("f.dat", "?");
        start();
        longPress("f.dat");
        // Actions and MIME types are paired by index. The selection stays in place between clicks,
        // so each action opens the same file.
        int[] actions = {R.id.action_open_as_text, R.id.action_open_as_image, R.id.action_open_as_video,
                R.id.action_open_as_audio, R.id.action_open_as_file};
        String[] types = {"text/plain", "image/*", "video/*", "audio/*", "*/*"};
        for (int i = 0; i < actions.length; i++) {
            click(actions[i]);
            Intent view = opened();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(types[i], view.getType());
            assertEquals(Uri.fromFile(new File(SDCARD, "f.dat")), view.getData());
        }
    }

    @Test
    public void shareSendsTheSelectedFilesThroughAChooser() throws Exception {
        write("a.jpg", "a");
        write("b.txt", "b");
        start();
        longPress("a.jpg");
        tap("b.txt");
        click(R.id.action_share);
        Intent chooser = opened();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("*/*", send.getType());
        assertEquals(Arrays.asList(Uri.fromFile(new File(SDCARD, "a.jpg")), Uri.fromFile(new File(SDCARD, "b.txt"))),
                send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void fileInfoAndTheSelectionSizeShowTheCountedContents() throws Exception {
        write("dir/a.txt", "12345");
        write("dir/sub/b.txt", "12345");
        start();
        View panel = activity.getWindow().getDecorView();
        longPress("dir");
        // Tapping the only selected item deselects it, so the size shown afterwards is "0 B".
        tap("dir");
        runTasks();
        assertEquals("0 B", text(panel, R.id.action_left_selection_size));
        longPress("dir");
        runTasks();
        // Counting dir gives 5 + 5 = 10 bytes in two files and one folder, sub.
        assertEquals("Selected: 1\nFolders: 1\nFiles: 2", text(panel, R.id.action_right_selection_size));
        assertEquals("10 B", text(panel, R.id.action_left_selection_size));

        click(R.id.action_multiselect_file_info);
        runTasks();
        View sheet = dialog().getWindow().getDecorView();
        // Each value on the info sheet is prefixed with a space. The modified line uses
        // Date.toString of the folder's timestamp.
        assertEquals(" dir", text(sheet, R.id.file_info_title_text));
        assertEquals(" " + new File(SDCARD, "dir").getPath(), text(sheet, R.id.file_info_path));
        assertEquals(" true", text(sheet, R.id.file_info_read));
        assertEquals(" false", text(sheet, R.id.file_info_hidden));
        assertEquals(" 10 B", text(sheet, R.id.file_info_size));
        assertEquals(" 1 folders and 2 files", text(sheet, R.id.file_info_contains));
        assertEquals("" + new java.util.Date(new File(SDCARD, "dir").lastModified()),
                text(sheet, R.id.file_info_modified));
    }
}
