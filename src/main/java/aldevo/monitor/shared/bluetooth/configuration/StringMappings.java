/*
 * The group is itself the mapping list, plus one flag.
 */
package aldevo.monitor.shared.bluetooth.configuration;

import java.util.ArrayList;

public class StringMappings extends ArrayList<StringMapping> {
    public boolean onlyOneMetric;
}
