/*
 * Stand-in for the monitoring server that the app talks to (its REST API under /mobile/ and the
 * device link). It runs on 127.0.0.1 for runs and tests; each part of the API is a handler that
 * registers its paths here and keeps its state in memory. It serves the same on 127.0.0.1:194, the
 * server's port for traffic over a SideKick or Iridium GO link.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

public class MonitoringServer {
    public static final int PORT = 18080;
    public static final int SATELLITE_PORT = 194;

    private final HttpServer server, satellite;

    public MonitoringServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        satellite = HttpServer.create(new InetSocketAddress("127.0.0.1", SATELLITE_PORT), 0);
        satellite.setExecutor(Executors.newCachedThreadPool());
    }

    /** Answers every request whose path starts with prefix. */
    public MonitoringServer handle(String prefix, HttpHandler handler) {
        server.createContext(prefix, handler);
        satellite.createContext(prefix, handler);
        return this;
    }

    public MonitoringServer start() {
        server.start();
        satellite.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        satellite.stop(0);
    }

    public static byte[] body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void reply(HttpExchange exchange, int status, String json) throws IOException {
        reply(exchange, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }
}
