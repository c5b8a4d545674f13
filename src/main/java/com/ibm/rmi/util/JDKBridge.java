package com.ibm.rmi.util;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.server.RemoteObject;
import java.rmi.server.UnicastRemoteObject;

/** The JRMP side of PortableRemoteObject, for remote objects that have no tie. */
public class JDKBridge {
    public static Remote getJRMPStub(Remote remote) {
        try {
            // An object that is not exported over JRMP gives null instead of an exception.
            return RemoteObject.toStub(remote);
        } catch (NoSuchObjectException e) {
            return null;
        }
    }

    public static void unexportJRMP(Remote remote) throws NoSuchObjectException {
        // true unexports the object even while calls to it are in progress.
        UnicastRemoteObject.unexportObject(remote, true);
    }
}
