package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.org.omg.SendingContext.CodeBase;

/** What the streams and requests need of the connection they came in on. */
public interface CDRConnection {
    CodeBase getFVDCodeBase();

    int getCharCodeSet();

    int getWCharCodeSet();

    /**
     * Records the negotiated char and wchar transmission code sets for later messages on this
     * connection.
     */
    void setCodeSets(int tcsChar, int tcsWChar);

    void setCodeBaseRef(IOR ior);
}
