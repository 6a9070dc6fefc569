/*
 * Runs a Bluetooth scan over the LE provider and then the SPP provider, one at a time on a single
 * background thread. It tells a listener which provider is scanning and when the whole scan ends.
 * Each provider scan blocks the thread on a latch until the provider calls back. stopScan stops
 * the current provider, interrupts the thread by shutting its executor down, and swaps in a fresh
 * executor so that a later startScan can run.
 */
package aldevo.android.wicisandroid.local.bluetooth.support;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Singleton;

import aldevo.android.wicisandroid.local.AbstractProvider;
import aldevo.android.wicisandroid.local.Providers;
import aldevo.android.wicisandroid.local.bluetooth.BluetoothProvider;
import aldevo.android.wicisandroid.local.bluetooth.HDPDataProvider;
import aldevo.android.wicisandroid.local.bluetooth.InboundSPPDataProvider;
import aldevo.android.wicisandroid.local.bluetooth.LowPowerDataProvider;
import aldevo.android.wicisandroid.local.bluetooth.SPPDataProvider;

/**
 * Singleton.
 */
@Singleton
public class BluetoothScanCoordinator {

    private final List<BluetoothProvider> available = new ArrayList<>();
    /**
     * Written under the coordinator's lock by the scan thread and read by stopScan, which holds
     * the same lock.
     */
    private BluetoothProvider currentlyScanning;

    private ScanListener listener;

    private ExecutorService executor = Executors.newSingleThreadExecutor();

    @Inject
    public BluetoothScanCoordinator(
            LowPowerDataProvider le,
            HDPDataProvider hdp,
            SPPDataProvider spp,
            InboundSPPDataProvider inboundSpp
    ) {
        // only the LE and SPP providers take part in scanning
        available.add(le);
        available.add(spp);
    }

    /**
     * The stored listener is the one stopScan notifies; the scan task itself uses the listener
     * passed in here.
     */
    public void startScan(final ScanListener listener) {
        this.listener = listener;
        // The task keeps its own executor because stopScan replaces the field; checking the field
        // would see the new, live executor and miss the stop.
        final ExecutorService scanExecutor = executor;
        scanExecutor.execute(new Runnable() {
            @Override
            public void run() {

                for (BluetoothProvider p : available) {
                    synchronized (BluetoothScanCoordinator.this) {
                        // stopScan shut this scan's executor down, even if the interrupt was
                        // lost inside a provider: no further provider is scanned.
                        if (scanExecutor.isShutdown()) {
                            return;
                        }
                        BluetoothScanCoordinator.this.currentlyScanning = p;
                    }

                    // A new one-count latch per provider makes the loop wait for that provider's
                    // onScanComplete before moving on to the next.
                    final CountDownLatch latch = new CountDownLatch(1);
                    listener.onScanning(((AbstractProvider) currentlyScanning).provider());
                    p.startScan(new BluetoothProvider.ScanCallback() {
                        @Override
                        public void onScanComplete() {
                            latch.countDown();
                        }
                    });

                    try {
                        latch.await();
                    } catch (InterruptedException e) {
                        // stopScan ended the scan and has told the listener already.
                        return;
                    }
                }
                synchronized (BluetoothScanCoordinator.this) {
                    // stopScan has told the listener already.
                    if (scanExecutor.isShutdown()) {
                        return;
                    }
                }
                listener.onScanningComplete();

            }
        });
    }

    public synchronized void stopScan() {
        currentlyScanning.stopScan();
        executor.shutdownNow();
        // A shut-down executor rejects new tasks, so a fresh one is needed for the next startScan.
        executor = Executors.newSingleThreadExecutor();
        if (listener != null) {
            listener.onScanningComplete();
        }
    }

    public static interface ScanListener {
        void onScanning(Providers providers);

        void onScanningComplete();
    }

}
