package com.ibm.rmi.iiop;

import java.io.IOException;

import org.omg.CORBA.NO_IMPLEMENT;

public class IIOPInputStream extends CDRInputStream implements com.ibm.CORBA.iiop.IIOPInputStream {
    protected Connection conn;
    protected Message message;

    public IIOPInputStream() {
    }

    public IIOPInputStream(com.ibm.CORBA.iiop.ORB orb, Connection conn) {
        super(orb, null, 0, conn);
        this.conn = conn;
    }

    public IIOPInputStream(com.ibm.CORBA.iiop.ORB orb, byte[] data, int size, boolean littleEndian, Message message) {
        super(orb, data, size, littleEndian);
        this.message = message;
    }

    public IIOPInputStream(Connection conn, byte[] data, Message message, int offset) throws IOException {
        super(conn.getORB(), data, offset + message.getSize(), conn);
        this.conn = conn;
        this.message = message;
    }

    Connection getConnection() {
        return this.conn;
    }

    public com.ibm.CORBA.iiop.Message getMessage() {
        return this.message;
    }

    public boolean isFirstFragment() {
        throw new NO_IMPLEMENT();
    }

    public void logCommTrace() {
        throw new NO_IMPLEMENT();
    }
}
