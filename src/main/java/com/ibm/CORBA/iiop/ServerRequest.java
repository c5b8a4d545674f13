/*
 * A CORBA ResponseHandler that adds no operations of its own.
 */
package com.ibm.CORBA.iiop;

public interface ServerRequest extends org.omg.CORBA.portable.ResponseHandler {
}
