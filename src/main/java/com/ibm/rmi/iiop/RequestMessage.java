package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServiceContext;

public class RequestMessage extends Message {
    private boolean responseExpected;
    TargetAddress target;
    private String operation;
    private com.ibm.CORBA.iiop.ORB orb;

    RequestMessage(byte major, byte minor) {
        super(major, minor);
        // GIOP message type 0, Request.
        this.type = 0;
    }

    /** A client request to target, addressed with addressingDisposition (0 KeyAddr, 1 ProfileAddr, 2 ReferenceAddr; GIOP 1.2 only). */
    public RequestMessage(com.ibm.CORBA.iiop.ORB orb, ServiceContext[] contexts, int requestId, boolean responseExpected, IOR target, String operation, byte major, byte minor, short addressingDisposition) {
        this(major, minor);
        this.orb = orb;
        this.contexts = contexts;
        this.requestId = requestId;
        this.responseExpected = responseExpected;
        this.target = new TargetAddress(addressingDisposition, null, target);
        this.operation = operation;
    }

    public void setOrb(com.ibm.CORBA.iiop.ORB orb) {
        this.orb = orb;
    }

    /** True when a GIOP 1.2 request or locate request is not addressed the way the ORB asks for. */
    public boolean needsReAddressing() {
        // Before 1.2 there is no disposition on the wire, so the answer is false. For a 1.2
        // message the orb must be set through the constructor or setOrb.
        return !this.preGIOP12() && this.target.disposition != this.orb.getAddressingDisposition();
    }

    public ObjectKey getObjectKeyObject() {
        return this.target.getObjectKeyObject();
    }

    public boolean isResponseExpected() {
        return this.responseExpected;
    }

    public String getOperation() {
        return this.operation;
    }

    /** This ORB has no object adapters of its own: the object key names the adapter. */
    public byte[] getAdapterId() {
        return this.getObjectKeyObject().getBytes();
    }

    protected void writeFields(IIOPOutputStream out) {
        if (this.preGIOP12()) {
            writeServiceContexts(this.contexts, out);
            out.write_ulong(this.requestId);
            out.write_boolean(this.responseExpected);
            // GIOP 1.1 has three reserved octets after response_expected, and read skips them the
            // same way.
            if (this.minor == 1) {
                out.write_octet_array(new byte[3], 0, 3);
            }

            // true: before 1.2 the target is the bare object key.
            this.target.write(out, true);
            out.write_string(this.operation);
            out.write_ulong(0); // empty requesting principal
        } else {
            out.write_ulong(this.requestId);
            // response_flags: 3 when a response is expected, 0 for one-way. read tests only the
            // low bit.
            out.write_octet((byte)(this.responseExpected ? 3 : 0));
            // Three reserved octets.
            out.write_octet_array(new byte[3], 0, 3);
            this.target.write(out, false);
            out.write_string(this.operation);
            writeServiceContexts(this.contexts, out);
            out.alignAndReserve(8, 0); // the body starts on an 8-byte boundary
        }
    }

    // Read as octets (ASCII), so that the stream does not fix its char code set before the CodeSets context is consumed
    private static String readOperation(IIOPInputStream in) {
        byte[] name = readOctets(in);
        // Drops the last octet, the string's terminating NUL: "op" arrives as 3 octets 'o', 'p',
        // 0. A zero-length sequence gives length -1, and the String constructor throws.
        return new String(name, 0, name.length - 1, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    public void read(IIOPInputStream in) {
        if (this.preGIOP12()) {
            this.contexts = readServiceContexts(in);
            this.requestId = in.read_ulong();
            this.responseExpected = in.read_boolean();
            if (this.minor == 1) {
                in.read_octet_array(new byte[3], 0, 3);
            }

            this.target = TargetAddress.read(in, true);
            this.operation = readOperation(in);
            // Read only to move past it; the principal is discarded.
            readOctets(in); // requesting principal
        } else {
            this.requestId = in.read_ulong();
            // Only bit 0 of response_flags counts, so 1 and 3 both mean a response is expected.
            this.responseExpected = (in.read_octet() & 1) != 0;
            in.read_octet_array(new byte[3], 0, 3);
            this.target = TargetAddress.read(in, false);
            this.operation = readOperation(in);
            this.contexts = readServiceContexts(in);
            in.alignBody();
        }
    }
}
