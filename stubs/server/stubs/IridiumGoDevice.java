/*
 * Stand-in for an Iridium GO satellite terminal on the phone's Wi-Fi: an HTTP server that plays
 * its SOAP web service at /sdk/sdk.php (performTask "set state" 1/0 to connect and disconnect,
 * getStatus for "iridium" signal and "active call" internet status, getVersion). A HEAD request
 * answers 200, as the device's web server does. It listens on a free port of 127.0.0.1 (url()).
 * Its AT command socket, on another free port (atPort()), answers as the SideKick's does
 * (at+satphone=<known phone type> and ath0 with "OK").
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IridiumGoDevice {

    /** SOAP calls received, in order: "connect", "disconnect", "status", "signal", "version". */
    public static final List<String> calls = new CopyOnWriteArrayList<>();
    public static volatile boolean connected;
    public static volatile int signal = 4;
    /** AT commands received on the command socket, in order, without their line ends. */
    public static final List<String> commands = new CopyOnWriteArrayList<>();
    private static HttpServer server;
    private static ServerSocket atServer;

    public static synchronized void start() throws IOException {
        calls.clear();
        commands.clear();
        connected = false;
        signal = 4;
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sdk/sdk.php", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    MonitoringServer.reply(exchange, 200, "text/html", new byte[0]);
                    return;
                }
                String body = new String(MonitoringServer.body(exchange), StandardCharsets.UTF_8);
                MonitoringServer.reply(exchange, 200, "text/xml; charset=utf-8",
                        envelope(answer(body)).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        atServer = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        SideKickDevice.listen(atServer, commands);
    }

    public static int atPort() {
        return atServer.getLocalPort();
    }

    public static String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/sdk/sdk.php";
    }

    static String answer(String body) {
        if (body.contains("performTask>")) {
            boolean on = body.contains("<name>set state</name><value>1</value>");
            calls.add(on ? "connect" : "disconnect");
            String result = on ? task(1, "Activating internet services")
                    : connected ? task(2, "Deactivating internet services") : task(4, "No active connection detected");
            connected = on;
            return "<ns1:performTaskResponse><parameters><error>0</error><errorMessage></errorMessage>" + result
                    + "</parameters></ns1:performTaskResponse>";
        }
        if (body.contains("getVersion")) {
            calls.add("version");
            return "<ns1:getVersionResponse><versionNumber><apiVersion>1.0.4.2</apiVersion>"
                    + "<firmwareVersion>1.4.1</firmwareVersion></versionNumber></ns1:getVersionResponse>";
        }
        if (body.contains("<name>iridium</name>")) {
            calls.add("signal");
            return status(status("Iridium registration", signal > 0 ? "registered" : "unknown")
                    + status("Iridium signal strength", String.valueOf(signal)));
        }
        calls.add("status");
        return status(status("Call status", connected ? "connected" : "idle")
                + status("Internet connection status", connected ? "4" : "0"));
    }

    static String task(int code, String message) {
        return "<taskResults><taskID>2</taskID><responseCode>" + code + "</responseCode><message>" + message
                + "</message></taskResults>";
    }

    static String status(String name, String value) {
        return "<status><name>" + name + "</name><value>" + value + "</value></status>";
    }

    static String status(String entries) {
        return "<ns1:getStatusResponse><statusOutput><error>0</error><errorMessage></errorMessage>" + entries
                + "</statusOutput></ns1:getStatusResponse>";
    }

    static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<SOAP-ENV:Envelope xmlns:SOAP-ENV="
                + "\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns1=\"http://iridiumgo.lan/sdk/\">"
                + "<SOAP-ENV:Body>" + body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }
}
