package aldevo.monitor.shared.bluetooth.configuration;

/**
 * A device value fromInt that is reported as toInt.
 */
public class ErrorCodeMapping {
    public int fromInt;
    public int toInt;
}
