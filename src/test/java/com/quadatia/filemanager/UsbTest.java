/*
 * Robolectric tests of the file manager's USB drive support. Each test plugs in a fake FAT32
 * stick, starts the activity and mounts the drive with the connect button, then checks the
 * snackbar text, the current folder and the listed entries. Mounting and unmounting finish
 * asynchronously, so a test polls StorageRoots.usbRoot with waitFor before asserting. The base
 * class disconnects after every test, so each one begins with no drive mounted.
 */
package com.quadatia.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.usb.UsbManager;

import com.quadatia.filemanager.files.FileEntry;
import com.quadatia.filemanager.noads.R;
import com.quadatia.filemanager.util.FileUtils;
import com.quadatia.filemanager.util.StorageRoots;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;


public class UsbTest extends UsbTestBase {
    @Test
    public void connectMountsTheDriveAndOpensItsRoot() throws Exception {
        plugIn();
        start();
        connect();
        assertEquals("USB mounted", snack());
        assertEquals("/usb", page().getCurrentDirectory().getPath());
        // A fresh image holds only a volume-label entry in its root directory, and the listing
        // leaves that entry out, so the root lists as empty.
        assertEquals(Collections.emptyList(), listed());
        assertFirstTabIcon("usb");
    }

    @Test
    public void foldersAndFilesAreMadeCopiedRenamedAndDeletedOnTheDrive() throws Exception {
        write("a.txt", "local text");
        new File(SDCARD, "back").mkdir();
        plugIn();
        start();
        connect();
        click(R.id.action_new_folder);
        enterText("docs");
        assertEquals(Arrays.asList("docs"), listed());

        // Copy is chosen while external storage is shown, and the drive folder is opened only
        // then, so the paste moves the file from one storage to the other.
        click(R.id.action_sdcard);
        longPress("a.txt");
        click(R.id.action_copy);
        click(R.id.action_usb_folder);
        click(R.id.action_paste);
        // The listing is read only after runTasks(). The rename and delete steps below are checked
        // without that call.
        runTasks();
        assertEquals(Arrays.asList("docs", "a.txt"), listed());

        longPress("a.txt");
        click(R.id.action_copy);
        click(R.id.action_sdcard);
        tap("back");
        click(R.id.action_paste);
        runTasks();
        // The copy back to local storage is checked on the plain file system against the text
        // written at the start of the test.
        assertEquals("local text", read(new File(SDCARD, "back/a.txt")));

        click(R.id.action_usb_folder);
        longPress("docs");
        click(R.id.action_rename);
        enterText("papers");
        assertEquals(Arrays.asList("papers", "a.txt"), listed());
        longPress("papers");
        click(R.id.action_delete);
        clickInDialog(R.id.dialog_yes);
        assertEquals(Arrays.asList("a.txt"), listed());
    }

    @Test
    public void disconnectReturnsToExternalStorage() throws Exception {
        plugIn();
        start();
        connect();
        click(R.id.action_usb_connect_disconnect);
        // Unmounting counts as done only once usbRoot is cleared, and only then are the snack and
        // the folder read.
        waitFor(() -> StorageRoots.usbRoot == null);
        assertEquals("USB unmounted", snack());
        assertEquals(SDCARD.getPath(), page().getCurrentDirectory().getPath());
    }

    @Test
    public void detachingTheDriveUnmountsIt() throws Exception {
        plugIn();
        start();
        connect();
        // The detach broadcast alone, with no button press, is enough to unmount the drive.
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        waitFor(() -> StorageRoots.usbRoot == null);
        assertEquals("USB unmounted", snack());
    }

    @Test
    public void connectWithoutADriveSaysWhy() throws Exception {
        start();
        click(R.id.action_usb_connect_disconnect);
        // The snack is polled until a failure message shows, and only then is it matched in full.
        waitFor(() -> snack().startsWith("Cannot"));
        assertEquals("Cannot mount USB: no USB drive found", snack());
    }

    @Test
    public void aSavedDriveFolderWithNoDriveStartsAtExternalStorage() {
        // commit() writes the preference before start() reads it. A saved folder under /usb with
        // no drive mounted must fall back to external storage.
        savedPreferences().edit()
                .putString("currentDirectory", "/usb/docs").commit();
        start();
        assertEquals(SDCARD.getPath(), page().getCurrentDirectory().getPath());
    }

    @Test
    public void driveEntriesKnowTheirPathAncestorsAndRoot() throws Exception {
        plugIn();
        start();
        connect();
        FileEntry root = StorageRoots.usbRoot;
        FileEntry deep = root.createSubdirectory("a").createSubdirectory("b");
        assertEquals("/usb/a/b", deep.getPath());
        // resolvePath stops at the deepest folder that exists, so /usb/a/b/missing resolves to
        // /usb/a/b.
        assertEquals("/usb/a/b", FileUtils.resolvePath(root, "/usb/a/b/missing").getPath());
        // deep lies two levels below the root. Asking for 5 levels still yields the root object
        // itself, so the ancestors stop at the mount point.
        assertSame(root, deep.getAncestor(5));
        // getAncestor(1) is folder a, which is not a root. getAncestor(2) is the drive root.
        assertTrue(deep.getAncestor(2).isRoot() && !deep.getAncestor(1).isRoot());
        assertSame(root, deep.getMountPoint());
    }

    @Test
    public void exitDisconnectsTheDriveAndFinishes() throws Exception {
        plugIn();
        start();
        connect();
        click(R.id.action_exit);
        waitFor(() -> StorageRoots.usbRoot == null);
        // Exit both unmounts the drive and finishes the activity, and the unmount snack still
        // shows.
        assertTrue(activity.isFinishing());
        assertEquals("USB unmounted", snack());
    }
}
