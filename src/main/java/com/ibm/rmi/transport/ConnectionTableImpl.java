package com.ibm.rmi.transport;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.transport.ConnectionKey;
import com.ibm.CORBA.transport.ConnectionTable;
import com.ibm.CORBA.transport.Transport;

import org.omg.CORBA.NO_IMPLEMENT;

public class ConnectionTableImpl implements ConnectionTable {
    public ConnectionTableImpl(ORB orb, Transport transport) {
    }

    public void addConnection(ConnectionKey key, ORBConnection connection) {
        throw new NO_IMPLEMENT();
    }

    public void removeConnection(ConnectionKey key) {
        throw new NO_IMPLEMENT();
    }

    public void checkConnectionTable() {
        throw new NO_IMPLEMENT();
    }

    public boolean cleanUp() {
        throw new NO_IMPLEMENT();
    }
}
