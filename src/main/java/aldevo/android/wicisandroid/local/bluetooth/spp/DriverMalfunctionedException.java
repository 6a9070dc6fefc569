/*
 * Unchecked exception the drivers throw when setup or a device check fails, built from a cause or
 * a message.
 */
package aldevo.android.wicisandroid.local.bluetooth.spp;

public class DriverMalfunctionedException extends RuntimeException {

    public DriverMalfunctionedException(Throwable e) {
        super(e);
    }

    public DriverMalfunctionedException(String s) {
        super(s);
    }
}
