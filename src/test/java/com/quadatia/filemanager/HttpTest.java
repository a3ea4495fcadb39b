/*
 * Runs the app's HTTP server against a simulated USB drive and reads from it over the loopback
 * address. The cases are file bodies with their content type, HTML folder listings with links, 404
 * for missing names, the server refusing connections after unmount, and an image on the drive
 * opened through its http address. Each test calls plugIn, start and connect in that order before
 * it touches the drive or the server.
 */
package com.quadatia.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.quadatia.filemanager.files.FileEntry;
import com.quadatia.filemanager.http.UsbFileHttpServerService;
import com.quadatia.filemanager.noads.R;
import com.quadatia.filemanager.util.StorageRoots;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTest extends UsbTestBase {
    /**
     * openConnection does not connect yet, so refused connections and status errors only appear
     * when the response is first read.
     */
    static HttpURLConnection get(String path) throws IOException {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + UsbFileHttpServerService.PORT + path).openConnection();
    }

    /**
     * Reads in 4096-byte chunks until end of stream and decodes the bytes as UTF-8. For an error
     * status, getInputStream throws instead of returning.
     */
    static String body(HttpURLConnection connection) throws IOException {
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }

    /**
     * Requires a connected drive, because StorageRoots.usbRoot is used directly. The entry is
     * looked up again by name once the stream is closed.
     */
    FileEntry writeOnDrive(String name, String content) throws IOException {
        OutputStream out = StorageRoots.usbRoot.createFile(name).openOutputStream();
        out.write(content.getBytes("UTF-8"));
        out.close();
        return StorageRoots.usbRoot.getChild(name);
    }

    @Test
    public void theMountedDriveServesFilesAndFolderListings() throws Exception {
        plugIn();
        start();
        connect();
        writeOnDrive("hello.txt", "Hello from the stick");
        HttpURLConnection file = get("/usb/hello.txt");
        assertEquals("Hello from the stick", body(file));
        assertEquals("text/plain", file.getContentType());
        // A folder listing links each file by its full /usb path, with the file name as the link
        // text.
        assertTrue(body(get("/usb")).contains("<a href=\"/usb/hello.txt\">hello.txt</a>"));
        // getResponseCode returns the status code instead of throwing, so a missing name can be
        // checked as 404.
        assertEquals(404, get("/usb/missing.txt").getResponseCode());
    }

    /**
     * Once the drive is disconnected, the server's port no longer accepts connections.
     */
    @Test(expected = ConnectException.class)
    public void unmountStopsTheServer() throws Exception {
        plugIn();
        start();
        connect();
        click(R.id.action_usb_connect_disconnect);
        // The disconnect does not complete on the click itself, so the test waits until usbRoot
        // has been cleared.
        waitFor(() -> StorageRoots.usbRoot == null);
        get("/usb").getResponseCode();
    }

    @Test
    public void anImageOnTheDriveOpensThroughItsHttpAddress() throws Exception {
        plugIn();
        start();
        connect();
        writeOnDrive("pic.jpg", "jpeg bytes");
        click(R.id.action_usb_folder);
        tap("pic.jpg");
        tap("pic.jpg");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The viewer is given the loopback http address under /usb, not a file URI.
        assertEquals("http://127.0.0.1:" + UsbFileHttpServerService.PORT + "/usb/pic.jpg", view.getDataString());
    }
}
