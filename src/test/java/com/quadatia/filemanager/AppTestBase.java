package com.quadatia.filemanager;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.quadatia.filemanager.http.UsbFileHttpServerService;
import com.quadatia.filemanager.noads.R;
import com.quadatia.filemanager.util.StorageRoots;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts OtgFileManager on a fixed external storage folder, emptied before each test, with storage
 * permission granted.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final File SDCARD = new File("target/sdcard").getAbsoluteFile();

    ActivityController<OtgFileManager> controller;
    OtgFileManager activity;
    UsbFileHttpServerService httpService;

    @Before
    public void prepareStorage() {
        deleteTree(SDCARD);
        SDCARD.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
        StorageRoots.currentRoot = null;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric binds no real service: hand the activity the one the system would start.
        httpService = Robolectric.setupService(UsbFileHttpServerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, UsbFileHttpServerService.class), httpService.onBind(null));
    }

    @After
    public void stopServer() {
        httpService.stopServer();
    }

    static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    static File write(String path, String content) throws IOException {
        File file = new File(SDCARD, path);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(content.getBytes("UTF-8"));
        out.close();
        return file;
    }

    OtgFileManager start() {
        controller = Robolectric.buildActivity(OtgFileManager.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    DirectoryAdapter page() {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        return ((DirectoryPagerAdapter) pager.getAdapter()).getPage(pager.getCurrentItem());
    }

    RecyclerView pageList() {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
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
    List<String> listed() {
        RecyclerView list = pageList();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.directoryItemName)).getText().toString());
        }
        return names;
    }
}
