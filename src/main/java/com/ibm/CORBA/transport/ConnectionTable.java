/*
 * Table of connections keyed by ConnectionKey, with add, remove, a check, and a cleanUp that
 * returns a boolean.
 */
package com.ibm.CORBA.transport;

import com.ibm.CORBA.iiop.ORBConnection;

public interface ConnectionTable {
    void addConnection(ConnectionKey key, ORBConnection connection);

    void removeConnection(ConnectionKey key);

    void checkConnectionTable();

    boolean cleanUp();
}
