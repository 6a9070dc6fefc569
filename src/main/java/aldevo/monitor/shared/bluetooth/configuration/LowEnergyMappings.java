/*
 * Holds one group's mappings in file order, initialised empty for direct adding.
 */
package aldevo.monitor.shared.bluetooth.configuration;

import java.util.ArrayList;
import java.util.List;

public class LowEnergyMappings {
    public List<LowEnergyMapping> mappings = new ArrayList<LowEnergyMapping>();
}
