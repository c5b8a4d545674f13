package com.ibm.rmi.iiop;

import org.omg.CORBA.NO_IMPLEMENT;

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

    public IIOPOutputStream(IIOPInputStream in) {
        super(in.orb());
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    public com.ibm.CORBA.iiop.Message getMessage() {
        return this.message;
    }

    public void lastFragSent() {
        throw new NO_IMPLEMENT();
    }

    public void setCall(OutCallDesc call) {
        this.call = call;
    }

    public OutCallDesc getCall() {
        return this.call;
    }
}
