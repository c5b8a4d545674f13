/*
 * Ties an ORB to a TCP transport. It starts the listener on demand and creates the connection
 * table lazily. On the client side it builds each request header with a fresh request id and the
 * per-connection service contexts before the connection sends the stream. On the server side it
 * creates connections for accepted sockets and refuses them once shut down. Callers use
 * createRequest, write the arguments, then call invoke, which decides whether later requests on
 * that connection may omit the connection contexts.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.ORBForTransports;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.transport.ReaderPool;
import com.ibm.CORBA.transport.Transport;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.CodeSetComponentInfo;
import com.ibm.rmi.IOR;
import com.ibm.rmi.RequestHandler;
import com.ibm.rmi.ServerGIOP;
import com.ibm.rmi.transport.ConnectionTableImpl;
import com.ibm.rmi.transport.ReaderPoolImpl;
import com.ibm.rmi.transport.TCPTransport;

/** An ORB's transport: its listener, connections, readers and the GIOP client and server sides over them. */
public class TransportManager implements ORBForTransports, ServerGIOP, ClientGIOP {
    private final ORB orb;
    Transport transport;
    ReaderPool readerPool = new ReaderPoolImpl();
    private ConnectionTableImpl table;
    private Object transportData;
    private int listenerPort = -1;
    private int lastRequestId = 0;
    /**
     * Volatile because createORBConnectionForServer reads it without taking the lock.
     */
    private volatile boolean isShutdown;

    TransportManager(ORB orb) {
        this.orb = orb;
        this.transport = new TCPTransport((com.ibm.CORBA.iiop.ORB)orb, this);
    }

    private synchronized ConnectionTableImpl getTable() {
        // The table is created on first use under the lock, so every caller gets the same table.
        if (this.table == null) {
            this.table = (ConnectionTableImpl)com.ibm.CORBA.iiop.ORB.createConnectionTable((com.ibm.CORBA.iiop.ORB)this.orb, this.transport);
        }
        return this.table;
    }

    synchronized void createListener(int port) {
        // Only a call made while no listener runs opens one, and later calls ignore their port
        // even if it differs. shutdown sets the port back to -1, so a listener can be started
        // again.
        if (this.listenerPort < 0) {
            this.listenerPort = this.transport.createListener(port, getTable());
            this.isShutdown = false;
        }
    }

    /** The host and port of this ORB's listener, started on the listener port setting at first use. */
    public Profile getServerIIOPProfile() {
        // Each call passes through createListener, which does nothing once a listener exists. The
        // profile carries the port the transport returned, not necessarily the setting.
        createListener(this.orb.getListenerPort());
        return com.ibm.CORBA.iiop.ORB.createProfile((com.ibm.CORBA.iiop.ORB)this.orb, this.orb.getORBServerHost(), this.listenerPort);
    }

    synchronized boolean isListeningOn(int port) {
        return this.listenerPort == port;
    }

    synchronized void shutdown() {
        // The flag is set before closing so that connections accepted meanwhile are refused.
        this.isShutdown = true;
        this.transport.shutdown();
        this.listenerPort = -1;
        getTable().closeAll();
    }

    /**
     * Ids start at 1 and one counter serves every connection of this manager. Past
     * Integer.MAX_VALUE the int wraps to negative.
     */
    private synchronized int nextRequestId() {
        return ++this.lastRequestId;
    }

    /** The request is in the GIOP version of the reference's IIOP profile. */
    public IIOPOutputStream createRequest(IOR ior, String operation, boolean responseExpected) {
        com.ibm.rmi.Profile profile = (com.ibm.rmi.Profile)ior.getProfile();
        Connection conn = getTable().getConnection(profile);
        // The GIOP version comes from the profile and the addressing disposition from the
        // connection. The header is written into the stream at once, leaving the caller to add the
        // arguments.
        RequestMessage message = new RequestMessage((com.ibm.CORBA.iiop.ORB)this.orb, connectionContexts(conn, profile), nextRequestId(), responseExpected, ior, operation, profile.getMajor(), profile.getMinor(), conn.getAddressingDisposition());
        IIOPOutputStream out = (IIOPOutputStream)this.orb.newOutputStream(conn, profile.getMajor(), profile.getMinor());
        message.write(out);
        out.setMessage(message);
        return out;
    }

    /** Sends a LocateRequest for the reference: null when the object is there, else the reference it is forwarded to. */
    IOR locate(IOR ior) {
        com.ibm.rmi.Profile profile = (com.ibm.rmi.Profile)ior.getProfile();
        Connection conn = getTable().getConnection(profile);
        // Takes its request id from the same counter as ordinary requests.
        return (IOR)conn.locate(nextRequestId(), ior, profile.getMajor(), profile.getMinor(), conn.getAddressingDisposition());
    }

    /** Requests on a connection, until one of them reached the server (each one if always sent), carry the ORB version, the negotiated CodeSets and the code base. */
    private ServiceContext[] connectionContexts(Connection conn, com.ibm.rmi.Profile profile) {
        // Locking the connection makes code set negotiation happen once, even when several threads
        // start requests on a new connection together.
        synchronized (conn) {
            if (conn.isPostInitialRequestContexts() && !this.orb.alwaysSendConnectionContexts()) {
                return null;
            }
            CodeSetComponentInfo own = (CodeSetComponentInfo)this.orb.getCodeSetComponentInfo();
            // A char code set of 0 means none is stored yet. Without a CodeSets component in the
            // profile, the server is taken to support the same sets as this ORB.
            if (conn.getCharCodeSet() == 0) {
                CodeSetComponentInfo server = own;
                com.ibm.rmi.Profile.TaggedComponent component = profile.getTaggedComponent(com.ibm.rmi.Profile.TAG_CODE_SETS);
                if (component != null) {
                    CDRInputStream in = new CDRInputStream(this.orb, component.data, component.data.length);
                    in.consumeEndian();
                    server = new CodeSetComponentInfo();
                    server.read(in);
                }
                CodeSetComponentInfo.CodeSetContext codeSets = own.negotiate(server);
                conn.setCodeSets(codeSets.char_data, codeSets.wchar_data);
            }
            CDROutputStream out = new CDROutputStream(this.orb);
            out.putEndian();
            // The CodeSets context body is itself an encapsulation holding the two code sets
            // stored on the connection.
            new CodeSetComponentInfo.CodeSetContext(conn.getCharCodeSet(), conn.getWCharCodeSet()).write(out);
            ServiceContext[] contexts = {this.orb.getPartnerServiceCtx(), com.ibm.CORBA.iiop.ORB.createServiceContext(org.omg.IOP.CodeSets.value, out.toByteArray())};
            out.releaseBuffer();
            // Without code base support the array holds two contexts, partner then CodeSets; with
            // it, a third context, SendingContextRunTime, follows.
            if (!this.orb.getCbSupported()) {
                return contexts;
            }
            out = new CDROutputStream(this.orb); // this ORB's code base
            out.putEndian();
            out.write_Object(this.orb.getCodeBaseServant(null));
            return new ServiceContext[] {contexts[0], contexts[1], com.ibm.CORBA.iiop.ORB.createServiceContext(org.omg.IOP.SendingContextRunTime.value, out.toByteArray())};
        }
    }

    /** Once a request went out and was not answered NEEDS_ADDRESSING_MODE, the server has the connection contexts. */
    public ClientResponseImpl invoke(IIOPOutputStream request) {
        // The second argument is true when no response is expected. A null reply also counts as
        // having reached the server.
        ClientResponseImpl reply = (ClientResponseImpl)request.conn.send(request, !((RequestMessage)request.getFirstMessage()).isResponseExpected());
        if (reply == null || !((ReplyMessage)reply.getMessage()).needsReAddressing()) {
            // A NEEDS_ADDRESSING_MODE reply leaves the flag unset, so the next request on the
            // connection carries the contexts again.
            request.conn.setPostInitialRequestContexts();
        }
        return reply;
    }

    public ORBConnection createORBConnectionForServer() {
        // a closing listener can still hand over a connection made as it closed; the caller closes it
        if (this.isShutdown)
            throw new org.omg.CORBA.COMM_FAILURE("ORB shut down", 1229124361, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
        return new Connection(this.orb, this, true);
    }

    public ORBConnection createORBConnectionForClient() {
        // Unlike server connections, client connections are made even after shutdown.
        return new Connection(this.orb, this, false);
    }

    public ReaderPool getReaderPool() {
        return this.readerPool;
    }

    public synchronized Object getTransportData() {
        return this.transportData;
    }

    public synchronized void setTransportData(Object data) {
        this.transportData = data;
    }

    public String getProperty(String name) {
        return this.orb.getProperty(name);
    }

    public RequestHandler getRequestHandler() {
        return this.orb;
    }
}
