package com.ibm.CORBA.iiop;

/** A class named in the ORB's plugin properties; the ORB builds it with its no-argument constructor at start. */
public interface Plugin {
    /** Called once, when the ORB loads the plugin. */
    void init(ORB orb);
}
