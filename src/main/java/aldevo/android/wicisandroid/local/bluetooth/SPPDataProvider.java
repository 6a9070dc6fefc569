/*
 * init registers mReceiver for discovery results, gets the adapter and loads the saved BLE device
 * list. It must run before the other methods, which dereference adaptor, mContext and bleDevices.
 * startScan and the receiver grow devices and publish it as BluetoothDevicesAvailableEvents. A
 * ProviderActivationEvent for SPP_BLUETOOTH then calls connectTo, which opens a socket on a new
 * thread and adds a Nonin9560 driver for Nonin devices, or disconnectFrom, which undoes this.
 * update copies each driver's readings into provider data on alternate calls, and each step is
 * reported to the connection log manager.
 */
package aldevo.android.wicisandroid.local.bluetooth;

import android.annotation.TargetApi;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.gson.Gson;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import aldevo.android.wicisandroid.local.AbstractProvider;
import aldevo.android.wicisandroid.local.ProviderActivationEvent;
import aldevo.android.wicisandroid.local.Providers;
import aldevo.android.wicisandroid.local.bluetooth.spp.DriverMalfunctionedException;
import aldevo.android.wicisandroid.local.bluetooth.spp.Nonin9560;
import aldevo.android.wicisandroid.local.bluetooth.spp.SppDriver;
import aldevo.android.wicisandroid.local.bluetooth.support.BluetoothConnectionLogManager;
import aldevo.android.wicisandroid.local.bluetooth.support.BluetoothConnectionPhase;
import aldevo.android.wicisandroid.remote.AldevoConnection;
import aldevo.android.wicisandroid.remote.driver.DriverLoader;
import aldevo.android.wicisandroid.remote.driver.DriverRequest;
import aldevo.monitor.shared.bluetooth.DataDriver;

/**
 * Connects out to bonded or discovered SPP devices and loads a driver for recognised ones.
 * sockets, drivers and devices are shared by the receiver, connection threads and update(), hence
 * the concurrent collections.
 */
@Singleton
public class SPPDataProvider extends AbstractProvider implements BluetoothProvider {

	/**
	 * Turns the saved BLE device entries back into BluetoothDevice objects in retrieveBLEDevices.
	 */
	@Inject
	Gson gson;
	
	/**
	 * Reason text logged with every DATA_AVAILABLE phase in update.
	 */
	private static final String DISPLAYING_DATA = "displaying data";

	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	@Inject
	private Logger log;
	@Inject
	private Application application;
	@Inject
	private BluetoothConnectionLogManager logManager;
	@Inject
	private DriverLoader driverLoader;

	private Handler handler;
	private BluetoothAdapter adaptor;
	private BluetoothManager bluetoothManager;

	/**
	 * Set in init and read by retrieveBLEDevices, so that method cannot run before init.
	 */
	Context mContext;

	/**
	 * Connected sockets keyed by MAC address: connectTo stores each one after connecting, and
	 * disconnectFrom looks it up to close it.
	 */
	private Map<String, BluetoothSocket> sockets = Maps.newConcurrentMap();
	private Set<SppDriver> drivers = Sets.newConcurrentHashSet();
	/**
	 * Copy-on-write, so it can be iterated while the receiver and connection threads add or remove
	 * entries; events always get a fresh ArrayList copy.
	 */
	private List<BluetoothDevice> devices = new CopyOnWriteArrayList<BluetoothDevice>();
	/**
	 * Null until init; devices listed here are kept out of devices by both the receiver and
	 * startScan.
	 */
	private List<BluetoothDevice> bleDevices;
	
	private boolean update = false;

	
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				
				final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				// A device already listed, or one in bleDevices, is ignored; a new one is appended
				// and the whole list is republished, not only the new device.
				if(!devices.contains(device) && !bleDevices.contains(device)) {
					devices.add(device);
					getEventBus().post(new BluetoothDevicesAvailableEvent(
							new ArrayList<BluetoothDevice>(devices), Providers.SPP_BLUETOOTH));
				}
			}
		}
	};

	
	@Inject
	public SPPDataProvider(final EventBus eventBus) {
		super(eventBus);

		// This registration is what delivers ProviderActivationEvents to onDeviceActivation.
		eventBus.register(this);
	}

	
	@TargetApi(18)
	@Override
	public void init(final Context context, final AldevoConnection aldevoCon) {
		super.init(context, aldevoCon);

		// Bound to the calling thread's Looper; the 2 s callback in startScan runs on that thread.
		handler = new Handler();
		mContext = context;

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		context.registerReceiver(mReceiver, filter);

		bluetoothManager = (BluetoothManager) context
				.getSystemService(Context.BLUETOOTH_SERVICE);
		adaptor = bluetoothManager.getAdapter();
		
		// Must come after the mContext assignment, because retrieveBLEDevices reads mContext.
		bleDevices = retrieveBLEDevices();
		
		onActivate();
	}
	

	@Override
	public void startScan(final ScanCallback cb) {
		// Reloaded on each scan, so devices saved as BLE since init are excluded too.
		bleDevices = retrieveBLEDevices();
		
		Set<BluetoothDevice> devices = adaptor.getBondedDevices();
		for (BluetoothDevice device : devices) {
			 // A bonded device is added only if it is new, not in bleDevices, and has a name
			 // without "Nonin3230"; unnamed bonded devices are skipped.
			 if(!this.devices.contains(device) && !bleDevices.contains(device) 
						&& device != null && device.getName() != null && device.getName().indexOf("Nonin3230") < 0) {
				 this.devices.add(device);
			 }
			 // Drops a device listed both here and in bleDevices, for example one found earlier by
			 // discovery and since saved as BLE.
			 if(this.devices.contains(device) && bleDevices.contains(device)) {
				 this.devices.remove(device);
			 }
		}

		// Bonded devices are published before discovery starts, so listeners see them at once;
		// discovered ones follow through mReceiver.
		publishKnownDevices();
		// When the adapter is off, completion is reported at once. Otherwise discovery runs for
		// 2 s, then completion is reported and discovery is cancelled.
		if (!adaptor.isEnabled()) {
			cb.onScanComplete();
		} else {
			log.severe("Scanning...");
			adaptor.startDiscovery();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					cb.onScanComplete();
					adaptor.cancelDiscovery();
				}
			}, 2000);
		}
	}

	
	@Override
	public void stopScan() {
		adaptor.cancelDiscovery();
	}

	
	@Override
	public boolean hasDevice(final BluetoothDevice device) {
		return devices.contains(device);
	}

	
	@Override
	public void publishKnownDevices() {
		getEventBus().post(
				new BluetoothDevicesAvailableEvent(new ArrayList<BluetoothDevice>(
						devices), Providers.SPP_BLUETOOTH));
	}

	
	@Subscribe
	@Override
	public void onDeviceActivation(final ProviderActivationEvent event) {
		// Events for other providers are ignored, as are events that carry no device.
		if (provider() == event.getProvider()) {
			if (event.isOn()) {
				if (event.getDevice() != null) {
					connectTo(event.getDevice(),event.getReason());
				}
			} else {
				if (event.getDevice() != null) {
					disconnectFrom(event.getDevice(), event.getReason());
				}
			}
		}
	}

	
	private void disconnectFrom(final BluetoothDevice device, String reason) {
		// Finds the socket that connectTo stored under this device's address, if any.
		final BluetoothSocket socket = sockets.get(device.getAddress());
		if (null != socket) {
			try {
				socket.close();
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}

		// Only the first matching driver is removed.
		for (final SppDriver driver : drivers) {
			if (!driver.belongsToDevice(device))
				continue;

			try {
				driver.disconnect();
			} catch (final IOException e) {
				e.printStackTrace();
			}
			
			// The concurrent set's iterator does not throw ConcurrentModificationException, so
			// removing during the loop is allowed; break ends the loop right after.
			drivers.remove(driver);
			break;
		}
		
		// The device leaves the known list whether or not a socket or driver was found, then a
		// false DeviceStatusEvent and a DISCONNECTED log entry follow.
		devices.remove(device);
		getEventBus().post(new DeviceStatusEvent(device, false));
		logManager.onDeviceStateChanged(device.getAddress(),
				BluetoothConnectionPhase.DISCONNECTED, reason);
	}

	
	private void connectTo(final BluetoothDevice requestedDevice, final String reason) {
		// Runs on a new thread because connect blocks until the link is up or fails; each request
		// starts its own thread.
		new Thread() {
			@Override
			public void run() {
				logManager.onDeviceStateChanged(requestedDevice.getAddress(),
						BluetoothConnectionPhase.ATTEMPTING_BLUETOOTH_CONNECTION,
						reason);
				try {
					final BluetoothDevice device = adaptor
							.getRemoteDevice(requestedDevice.getAddress());

					BluetoothSocket socket;

					socket = device
							.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
					
					// A failed connect throws IOException, which the handler below turns into
					// disconnectFrom with a connection-failure reason.
					socket.connect();

					// Stored before identification, so a later disconnect can close the socket
					// even when no driver is loaded.
					sockets.put(device.getAddress(), socket);

					logManager
							.onDeviceStateChanged(device.getAddress(),
									BluetoothConnectionPhase.IDENTIFYING_DEVICE,
									reason);

					// Only names containing "Nonin_Medical_Inc" get a driver; other devices stay
					// connected without one, so update adds no data for them. A null name throws
					// NullPointerException, which the RuntimeException handler turns into a
					// disconnect.
					if(device.getName().contains("Nonin_Medical_Inc")) {
						
						DriverRequest request = new DriverRequest();
						request.setDeviceId("nonin9560");
						
						logManager
								.onDeviceStateChanged(device.getAddress(),
										BluetoothConnectionPhase.LOADING_DEVICE_DRIVER,
										"Known device");
						// Asks the driver loader for the driver registered under the id
						// "nonin9560".
						final DataDriver dataDriver = driverLoader
								.get(request);

						final SppDriver driver = new Nonin9560(device, socket,
								dataDriver);
						// The loaded-driver event is posted before the driver joins drivers, so
						// update can only pick the driver up after this.
						getEventBus().post(
								new DeviceDriverLoadedEvent(dataDriver,
										requestedDevice.getAddress()));
						
						drivers.add(driver);
						// A DriverMalfunctionedException or runtime error raised in this block
						// leads to disconnectFrom with its own reason.
						driver.isCorrectDriver();
	
						logManager.onDeviceStateChanged(device.getAddress(),
								BluetoothConnectionPhase.DEVICE_ACTIVE,
								"Passed driver tests");
					} 
				} catch (final IOException e) {
					disconnectFrom(requestedDevice,
							"Failed to connect to bluetooth device");
				} catch (final DriverMalfunctionedException e) {
					disconnectFrom(requestedDevice, "Driver incompatable with device");
				} catch (final RuntimeException e) {
					disconnectFrom(requestedDevice, "General driver error");
				}
			}
		}.start();
	}

	
	@Override
	public void update() {
		// only push driver data on every other update
		update = !update;
		// update starts false, so the first call sets it true and pushes data, the second skips,
		// the third pushes again, and so on.
		if (update) {
			for (final SppDriver driver : drivers) {
				Map<String, String> data = driver.getData();
				// Each key and value of the driver's map becomes one addData call tagged with the
				// driver's device id and MAC address.
				for(Map.Entry<String, String> dataEntry : data.entrySet()) {
					super.addData(driver.getDeviceId(), driver.getMacAddress(),
							dataEntry.getKey(), dataEntry.getValue());
				}
				// Logged once per driver on every pushing call, even when its map is empty.
				logManager.onDeviceStateChanged(driver.getMacAddress(),
						BluetoothConnectionPhase.DATA_AVAILABLE, DISPLAYING_DATA);
			}
		}
	}

	
	@Override
	public Providers provider() {
		return Providers.SPP_BLUETOOTH;
	}

	
	@Override
	protected void onActivate() {
	}

	
	@Override
	protected void onDeactivate() {
	}
	
	
	private List<BluetoothDevice> retrieveBLEDevices() {
		List<BluetoothDevice> deviceList = new ArrayList<BluetoothDevice>();
		
		// Entries are JSON strings under keys "0" to "numdevices-1"; for example, numdevices 2
		// reads "0" and "1". A missing count gives an empty list.
		SharedPreferences preferences = mContext.getSharedPreferences("active_devices", Context.MODE_PRIVATE);
		int numDevices = preferences.getInt("numdevices", 0);
		for(int i = 0; i < numDevices; i++) {
			String json = preferences.getString(Integer.toString(i), "");
			// Each saved JSON string is turned back into a BluetoothDevice with Gson and added in
			// key order.
			BluetoothDevice device = gson.fromJson(json, BluetoothDevice.class);
			deviceList.add(device);
		}
	
		return deviceList;
	}
}
