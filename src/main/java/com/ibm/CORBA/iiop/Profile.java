/*
 * A cloneable profile that gives a host and port, with a nested TaggedComponent marker type.
 */
package com.ibm.CORBA.iiop;

public interface Profile extends Cloneable {
    String getHost();

    int getPort();

    Object clone();

    interface TaggedComponent {
    }
}
