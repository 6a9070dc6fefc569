/*
 * Reads a pulse oximeter's five-byte frame stream and turns it into rate, saturation, low-battery
 * and waveform readings. Construction sends a fixed format command and needs a one-byte reply of 6
 * within 2 s; isCorrectDriver then asks for the model, requires "9560" within 5 s and installs the
 * frame processor. That processor runs on SppDriver's reader thread, slices the stream into frames
 * and passes each to onFrameReceived, which tracks each frame's position after the last sync and
 * writes results into the concurrent data map. getData, on the caller's thread, returns and
 * empties that map.
 */
package aldevo.android.wicisandroid.local.bluetooth.spp;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.google.common.collect.Lists;
import com.google.common.io.BaseEncoding;
import com.google.common.io.ByteProcessor;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import aldevo.monitor.shared.bluetooth.DataDriver;
import aldevo.monitor.shared.bluetooth.internal.mapper.spp.SppMapper;

public class Nonin9560 extends SppDriver {

    private static final Logger log = Logger.getLogger(Nonin9560.class.getName());

    /**
     * Concurrent because the reader thread writes it while getData copies and clears it on another
     * thread.
     */
    private ConcurrentMap<String, String> data = new ConcurrentHashMap<>();

    /**
     * These four fields are only used by onFrameReceived and carry its state from one frame to the
     * next.
     */
    private List<Integer> waveform = Lists.newArrayList();
    private int pulseRate = 0;
    private int frameNumber = 0;
    private int packetNumber = 0;

    private final DataDriver dataDriver;

    public Nonin9560(
            final BluetoothDevice device,
            final BluetoothSocket socket,
            final DataDriver dataDriver
    ) {
        super(device, socket);
        this.dataDriver = dataDriver;
    }

    @Override
    protected void ensureCorrectFormat() throws IOException {
        OutputStream os = socket.getOutputStream();
        byte[] command = BaseEncoding.base16().decode("0270040202007803");
        os.write(command);
        os.flush();

        final CountDownLatch latch = new CountDownLatch(1);

        super.setByteStreamProcessor(new ByteProcessor<String>() {

            @Override
            public boolean processBytes(final byte[] buf, final int off, final int len) throws IOException {
                // The check is on a whole chunk, so a 6 that arrives merged with other bytes in
                // one read does not release the latch.
                if(len == 1 && buf[off] == 6) {
                    latch.countDown();
                    return false; //stop listening
                }
                return true;
            }

            @Override
            public String getResult() {
                return null;
            }
        });

        try {
            boolean latchSuccess = latch.await(2, TimeUnit.SECONDS);
            if (!latchSuccess)
                throw new DriverMalfunctionedException("Unable to set format");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void isCorrectDriver() throws IOException, DriverMalfunctionedException {

        OutputStream os = socket.getOutputStream();
        byte[] modelCommand = BaseEncoding.base16().decode("027402050503");
        os.write(modelCommand);
        os.flush();

        final CountDownLatch latch = new CountDownLatch(1);

        ByteProcessor<String> processor = new ByteProcessor<String>() {

            String model;

            @Override
            public boolean processBytes(final byte[] buf, final int off, final int len) throws IOException {
                // Guava passes each read chunk with off 0, so a reply counts only if one read
                // returns exactly 11 bytes; bytes 4 to 7 are decoded with the default charset,
                // e.g. characters 9, 5, 6, 0 give "9560".
                if(len == 11) {
                    byte[] modelArr = Arrays.copyOfRange(buf, 4, 8);
                    model = new String(modelArr);
                    latch.countDown();
                    return false; //stop listening
                }
                return true;
            }

            @Override
            public String getResult() {
                return model;
            }
        };

        super.setByteStreamProcessor(processor);

        try {
            boolean latchSuccess = latch.await(5, TimeUnit.SECONDS);
            if (!latchSuccess)
                throw new DriverMalfunctionedException("Unable to determineVersion");

            if(!"9560".equals(processor.getResult()))
                throw new DriverMalfunctionedException("Wrong model version device is: " + processor.getResult());

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        setNormalDataProcessor();

    }

    @Override
    public String getDeviceId() {
        return "nonin9560";
    }

    @Override
    protected void setNormalDataProcessor() {
        super.setByteStreamProcessor(new ByteProcessor<Map<String, String>>() {

            // Holds the partial frame between calls; frameByte counts the bytes filled so far, so
            // a frame split across two reads is completed in the next call.
            byte[] frame = new byte[5];
            int frameByte = 0;
            @Override
            public boolean processBytes(final byte[] buf, int off, final int len) throws IOException {
                //Do data scoping: when no frame is in progress, skip ahead to the first frame start byte
                if(frameByte == 0) {
                    while(buf[off] != 1) {
                        if(++off == len) return true; //Keep listening
                    }
                }
                // Guava always passes off 0, so len also marks the end index here, and off only
                // grows through the skip above.
                for(int i = off; i < len; i++) {
                    frame[frameByte] = buf[i];
                    frameByte++;
                    // With 12 bytes read from an empty frame, two frames go out and the last two
                    // bytes wait for the next chunk.
                    if(frameByte == 5) {
                        onFrameReceived(frame);
                        Arrays.fill(frame, (byte) 0);
                        frameByte = 0;
                    }
                }
                return true;
            }

            @Override
            public Map<String, String> getResult() {
                return null;
            }
        });
    }

    private void onFrameReceived(byte[] packet) {
        assert packet[0] == 1;

        // Bit 0 of byte 1 marks a sync frame; it resets the counter to 1 so frames 1, 2, 3 and 8
        // below are counted from it.
        boolean frameSync = isFrameSync(packet[1]);
        frameNumber++;
        if(frameSync) {
            frameNumber = 1;
            packetNumber++;
            // Every third sync flushes the waveform; the first flush also holds frames from before
            // the first sync, so its size can differ from 75 and it is then only logged.
            if(packetNumber == 3) {
                packetNumber = 0;
                // 75 samples is what three sync intervals of 25 frames each yield; any other count
                // is dropped, and the list is cleared either way.
                if(waveform.size() == 75) {
                    StringBuilder builder = new StringBuilder(300);
                    for(int value : waveform) {
                        builder.append(toAldevoWaveformInt(value)).append("|");
                    }
                    // Samples are scaled to 0..100 and joined with "|", and the substring drops
                    // the trailing separator, e.g. 0, 128, 255 becomes "0|50|100".
                    data.put("spo2waveform", builder.substring(0, builder.length() -1));
                } else {
                    log.info("Skipped since waveform size was: " + waveform.size());
                }
                waveform.clear();
            }
        }

        if(frameNumber == 1) {
            // The 9-bit rate's high byte: with high 1 and low 10 the rate is 266.
            pulseRate = toInt(packet[3]) * 256;
        } else if(frameNumber == 2) {
            pulseRate += toInt(packet[3]);
            // The combined rate goes through the mapper from dataDriver before it is stored as
            // text.
            pulseRate = ((SppMapper)dataDriver.getMapper()).hackErrorHandling("spo2rate", pulseRate);
            data.put("spo2rate", String.valueOf(pulseRate));
        } else if(frameNumber == 3) {
            int spo2sat = toInt(packet[3]);
            spo2sat = ((SppMapper)dataDriver.getMapper()).hackErrorHandling("spo2sat", spo2sat);
            data.put("spo2sat", String.valueOf(spo2sat));
        } else if(frameNumber == 8) {
            boolean lowbattery = isLowBattery(packet[3]);
            data.put("lowbatt", String.valueOf(lowbattery));
        }

        // Each frame adds one sample from byte 2, including the sync frame that just cleared the
        // list, so that frame starts the next window.
        waveform.add(toInt(packet[2]));
    }

    private int toAldevoWaveformInt(Integer sample) {
        // Rounds the scaled value, e.g. 200 gives 200 / 255 * 100 = 78.43, stored as 78.
        return (int) Math.round((sample / 255.0) * 100);
    }

    private boolean isFrameSync(byte b) {
        return toBoolean(getBit(toInt(b), 0));
    }

    private boolean toBoolean(byte bit) {
        return bit == 1;
    }

    private boolean isLowBattery(byte b) {
        return toBoolean(getBit(toInt(b), 0));
    }

    private int toInt(byte b) {
        // Big-endian from three zero bytes and b, so the result is the unsigned value 0..255, e.g.
        // byte -1 gives 255.
        return Ints.fromByteArray(new byte[] { 0, 0, 0, b});
    }

    public byte getBit(int value, int position) {
        return (byte) ((value >> position) & 1);
    }


    /**
     * Polls every 25 ms until a waveform exists, for 5 s at most (a device that stopped sending
     * must not hold up the shared timer). The log shows the wait, e.g. 8 polls is 200 ms. The copy
     * is then returned and everything cleared, so each reading goes out once.
     */
    @Override
    public Map<String, String> getData() {

        int count = 0;

        while (data.get("spo2waveform") == null && count < 200) {
            count++;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // On timeout count is 200, so the log shows 5000 and the map goes back without a waveform.
        log.info("Found waveform data after milis: " + (count * 25));

        Map<String, String> ret = new HashMap<>(data);
        data.clear();
        return ret;
    }
}
