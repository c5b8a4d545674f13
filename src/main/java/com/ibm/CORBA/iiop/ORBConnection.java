/*
 * Connection that is handed its input and output streams and its transport connection, and that
 * can be aborted.
 */
package com.ibm.CORBA.iiop;

import com.ibm.CORBA.transport.TransportConnection;

public interface ORBConnection {
    void setStreams(java.io.InputStream in, java.io.OutputStream out, TransportConnection transportConnection);

    void abortConnection();
}
