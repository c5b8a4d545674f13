/*
 * The one remote operation the example's client calls and server implements.
 */
package com.ibm.rmi.example;

import java.rmi.Remote;
import java.rmi.RemoteException;

/** The example's remote interface. */
public interface Hello extends Remote {
    String sayHello(String name) throws RemoteException;
}
