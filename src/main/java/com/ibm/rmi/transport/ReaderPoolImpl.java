package com.ibm.rmi.transport;

import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.ReaderPool;
import com.ibm.rmi.iiop.Connection;

import java.util.Hashtable;

/** One reader thread per connection, reading its messages until the connection is removed. */
public class ReaderPoolImpl implements ReaderPool {
    private final Hashtable readers = new Hashtable();

    public Object addConnection(ORBConnection connection) {
        Reader reader = new Reader((Connection)connection);
        // registered before it starts, so a connection that fails at once still stops its reader
        this.readers.put(connection, reader);
        reader.start();
        // The reader serves as the handle that is passed back to removeConnection.
        return reader;
    }

    /** Found by connection: a connection that fails while being added is removed before its handle is known. */
    public void removeConnection(ORBConnection connection, Object handle) {
        Reader reader = (Reader)this.readers.remove(connection);
        if (reader != null) {
            // The reader stops only after its current doReaderWorkOnce call returns.
            reader.done = true;
        }
    }

    static class Reader extends Thread {
        private final Connection connection;
        volatile boolean done;

        Reader(Connection connection) {
            super("ORB reader");
            this.connection = connection;
            // Daemon, so reader threads never keep the JVM alive.
            setDaemon(true);
        }

        public void run() {
            try {
                while (!this.done) {
                    // Any exception ends this thread for good and is only traced. The map entry
                    // stays until removeConnection.
                    this.connection.doReaderWorkOnce();
                }
            } catch (Exception e) {
                if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.trace(8208L, this, "run", e.toString());
            }
        }
    }
}
