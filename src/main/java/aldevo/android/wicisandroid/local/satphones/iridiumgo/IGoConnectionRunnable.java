/*
 * Body of the connection's reader thread: it opens the socket to the host and port chosen through
 * SatPhoneAddresses, then drives IGoConnection's receive loop. It shares the package-private
 * socket and initialized fields with IGoConnection, which is why it sits in the same package.
 */
package aldevo.android.wicisandroid.local.satphones.iridiumgo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import trikita.log.Log;

import aldevo.android.wicisandroid.local.satphones.SatPhoneAddresses;

/**
 * Connects with a 1 second timeout and resets the latch on failure. Otherwise it releases waiters,
 * runs the callback and then reads replies until the socket is closed.
 */
class IGoConnectionRunnable implements Runnable {
    final IGoConnection connection;
    final Runnable afterInitialize;

    IGoConnectionRunnable(IGoConnection connection, Runnable afterInitialize) {
        this.connection = connection;
        this.afterInitialize = afterInitialize;
    }

    @Override
    public void run() {
        // Assigned before connecting so send and shutDownNow see this socket; after a failed
        // connect the field still holds it, unconnected.
        connection.socket = new Socket();
        try {
            connection.socket.connect(new InetSocketAddress(InetAddress.getByName(SatPhoneAddresses.host(SatPhoneAddresses.IRIDIUM_GO, IGoConnection.ADDRESS)), SatPhoneAddresses.port(SatPhoneAddresses.IRIDIUM_GO, IGoConnection.PORT)), 1000);
        } catch (IOException e) {
            Log.e("IGoConnection", "Failed to connect to  Iridium Go");
            connection.reset();
            return;
        }
        // The latch is released before the callback, so a callback that calls connectSatellite
        // does not wait.
        connection.initialized.countDown();
        afterInitialize.run();
        final IGoConnection.ResponseProcessor processor = connection.new ResponseProcessor();
        // Ends when shutDownNow or a failed read closes the socket; each pass reads once or
        // pauses.
        while (!connection.socket.isClosed()) {
            connection.doReceiveMessageLoop(processor);
        }
    }
}
