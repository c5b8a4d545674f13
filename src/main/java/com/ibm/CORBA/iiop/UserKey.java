package com.ibm.CORBA.iiop;

/** A key the user chooses for an object registered with ORB.register. */
public interface UserKey {
    byte[] getBytes();
}
