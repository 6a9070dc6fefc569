/*
 * Stand-in for a Thuraya satellite sleeve on the phone's Wi-Fi: a TCP server that plays the
 * device's side of its framed AT protocol (0x7E | type<<4 | seq | data | CRC8 | 0x7E). It
 * acknowledges each data frame, answers +SATREADY, +CIEV signal and battery, +CGCONNECT and power
 * commands, sends keep-alive requests, and reports signal/battery changes once indicators are on.
 * It listens on a free port of 127.0.0.1 (port()).
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ThurayaDevice {
    static final int ADATA = 0, UDATA = 1, ACK = 2, KEEP_ALIVE_REQUEST = 4, KEEP_ALIVE_RESPONSE = 5,
            APP_KEEP_ALIVE_REQUEST = 8, APP_KEEP_ALIVE_RESPONSE = 9;

    /** AT commands received with a valid CRC, in order. */
    public static final List<String> commands = new CopyOnWriteArrayList<>();
    public static volatile int keepAliveResponses, appKeepAliveResponses;
    public static volatile boolean powered;
    /** How many of the next data frames are lost on the way, unanswered, as on a weak link. */
    public static volatile int lose;
    /** A command whose first frame is lost on the way, unanswered. */
    public static volatile String lost;
    private static volatile int signal = 4, battery = 3;
    private static final List<Link> links = new CopyOnWriteArrayList<>();
    private static ServerSocket server;

    public static synchronized void start() throws IOException {
        reset();
        if (server != null) {
            return;
        }
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        daemon(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        new Link(server.accept()).start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
    }

    public static int port() {
        return server.getLocalPort();
    }

    public static void reset() {
        commands.clear();
        keepAliveResponses = 0;
        appKeepAliveResponses = 0;
        powered = false;
        lose = 0;
        lost = null;
        signal = 4;
        battery = 3;
        for (Link link : links) {
            link.close();
        }
    }

    /** Changes the signal level (0..5) and reports it on links whose indicators are on. */
    public static void setSignal(int level) {
        signal = level;
        for (Link link : links) {
            if (link.indicators) link.data("\r\n+CIEV: signal," + level + "\r\n");
        }
    }

    public static void setBattery(int level) {
        battery = level;
        for (Link link : links) {
            if (link.indicators) link.data("\r\n+CIEV: battchg," + level + "\r\n");
        }
    }

    /** The frame checksum: CRC-8 of polynomial 0x07 taken LSB first (0xE0), starting at 0xFF, complemented. */
    public static int crc(byte[] bytes) {
        int crc = 0xFF;
        for (byte b : bytes) {
            crc ^= b & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xE0 : crc >>> 1;
            }
        }
        return crc ^ 0xFF;
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r, "ThurayaDevice");
        t.setDaemon(true);
        t.start();
    }

    /** One accepted TCP connection from the app. */
    static class Link {
        final Socket socket;
        int sequence;
        boolean indicators;

        Link(Socket socket) {
            this.socket = socket;
        }

        void start() {
            links.add(this);
            daemon(new Runnable() {
                public void run() {
                    try {
                        read(socket.getInputStream());
                    } catch (IOException e) {
                        // the app closed the link
                    }
                    close();
                }
            });
            daemon(new Runnable() {
                public void run() {
                    while (!socket.isClosed()) {
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            return;
                        }
                        frame(KEEP_ALIVE_REQUEST, sequence++ % 16, null);
                        frame(APP_KEEP_ALIVE_REQUEST, sequence++ % 16, null);
                    }
                }
            });
        }

        void close() {
            links.remove(this);
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }

        /** Reads frames; data frames run to "\r\n", then the CRC byte, then the closing flag. */
        void read(InputStream in) throws IOException {
            int b;
            while ((b = in.read()) >= 0) {
                if (b != 0x7E) continue;
                int header = in.read();
                if (header < 0) return;
                if (header == 0x7E) header = in.read();
                int type = header >> 4, seq = header & 0x0F;
                if (type == ADATA || type == UDATA) {
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    int prev = -1;
                    while ((b = in.read()) >= 0) {
                        data.write(b);
                        if (prev == '\r' && b == '\n') break;
                        prev = b;
                    }
                    int crc = in.read();
                    in.read();
                    byte[] bytes = data.toByteArray();
                    if ((byte) crc(bytes) != (byte) crc) {
                        continue; // a bad frame is not acknowledged, so the app resends it
                    }
                    if (lose > 0) {
                        lose--;
                        continue;
                    }
                    if (new String(bytes).trim().equals(lost)) {
                        lost = null;
                        continue;
                    }
                    frame(ACK, seq, null);
                    answer(new String(bytes).trim());
                } else {
                    in.read();
                    if (type == KEEP_ALIVE_RESPONSE) keepAliveResponses++;
                    if (type == APP_KEEP_ALIVE_RESPONSE) appKeepAliveResponses++;
                }
            }
        }

        void answer(String command) {
            commands.add(command);
            if (command.equals("AT+SATREADY?")) {
                data("\r\n+SATREADY: 1\r\n");
            } else if (command.startsWith("AT+CWMA?")) {
                data("\r\n+CWMA: OK\r\n");
            } else if (command.equals("AT+CIND=1,1")) {
                indicators = true;
            } else if (command.equals("AT+CIND?")) {
                data("\r\n+CIEV: signal," + signal + "\r\n");
                data("\r\n+CIEV: battchg," + battery + "\r\n");
            } else if (command.equals("AT+CWPWR=1")) {
                powered = true;
            } else if (command.equals("AT+CWPWR=0")) {
                powered = false;
            } else if (command.equals("AT+CGCONNECT")) {
                data("\r\n+CGCONNECT: " + (powered ? 4 : 0) + "\r\n");
            }
        }

        void data(String text) {
            if ((byte) crc(text.getBytes()) == 0x7E) {
                data(text + " "); // the app ignores whitespace; a 0x7E CRC would end the frame early
                return;
            }
            frame(ADATA, sequence++ % 16, text);
        }

        synchronized void frame(int type, int seq, String text) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(0x7E);
            out.write(type << 4 | seq);
            if (text != null) {
                byte[] bytes = text.getBytes();
                out.write(bytes, 0, bytes.length);
                out.write(crc(bytes));
            }
            out.write(0x7E);
            try {
                OutputStream os = socket.getOutputStream();
                os.write(out.toByteArray());
                os.flush();
            } catch (IOException e) {
                close();
            }
        }
    }
}
