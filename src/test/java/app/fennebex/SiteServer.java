/*
 * Runs a local HTTP server for the tests. Each request is counted and then answered by the handler
 * that answers maps to its exact path, or else by serve from the files under stubs/site. Port 0
 * lets the system pick a free port. The constructor writes that address, with a trailing slash,
 * into the default preferences as site_url, so WebSource.toUrl appends page names such as
 * colors.html to it. close stops the server without delay.
 */
package app.fennebex;

import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves stubs/site on 127.0.0.1 at a free port and points the app's site setting there. A test
 * answers a path itself by putting a handler in answers.
 */
public class SiteServer implements AutoCloseable {
    private final HttpServer server;
    public final AtomicInteger requests = new AtomicInteger();
    public final Map<String, HttpHandler> answers = new ConcurrentHashMap<>();

    public SiteServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // The key is the request's decoded path without any query, so a handler put under
            // "/colors.html" answers the colors page.
            answers.getOrDefault(exchange.getRequestURI().getPath(), SiteServer::serve).handle(exchange);
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("site_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
    }

    /** Answers with the file of stubs/site, or 404. */
    public static void serve(HttpExchange exchange) throws IOException {
        Path file = Paths.get("stubs/site", exchange.getRequestURI().getPath());
        // A path that is a directory or is missing gives 404 with an empty body.
        send(exchange, Files.isRegularFile(file) ? 200 : 404, Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0]);
    }

    public static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        // A length of -1 tells HttpServer that there is no body, whereas 0 would mean a chunked
        // body of any length.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
