/*
 * Holds one device's identifiers, its mapper and a set of named pollers, and exposes them through
 * DataDriver. A connection passed to setBluetoothConnection is handed to every poller. UI and
 * short-variable lookups are passed on to the mapper. State and address are plain fields that
 * callers write and read; nothing here changes them on its own.
 */
package aldevo.monitor.shared.bluetooth.internal;

import java.util.Map;

import aldevo.monitor.shared.bluetooth.BluetoothConnection;
import aldevo.monitor.shared.bluetooth.DataDriver;
import aldevo.monitor.shared.bluetooth.internal.mapper.AbstractMapper;
import aldevo.monitor.shared.bluetooth.internal.mapper.UiMapper;
import aldevo.monitor.shared.bluetooth.internal.poller.AbstractPoller;

public class AbstractDataDriver implements DataDriver {
	
	/**
	 * Keyed by name; the caller's map reference is stored as given, so getPoller returns that same
	 * map.
	 */
	private Map<String, AbstractPoller> poller;
	private AbstractMapper mapper;
	private final String deviceId;
	private final short shortDeviceId;
	private String address;
	/**
	 * Starts at 0 until setState is called.
	 */
	private int state;
	
	public AbstractDataDriver(short shortDeviceId, String deviceId, Map<String, AbstractPoller> poller, AbstractMapper mapper) {
		this.poller = poller;
		this.mapper = mapper;
		this.deviceId = deviceId;
		this.shortDeviceId = shortDeviceId;
	}

	@Override
	public void setBluetoothConnection(BluetoothConnection connection) {
		for (AbstractPoller poll : poller.values()) {
			poll.setBluetoothConnection(connection);
		}
	}
	
	@Override
	public AbstractMapper getMapper() {
		return mapper;
	}
	
	@Override
	public Map<String, AbstractPoller> getPoller() {
		return poller;
	}
	
	@Override
	public UiMapper getUiMapper() {
		// Asks the mapper on each call; a LowEnergyMapper builds a new UiMapperImpl every time, so
		// a renderer set on one result is not carried over to the next.
		return getMapper().getUiMapper();
	}

	@Override
	public String getDeviceId() {
		return deviceId;
	}
	
	@Override
	public short getShortDeviceId() {
		return shortDeviceId;
	}

	@Override
	public byte getShortAldevoVariable(String variable) {
		return mapper.getShortAldevoVariable(variable);
	}

	/********************************
	 * state machine for read operation
	 ********************************/
	
	@Override
	public int getState() {
		return state;
	}

	@Override
	public void setState(int state) {
		this.state = state;
	}

	@Override
	public String getAddress() {
		return address;
	}

	@Override
	public void setAddress(String address) {
		this.address = address;
	}
}
