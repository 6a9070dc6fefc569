/*
 * Reads a low energy device through the configured lowEnergyMappings. setupFrom registers a watch
 * for each distinct service and characteristic pair. mapFrom fetches each mapping's
 * characteristic, decodes it by the mapping's type name and offset, and applies error-code
 * substitutions to the integer types. getUiMapper and getShortAldevoVariable derive the UI routing
 * and a tag's short byte id from the same mappings.
 */
package aldevo.monitor.shared.bluetooth.internal.mapper.lowenergy;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import aldevo.monitor.shared.bluetooth.configuration.ErrorCodeMapping;
import aldevo.monitor.shared.bluetooth.configuration.LowEnergyMapping;
import aldevo.monitor.shared.bluetooth.configuration.LowEnergyMappings;
import aldevo.monitor.shared.bluetooth.configuration.UiVariable;
import aldevo.monitor.shared.bluetooth.internal.mapper.AbstractMapper;
import aldevo.monitor.shared.bluetooth.internal.mapper.UiMapper;
import aldevo.monitor.shared.bluetooth.internal.mapper.UiMapperImpl;

public class LowEnergyMapper extends AbstractMapper {
	
	private static Logger log = Logger.getLogger(LowEnergyMapper.class.getName());

	@Override
	public Map<String, Object> mapFrom(Object data) {
		assert data instanceof LowEnergyDevice;
		LowEnergyDevice device = (LowEnergyDevice) data;
		
		Map<String, Object> ret = new HashMap<String, Object>();
		// Every mapping yields an entry, even without a value; a repeated aldevoVariable keeps the
		// last mapping's result.
		for(LowEnergyMapping mapping : mapping().mappings) {
	    	LowEnergyCharacteristic characteristic = device.getCharacteristic(mapping.service, mapping.characteristic);
	    	Object result = parse(mapping, characteristic);
	    	ret.put(mapping.aldevoVariable, result);
    	}
		log.info("Found data for tags: " + ret.toString());
		return ret;
	}

	/**
	 * Registers a watch once for each distinct service / characteristic pair.
	 */
	@Override
	public void setupFrom(Object data) {
		assert data instanceof LowEnergyDevice;
		LowEnergyDevice device = (LowEnergyDevice) data;
		Set<String> ids = new HashSet<>();
		for(LowEnergyMapping mapping : mapping().mappings) {
			// The pair is joined into one key so that several mappings reading different offsets
			// of the same characteristic cause only one watch call.
			String id = mapping.service + "___" + mapping.characteristic;
			if(!ids.contains(id)) {
				device.watch(mapping.service, mapping.characteristic);
				ids.add(id);
			}
		}
	}

	@Override
	public UiMapper getUiMapper() {
		Map<String, UiVariable> tagToAndroidUi = new HashMap<String, UiVariable>();
		for(LowEnergyMapping mapping : mapping().mappings) {	
			// Mappings without a ui entry are left out, so UiMapperImpl ignores their tags; a
			// fresh UiMapperImpl is built on every call.
			if(mapping.ui != null) 
				tagToAndroidUi.put(mapping.aldevoVariable, mapping.ui);
    	}
		return new UiMapperImpl(configuration().widgets, tagToAndroidUi);
	}

	@Override
	public byte getShortAldevoVariable(String variable) {
		// Linear search in which the first mapping with a matching tag wins; with no match the
		// exception reaches the caller, for example AbstractDataDriver.getShortAldevoVariable.
		for(LowEnergyMapping mapping : mapping().mappings) {
			if(mapping.aldevoVariable.equals(variable)) 
				return mapping.shortAldevoVariable;
    	}
		throw new UnsupportedOperationException("Unable to find a short variable id for variable: " + variable + " Update the xml driver on the server!");
	}
	
	private Object parse(LowEnergyMapping mapping,
			LowEnergyCharacteristic characteristic) {
		Object value;
		// A characteristic without a value yields Integer -1 before any type is checked, so error
		// codes are not applied to it.
		if (!characteristic.hasValue()) {
			value = -1;
		} else if ("UINT8".equals(mapping.type)) {
			int ret = characteristic.getOneByteUnsignedIntValue(mapping.from);
			value = errorCodeCheck(ret, mapping);
		} else if ("TWO_BYTE_UINT8_LSB_LAST".equals(mapping.type)) {
			// The first byte is the high byte: bytes 1 and 44 give 256 * 1 + 44 = 300.
			int ret = 256 *characteristic.getOneByteUnsignedIntValue(mapping.from) + characteristic.getOneByteUnsignedIntValue(mapping.from+1);
			value = errorCodeCheck(ret, mapping);
		} else if ("TWO_BYTE_LAST_BYTE_DECIMAL_DIV_BY_FOUR".equals(mapping.type)) {
			int first = characteristic.getOneByteUnsignedIntValue(mapping.from);
			int second = characteristic.getOneByteUnsignedIntValue(mapping.from+1);
			// Yields a Double, with the second byte adding second / 40: first 36 and second 20
			// give 36 + 0.5 = 36.5. No error-code check is applied.
			value = first + ((second / 4.0) / 10.0);
		} else if ("UINT16".equals(mapping.type)) {
			int ret = characteristic.getTwoByteUnsignedIntValue(mapping.from);
			value = errorCodeCheck(ret, mapping);
		} else if ("UINT32".equals(mapping.type)) {
			int ret = characteristic.getFourByteUnsignedIntValue(mapping.from);
			value = errorCodeCheck(ret, mapping);
		} else if ("SINT32".equals(mapping.type)) {
			int ret = characteristic.getFourByteSignedIntValue(mapping.from);
			value = errorCodeCheck(ret, mapping);
		} else if ("SINT8".equals(mapping.type)) {
			int ret = characteristic.getOneByteSignedIntValue(mapping.from);
			value = errorCodeCheck(ret, mapping);
		} else if ("SINT16".equals(mapping.type)) {
			int ret = characteristic.getTwoByteSignedIntValue(mapping.from);
			value = errorCodeCheck(ret, mapping);
		} else if ("FLOAT".equals(mapping.type)) {
			// Float results, like STRING, skip the error-code check.
			value = characteristic.getUnsignedFloat(mapping.from);
		} else if ("SFLOAT".equals(mapping.type)) {
			value = characteristic.getSignedFloat(mapping.from);
		} else if ("STRING".equals(mapping.type)) {
			value = characteristic.getStringValue(mapping.from);
		} else {
			// unknown type, misconfigured
			value =  -999;
		}
		// The map values therefore mix Integer, Double, Float and String, so callers must not
		// assume a single type.
		return value;
	}

	private int errorCodeCheck(int ret, LowEnergyMapping mapping) {
		// Substitutions run in list order against the current value, so they chain: with 255 to -1
		// followed by -1 to 0, a raw 255 ends as 0. Null errorCodes leave the value unchanged.
		if(mapping.errorCodes!=null)
			for(ErrorCodeMapping error : mapping.errorCodes) 
				if(ret==error.fromInt)
					ret = error.toInt;
		return ret;
	}
	
	private LowEnergyMappings mapping() {
		// The assert runs only with assertions enabled; without it, a missing section returns null
		// and the callers' .mappings access throws NullPointerException.
		assert configuration().lowEnergyMappings != null;
		return configuration().lowEnergyMappings;
	}

}
