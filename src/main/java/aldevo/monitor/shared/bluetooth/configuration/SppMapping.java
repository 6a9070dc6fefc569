package aldevo.monitor.shared.bluetooth.configuration;

import java.util.List;

/**
 * A variable of a serial (SPP) device; its values are read by the device's own driver code.
 */
public class SppMapping {
    public String aldevoVariable;
    public byte aldevoShortVariable;
    public UiVariable ui;
    public List<ErrorCodeMapping> errorCodes;
}
