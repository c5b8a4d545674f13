package com.ibm.rmi.transport;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.ConnectionKey;
import com.ibm.CORBA.transport.ConnectionTable;
import com.ibm.CORBA.transport.Transport;
import com.ibm.rmi.iiop.Connection;

import java.util.Enumeration;
import java.util.Hashtable;

/** The ORB's open connections, one per remote host and port. */
public class ConnectionTableImpl implements ConnectionTable {
    private final ORB orb;
    private final Transport transport;
    /**
     * Maps a host and port key to its connection. Compound steps run under this object's lock.
     */
    private final Hashtable connections = new Hashtable();

    public ConnectionTableImpl(ORB orb, Transport transport) {
        this.orb = orb;
        this.transport = transport;
    }

    /** The connection to the profile's host and port, opened when there is none yet. */
    public Connection getConnection(Profile profile) {
        ConnectionKey key = new ConnectionKey(profile.getHost(), profile.getPort());
        ORBConnection conn;
        synchronized (this) {
            conn = (ORBConnection)this.connections.get(key);
            if (conn != null) {
                ((Connection)conn).updateTimeStamp(); // used now: the idle clean-up closes the least recently used
                return (Connection)conn;
            }
            // The connection enters the table before it connects, so a second caller for the same
            // host and port finds it instead of opening another.
            conn = this.orb.getORBForTransports().createORBConnectionForClient();
            ((Connection)conn).updateTimeStamp();
            this.connections.put(key, conn);
        }
        // other callers find the connection OPENING and wait until connect settles it
        this.transport.createConnection(this, key, conn, profile).connect();
        // Adding this connection may have pushed the table past the high water mark.
        checkConnectionTable();
        return (Connection)conn;
    }

    public synchronized void addConnection(ConnectionKey key, ORBConnection connection) {
        // Any connection already under the key is replaced.
        this.connections.put(key, connection);
    }

    public synchronized void removeConnection(ConnectionKey key) {
        // A null key is ignored, because Hashtable rejects null keys.
        if (key != null) {
            this.connections.remove(key);
        }
    }

    /** Past the high water mark, idle connections are closed down to the low water mark. */
    public void checkConnectionTable() {
        // With a high mark of 100, a low mark of 80 and 101 connections, idle ones are closed
        // until 80 remain or none is idle.
        if (this.connections.size() > this.orb.getHighWaterMark()) {
            // cleanUp returns false when nothing is idle, which ends the loop even above the low
            // water mark.
            while (this.connections.size() > this.orb.getLowWaterMark() && cleanUp()) {
            }
        }
    }

    /** Closes the least recently used idle connection; false when none is idle. */
    public boolean cleanUp() {
        Connection stalest = null;
        synchronized (this) {
            for (Enumeration e = this.connections.elements(); e.hasMoreElements();) {
                Connection conn = (Connection)e.nextElement();
                // The first idle connection is compared against null.
                if (!conn.isBusy() && conn.isMoreStaleThan(stalest)) {
                    stalest = conn;
                }
            }
        }
        if (stalest == null) {
            return false;
        }
        try {
            // Closed outside the table lock, so closing does not hold up other threads using the
            // table.
            stalest.cleanUp();
            return true;
        } catch (Exception e) {
            if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.trace(8208L, this, "cleanUp", e.toString());
            return false;
        }
    }

    /** Closes every connection (ORB shutdown). */
    public void closeAll() {
        Object[] all;
        synchronized (this) {
            // The table is emptied under the lock, and the connections are deleted after the lock
            // is released.
            all = this.connections.values().toArray();
            this.connections.clear();
        }
        for (int i = 0; i < all.length; i++) {
            ((Connection)all[i]).delete();
        }
    }
}
