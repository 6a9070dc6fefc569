/*
 * Keeps a TCP link to a device and exchanges frames bounded by 0x7E that carry AT command text,
 * acknowledgements and keep-alives. initialize starts a reader thread. That thread connects,
 * queues the setup commands and then feeds each read into ResponseProcessor, which splits frames,
 * builds Message objects and dispatches them through onMessage. Outgoing ADATA and keep-alive
 * requests get a retransmission task in tasks until an ACK with the same sequence number arrives;
 * the ACK then runs any follow-up stored in afterTaskComplete. The setup chain ends by releasing
 * the initialized latch, which connectSatellite and disconnectSatellite wait on before sending.
 * Signal, battery and connection values from the device are kept in DeviceState and pushed to the
 * registered listeners.
 */
package aldevo.android.wicisandroid.local.satphones.thuraya;

import com.google.common.base.Strings;
import com.google.common.io.BaseEncoding;
import com.google.common.io.ByteProcessor;
import com.google.common.io.ByteStreams;
import com.google.common.primitives.Bytes;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Singleton;

import trikita.log.Log;

import aldevo.android.wicisandroid.local.satphones.SatPhoneAddresses;
import aldevo.android.wicisandroid.local.satphones.thuraya.ThurayaConnectionListener.ConnectionStatus;
import aldevo.android.wicisandroid.local.satphones.thuraya.ThurayaConnectionListener.Level;
import aldevo.android.wicisandroid.remote.AldevoConnectionV5;

@Singleton
public class ThurayaConnection {


    public static final String THURAYA_CONNECTION = "ThurayaConnection";
    /**
     * Process-wide counter for sequence numbers. The text constructor of Message reads and bumps
     * it, and bumpSequenceNumberIfNecessary bumps it for two keep-alive types. Only reset(true)
     * sets it back to 0.
     */
    private static AtomicInteger sequenceNumber = new AtomicInteger(0);

    /**
     * Builds a Message from a fixed received frame and prints it, running the receive-side parser
     * and CRC check without a socket.
     */
    public static void main(String... args) {

    		Message message = new Message(new byte[] {
    			(byte)0x7e,
    			(byte)0x07,
    			(byte)0x0d,
    			(byte)0x0a,
    			(byte)0x2b,
    			(byte)0x43,
    			(byte)0x52,
    			(byte)0x45,
    			(byte)0x47,
    			(byte)0x3a,
    			(byte)0x20,
    			(byte)0x30,
    			(byte)0x0d,
    			(byte)0x0a,
    			(byte)0x39,
    			(byte)0x7e });

    		System.out.println(message);
    }


    /**
     * Null while no link is up. The reader loop runs while it is non-null, so reset() clearing it
     * is what ends that loop.
     */
    private Socket socket;
    /**
     * Set by initialize and cleared by reset or by the loop's exit. While it is non-null,
     * initialize starts no second reader.
     */
    private Thread readerThread;
    /**
     * One Timer thread runs the poll, every retransmission task and the delayed reconnect, so a
     * slow task delays the others.
     */
    private Timer timer = new Timer();
    /**
     * Pending resends keyed by sequence number 0 to 15. An ACK removes the entry; a later message
     * whose number wraps to the same key replaces it.
     */
    private Map<Integer, TimerTask> tasks = new ConcurrentHashMap<>();
    /**
     * Code to run when the ACK for a sequence number arrives. It runs only from
     * removeRetransmission, and only if a retransmission task for that number is still in tasks.
     */
    private Map<Integer, Runnable> afterTaskComplete = new ConcurrentHashMap<>();
    /**
     * Callback handed to initialize, run after the last setup command is acknowledged; reset
     * clears it.
     */
    private Runnable afterInitialized;
    /**
     * Released when the setup chain completes. reset swaps in a fresh latch, so isInitialised
     * turns false again.
     */
    private CountDownLatch initialized = new CountDownLatch(1);
    /**
     * Passed to SatPhoneAddresses.host and port when connecting; the socket uses what those calls
     * return.
     */
    public static final String address = "192.168.29.1";
    public static final int port = 1500;
	/**
	 * True after disconnectSatellite or shutDownNow. It suppresses the +CREG re-registration and
	 * the reconnect after GMPRSDISCONNECT. It is volatile because the reader and timer threads
	 * read it.
	 */
	private volatile boolean disconnectedMode = false;
    /**
     * Null until a +CGCONNECT reply or setConnectionState sets it; getInternetStatus reports null
     * as 0.
     */
    private ConnectionStatus currentConnectionStatus;
	/**
	 * Most recently set listener. It only gates error publishing and DeviceState.republish; the
	 * other updates go to listenerList.
	 */
	private volatile ThurayaConnectionListener listener = null;
	/**
	 * Receives signal, battery, connection and error updates; setListener adds to it without
	 * duplicates.
	 */
	List<ThurayaConnectionListener> listenerList=new ArrayList<ThurayaConnectionListener>();
	/**
	 * The repeating poll from connectSatellite. null means none is scheduled, so after reset
	 * cancels it connectSatellite can create a new one.
	 */
	private TimerTask pollingTask = null;
	
	/**
	 * Writes frames other than ACK and KEEP_ALIVE_RESPONSE one at a time on a single thread, with
	 * the 200 ms pause in sendNow between them.
	 */
	private ExecutorService sendingService = Executors.newSingleThreadExecutor();
	
    /**
     * Blocks the caller up to 10 seconds for initialization, then sends AT+CWPWR=1 and starts the
     * poll if none exists. If initialization never completes, nothing is sent and no poll starts.
     */
    public void connectSatellite() {

    	disconnectedMode = false;
    	if (waitUntilInitialized()) {
            Log.e("ThurayaConnection", "Connecting to satellite");

            Message powerOn = new Message(MessageType.ADATA, "AT+CWPWR=1\r\n");
            send(powerOn);
            if (pollingTask == null) {
                pollingTask = new TimerTask() {
                	// Sends the two AT+CIND commands on the first run only; later runs send just
                	// AT+CGCONNECT.
                	boolean doneOnce = false;
                    @Override
                    public void run() {
                        if (!doneOnce) {
                            send(new Message(MessageType.ADATA, "AT+CIND=1,1\r\n"), false);
                            send(new Message(MessageType.ADATA, "AT+CIND?\r\n"), false);
                        }
                        doneOnce = true;
                        // An exception escaping a TimerTask kills the Timer thread, which would
                        // also stop every retransmission task on that timer.
                        try {
    	                    send(new Message(MessageType.ADATA, "AT+CGCONNECT\r\n"), false);
    	                    state.republishToListenerList();
                        } catch (Throwable e) {
                            Log.e("Failed to process", e);
                        }
                    }
                };
                // First poll after 10 seconds, then every 20. The +SATREADY follow-up and
                // disconnectSatellite also call run() directly when a poll exists.
                timer.scheduleAtFixedRate(pollingTask, 10000, 20000);
            }
    	}
    }

    /**
     * Enters disconnected mode. When a socket exists, it sends AT+CWPWR=0, blocks up to 10 seconds
     * for the ACK, tears the link down and stops the send executor.
     */
    public void shutDownNow() {
    	disconnectedMode = true;
        if (socket == null) {
            Log.w("ThurayaConnection", "Shutting down thuraya connection");
        } else {
    		// Drops the follow-ups of earlier messages so none fires during shutdown, before this
    		// message's own follow-up is registered.
    		afterTaskComplete.clear();
        	
        	Log.w("ThurayaConnection", "FORCING Disconnecting from satellite");
        	Message powerOff = new Message(MessageType.ADATA, "AT+CWPWR=0\r\n");
        	send(powerOff);
        	final CountDownLatch latch = new CountDownLatch(1);
        	// Registered after send returns while the frame is still queued for the executor
        	// thread; the ACK runs it through removeRetransmission, releasing the latch.
        	afterTaskComplete.put(powerOff.messageSequenceNumber, new Runnable() {
				
				@Override
				public void run() {
					latch.countDown();
				}
			});
        	try {
        		// A missing ACK is only logged; shutdown goes on either way.
        		boolean acknowledged = latch.await(10, TimeUnit.SECONDS);
        		if (!acknowledged) {
        			Log.e("Thuraya not responding on shutdown!!!");
        		}
        		// false keeps the sequence counter, unlike the resets done for a lost link.
        		reset(false);
        		// Frames still queued on the executor are discarded.
        		sendingService.shutdownNow();
        		Log.w("ThurayaConnection", "Thuraya connection shut down");
			} catch (InterruptedException e) {
				Log.e("ThurayaConnection", "Failed to disconnect", e);
			}
        }
	}

	/**
	 * Enters disconnected mode and, after initialization, sends AT+CWPWR=0. Once that is
	 * acknowledged it runs the poll once, so AT+CGCONNECT goes out and the current state is
	 * republished at once.
	 */
	public void disconnectSatellite() {
    	disconnectedMode  = true;
    	if (waitUntilInitialized()) {
            Log.e("ThurayaConnection", "Disconnecting from satellite");
            Message powerOff = new Message(MessageType.ADATA, "AT+CWPWR=0\r\n");
            send(powerOff);
            afterTaskComplete.put(powerOff.messageSequenceNumber, new Runnable() {
                @Override
                public void run() {
                    if (pollingTask != null) {
                        pollingTask.run();
                    }
                }
            });
    	}

    }

    /**
     * Returns true once the current latch is released. It returns false after 10 seconds without
     * release or if interrupted.
     */
    private boolean waitUntilInitialized() {
		boolean ready = false;
		try {
			// The field is read once here. A reset during the wait swaps the latch, and the old
			// latch is never released, so this wait then ends only by timeout.
			if (initialized.await(10, TimeUnit.SECONDS)) {
				ready = true;
			} else {
				Log.e("No response from Thuraya!!!!  Aborting wait.");
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return ready;
	}

    /**
     * Tears down the link and per-connection state. It shares the monitor with initialize, so it
     * cannot run while a reader thread is being created. Only true, used for lost links, restarts
     * the sequence counter. afterTaskComplete is left as it is.
     */
    private synchronized void reset(boolean disconnectedFromWifi) {
    	initialized = new CountDownLatch(1);
    	Log.w("ThurayaConnection", "Resetting connection/system");
    	if (disconnectedFromWifi) {
        	sequenceNumber.set(0);
    	}
		if (socket != null) {
			try {
				// Closing makes a blocked read on the reader thread throw. By then socket is
				// closed or null, so doReceiveMessageLoop does not reset a second time.
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The interrupt cuts short the reader's 100 ms sleeps. Dropping the reference lets
		// initialize start a new reader.
		if (readerThread != null) {
			readerThread.interrupt();
			readerThread = null;
		}
		if (pollingTask != null) {
			pollingTask.cancel();
			pollingTask = null;
		}
    	socket = null;

        // Follow-ups in afterTaskComplete for these messages stay, but they can no longer run:
        // removeRetransmission only runs them when the task is found.
        for (TimerTask task : tasks.values()) {
            task.cancel();
        }
        
        tasks.clear();
        afterInitialized = null;
    }

	/**
	 * Maps the last known status to 0, 1 or 4; null or any unlisted status yields 0.
	 */
	public int getInternetStatus() {
		int ret = 0;
        if (currentConnectionStatus == ConnectionStatus.NO_CONNECTION || currentConnectionStatus == ConnectionStatus.SUSPEND) {
            ret = 0;
        } else if (currentConnectionStatus == ConnectionStatus.CALLING || currentConnectionStatus == ConnectionStatus.RESUME) {
            ret = 1;
        } else if (currentConnectionStatus == ConnectionStatus.CONNECTED) {
            ret = 4;
        }
		return ret;
	}

	public boolean isInitialised() {
		return initialized.getCount() == 0;
	}
	/**
	 * Sets the status without a device reply: true gives CONNECTED and false NO_CONNECTION in both
	 * fields. It then notifies connection listeners.
	 */
	public void setConnectionState(boolean connectionState) {
        if (connectionState) {
        	currentConnectionStatus = ConnectionStatus.CONNECTED;
        } else {
        	currentConnectionStatus = ConnectionStatus.NO_CONNECTION;
        }
        state.connection = currentConnectionStatus;
		publishToConnectionListeners();
	}

    /**
     * Starts the reader thread if none exists and returns at once. runnable runs on the reader
     * thread after the last setup command is acknowledged. A call made while a reader exists is
     * ignored, runnable included.
     */
    public synchronized void initialize(final Runnable runnable) {
        if (readerThread == null) {
            readerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    socket = new Socket();
                    try {
                        // Connect with 1 second timeout
                        socket.connect(new InetSocketAddress(InetAddress.getByName(SatPhoneAddresses.host(SatPhoneAddresses.THURAYA, address)), SatPhoneAddresses.port(SatPhoneAddresses.THURAYA, port)), 1000);
                    } catch (IOException e) {
                        Log.e("ThurayaConnection", "Failed to connect to thuraya device");
                        // reset(true) clears readerThread, so a later initialize can retry; this
                        // attempt's runnable is never stored.
                        reset(true);
                        return;
                    }
                    ResponseProcessor processor = new ResponseProcessor();

                    // Setup frames are queued before reading starts; their ACKs are read by the
                    // loop below.
                    sendSetupMessages(runnable);

                    // Keep reading until the socket is cleared by reset()
                    while (socket != null) {
                        try {
                            doReceiveMessageLoop(processor);
                        } catch (Throwable e) {
                            Log.e("Exception whilst doing message loop", e);
                        }
                    }
                    readerThread = null;
                    socket = null;
                }

            });
            readerThread.start();
        }
    }

	/**
	 * One read pass. It hands socket data to the processor, treats end of stream or an IOException
	 * on an open socket as a lost link, then pauses 100 ms.
	 */
	private void doReceiveMessageLoop(ResponseProcessor processor) {
		if (socket == null) {
		    try {Thread.sleep(100);} catch (InterruptedException e) {}
		} else {
		    try {
				// Cleared before each pass, so a pass that hits end of stream with no bytes can be
				// told apart from one that got data.
				processor.received = false;
				// readBytes keeps reading until processBytes returns false or the stream ends.
				// processBytes always returns false, so each pass handles one chunk.
				ByteStreams.readBytes(socket.getInputStream(), processor);
				if (!processor.received) {
					// End of stream: the device closed the connection.
					reset(true);
				}
			} catch (IOException e) {
				// A read that fails on a socket we did not close ourselves is a lost connection too.
				if (socket != null && !socket.isClosed()) {
					reset(true);
				}
				return;
			}
		    try {Thread.sleep(100);} catch (InterruptedException e) {}
		}
	}

	/**
	 * Starts the setup chain: AT+CWMA with this device's MAC, then, on its ACK, AT+SATREADY? and
	 * AT+CWMA?. A +SATREADY:1 reply continues the chain in handleMessageResponseBody.
	 */
	private void sendSetupMessages(final Runnable runnable) {
		afterInitialized = runnable;
		
		// The MAC goes inside quotes with colons removed and letters upper-cased.
		Message macAddr = new Message(MessageType.ADATA, "AT+CWMA=\"" + AldevoConnectionV5.getMacAddress().replace(":", "").toUpperCase() + "\"\r\n");
		send(macAddr);
		afterTaskComplete.put(macAddr.messageSequenceNumber, new Runnable() {
			@Override
			public void run() {
				Message satRdy = new Message(MessageType.ADATA, "AT+SATREADY?\r\n");
				send(satRdy);
				send(new Message(MessageType.ADATA, "AT+CWMA?\r\n"));
			}
		});
	}

	/**
	 * Sends as a first transmission, so sequence bookkeeping and retransmission apply where the
	 * type has them.
	 */
	private void send(Message message) {
    	send(message, false);
    }

	private void send(final Message message, final boolean resend) { 
		// ACK and KEEP_ALIVE_RESPONSE are written at once on the calling thread, normally the
		// reader. Replies therefore do not wait behind queued data frames and their pauses.
		if (message.type == MessageType.ACK || message.type == MessageType.KEEP_ALIVE_RESPONSE) {
			sendNow(message, resend);
		} else {
			sendingService.execute(new Runnable() {
				@Override
				public void run() {
					sendNow(message, resend);
				}
			});
		}
	}
	
	
	
    /**
     * On a first send it updates the counter and arms retransmission before checking the socket,
     * so a frame sent while socket is null still gets timed retries. An IOException counts as a
     * lost link.
     */
    private void sendNow(Message message, boolean resend) {
        try {
            if (!resend) {
                bumpSequenceNumberIfNecessary(message);
                registerRetransmission(message);
            }
            //Only try and write if already established. This is because the stream can be made null elsewhere.
            if (socket != null) {
            	message.writeToStream(socket.getOutputStream());
            }
            	// The pause applies even when nothing was written; on the executor it holds back
            	// the next queued frame.
            	Thread.sleep(200);
        } catch (IOException e) {
        	Log.i("ThurayaConnection", "IO Exception", e);
        	// Clear out our connection state.
        	reset(true);
        } catch (InterruptedException e) {
			e.printStackTrace();
		}
    }

	/**
	 * Makes this the current listener and adds it to the list if absent. It then republishes
	 * signal, battery and connection to each listed listener, so the new one starts with current
	 * values.
	 */
	public void setListener(ThurayaConnectionListener thurayaConnectionListener) {
		this.listener = thurayaConnectionListener;

		if(listenerList != null) {
			if(!listenerList.contains(thurayaConnectionListener)) {
				listenerList.add(thurayaConnectionListener);
			}
		}
		state.republishToListenerList();
	}

	/**
	 * Takes a listener off the list, so a screen that has ended gets no more calls.
	 */
	public void removeListener(ThurayaConnectionListener thurayaConnectionListener) {
		listenerList.remove(thurayaConnectionListener);
	}
	
	/**
	 * Follows only currentConnectionStatus, which +CGCONNECT replies and setConnectionState set.
	 */
	public boolean isConnectedState() {
		return ConnectionStatus.CONNECTED == currentConnectionStatus;
	}

	/**
	 * These two types take their sequence number from the constructor argument, so this bump only
	 * shifts the numbers later text messages get.
	 */
	private void bumpSequenceNumberIfNecessary(Message message) {
		// ADATA took its number from the counter when it was built.
		if (message.type == MessageType.APP_KEEP_ALIVE_REQUEST || message.type == MessageType.KEEP_ALIVE_RESPONSE) {
			sequenceNumber.incrementAndGet();
		} 
	}


    
	/**
	 * Arms a repeating resend for ADATA, APP_KEEP_ALIVE_REQUEST and KEEP_ALIVE_REQUEST frames;
	 * other types get none.
	 */
	private void registerRetransmission(final Message message) {

		if (message.type == MessageType.ADATA || message.type == MessageType.APP_KEEP_ALIVE_REQUEST || message.type == MessageType.KEEP_ALIVE_REQUEST) {
			Log.i("ThurayaConnection", "Scheduling resend for: " + message);
            //Schedule a job to resend if no ACK is received.
            TimerTask resendMessageTask = new TimerTask() {
            	// Counts resends. After the fifth the task cancels itself, so resends come at
            	// about 8, 16, 24, 32 and 40 seconds.
            	private int count = 0;
				
            	@Override
                public void run() {
            		// Identity check on the map: if an ACK removed this task or a newer message
            		// took its key, the task stops without resending.
            		if (!tasks.containsValue(this)) {
            			Log.i("ThurayaConnection", "Cancelling from within task because we're no longer in the hash map for message: " + message);
            			cancel();
            		} else {
            			Log.i("ThurayaConnection", "Firing resend: " + message);
            			// resend=true skips the counter and re-registration, so the same frame
            			// with the same sequence number is queued again.
            			send(message, true);
            			count++;
            			if (count > 4) {
                			Log.i("ThurayaConnection", "cancelling retry after count: "+ count+ " goes " + message);
                			cancel();
            			}
            		}
                }
            };
            // The first run comes 8 seconds later, so the map entry below is in place before it.
            timer.scheduleAtFixedRate(resendMessageTask, 8000, 8000);
            tasks.put(message.messageSequenceNumber, resendMessageTask);
        }
	}

    /**
     * Handles an incoming ACK: removes and cancels the resend for that number, then removes and
     * runs its follow-up. An ACK with no matching task leaves any follow-up in place.
     */
    private void removeRetransmission(int sequenceNumber) {
        if (sequenceNumber == -1) {
            Log.i("ThurayaConnection", "shouldn't have a sequence number" + sequenceNumber);
        } else {
            TimerTask task = tasks.get(sequenceNumber);
			tasks.remove(sequenceNumber); // Remove it from the map *then* cancel, so a running task sees it is gone
            if (task != null) {
                Log.i("ThurayaConnection", "Cancelling task for messageSequenceNumber:" + sequenceNumber);
                task.cancel();
                // Follow-ups run on the reader thread and may queue further frames.
                Runnable runnable = afterTaskComplete.remove(sequenceNumber);
                if (runnable != null) {
                	Log.i("ThurayaConnection", "Running after task compelte for messageSequenceNumber: " + sequenceNumber);
                	runnable.run();
                } else {
                	Log.i("ThurayaConnection", "No after task for messageSequenceNumber: " + sequenceNumber);
                }
            }else {
                Log.i("ThurayaConnection", "Task not found to cancel: " + sequenceNumber);
            }
        }
    }


    /**
     * Dispatches one parsed frame by type. A bad CRC is only logged and the frame is still
     * handled. KEEP_ALIVE_RESPONSE and APP_KEEP_ALIVE_RESPONSE frames are ignored.
     */
    private void onMessage(Message result) {
        if (result != null) {
            Log.i("ThurayaConnection", "Received message: " + result);
            
            if (!result.isCrcValid()) {
            	Log.e("ThurayaConnection", "Crc invalid " + result);
            	
            }

            switch (result.type) {
                case ADATA:
                    // The ACK echoes the received number and is written before the body is
                    // handled, ahead of any frames the handler queues.
                    send(new Message(MessageType.ACK, result.messageSequenceNumber));
                    handleMessageResponseBody(result.data);
                    break;
                case UDATA:
                    handleMessageResponseBody(result.data);
                    break;
                case ACK:
                    removeRetransmission(result.messageSequenceNumber);
                    break;
                case KEEP_ALIVE_REQUEST:
                    // Keep-alive replies reuse the request's sequence number, not a counter value.
                    send(new Message(MessageType.KEEP_ALIVE_RESPONSE, result.messageSequenceNumber));
                    break;
                case APP_KEEP_ALIVE_REQUEST:
                    // Received from device is appKEEPALIVE request
                    send(new Message(MessageType.APP_KEEP_ALIVE_RESPONSE, result.messageSequenceNumber));
                    break;
            }
        }
    }
    /**
     * Last values the device reported, kept so listeners added later get them from
     * republishToListenerList.
     */
    private final DeviceState state = new DeviceState();
	/**
	 * Each publish method walks listenerList by index on the current thread, usually the reader
	 * thread.
	 */
	public void publishToSignalListeners() {
		if(listenerList != null) {
			for(int i=0;i<listenerList.size();i++) {
				ThurayaConnectionListener.Level signal = state.signal;
				ThurayaConnectionListener listener = listenerList.get(i);
				listener.onSignalLevel(signal);
			}
		}
	}
	
	public void publishToBatteryListeners() {
		if(listenerList != null) {
			for(int i=0;i<listenerList.size();i++) {
				ThurayaConnectionListener.Level battery = state.battery;
				ThurayaConnectionListener listener = listenerList.get(i);
				listener.onBatteryLevel(battery);
			}
		}
	}
	
	public void publishToConnectionListeners() {
		if(listenerList != null) {
			for(int i=0;i<listenerList.size();i++) {
				ThurayaConnectionListener.ConnectionStatus connection = state.connection;
				ThurayaConnectionListener listener = listenerList.get(i);
				listener.onConnectionLevel(connection);
			}
		}
	}
	
	/**
	 * Sends the error text to each listed listener; the callers in handleMessageResponseBody check
	 * listener first.
	 */
	public void publishToErrorListeners(String error) {
		if(listenerList != null) {
			for(int i=0;i<listenerList.size();i++) {
				ThurayaConnectionListener listener = listenerList.get(i);
				listener.onError(error);
			}
		}
	}
	
	
	/**
	 * ZERO until a battchg report arrives.
	 */
	public ThurayaConnectionListener.Level getBatteryLevel() {
		return state.battery;
	}
	
	public ThurayaConnectionListener.Level getSignalLevel() {
		return state.signal;
	}
	
	
    /**
     * Interprets a data frame's text with all whitespace removed, so "+CIEV: signal, 2\r\n"
     * compares as "+CIEV:signal,2". Parse errors propagate to processBytes, which logs them.
     */
    private void handleMessageResponseBody(byte[] byteData) {
        String message = (new String(byteData)).replaceAll("\\s+","");
        Log.e("ThurayaConnection", "Got message body: " + message);

        // Last step of the setup chain. It sends AT+ACAP=12; on its ACK it polls at once if a poll
        // exists, releases initialized and runs the callback from initialize.
        if (message.equals("+SATREADY:1")) {
            Log.i("ThurayaConnection", "After sent +SATREADY? sending AT+ACAP=12");
            
            Message aCap = new Message(MessageType.ADATA, "AT+ACAP=12\r\n");
			send(aCap);
			afterTaskComplete.put(aCap.messageSequenceNumber, new Runnable() {
				@Override
				public void run() {
                    if (pollingTask != null) {
                        pollingTask.run(); // ensure we fetch this data straight away
                    }

                    // Only mark as initialized once the polling has been kicked off
                	initialized.countDown();
                	if (afterInitialized != null) {
                		afterInitialized.run();
                	}
				}
			});

            // Queued right after AT+ACAP=12 with no follow-up; the single sending thread keeps the
            // two in order.
            send(new Message(MessageType.ADATA, "AT+ASMT=0,0\r\n"), false);

        } else if (message.startsWith("+CIEV:signal,") || message.startsWith("+CIEV:battchg,")) {
            //AT+CIEV:signal,2\r\n) -> Signal Strength is 2.
            //AT+CIEV:signal,4\r\n) -> Signal Strength is 4.
        	//AT+CIEV:battchg,0
            String signalLevel = message.substring(message.length() - 1, message.length());
            // Only the final character is parsed and matched by ordinal: "+CIEV:signal,2" gives
            // the Level with ordinal 2. A non-digit, or an ordinal past the enum, throws.
            Level level = asLevel(signalLevel);
            Log.i("ThurayaConnection", "Notifying signal level: " + level);

            // Stored even before any screen listens, so a screen opened later shows it.
            if (message.contains("signal")) {
            	// Any message containing "signal" lands here; the rest of this branch is battchg.
            	state.signal = level;
            	publishToSignalListeners();
            } else {
            	state.battery = level;
            	publishToBatteryListeners();
            }
            
        } else if (message.startsWith("+CGCONNECT:")) {
        	// +CGCONNECT:3
        	String connectionLevel = message.substring(message.length() - 1, message.length());
            // Same one-character parse: "+CGCONNECT:3" selects the ConnectionStatus with ordinal
            // 3.
            ConnectionStatus connection = asConnectionLevel(connectionLevel);
            Log.i("ThurayaConnection", "Notifying connection status: " + connection);
            state.connection = connection;
            publishToConnectionListeners();
            // getInternetStatus and isConnectedState follow the device through this field.
            currentConnectionStatus = connection;

        } else if (message.startsWith("+MTT")) {
			// Drops the four-character prefix: "+MTTabc" gives "abc".
			String error = message.substring(4);
			Log.i("ThurayaConnection", "Notifying of error: " + error);
			// Published only when a current listener is set, yet delivered to the whole list.
			if (listener != null) {
				publishToErrorListeners(error);
			}
        } else if (message.startsWith("+WINFO:")) {
			// Drops the seven-character "+WINFO:" prefix.
			String error = message.substring(7);
			Log.i("ThurayaConnection", "Notifying of error: " + error);
			if (listener != null) {
				publishToErrorListeners(error);
			}
        } else if (message.startsWith("+CREG:0")) {
        	if (!disconnectedMode) {
        		Message register = new Message(MessageType.ADATA, "AT+CREG=2\r\n");
        		send(register);
        	}
        } else if (message.equals("GMPRSDISCONNECT")) {
        	// The reconnect runs on the timer thread 100 ms later. If a reader thread still
        	// exists, initialize does nothing, so neither a new setup chain nor the
        	// connectSatellite callback runs.
        	if (!disconnectedMode) {
            	// Reinitialize and reconnect shortly after the device drops the connection
            	timer  .schedule(new TimerTask() {
					
					@Override
					public void run() {
			            // The callback runs on the reader thread after the new setup chain
			            // completes. disconnectedMode is checked again there in case it changed in
			            // the meantime.
			            initialize(new Runnable() {
							@Override
							public void run() {
								if (!disconnectedMode)
									connectSatellite();
							}
						});
						
					}
				}, 100);
        		
        		
        	}
        }
    }

    /**
     * Integer.valueOf throws NumberFormatException on a non-number; a number with no matching
     * ordinal throws IllegalStateException.
     */
    private ConnectionStatus asConnectionLevel(String connectionLevel) {
		int value = Integer.valueOf(connectionLevel);
		for (ConnectionStatus level : ConnectionStatus.values()) {
			if (level.ordinal() == value) {
				return level;
			}
		}
		throw new IllegalStateException("Couldn't find level for: " + connectionLevel);
	}

	/**
	 * Converts a percentage to steps of 20, rounding half up: "50" gives 2.5 and so "3", and "100"
	 * gives "5".
	 */
	private String normalizeToBars(String batteryLevel) {
		int percentage = Integer.valueOf(batteryLevel);
		return "" + (int)Math.round(percentage / 20.0);
	}

	/**
	 * Same ordinal lookup as asConnectionLevel, against Level.
	 */
	private ThurayaConnectionListener.Level asLevel(String signalLevel) {
        int value = Integer.valueOf(signalLevel);
        for (Level level : ThurayaConnectionListener.Level.values()) {
            if (level.ordinal() == value) {
                return level;
            }
        }
        throw new IllegalStateException("Couldn't find level for: " + signalLevel);
    }

    /**
     * A ByteProcessor that produces no result. It splits each chunk into frames and hands each one
     * straight to onMessage.
     */
    private class ResponseProcessor implements ByteProcessor<Message> {
        /** Set by each read that brought bytes; a read at the end of the stream brings none. */
        boolean received;

        public ResponseProcessor() {
        }

        @Override
        public boolean processBytes(byte[] buf, int off, int len) throws IOException {
            received = true;

            // Frame state lives in locals, so each call starts outside a frame with an empty
            // buffer.
            List<Byte> payloadList = new ArrayList<>();
            boolean start = true;
            byte[] copy = Arrays.copyOfRange(buf, off, len);
            for (byte val : copy) {
                // Each 0x7E flips between outside and inside a frame, and the flag bytes are kept.
                // For 7E 23 7E, the first flag opens, 23 is buffered, and the second flag closes,
                // so all three bytes form one frame.
                if (val == 0x7E) {
                    if (!start) {
                        start = true;
                    } else {
                        start = false;
                    }
                }
                payloadList.add(val);
                // A byte seen outside a frame is emitted alone; building a Message from it fails
                // at payload[1], and the failure is logged.
                if (start) {
                    byte[] payload = Bytes.toArray(payloadList);
                    payloadList.clear();
                    Log.i("ThurayaConnection", "Processed bytes from device: " + BaseEncoding.base16().encode(payload));
                    try {
                        // Parse and handler errors are caught per frame, so one bad frame does not
                        // stop the rest of the chunk.
                        Message message = new Message(payload);
                        onMessage(message);
                        Log.i("ThurayaConnection", "Bytes processed into message: " + message.toString());
                    } catch (Throwable e) {
                        Log.e("ThurayaConnection", "Failed to create message", e);
                    }

                }
            }
            // false ends readBytes after this chunk and returns control to doReceiveMessageLoop.
            return false;
        }

        @Override
        public Message getResult() {
            return null;
        }
    }

    /**
     * One frame: a header byte packing a 4-bit type and a 4-bit sequence number, a body, and, for
     * ADATA and UDATA, a one-byte CRC, all between 0x7E flags.
     */
    private static class Message {
        MessageType type;
        byte[] data;
        private int messageSequenceNumber = 0;
        /**
         * Stays true for built messages; the receiving constructor sets it for data frames.
         */
        private boolean crcValid = true;
		private long crcValue;

        /**
         * Builds an empty-bodied reply that reuses the given sequence number and leaves the shared
         * counter alone.
         */
        public Message(MessageType messageType, int sequenceNumber) {
            this.type = messageType;
            this.data = new byte[0];
            messageSequenceNumber = sequenceNumber;
        }


        /**
         * Builds an outgoing command from text in the platform default charset; only data types
         * get a CRC.
         */
        public Message(MessageType type, String data) {
            Log.i("Constructing message: " + type + " body: " + data);
            this.type = type;
            this.data = data.getBytes();

            // For ACK's we don't need to calculate the CRC

            if (type == MessageType.UDATA || type == MessageType.ADATA) {
            	CRC8 crc = new CRC8();
            	crc.update(this.data);
            	crcValue = crc.getValue();
            }
            // The number is taken from the counter, and the counter bumped, when the message is
            // built, so two messages built back to back differ; it wraps at 16: a counter of 17
            // gives sequence 1. Callers key afterTaskComplete with this value right after
            // construction.
            messageSequenceNumber = sequenceNumber.getAndIncrement() % 16;
        }

        /**
         * Parses a received frame that still has both flags: payload[0] is the opening flag and
         * payload[1] the header. Each later 0x7E is dropped from the body.
         */
        public Message(byte[] payload) {
            List<Byte> bytes = new ArrayList<>();
            parseTypeAndSequenceNumber(payload[1]);
            for (int i = 2; i < payload.length; i++) {
                if (payload[i] != 0x7E) {
                    bytes.add(payload[i]);
                }
            }

            // The last data byte is the CRC for data messages
            if (type == MessageType.UDATA || type == MessageType.ADATA) {
                // For 7E H d1 d2 C 7E, the last kept byte C is the expected CRC, and the check
                // covers payload[2] up to but not including payload[4], that is d1 d2.
                byte crc = bytes.remove(bytes.size() - 1);
                crcValid = validateCrc(Arrays.copyOfRange(payload, 2, payload.length - 2), crc);
            }

            data = Bytes.toArray(bytes);
        }

        @Override
        public String toString() {
            return "Type: " + type + " sequence: " + messageSequenceNumber + " message body: " + (data == null ? "Missing" : BaseEncoding.base16().encode(data));
        }

        /**
         * Recomputes CRC8 over the body and compares its low byte with the received byte.
         */
        private boolean validateCrc(byte[] bytes, byte expectedCrc) {
            CRC8 crc = new CRC8();
            crc.update(bytes);
            byte currentCrc = (byte)crc.getValue();
            Log.i("ThurayaConnection", "CRC expected: " + expectedCrc + " we calculated: " + currentCrc);
            return currentCrc == expectedCrc;
        }

        public boolean isCrcValid() {
			return crcValid;
		}


		private void parseTypeAndSequenceNumber(byte b) {
            // >> on a byte sign-extends, so the mask keeps only the high nibble: header 0x95 gives
            // type code 9 and sequence 5.
            byte firstFour = (byte) (b >> 4);
            int typeCode = (firstFour) & 0b1111;

            messageSequenceNumber = b & 0b1111;
            Log.i("ThurayaConnection", "Parsed messageSequenceNumber:" + messageSequenceNumber + " and typeCode: " + typeCode);

            for (MessageType type : MessageType.values()) {
                if (type.code == typeCode) {
                    this.type = type;
                    return;
                }
            }
            // Type codes 3, 6, 7 and 10 to 15 have no MessageType and throw here.
            throw new IllegalStateException("Couldn't find type for byte: " + b);
        }


        /**
         * Writes the opening flag, header, body, the CRC byte for data types and the closing flag
         * in one write, then flushes.
         */
        void writeToStream(OutputStream os) throws IOException {
        	Log.i("ThurayaConnection", "Sending message: " + this.toString());
        	byte[] flag = new byte[1];
            flag[0] = (byte)0x7E;
            byte[] payload = Bytes.concat(flag, payload());
            if (type == MessageType.UDATA || type == MessageType.ADATA) {
	            byte[] crc = new byte[1];
	            // Only the low byte of the stored CRC value is sent.
	            crc[0] = (byte)crcValue;
	            payload = Bytes.concat(payload, crc);
            }
            payload = Bytes.concat(payload, flag);
            os.write(payload);
            os.flush();
            Log.i("ThurayaConnection", "Sent bytes to device: " + BaseEncoding.base16().encode(payload));
        }

        private byte[] payload() {
        	return Bytes.concat(getTypeAndSequenceNumber(), this.data);
        }

        /**
         * Packs the code and sequence as two 4-bit binary strings: ACK (2) with sequence 3 gives
         * "0010"+"0011", which is byte 0x23. UDATA always sends sequence 0.
         */
        private byte[] getTypeAndSequenceNumber() {
            int code = type.code;
            int seq = messageSequenceNumber % 16;
            if (seq == -1) {
            	seq = 0;
            }
            if (type == MessageType.UDATA) {
            	seq = 0;
            }
            String seqStr = Integer.toBinaryString(seq);

            String codeStr = Integer.toBinaryString(code);

            String binary = Strings.padStart(codeStr, 4, '0') + Strings.padStart(seqStr, 4, '0');
            byte val = (byte) Integer.parseInt(binary, 2);
            byte[] ret = new byte[1];
            ret[0] = val;
            return ret;
        }


    }


    /**
     * parseTypeAndSequenceNumber matches on code, not on ordinal.
     */
    private enum MessageType {
        ADATA(0),
        UDATA(1),
        ACK(2),
        KEEP_ALIVE_REQUEST(4),
        KEEP_ALIVE_RESPONSE(5),
        APP_KEEP_ALIVE_REQUEST(8),
        APP_KEEP_ALIVE_RESPONSE(9),
        ;

        final int code;
        private MessageType(int code) {
            this.code = code;
        }
    }
	/**
	 * Fields are volatile because the reader thread writes them and other threads read them
	 * through the getters and republish calls.
	 */
	private class DeviceState {
		volatile ThurayaConnectionListener.Level signal = ThurayaConnectionListener.Level.ZERO;
		volatile ThurayaConnectionListener.Level battery = ThurayaConnectionListener.Level.ZERO;
		volatile ThurayaConnectionListener.ConnectionStatus connection = ThurayaConnectionListener.ConnectionStatus.NO_CONNECTION;

		/**
		 * Sends all three values to the current listener only; republishToListenerList sends them
		 * to each listed listener.
		 */
		public void republish() {
			if (listener != null) {
				listener.onSignalLevel(signal);
				listener.onBatteryLevel(battery);
				listener.onConnectionLevel(connection);
			}

		}

		public void republishToListenerList() {
			if(listenerList != null) {
				for(int i=0;i<listenerList.size();i++) {
					ThurayaConnectionListener listener = listenerList.get(i);
					listener.onSignalLevel(signal);
					listener.onBatteryLevel(battery);
					listener.onConnectionLevel(connection);
				}
			}
		}
	}
}
