package aldevo.monitor.shared.bluetooth.configuration;

import java.util.List;

/**
 * Reads one variable from a GATT characteristic: type at byte offset from.
 */
public class LowEnergyMapping {
    public String service;
    public String characteristic;
    public String aldevoVariable;
    public byte shortAldevoVariable;
    public String type;
    public int from;
    public UiVariable ui;
    public List<ErrorCodeMapping> errorCodes;
}
