package com.ibm.rmi;

import org.omg.CORBA.NO_IMPLEMENT;

public class SubcontractRegistry implements com.ibm.CORBA.iiop.SubcontractRegistry {
    public org.omg.CORBA.portable.Delegate getClientSubcontract(IOR ior) {
        throw new NO_IMPLEMENT("getClientSubcontract");
    }
}
