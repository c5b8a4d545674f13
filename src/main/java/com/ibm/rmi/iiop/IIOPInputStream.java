package com.ibm.rmi.iiop;

import java.io.IOException;

/** A received GIOP message; the constructors leave the stream at the start of the body. */
public class IIOPInputStream extends CDRInputStream implements com.ibm.CORBA.iiop.IIOPInputStream {
    protected Connection conn;
    protected Message message;

    public IIOPInputStream() {
    }

    public IIOPInputStream(com.ibm.CORBA.iiop.ORB orb, Connection conn) {
        super(orb, null, 0, conn);
        this.conn = conn;
    }

    /** A whole message in data[0..size). */
    public IIOPInputStream(com.ibm.CORBA.iiop.ORB orb, byte[] data, int size, boolean littleEndian, Message message) {
        super(orb, data, size, littleEndian);
        this.message = message;
        // The header starts at 0: data holds just this message.
        this.readHeader(0);
    }

    /** The message at data[offset], read from conn. */
    public IIOPInputStream(Connection conn, byte[] data, Message message, int offset) throws IOException {
        // The end is offset + getSize() while the body starts at offset + 12, so getSize counts
        // the 12-byte header too.
        super(conn.getORB(), data, offset + message.getSize(), conn);
        this.conn = conn;
        this.message = message;
        // The byte order comes from the header flags.
        this.littleEndian = message.isLittleEndian();
        this.readHeader(offset);
    }

    // The header fields of a message with more fragments are read later (Message.read), as they may span fragments; its
    // request id is peeked in this fragment (GIOP 1.1: after the service contexts, if there; its Fragments come under id 0)
    private void readHeader(int offset) {
        this.start = offset;
        // Skips the 12-byte GIOP header.
        this.index = offset + 12;
        this.setGIOPVersion(this.message.getGIOPMajor(), this.message.getGIOPMinor(), false);
        this.fragmentable = this.message.isFragmentToFollow();
        // A Fragment (type 7) or a message that is not split has its header read now.
        if (this.message.getType() == 7 || !this.fragmentable) {
            this.message.read(this);
            this.logCommTrace();
        } else {
            this.fragmentable = false;
            try {
                if (this.message.preGIOP12()) {
                    this.conn.fragments.put(0, new java.util.LinkedList());
                    this.message.read(this);
                } else {
                    this.message.requestId = this.read_ulong();
                }
            } catch (org.omg.CORBA.MARSHAL e) {
                // the GIOP 1.1 header goes on in the next fragment: the id stays 0
            }
            this.fragmentable = true;
            // Rewinds to the body start so the header fields are read again, from the beginning,
            // when the message is read in full.
            this.index = offset + 12;
        }
    }

    Connection getConnection() {
        return this.conn;
    }

    public com.ibm.CORBA.iiop.Message getMessage() {
        return this.message;
    }

    /** GIOP 1.2 Request and Reply bodies start on an 8-byte boundary. */
    void alignBody() {
        // An empty body has nothing to align.
        if (this.index < this.size) {
            this.alignAndCheck(8, 0);
        }
    }

    /** False for the streams of Fragment messages. */
    public boolean isFirstFragment() {
        return this.message.getType() != 7;
    }

    public void logCommTrace() {
        if (((ORB)this.orb).commTraceEnabled()) {
            Message.commTrace("IN", this.message, this.buf, this.start, this.size - this.start);
        }
    }

    /** Appends the body of the next fragment of this message to the buffer. */
    public void getNextBuffer() {
        IIOPInputStream next = (IIOPInputStream)this.conn.getNextFragment(this.message.preGIOP12() ? 0 : this.message.getRequestId(), this.message.getType());
        if (this.message.preGIOP12() && this.message.getRequestId() != 0) {
            this.conn.fragments.remove(this.message.getRequestId()); // the list processInput opened under the peeked id
        }
        // Only the next fragment's body is appended: its index already stands past its header.
        int length = next.size - next.index;
        // E.g. 100 bytes held and an 80-byte fragment whose index is 16 give a 164-byte buffer.
        byte[] data = new byte[this.size + length];
        System.arraycopy(this.buf, 0, data, 0, this.size);
        System.arraycopy(next.buf, next.index, data, this.size, length);
        this.buf = data;
        this.size += length;
        // The last fragment clears the flag, so no further fragment is fetched.
        this.fragmentable = next.message.isFragmentToFollow();
    }
}
