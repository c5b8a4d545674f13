package com.ibm.org.omg.CORBA;

/** Stub for a reference whose type has no stub class of its own. */
public class _ObjectStub extends org.omg.CORBA.portable.ObjectImpl {
    private static final String[] ids = { "IDL:omg.org/CORBA/Object:1.0" };

    public String[] _ids() {
        // This returns a copy, so callers cannot change the shared array.
        return ids.clone();
    }
}
