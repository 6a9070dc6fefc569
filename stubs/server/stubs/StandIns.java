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
            server.start();
        }
        SatPhones.start();
        return server;
    }
}
