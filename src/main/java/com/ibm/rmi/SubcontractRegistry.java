package com.ibm.rmi;

import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.rmi.iiop.ClientDelegate;
import com.ibm.rmi.iiop.ServerDelegateImpl;

/** The delegates of an ORB: one client delegate per reference, and the server delegate requests go through. */
public class SubcontractRegistry implements com.ibm.CORBA.iiop.SubcontractRegistry {
    private final com.ibm.rmi.iiop.ORB orb;
    private ServerDelegate serverDelegate = new ServerDelegateImpl();

    public SubcontractRegistry(com.ibm.rmi.iiop.ORB orb) {
        this.orb = orb;
    }

    public org.omg.CORBA.portable.Delegate getClientSubcontract(IOR ior) {
        // A new delegate is made on every call; nothing is cached per IOR.
        return new ClientDelegate(this.orb, ior);
    }

    /**
     * Synchronized with the setter, so a delegate set on one thread is seen by others.
     */
    public synchronized ServerDelegate getServerSubcontract() {
        return this.serverDelegate;
    }

    public synchronized void setServerSubcontract(ServerDelegate serverDelegate) {
        this.serverDelegate = serverDelegate;
    }
}
