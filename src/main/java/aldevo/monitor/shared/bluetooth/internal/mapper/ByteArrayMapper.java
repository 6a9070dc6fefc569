/*
 * Mapper for byte-array input: mapFrom asserts that its argument is a byte[], which is checked
 * only when assertions are enabled, and getShortAldevoVariable gives 0 for every variable name.
 */
package aldevo.monitor.shared.bluetooth.internal.mapper;

import java.util.Map;

import aldevo.monitor.shared.bluetooth.configuration.ByteArrayMappings;

public class ByteArrayMapper extends AbstractMapper {

	@Override
	public Map<String, Object> mapFrom(Object data) {
		assert data instanceof byte[];
	    return null;
	}

	@Override
	public void setupFrom(Object data) {
	}
	
	private ByteArrayMappings mapping() {
		assert configuration().byteArrayMappings != null;
		return configuration().byteArrayMappings;
	}

	@Override
	public UiMapper getUiMapper() {
		throw new UnsupportedOperationException("fix me");
	}

	@Override
	public byte getShortAldevoVariable(String variable) {
		return 0;
	}
}
