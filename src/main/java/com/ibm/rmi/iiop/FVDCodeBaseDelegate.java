/*
 * Presents a connection as a CodeBase: each query is passed to the connection's cached lookups for
 * the peer's code base, so callers of the CodeBase interface need not hold the connection.
 */
package com.ibm.rmi.iiop;

import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.SendingContext.CodeBase;

import org.omg.CORBA.portable.ObjectImpl;

/** The peer's code base, answered through the connection's cached CodeBase lookups. */
public class FVDCodeBaseDelegate extends ObjectImpl implements CodeBase {
    private static final String[] ids = { "IDL:omg.org/SendingContext/CodeBase:1.0" };
    private final Connection connection;

    public FVDCodeBaseDelegate(Connection connection) {
        this.connection = connection;
    }

    public String[] _ids() {
        // Returns a copy, so callers cannot change the shared array.
        return ids.clone();
    }

    public String implementation(String repositoryId) {
        return this.connection.getImplementation(repositoryId);
    }

    public FullValueDescription meta(String repositoryId) {
        return this.connection.getFVD(repositoryId);
    }

    public String[] bases(String repositoryId) {
        return this.connection.getBases(repositoryId);
    }
}
