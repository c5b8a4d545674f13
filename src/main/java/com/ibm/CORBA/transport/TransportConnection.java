/*
 * Socket-level view of a connection: local and remote ends, a parameter string, attached data and
 * its own removal.
 */
package com.ibm.CORBA.transport;

public interface TransportConnection {
    int getLocalPort();

    String getLocalHostName();

    String getRemoteHost();

    int getRemotePort();

    void removeConnection();

    String getConnectionParameterString();

    Object getConnectionData();
}
