/*
 * Keeps one process-wide link to a USB mass-storage drive. A broadcast receiver, registered
 * against an activity, turns the permission answer and attach or detach events into connect and
 * disconnect. Both queue their work on one worker thread, and only that thread reads and writes
 * the device field. Results go back through the listener on the UI thread, so setListener must be
 * called before any connect, disconnect or broadcast.
 */
package com.quadatia.filemanager.usb;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.github.mjdev.libaums.UsbMassStorageDevice;
import com.github.mjdev.libaums.fs.UsbFile;
import com.quadatia.filemanager.files.FileEntry;
import com.quadatia.filemanager.files.UsbFileEntry;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Mounts and unmounts the first USB mass-storage drive and tells the listener. libaums is not
 * thread-safe, so all its work runs on one background thread; the listener hears of it on the UI
 * thread.
 */
public class UsbEventBus {
    private static final String ACTION_USB_PERMISSION = "com.quadatia.filemanager.USB_PERMISSION";

    private static UsbEventBus instance;

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private UsbMountListener listener;
    /**
     * Non-null while a drive is mounted; set only after init and the file system root have both
     * succeeded.
     */
    private UsbMassStorageDevice device;

    public interface UsbMountListener {
        void onUnmounted();
        void onMounted(FileEntry mountPoint);
        void onMountFailed(String message);
        /**
         * Supplies the context for finding the drive and asking for permission, and the activity
         * on whose UI thread events are delivered.
         */
        Activity getActivity();
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    // A granted request runs connect again, which now passes the permission check.
                    connect();
                } else {
                    reportFailed("permission refused");
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                connect();
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                disconnect();
            }
        }
    };

    public static UsbEventBus getInstance() {
        if (instance == null) {
            instance = new UsbEventBus();
        }
        return instance;
    }

    public void setListener(UsbMountListener listener) {
        this.listener = listener;
    }

    public void register(Activity activity) {
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // The receiver must be registered for the permission answer to reach connect; unregister
        // must be given the same activity.
        activity.registerReceiver(receiver, filter);
    }

    public void unregister(Activity activity) {
        activity.unregisterReceiver(receiver);
    }

    /**
     * Asks for permission first when the drive has none; the granting broadcast connects again.
     */
    public void connect() {
        // The activity is fetched on the calling thread and kept for the worker to use.
        final Activity activity = listener.getActivity();
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // An already mounted drive makes repeated attach events harmless.
                if (device != null) {
                    return;
                }
                UsbMassStorageDevice[] devices = UsbMassStorageDevice.getMassStorageDevices(activity);
                if (devices.length == 0) {
                    reportFailed("no USB drive found");
                    return;
                }
                UsbManager manager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
                // Only the first drive found is used; any others are ignored.
                UsbDevice usbDevice = devices[0].getUsbDevice();
                if (!manager.hasPermission(usbDevice)) {
                    // Returns without reporting anything; the answer comes back as the permission
                    // broadcast.
                    manager.requestPermission(usbDevice, PendingIntent.getBroadcast(activity, 0,
                            new Intent(ACTION_USB_PERMISSION), 0));
                    return;
                }
                try {
                    devices[0].init();
                    // Mounts the first partition only; an empty partition list throws and is
                    // reported as a failure below.
                    UsbFile root = devices[0].getPartitions().get(0).getFileSystem().getRootDirectory();
                    device = devices[0];
                    final FileEntry mountPoint = new UsbFileEntry(root);
                    report(new Runnable() {
                        @Override
                        public void run() {
                            listener.onMounted(mountPoint);
                        }
                    });
                } catch (Exception e) {
                    // Closes the device so a later connect starts from scratch; String.valueOf
                    // turns a null message into the text null.
                    devices[0].close();
                    reportFailed(String.valueOf(e.getMessage()));
                }
            }
        });
    }

    public void disconnect() {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (device == null) {
                    return;
                }
                // Queued behind any pending connect, so a detach right after an attach unmounts
                // the drive that connect mounted.
                device.close();
                device = null;
                report(new Runnable() {
                    @Override
                    public void run() {
                        listener.onUnmounted();
                    }
                });
            }
        });
    }

    private void reportFailed(final String message) {
        report(new Runnable() {
            @Override
            public void run() {
                listener.onMountFailed(message);
            }
        });
    }

    private void report(Runnable event) {
        // The listener is read again here and inside each event, so a listener set in the meantime
        // is the one that gets told.
        listener.getActivity().runOnUiThread(event);
    }
}
