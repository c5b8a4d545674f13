package com.ibm.rmi.corba;

import org.omg.CORBA.NO_IMPLEMENT;

public class SpecialMethod {
    public static boolean isSpecialMethod(String name) {
        throw new NO_IMPLEMENT("isSpecialMethod");
    }
}
