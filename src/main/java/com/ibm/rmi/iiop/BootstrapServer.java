/*
 * Answers initial-reference lookups on its own TCP listener. The constructor collects IOR strings
 * from the properties, opens the listener and registers this object under the key INIT with a
 * profile for the port actually bound; after that, _invoke handles each request. get prefers the
 * ORB's own initial reference for a name and falls back to the stored IOR; list merges both name
 * sets in sorted order. shutdown stops the listener and then closes the connections it accepted.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.transport.Transport;
import com.ibm.rmi.transport.ConnectionTableImpl;
import com.ibm.rmi.transport.TCPTransport;

import java.util.Hashtable;
import java.util.Properties;
import java.util.TreeSet;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.StringSeqHelper;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * The bootstrap server: on its own listener it serves the object key "INIT" with "get" (a name's object, nil when
 * unknown) and "list" (the names), over the ORB's initial references and the name=IOR entries it was given.
 */
public class BootstrapServer extends ObjectImpl implements InvokeHandler {
    static final byte[] KEY = {'I', 'N', 'I', 'T'};
    private final ORB orb;
    /**
     * Name to IOR string; a string is turned into an object only when get asks for it.
     */
    private final Hashtable references = new Hashtable();
    private final Transport transport;
    private final ConnectionTableImpl table;

    BootstrapServer(ORB orb, int port, Properties props) {
        this.orb = orb;
        // A null Properties gives an empty name set, so only the ORB's own references are served.
        for (String name : props == null ? new TreeSet<String>() : props.stringPropertyNames()) {
            // Only values that begin with IOR:, in any letter case, are kept; all other properties
            // are ignored.
            if (props.getProperty(name).regionMatches(true, 0, "IOR:", 0, 4)) {
                this.references.put(name, props.getProperty(name));
            }
        }
        this.transport = new TCPTransport((com.ibm.CORBA.iiop.ORB)orb, orb.getORBForTransports());
        this.table = (ConnectionTableImpl)com.ibm.CORBA.iiop.ORB.createConnectionTable((com.ibm.CORBA.iiop.ORB)orb, this.transport);
        // The port createListener returns, not the one passed in, goes into the registered
        // profile.
        port = this.transport.createListener(port, this.table);
        orb.register(this, KEY, com.ibm.CORBA.iiop.ORB.createProfile((com.ibm.CORBA.iiop.ORB)orb, orb.getORBServerHost(), port));
    }

    public String[] _ids() {
        return new String[] {"IDL:omg.org/CORBA/InitialReferences:1.0"};
    }

    public OutputStream _invoke(String method, InputStream in, ResponseHandler handler) {
        if (method.equals("get")) {
            String name = in.read_string();
            org.omg.CORBA.Object object = this.orb.localInitialReference(name);
            String ior = (String)this.references.get(name);
            OutputStream out = handler.createReply();
            // When both sources know a name, the ORB's reference wins; when neither does, a nil
            // reference is written.
            out.write_Object(object == null && ior != null ? this.orb.string_to_object(ior) : object);
            return out;
        }
        if (method.equals("list")) {
            // The TreeSet sorts the names and drops those present in both sources.
            TreeSet names = new TreeSet(this.references.keySet());
            names.addAll(java.util.Arrays.asList(this.orb.list_initial_services()));
            OutputStream out = handler.createReply();
            StringSeqHelper.write(out, (String[])names.toArray(new String[0]));
            return out;
        }
        // COMPLETED_NO, since nothing was done for an unknown operation.
        throw new BAD_OPERATION(method, 0, CompletionStatus.COMPLETED_NO);
    }

    /** Stops listening and closes the connections accepted. */
    void shutdown() {
        // The listener stops first, so no new connection arrives while the open ones are closed.
        this.transport.shutdown();
        this.table.closeAll();
    }
}
