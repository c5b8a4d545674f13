package com.ibm.CORBA.transport;

import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.ORBForTransports;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.ras.ORBRas;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.StringTokenizer;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;

/**
 *
 * This is the basic class which should be extended by all alternate transport
 * connection implementations.<p>
 *
 * This class provides methods for connection management.  Subclasses must
 * provide actual Socket creation methods and implement the abstract methods.
 *
 */
public abstract class TransportConnectionBase implements TransportConnection
{
    /**
     * Maximum number of retries to connect a socket.
     */
    private int MAX_SOCKET_RETRIES = 5;

    /**
     * The socket associated with this connection.
     */
    private Socket socket = null;

    /**
     * The key associated with this connection.
     */
    private ConnectionKey key = null;

    /**
     * The ORBConnection associated with this connection.
     */
    private ORBConnection conn = null;

    /**
     * Input stream associated with the givin socket.
     */
    private InputStream inputStream = null;

    /**
     * Output stream associated with the givin socket.
     */
    private OutputStream outputStream = null;

    /**
     * Reader pool associated with this connection.
     */
    private ReaderPool readerPool = null;

    /**
     * The Table associated with this connection.
     */
    private ConnectionTable table = null;

    /**
     * The handle to a reader entry.
     */
    private Object readerHandle = null;

    /**
     * The ORBForTransports associated with this connection.
     */
    private ORBForTransports orbForTransports = null;

    /**
     * The remote hostname associated with this connection.
     */
    private String remoteHostName = null;

    /**
     * The remote port associated with this connection.
     */
    private int remotePort = 0;

    /**
     * The remote host associated with this connection.
     */
    private String remoteHost = null;

    /**
     * The local hostname associated with this connection.
     */
    private String localHostName = null;

    /**
     * The local port associated with this connection.
     */
    private int localPort = -1;

    /**
     * The local host associated with this connection.
     */
    private String localHost = null;

    /**
     * Cached local host InetAddress object.
     */
    private InetAddress localInetAddress = null;

    private static final String DEFAULT_LOCAL_HOST = "127.0.0.1";

    private static final String DEFAULT_LOCAL_HOST_NAME = "localHost";

    private static final String thisClassName = "com.ibm.CORBA.transport.TransportConnectionBase";


    /*
     * Constructs a new instance of this class. This constructor is used when a
     * connection is initiated by the server e.g. a new connection has been
     * accepted from the server socket.
     * <p>
     * @param table The connection table for this transport type.
     * @param socket An open socket
     * @param reader_pool The pool of readers this connection will use.
     * @param orbForTransports The ORBForTransports for this connection.
     */
    protected TransportConnectionBase(
        ConnectionTable table,
        Socket socket,
        ReaderPool reader_pool,
        ORBForTransports orbForTransports)
    {
        // Any failure during server-side setup is caught here and the socket is closed. No
        // exception reaches the caller, so the object can be left partly initialized, with a null
        // conn or null streams.
        if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.entry(4100L,this, "<init> (server-side):159","Server-side constructor, socket="+socket);
        try
        {
            // Set thread specific data from passed in arguments.
            this.table = table;
            this.socket = socket;
            this.readerPool = reader_pool;
            this.orbForTransports = orbForTransports;

            // Create streams, connection and reader.
            getIOStreams();

            // Depends on the socket having been assigned above. getIOStreams must also run before
            // setStreams below, since it fills inputStream and outputStream.
            remoteHostName = socket.getInetAddress().getHostName();
            remotePort = socket.getPort();

            conn = orbForTransports.createORBConnectionForServer();


            conn.setStreams(inputStream, outputStream, this);
        }
        catch (Exception e)
        {
            ORBRas.orbTrcLogger.exception(4104L, this, "<init> (server-side):190", e);
            // Close the socket so we don't continue to add up unuseable
            // sockets on the server.
            try { socket.close(); }
            catch (Exception e2) { if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.trace(8208L, this, "<init> (server-side):199", e2.toString()); }
        }
        if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exit(4100L,this, "<init> (server-side):208");
    }


    /**
     * Constructs a new instance of this class.  This is used when the socket is
     * initiated by the client.
     *
     * @param orbForTransports The ORBForTransports for this connection.
     * @param conn_table The general connection table for this transport type.
     * @param key The key for this connection.
     * @param conn The ORBConnection that this TransportConnection will use.
     * @param reader_pool The pool of readers this connection will use.
     * @param profile The profile supplying the remote host and port.
     */
    protected TransportConnectionBase(
        ORBForTransports orbForTransports,
        ConnectionTable conn_table,
        ConnectionKey key,
        ORBConnection conn,
        ReaderPool reader_pool,
        Profile profile)
    {
        if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.entry(4100L,this, "<init> (client-side):249","Client-side constructor, ConnectionKey=" + key);

        this.orbForTransports = orbForTransports;

        this.table = conn_table;
        this.key = key;
        this.conn = conn;
        this.readerPool = reader_pool;
        // On the client side the remote host and port come from the profile, not from a socket,
        // because no socket exists until connect is called.
        remoteHostName = profile.getHost();  // See docs for getRemoteHostName()
        remotePort = profile.getPort(); // See docs for getRemotePort()

        // Must follow the assignment of orbForTransports, which getLocalInetAddress reads.
        localInetAddress = getLocalInetAddress();

        if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exit(4100L,this, "<init> (client-side):270", "localHost=" + localInetAddress);
    }


    /**
     * This method returns the InetAddress object for the local host specified by
     * the "com.ibm.CORBA.LocalHost" ORB property.
     * <p>
     * The result is cached on the ORBForTransports instance as its transport data,
     * so it is only computed once per ORB.
     * <p>
     * In case that the "com.ibm.CORBA.LocalHost" is not set or cannot be resolved,
     * the address returned by InetAddress.getLocalHost() is used.
     *
     * @return Returns an InetAddress representing this node's local host, or null
     * if none could be determined.
     */
    private InetAddress getLocalInetAddress()
    {
        java.net.InetAddress local_inetaddr = null;

        Object data = orbForTransports.getTransportData();
        // The transport data slot on the ORB doubles as the cache for the local address. When it
        // is null, the whole resolution below runs, including setting localHost and localHostName
        // on this instance. When it is not null, those two fields stay unset here and are filled
        // lazily by getLocalHost and getLocalHostName from the socket.
        if (data == null)
        {
            // Attempt to get user-defined local host IP address
            localHost = orbForTransports.getProperty("com.ibm.CORBA.LocalHost");

            // An empty property value is treated the same as an unset one and falls through to the
            // default local address.
            if ((localHost != null) && (localHost.length() > 0))
            {
                try
                {
                    local_inetaddr = InetAddress.getByName(localHost);
                }
                catch ( UnknownHostException ex )
                {
                    if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exception(8200L, this, "getLocalInetAddress:297", ex);
                }
            }

            if (local_inetaddr == null)
            {
                local_inetaddr = getDefaultLocalInetAddress();
            }

            // If we still don't know our hostname, then we'll assume the loopback
            // address.  However, this isn't very useful, but I suppose it is a
            // safe assumption since that at least ensures that the client and server
            // on the same node can talk even though nothing else can.
            if (local_inetaddr == null)
            {
                // Setting the hostname here ensures that code that uses
                // getLocalHostName gets a valid non-null value even
                // if the machine is mis-configured.
                localHost = TransportConnectionBase.DEFAULT_LOCAL_HOST;
                localHostName = TransportConnectionBase.DEFAULT_LOCAL_HOST_NAME;
            }
            else
            {
                localHost = local_inetaddr.getHostAddress();
                localHostName = local_inetaddr.getHostName();
            }

            // Cache the address on the ORB for subsequent connections.
            orbForTransports.setTransportData(local_inetaddr);
        }
        else
        {
            local_inetaddr = (java.net.InetAddress) data;
        }

        return local_inetaddr;
    }


    private static InetAddress defaultLocalInetAddress = null;

    // Using a seperate boolean to make it clear that we may need to check
    // against a null InetAddress, which looks treacherous in the face of our
    // caching algorithm.
    private static boolean gotDefaultLocalInetAddress = false;

    /**
     * This method returns the InetAddress object for the local host obtained as
     * a result of calling InetAddress.getLocalHost();
     * As a result, it returns this node's local host's IP address and host name.
     *<p>
     * We make sure at most one thread will be calling it by synchronizing
     * on the class.
     * <p>
     * @return a non-null InetAddress instance upon success.
     */
    private static InetAddress getDefaultLocalInetAddress()
    {
        // Double-checked initialization of a process-wide default. The flag, not a null test,
        // marks completion, because a failed lookup leaves the address null and must not be
        // retried on every connection. The flag is set in the finally block, so once set it stays
        // set even when getLocalHost throws UnknownHostException.
        if (!gotDefaultLocalInetAddress) {    //<--- this thread might be waiting for someone else
            try
            {
                synchronized(TransportConnectionBase.class) {
                    if (!gotDefaultLocalInetAddress) // <--- this thread might be waiting too
                    {   //I am the only one to get in here
                        defaultLocalInetAddress = InetAddress.getLocalHost();
                    }
                }
            }
            catch ( UnknownHostException ex )
            {
                if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exception(8200L, thisClassName, "getDefaultLocalInetAddress:346", ex);
            } finally {
                // Runs whether or not the lookup succeeded, so a host whose name cannot be
                // resolved is only looked up once and every later caller gets null back without
                // blocking.
                gotDefaultLocalInetAddress = true;
            }
        }
        return defaultLocalInetAddress;
    }


    /**
     * Create the input and output streams to workwith the socket and save off the
     * streams for later retrieval.
     *
     * @throws TRANSIENT If problems access the Socket.
     */
    private void getIOStreams()
    {
        try
        {
            // The streams are fetched inside a privileged block so that they can be obtained
            // regardless of the permissions of the calling code. An IOException arrives wrapped in
            // PrivilegedActionException and is unwrapped below.
            AccessController.doPrivileged(new PrivilegedExceptionAction()
            {
                public Object run() throws IOException
                {
                    inputStream = socket.getInputStream();
                    outputStream = socket.getOutputStream();
                    return null;
                }
            });
        }
        catch (final PrivilegedActionException ex)
        {
            Exception cause = ex.getException();
            ORBRas.orbTrcLogger.exception(4104L, this, "getIOStreams:384", cause);
            // Thrown as COMPLETED_NO because no request data has been sent yet.
            throw new TRANSIENT (cause.getMessage() + ":socket=" + socket, 1229124356, CompletionStatus.COMPLETED_NO);
        }
    }


    /**
     * Creates a socket to a remote host. This method should be called after
     * creating a TransportConnection. Socket failures other than bind, connect
     * and no-route errors are retried while the connection table can clean up
     * connections, up to a fixed number of retries.
     *
     * @exception TRANSIENT Thrown if there is a problem creating a connection
     *                          on the remote host
     */
    public final void connect()
    {
        int retries = 0;

        while(true)
        {
            try
            {
                // A null local address means no local binding could be determined, so the
                // two-argument factory is used and the operating system picks the local interface.
                if (localInetAddress == null)
                {
                    socket = createSocket(remoteHostName,remotePort);
                }
                else
                {
                    socket = createSocket(remoteHostName,remotePort,localInetAddress);
                }

                if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.trace(4112L, this,
                "connect:419","Client side constructor, successfully created a new "+socket);

                // Enable keep-alive and disable Nagle's algorithm
                try
                {
                    // Failures here are not fatal. The connection continues without these options.
                    socket.setKeepAlive(true);
                    socket.setTcpNoDelay(true);
                }
                catch (Exception ex)
                {
                    if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.trace(8208L, this, "connect:434", ex.toString());
                    // Ignore any exceptions, the user will find out that
                    // this is not supported by trace
                }

                // Must follow socket creation: it reads this.socket, and a failure is thrown as
                // TRANSIENT and handled by the general catch below.
                getIOStreams();

                conn.setStreams(inputStream, outputStream, this);

                // readerHandle is written and cleared under this instance's lock, so
                // removeConnection never passes the reader pool a handle from a half-finished add.
                synchronized(this)
                {
                    // Registration with the reader pool happens last, after the streams are set on
                    // the ORBConnection, so a reader never starts on a connection without streams.
                    readerHandle = readerPool.addConnection(conn);
                }
                return;
            }
            catch (SocketException ex)
            {
                 // Connection refusals are expected in normal operation and are logged only when
                 // tracing is on. Every other socket failure is always logged.
                 if(ORBRas.isTrcLogging || !(ex instanceof ConnectException) )
                 {
                     ORBRas.orbTrcLogger.exception(4104L, this, "connect:455", ex);
                 }

                 // These failures mean the remote endpoint cannot be reached, so retrying cannot
                 // help. The connection is dropped from the table and aborted before the TRANSIENT
                 // is thrown, so callers never find a half-open entry.
                 if (ex instanceof BindException || ex instanceof ConnectException
                                                 || ex instanceof NoRouteToHostException)
                 {
                     // Bad request - remove connection - close connection - throw
                     // a TRANSIENT exception.
                     table.removeConnection(key);
                     conn.abortConnection();

                     throw new TRANSIENT(ex.getMessage() + ":host=" + remoteHostName +
                                         ",port=" + remotePort,
                                         1229124353,
                                         CompletionStatus.COMPLETED_NO);
                 }
                 else
                 {
                     // We reached the max socket retries or there doesn't appear
                     // to be any more sockets to clean up, so we throw a
                     // TRANSIENT exception
                     if ( retries == MAX_SOCKET_RETRIES || !table.cleanUp() )
                     {
                         // Some other kind of exception, the problem hopefully will be
                         // resolved later. Remove connection - close connection - throw
                         // a TRANSIENT exception.
                         table.removeConnection(key);
                         conn.abortConnection();
                         throw new TRANSIENT(ex.getMessage() + ":host=" + remoteHostName +
                                             ",port=" + remotePort,
                                             1229124354,
                                             CompletionStatus.COMPLETED_NO);
                     }
                 }
                 // Reached only on a retryable failure. The while loop then attempts a fresh
                 // socket.
                 retries++;
            }
            catch (Exception e)
            {
                ORBRas.orbTrcLogger.exception(4104L, this, "connect:488", e);

                // Bad request - remove connection - close connection - throw
                // a TRANSIENT exception.
                table.removeConnection(key);
                conn.abortConnection();
                // CORBA system exceptions, such as the TRANSIENT thrown by getIOStreams, are
                // rethrown unchanged so their minor code survives. Anything else is wrapped in a
                // new TRANSIENT.
                if (e instanceof SystemException)
                {
                    throw (SystemException)e;
                }
                else
                {
                    throw new TRANSIENT(e.getMessage() + ":host=" + remoteHostName +
                                        ",port=" + remotePort,
                                        1229124355,
                                        CompletionStatus.COMPLETED_NO);
                }
            }
        }
    }


    /**
     * This method removes connection from the internal table as well as closing
     * the streams and socket.
     */
    public void removeConnection()
    {
        if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.entry(4100L,
        this, "removeConnection:521", "removing connection for " + socket);

        // First remove the entry from the table.
        table.removeConnection(key);

        // Uses the same lock as the places that set readerHandle. Clearing the handle means a
        // repeated removal passes null to the reader pool.
        synchronized(this)
        {
            // Now take the connection out of the readerPool.
            readerPool.removeConnection(conn, readerHandle);
            readerHandle = null;
        }

        // Close the streams and socket.
        try
        {
            // One try covers all three closes, so if closing the input stream throws, the output
            // stream and the socket are not closed here. The streams are also null if getIOStreams
            // never ran, and that failure lands in the same catch.
            inputStream.close();
            outputStream.close();
            socket.close();
        }
        catch (Exception e)
        {
            // Only concerned if trace is on.
            if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.trace(4104L, this, "removeConnection:549", e.toString());
        }
        if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exit(4100L,this, "removeConnection:557");
    }


    /**
     * activateServer must be called on any subclasses completing the activation
     * of the server side successful accepted socket connection.
     *
     */
    protected void activateServer()
    {
        // Now add the entries into the table and connection pool.
        key = createKey(remoteHostName,remotePort);
        // Depends on conn having been created by the server-side constructor. The key is built
        // from the remote peer's host name and port.
        table.addConnection(key,conn);
        table.checkConnectionTable();
        // Same locking as in connect and removeConnection when readerHandle is assigned.
        synchronized(this)
        {
            readerHandle = readerPool.addConnection(conn);
        }
    }


    private String theParameterString = null;

    /**
     * This method is used to returns the connection parameter string for this connection.
     * The string is built once and cached.
     *
     * @return Returns the parameter string for the connection
     */
    public String getConnectionParameterString()
    {
        if (theParameterString == null) {
            // Keep only the last component of the class name.
            StringTokenizer st = new StringTokenizer( this.getClass().getName(), "." );
            String argString = "";
            while ( st.hasMoreTokens() )
            {
                argString = st.nextToken();
            }
            // Append this with the standard remote host, remote port, and local port information.
            theParameterString = argString + "[addr=" + getRemoteHost() + ",port=" + getRemotePort() + ",local=" + getLocalPort() + "]";
        }
        return theParameterString;
    }


    /**
     * toString method override, not part of required TransportConnection interface.
     *
     */
    public String toString()
    {
        return (this.getClass().getName() + '@' + Integer.toHexString(this.hashCode())) +
               " socket=" + socket + " key=" + key;
    }


    /************************************************************************/
    // ---------------MUST BE OVERRIDDEN BY SUBCLASS----------------------
    /************************************************************************/

    /**
     * Creates a ConnectionKey for this class using the remote information.
     *
     * @param remoteHost The remoteHost to create the ConnectionKey from.
     * @param remotePort The remotePort to create the ConnectionKey from.
     *
     * @return The new ConnectionKey.
     */
    public abstract ConnectionKey createKey(String remoteHost, int remotePort);


    /**
     * Create a socket with the specified address/port and bound to the local host's address.
     * TransportConnectionBase does not know how to create sockets.  The subclass
     * must define the correct socket type to create here.<p>
     *
     * The default implementation of this method will invoke <code>createSocket(String address, int port)</code>.
     *
     *
     * @param address Host IP or name to open socket to
     * @param port Port to create socket on
     * @param localInetAddress the InetAddress instance to bind the socket to on the
     * local side of the connection.
     *
     * @return Returns the Socket connection to the remote host.
     *
     * @exception Exception Thrown if there is a problem creating the socket
     *               connection to the host.
     */
    public Socket createSocket(String address, int port, InetAddress localInetAddress) throws Exception
    {
        if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.trace(8208L,
        this, "createSocket:657","createSocket(String host, int port, InetAddress localInetAddress) is not implemented by this transport. Ignoring the value localInetAddress="+localInetAddress);

        // The default ignores the local address and delegates to the unbound factory, so a
        // subclass that does not override this never binds locally.
        return createSocket(address,port);
    }


    /**
     ***************************TEMPLATE_METHOD************************************
     * Create a socket.  TransportConnectionBase does not know how to create sockets.
     * The subclass must define the correct socket type to create here.
     *
     * @param address Host ip or name to open socket to
     * @param port Port to create socket on
     *
     * @return Returns the Socket connection to the remote host.
     */
    public abstract Socket createSocket(String address, int port) throws Exception;


    /**
     * Returns the connection data that will be used by the Connection management
     * code to properly handle the connection.
     *
     * @return Returns the connection data for this connection.
     */
    public abstract Object getConnectionData();


    /************************************************************************/
    // ---------------CAN BE OVERRIDDEN BY SUBCLASS----------------------
    /************************************************************************/

    /**
     * Returns the ORBForTransports instance associated with this connection.  Allows
     * the TransportConnection instance to access client information such as ORB
     * properties and ORBState.
     *
     * @return Returns the ORBForTransports instance for this TransportConnection.
     */
    public ORBForTransports getORBForTransports()
    {
        return orbForTransports;
    }


    /**
     * Returns the socket associated with this connection.  Allows
     * the TransportConnection instance to access the Socket instance.
     *
     * @return Returns the Socket instance for this TransportConnection.
     */
    public Socket getSocket()
    {
        return socket;
    };


    /**
     * Returns the port number on the remote host that this connection is talking to.
     *
     * @return Returns the remote port for this TransportConnection.
     */
    public int getRemotePort()
    {
        return remotePort;
    }


    /**
     * Returns the remote host address associated with the connection.  Allows the
     *  TransportConnection instance access to the remote host InetAddress to get
     * the host address of the remote host.
     * <p>
     * Note that this host address is cached once a socket is available.
     *
     * @return Returns the remote host address
     */
    public String getRemoteHost()
    {
        // Stays null until a socket exists. After that, the first address seen is kept even if the
        // socket is replaced.
        if ( (remoteHost == null) && (socket != null) ) {
            remoteHost = socket.getInetAddress().getHostAddress();
        }
        return remoteHost;
    }


    /**
     * Returns the remote host name associated with the connection.  Allows
     * the TransportConnection instance access to the remote host InetAddress to
     * get the hostname of the remote host.
     */
    public String getRemoteHostName()
    {
        // Returns the field set during the constructor.
        return remoteHostName;
    }


    /**
     * Return the port number on the local host that this connection is talking to.
     * The default implementation of this method returns the Socket local port.
     *
     *
     * @return Returns the local port for this TransportConnection.
     *
     */
    public int getLocalPort()
    {
        // -1 marks the value as not yet known. The first value read while a socket exists is
        // cached.
        if ( localPort < 0 && socket != null )
        {
            localPort = socket.getLocalPort();
        }
        return localPort;
    }


    /**
     * Returns the local host address associated with the connection.  Allows the
     *  TransportConnection instance access to the local host InetAddress to get
     * the host address of the local host.
     * <p>
     * If the local host address has not been retrieved before, the default implementation
     * of this method will retrieve it through the socket local address. Without a
     * socket, the loopback address is returned and nothing is cached.
     *
     * @return Returns the local host address
     */
    public String getLocalHost()
    {
        if (localHost == null)
        {
            if (socket == null)
            {
                 // The loopback default is returned without being stored, so a later call made
                 // once a socket exists can still learn the real address.
                 return DEFAULT_LOCAL_HOST;
            }
            else
            {
                localHost = socket.getLocalAddress().getHostAddress();
            }
        }
        return localHost;
    }


    /**
     * Returns the local host name associated with the connection.  Allows
     * the TransportConnection instance access to the local host InetAddress to
     * get the hostname of the local host.
     * <p>
     * If the local host name has not been retrieved before, the default implementation
     * of this method will retrieve it through the socket local address. Without a
     * socket, a default name is returned and nothing is cached.
     *
     * @return Returns the local host name
     */
    public String getLocalHostName()
    {
        if (localHostName == null)
        {
            if (socket == null)
            {
                return DEFAULT_LOCAL_HOST_NAME;
            }
            else
            {
                try
                {
                    // A reverse lookup can fail or yield null. Either way the default name is
                    // stored, so the lookup is not attempted again.
                    localHostName = socket.getLocalAddress().getHostName();
                }
                catch (Throwable t)
                {
                    localHostName = DEFAULT_LOCAL_HOST_NAME;
                }
                // Fall back to a default name rather than returning null
                if (localHostName == null)
                {
                    localHostName = DEFAULT_LOCAL_HOST_NAME;
                }
            }
        }
        return localHostName;
    }


    
// ---------------------------------------------------------------------------
//	Methods that have default implementation & can be overridden
// ---------------------------------------------------------------------------

	/**
	 * Called before reply is transmitted over the wire -- can take action on
	 * local reply or other reply state.
	 */
	public void preReply() {
	}

	/**
	 * Called before request is transmitted over the wire -- can take action on
	 * local request or other request state.
	 */
	public void preWrite(boolean isOneWay) {
	}


}
