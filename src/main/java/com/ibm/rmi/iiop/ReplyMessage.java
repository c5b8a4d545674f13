package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ServiceContext;

import org.omg.CORBA.SystemException;

/** Reply status: 0 NO_EXCEPTION, 1 USER_EXCEPTION, 2 SYSTEM_EXCEPTION, 3 LOCATION_FORWARD, 4 LOCATION_FORWARD_PERM, 5 NEEDS_ADDRESSING_MODE. */
public class ReplyMessage extends Message {
    private int status;
    private IIOPInputStream body;
    private SystemException exception;

    ReplyMessage(byte major, byte minor) {
        super(major, minor);
        // GIOP message type 1, Reply.
        this.type = 1;
    }

    /** A reply without service contexts (the request is not needed for them). */
    public ReplyMessage(RequestMessage request, int requestId, int status, byte major, byte minor) {
        this((ServiceContext[])null, requestId, status, major, minor);
    }

    public ReplyMessage(ServiceContext[] contexts, int requestId, int status, byte major, byte minor) {
        this(major, minor);
        this.contexts = contexts;
        this.requestId = requestId;
        this.status = status;
    }

    public boolean needsReAddressing() {
        return this.status == 5;
    }

    public int getReplyStatus() {
        return this.status;
    }

    /** The system exception carried by a SYSTEM_EXCEPTION reply; the body is not consumed. */
    public SystemException getSystemException() {
        // Cached, so later calls return the first result without reading the body again.
        if (this.exception == null) {
            this.exception = peekSystemException(this.body);
        }

        return this.exception;
    }

    /** The repository id of a USER_EXCEPTION reply; the body is not consumed. */
    public String getExceptionId() {
        // The mark and reset leave the body at its start, so the caller can still unmarshal the
        // whole exception.
        int mark = this.body.mark();
        String id = this.body.read_string();
        this.body.reset(mark);
        return id;
    }

    protected void writeFields(IIOPOutputStream out) {
        // The field order depends on the version: before GIOP 1.2 the service contexts come first,
        // from 1.2 they follow the status. read keeps the same order.
        if (this.preGIOP12()) {
            writeServiceContexts(this.contexts, out);
        }

        out.write_ulong(this.requestId);
        out.write_ulong(this.status);
        if (!this.preGIOP12()) {
            writeServiceContexts(this.contexts, out);
            out.alignAndReserve(8, 0); // the body starts on an 8-byte boundary
        }
    }

    public void read(IIOPInputStream in) {
        if (this.preGIOP12()) {
            this.contexts = readServiceContexts(in);
        }

        this.requestId = in.read_ulong();
        this.status = in.read_ulong();
        if (!this.preGIOP12()) {
            this.contexts = readServiceContexts(in);
            // Skips the padding that alignAndReserve(8, 0) wrote, so the body starts on the same
            // 8-byte boundary.
            in.alignBody();
        }

        // The same stream, positioned at the start of the body; reading the body advances it.
        this.body = in;
    }
}
