package com.ibm.rmi.iiop;

import java.io.IOException;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.SystemException;

/** A GIOP message being written: header, message header fields, then the body. */
public class IIOPOutputStream extends CDROutputStream implements com.ibm.CORBA.iiop.IIOPOutputStream {
    protected Connection conn;
    protected Message message;
    private OutCallDesc call;
    private int fragmentSize; // 0: the message is not split
    private int base; // stream offset of buf[0] in the message the receiver reassembles
    private Message first; // the message whose Fragments this stream writes now

    public IIOPOutputStream(ORB orb, Connection conn) {
        super(orb);
        this.conn = conn;
    }

    public IIOPOutputStream(ORB orb, Connection conn, byte major, byte minor) {
        super(orb, major, minor);
        this.conn = conn;
        // Fragmenting needs GIOP 1.1 or later, a connection and a configured fragment size. The
        // buffer then starts at exactly that size, so grow() runs as soon as it fills.
        if (conn != null && minor > 0 && orb.getFragmentSize() > 0) {
            this.fragmentSize = orb.getFragmentSize();
            this.buf = new byte[this.fragmentSize];
        }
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

    /** The message this stream began with; its Fragment messages may follow it. */
    Message getFirstMessage() {
        return this.first == null ? this.message : this.first;
    }

    public int get_offset() {
        return this.base + this.index;
    }

    /**
     * A full buffer goes out as a fragment (more-fragments flag set) unless a value chunk is open; the rest follows in
     * a Fragment message. Cuts keep alignment: fragments after the first carry their data from offset 16 (GIOP 1.2) or 12.
     */
    protected void grow(int n) {
        // A GIOP 1.1 Fragment has only the 12-byte header. In 1.2 the request id follows it, so
        // the data starts at 16. For 1.0, fragmentSize is 0 and this value goes unused.
        int header = this.getGIOPMinor() == 1 ? 12 : 16;
        // Rounds index down so that cut - header is a multiple of 8. Example: header 16, index
        // 1003 gives 987 & 7 = 3, so cut is 1000. The shift of base then keeps 8-byte alignment.
        int cut = this.index - ((this.index - header) & 7);
        if (this.fragmentSize == 0 || this.message == null || this.inChunk() || cut <= header) {
            super.grow(n);
            return;
        }
        if (this.first == null) {
            this.first = this.message;
        }
        int end = this.index;
        this.index = cut;
        // Bit 1 of the flags byte is the more-fragments flag.
        this.buf[6] |= 2;
        try {
            // The last argument is true once the message being sent is a Fragment rather than the
            // first message.
            this.conn.sendFragment(this, this.first.getRequestId(), this.first.getType(), this.message != this.first);
        } catch (Exception e) {
            throw e instanceof SystemException ? (SystemException)e : new COMM_FAILURE(e.getMessage(), 1229124368, CompletionStatus.COMPLETED_NO);
        }
        this.message = new Message(this.getGIOPMajor(), this.getGIOPMinor());
        this.message.setType(7);
        this.message.setRequestId(this.first.getRequestId());
        byte[] old = this.buf;
        // Large enough for the carried tail plus the n bytes the caller is about to write.
        this.buf = new byte[Math.max(this.fragmentSize, header + end - cut + n)];
        System.arraycopy(old, 0, this.buf, 0, header); // GIOP header (and the 1.2 request id, first in every message)
        System.arraycopy(old, cut, this.buf, header, end - cut);
        // The new Fragment starts as the last one; its flag is set again only if it fills in turn.
        this.buf[6] &= ~2;
        this.buf[7] = 7;
        // Keeps get_offset continuous. Example: cut 1000, header 16 adds 984 to base, and index
        // becomes 16 + (end - 1000), so base + index equals the old base + end.
        this.base += cut - header;
        this.index = header + end - cut;
    }

    /** Octet sequences are split at the fragment size. */
    public void write_octet_array(byte[] v, int off, int len) {
        while (len > 0) {
            // At least one byte per pass, so a full buffer still makes progress: that write
            // triggers grow() and a fragment.
            int part = this.fragmentSize == 0 ? len : Math.max(1, Math.min(len, this.buf.length - this.index));
            super.write_octet_array(v, off, part);
            off += part;
            len -= part;
        }
    }

    /** Patches the message size (body size, after the 12-byte header) and writes the message. */
    public void writeTo(java.io.OutputStream out) throws IOException {
        // The GIOP size field excludes the 12-byte header.
        int bodySize = this.index - 12;
        for (int i = 0; i < 4; i++) {
            // Bytes go in the stream's byte order, matching flag bit 0 written by Message.write.
            this.buf[8 + i] = (byte)(bodySize >>> (8 * (this.littleEndian ? i : 3 - i)));
        }

        // The whole size, header included, as Message.getSize reports.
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
