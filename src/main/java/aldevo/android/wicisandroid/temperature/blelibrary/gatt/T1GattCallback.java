/*
 * Handles the GATT callbacks for a T1 temperature device and passes the results to the base
 * callback. After a successful connect it requests service discovery. A background task then
 * enables notifications on CD01 of the matching service, retrying until onDescriptorWrite confirms
 * a descriptor write. Each confirmed write for CD01, CD02 and CD03 enables the next
 * characteristic, and the one for CD04 ends in onInitialized. Notifications from CD04 go to
 * onRealtimeDataReceived and are broadcast as an Intent, those from other characteristics go to
 * onCmdResponse, and the static sendCmd writes commands to the CD20 characteristic.
 */
package aldevo.android.wicisandroid.temperature.blelibrary.gatt;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import com.google.inject.Inject;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import trikita.log.Log;

import aldevo.android.wicisandroid.TemperatureService;
import aldevo.android.wicisandroid.AldevoApplication;
import aldevo.android.wicisandroid.temperature.blelibrary.base.BaseGattCallback;
import aldevo.android.wicisandroid.temperature.blelibrary.base.DeviceType;
import aldevo.android.wicisandroid.temperature.blelibrary.base.GattListener;
import aldevo.android.wicisandroid.temperature.blelibrary.utils.ByteUtils;

public class T1GattCallback extends BaseGattCallback {
    /**
     * Written by onDescriptorWrite and polled by the background task started in
     * onServicesDiscovered, which run on different threads; volatile makes the polling loop see
     * the update.
     */
    private volatile boolean gotWrite=false;
	/**
	 * Matched case-insensitively against discovered service UUIDs in onServicesDiscovered, and
	 * looked up as an exact UUID in sendCmd.
	 */
	public final static String UUID_SERVICE="ba11f08c-5f14-0b0d-10d0-ff434d4d4544";
	public final static String UUID_CHARACTERISTIC_CD01="0000cd01-0000-1000-8000-00805f9b34fb";
	public final static String UUID_CHARACTERISTIC_CD02="0000cd02-0000-1000-8000-00805f9b34fb";
	public final static String UUID_CHARACTERISTIC_CD03="0000cd03-0000-1000-8000-00805f9b34fb";
	public final static String UUID_CHARACTERISTIC_CD04="0000cd04-0000-1000-8000-00805f9b34fb";
	/**
	 * Characteristic that sendCmd writes command bytes to; it is never subscribed for
	 * notifications here.
	 */
	public final static String UUID_CHARACTERISTIC_WRITE="0000cd20-0000-1000-8000-00805f9b34fb";

	public T1GattCallback(GattListener gattListener) {
		super(gattListener);
	}
	
	@Override
	protected DeviceType getDeviceType() {
		return DeviceType.T1;
	}
	
	@Override
	@SuppressLint("NewApi")
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		// Any failing status, whatever newState says, is handled as a lost link: base state is
		// cleared with onDisconnected and a reconnect to the same device is requested.
		if (status != BluetoothGatt.GATT_SUCCESS) {
			Log.d("BLELog","T1Gatt1 - Error connecting via bluetooth"+status);
			onDisconnected();
			reconnect(gatt.getDevice());
		} else {
			switch (newState) {
			case BluetoothProfile.STATE_DISCONNECTED: {
				Log.d("BLELog","T1Gatt6");
				onDisconnected();
			}
				break;
			case BluetoothProfile.STATE_CONNECTED: {
				Log.d("BLELog","T1Gatt2 - Bluetooth Connected!");
				// discoverServices only starts discovery and its result arrives in
				// onServicesDiscovered; false means discovery could not be started, which is
				// reported through onError.
				if (gatt.discoverServices()) {
					Log.d("BLELog","T1Gatt3");
				} else {
					Log.d("BLELog","T1Gatt4");
					onError("T1Gatt5");
				}
			}
				break;

			default:
				break;
			}
		}
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		// Cleared before the task starts, so an acknowledgement from an earlier discovery cannot
		// end the new retry loop at once.
		gotWrite=false;
		if (status != BluetoothGatt.GATT_SUCCESS) {
			Log.d("BLELog","status="+status);
			onError("status="+status);
		} else {
			// The loop can sleep for several seconds, so it runs off the callback thread; blocking
			// the callback thread would hold back the very onDescriptorWrite it waits for.
			AsyncTask.execute(new Runnable() {
				@Override
				public void run() {
					// Starting at 5 with the retries>=0 check allows up to 6 passes, each waiting
					// up to a second for the write's acknowledgement. The loop stops early once
					// gotWrite is true.
					int retries=5;
					// Each pass scans the services again and asks only for CD01; CD02 to CD04 are
					// enabled later from onDescriptorWrite.
					do {
						List<BluetoothGattService> servicesList = gatt.getServices();	
						boolean isFound=false;
						for (BluetoothGattService service : servicesList) {
							// Both strings are full lowercase UUIDs of equal length, so startsWith
							// here acts as a case-insensitive equality test.
							String uuid = service.getUuid().toString().toLowerCase(Locale.getDefault());
							if (uuid.startsWith(UUID_SERVICE.toLowerCase(Locale.getDefault()))) {
								isFound=true;
								BluetoothGattCharacteristic cd01 = service.getCharacteristic(UUID.fromString(UUID_CHARACTERISTIC_CD01));
								if(setCharacteristicNotification(gatt,cd01, true)){
									Log.d("BLELog","T1Gatt8 - CD01 Set Characteristic succeeded");
								}else{
									Log.d("BLELog","T1Gatt9 - CD01 Set Characteristic failed");
									onError("T1Gatt10");
								}
							}
						}
						// With no matching service nothing can trigger onDescriptorWrite, so
						// gotWrite stays false and this error is raised on every pass.
						if(!isFound) {
							onError("T1Gatt12");
						}
						try {
							// 20 waits of 50 ms give up to one second per pass, ending early as
							// soon as gotWrite turns true.
							for (int wait = 0; wait < 20 && !gotWrite; wait++) {
								Thread.sleep(50);
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						retries--;
					}while (!gotWrite && retries>=0);
					if (!gotWrite) {
						Log.d("BLELog", "Failed to get response for writing CD01!");
					}
				}
			});
		}
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status){
		// Set before the status check, so even a failed descriptor write stops the retry loop in
		// onServicesDiscovered.
		gotWrite=true;
		if (status != BluetoothGatt.GATT_SUCCESS) {
			Log.d("BLELog", "Error on onDescriptor Write status=" + status);
			onError("Error on onDescriptor Write status=" + status);
		}
		Log.d("BLELog", "Check Responses from CD0x write");

		BluetoothGattService service = descriptor.getCharacteristic().getService();

		// Dispatches on the characteristic whose descriptor was written: CD01 leads to CD02, CD02
		// to CD03, CD03 to CD04, and CD04 to initialization; other characteristics fall through
		// with no action.
		if (descriptor.getCharacteristic().getUuid().equals(UUID.fromString(UUID_CHARACTERISTIC_CD01))) {
			Log.d("BLELog", "Response was from CD01 write");
			BluetoothGattCharacteristic cd02 = service.getCharacteristic(UUID.fromString(UUID_CHARACTERISTIC_CD02));
			if (setCharacteristicNotification(gatt, cd02, true)) {
				Log.d("BLELog", "CD02 setCharacteristic succeeded");
			} else {
				Log.d("BLELog", "CD02 setCharacteristic failed");
				onError("CD02 setCharacteristic failed");
			}

		} else if (descriptor.getCharacteristic().getUuid().equals(UUID.fromString(UUID_CHARACTERISTIC_CD02))) {
			Log.d("BLELog", "Response was from CD02 write");
			BluetoothGattCharacteristic cd03 = service.getCharacteristic(UUID.fromString(UUID_CHARACTERISTIC_CD03));
			if (setCharacteristicNotification(gatt, cd03, true)) {
				Log.d("BLELog", "CD03 setCharacteristic succeeded");
			} else {
				Log.d("BLELog", "CD03 setCharacteristic failed");
				onError("CD03 setCharacteristic failed");
			}

		} else if (descriptor.getCharacteristic().getUuid().equals(UUID.fromString(UUID_CHARACTERISTIC_CD03))) {
			Log.d("BLELog", "Response was from CD03 write");
			BluetoothGattCharacteristic cd04 = service.getCharacteristic(UUID.fromString(UUID_CHARACTERISTIC_CD04));
			if (setCharacteristicNotification(gatt, cd04, true)) {
				Log.d("BLELog", "CD04 setCharacteristic succeeded");
			} else {
				Log.d("BLELog", "CD04 setCharacteristic failed");
				onError("CD04 setCharacteristic failed");
			}

		} else if (descriptor.getCharacteristic().getUuid().equals( UUID.fromString(UUID_CHARACTERISTIC_CD04))) {
			Log.d("BLELog", "Response was from CD04 write");
			// The release string shown to users, such as "8.1.0", not the numeric API level.
			final String mySDKVer = getSdkVersion();
			// major version is the part before the first dot
			final String majorVersion = mySDKVer.split("\\.")[0];
			// For a release of "8.1.0", majorVersion is "8" and majorVersionNumber is 8. If the
			// text before the first dot is not a number, parseInt throws.
			final int majorVersionNumber = Integer.parseInt(majorVersion);
			Log.d("BLELog", "System Release is:" + mySDKVer);
			// Only on releases with major version 5 or higher, abortReliableWrite is called and
			// the thread pauses one second before initialization is reported.
			if (majorVersionNumber >= 5) {
				gatt.abortReliableWrite(gatt.getDevice());
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Also reached when the CD04 descriptor write failed, because a failing status above
			// only raises onError and does not return.
			onInitialized();
		}
	}


	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		if (status != BluetoothGatt.GATT_SUCCESS) {
			Log.d("BLELog", "Gatt write Error:" + status);
			onError("Error" + status);
		} else
			Log.d("BLELog", "write");
	}

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic) {

        byte[] data = characteristic.getValue();
        // Null or empty values are ignored, so neither listener callback nor broadcast fires for
        // them.
        if (data != null && data.length > 0) {
            String characteristicString = ByteUtils.bytes2HexString(data);
            Log.d("BLELog", "characteristic Changed for : " + characteristicString);

            // CD04 notifications carry realtime readings; every other notifying characteristic is
            // treated as a response to a command sent with sendCmd.
            if (characteristic.getUuid().equals(UUID.fromString(T1GattCallback.UUID_CHARACTERISTIC_CD04))) {
                onRealtimeDataReceived(data);
                broadcastUpdate(T1GattCallback.ACTION_DATA_AVAILABLE, characteristic);
            } else {
                onCmdResponse(data);
            }
        }
    }

    /**
     * Intent action and extra names; of these, only ACTION_DATA_AVAILABLE and EXTRA_DATA are used
     * in this class, by broadcastUpdate.
     */
    public final static String ACTION_GATT_CONNECTED           = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED        = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE           = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA                      = "com.example.bluetooth.le.EXTRA_DATA";

    @Inject
	TemperatureService temperatureService;
	
	/**
	 * Converts the command text with ByteUtils.cmdString2Bytes and writes it to CD20. Returns
	 * false when the service is absent or the write could not be started; true only means the
	 * write was queued, and its outcome arrives in onCharacteristicWrite.
	 */
	public static boolean sendCmd(BluetoothGatt gatt, String cmdString) {
		byte[] cmdByte = ByteUtils.cmdString2Bytes(cmdString, true);
		boolean isSuccess = false;
		BluetoothGattCharacteristic writeCharacter = null;
		BluetoothGattService service = gatt.getService(UUID.fromString(UUID_SERVICE));
		if (service != null) {
			writeCharacter = service.getCharacteristic(UUID.fromString(UUID_CHARACTERISTIC_WRITE));
			writeCharacter.setValue(cmdByte);
			isSuccess = gatt.writeCharacteristic(writeCharacter);
			Log.d("BLELog", "send command" + cmdString);
		}
		return isSuccess;
	}


	private void broadcastUpdate(String action, BluetoothGattCharacteristic characteristic) {
		final Intent intent = new Intent(action);

		// Writes the data as text followed by its HEX form.
		final byte[] data = characteristic.getValue();
		if (data != null && data.length > 0) {
			// Each byte becomes two uppercase hex digits and a space, so the bytes 0x0A and 0xFF
			// give "0A FF ".
			final StringBuilder stringBuilder = new StringBuilder(data.length);
			for (byte byteChar : data)
				stringBuilder.append(String.format("%02X ", byteChar));
			// new String(data) decodes the raw bytes with the platform default charset, so the
			// text part holds readable text only when the device sends text.
			intent.putExtra(EXTRA_DATA, new String (data) + "\n" + stringBuilder.toString());
		}

		// Sent through the application context, so it works without any activity in the
		// foreground.
		AldevoApplication.getContext().sendBroadcast(intent);
	}

    public static String getSdkVersion()
    {
        return Build.VERSION.RELEASE;
    }
	
}
