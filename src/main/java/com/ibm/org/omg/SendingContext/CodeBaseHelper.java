package com.ibm.org.omg.SendingContext;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.portable.ObjectImpl;

public abstract class CodeBaseHelper {
    public static String id() {
        return "IDL:omg.org/SendingContext/CodeBase:1.0";
    }

    /** The reference itself when it is a CodeBase here, else a CodeBase stub sharing its delegate. */
    public static CodeBase narrow(org.omg.CORBA.Object obj) {
        // A null reference comes back as null, and a local CodeBase comes back unwrapped.
        if (obj == null || obj instanceof CodeBase) {
            return (CodeBase)obj;
        }
        if (!obj._is_a(id())) {
            throw new BAD_PARAM("not a CodeBase", 1229124115, CompletionStatus.COMPLETED_NO);
        }
        _CodeBaseStub stub = new _CodeBaseStub();
        // The reference must be an ObjectImpl here; any other type throws ClassCastException.
        stub._set_delegate(((ObjectImpl)obj)._get_delegate());
        return stub;
    }
}
