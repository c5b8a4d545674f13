package com.ibm.rmi.iiop;

import java.io.IOException;

/** A GIOP message being written: header, message header fields, then the body. */
public class IIOPOutputStream extends CDROutputStream implements com.ibm.CORBA.iiop.IIOPOutputStream {
    protected Connection conn;
    protected Message message;
    private OutCallDesc call;

    public IIOPOutputStream(ORB orb, Connection conn) {
        super(orb);
        this.conn = conn;
    }

    public IIOPOutputStream(ORB orb, Connection conn, byte major, byte minor) {
        super(orb, major, minor);
        this.conn = conn;
    }

    /** A reply on the request's connection, in the request's GIOP version. */
    public IIOPOutputStream(IIOPInputStream in) {
        this((ORB)in.orb(), in.getConnection(), in.getGIOPMajor(), in.getGIOPMinor());
    }

    protected int getTcsC() {
        return this.conn == null ? super.getTcsC() : this.conn.getCharCodeSet();
    }

    protected int getTcsW() {
        return this.conn == null ? super.getTcsW() : this.conn.getWCharCodeSet();
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    public com.ibm.CORBA.iiop.Message getMessage() {
        return this.message;
    }

    /** Patches the message size (body size, after the 12-byte header) and writes the message. */
    public void writeTo(java.io.OutputStream out) throws IOException {
        int bodySize = this.index - 12;
        for (int i = 0; i < 4; i++) {
            this.buf[8 + i] = (byte)(bodySize >>> (8 * (this.littleEndian ? i : 3 - i)));
        }

        this.message.size = this.index;
        if (((ORB)this.orb).commTraceEnabled()) {
            Message.commTrace("OUT", this.message, this.buf, 0, this.index);
        }

        super.writeTo(out);
    }

    /** The last (or only) fragment is out: the call descriptor kept for further fragments is dropped. */
    public void lastFragSent() {
        this.call = null;
    }

    public void setCall(OutCallDesc call) {
        this.call = call;
    }

    public OutCallDesc getCall() {
        return this.call;
    }
}
