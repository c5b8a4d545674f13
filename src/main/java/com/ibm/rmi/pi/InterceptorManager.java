package com.ibm.rmi.pi;

import com.ibm.rmi.iiop.RequestMessage;
import com.ibm.rmi.iiop.ServerRequestImpl;

import org.omg.CORBA.NO_IMPLEMENT;

public class InterceptorManager {
    public boolean haveServerInterceptors() {
        return false;
    }

    public ServerRequestInfoImpl createServerInfo(ServerRequestImpl request, RequestMessage message, Object connectionData, boolean local) {
        throw new NO_IMPLEMENT("createServerInfo");
    }

    public void iterateReceiveContext(ServerRequestInfoImpl info) {
        throw new NO_IMPLEMENT("iterateReceiveContext");
    }
}
