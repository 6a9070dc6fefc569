/*
 * Turns a text reading into a one-entry tag map using the configured string mappings.
 */
package aldevo.monitor.shared.bluetooth.internal.mapper;

import java.util.HashMap;
import java.util.Map;

import aldevo.monitor.shared.bluetooth.configuration.StringMapping;
import aldevo.monitor.shared.bluetooth.configuration.StringMappings;

public class StringMapper extends AbstractMapper {

	@Override
	public Map<String, Object> mapFrom(Object data) {
		assert data instanceof String;
		String input = (String)data;
		
		Map<String, Object> ret = new HashMap<String, Object>();
		
		// Only the single-metric layout is handled; otherwise the returned map is empty. The first
		// mapping's valueSplitter is used as a String.split regular expression, and the first
		// piece is stored under its aldevoVariable: splitter ";" on "23.5;C" stores "23.5". Input
		// made only of separators splits to an empty array, and values[0] then throws.
		if (mapping().onlyOneMetric) {
			StringMapping metricMapping = mapping().get(0);
			String[] values = input.split(metricMapping.valueSplitter);
			ret.put(metricMapping.aldevoVariable, values[0]);
		}
		
		return ret;
	}

	@Override
	public void setupFrom(Object data) {
	}
	
	private StringMappings mapping() {
		assert configuration().stringMappings != null;
		return configuration().stringMappings;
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
