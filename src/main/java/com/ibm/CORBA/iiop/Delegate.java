package com.ibm.CORBA.iiop;

/** A stub delegate that can hand out the servant of a local object. */
public abstract class Delegate extends org.omg.CORBA_2_3.portable.Delegate {
    public abstract Object getCorbaServant();
}
