/*
 * Filled from a stringMappings mapping element's attributes through the factory's bind.
 */
package aldevo.monitor.shared.bluetooth.configuration;

public class StringMapping {
    /**
     * A regular expression.
     */
    public String valueSplitter;
    public String aldevoVariable;
}
