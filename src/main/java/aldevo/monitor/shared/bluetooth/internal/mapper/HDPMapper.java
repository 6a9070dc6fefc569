/*
 * Mapper whose setupFrom does nothing and whose getShortAldevoVariable gives 0 for every variable
 * name, so that lookup cannot throw.
 */
package aldevo.monitor.shared.bluetooth.internal.mapper;

import java.util.Map;

public class HDPMapper extends AbstractMapper {

	@Override
	public Map<String, Object> mapFrom(Object data) {
		return null;
	}

	@Override
	public void setupFrom(Object data) {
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
