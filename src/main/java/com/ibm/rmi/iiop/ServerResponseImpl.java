package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServiceContext;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.SystemException;

public class ServerResponseImpl extends IIOPOutputStream implements com.ibm.CORBA.iiop.ServerResponse {
    public ServerResponseImpl(ServerRequestImpl request, ServiceContext[] contexts) {
        super(request);
    }

    public ServerResponseImpl(ServerRequestImpl request, ServiceContext[] contexts, boolean userException) {
        super(request);
    }

    public ServerResponseImpl(ServerRequestImpl request, ServiceContext[] contexts, SystemException exception) {
        super(request);
    }

    public ServerResponseImpl(ServerRequestImpl request, SystemException exception) {
        super(request);
    }

    public ServerResponseImpl(ServerRequestImpl request, ReplyMessage reply, IOR forward, boolean unused) {
        super(request);
    }

    public ServerResponseImpl(ServerRequestImpl request, ReplyMessage reply, short addressingDisposition) {
        super(request);
    }

    public void cancelReply() {
        throw new NO_IMPLEMENT();
    }
}
