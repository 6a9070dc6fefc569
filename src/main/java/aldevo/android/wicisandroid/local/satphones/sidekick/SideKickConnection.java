/*
 * Drives a sidekick device over a TCP socket using text AT-style commands and tracks a small dial
 * state machine from its replies. initialize starts one reader thread that connects, opens the
 * latch that connect and disconnect wait on for up to 5 seconds, and then passes each received
 * chunk to onResponsePayload. connectSatellite sends the first command, each "OK" reply advances
 * state and sends the next command, and "ERROR: " drops state back to 0, with the listener told of
 * each step. Disconnecting closes the socket and resets the latch, and the reader then reconnects
 * unless shutDownNow has cleared readerThread.
 */
package aldevo.android.wicisandroid.local.satphones.sidekick;

import com.google.common.io.ByteProcessor;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import trikita.log.Log;

import aldevo.android.wicisandroid.local.satphones.SatPhoneAddresses;

public class SideKickConnection
{

	private static final String TAG = "SideKickConnection";
	public static final int PORT = 6236;
	public static final String ADDRESS = "192.168.8.1";
	/**
	 * Count 1, opened once per successful socket connect; reset() replaces it, so later waiters
	 * block until the next connect.
	 */
	private CountDownLatch initialized = new CountDownLatch(1);
	/**
	 * 0 idle, 2 firewall command sent, 3 dial command sent, 4 connected; getConnectionStatus maps
	 * these to the enum.
	 */
	private int state = 0;
	private int internetStatus;
	/**
	 * Ends the inner read loop; the reader's outer loop then opens a new socket.
	 */
	private boolean abort = false;
	private SideKickConnectionListener listener;
	private String savedPhoneType;
	private boolean firstRun = true;
	private Thread readerThread;
	private Socket socket;


	/**
	 * Static, so these are shared by every instance; disconnectSatellite reads the phone type from
	 * here, not from savedPhoneType.
	 */
	private static boolean currentState;
	private static String currentPhoneType;

	private boolean firewallMode = true;
		
	
	//ATH0\r\n
	private static final String DISCONNECT = "ath0\r\n";
	//AT+SATPHONE=IRIDIUM\r\n
	private static final String CONNECT = "at+satphone=";

	private static final String FIREWALL1 = "at+firewall=\"192.168.8.0/24\",\"194\",\"tcp\" \r\n"; 
	private static final String FIREWALL2 = "at+firewall=\"192.168.10.0/24\",\"194\",\"tcp\" \r\n"; 
	private static final String FIREWALL3 = "at+firewall=\"192.168.8.0/24\",\"80\",\"tcp\" \r\n";
	private static final String FIREWALL4 = "at+firewall=\"192.168.10.0/24\",\"80\",\"tcp\" \r\n"; 
	private static final String FIREWALL5 = "at+firewall=\"192.168.8.0/24\",\"8080\",\"tcp\" \r\n";
	private static final String DISABLEFIREWALL = "at+firewall=\"0.0.0.0/0\",\"0:63000\",\"tcp\" \r\n";

	public SideKickConnection() {
		Log.d("Sidekick Connection initialized");
	}

	public void setCurrentState(boolean state) {
		currentState = state;
	}

	
	public boolean getCurrentState() {
		return currentState;
	}

	public String getCurrentPhoneType() {
		return currentPhoneType;
	}

	public void setCurrentPhoneType(String phoneType) {
		currentPhoneType = phoneType;
	}
	
	public void connectToInternet() {
		// The chosen phone type: the power modes may ask before the first dial has saved one.
		connectSatellite(currentPhoneType);
	}
	
	public void disconnectFromInternet() {
		disconnectSatellite();
	}
	
	/**
	 * Connects the sidekick to the satellite phone. In firewall mode the
	 * firewall is opened first and the dial follows from the OK responses.
	 * 
	 * @param phoneType
	 */
	public void connectSatellite(String phoneType) {
		// Only acts from state 0, so a second call during a dial is ignored; if the 5-second wait
		// fails, state stays 0.
		if (getConnectionStatus() == SidekickConnectionStatus.STATE_DISCONNECTED) {
			if (waitUntilInitialised()) {
				savedPhoneType = phoneType;
				if (firewallMode)
				{
				state = 2;
				send(DISABLEFIREWALL);
				}
				else
				
				{
					state = 3;
					send(CONNECT + savedPhoneType + "\r\n");
				}
			} else
				state = 0;
		}
	}


	public void disconnectSatellite() {
		// Disconnect acts only for an "iridium" phone type, compared without case; for other types
		// this method does nothing.
		if (getCurrentPhoneType().equalsIgnoreCase("iridium")) {
			if (waitUntilInitialised()) {
				if (firewallMode)
				{
					send(DISCONNECT);
				}
				else
				{
					send(DISCONNECT);
				}
			}
			// The state, socket, latch and abort flag are reset whether or not the wait succeeded,
			// and the reader then opens a fresh socket.
			state = 0;
			try {
				if (socket != null) {
				socket.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			reset();
			abort = true;
		}

	}
	

	public void initialize(final Runnable afterInitialize) {

			// Only one reader is started; if one already exists, afterInitialize is not run by
			// this call.
			if (readerThread == null) {
				readerThread = new Thread(new Runnable() {

					@Override
					public void run() {
						// Ends once shutDownNow has cleared readerThread.
						while (readerThread == Thread.currentThread()) {
							abort = false;
							socket = new Socket();


							try {
								socket.connect(
										new InetSocketAddress(InetAddress.getByName(SatPhoneAddresses.host(SatPhoneAddresses.SIDEKICK, ADDRESS)), SatPhoneAddresses.port(SatPhoneAddresses.SIDEKICK, PORT)), 1000);
							} catch (IOException e) {
								Log.e("SideKickConnection",
										"Failed to connect to  sidekick device");
								// turn off as with no connection we can't be on
								reset();
								readerThread = null;
								// The next initialize starts a new reader, whose first connect runs its
								// afterInitialize.
								firstRun = true;
								return;
							}
							// Lets callers blocked in waitUntilInitialised send their commands.
							initialized.countDown();
							// Runs only on the first connect of this reader, so a reconnect after
							// a disconnect does not redo the caller's action.
							if (firstRun) {
								afterInitialize.run();
							}
							firstRun = false;
							ResponseProcessor processor = new ResponseProcessor();
							while (!abort) {
								doReceiveMessageLoop(processor);
							}
						}
					}
				});
				readerThread.start();
			}

	}

	public boolean isInitialised() {
		return initialized.getCount() == 0;
	}

	public void setListener(SideKickConnectionListener listener) {
		this.listener = listener;

	}

	public void shutDownNow() {
		// Cleared first, so the reader ends instead of opening a new socket after the disconnect.
		readerThread = null;
		disconnectSatellite();
		reset();
		abort = true;
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public int internetStatus() {
		// For example, state 3 gives STATE_CONNECTING and returns 3, while state 2 gives
		// STATE_DIALING and returns 1.
		if (getConnectionStatus() == SidekickConnectionStatus.STATE_CONNECTED
				|| getConnectionStatus() == SidekickConnectionStatus.STATE_RUNNING)
			internetStatus = 4;
		else if (getConnectionStatus() == SidekickConnectionStatus.STATE_CONNECTING)
			internetStatus = 3;
		else if (getConnectionStatus() == SidekickConnectionStatus.STATE_DIALING)
			internetStatus = 1;
		else
			internetStatus = 0;

		return internetStatus;
	}

	private SidekickConnectionStatus getConnectionStatus() {
		SidekickConnectionStatus ret = SidekickConnectionStatus.STATE_DISCONNECTED;
		switch (state) {
		case 0:
			ret = SidekickConnectionStatus.STATE_DISCONNECTED;
			break;
		case 1:
			ret = SidekickConnectionStatus.STATE_DIALING;
			break;
		case 2:
			ret = SidekickConnectionStatus.STATE_DIALING;
			break;
		case 3:
			ret = SidekickConnectionStatus.STATE_CONNECTING;
			break;
		case 4:
			ret = SidekickConnectionStatus.STATE_CONNECTED;
			break;
		}
		return ret;
	}

	public enum SidekickConnectionStatus {
		STATE_DISCONNECTED, STATE_DIALING, STATE_CONNECTING, STATE_CONNECTED, STATE_RUNNING
	};

	private void reset() {
		initialized = new CountDownLatch(1);
	}

	/**
	 * The processor returns false, so readBytes returns after one chunk. A read at the end of the
	 * stream, or one that fails on a socket not closed here, sets abort, so the reader opens a new
	 * socket.
	 */
	private void doReceiveMessageLoop(ResponseProcessor processor) {

		if (socket == null) {
			sleep(100);
		} else {
			try {
				processor.received = false;
				// Blocks until bytes arrive; the processor returns after a single chunk.
				ByteStreams.readBytes(socket.getInputStream(), processor);
				if (!processor.received) {
					abort = true;
				}

			} catch (IOException e) {
				// A socket closed by disconnect or shutdown already has abort set by that code.
				if (!socket.isClosed()) {
					abort = true;
				}
				sleep(100);
				return;
			}
			sleep(100);
		}

	}

	private void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void send(String s) {
		try {
			OutputStream os = socket.getOutputStream();
			os.write(s.getBytes());
			os.flush();
		} catch (IOException ex) {
			Log.e("SideKickConnection", "Failed to write to stream", ex);
			if (ex!=null){
			if (ex.getCause()!=null){
			// A broken pipe means the peer is gone, so abort makes the reader reconnect.
			if (ex.getCause().getMessage().indexOf("EPIPE")>=0) {
				abort = true;
			}}
			}
		}
	}

	private boolean waitUntilInitialised() {
		boolean ret = false;
		Log.i("SideKickConnection", "Waiting for satellite connection to be initialized");
		try {
			// On timeout the listener gets an error message; an interrupt also returns false, but
			// without a message.
			if (!initialized.await(5, TimeUnit.SECONDS)) {
				if (listener != null) {
					listener.onError("ERROR:Taking too long to initialise connection.(SK)");
				}
			} else {
				ret = true;
			}
		} catch (InterruptedException e) {
			// do nothing
		}
		return ret;
	}

	private void onResponsePayload(String response) {
		if (response != null) {
			Log.i("SideKickConnection", response);
			// Each received chunk is treated as one reply, checked only at its start, so two
			// replies in one read act as one.
			if (response.startsWith("OK")) {
				switch (state) {
				case 1:
					send(DISABLEFIREWALL);
					state++;
					break;
				case 2:
					Log.i("SideKickConnection", "Firewall Settings Complete");
					send(CONNECT + savedPhoneType + "\r\n");
					state++;
					break;
				case 3:
					Log.i("SideKickConnection", "Connected...");
					if (listener != null) {
						// Reported through onError as a status message, not a failure.
						listener.onError("Sidekick:Connected");
					}
					state++;
					break;
				case 4:
					break;
				}
				if (listener != null) {
					listener.onOk();
				}
			} else if (response.startsWith("ERROR: ")) {
				Log.i("SideKickConnection", "ERROR on Sidekick connection: " + response);
				state = 0;
				if (listener != null) {
					listener.onError("Sidekick :" + response);
				}
			} else {
				Log.i("SideKickConnection", "Unexpected response: " + response);
			}
		}
	}
	
	private class ResponseProcessor implements ByteProcessor<String> {
		/** Set by each read that brought bytes; a read at the end of the stream brings none. */
		boolean received;

		@Override
		public boolean processBytes(byte[] buf, int off, int len)
				throws IOException {
			received = true;
			// Decoded with the platform default charset.
			String response = new String(Arrays.copyOfRange(buf, off, len));
			onResponsePayload(response);
			return false;
		}

		@Override
		public String getResult() {

			return null;
		}

	};

}
