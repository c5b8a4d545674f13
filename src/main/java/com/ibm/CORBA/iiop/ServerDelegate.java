package com.ibm.CORBA.iiop;

/** Dispatches a request to the connected object it is for. */
public interface ServerDelegate {
    ServerResponse dispatch(ServerRequest request, org.omg.CORBA.Object target);
}
