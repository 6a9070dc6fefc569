/*
 * Starts, on 127.0.0.1, every stand-in that a run of the app needs: the monitoring server and the
 * device stand-ins. Runs and tests call start() before the app starts.
 */
package stubs;

import java.io.IOException;

public class StandIns {
    private static MonitoringServer server;
    // Robolectric loads this class once per sandbox (test classes with other settings get their
    // own), so an earlier sandbox's server may still hold the port: its stop hook, kept JVM-wide,
    // is run first.
    private static final String RUNNING = "stubs.StandIns.running";

    public static synchronized MonitoringServer start() throws IOException {
        if (server == null) {
            Object running = System.getProperties().get(RUNNING);
            if (running instanceof Runnable) {
                ((Runnable) running).run();
            }
            server = new MonitoringServer(MonitoringServer.PORT);
            RestApi.on(server);
            DeviceLink.register(server);
            server.handle("/instagram/", new InstagramStandIn());
            server.start();
            System.getProperties().put(RUNNING, new Runnable() {
                @Override
                public void run() {
                    stop();
                }
            });
        }
        Phone.start();
        BluetoothDevices.start();
        SatPhones.start();
        return server;
    }

    /** Stops the stand-ins, as when the server goes down; start() brings them back. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }
}
