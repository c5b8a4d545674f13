/*
 * Marker interfaces that com.ibm.rmi.CodeSetComponentInfo and its nested CodeSetComponent and
 * CodeSetContext classes implement.
 */
package com.ibm.CORBA.iiop;

public interface CodeSetComponentInfo {
    interface CodeSetComponent {
    }

    interface CodeSetContext {
    }
}
