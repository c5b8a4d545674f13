package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServiceContext;

import org.omg.CORBA.NO_IMPLEMENT;

public class RequestMessage extends Message {
    public RequestMessage(byte major, byte minor) {
        super(major, minor);
        this.type = 0;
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

    public boolean isResponseExpected() {
        throw new NO_IMPLEMENT();
    }

    public String getOperation() {
        throw new NO_IMPLEMENT();
    }

    public byte[] getAdapterId() {
        throw new NO_IMPLEMENT();
    }

    public ServiceContext[] getServiceContextList() {
        throw new NO_IMPLEMENT();
    }

    public ServiceContext getServiceContext(int id) {
        throw new NO_IMPLEMENT();
    }

    public boolean setServiceContext(com.ibm.rmi.ServiceContext context, boolean replace) {
        throw new NO_IMPLEMENT();
    }
}
