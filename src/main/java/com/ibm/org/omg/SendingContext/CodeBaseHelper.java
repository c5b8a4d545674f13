package com.ibm.org.omg.SendingContext;

import org.omg.CORBA.NO_IMPLEMENT;

public abstract class CodeBaseHelper {
    public static CodeBase narrow(org.omg.CORBA.Object obj) {
        throw new NO_IMPLEMENT("code base");
    }
}
