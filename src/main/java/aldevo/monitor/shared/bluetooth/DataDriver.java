package aldevo.monitor.shared.bluetooth;

import java.util.Map;

import aldevo.monitor.shared.bluetooth.internal.mapper.AbstractMapper;
import aldevo.monitor.shared.bluetooth.internal.mapper.UiMapper;
import aldevo.monitor.shared.bluetooth.internal.poller.AbstractPoller;

/**
 * A device driver loaded from a driver file: its ids, its mapper and its pollers.
 */
public interface DataDriver {
    void setBluetoothConnection(BluetoothConnection connection);

    AbstractMapper getMapper();

    Map<String, AbstractPoller> getPoller();

    UiMapper getUiMapper();

    String getDeviceId();

    short getShortDeviceId();

    byte getShortAldevoVariable(String variable);

    int getState();

    void setState(int state);

    String getAddress();

    void setAddress(String address);
}
