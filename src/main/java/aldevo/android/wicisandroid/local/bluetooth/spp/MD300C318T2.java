/*
 * Drives a device over a serial-port Bluetooth socket by command and reply. During construction it
 * writes one fixed command and waits up to 60 s for any reply bytes, then does the same with a
 * second command, then installs a processor that answers each chunk read with a fixed
 * acknowledgement command. Each wait installs a one-shot processor that counts down a latch on its
 * first chunk and returns false, so the shared reader stops reading until the next processor is
 * installed. getData hands out a copy of the collected map and empties it.
 */
package aldevo.android.wicisandroid.local.bluetooth.spp;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.google.common.io.BaseEncoding;
import com.google.common.io.ByteProcessor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import aldevo.monitor.shared.bluetooth.DataDriver;

public class MD300C318T2 extends SppDriver {

    private ConcurrentMap<String, String> data = new ConcurrentHashMap<>();
    private final DataDriver dataDriver;

    public MD300C318T2(
            final BluetoothDevice device,
            final BluetoothSocket socket,
            final DataDriver dataDriver
    ) {
        super(device, socket);
        this.dataDriver = dataDriver;
    }

    /**
     * Called from the SppDriver constructor, so the fields of this class are still unassigned here
     * and only socket may be used; a timeout throws, and the constructor then disconnects and
     * rethrows.
     */
    @Override
    protected void ensureCorrectFormat() throws IOException, DriverMalfunctionedException {
        //We want to change it to realtime mode
        OutputStream os = socket.getOutputStream();
        byte[] realtimeModeCommand = BaseEncoding.base16().decode("55AAEF0000EF");
        os.write(realtimeModeCommand);
        os.flush();

        final CountDownLatch latch = new CountDownLatch(1);

        // Any first chunk counts as the reply, whatever its content; returning false ends the
        // reader's current read, so the next command's reply goes to the next processor.
        super.setByteStreamProcessor(new ByteProcessor<Boolean>() {

            boolean complete = false;

            @Override
            public boolean processBytes(final byte[] buf, final int off, final int len) throws IOException {
                complete = true;
                latch.countDown();
                return false;
            }

            @Override
            public Boolean getResult() {
                return complete;
            }
        });

        try {
            boolean latchSuccess = latch.await(60, TimeUnit.SECONDS);
            if (!latchSuccess)
                throw new DriverMalfunctionedException("Unable to change to realtime mode");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Its reply is awaited under a new processor object, because the reader only starts
        // another read when the installed processor changes.
        deleteMac();

        setNormalDataProcessor();
    }

    @Override
    public void isCorrectDriver() throws IOException, DriverMalfunctionedException {
        // No model is queried here; this only installs the acknowledging processor again.
        setNormalDataProcessor();
    }

    @Override
    protected void setNormalDataProcessor() {
        super.setByteStreamProcessor(new ByteProcessor<Map<String, String>>() {

            @Override
            public boolean processBytes(final byte[] buf, final int off, final int len) throws IOException {
                //sending an ack every time data is received
                sendAck();
                // Returning false ends this read call in the reader thread right after the
                // acknowledgement is written.
                return false;
            }

            @Override
            public Map<String, String> getResult() {
                return null;
            }
        });
    }

    private void sendAck() throws IOException {
        OutputStream os = socket.getOutputStream();
        byte[] ackCommand = BaseEncoding.base16().decode("55AAF00000F0");
        os.write(ackCommand);
        os.flush();
    }

    private void deleteMac() throws IOException {
        OutputStream os = socket.getOutputStream();
        byte[] deleteMacCommand = BaseEncoding.base16().decode("55AAF4600054");
        os.write(deleteMacCommand);
        os.flush();

        final CountDownLatch latch = new CountDownLatch(1);

        super.setByteStreamProcessor(new ByteProcessor<Boolean>() {

            boolean complete = false;

            @Override
            public boolean processBytes(final byte[] buf, final int off, final int len) throws IOException {
                complete = true;
                latch.countDown();
                return false;
            }

            @Override
            public Boolean getResult() {
                return complete;
            }
        });

        try {
            boolean latchSuccess = latch.await(60, TimeUnit.SECONDS);
            if (!latchSuccess)
                throw new DriverMalfunctionedException("Unable to delete mac");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getDeviceId() {
        return "md300";
    }

    @Override
    public Map<String, String> getData() {
        // Copying before clearing gives the caller its own HashMap, and later calls see only
        // entries added after this one.
        Map<String, String> ret = new HashMap<>(data);
        data.clear();
        return ret;
    }
}
