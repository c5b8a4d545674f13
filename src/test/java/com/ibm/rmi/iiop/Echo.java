package com.ibm.rmi.iiop;

import java.rmi.Remote;
import java.rmi.RemoteException;

/** The remote interface of RemoteInvocationTest; ping is sent oneway by its stub. */
public interface Echo extends Remote {
    int add(int a, int b) throws RemoteException, Failure;

    void fail(int kind) throws RemoteException, Failure;

    void ping(int value) throws RemoteException, Failure;

    /**
     * A checked exception in the remote interface, so a stub marshals it as a user exception. code
     * tells cases apart.
     */
    class Failure extends Exception {
        final int code;

        Failure(int code) {
            this.code = code;
        }
    }
}
