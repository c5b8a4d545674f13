/*
 * Pool that takes a connection and returns a handle, which is passed back with the connection to
 * remove it.
 */
package com.ibm.CORBA.transport;

import com.ibm.CORBA.iiop.ORBConnection;

public interface ReaderPool {
    Object addConnection(ORBConnection connection);

    void removeConnection(ORBConnection connection, Object handle);
}
