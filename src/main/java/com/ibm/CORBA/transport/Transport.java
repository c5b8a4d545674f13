package com.ibm.CORBA.transport;

import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.Profile;

/** A kind of socket: its listener and its client connections. */
public interface Transport {
    /** Accepts connections on port (0: any free port) into the table; returns the port listened on. */
    int createListener(int port, ConnectionTable table);

    /** A client connection to the profile's host and port; its connect() opens the socket. */
    TransportConnectionBase createConnection(ConnectionTable table, ConnectionKey key, ORBConnection conn, Profile profile);

    void shutdown();
}
