package com.ibm.rmi;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;

/** Serves the requests and locate requests a server connection receives. */
public interface RequestHandler {
    /**
     * Produces the response to send for one received request.
     */
    ServerResponse process(ServerRequest request);

    /**
     * Answers a locate request for the object key with an IOR.
     */
    IOR locate(ObjectKey key);
}
