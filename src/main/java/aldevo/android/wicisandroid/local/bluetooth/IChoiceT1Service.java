/*
 * Drives one thermometer at a time through T1Ble and keeps its latest reading. connectDevice
 * records the address and connects. When onInitialized is called, a queue of hex commands is built
 * and sent one at a time; onCmdResponse removes the head command only when a reply with the
 * matching prefix arrives, then sends the next. Real-time data becomes the temperature string
 * returned by getTemperature. Each address passed to connectDevice stays in usedAddresses, so
 * callers can ask whether this service has handled a device.
 */
package aldevo.android.wicisandroid.local.bluetooth;

import android.bluetooth.BluetoothDevice;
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

import aldevo.android.wicisandroid.temperature.blelibrary.base.DeviceType;
import aldevo.android.wicisandroid.temperature.blelibrary.ble.T1Ble;
import aldevo.android.wicisandroid.temperature.blelibrary.cmd.BleListener;
import aldevo.android.wicisandroid.temperature.blelibrary.cmd.T1CmdListener;
import aldevo.android.wicisandroid.temperature.blelibrary.utils.ByteUtils;

@Singleton
public class IChoiceT1Service extends RoboService implements BleListener, T1CmdListener {

    private T1Ble mT1Ble;
    /**
     * The head is the command in flight; it stays in the list until its reply arrives, so a
     * missing reply holds back the rest.
     */
    private List<String> mCmdList = new ArrayList<>();
    private Map<String, Map<Integer, Double>> mHistoryTemperatures = new HashMap<>();
    /**
     * Holds "-1" until a reading is accepted, and again after any reading of 50.0 or above;
     * volatile so a write from a callback is seen by readers on other threads.
     */
    private volatile String temperature = "-1";
    /**
     * Only one device is current; connectDevice replaces it, and disconnectDevice clears it.
     */
    private volatile String address = null;
    private Set<String> usedAddresses = new HashSet<String>();

    @Inject
    public IChoiceT1Service(Context context) {
        this.mT1Ble = new T1Ble(context, this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void connectDevice(String address) {
        this.address = address;
        synchronized (usedAddresses) {
            usedAddresses.add(address);
        }
        mT1Ble.connectDevice(address);
    }

    /**
     * Returns true for the current address, after clearing it and resetting GATT, or for any
     * address connected before; only the current device is reset.
     */
    public boolean disconnectDevice(String address) {
        boolean used = false;
        if (this.address != null && this.address.equals(address)) {
            this.address = null;
            mT1Ble.resetGatt();
            used=true;
        } else {
            synchronized (usedAddresses) {
                used = usedAddresses.contains(address);
            }
        }
        return used;
    }

    @Override
    public void reconnect(BluetoothDevice bleDevice) {
    }

    @Override
    public void onFoundDevice(DeviceType deviceType, String address, String name) {

    }

    @Override
    public void onScanTimeout(DeviceType deviceType) {

    }

    @Override
    public void onError(DeviceType type, String errorMsg) {
        Log.e("BLELog:onError", errorMsg);
    }

    @Override
    public void onDisconnected(DeviceType deviceType) {
        Log.e("BLELog:", "onDisconnected");
    }

    @Override
    public void onInitialized(DeviceType deviceType) {
        // Enqueues four commands in the order their comments give; mCmdList is not cleared here,
        // so commands left from an earlier session stay ahead of them.
        mHistoryTemperatures.clear();
        // 绑定命令
        mCmdList.add("AA5503B100000000");
        // 设置时间
        Calendar calendar = Calendar.getInstance();
        // Each field is two lowercase hex digits, e.g. minute 45 becomes "2d" and hour 9 becomes
        // "09".
        String year = String.format("%02x", calendar.get(Calendar.YEAR) - 2000);  // 蓝牙协议从2000年开始
        String month = String.format("%02x", calendar.get(Calendar.MONTH) + 1);  //月份 0~11
        String day = String.format("%02x", calendar.get(Calendar.DAY_OF_MONTH));
        String week = String.format("%02x", calendar.get(Calendar.DAY_OF_WEEK)); //日期 周日~周六
        String hour = String.format("%02x", calendar.get(Calendar.HOUR_OF_DAY));
        String minute = String.format("%02x", calendar.get(Calendar.MINUTE));
        String second = String.format("%02x", calendar.get(Calendar.SECOND));

        // Prefix plus seven two-digit fields gives 22 hex chars; onCmdResponse matches its reply
        // by the "C2" byte.
        String cmdSetDateTime = "AA5509C2" + year + month + day + week + hour + minute + second;
        mCmdList.add(cmdSetDateTime);

        // 获取电量
        mCmdList.add("AA5502CE");
        // 读取历史温度
        mCmdList.add("AA550290");


        execNextCmd();
    }

    /**
     * Sends the head without removing it; an empty queue sends nothing, which ends the chain.
     */
    private void execNextCmd() {
        if (!mCmdList.isEmpty()) {
            String cmd = mCmdList.get(0);
            mT1Ble.sendCmd(cmd);
        }
    }

    @Override
    public void onRealTimeTemperature(DeviceType deviceType, double temperature) {
        Log.d("BLELog:", "onRealTimeTemperature" + String.valueOf(temperature));
    }

    @Override
    public void onBatteryPercent(DeviceType deviceType, int percent) {
        Log.d("BLELog:", "onBatteryPercent" + percent);
    }

    @Override
    public void onHistoryTemperatures(DeviceType deviceType, Map<String, Map<Integer, Double>> map) {
        Log.d("BLELog:", "onHistoryTemperatures");
    }

    @Override
    public void onCmdResponse(DeviceType deviceType, byte[] value) {
        // Replies are upper-cased and matched by prefix; a command is dequeued only when the head
        // starts with the matching request prefix, otherwise the reply is ignored.
        if (value != null && value.length > 0) {
            String resp = ByteUtils.bytes2HexString(value);
            if (resp.toUpperCase().startsWith("55AA03C2")) {
                // 设置时时间命令
                if (mCmdList.get(0).startsWith("AA5509C2")) {
                    mCmdList.remove(0);
                    execNextCmd();
                }
            } else if (resp.toUpperCase().startsWith("55AA03B1")) {
                // 绑定命令
                if (resp.toUpperCase().startsWith("55AA03B1FE")) {
                    Log.i("BLELog", "Bind Request Succeeded: Response" + resp);
                } else {
                    Log.e("BLELog", "Bind Request Failed! with response" + resp);
                }

                if (mCmdList.get(0).startsWith("AA5503B1")) {
                    mCmdList.remove(0);
                    execNextCmd();
                }
            } else if (resp.toUpperCase().startsWith("55AA03B9")) {
                // 电量等级命令
                if (mCmdList.get(0).startsWith("AA5502CE")) {
                    int percent = -1;
                    try {
                        // The two hex chars after the 8-char prefix give the percent, e.g.
                        // "55AA03B950" yields 0x50 = 80; an unparsable pair leaves -1.
                        percent = Integer.parseInt(resp.substring(8, 10), 16);
                    } catch (NumberFormatException e) {
                    }
                    onBatteryPercent(deviceType, percent);

                    mCmdList.remove(0);
                    execNextCmd();
                }
            } else if (resp.toUpperCase().startsWith("55AA1190")) {
                // 读取历史温度开始命令
                if (mCmdList.get(0).startsWith("AA550290")) {
                    // A start reply leaves the history command at the head, so the queue waits for
                    // the end reply.
                    analyzeHistoryTemperatures(resp);
                }
            } else if (resp.toUpperCase().startsWith("55AA0290")) {
                // 读取历史温度结束命令
                if (mCmdList.get(0).startsWith("AA550290")) {
                    onHistoryTemperatures(deviceType, mHistoryTemperatures);

                    mCmdList.remove(0);
                    execNextCmd();
                }
            } else {
                Log.i("BLELog", "outside : onCmdResp" + resp);
            }
        }
    }

    private void analyzeHistoryTemperatures(String value) {
        // Five one-byte hex fields follow the prefix: year offset from 2000, month, day, hour and
        // minute; e.g. a minute field "1E" gives 30.
        int year = Integer.parseInt(value.substring(8, 10), 16);
        int month = Integer.parseInt(value.substring(10, 12), 16);
        int day = Integer.parseInt(value.substring(12, 14), 16);
        int hour = Integer.parseInt(value.substring(14, 16), 16);
        int minute = Integer.parseInt(value.substring(16, 18), 16);
        Calendar c = Calendar.getInstance();
        c.set(year + 2000, month - 1, day, hour, minute);
        Log.i("BLELog:", "analyzeHistoryTemperatures" + value);

    }

    @Override
    public void onRealTimeDataReceived(DeviceType deviceType, byte[] data) {
        if (data != null && data.length > 0) {
            String rt = ByteUtils.bytes2HexString(data);
            // The four hex chars after the 8-char prefix are hundredths: "0E74" is 3700, which
            // gives 37.0.
            double t = Integer.parseInt(rt.substring(8, 12), 16) / 100.;
            if (t < 50.0) {
                temperature = "" + t;
            } else {
                temperature = "-1";
            }
            Log.d("BLELog:TempService", "Temperature = " + t);
        } else {
            Log.d("BLELog:TempService", "Null data or data.length <=0 for realtime data" + (data == null ? "null" : String.valueOf(data.length)));
        }
    }

    public String getTemperature() {
        return this.temperature;
    }

    public boolean isActive(String address) {
        return this.address == null ? false : this.address.equals(address);
    }

    /**
     * connectDevice puts every address into the set, including the current one, so the first check
     * only avoids taking the lock.
     */
    public boolean isOrWasActive(String address) {
        boolean used = false;
        if(isActive(address)) {
            used = true;
        }
        else {
            synchronized (usedAddresses) {
                used = usedAddresses.contains(address);
            }
        }

        return used;
    }

}
