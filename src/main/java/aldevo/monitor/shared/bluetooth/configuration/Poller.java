package aldevo.monitor.shared.bluetooth.configuration;

/**
 * A poller node of a driver file.
 */
public class Poller {
    public String name;
}
