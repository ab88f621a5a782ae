/*
 * serve() starts a loopback HttpServer that returns fixed bodies looked up by exact path, and
 * installs a URL handler once per JVM. That handler sends https URLs whose host ends in ".example"
 * to whichever server started most recently, and fails for every other https host. feed() and
 * station() build the XML station feed the app downloads. idleUntil() advances Robolectric's main
 * looper in small steps while real time passes for background threads.
 */
package com.quarotor.branded;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * A local HTTP server for the tests. The app's https://*.example URLs (the station feed, the streams) are sent to it.
 */
public final class TestSupport {

    public static HttpServer serve(Map<String, byte[]> files) throws IOException {
        // Port 0 lets the system choose a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only an exact path matches; there is no prefix matching, and any other path gets a
            // 404 with no body.
            byte[] body = files.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        // The handler reads this property on every connection, so each new server takes over the
        // redirection.
        System.setProperty("test.http.port", String.valueOf(server.getAddress().getPort()));
        // URL.setURLStreamHandlerFactory may be set only once per JVM, so this property keeps
        // later serve() calls from setting it again.
        if (System.getProperty("test.https.redirected") == null) {
            System.setProperty("test.https.redirected", "true");
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    if (!url.getHost().endsWith(".example")) {
                        throw new IOException("No network in tests: " + url);
                    }
                    // getFile() keeps the path and query, and the host is replaced by the local
                    // server.
                    return new URL("http://127.0.0.1:" + System.getProperty("test.http.port") + url.getFile()).openConnection();
                }
            });
        }
        return server;
    }

    public static String feed(String... stations) {
        return "<?xml version=\"1.0\"?><stations>" + String.join("", stations) + "</stations>";
    }

    public static String station(String mountId, String name, String market, String genre, double lat, double lon) {
        // Locale.US makes %f write a dot as the decimal separator, and it writes six decimals, for
        // example lat="42.360000".
        return String.format(java.util.Locale.US, "<station mountId=\"%s\" stationName=\"%s\" stationTagline=\"%s tagline\" "
                + "market=\"%s\" genre=\"%s\" lat=\"%f\" lon=\"%f\" dfpPath=\"/dfp/%s\"/>",
                mountId, name, name, market, genre, lat, lon, mountId);
    }

    /**
     * Runs the main looper, with real time passing for the network and player threads, until done or 10 s.
     */
    public static void idleUntil(BooleanSupplier done) {
        // At most 1000 rounds of 10 ms looper time plus a 5 ms sleep. When time runs out it
        // returns without failing, so callers must assert afterwards.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
