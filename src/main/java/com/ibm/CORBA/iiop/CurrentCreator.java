package com.ibm.CORBA.iiop;

import org.omg.CORBA.Current;

/** Builds the Current the ORB hands out from get_current for the name it was registered under. */
public interface CurrentCreator {
    Current create();
}
