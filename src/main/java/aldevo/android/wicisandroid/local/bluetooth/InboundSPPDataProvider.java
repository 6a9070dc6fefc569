/*
 * Listens for one incoming Bluetooth serial connection instead of connecting out. init gets the
 * adapter through the system BluetoothManager, builds a device object for a fixed address and
 * calls onActivate, which starts one AcceptThread. That thread opens an insecure RFCOMM server
 * socket with a service record, waits for a peer, and closes the server socket after the first
 * accepted connection, so its loop ends. startScan does no discovery and only reports completion
 * after 20 s, and the other provider callbacks do nothing.
 */
package aldevo.android.wicisandroid.local.bluetooth;

import android.annotation.TargetApi;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

import aldevo.android.wicisandroid.local.AbstractProvider;
import aldevo.android.wicisandroid.local.ProviderActivationEvent;
import aldevo.android.wicisandroid.local.Providers;
import aldevo.android.wicisandroid.remote.AldevoConnection;

/**
 * Guice makes one instance per injector, so with the null check in onActivate at most one accept
 * thread is started per injector.
 */
@Singleton
public class InboundSPPDataProvider extends AbstractProvider implements BluetoothProvider {

	/**
	 * The standard Serial Port Profile service UUID, published in the service record so SPP
	 * clients can find the listening socket.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	private Handler handler;
	private BluetoothAdapter adaptor;
	private BluetoothDevice device;
	private BluetoothManager bluetoothManager;
	private BluetoothServerSocket serverSocket;
	private AcceptThread acceptThread;

	private final Application application;

	
	
	@Inject
	public InboundSPPDataProvider(
					final EventBus eventBus,
					final Application application) {
		super(eventBus);
		this.application = application;
	}
	
	
	@TargetApi(18)
	@Override
	public void init(final Context context, final AldevoConnection aldevoConn) {
		super.init(context, aldevoConn);
		
		// A Handler created without a Looper argument binds to the calling thread's Looper, so
		// init must run on a thread that has one, such as the main thread; the delayed callback in
		// startScan runs on that thread.
		handler = new Handler();
		bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		adaptor = bluetoothManager.getAdapter();
		
		// getRemoteDevice only builds a BluetoothDevice object for the address; no connection is
		// made here.
		device = adaptor.getRemoteDevice("02:00:00:00:00:01"); 
		
		onActivate();
	}
	
	
	@Override
	public void update() {
	}

	
	@Override
	public Providers provider() {
		return Providers.INBOUND_SPP_BLUETOOTH;
	}

	
	@Override
	protected void onActivate() {
		// The null check stops repeated activation from starting a second thread; the field is
		// never cleared, so a thread that has ended is not restarted.
		if(acceptThread == null) {
			acceptThread = new AcceptThread(true, adaptor, device);
			acceptThread.start();
		}
	}

	
	@Override
	protected void onDeactivate() {
	}

	
	@Override
	public void startScan(final ScanCallback cb) {
		// No discovery is started; the callback just fires 20000 ms (20 s) later on the handler's
		// thread.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				cb.onScanComplete();
			}
		}, 20000);
	}

	
	@Override
	public void stopScan() {
	}

	
	@Override
	public boolean hasDevice(final BluetoothDevice device) {
		// Always false: this provider claims no device.
		return false;
	}

	
	@Override
	public void publishKnownDevices() {
	}

	
	@Override
	public void onDeviceActivation(final ProviderActivationEvent event) {
	}
	
	
	
	/**
	 * Holds the server socket and blocks in accept off the caller's thread, because accept does
	 * not return until a peer connects or the socket is closed.
	 */
	private class AcceptThread extends Thread {
	    private final BluetoothServerSocket mServerSocket;

	    public AcceptThread(final boolean secure, final BluetoothAdapter adapter, final BluetoothDevice device) {
	        BluetoothServerSocket tmp = null;
	        int mPort = -1;

	        if (mPort == -1) {
	            try {
		            // Opens an RFCOMM listener that needs no pairing authentication and registers
		            // a service record named "PWAccessP" under the SPP UUID.
		            tmp = adapter.listenUsingInsecureRfcommWithServiceRecord("PWAccessP", SPP_UUID);		            
		            getPortNr();
	            } catch (IOException e) {
	                // On failure tmp stays null, and the thread ends at once.
	                e.printStackTrace();
	            }
	        } else {
	        	try {
		        	Method method = adapter.getClass().getMethod("listenUsingInsecureRfcommOn", int.class);
					tmp = (BluetoothServerSocket) method.invoke(adapter, mPort);
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
	        }
	        mServerSocket = tmp;
	    }

	    @Override
	    public void run() {
	        setName("AcceptThread");
	        // Nothing to accept on when listening failed in the constructor.
	        if (mServerSocket == null) {
	            return;
	        }
	        
			while (true) {
	            BluetoothSocket socket = null;
	            // Listen for connections
	            try {
					socket = mServerSocket.accept();
				} catch (IOException e) {
					// The server socket is closed (after a connection, below) or broken: no later
					// accept can succeed, so the thread ends.
					return;
				}

	            // Close the server socket once a connection has been made
	            if (socket != null) {
	                // cancel closes the server socket, so the next accept throws IOException and
	                // run returns; one accepted connection is the most this thread handles.
	                cancel();
	            }
	            
	            try {
					// Pause between accept attempts. An interrupt only cuts this pause short.
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	        }
	        
	    }

	    public void cancel() {
	        try {
	            // Closing also wakes a thread blocked in accept, which then gets an IOException.
	            mServerSocket.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	}
	
	
	
	
	/**
	 * Reads the RFCOMM channel by reflection: it takes the private mSocket field from the
	 * serverSocket field's BluetoothServerSocket, then the private mPort field of that
	 * BluetoothSocket, turning accessibility back off after each read.
	 */
	private int getPortNr() {
		int port;
		try {
			Field mSocketField = BluetoothServerSocket.class.getDeclaredField("mSocket");
			mSocketField.setAccessible(true);
			BluetoothSocket sock = (BluetoothSocket) mSocketField.get(serverSocket);
			mSocketField.setAccessible(false);
			Field mPortField = BluetoothSocket.class.getDeclaredField("mPort");
			mPortField.setAccessible(true);
			port = (Integer) mPortField.get(sock);
			mPortField.setAccessible(false);
		} catch (Exception e) {
			// Any failure in the reflection chain, such as a field missing on a given platform
			// version, yields -1.
			return -1;
		}
		
		return port;
	}	
}
