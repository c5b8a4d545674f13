package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;

import org.omg.CORBA.NO_IMPLEMENT;

public class LocateRequestMessage extends Message {
    public LocateRequestMessage(int requestId, IOR ior, byte major, byte minor, short addressingDisposition) {
        super(major, minor);
        this.type = 3;
    }

    public void setOrb(com.ibm.CORBA.iiop.ORB orb) {
        throw new NO_IMPLEMENT();
    }

    public boolean needsReAddressing() {
        throw new NO_IMPLEMENT();
    }

    public ObjectKey getObjectKeyObject() {
        throw new NO_IMPLEMENT();
    }
}
