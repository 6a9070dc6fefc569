/*
 * Marks a byteArrayMappings group; its presence alone selects ByteArrayMapper.
 */
package aldevo.monitor.shared.bluetooth.configuration;

public class ByteArrayMappings {
}
