package com.ibm.rmi.corba;

/** A Principal holding the name bytes read from a stream. */
public class PrincipalImpl extends org.omg.CORBA.Principal {
    private byte[] value;

    public void name(byte[] value) {
        // Keeps the given array itself, so later changes to it show through name(). Null is kept
        // as is.
        this.value = value;
    }

    public byte[] name() {
        return this.value;
    }
}
