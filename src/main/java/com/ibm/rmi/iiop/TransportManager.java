package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.Profile;

import org.omg.CORBA.NO_IMPLEMENT;

public class TransportManager {
    public Profile getServerIIOPProfile() {
        throw new NO_IMPLEMENT("getServerIIOPProfile");
    }
}
