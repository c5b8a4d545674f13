package com.ibm.rmi.transport;

import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.ORBForTransports;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.transport.ConnectionKey;
import com.ibm.CORBA.transport.ConnectionTable;
import com.ibm.CORBA.transport.TransportConnectionBase;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;

/** A plain TCP socket connection. */
public class TCPTransportConnection extends TransportConnectionBase {
    /** Server side: an accepted socket, registered in the table and given a reader. */
    TCPTransportConnection(ConnectionTable table, Socket socket, ORBForTransports orbForTransports) {
        super(table, socket, orbForTransports.getReaderPool(), orbForTransports);
        // the base constructor closes the socket when it could not set the connection up
        if (!socket.isClosed()) {
            activateServer();
        }
    }

    /** Client side: connect() opens the socket. */
    TCPTransportConnection(ORBForTransports orbForTransports, ConnectionTable table, ConnectionKey key, ORBConnection conn, Profile profile) {
        super(orbForTransports, table, key, conn, orbForTransports.getReaderPool(), profile);
    }

    public ConnectionKey createKey(String remoteHost, int remotePort) {
        return new ConnectionKey(remoteHost, remotePort);
    }

    public Socket createSocket(String address, int port) throws Exception {
        // No local address is given, so the system picks one.
        return createSocket(address, port, null);
    }

    /** Bound to localInetAddress (com.ibm.CORBA.LocalHost) on any free port; null: any local address. */
    public Socket createSocket(String address, int port, InetAddress localInetAddress) throws Exception {
        // Local port 0 means any free local port.
        Socket socket = new Socket(address, port, localInetAddress, 0);
        // connecting to a free local port can meet itself (TCP simultaneous open): nobody listens there
        if (socket.getLocalPort() == port && socket.getLocalAddress().equals(socket.getInetAddress())) {
            socket.close();
            // The socket is closed first to free the port, and the error then looks like any
            // refused connection to callers.
            throw new ConnectException("Connection refused: " + address + ":" + port);
        }
        return socket;
    }

    public Object getConnectionData() {
        // Callers receive the raw Socket as the connection data.
        return getSocket();
    }
}
