/*
 * Drives the app end to end through AppTestBase. The tests cover storage permission handling,
 * listing order, opening folders, files, zips and images, the back key sequence, shortcut buttons,
 * sorting, kept view state, and the credits and store links. Each test writes its files under
 * SDCARD before start, so the first listing shows exactly those files.
 */
package com.quadatia.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.quadatia.filemanager.noads.R;
import com.quadatia.filemanager.util.StorageRoots;
import com.quadatia.filemanager.widgets.ActionsContentViewFb;
import com.quadatia.filemanager.widgets.Credits;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

public class BrowseTest extends AppTestBase {
    @Test
    public void startAsksForStoragePermissionAndExitsWhenDenied() {
        // Denying read access before start makes the activity ask for it; answering denied shows
        // the permissions toast and finishes the activity.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        start();
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permissions), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void grantingRestartsTheActivityOnTheSavedDirectory() throws Exception {
        write("docs/a.txt", "a");
        // The saved folder is stored before start, so after permission is granted the relaunch
        // opens docs rather than the storage root.
        savedPreferences().edit().putString("currentDirectory", new File(SDCARD, "docs").getPath()).commit();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        start();
        OtgFileManager first = activity;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Granting recreates the activity; idle runs that, and controller.get() then returns the
        // new instance.
        idle();
        activity = controller.get();
        assertNotSame(first, activity);
        assertEquals(Arrays.asList("a.txt"), listed());
    }

    @Test
    public void startListsFoldersFirstAndTappingAFolderOpensItAsTheLastTab() throws Exception {
        write("b.txt", "b");
        new File(SDCARD, "zdir").mkdir();
        write("a.txt", "a");
        start();
        // zdir comes first even though its name sorts last, so folders come before files.
        assertEquals(Arrays.asList("zdir", "a.txt", "b.txt"), listed());
        assertFirstTabIcon(SDCARD.getPath());

        // The actions panel is opened first so the test can see that tapping a folder closes it.
        click(R.id.action_menu);
        tap("zdir");
        assertFalse(((ActionsContentViewFb) activity.findViewById(R.id.actionsView)).isActionsShown());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        // The folder opens as a second tab, and the pager moves to it.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals(new File(SDCARD, "zdir").getPath(), page().getCurrentDirectory().getPath());
    }

    void back() {
        // Calls onKeyDown directly, as a real key press would.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void backClosesThePanelThenLeavesSelectionThenGoesUpThenExitsOnTheSecondPress() throws Exception {
        write("dir/a.txt", "a");
        start();
        tap("dir");
        // Sets up each state that back must unwind: a nested folder, then a selection, then the
        // open panel.
        longPress("a.txt");
        click(R.id.action_menu);
        ActionsContentViewFb actions = (ActionsContentViewFb) activity.findViewById(R.id.actionsView);
        assertTrue(actions.isActionsShown());
        back();
        assertFalse(actions.isActionsShown());
        assertTrue(page().getSelection().isSelectable());
        back();
        assertFalse(page().getSelection().isSelectable());
        back();
        assertEquals(SDCARD.getPath(), page().getCurrentDirectory().getPath());
        back();
        // At the top level the first press only warns; the second press finishes the activity.
        assertEquals("Press back again to exit", snack());
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tappingAFileViewsItWithItsType() throws Exception {
        write("doc.pdf", "%PDF");
        write("song.mp3", "ID3");
        write("page.html", "<p>");
        start();
        tap("doc.pdf");
        Intent view = opened();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // Compared by path, because the data is a file URI for the file on the card.
        assertEquals(new File(SDCARD, "doc.pdf").toURI().getPath(), view.getData().getPath());
        tap("song.mp3");
        assertEquals("audio/*", opened().getType());
        tap("page.html");
        assertEquals("text/html", opened().getType());
    }

    @Test
    public void tappingAZipOffersToExtractItHere() throws Exception {
        zip(new File(SDCARD, "arch.zip"), "inner/a.txt", "zipped");
        start();
        tap("arch.zip");
        ((android.support.v7.app.AlertDialog) dialog()).getListView().performItemClick(null, 0, 0);
        runTasks();
        // The entry inner/a.txt lands beside the archive, under SDCARD.
        assertEquals("zipped", read(new File(SDCARD, "inner/a.txt")));
        assertEquals("Extracted", snack());
    }

    @Test
    public void tappingAnImageOpensTheFoldersPictures() throws Exception {
        write("p.jpg", "x");
        write("q.png", "y");
        write("t.txt", "z");
        start();
        tap("p.jpg");
        assertTrue(page().isNested());
        // The nested page lists only the images and leaves out t.txt.
        assertEquals(Arrays.asList("p.jpg", "q.png"), listed());
        // No open file descriptor of the process may point into SDCARD, so building the pictures
        // page leaves no file open.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(fd.getCanonicalPath().startsWith(SDCARD.getPath()));
        }
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        assertEquals("PICTURES", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        tap("q.png");
        assertEquals("image/png", opened().getType());
    }

    @Test
    public void shortcutButtonsOpenTheirFolders() {
        start();
        int[] buttons = {R.id.action_camera_folder, R.id.action_bluetooth_folder, R.id.action_downloads_folder,
                R.id.action_music_folder, R.id.action_sdcard};
        // The Bluetooth shortcut goes to a Bluetooth folder on the card; the other shortcuts use
        // the StorageRoots folders.
        File[] folders = {StorageRoots.dcimDir, new File(SDCARD, "Bluetooth"), StorageRoots.downloadsDir,
                StorageRoots.musicDir, SDCARD};
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            assertEquals(folders[i].getPath(), page().getCurrentDirectory().getPath());
        }
    }

    @Test
    public void sortButtonReversesAndTheSortMenuReorders() throws Exception {
        // By date the three run b.txt oldest, then c.doc, then a.pdf newest, an order different
        // from both name order and extension order.
        write("b.txt", "b").setLastModified(1000000000000L);
        write("a.pdf", "a").setLastModified(3000000000000L);
        write("c.doc", "c").setLastModified(2000000000000L);
        start();
        // The first listing orders by extension: doc, pdf, txt.
        assertEquals(Arrays.asList("c.doc", "a.pdf", "b.txt"), listed());
        click(R.id.action_sort);
        // The sort button flips the order: txt, pdf, doc.
        assertEquals(Arrays.asList("b.txt", "a.pdf", "c.doc"), listed());
        click(R.id.sortType);
        clickInDialog(R.id.sort_by_name);
        // Switching to name keeps the reversal, giving c, b, a.
        assertEquals(Arrays.asList("c.doc", "b.txt", "a.pdf"), listed());
        click(R.id.sortType);
        clickInDialog(R.id.sort_by_date);
        // Date with the reversal still on lists newest first: 3000000000000, then 2000000000000,
        // then 1000000000000 ms.
        assertEquals(Arrays.asList("a.pdf", "c.doc", "b.txt"), listed());
    }

    @Test
    public void viewTypeAndSortComeBackAfterTheActivityIsRecreated() throws Exception {
        write("a.txt", "a");
        write("b.txt", "b");
        start();
        click(R.id.action_view_type);
        assertTrue(pageList().getLayoutManager() instanceof GridLayoutManager);
        click(R.id.action_sort);
        // recreate destroys the activity and builds a new one, so the grid layout and the reversed
        // order must come back from saved state.
        controller.recreate();
        activity = controller.get();
        idle();
        assertTrue(pageList().getLayoutManager() instanceof GridLayoutManager);
        // Still reversed: both files have the same type, and b.txt now lists before a.txt.
        assertEquals(Arrays.asList("b.txt", "a.txt"), listed());
        click(R.id.action_view_type);
        assertFalse(pageList().getLayoutManager() instanceof GridLayoutManager);
    }

    @Test
    public void creditsShowTheAppNameAndVersion() {
        start();
        click(R.id.action_credits);
        Intent intent = opened();
        assertEquals(Credits.class.getName(), intent.getComponent().getClassName());
        // Launches Credits with the intent the app sent, as the system would.
        Credits credits = Robolectric.buildActivity(Credits.class, intent).setup().get();
        assertTrue(((TextView) credits.findViewById(R.id.creditsTextView)).getText().toString()
                .startsWith("File Manager 1.0"));
    }

    @Test
    public void buyAndRateOpenTheStoreLinks() {
        start();
        click(R.id.action_buy);
        clickInDialog(R.id.dialog_buy);
        // Each button in the buy dialog starts its own view intent, and both point to the same
        // store page.
        assertEquals("market://details?id=com.quadatia.filemanager.noads", opened().getDataString());
        click(R.id.action_buy);
        clickInDialog(R.id.dialog_rate);
        assertEquals("market://details?id=com.quadatia.filemanager.noads", opened().getDataString());
    }
}
