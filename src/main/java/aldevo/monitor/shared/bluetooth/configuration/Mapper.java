package aldevo.monitor.shared.bluetooth.configuration;

import java.util.Collection;

/**
 * The mapper node of a driver file. One of the mapping groups is set; it picks the mapper class.
 */
public class Mapper {
    public Collection<UiWidget> widgets;
    public LowEnergyMappings lowEnergyMappings;
    public SppMappings sppMappings;
    public StringMappings stringMappings;
    public ByteArrayMappings byteArrayMappings;
}
