/*
 * Simulates a satellite phone by starting a background thread on construction. Every two seconds
 * the thread reports a battery level, a signal level and a connection status to the given
 * listener. Each value is picked by cycling a counter through the enum's ordinals, so the reports
 * step through every constant in declaration order and then wrap around.
 */
package aldevo.android.wicisandroid.local.satphones.thuraya;

public class SimulatedThurayaConnection {

    public SimulatedThurayaConnection(final ThurayaConnectionListener listener) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                int counter = 0;
                while (true) {
                    // Battery and signal get the same level from the same counter, so the two
                    // always change together.
                    listener.onBatteryLevel(getLevel(counter));
                    listener.onSignalLevel(getLevel(counter));
                    listener.onConnectionLevel(getConnectionLevel(counter));
                    counter++;
                    // An interrupt only prints a stack trace, and the loop carries on with the
                    // next report.
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        thread.start();
    }

    private ThurayaConnectionListener.Level getLevel(int counter) {
        // Maps the counter onto an ordinal. For a three-constant enum, counters 0, 1, 2 and 3 give
        // ordinals 0, 1, 2 and 0.
        int wanted = counter % ThurayaConnectionListener.Level.values().length;
        for (ThurayaConnectionListener.Level level : ThurayaConnectionListener.Level.values()) {
            if (level.ordinal() == wanted) {
                return level;
            }
        }
        throw new IllegalStateException("Shouldn't reach here");
    }

    private ThurayaConnectionListener.ConnectionStatus getConnectionLevel(int counter) {
        int wanted = counter % ThurayaConnectionListener.ConnectionStatus.values().length;
        for (ThurayaConnectionListener.ConnectionStatus level : ThurayaConnectionListener.ConnectionStatus.values()) {
            if (level.ordinal() == wanted) {
                return level;
            }
        }
        throw new IllegalStateException("Shouldn't reach here");
    }
}
