/*
 * Receives T1 data. T1Ble calls only onRealTimeDataReceived with raw bytes and onCmdResponse with
 * command replies; it does not call the decoded temperature, battery or history callbacks.
 */
package aldevo.android.wicisandroid.temperature.blelibrary.cmd;

import java.util.Map;

import aldevo.android.wicisandroid.temperature.blelibrary.base.DeviceType;

/**
 * Data and command replies of a T1 thermometer.
 */
public interface T1CmdListener {
    void onRealTimeTemperature(DeviceType deviceType, double temperature);

    void onBatteryPercent(DeviceType deviceType, int batteryPercent);

    void onHistoryTemperatures(DeviceType deviceType, Map<String, Map<Integer, Double>> storedTemperatures);

    void onCmdResponse(DeviceType deviceType, byte[] data);

    void onRealTimeDataReceived(DeviceType deviceType, byte[] data);
}
