/*
 * Stand-in for a Nonin 9560 pulse oximeter on the Bluetooth SPP link (Robolectric's socket
 * shadow): it acknowledges the set-format command with 0x06, answers the model query with an
 * 11-byte reply naming model "9560", then streams 5-byte frames (start byte 1, sync bit on the
 * first frame of each 25, a waveform sample, and in byte 3 the pulse rate on frames 1-2 and the
 * SpO2 on frame 3), 25 frames every third of a second, as the device does. A test may change the
 * readings it sends (send); 511 and 127 are what the device sends with no finger in it.
 */
package stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.google.common.io.BaseEncoding;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadow.api.Shadow;

import static org.robolectric.Shadows.shadowOf;

public class NoninDevice {
    public static final String ADDRESS = "00:1C:05:95:60:01";
    public static final String NAME = "Nonin_Medical_Inc._501234";

    public final BluetoothDevice device;
    private volatile int pulse;
    private volatile int spo2;
    private volatile boolean stopped;
    private volatile boolean streaming;
    private final List<Thread> threads = new CopyOnWriteArrayList<Thread>();

    NoninDevice(int pulse, int spo2) {
        this.pulse = pulse;
        this.spo2 = spo2;
        device = BluetoothDevices.adapter().getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        BluetoothDevices.bond(device);
    }

    /** A new RFCOMM link from the app: the oximeter serves it on a thread of its own. */
    BluetoothSocket accept() {
        final BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        Thread thread = new Thread("nonin-stand-in") {
            @Override
            public void run() {
                serve(socket);
            }
        };
        thread.setDaemon(true);
        threads.add(thread);
        thread.start();
        return socket;
    }

    /** The pulse rate and SpO2 of the frames from now on. */
    public void send(int pulse, int spo2) {
        this.pulse = pulse;
        this.spo2 = spo2;
    }

    /** True once the app has passed the format and model steps and frames are flowing. */
    public boolean isStreaming() {
        return streaming;
    }

    public void stop() {
        stopped = true;
        for (Thread thread : threads) {
            thread.interrupt();
        }
    }

    private void serve(BluetoothSocket socket) {
        try {
            InputStream fromApp = shadowOf(socket).getOutputStreamSink();
            OutputStream toApp = shadowOf(socket).getInputStreamFeeder();
            expect(fromApp, "0270040202007803");
            toApp.write(6);
            toApp.flush();
            expect(fromApp, "027402050503");
            byte[] model = new byte[11];
            System.arraycopy("9560".getBytes("US-ASCII"), 0, model, 4, 4);
            toApp.write(model);
            toApp.flush();
            // The reply must reach the app as one read before the frames start.
            Thread.sleep(1000);
            streaming = true;
            while (!stopped && socket.isConnected()) {
                toApp.write(frames());
                toApp.flush();
                Thread.sleep(333);
            }
        } catch (IOException e) {
            // the app closed the link
        } catch (InterruptedException e) {
            // stopped
        } finally {
            streaming = false;
        }
    }

    private static void expect(InputStream in, String hex) throws IOException {
        byte[] command = new byte[hex.length() / 2];
        ByteStreams.readFully(in, command);
        if (!hex.equals(BaseEncoding.base16().encode(command))) {
            throw new IOException("Unexpected command " + BaseEncoding.base16().encode(command));
        }
    }

    private byte[] frames() {
        int pulse = this.pulse;
        int spo2 = this.spo2;
        byte[] out = new byte[25 * 5];
        for (int i = 0; i < 25; i++) {
            int frame = i + 1;
            out[i * 5] = 1;
            out[i * 5 + 1] = (byte) (frame == 1 ? 1 : 0);
            out[i * 5 + 2] = (byte) (100 + 4 * i);
            out[i * 5 + 3] = (byte) (frame == 1 ? pulse >> 8 : frame == 2 ? pulse & 0xFF : frame == 3 ? spo2 : 0);
            out[i * 5 + 4] = 0;
        }
        return out;
    }
}
