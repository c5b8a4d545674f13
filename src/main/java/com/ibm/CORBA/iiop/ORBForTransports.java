/*
 * The ORB as a transport sees it: it makes server and client connections, gives the reader pool,
 * stores one transport data object and reads properties.
 */
package com.ibm.CORBA.iiop;

import com.ibm.CORBA.transport.ReaderPool;

public interface ORBForTransports {
    ORBConnection createORBConnectionForServer();

    ORBConnection createORBConnectionForClient();

    ReaderPool getReaderPool();

    Object getTransportData();

    void setTransportData(Object data);

    String getProperty(String name);
}
