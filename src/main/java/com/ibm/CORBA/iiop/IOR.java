/*
 * Object reference that can be turned into a string or written to a CORBA stream; com.ibm.rmi.IOR
 * implements it.
 */
package com.ibm.CORBA.iiop;

public interface IOR {
    String stringify();

    void write(org.omg.CORBA.portable.OutputStream out);
}
