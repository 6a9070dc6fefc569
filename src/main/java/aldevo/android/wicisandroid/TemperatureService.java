/*
 * Adapts a T1Ble temperature sensor library to the service shape that LowPowerDataProvider
 * expects. The provider calls setParent and then connectDevice, and after that the library's
 * BleListener and T1CmdListener callbacks drive everything. On initialization one command is
 * queued and sent. Replies in onCmdResponse are matched by hex prefix against the head of
 * mCmdList, which is then popped so the next command can go out. Real-time frames update a
 * volatile temperature read through getTemperature. Every address passed to connectDevice is
 * remembered, so isOrWasActive and disconnectDevice also answer true for sensors used earlier.
 */
package aldevo.android.wicisandroid;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Singleton;

import roboguice.service.RoboService;

import trikita.log.Log;

import aldevo.android.wicisandroid.local.bluetooth.LowPowerDataProvider;
import aldevo.android.wicisandroid.temperature.blelibrary.base.DeviceType;
import aldevo.android.wicisandroid.temperature.blelibrary.ble.T1Ble;
import aldevo.android.wicisandroid.temperature.blelibrary.cmd.BleListener;
import aldevo.android.wicisandroid.temperature.blelibrary.cmd.T1CmdListener;
import aldevo.android.wicisandroid.temperature.blelibrary.utils.ByteUtils;
import aldevo.monitor.shared.bluetooth.DataDriver;

/***
 * This class adapts the temperature BLE library into one that looks like the existing
 * BLE monitors.
 */
@Singleton
public class TemperatureService extends RoboService implements BleListener, T1CmdListener {

    /**
     * Built in the constructor with this service as the listener, so every library callback below
     * arrives on this object.
     */
    private T1Ble mT1Ble;


    private BluetoothDevice mDevice;
    private LowPowerDataProvider mLowPowerBle;
    /**
     * Queue of hex command strings; index 0 is the command already sent and still awaiting its
     * reply, and it is removed only when a reply with the matching prefix arrives.
     */
    private List<String> mCmdList = new ArrayList<>();
    /**
     * Cleared on each onInitialized and handed to onHistoryTemperatures when the closing history
     * reply arrives.
     */
    private Map<String, Map<Integer, Double>> mHistoryTemperatures = new HashMap<>();


    /**
     * -1 means no reading yet or the last reading was 50 or more; volatile so values written in
     * the BLE callback are visible to getTemperature callers on other threads.
     */
    private volatile double temperature = -1;
    private volatile String address = null;
    /**
     * Every address ever passed to connectDevice; access is guarded by synchronizing on the set
     * itself, and nothing in this class removes entries.
     */
    private Set<String> usedAddresses = new HashSet<String>();

    /**
     * Becomes true only on a reply starting 55AA03B1FE, and is reset by onDisconnected and by
     * disconnecting the current address.
     */
    private boolean ready = false;
    /**
     * Stops a second library connect while one is outstanding; cleared by onDisconnected or by
     * disconnecting the current address.
     */
    private boolean connectActive = false;


    /**
     * Counts connectDevice calls since the last firstTime call and caps them at five.
     */
    private int connectionRetries = 0;

    @Inject
    public TemperatureService(Context context) {
        mT1Ble = new T1Ble(context, this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void reconnect(BluetoothDevice device) {
        // A library-driven reconnect is treated as a repeat attempt, so it uses up the retry
        // budget.
        connectDevice(device.getAddress(), false);
    }

    public void connectDevice(String address, boolean firstTime) {
        this.address = address;
        synchronized (usedAddresses) {
            if (!usedAddresses.contains(address)) {
                usedAddresses.add(address);
            }
        }
        if (firstTime) {
            connectionRetries = 0;
        }
        // Post-increment: after a firstTime reset the calls see 0, 1, 2, 3 and 4 and proceed, and
        // the sixth sees 5, logs and tears down. A call that finds connectActive already true
        // still uses up a retry without connecting.
        if (connectionRetries++ < 5) {
            if (!firstTime) {
                Log.d("BLELog: Attempting immediate reconnect to temp sensor after failure");
            }
            if (!connectActive) {
                connectActive = true;
                mT1Ble.connectDevice(address);
            }
        } else {
            Log.e("BLELog:onError", "Failed to connect after 5 retries!!");
            disconnectDevice(address);
        }
    }

    /**
     * Returns true if the address is the current one, in which case the link is torn down, or if
     * it was connected earlier; only the current address triggers resetGatt.
     */
    public boolean disconnectDevice(String address) {
        boolean isActive = false;
        if (this.address != null && this.address.equals(address)) {
            connectActive = false;
            this.address = null;
            mT1Ble.resetGatt();
            ready = false;
            isActive = true;
        } else {
            synchronized (usedAddresses) {
                if (usedAddresses.contains(address)) {
                    isActive = true;
                }
            }
        }
        return isActive;
    }

    @Override
    public void onFoundDevice(DeviceType deviceType, String address, String deviceName) {
    }


    /***
     * Call back when there is no any device found during scanning
     */
    @Override
    public void onScanTimeout(DeviceType deviceType) {
    }

    /***
     * Call back when the sdk or plat come into some error
     *
     * @param errorMsg The reason why error occur.
     */
    @Override
    public void onError(DeviceType deviceType, String errorMsg) {
        Log.e("BLELog:onError", errorMsg);
    }

    /***
     * Whether the bind request to the connected device has succeeded
     */
    public boolean isReady() {
        return ready;
    }


    /***
     * Call back when disconnect from connected device
     */
    @Override
    public void onDisconnected(DeviceType deviceType) {
        ready = false;
        connectActive = false;

        Log.e("BLELog:", "onDisconnected");
        // Relies on setParent having been called first; with no provider set, mLowPowerBle is null
        // here.
        mLowPowerBle.disconnectFrom(mDevice, "Disconnect Complete");
        Map<BluetoothGatt, DataDriver> drivers = mLowPowerBle.getDrivers();
        Log.d("BLELog:", "Driver count = " + drivers.size());
    }

    public void setParent(LowPowerDataProvider provider, BluetoothDevice device) {
        mLowPowerBle = provider;
        mDevice = device;
    }

    /***
     * Call back when device ready to send cmd till current
     */
    @Override
    public void onInitialized(DeviceType deviceType) {
        // Starts fresh history, then queues the single command whose reply is handled by the
        // 55AA03B1 branch of onCmdResponse, and sends it.
        mHistoryTemperatures.clear();
        mCmdList.add("AA5503B100000000");
        execNextCmd();
    }

    private void execNextCmd() {
        // Sends the head without removing it; onCmdResponse pops it once the reply arrives, and an
        // empty queue sends nothing.
        if (!mCmdList.isEmpty()) {
            String cmd = mCmdList.get(0);
            mT1Ble.sendCmd(cmd);
        }
    }

    /***
     * Call back to get real time temperatures of current connected device.
     *
     * @param temperature Current temperature
     */
    @Override
    public void onRealTimeTemperature(DeviceType deviceType, double temperature) {
    }

    /***
     * Call back to get battery percent
     *
     * @param batteryPercent Current battery percent
     */
    @Override
    public void onBatteryPercent(DeviceType deviceType, int batteryPercent) {
        Log.d("BLELog:", "onBatteryPercent:  Battery is " + batteryPercent + "charged");
    }

    /***
     * @param storedTemperatures key is item type, value is temperatures map.
     */
    @Override
    public void onHistoryTemperatures(DeviceType deviceType, Map<String, Map<Integer, Double>> storedTemperatures) {
        Log.d("BLELog:", "onHistoryTemperatures");
    }

    /***
     * get cmd response
     *
     * @param data
     */
    @Override
    public void onCmdResponse(DeviceType deviceType, byte[] data) {
        // Dispatches on the reply's hex prefix. Each branch pops the queue head only if it is the
        // command that reply belongs to, so a stray reply does not advance the queue.
        if (data != null && data.length > 0) {
            String resp = ByteUtils.bytes2HexString(data);
            if (resp.toUpperCase().startsWith("55AA03C2")) {
                if (!mCmdList.isEmpty() && mCmdList.get(0).startsWith("AA5509C2")) {
                    mCmdList.remove(0);
                    execNextCmd();
                }
            } else if (resp.toUpperCase().startsWith("55AA03B1")) {
                // Any other byte after the prefix is logged as a failure, but the head is still
                // popped below, so the queue moves on either way.
                if (resp.toUpperCase().startsWith("55AA03B1FE")) {
                    Log.i("BLELog", "TmpSvc: Bind Request Succeeded: Response" + resp);
                    ready = true;
                } else {
                    Log.e("BLELog", "Bind Request Failed! with response" + resp);
                }

                if (!mCmdList.isEmpty() && mCmdList.get(0).startsWith("AA5503B1")) {
                    mCmdList.remove(0);
                    execNextCmd();
                }
            } else if (resp.toUpperCase().startsWith("55AA03B9")) {
                if (!mCmdList.isEmpty() && mCmdList.get(0).startsWith("AA5502CE")) {
                    //correct response
                    int batteryPercent = -1;
                    try {
                        // The two hex digits after the 8-character prefix give the percent, for
                        // example "64" gives 100; if they are not hex, -1 is reported.
                        batteryPercent = Integer.parseInt(resp.substring(8, 10), 16);
                    } catch (NumberFormatException e) {
                    }
                    onBatteryPercent(deviceType, batteryPercent);
                    mCmdList.remove(0);
                    execNextCmd();
                }
            } else if (resp.toUpperCase().startsWith("55AA1190")) {
                if (!mCmdList.isEmpty() && mCmdList.get(0).startsWith("AA550290")) {
                    // The head is left in place, so further history lines keep matching until a
                    // 55AA0290 reply pops it.
                    analyzeHistoryTemperatures(resp);
                }
            } else if (resp.toUpperCase().startsWith("55AA0290")) {
                //last line of temperatures
                if (!mCmdList.isEmpty() && mCmdList.get(0).startsWith("AA550290")) {
                    onHistoryTemperatures(deviceType, mHistoryTemperatures);
                    mCmdList.remove(0);
                    execNextCmd();
                }
            } else {
                Log.i("BLELog", "outside : onCmdResp" + resp);
            }
        }
    }

    /**
     * Reads five two-hex-digit fields after the 8-character prefix; the year is offset by 2000 and
     * the month is reduced by one because Calendar months start at zero. A reply shorter than 18
     * characters or with non-hex digits throws.
     */
    private void analyzeHistoryTemperatures(String resp) {
        int year = Integer.parseInt(resp.substring(8, 10), 16);
        int month = Integer.parseInt(resp.substring(10, 12), 16);
        int day = Integer.parseInt(resp.substring(12, 14), 16);
        int hour = Integer.parseInt(resp.substring(14, 16), 16);
        int minute = Integer.parseInt(resp.substring(16, 18), 16);
        Calendar calendar = Calendar.getInstance();
        calendar.set(year + 2000, (month - 1), day, hour, minute);
        Log.i("BLELog:", "analyzeHistoryTemperatures" + resp);
    }

    /***
     * get current frame data
     *
     * @param data
     */
    @Override
    public void onRealTimeDataReceived(DeviceType deviceType, byte[] data) {
        if (data != null && data.length > 0) {
            // Hex characters 8 to 11 are read as a whole number of hundredths, for example "0E74"
            // gives 3700, which becomes 37.0.
            double t = Integer.parseInt(ByteUtils.bytes2HexString(data).substring(8, 12), 16) / 100.0;
            // Readings of 50 or more are stored as -1, the same value as no reading.
            if (t < 50) {
                this.temperature = t;
            } else {
                this.temperature = -1;
            }

            Log.d("BLELog:TempService", "Temperature = " + t);
        } else {
            Log.d("BLELog:TempService", "Null data or data.length <=0 for realtime data" + (data == null ? "null" : String.valueOf(data.length)));
        }
    }

    public double getTemperature() {
        return this.temperature;
    }


    public boolean isActive(String address) {
        // False when no device is current; otherwise a plain string equality check against the
        // current address.
        return this.address == null ? false : this.address.equals(address);
    }

    /**
     * True for the current address or for any address previously passed to connectDevice.
     */
    public boolean isOrWasActive(String address) {
        boolean isActive = false;
        if (isActive(address)) {
            isActive = true;
        } else {
            synchronized (usedAddresses) {
                if (usedAddresses.contains(address)) {
                    isActive = true;
                }
            }
        }
        return isActive;
    }

}
