/*
 * Stand-in for a SideKick satellite box on the phone's Wi-Fi: a TCP server that plays the box's
 * side of its AT commands. at+firewall, at+satphone=<known phone type> and ath0 get "OK"; any other
 * command gets "ERROR: ". It listens on a free port of 127.0.0.1 (port()). drop() resets the open
 * links, as a box that restarts does.
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class SideKickDevice {
    static final List<String> PHONES = Arrays.asList("iridium", "isatphone", "globalstar", "msat");

    /** Commands received, in order, without their line ends. */
    public static final List<String> commands = new CopyOnWriteArrayList<>();
    /** Links accepted so far (also those of the Iridium GO's command socket, which it serves). */
    public static final AtomicInteger accepted = new AtomicInteger();
    private static final List<Socket> links = new CopyOnWriteArrayList<>();
    private static ServerSocket server;

    public static synchronized void start() throws IOException {
        commands.clear();
        links.clear();
        if (server != null) {
            return;
        }
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        listen(server, commands);
    }

    /** Serves each link that connects to server on a thread of its own, keeping its commands in commands. */
    static void listen(final ServerSocket server, final List<String> commands) {
        ThurayaDevice.daemon(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        final Socket socket = server.accept();
                        ThurayaDevice.daemon(new Runnable() {
                            public void run() {
                                serve(socket, commands);
                            }
                        });
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
    }

    /** How many links are open (those a run started before this test's start are not counted). */
    public static int open() {
        return links.size();
    }

    /** Resets every open link. */
    public static void drop() throws IOException {
        for (Socket link : links) {
            if (!link.isClosed()) {
                link.setSoLinger(true, 0);
                link.close();
            }
        }
    }

    public static int port() {
        return server.getLocalPort();
    }

    static void serve(Socket socket, List<String> commands) {
        accepted.incrementAndGet();
        links.add(socket);
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            OutputStream out = socket.getOutputStream();
            String line;
            while ((line = in.readLine()) != null) {
                String command = line.trim();
                commands.add(command);
                boolean ok = command.startsWith("at+firewall=") || command.equals("ath0")
                        || (command.startsWith("at+satphone=") && PHONES.contains(command.substring(12).toLowerCase()));
                out.write((ok ? "OK\r\n" : "ERROR: " + command + "\r\n").getBytes());
                out.flush();
            }
        } catch (IOException e) {
            // the app closed the link
        }
        links.remove(socket);
    }
}
