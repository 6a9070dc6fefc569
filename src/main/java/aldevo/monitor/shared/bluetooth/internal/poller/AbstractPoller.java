/*
 * Base for pollers: holds a Bluetooth connection handed in through a setter, and makes each
 * subclass apply its own Poller configuration.
 */
package aldevo.monitor.shared.bluetooth.internal.poller;

import aldevo.monitor.shared.bluetooth.BluetoothConnection;
import aldevo.monitor.shared.bluetooth.configuration.Poller;

abstract public class AbstractPoller {
    private BluetoothConnection bluetoothConnection;

    /**
     * Replaces any connection set before; a null argument is stored as given.
     */
    public void setBluetoothConnection(BluetoothConnection bluetoothConnection) {
        this.bluetoothConnection = bluetoothConnection;
    }

    abstract public void configure(Poller configuration);
}
