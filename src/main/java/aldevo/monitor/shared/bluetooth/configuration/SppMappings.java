/*
 * Holds serial-device mappings in file order, initialised empty for adding.
 */
package aldevo.monitor.shared.bluetooth.configuration;

import java.util.ArrayList;
import java.util.List;

public class SppMappings {
    public List<SppMapping> mappings = new ArrayList<SppMapping>();
}
