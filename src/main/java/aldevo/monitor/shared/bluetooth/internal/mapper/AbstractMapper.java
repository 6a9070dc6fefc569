package aldevo.monitor.shared.bluetooth.internal.mapper;

import java.util.Map;

import aldevo.monitor.shared.bluetooth.configuration.Mapper;

public abstract class AbstractMapper {

	/**
	 * Null until configure is called. Subclasses read their mappings from it, so configure must
	 * run before any mapping call.
	 */
	private Mapper configuration;

	/**
	 * Sets the configuration - which is simply the xml node that belongs to this mapper
	 * @param mapper
	 */
	public void configure(Mapper mapper) {
		this.configuration = mapper;
	}
	
	public Mapper configuration() {
		return configuration;
	}
	
	/**
	 * Setup based on the incoming data.
	 * @param data
	 */
	public abstract void setupFrom(Object data);
	
	/**
	 * Map the incoming data to real tag values
	 * @param data
	 */
	public abstract Map<String, Object> mapFrom(Object data);
	
	/**
	 * Provides the ui mapper with a config
	 */
	public abstract UiMapper getUiMapper();

	/**
	 * Returns the short variable id that belongs to a variable from the aldevo driver config or drops an exception if unknown.
	 * @param variable
	 * @throws UnsupportedOperationException if no short id for given variable id is found
	 */
	public abstract byte getShortAldevoVariable(String variable);
}
