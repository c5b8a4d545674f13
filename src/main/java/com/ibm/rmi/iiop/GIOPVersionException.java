package com.ibm.rmi.iiop;

import java.io.IOException;

/** A GIOP header names a version this ORB does not speak. */
public class GIOPVersionException extends IOException {
    public GIOPVersionException(String message) {
        // Being an IOException, it is handled with the other failures of reading a message.
        super(message);
    }
}
