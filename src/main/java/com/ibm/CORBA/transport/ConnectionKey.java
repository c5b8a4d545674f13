/*
 * Value key for connection tables: two keys are equal when the ports match and the host strings
 * are equal, so host names compare case-sensitively and a host name and its address make different
 * keys; a null host throws NullPointerException.
 */
package com.ibm.CORBA.transport;

/** Identifies a connection by the remote host and port. */
public class ConnectionKey {
    private final String host;
    private final int port;

    public ConnectionKey(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public boolean equals(Object other) {
        return other instanceof ConnectionKey && ((ConnectionKey)other).port == this.port && ((ConnectionKey)other).host.equals(this.host);
    }

    public int hashCode() {
        return this.host.hashCode() * 31 + this.port;
    }

    public String toString() {
        return this.host + ":" + this.port;
    }
}
