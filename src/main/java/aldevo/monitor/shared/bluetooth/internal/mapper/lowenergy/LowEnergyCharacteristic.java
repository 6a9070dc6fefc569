/*
 * Decodes a characteristic's value starting at byte offset from, as a signed or unsigned integer
 * of one, two or four bytes, a float or a string; hasValue tells whether any value exists.
 */
package aldevo.monitor.shared.bluetooth.internal.mapper.lowenergy;

/**
 * Read access to the value of a low energy characteristic.
 *
 */
public interface LowEnergyCharacteristic {
	int getFourByteSignedIntValue(int from);
	int getFourByteUnsignedIntValue(int from);
	int getTwoByteSignedIntValue(int from);
	int getTwoByteUnsignedIntValue(int from);
	int getOneByteSignedIntValue(int from);
	int getOneByteUnsignedIntValue(int from);
	float getSignedFloat(int from);
	float getUnsignedFloat(int from);
	String getStringValue(int from);
	boolean hasValue();
}
