package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ServiceContext;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.SystemException;

public class ReplyMessage extends Message {
    public ReplyMessage(RequestMessage request, int requestId, int status, byte major, byte minor) {
        super(major, minor);
        this.type = 1;
    }

    public ReplyMessage(ServiceContext[] contexts, int requestId, int status, byte major, byte minor) {
        super(major, minor);
        this.type = 1;
    }

    public boolean needsReAddressing() {
        throw new NO_IMPLEMENT();
    }

    public int getReplyStatus() {
        throw new NO_IMPLEMENT();
    }

    public SystemException getSystemException() {
        throw new NO_IMPLEMENT();
    }

    public String getExceptionId() {
        throw new NO_IMPLEMENT();
    }
}
