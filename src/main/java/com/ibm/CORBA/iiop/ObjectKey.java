/*
 * Wraps an object key's bytes so that two keys with the same contents are equal and hash alike.
 * The array is held and returned as given, not copied, so changing it after use as a key changes
 * the hash.
 */
package com.ibm.CORBA.iiop;

import java.util.Arrays;

public class ObjectKey {
    private final byte[] bytes;

    public ObjectKey(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return this.bytes;
    }

    public boolean equals(Object other) {
        return other instanceof ObjectKey && Arrays.equals(this.bytes, ((ObjectKey)other).bytes);
    }

    public int hashCode() {
        return Arrays.hashCode(this.bytes);
    }
}
