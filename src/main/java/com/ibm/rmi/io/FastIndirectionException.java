package com.ibm.rmi.io;

/** Raised when a value indirection points at a value this stream has not read. */
public class FastIndirectionException extends RuntimeException {
    private final int indirection;

    public FastIndirectionException(int indirection) {
        super("indirection " + indirection);
        this.indirection = indirection;
    }

    public int getIndirection() {
        return this.indirection;
    }
}
