/*
 * Runs a NanoHTTPD server for a FileEntry mount point for the activities that bind to this
 * service. startServer creates and starts the server, stopServer stops it and drops it, and
 * onDestroy also stops it. Each request path is resolved from the mount point and answered with a
 * folder page, the file's bytes or a 404.
 */
package com.quadatia.filemanager.http;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import com.quadatia.filemanager.files.FileEntry;
import com.quadatia.filemanager.util.FileUtils;

import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;

/**
 * Serves the mounted USB drive over HTTP on this machine, so other apps and the image loader can
 * read its files: a file's bytes, a folder's list of links, 404 for a path that names nothing.
 */
public class UsbFileHttpServerService extends Service {
    public static final int PORT = 8089;

    private final IBinder binder = new LocalBinder();
    private Server server;

    /**
     * Binding hands the caller this service object directly, so it can call startServer and
     * stopServer.
     */
    public class LocalBinder extends Binder {
        public UsbFileHttpServerService getService() {
            return UsbFileHttpServerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        stopServer();
        super.onDestroy();
    }

    public void startServer(FileEntry mountPoint) throws IOException {
        // Builds a new server on each call; the field holds only the latest one.
        server = new Server(mountPoint);
        server.start();
    }

    public void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    public boolean isRunning() {
        // A server that was started but has since died counts as not running.
        return server != null && server.isAlive();
    }

    private static class Server extends NanoHTTPD {
        private final FileEntry mountPoint;

        Server(FileEntry mountPoint) {
            // Listens only on the loopback address, so only this device can reach it.
            super("127.0.0.1", PORT);
            this.mountPoint = mountPoint;
        }

        @Override
        public Response serve(IHTTPSession session) {
            String path = session.getUri();
            FileEntry entry = FileUtils.resolvePath(mountPoint, path);
            // resolvePath stops at the deepest entry that exists, so anything short of the whole
            // path names nothing.
            if (!entry.getPath().equals(path)) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found: " + path);
            }
            if (entry.isDirectory()) {
                StringBuilder page = new StringBuilder("<html><body>\n");
                for (FileEntry child : entry.listFiles()) {
                    // Links use the same encoding as UsbFileEntry.getUri, so following one
                    // requests exactly that child's path.
                    page.append("<a href=\"").append(Uri.encode(child.getPath(), "/")).append("\">")
                            .append(child.getName()).append("</a><br>\n");
                }
                return newFixedLengthResponse(Response.Status.OK, MIME_HTML, page.append("</body></html>").toString());
            }
            // The body streams from the entry with its known length; the MIME type comes from
            // NanoHTTPD's table by file name.
            return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(entry.getName()),
                    entry.openInputStream(), entry.length());
        }
    }
}
