package com.ibm.rmi.iiop;

import org.omg.CORBA.SystemException;

/** Locate status: 0 UNKNOWN_OBJECT, 1 OBJECT_HERE, 2 OBJECT_FORWARD, 3 OBJECT_FORWARD_PERM, 4 LOC_SYSTEM_EXCEPTION, 5 LOC_NEEDS_ADDRESSING_MODE. */
public class LocateReplyMessage extends Message {
    private int status;
    private IIOPInputStream body;

    LocateReplyMessage(byte major, byte minor) {
        super(major, minor);
        this.type = 4;
    }

    public LocateReplyMessage(int requestId, int status, byte major, byte minor) {
        this(major, minor);
        this.requestId = requestId;
        this.status = status;
    }

    public int getLocateReplyStatus() {
        return this.status;
    }

    /** The system exception carried by a LOC_SYSTEM_EXCEPTION reply; the body is not consumed. */
    public SystemException getSystemException() {
        return peekSystemException(this.body);
    }

    /** The disposition asked for by a LOC_NEEDS_ADDRESSING_MODE reply; the body is not consumed. */
    public short getAddressingDisposition() {
        // Mark and reset leave the body at its start, so it can be read again.
        int mark = this.body.mark();
        short disposition = this.body.read_short();
        this.body.reset(mark);
        return disposition;
    }

    protected void writeFields(IIOPOutputStream out) {
        out.write_ulong(this.requestId);
        out.write_ulong(this.status);
    }

    public void read(IIOPInputStream in) {
        this.requestId = in.read_ulong();
        this.status = in.read_ulong();
        // The stream is kept positioned after the status, where an exception or disposition
        // begins. Only read() sets body, so the getters need it first.
        this.body = in;
    }
}
