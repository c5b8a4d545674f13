/*
 * Opens sockets for the ORB over TCP. createListener binds one ServerSocket with the ORB's queue
 * depth and starts a daemon thread. That thread wraps each accepted socket in a server-side
 * TCPTransportConnection, which takes over registration and reading. createConnection only builds
 * the client-side object; its connect() opens the socket. shutdown closes the listener, which ends
 * the accept loop. The listener field is guarded by this object's monitor.
 */
package com.ibm.rmi.transport;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.ORBForTransports;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.ConnectionKey;
import com.ibm.CORBA.transport.ConnectionTable;
import com.ibm.CORBA.transport.Transport;
import com.ibm.CORBA.transport.TransportConnectionBase;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;

/** The TCP transport: one listener thread accepting sockets, and client sockets on demand. */
public class TCPTransport implements Transport {
    private final ORB orb;
    private final ORBForTransports orbForTransports;
    /**
     * Null until createListener succeeds; a later call replaces it, and shutdown closes only the
     * latest.
     */
    private ServerSocket listener;

    public TCPTransport(ORB orb, ORBForTransports orbForTransports) {
        this.orb = orb;
        this.orbForTransports = orbForTransports;
    }

    public synchronized int createListener(int port, final ConnectionTable table) {
        try {
            // Port 0 lets the system pick; the port actually bound is what this method returns.
            this.listener = new ServerSocket(port, this.orb.getSocketQueueDepth());
        } catch (IOException e) {
            // A bind failure is reported as COMM_FAILURE with COMPLETED_NO.
            throw new COMM_FAILURE("listener on port " + port + ": " + e, 1229124361, CompletionStatus.COMPLETED_NO);
        }
        // The thread keeps its own reference, so it still watches this socket if the field is
        // replaced.
        final ServerSocket server = this.listener;
        Thread acceptor = new Thread("ORB listener " + server.getLocalPort()) {
            public void run() {
                // After shutdown closes the socket, accept throws and the catch traces it. The
                // loop then sees the socket closed and ends.
                while (!server.isClosed()) {
                    try {
                        Socket socket = server.accept();
                        // Nagle's algorithm is disabled, so small GIOP messages are sent without
                        // delay.
                        socket.setTcpNoDelay(true);
                        new TCPTransportConnection(table, socket, TCPTransport.this.orbForTransports);
                    } catch (Exception e) { // one failed connection must not end the listener
                        if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.trace(8208L, this, "run", e.toString());
                    }
                }
            }
        };
        // A daemon thread does not keep the JVM alive.
        acceptor.setDaemon(true);
        acceptor.start();
        return server.getLocalPort();
    }

    public TransportConnectionBase createConnection(ConnectionTable table, ConnectionKey key, ORBConnection conn, Profile profile) {
        // No socket is opened here; the caller must call connect().
        return new TCPTransportConnection(this.orbForTransports, table, key, conn, profile);
    }

    public synchronized void shutdown() {
        try {
            if (this.listener != null) {
                // Nothing to close if createListener never succeeded.
                this.listener.close();
            }
        } catch (IOException e) {
            if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.trace(8208L, this, "shutdown", e.toString());
        }
    }
}
