package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;

public class LocateRequestMessage extends Message {
    private TargetAddress target;
    private com.ibm.CORBA.iiop.ORB orb;

    LocateRequestMessage(byte major, byte minor) {
        super(major, minor);
        this.type = 3;
    }

    public LocateRequestMessage(int requestId, IOR ior, byte major, byte minor, short addressingDisposition) {
        this(major, minor);
        this.requestId = requestId;
        this.target = new TargetAddress(addressingDisposition, null, ior);
    }

    public void setOrb(com.ibm.CORBA.iiop.ORB orb) {
        this.orb = orb;
    }

    /** True when a GIOP 1.2 locate request is not addressed the way the ORB asks for. */
    public boolean needsReAddressing() {
        return !this.preGIOP12() && this.target.disposition != this.orb.getAddressingDisposition();
    }

    public ObjectKey getObjectKeyObject() {
        return this.target.getObjectKeyObject();
    }

    protected void writeFields(IIOPOutputStream out) {
        out.write_ulong(this.requestId);
        this.target.write(out, this.preGIOP12());
    }

    public void read(IIOPInputStream in) {
        this.requestId = in.read_ulong();
        this.target = TargetAddress.read(in, this.preGIOP12());
    }
}
