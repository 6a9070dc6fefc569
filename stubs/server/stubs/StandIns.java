/*
 * Starts, on 127.0.0.1, every stand-in that a run of the app needs: the monitoring server and the
 * device stand-ins. Runs and tests call start() before the app starts.
 */
package stubs;

import java.io.IOException;

public class StandIns {
    private static MonitoringServer server;

    public static synchronized MonitoringServer start() throws IOException {
        if (server == null) {
            server = new MonitoringServer(MonitoringServer.PORT);
            RestApi.on(server);
            DeviceLink.register(server);
            server.handle("/instagram/", new InstagramStandIn());
            server.start();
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
