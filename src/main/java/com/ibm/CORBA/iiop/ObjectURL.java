package com.ibm.CORBA.iiop;

/** A parsed corbaloc: or corbaname: URL (its first address). */
public interface ObjectURL {
    /** The host, or null for a rir: address. */
    String getHost();

    int getPort();

    /**
     * The IIOP version from the address, which becomes the profile's version.
     */
    byte getMajor();

    byte getMinor();

    /** The object key (for rir: the initial reference name) with the %-escapes undone. */
    byte[] getKey();

    /** The corbaname string name, or null for corbaloc. */
    String getName();
}
