package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.CORBA.iiop.CodeSetComponentInfo;
import com.ibm.CORBA.iiop.IIOPOutputStream;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ORBForTransports;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ThreadPool;
import com.ibm.CORBA.iiop.UserKey;
import com.ibm.rmi.ClientGIOP;
import com.ibm.CORBA.transport.ReaderPool;
import com.ibm.CORBA.transport.Transport;

import java.net.URL;
import java.util.Properties;

import org.omg.CORBA.ORBPackage.InvalidName;

/** The IIOP ORB: streams, transport, connected objects, request dispatch and initial references. */
public abstract class ORB extends com.ibm.rmi.corba.ORB implements com.ibm.rmi.RequestHandler {
    static final long orbLoadTime = System.currentTimeMillis();
    private static int instanceCount = 0;
    final int thisInstanceNumber;

    protected ORB() {
        // Locked on the class because the counter is static; instances are numbered from 1.
        synchronized (ORB.class) {
            this.thisInstanceNumber = ++instanceCount;
        }
    }

    /**
     * These overrides let classes of this package, such as IIOPOutputStream, call superclass
     * methods protected in another package.
     */
    protected int getBufferSize() {
        return super.getBufferSize();
    }

    protected int getWCharDefault() {
        return super.getWCharDefault();
    }

    protected int getFragmentSize() {
        return super.getFragmentSize();
    }

    protected CodeSetComponentInfo getCodeSetComponentInfo() {
        return super.getCodeSetComponentInfo();
    }

    protected com.ibm.CORBA.iiop.ServiceContext getPartnerServiceCtx() {
        return super.getPartnerServiceCtx();
    }

    /** For the GIOP streams: CommTraceIsEnabled is protected in another package. */
    boolean commTraceEnabled() {
        return this.CommTraceIsEnabled();
    }

    private CodeBaseServant codeBaseServant;

    /** The CodeBase object replies carry, connected at first use. */
    public synchronized org.omg.CORBA.Object getCodeBaseServant(ServerRequestImpl request) {
        // Synchronized, so only one servant is ever made and connected.
        if (this.codeBaseServant == null) {
            this.codeBaseServant = new CodeBaseServant();
            connect(this.codeBaseServant);
        }
        return this.codeBaseServant;
    }

    protected CDRInputStream newInputStream() {
        return new com.ibm.rmi.iiop.CDRInputStream(this, new byte[0], 0);
    }

    protected CDRInputStream newInputStream(byte[] buffer, int size) {
        return new com.ibm.rmi.iiop.CDRInputStream(this, buffer, size);
    }

    protected CDRInputStream newInputStream(byte[] buffer, int size, int tcsChar, int tcsWChar) {
        return new com.ibm.rmi.iiop.CDRInputStream(this, buffer, size, tcsChar, tcsWChar);
    }

    protected CDRInputStream newInputStream(byte[] buffer, int size, boolean littleEndian) {
        return new com.ibm.rmi.iiop.CDRInputStream(this, buffer, size, littleEndian);
    }

    protected CDRInputStream newInputStream(byte[] buffer, int size, boolean littleEndian, int tcsChar, int tcsWChar) {
        return new com.ibm.rmi.iiop.CDRInputStream(this, buffer, size, littleEndian, tcsChar, tcsWChar);
    }

    protected CDROutputStream newOutputStream() {
        return new com.ibm.rmi.iiop.CDROutputStream(this);
    }

    protected CDROutputStream newOutputStream(byte major, byte minor) {
        return new com.ibm.rmi.iiop.CDROutputStream(this, major, minor);
    }

    protected CDROutputStream newOutputStream(int tcsChar, int tcsWChar) {
        return new com.ibm.rmi.iiop.CDROutputStream(this, tcsChar, tcsWChar);
    }

    protected IIOPOutputStream newOutputStream(Connection conn) {
        return new com.ibm.rmi.iiop.IIOPOutputStream(this, conn);
    }

    protected IIOPOutputStream newOutputStream(Connection conn, byte major, byte minor) {
        return new com.ibm.rmi.iiop.IIOPOutputStream(this, conn, major, minor);
    }

    private ThreadPool threadPool;
    private TransportManager transportManager;
    private com.ibm.rmi.SubcontractRegistry subcontractRegistry;
    private final ThreadGroup threadGroup = Thread.currentThread().getThreadGroup();
    /** The connected objects by object key. */
    private final java.util.Hashtable connectedObjects = new java.util.Hashtable();
    private int lastObjectNumber = 0;

    protected synchronized ThreadPool getThreadPool() {
        if (this.threadPool == null) {
            this.threadPool = new ThreadPoolImpl();
        }
        return this.threadPool;
    }

    public synchronized void setThreadPool(ThreadPool threadPool) {
        this.threadPool = threadPool;
    }

    public ReaderPool getReaderPool() {
        return getTransportManager().readerPool;
    }

    protected void setReaderPool(ReaderPool readerPool) {
        getTransportManager().readerPool = readerPool;
    }

    protected void setTransport(Transport transport) {
        getTransportManager().transport = transport;
    }

    /** Registers obj under a new key: the transient server id and a number. */
    public void register(org.omg.CORBA.Object obj, Profile profile) {
        byte[] key = new byte[8];
        com.ibm.rmi.util.Utility.intToBytes(getTransientServerId(), key, 0);
        // Numbering under the table's lock gives concurrent registrations distinct keys. Bytes 0
        // to 3 hold the server id, bytes 4 to 7 the number.
        synchronized (this.connectedObjects) {
            com.ibm.rmi.util.Utility.intToBytes(++this.lastObjectNumber, key, 4);
        }
        register(obj, key, profile);
    }

    public void register(org.omg.CORBA.Object obj, UserKey userKey, Profile profile) {
        register(obj, userKey.getBytes(), profile);
    }

    /** Requests for key go to obj from now on; obj gets a local delegate whose reference names key at the profile's host and port. */
    public void register(org.omg.CORBA.Object obj, byte[] key, Profile profile) {
        org.omg.CORBA.portable.ObjectImpl object = (org.omg.CORBA.portable.ObjectImpl)obj;
        // The reference's type id is the first of the object's _ids().
        com.ibm.rmi.IOR ior = (com.ibm.rmi.IOR)com.ibm.CORBA.iiop.ORB.createIOR((com.ibm.CORBA.iiop.ORB)this, object._ids()[0], profile.getHost(), profile.getPort(), key);
        ClientDelegate delegate = new ClientDelegate(this, ior);
        delegate.setServant(obj);
        object._set_delegate(delegate);
        // A later registration under the same key replaces the earlier object.
        this.connectedObjects.put(new ObjectKey(key), obj);
    }

    /** Requests for the object's key get OBJECT_NOT_EXIST from now on, and the object has no delegate. */
    public void unregister(org.omg.CORBA.Object obj) {
        // Only for objects connected by register, whose delegate is a ClientDelegate.
        ClientDelegate delegate = (ClientDelegate)((org.omg.CORBA.portable.ObjectImpl)obj)._get_delegate();
        // The key comes from the delegate's reference, the same bytes register stored.
        this.connectedObjects.remove(((com.ibm.rmi.Profile)delegate.getIOR().getProfile()).getObjectKeyObject());
        delegate.setServant(null);
        ((org.omg.CORBA.portable.ObjectImpl)obj)._set_delegate(null);
    }

    /** Connects obj to this ORB; nothing to do when it is connected here already. */
    public void connect(org.omg.CORBA.Object obj) {
        org.omg.CORBA.portable.Delegate delegate;
        try {
            // ObjectImpl._get_delegate throws BAD_OPERATION when no delegate is set, meaning the
            // object is not connected yet.
            delegate = ((org.omg.CORBA.portable.ObjectImpl)obj)._get_delegate();
        } catch (org.omg.CORBA.BAD_OPERATION e) {
            internalConnect(obj);
            return;
        }
        // An object already connected to another ORB is refused.
        if (delegate.orb(obj) != this) {
            throw new org.omg.CORBA.BAD_INV_ORDER("Object is connected to another ORB", 1229124616, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
        }
    }

    public void disconnect(org.omg.CORBA.Object obj) {
        unregister(obj);
    }

    private boolean isShutdown = false;

    /** Stops listening and closes every connection; run() returns. */
    public void shutdown(boolean wait_for_completion) {
        // Transport first, then the bootstrap server, then run() is released.
        getTransportManager().shutdown();
        if (this.bootstrapServer != null) {
            this.bootstrapServer.shutdown();
        }
        synchronized (this) {
            this.isShutdown = true;
            notifyAll();
        }
    }

    /** Serves requests (on the ORB's own threads) until shutdown. */
    public synchronized void run() {
        while (!this.isShutdown) {
            try {
                // wait releases the monitor so shutdown can set the flag. The loop re-checks it
                // after every wakeup.
                wait();
            } catch (InterruptedException e) {
                // An interrupt ends run() without shutting the ORB down.
                return;
            }
        }
    }

    public synchronized com.ibm.CORBA.iiop.SubcontractRegistry getSubcontractRegistry() {
        if (this.subcontractRegistry == null) {
            this.subcontractRegistry = new com.ibm.rmi.SubcontractRegistry(this);
        }
        return this.subcontractRegistry;
    }

    /** Asks the bootstrap server named by args (-ORBInitialHost h -ORBInitialPort p, or -ORBBootstrapHost/Port; else this ORB's settings). */
    public org.omg.CORBA.Object resolve_initial_references_remote(String name, String[] args) throws InvalidName {
        org.omg.CORBA.Object object = bootstrapCall(args, "get", name).read_Object();
        if (object == null) {
            throw new InvalidName(name);
        }
        return object;
    }

    public String[] list_initial_services_remote(String[] args) {
        return org.omg.CORBA.StringSeqHelper.read(bootstrapCall(args, "list", null));
    }

    /** The reply of operation (with name as its argument unless null) sent to the bootstrap server's "INIT" object. */
    private org.omg.CORBA.portable.InputStream bootstrapCall(String[] args, String operation, String name) {
        Properties p = new Properties();
        findPropertiesFromArgs(p, args, getPropertyNames());
        checkForDeprecatedProperties(p);
        String port = p.getProperty("com.ibm.CORBA.BootstrapPort");
        IOR ior = com.ibm.CORBA.iiop.ORB.createBootstrapIOR((com.ibm.CORBA.iiop.ORB)this, p.getProperty("com.ibm.CORBA.BootstrapHost", getBootstrapHost()),
            port == null ? getBootstrapPort() : Integer.parseInt(port.trim()), (ObjectKey)null);
        org.omg.CORBA.portable.ObjectImpl init = (org.omg.CORBA.portable.ObjectImpl)IORToObject(ior);
        while (true) {
            try {
                org.omg.CORBA.portable.OutputStream out = init._request(operation, true);
                if (name != null) {
                    out.write_string(name);
                }
                return init._invoke(out);
            } catch (org.omg.CORBA.portable.ApplicationException e) {
                // A user exception becomes UNKNOWN with its repository id. It is COMPLETED_MAYBE
                // since the server already ran.
                throw new org.omg.CORBA.UNKNOWN(e.getId(), 1229127326, org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);
            } catch (org.omg.CORBA.portable.RemarshalException e) {
                // forwarded: ask the new reference
            }
        }
    }

    /** A stub sharing the delegate of the object the reference names, when that object is connected to this ORB. */
    protected org.omg.CORBA.Object lookupLocalObject(Class stubClass, Class interfaceClass, IOR ior, ObjectKey key) {
        org.omg.CORBA.Object object = (org.omg.CORBA.Object)this.connectedObjects.get(key);
        com.ibm.rmi.IOR rmiIOR = (com.ibm.rmi.IOR)ior;
        // Local only when the key is connected here and the reference's port is one this ORB
        // listens on. Otherwise null.
        if (object == null || !getTransportManager().isListeningOn(rmiIOR.getProfile().getPort())) {
            return null;
        }
        return com.ibm.rmi.iiop.CDRInputStream.loadStub(rmiIOR, stubClass, ((org.omg.CORBA.portable.ObjectImpl)object)._get_delegate(), interfaceClass, null);
    }

    public ORBForTransports getORBForTransports() {
        return getTransportManager();
    }

    /** null (the object is here) for a connected object's key. */
    public IOR locate(ObjectKey key) {
        // Throws OBJECT_NOT_EXIST for an unknown key; returning normally means the object is here.
        getConnectedObject(key);
        return null;
    }

    private org.omg.CORBA.Object getConnectedObject(ObjectKey key) {
        org.omg.CORBA.Object target = (org.omg.CORBA.Object)this.connectedObjects.get(key);
        if (target == null) {
            throw new org.omg.CORBA.OBJECT_NOT_EXIST("No object for the key", 1229126658, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
        }
        return target;
    }

    /** Serves a request: its service contexts, an exception a server interceptor raised, then the target's server delegate. */
    public ServerResponse process(ServerRequest serverRequest) {
        ServerRequestImpl request = (ServerRequestImpl)serverRequest;
        // Service contexts are consumed first, even when an interceptor exception follows.
        request.consumeServiceContexts();
        try {
            request.throwInterceptorException();
        } catch (RuntimeException e) {
            // Runtime exceptions, system exceptions among them, pass unchanged. ForwardRequest
            // becomes a location-forward reply, and other throwables become UnknownException.
            throw e;
        } catch (org.omg.PortableInterceptor.ForwardRequest e) {
            return request.createLocationForward(objectToIOR(e.forward));
        } catch (Throwable t) {
            throw new org.omg.CORBA.portable.UnknownException(t);
        }
        // An unknown key raises OBJECT_NOT_EXIST before dispatch.
        return ((com.ibm.rmi.SubcontractRegistry)getSubcontractRegistry()).getServerSubcontract().dispatch(request, getConnectedObject(request.getObjectKeyObject()));
    }

    public ThreadGroup threadGroup() {
        return this.threadGroup;
    }

    protected synchronized TransportManager getTransportManager() {
        if (this.transportManager == null) {
            this.transportManager = new TransportManager(this);
        }
        return this.transportManager;
    }

    public ClientGIOP getClientGIOP() {
        return getTransportManager();
    }

    /** Makes an instance of the named ServerDelegate class serve the requests; false when it cannot be made. */
    public boolean registerServerSubcontract(String className, int paramInt1, int paramInt2) {
        try {
            ((com.ibm.rmi.SubcontractRegistry)getSubcontractRegistry()).setServerSubcontract((com.ibm.CORBA.iiop.ServerDelegate)Class.forName(className).newInstance());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Connects obj at this ORB's listener. */
    public void internalConnect(org.omg.CORBA.Object obj) {
        register(obj, getTransportManager().getServerIIOPProfile());
    }

    public org.omg.CORBA.Object IORToObject(IOR ior) {
        return ((com.ibm.rmi.iiop.CDRInputStream)newInputStream()).newObjRef((com.ibm.rmi.IOR)ior, null, null);
    }

    /** The reference of a connected object or stub; a nil reference for null. */
    public IOR objectToIOR(org.omg.CORBA.Object obj) {
        if (obj == null) {
            // null maps to a nil reference.
            return new com.ibm.rmi.IOR(this);
        }
        return ((ClientDelegate)((org.omg.CORBA.portable.ObjectImpl)obj)._get_delegate()).getIOR();
    }

    /** The initial references registered here, by name. */
    private final java.util.Hashtable initialReferences = new java.util.Hashtable();
    private BootstrapServer bootstrapServer;

    public void register_initial_reference(String name, org.omg.CORBA.Object obj) throws InvalidName {
        if (obj == null) {
            throw new org.omg.CORBA.BAD_PARAM("nil initial reference", org.omg.CORBA.OMGVMCID.value | 24, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
        }
        // Null, empty or already registered names raise InvalidName; the first registration stays.
        if (name == null || name.length() == 0 || this.initialReferences.putIfAbsent(name, obj) != null) {
            throw new InvalidName(name);
        }
    }

    /** The name=IOR lines of the initial references URL; none when it is unset or cannot be read. */
    private Properties initialReferencesFromURL() {
        Properties references = new Properties();
        URL url = getInitialReferencesURL();
        if (url != null) {
            // The URL is read again on every call. A read failure is traced and gives no entries.
            try (java.io.InputStream in = url.openStream()) {
                references.load(in);
            } catch (java.io.IOException e) {
                if (com.ibm.CORBA.ras.ORBRas.isTrcLogging) com.ibm.CORBA.ras.ORBRas.orbTrcLogger.trace(8208L, this, "initialReferencesFromURL", e.toString());
            }
        }
        return references;
    }

    /** A registered initial reference, else one of the initial references URL; null when neither has the name. */
    org.omg.CORBA.Object localInitialReference(String name) {
        org.omg.CORBA.Object object = (org.omg.CORBA.Object)this.initialReferences.get(name);
        // The URL is consulted only when the name is not registered here. The IOR text is trimmed.
        String ior = object == null ? initialReferencesFromURL().getProperty(name) : null;
        return ior != null ? string_to_object(ior.trim()) : object;
    }

    /** The registered names and those of the initial references URL. */
    public String[] list_initial_services() {
        // TreeSet gives sorted names, with duplicates from both sources merged.
        java.util.TreeSet names = new java.util.TreeSet(initialReferencesFromURL().stringPropertyNames());
        names.addAll(this.initialReferences.keySet());
        return (String[])names.toArray(new String[0]);
    }

    /** Registered here, then the initial references URL, then the bootstrap server; InvalidName when none has it (or the server cannot be reached). */
    public org.omg.CORBA.Object resolve_initial_references(String name) throws InvalidName {
        org.omg.CORBA.Object object = localInitialReference(name);
        if (object != null) {
            return object;
        }
        try {
            // null args mean this ORB's bootstrap settings. A system exception, such as an
            // unreachable server, becomes InvalidName with its text.
            return resolve_initial_references_remote(name, null);
        } catch (org.omg.CORBA.SystemException e) {
            throw new InvalidName(name + ": " + e);
        }
    }

    public void createListener(int port) {
        getTransportManager().createListener(port);
    }

    /** On the bootstrap port of the Properties (com.ibm.CORBA.BootstrapPort), else this ORB's. */
    public void createBootstrapServer(Properties props) {
        String port = props == null ? null : props.getProperty("com.ibm.CORBA.BootstrapPort");
        createBootstrapServer(port == null ? getBootstrapPort() : Integer.parseInt(port.trim()), props);
    }

    /** Serves the initial references and the name=IOR entries of the Properties on its own listener at port. */
    public void createBootstrapServer(int port, Properties props) {
        // Replaces any earlier bootstrap server; shutdown stops only the latest one.
        this.bootstrapServer = new BootstrapServer(this, port, props);
    }
}
