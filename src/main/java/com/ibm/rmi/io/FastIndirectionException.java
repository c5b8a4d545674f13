package com.ibm.rmi.io;

/** Raised when a value indirection points at a value this stream has not read. */
public class FastIndirectionException extends RuntimeException {
    /**
     * The message carries only the indirection value read from the stream.
     */
    public FastIndirectionException(int indirection) {
        super("indirection " + indirection);
    }
}
