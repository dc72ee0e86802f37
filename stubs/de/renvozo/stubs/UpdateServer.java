/*
 * Stand-in for the vendor's update server (http://android.vendor.example/), which can't be had here.
 * It serves, on 127.0.0.1, from a folder: /HS_CMEZERT_launcher.ini (that file), /cmezert_getSoftwareVersion.php
 * (the highest N of the folder's HS_CMEZERT_<N>.apk, as the first line) and /cmezert_getSoftware.php?version=N
 * (the bytes of HS_CMEZERT_<N>.apk, 404 when the folder lacks it). useAsProxy() points the JVM's HTTP at it.
 */
package de.renvozo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {
    private static final Pattern APK = Pattern.compile("HS_CMEZERT_(\\d+)\\.apk");
    private static final Pattern VERSION = Pattern.compile("(?:^|&)version=(\\d+)");

    private final File folder;
    private final HttpServer server;

    public UpdateServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    // Requests for any host go to this server, as a proxy, which answers them itself
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        byte[] body = null;
        if (path.equals("/cmezert_getSoftwareVersion.php")) {
            body = (newestVersion() + "\n").getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/cmezert_getSoftware.php")) {
            Matcher version = VERSION.matcher(query == null ? "" : query);
            if (version.find()) body = read(new File(folder, "HS_CMEZERT_" + version.group(1) + ".apk"));
        } else {
            body = read(new File(folder, new File(path).getName()));
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private int newestVersion() {
        int newest = 0;
        String[] names = folder.list();
        for (String name : names == null ? new String[0] : names) {
            Matcher apk = APK.matcher(name);
            if (apk.matches()) newest = Math.max(newest, Integer.parseInt(apk.group(1)));
        }
        return newest;
    }

    private static byte[] read(File file) throws IOException {
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }
}
