package aldevo.monitor.shared.bluetooth;

/**
 * The link to a device that a driver's pollers read from and write to.
 */
public interface BluetoothConnection {
}
