/*
 * Plugin with two calls taking no arguments, newRequest and requestCompleted.
 */
package com.ibm.CORBA.iiop;

public interface PMIPlugin extends Plugin {
    void newRequest();

    void requestCompleted();
}
