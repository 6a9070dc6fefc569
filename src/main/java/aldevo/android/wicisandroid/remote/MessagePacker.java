/*
 * Serializes a JSON telemetry request into a compact MessagePack body and remembers which
 * per-device values the server already has, so that unchanged values are left out.
 * convertToMessagePackBody writes the token, the tick, optional planned offline/online times and
 * one map per device, with string keys turned into one-byte driver variable ids. The device values
 * it packs wait in inflightData until the caller confirms delivery with onDataSent. onDataSent
 * moves them into previousValues, which later conversions compare against. setToken must be called
 * before the first conversion.
 */
package aldevo.android.wicisandroid.remote;

import com.google.common.base.Objects;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;

import trikita.log.Log;

import aldevo.android.wicisandroid.remote.driver.DriverLoader;
import aldevo.android.wicisandroid.remote.model.TokenResult;
import aldevo.monitor.shared.bluetooth.DataDriver;

@Singleton
public class MessagePacker {
	private static final String TAG = "MessagePacker";

	private final DriverLoader driverLoader;

	/**
	 * Dereferenced on every conversion, so it must be set through setToken before
	 * convertToMessagePackBody runs.
	 */
	private TokenResult token;
	/**
	 * Filtered payload of the latest conversion for each original device id, kept until onDataSent
	 * commits it; a second conversion before that replaces the entry for that device.
	 */
	private Map<String, JSONObject> inflightData = new HashMap<>();
	/**
	 * Last committed value for each short device id and variable id pair. Planned times are stored
	 * under the Integer.MIN_VALUE pair, which no byte-sized variable id can equal.
	 */
	private Map<Key, Object> previousValues = new HashMap<>();


	@Inject
	public MessagePacker(
			final DriverLoader driverLoader) {
		this.driverLoader = driverLoader;
	}


	public void setToken(TokenResult token) {
		this.token = token;
	}

	/**
	 * Body layout is token, tick, then optionally offline and online times, then an array with one
	 * map per device. Any IOException or JSONException yields an empty array instead of a partial
	 * body.
	 */
	public byte[] convertToMessagePackBody(JSONObject request) {
		MessageBufferPacker packer = MessagePack.newDefaultBufferPacker();

		byte[] messagePackBody;
		try {
			packer.packString(this.token.getToken());
			long tick = request.getLong("tick");
			packer.packLong(tick);

			// Writes nothing when the times are absent or when the offline time has not changed
			// since it was last sent.
			possiblyPackPlannedTimes(tick, request, packer);

			JSONArray data = request.getJSONArray("data");
			packer.packArrayHeader(data.length());

			for (int i = 0; i < data.length(); i++) {
				JSONObject device = data.getJSONObject(i);
				String originalDeviceId = device.getString("deviceId");
				// A null driver means the lookup threw and the driver cache was cleared; that
				// device is left out of this body.
				DataDriver driver = loadDriver(originalDeviceId);
				if (driver == null) {
					Log.w("Driver is missing this shouldn't happen after an initial clear");
					continue;
				}

				int deviceId = driver.getShortDeviceId();
				// Removing unchanged values before the map header is written keeps the header
				// count equal to the number of entries actually packed.
				device = removeUnchanged(driver, deviceId, device);
				this.inflightData.put(originalDeviceId, device);

				// The extra entry is the closing device id pair written after the loop.
				packer.packMapHeader(device.length() + 1);

				Iterator<String> keys = device.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					Object value = device.get(key);
					byte shortKey = driver.getShortAldevoVariable(key);

					packer.packByte(shortKey);
					packValue(packer, value);
				}

				// device id entry closes the map
				packer.packByte((byte) -128);
				packer.packShort((short) deviceId);
			}

			packer.close();

			messagePackBody = packer.toByteArray();
		} catch (IOException ex) {
			Log.e(TAG, "convertToMessagePackBody: failed :/", ex);
			messagePackBody = new byte[0];
		} catch (JSONException e) {
			Log.e(TAG, "convertToMessagePackBody: failed :/", e);
			messagePackBody = new byte[0];
		}

		return messagePackBody;
	}

	private DataDriver loadDriver(String originalDeviceId) {
		DataDriver driver;
		try {
			driver = this.driverLoader.getCachedDriverByDeviceId(originalDeviceId);
		} catch (Throwable ex) {
			this.driverLoader.clearCache();
			driver = null;
		}
		return driver;
	}

	private void possiblyPackPlannedTimes(long tick, JSONObject request, MessageBufferPacker packer) throws IOException, JSONException {
		if (request.has("planned_offline") || request.has("planned_online")) {
			// drop millisecond precision
			long offline = request.getLong("planned_offline");
			long online = request.getLong("planned_online");
			// Truncates to whole seconds, e.g. 1,234,567 becomes 1,234,000.
			online -= online % 1000;
			offline -= offline % 1000;
			if (online != offline) {// skip times that are the same
				// Only the offline time is compared with the stored value, so a change in the
				// online time alone is not sent.
				if (dataHasChanged(Integer.MIN_VALUE, Integer.MIN_VALUE, offline)) {
					packer.packLong(offline);
					packer.packLong(online);
					// Recorded right away, unlike device values, which wait for onDataSent.
					previousValues.put(new Key(Integer.MIN_VALUE, Integer.MIN_VALUE), offline);
				}
			}
		}
	}

	/**
	 * Two nulls count as unchanged; otherwise Guava's null-safe equality decides, so a value whose
	 * key was never recorded (null) against 5 counts as changed.
	 */
	private boolean dataHasChanged(int deviceId, int variableId, Object value) {
		Object previousValue = previousValues.get(new Key(deviceId, variableId));
		boolean ret;
		if (previousValue == null && value == null) {
			ret = false;
		} else {
			ret = !Objects.equal(value, previousValue);
			if (ret) {
				Log.i("Sending variable: " + variableId + " because it has changed to: " + value);
			} else {
				Log.i("Removing variable: " + variableId + " because it hasn't changed values was: " + previousValue + " Now: " + value);
			}
		}
		return ret;
	}

	/**
	 * Keeps only keys whose values differ from the committed ones. "mac" and "deviceId" are always
	 * dropped, so they never reach the packed map.
	 */
	private JSONObject removeUnchanged(DataDriver driver, int deviceId, JSONObject deviceData) throws JSONException {
		Iterator<String> keys = deviceData.keys();
		List<String> wantedKeys = new ArrayList<>();
		while (keys.hasNext()) {
			String key = keys.next();
			if (!"mac".equals(key) && !"deviceId".equals(key)) {
				byte variableId = driver.getShortAldevoVariable(key);
				Object val = deviceData.get(key);

				if (dataHasChanged(deviceId, variableId, val)) {
					wantedKeys.add(key);
				}
			}
		}

		// JSONObject's copy constructor takes just the listed keys from deviceData.
		JSONObject ret = new JSONObject(deviceData, wantedKeys.toArray(new String[wantedKeys.size()]));
		Log.i("Sending device data: " + ret.toString(2));
		return ret;
	}

	/**
	 * Must be called only after the body from the last conversion was delivered; it commits that
	 * payload as the server's known state and empties inflightData.
	 */
	public void onDataSent() {
		for (Map.Entry<String, JSONObject> entry : inflightData.entrySet()) {
			try {
				recordPreviousValues(entry.getKey(), entry.getValue());
			} catch (JSONException e) {
				Log.e(TAG, e);
			}
		}
		this.inflightData.clear();
	}

	private void recordPreviousValues(String deviceId, JSONObject data) throws JSONException {
		DataDriver driver = loadDriver(deviceId);
		if (driver == null) {
			Log.w("Driver is missing this shouldn't happen after an initial clear");
		} else {
			Iterator<String> keys = data.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				if (!"mac".equals(key) && !"deviceId".equals(key)) {
					byte variableId = driver.getShortAldevoVariable(key);
					Object val = data.get(key);
					// Stored under the driver's short id, the same key that dataHasChanged looks
					// up during the next conversion.
					previousValues.put(new Key(driver.getShortDeviceId(), variableId), val);
				}
			}
		}
	}


	/**
	 * Whole numbers use the narrowest fitting type: 100 goes as a byte, 200 as a short, 70,000 as
	 * an int, and 5,000,000,000 as a long.
	 */
	private void packValue(MessageBufferPacker packer, Object value) throws IOException {
		if (value instanceof Long || value instanceof Integer) {
			long val = ((Number) value).longValue();

			if (val <= Byte.MAX_VALUE && val >= Byte.MIN_VALUE) {
				packer.packByte((((Number) value).byteValue()));
			} else if (val <= Short.MAX_VALUE && val >= Short.MIN_VALUE) {
				packer.packShort(((Number) value).shortValue());
			} else if (val <= Integer.MAX_VALUE && val >= Integer.MIN_VALUE) {
				packer.packInt(((Number) value).intValue());
			} else {
				packer.packLong(val);
			}
		} else if (value instanceof Double || value instanceof Float) {
			// Doubles are narrowed to 32-bit floats, so precision beyond a float is lost.
			packer.packFloat(((Number) value).floatValue());
		} else if (value instanceof String) {
			packer.packString((String) value);
		} else if (value instanceof Boolean) {
			packer.packBoolean((Boolean) value);
		} else {
			// Every key the map header counts gets a value, so the stream stays readable.
			packer.packNil();
		}
	}

	/**
	 * Map key made of a device id and a variable id; equality and hashCode use both fields.
	 */
	private class Key {
		private final int deviceId;
		private final int variableId;

		public Key(int deviceId, int variableId) {

			this.deviceId = deviceId;
			this.variableId = variableId;
		}

		@Override
		public boolean equals(final Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			final Key key = (Key) o;

			if (deviceId != key.deviceId) return false;
			if (variableId != key.variableId) return false;

			return true;
		}

		@Override
		public int hashCode() {
			int result = deviceId;
			result = 31 * result + variableId;
			return result;
		}

		public int getDeviceId() {
			return deviceId;
		}

		public int getVariableId() {
			return variableId;
		}
	}
}
