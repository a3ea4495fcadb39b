/*
 * Gives each Robolectric test a fresh app setup. prepareStorage empties external storage and
 * points it at a local folder, clears StorageRoots.usbRoot, queues AsyncTask work instead of
 * running it, grants storage permissions and wires the HTTP service in for binding. Tests then
 * build files with write and zip, call start, and drive the UI with click, tap and the dialog
 * helpers. They call idle or runTasks so that posted work runs before they assert. pageList, row
 * and listed read the current ViewPager page.
 */
package com.quadatia.filemanager;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadatia.filemanager.files.LocalFile;
import com.quadatia.filemanager.fonts.FontCache;
import com.quadatia.filemanager.http.UsbFileHttpServerService;
import com.quadatia.filemanager.noads.R;
import com.quadatia.filemanager.util.FileIcons;
import com.quadatia.filemanager.util.StorageRoots;
import com.quadatia.filemanager.widgets.TextDrawableCache;
import com.rey.material.widget.TabIndicatorView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Starts OtgFileManager on a fixed external storage folder, emptied before each test, with storage
 * permission granted.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Absolute, so paths the app reports can be compared with it as strings.
     */
    static final File SDCARD = new File("target/sdcard").getAbsoluteFile();

    /**
     * Both are set by start, and tests that recreate the activity replace them.
     */
    ActivityController<OtgFileManager> controller;
    OtgFileManager activity;
    UsbFileHttpServerService httpService;
    /** AsyncTask work waits here until runTasks(), so a test can act while a task is pending. */
    final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();

    @Before
    public void prepareStorage() {
        // Clears whatever an earlier test left before the folder is made again.
        deleteTree(SDCARD);
        SDCARD.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
        // Reset here because the field is static and would otherwise carry a USB root from one
        // test into the next.
        StorageRoots.usbRoot = null;
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric binds no real service: hand the activity the one the system would start.
        httpService = Robolectric.setupService(UsbFileHttpServerService.class);
        // Binding to this component now returns the service's own binder, so the activity talks to
        // httpService.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, UsbFileHttpServerService.class), httpService.onBind(null));
    }

    @After
    public void stopServer() {
        // Stops any server a test started, so its port is free for the next test.
        httpService.stopServer();
    }

    /**
     * Deletes children first, because File.delete fails on a folder that is not empty.
     */
    static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    static LocalFile local(String path) {
        return new LocalFile(new File(SDCARD, path));
    }

    /** The intent of the activity the app started last. */
    Intent opened() {
        // Robolectric removes the intent it returns, so each started activity is read only once.
        return shadowOf(activity).getNextStartedActivity();
    }

    static File write(String path, String content) throws IOException {
        File file = new File(SDCARD, path);
        // Creates missing folders, so a path like dir/a.txt works on an empty card; the File is
        // returned so tests can set its date.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(content.getBytes("UTF-8"));
        out.close();
        return file;
    }

    /** A zip archive of name/content pairs. */
    static File zip(File archive, String... namesAndContents) throws IOException {
        java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new FileOutputStream(archive));
        // Arguments alternate name and content, so their count must be even: zip(f, "a.txt", "x")
        // makes one entry a.txt holding x.
        for (int i = 0; i < namesAndContents.length; i += 2) {
            out.putNextEntry(new java.util.zip.ZipEntry(namesAndContents[i]));
            out.write(namesAndContents[i + 1].getBytes("UTF-8"));
        }
        out.close();
        return archive;
    }

    static String read(File file) throws IOException {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /** OtgFileManager's own preferences (getPreferences). */
    static SharedPreferences savedPreferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(OtgFileManager.class.getName(), 0);
    }

    OtgFileManager start() {
        // setup takes the activity through create, start, resume and visible; idle then runs what
        // those steps posted.
        controller = Robolectric.buildActivity(OtgFileManager.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    static void idle() {
        // Runs everything due on the paused main looper; tests call it after each UI action.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void runTasks() {
        // Idles first so that tasks posted from the main thread are queued. It then runs them in
        // order and idles after each so results reach the UI; tasks added meanwhile are drained
        // too.
        idle();
        while (!tasks.isEmpty()) {
            tasks.poll().run();
            idle();
        }
    }

    /** Lets the USB worker thread and the UI thread run until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Tries up to 500 times, 10 ms apart, which is about 5 s; on timeout it returns quietly
        // and the caller's next assertion fails.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static void clickInDialog(int id) {
        dialog().findViewById(id).performClick();
        idle();
    }

    /** Types into the open text dialog and confirms it. */
    static void enterText(String text) {
        ((com.rey.material.widget.EditText) dialog().findViewById(R.id.input_edit_text)).setText(text);
        clickInDialog(R.id.dialog_ok);
    }

    String snack() {
        ViewGroup bar = (ViewGroup) activity.findViewById(R.id.snackBar);
        // The bar's first child is taken to be its text view.
        return ((TextView) bar.getChildAt(0)).getText().toString();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Tab 0 carries the glyph FileIcons gives for this key. */
    void assertFirstTabIcon(String key) {
        FileIcons.IconInfo icon = FileIcons.iconFor(key);
        TabIndicatorView tabs = (TabIndicatorView) activity.findViewById(R.id.tabPage);
        // assertSame holds only when the tab shows the very object the cache returns for this
        // font, glyph, size and colour.
        org.junit.Assert.assertSame(TextDrawableCache.getInstance().getTextDrawable(activity,
                FontCache.getInstance().getTypeface(icon.fontFile, activity), icon.glyph,
                R.dimen.home_item_icon_size, activity.getResources().getColor(R.color.directory_item_icon_color)),
                ((ImageView) tabs.getChildAt(0)).getDrawable());
    }

    DirectoryAdapter page() {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        return ((DirectoryPagerAdapter) pager.getAdapter()).getPage(pager.getCurrentItem());
    }

    RecyclerView pageList() {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        // The ViewPager also keeps other pages as children, so the list is found by matching its
        // adapter to the current page; the result is null when none is attached.
        for (int i = 0; i < pager.getChildCount(); i++) {
            RecyclerView list = (RecyclerView) pager.getChildAt(i);
            if (list.getAdapter() == page()) {
                return list;
            }
        }
        return null;
    }

    /**
     * The names the current page shows, in order.
     */
    /** A row's name: a folder list's or a nested pictures page's. */
    static String nameIn(View row) {
        TextView name = (TextView) row.findViewById(R.id.directoryItemName);
        return (name != null ? name : (TextView) row.findViewById(R.id.imageTitle)).getText().toString();
    }

    View row(String name) {
        RecyclerView list = pageList();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (nameIn(row).equals(name)) {
                // Returns the row's ripple layout, which tap and longPress click.
                return row.findViewById(R.id.rippleLayout);
            }
        }
        // Only rows the RecyclerView has laid out are searched, so an off-screen row counts as not
        // listed.
        throw new AssertionError(name + " is not listed");
    }

    void tap(String name) {
        row(name).performClick();
        idle();
    }

    void longPress(String name) {
        row(name).performLongClick();
        idle();
    }

    List<String> listed() {
        RecyclerView list = pageList();
        List<String> names = new ArrayList<String>();
        // Reads only attached rows, so a long folder may list fewer names than it holds.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(nameIn(list.getChildAt(i)));
        }
        return names;
    }
}
