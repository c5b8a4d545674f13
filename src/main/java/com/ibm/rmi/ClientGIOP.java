package com.ibm.rmi;

import com.ibm.rmi.iiop.ClientResponseImpl;
import com.ibm.rmi.iiop.IIOPOutputStream;

/** The client side of GIOP: requests written to a connection and their replies. */
public interface ClientGIOP {
    /** A stream on the connection to the reference's host and port, with the Request message written. */
    IIOPOutputStream createRequest(IOR ior, String operation, boolean responseExpected);

    /** Sends the request and waits for its reply; null for a oneway request. */
    ClientResponseImpl invoke(IIOPOutputStream request);
}
