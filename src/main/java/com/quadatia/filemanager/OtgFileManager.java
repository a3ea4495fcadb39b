/*
 * Hosts a storage browser: a ViewPager whose pages are DirectoryAdapter instances supplied by
 * DirectoryPagerAdapter, with a tab strip above it and a slide-out panel of action buttons. Two
 * anonymous callbacks, actionsListener and dataSource, are handed to SelectionActionHandler, so
 * button clicks act on whichever page is current and button visibility follows that page's
 * selection. USB mount events from UsbEventBus update the shared StorageRoots.usbRoot, move the
 * view away from the device on unmount and restart the bound HTTP service on the new mount point.
 * Storage permissions are requested in onCreate and a full grant recreates the activity, while the
 * last viewed directory path is kept in the activity's private preferences and read back on the
 * next creation.
 */
package com.quadatia.filemanager;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.quadatia.filemanager.common.SearchQuery;
import com.quadatia.filemanager.files.FileEntry;
import com.quadatia.filemanager.files.LocalFile;
import com.quadatia.filemanager.fonts.FontCache;
import com.quadatia.filemanager.http.UsbFileHttpServerService;
import com.quadatia.filemanager.noads.R;
import com.quadatia.filemanager.ui.IconResolver;
import com.quadatia.filemanager.ui.SnackBarHelper;
import com.quadatia.filemanager.usb.UsbEventBus;
import com.quadatia.filemanager.util.FileIcons;
import com.quadatia.filemanager.util.FileUtils;
import com.quadatia.filemanager.util.StorageRoots;
import com.quadatia.filemanager.widgets.ActionButton;
import com.quadatia.filemanager.widgets.ActionImageButton;
import com.quadatia.filemanager.widgets.ActionsContentViewFb;
import com.quadatia.filemanager.widgets.TextDrawableCache;
import com.rey.material.widget.SnackBar;
import com.rey.material.widget.TabIndicatorView;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class OtgFileManager extends Activity {
    /**
     * Every permission check and request iterates over these two. Request code 1 is used for all
     * of them and is matched again in onRequestPermissionsResult.
     */
    private static final String[] requiredPermissions = new String[] {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private ViewPager viewPager;
    private TabIndicatorView tabIndicator;
    private TabIndicatorView.ViewPagerIndicatorFactory tabIndicatorFactory;
    private DirectoryPagerAdapter pagerAdapter;
    private ViewGroup actionsContainer;
    private ActionsContentViewFb actionsView;
    private SelectionActionHandler actionsController;
    /**
     * Set only in onServiceConnected and cleared in onServiceDisconnected, so each use in the USB
     * callbacks checks it for null first.
     */
    private UsbFileHttpServerService httpServer;

    /**
     * Routes SelectionActionHandler commands to the page returned by currentPage(). Most methods
     * call it without a null check, so they may only run once onCreate has built the pager.
     */
    private SelectionActionHandler.BrowserView actionsListener = new SelectionActionHandler.BrowserView() {
        @Override
        public boolean isUsbConnected() {
            // USB counts as connected exactly while onMounted has stored a mount point.
            // onUnmounted and onMountFailed reset it to null.
            return StorageRoots.usbRoot != null;
        }

        @Override
        public boolean isSortAscending() {
            // FileSorter's reversed == true is its ascending order.
            return currentPage().getSorter().isReversed();
        }

        @Override
        public void saveDirectoryState(IconResolver.DirectoryState state, String path) {
            currentPage().saveState(state);
            // The view state is stored per path in this activity's private preferences, so it
            // outlasts the page.
            IconResolver.getInstance().save(getPreferences(MODE_PRIVATE), path, state);
        }

        @Override
        public void onRenamed(String newName) {
            DirectoryAdapter adapter = currentPage();
            if (adapter != null) {
                adapter.selectByName(newName);
            }
        }

        @Override
        public void openDirectory(FileEntry directory) {
            pagerAdapter.openDirectory(directory);
        }

        @Override
        public void selectAll() {
            currentPage().toggleSelectAll();
        }

        @Override
        public void clearSelection() {
            currentPage().exitSelectionMode();
        }

        @Override
        public void goBack() {
            // On the first tab (index 0) nothing happens; otherwise selectPage also saves the
            // newly shown directory and redraws the buttons.
            int currentTab = viewPager.getCurrentItem();
            if (currentTab > 0) {
                selectPage(currentTab-1);
            }
        }

        @Override
        public void toggleViewType() {
            currentPage().switchLayout();
        }

        @Override
        public void exitApp() {
            // Disconnects USB before finishing, the same shutdown as the second back press at a
            // root.
            UsbEventBus.getInstance().disconnect();
            finish();
        }

        @Override
        public void toggleMultiselect() {
            DirectoryAdapter adapter = currentPage();
            // Decides from the current state: an active multi-select is left, otherwise it is
            // entered.
            if (adapter.getSelection().isSelectable()) {
                adapter.exitSelectionMode();
            } else {
                adapter.enterSelectionMode();
            }
        }

        @Override
        public void refresh() {
            refreshCurrentPage();
        }

        @Override
        public void setSortType(int type) {
            currentPage().setSortMode(type);
            // A new sort mode only shows in the listing after a reload, hence the refresh.
            refreshCurrentPage();
        }

        @Override
        public void connectUsb() {
            UsbEventBus.getInstance().connect();
        }

        @Override
        public void disconnectUsb() {
            UsbEventBus.getInstance().disconnect();
        }

        @Override
        public void onPromoRedeemed() {
            // Clears both the query and the text reported by getPromoMessage, then redraws the
            // buttons.
            searchQuery.clear();
            promoMessage = "";
            refreshActions();
        }

        @Override
        public void setSortAscending(boolean newOrder) {
            // Written straight through, so true here selects ascending order as described above.
            currentPage().getSorter().setReversed(newOrder);
            refreshCurrentPage();
        }
    };

    /**
     * Read-only view of the current page for SelectionActionHandler. Each getter tolerates a
     * missing page and returns null for files, -1 for the count and false for multi-select.
     */
    private SelectionActionHandler.SelectionState dataSource = new SelectionActionHandler.SelectionState() {
        @Override
        public FileEntry getCurrentDirectory() {
            DirectoryAdapter adapter = currentPage();
            return adapter == null ? null : adapter.getCurrentDirectory();
        }

        @Override
        public FileEntry[] getSelectedFiles() {
            DirectoryAdapter adapter = currentPage();
            return adapter == null ? null : adapter.getSelectedItems();
        }

        @Override
        public int getSelectionCount() {
            DirectoryAdapter adapter = currentPage();
            // -1 tells "no page" apart from an empty selection, which gives 0.
            return adapter == null ? -1 : adapter.getSelection().getSelectedPositions().size();
        }

        @Override
        public boolean isMultiSelectEnabled() {
            DirectoryAdapter adapter = currentPage();
            return adapter == null ? false : adapter.getSelection().isSelectable();
        }

        @Override
        public String getPromoMessage() {
            return promoMessage;
        }
    };

    /**
     * Set by the first back press at a top-level root and cleared by a timer 2000 ms later; a
     * second press while it is still true closes the app.
     */
    private boolean exitPending = false;
    /**
     * Reported through getPromoMessage and reset to empty in onPromoRedeemed.
     */
    private String promoMessage = "";
    private SearchQuery searchQuery = new SearchQuery();
    /**
     * Built in onCreate, then used by onStart to start and bind the HTTP service.
     */
    private Intent serviceIntent;

    /**
     * The tab is switched first so that saveCurrentDirectory, which goes through currentPage(),
     * reads the new position. The buttons are then redrawn for that page.
     */
    private void selectPage(int position) {
        setCurrentTab(position);
        saveCurrentDirectory();
        refreshActions();
    }

    /**
     * All action buttons share this listener, and the clicked view tells SelectionActionHandler
     * which action ran. The snackbar is looked up on each click.
     */
    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            actionsController.onActionClick(v, (SnackBar) findViewById(R.id.snackBar));
        }
    };

    /**
     * Walks the tree depth-first. A child that is a ViewGroup is descended into rather than given
     * the listener, and among the rest only the three button types are wired.
     */
    private void attachClickListeners(ViewGroup parent) {
        for (int i=0, ct=parent.getChildCount(); i<ct;i++) {
            View cv = parent.getChildAt(i);
            if (cv instanceof ViewGroup) {
                attachClickListeners((ViewGroup) cv);
            } else if (cv instanceof ActionButton || cv instanceof ActionImageButton || cv instanceof com.rey.material.widget.Button) {
                cv.setOnClickListener(actionClickListener);
            }
        }
    }

    /**
     * Explains why storage access is needed. OK asks again with request code 1, and Cancel
     * finishes the host activity. It is a public static class with a no-argument factory, as the
     * fragment manager needs to recreate it.
     */
    public static class PermissionRationaleDialog extends DialogFragment {
        public static PermissionRationaleDialog newInstance() {
            return new PermissionRationaleDialog();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.permissions)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(getActivity(), requiredPermissions, 1);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().finish();
                        }
                    })
                    .create();
        }
    }

    /**
     * Returns null before onCreate assigns viewPager. After that it maps the pager's current index
     * to the adapter that pagerAdapter holds for it.
     */
    private DirectoryAdapter currentPage() {
        if (null == viewPager) {
            return null;
        }
        int location = viewPager.getCurrentItem();
        return pagerAdapter.getPage(location);
    }

    private void setCurrentTab(int tab) {
        // The tab strip is refreshed first so it reflects the current page count before the index
        // is selected. The pager then scrolls there with animation.
        tabIndicatorFactory.notifyDataSetChanged();
        tabIndicator.setCurrentTab(tab);
        viewPager.setCurrentItem(tab, true);
    }

    private void exitOnPermissionDenied() {
        Toast.makeText(OtgFileManager.this, R.string.permissions, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * One permission needing a rationale is enough to show the dialog.
     */
    private boolean shouldShowPermissionRationale() {
        for (String permission : requiredPermissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                return true;
            }
        }
        return false;
    }

    private void requestStoragePermissions() {
        // With a rationale due, the dialog asks first; otherwise the system prompt appears at
        // once. Both paths end in the same request with code 1.
        if (shouldShowPermissionRationale()) {
            PermissionRationaleDialog.newInstance().show(getFragmentManager(), "dialog");
        } else {
            ActivityCompat.requestPermissions(this, requiredPermissions, 1);
        }
    }

    /**
     * All-or-nothing: a single missing grant returns false.
     */
    private boolean hasStoragePermissions() {
        for (String permission : requiredPermissions) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void refreshCurrentPage() {
        DirectoryAdapter adapter = currentPage();
        if (adapter != null) {
            adapter.reload();
        }
    }

    /**
     * runOnUiThread runs the work at once on the main thread or queues it from elsewhere, so any
     * callback may call this. actionsController is assigned late in onCreate, so refreshes before
     * that point are skipped.
     */
    private void refreshActions() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (actionsController != null) {
                    actionsController.updateMenuVisibility(actionsContainer);
                }
            }
        });
    }

    /**
     * Stores the current page's directory under "currentDirectory", the key onCreate reads to
     * choose the start directory. A page must exist, and commit writes synchronously.
     */
    private void saveCurrentDirectory() {
        FileEntry entry = currentPage().getCurrentDirectory();
        String path = entry.getPath();
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putString("currentDirectory", path);
        prefEditor.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otg_file_manager);
        findViewById(R.id.adView).setVisibility(View.GONE);
        // Points at the HTTP file service, and is created before onStart needs it.
        serviceIntent = new Intent(this, UsbFileHttpServerService.class);

        // These callbacks use actionsController and pagerAdapter, which are assigned further down,
        // so they rely on mount events arriving only after onCreate has finished.
        UsbEventBus.getInstance().setListener(new UsbEventBus.UsbMountListener() {
            @Override
            public void onUnmounted() {
                // The root is cleared first so isUsbConnected and the button refresh below see USB
                // as gone.
                StorageRoots.usbRoot = null;
                Log.d("OtgFileManager", "Disconnected!");
                SnackBar snackBar = (SnackBar) findViewById(R.id.snackBar);
                SnackBarHelper.show(getString(R.string.usb_unmounted), snackBar);
                // Only a page showing a directory with a non-null mount point is moved back to
                // external storage. Other listings stay where they are.
                if (currentPage() != null && currentPage().getCurrentDirectory().getMountPoint() != null) {
                    pagerAdapter.openDirectory(StorageRoots.externalRoot);
                }
                if (httpServer != null && httpServer.isRunning()) {
                    httpServer.stopServer();
                }
                actionsController.onResume();
                refreshActions();
            }

            @Override
            public void onMounted(FileEntry mountPoint) {
                SnackBar snackBar = (SnackBar) findViewById(R.id.snackBar);
                SnackBarHelper.show(getString(R.string.usb_mounted), snackBar);
                StorageRoots.usbRoot = mountPoint;
                actionsController.onResume();
                refreshActions();
                // Any running server is stopped, then started on the new mount point. A failing
                // start is only printed, so the mount itself still counts as done. If the service
                // is not bound yet, onServiceConnected starts it later from StorageRoots.usbRoot.
                if (httpServer != null) {
                    if (httpServer.isRunning()) {
                        httpServer.stopServer();
                    }
                    try {
                        httpServer.startServer(mountPoint.getMountPoint());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onMountFailed(String message) {
                StorageRoots.usbRoot = null;
                SnackBar snackBar = (SnackBar) findViewById(R.id.snackBar);
                // The failure text is appended right after the string resource, with nothing added
                // between them.
                SnackBarHelper.show(getString(R.string.cannot_mount_usb) + message, snackBar);
                if (httpServer != null && httpServer.isRunning()) {
                    httpServer.stopServer();
                }
                actionsController.onResume();
                refreshActions();
            }

            @Override
            public Activity getActivity() {
                return OtgFileManager.this;
            }
        });

        // Uses the same private preferences in which saveDirectoryState stores per-path view
        // states.
        IconResolver.init(getPreferences(MODE_PRIVATE));

        if (!hasStoragePermissions()) {
            // The request is asynchronous, so onCreate goes on building the UI, and a full grant
            // later triggers recreate().
            requestStoragePermissions();
        }

        actionsView = (ActionsContentViewFb) findViewById(R.id.actionsView);
        actionsContainer = actionsView.getActionsContainer();
        attachClickListeners(actionsContainer);

        findViewById(R.id.action_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionsView.toggleActions();
            }
        });

        // When nothing has been saved yet, startup falls back to the external storage directory
        // path.
        String currentDirectory = getPreferences(MODE_PRIVATE)
                .getString("currentDirectory", Environment.getExternalStorageDirectory().getPath());
        FileEntry startRoot;
        // Saved paths starting with "/usb" belong to the USB device: with no USB root mounted now,
        // start at external storage, otherwise resolve the path against the USB root.
        if (currentDirectory.startsWith("/usb")) {
            if (StorageRoots.usbRoot == null) {
                startRoot = StorageRoots.externalRoot;
            } else {
                startRoot = FileUtils.resolvePath(StorageRoots.usbRoot, currentDirectory);
            }
        } else {
            startRoot = new LocalFile(currentDirectory);
        }

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // Page events feed back into this activity: a selected page becomes the current tab,
        // selection changes redraw the buttons, refresh requests reload the page and page updates
        // collapse the actions panel.
        pagerAdapter = new DirectoryPagerAdapter(startRoot, new DirectoryPagerAdapter.PagerListener() {
            @Override
            public void onPageSelected(int position) {
                selectPage(position);
            }

            @Override
            public void onSelectionChanged() {
                refreshActions();
            }

            @Override
            public void onRefreshRequested() {
                refreshCurrentPage();
            }

            @Override
            public void onPagesUpdated() {
                actionsView.showContent();
            }
        }, (SnackBar) findViewById(R.id.snackBar));
        viewPager.setAdapter(pagerAdapter);

        tabIndicator = (TabIndicatorView) findViewById(R.id.tabPage);
        // Only tab 0 is an icon tab. Its glyph comes from FileIcons for the root's name and is
        // drawn in the icon font with the directory icon colour, while other positions return no
        // drawable.
        tabIndicatorFactory = new TabIndicatorView.ViewPagerIndicatorFactory(viewPager) {
            @Override
            public boolean isIconTabIndicator(int index) {
                return index == 0;
            }

            @Override
            public Drawable getIcon(int position) {
                if (position == 0) {
                    FileIcons.IconInfo iconInfo = FileIcons.iconFor(pagerAdapter.getRootName());
                    Typeface typeface = FontCache.getInstance().getTypeface(iconInfo.fontFile, OtgFileManager.this);
                    int color = getResources().getColor(R.color.directory_item_icon_color);
                    return TextDrawableCache.getInstance().getTextDrawable(OtgFileManager.this,
                            typeface, iconInfo.glyph,
                            R.dimen.home_item_icon_size, color);
                } else {
                    return null;
                }
            }

            @Override
            public void onTabIndicatorSelected(int index) {
                // The actions panel is collapsed before the default tab selection runs.
                actionsView.showContent();
                super.onTabIndicatorSelected(index);
            }
        };
        // Each page change redraws the buttons, reloads the page and saves its directory. Starting
        // a drag collapses the actions panel.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                refreshActions();
                final DirectoryAdapter adapter = currentPage();
                if (adapter != null) {
                    adapter.reload();
                    saveCurrentDirectory();
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    actionsView.showContent();
                }
            }
        });
        tabIndicator.setTabIndicatorFactory(tabIndicatorFactory);

        // Created after the pager so its callbacks can find a page. The first button refresh is
        // posted and runs on a later pass of the main thread, after onCreate returns.
        actionsController = new SelectionActionHandler(actionsListener, dataSource);
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                refreshActions();
            }
        });

        // Opens on the last page, index count - 1; with 3 pages that is tab 2.
        setCurrentTab(pagerAdapter.getCount()-1);
    }

    /**
     * When the binder arrives, any server left running is stopped and then restarted on the USB
     * mount point if one is set, so with no USB it stays stopped. A lost connection drops the
     * reference, so mount callbacks skip the server.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            UsbFileHttpServerService.LocalBinder binder = (UsbFileHttpServerService.LocalBinder) service;
            httpServer = binder.getService();
            if (httpServer.isRunning()) {
                httpServer.stopServer();
            }
            if (StorageRoots.usbRoot != null) {
                try {
                    httpServer.startServer(StorageRoots.usbRoot.getMountPoint());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            httpServer = null;
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled in this order: close the actions panel, leave selection mode, then
        // either require a second press within 2000 ms at a top-level root or go one tab back.
        // Handled cases return true, and only a missing page or another key falls through to the
        // default.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DirectoryAdapter adapter = currentPage();
            if (adapter != null) {
                if (actionsView.isActionsShown()) {
                    actionsView.showContent();
                    return true;
                }
                if (adapter.getSelection().isSelectable()) {
                    adapter.exitSelectionMode();
                    return true;
                }

                // Top level means the directory reports isRoot and the adapter is not nested.
                // Anywhere else, back moves one tab left and is still consumed on tab 0.
                if (adapter.getCurrentDirectory().isRoot() && !adapter.isNested()) {
                    if (!exitPending) {
                        SnackBar snackBar = (SnackBar) findViewById(R.id.snackBar);

                        SnackBarHelper.show(getString(R.string.press_to_exit), snackBar);
                        exitPending = true;
                        // A new Timer is created for each first press, and its thread clears the
                        // flag after 2000 ms.
                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                exitPending = false;
                            }
                        },2000);
                        return true;
                    } else {
                        // Same shutdown as exitApp: USB is disconnected before the activity
                        // finishes.
                        UsbEventBus.getInstance().disconnect();
                        finish();
                        return true;
                    }
                } else {
                    int currentTab = viewPager.getCurrentItem();
                    if (currentTab > 0) {
                        selectPage(currentTab-1);
                    }
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The panel is collapsed when the activity leaves the foreground.
        actionsView.showContent();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Any denied result exits with a toast. An empty grantResults array skips the loop, and
        // the outcome then depends on hasStoragePermissions alone.
        if (requestCode == 1) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    exitOnPermissionDenied();
                    return;
                }
            }
            if (hasStoragePermissions()) {
                // Rebuilds the activity so onCreate runs again with the permissions in place.
                recreate();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The service is started as well as bound, so unbindService in onStop ends the binding but
        // leaves the started service running.
        startService(serviceIntent);
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        // Registration here is paired with unregister in onStop, so bus events reach only a
        // started activity.
        UsbEventBus.getInstance().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregisters before unbinding, so a late mount event no longer reaches this activity
        // while the server reference is going away.
        UsbEventBus.getInstance().unregister(this);
        unbindService(serviceConnection);
    }
}
