/*
 * Stand-in for the vendor's web server (http://vendor.example/...), which can't be had here. A small
 * HTTP server on this machine serves the files of stubs/vendor: the app's fixed URLs reach it
 * through the settings http.proxyHost and http.proxyPort, and the request's path picks the file.
 */
package com.cyvotra.gsound.host;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VendorServer implements AutoCloseable {

    private final HttpServer server;
    private final File root;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Serves root's files under the same paths, and points the proxy settings at itself.
     */
    public VendorServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            File file = new File(root, path);
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /**
     * The paths asked for so far, in order.
     */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /**
     * Does the host DownloadManager's part: fetches the URL (through the proxy settings, so from
     * this server) into the file.
     */
    public static void download(String url, File destination) throws IOException {
        destination.getParentFile().mkdirs();
        try (InputStream in = new URL(url).openStream()) {
            Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Override
    public void close() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
