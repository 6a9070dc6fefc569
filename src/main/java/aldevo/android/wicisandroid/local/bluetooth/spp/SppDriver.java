/*
 * Base for serial-port Bluetooth drivers: one reader thread feeds socket input to whichever
 * ByteProcessor is installed, and subclasses swap processors to move from command-reply steps to
 * streaming. The constructor starts the reader, then runs ensureCorrectFormat; callers then use
 * isCorrectDriver and getData, and disconnect ends the reader.
 */
package aldevo.android.wicisandroid.local.bluetooth.spp;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.google.common.io.ByteProcessor;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SppDriver {

    /**
     * Atomic so that disconnect, called on another thread, is seen by the reader loop.
     */
    private AtomicBoolean stop = new AtomicBoolean(false);
    /**
     * A processor returning false ends readBytes; the reader reads again only once a different
     * processor object is installed, checking every 250 ms.
     */
    private Thread thread = new Thread() {

        @Override
        public void run() {
            ByteProcessor last = null;
            do {
                // Read once under the lock, so a disconnect that clears it meanwhile is not seen
                // as a null processor below.
                ByteProcessor current;
                synchronized (SppDriver.this) {
                    current = byteStreamProcessor;
                    if (current == null) {
                        // In a do-while, continue jumps straight to the stop check, so with no
                        // processor the loop polls without the sleep.
                        continue;
                    }
                }
                if(!socket.isConnected()) {
                    onSocketNotConnected();
                    return;
                }
                if (current != last) {
                    last = current;
                    try {
                        // Blocks until the processor returns false or the stream ends; closing the
                        // socket in disconnect makes it throw, which is printed before the stop
                        // check.
                        ByteStreams.readBytes(socket.getInputStream(), current);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (!stop.get());
        }
    };

    private ByteProcessor byteStreamProcessor;
    protected BluetoothDevice device;
    protected BluetoothSocket socket;

    public SppDriver(BluetoothDevice device, BluetoothSocket socket) {
        this.device = device;
        this.socket = socket;
        try {
            start();
            // A virtual call from the constructor, so subclass fields are not yet assigned; an
            // IOException is wrapped, and unchecked exceptions pass through unchanged after
            // cleanup.
            ensureCorrectFormat();
        } catch (IOException e) {
            stopAfterFailedSetup();
            throw new DriverMalfunctionedException(e);
        } catch (RuntimeException e) {
            stopAfterFailedSetup();
            throw e;
        }
    }

    /**
     * No caller gets hold of a driver whose setup failed, so it stops its reader and closes its
     * socket itself.
     */
    private void stopAfterFailedSetup() {
        try {
            disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected void onSocketNotConnected() {
        //Override this if we need to
    }

    public String getMacAddress() {
        return device.getAddress();
    }

    public synchronized void setByteStreamProcessor(final ByteProcessor byteStreamProcessor) {
        this.byteStreamProcessor = byteStreamProcessor;
    }

    private void start() {
        thread.start();
    }

    public abstract String getDeviceId();

    protected abstract void ensureCorrectFormat() throws IOException, DriverMalfunctionedException;

    //if a wrong driver, then throw exception
    public abstract void isCorrectDriver() throws IOException, DriverMalfunctionedException;

    protected abstract void setNormalDataProcessor();

    public abstract Map<String, String> getData();

    public void disconnect() throws IOException {
        // With the processor cleared the reader starts no new read, and stop is set only after the
        // socket is closed.
        byteStreamProcessor = null;
        if(socket.isConnected()) socket.close();
        stop.set(true);
    }

    public boolean belongsToDevice(final BluetoothDevice device) {
        // Matches by MAC address string; the parameter shadows the field, and a null argument
        // throws on getAddress.
        return device.getAddress().equals(this.device.getAddress());
    }
}
