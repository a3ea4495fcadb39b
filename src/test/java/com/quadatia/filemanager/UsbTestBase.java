/*
 * Helpers shared by the USB tests. plugIn writes a 4096-cluster FAT32 image and attaches it as the
 * fake stick, and connect taps the connect button and then waits until StorageRoots.usbRoot is
 * set. The @After hook disconnects through UsbEventBus and waits for usbRoot to clear.
 */
package com.quadatia.filemanager;

import com.quadatia.filemanager.noads.R;
import com.quadatia.filemanager.usb.UsbEventBus;
import com.quadatia.filemanager.util.StorageRoots;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import usbstick.FakeUsbStick;
import usbstick.Fat32Image;

/**
 * With the USB stick stand-in; each test leaves the drive unmounted.
 */
@Config(shadows = FakeUsbStick.class)
public abstract class UsbTestBase extends AppTestBase {
    void plugIn() throws Exception {
        FakeUsbStick.plugIn(RuntimeEnvironment.getApplication(),
                Fat32Image.create(new File("target/test-stick.img"), 4096, "STICK"));
    }

    void connect() throws Exception {
        click(R.id.action_usb_connect_disconnect);
        waitFor(() -> StorageRoots.usbRoot != null);
    }

    @After
    public void unmount() throws Exception {
        UsbEventBus.getInstance().disconnect();
        waitFor(() -> StorageRoots.usbRoot == null);
    }

}
