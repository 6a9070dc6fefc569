package aldevo.monitor.shared.bluetooth.internal.mapper.lowenergy;

/**
 * Access to the characteristics of a low energy device.
 *
 */
public interface LowEnergyDevice {
	/**
	 * Must not return null: parse calls hasValue on the result.
	 */
	LowEnergyCharacteristic getCharacteristic(String uuid, String subUuid);
	void watch(String uuid, String subUuid);
}
