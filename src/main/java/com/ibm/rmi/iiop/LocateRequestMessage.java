/*
 * Carries a LocateRequest's fields after the GIOP header: the request id, then the target address,
 * whose layout depends on whether the version is before GIOP 1.2.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;

/** A LocateRequest: a request id and the target, addressed and checked as a Request's. */
public class LocateRequestMessage extends RequestMessage {
    /**
     * Used by Message.createMessage when the header's type byte is 3; the fields are filled in
     * later by read.
     */
    LocateRequestMessage(byte major, byte minor) {
        super(major, minor);
        this.type = 3;
    }

    public LocateRequestMessage(int requestId, IOR ior, byte major, byte minor, short addressingDisposition) {
        this(major, minor);
        this.requestId = requestId;
        this.target = new TargetAddress(addressingDisposition, null, ior);
    }

    protected void writeFields(IIOPOutputStream out) {
        out.write_ulong(this.requestId);
        this.target.write(out, this.preGIOP12());
    }

    /**
     * Reads in the same order writeFields writes.
     */
    public void read(IIOPInputStream in) {
        this.requestId = in.read_ulong();
        this.target = TargetAddress.read(in, this.preGIOP12());
    }
}
