/*
 * Manages one GIOP connection for both the client and the server role: it frames incoming bytes
 * into messages, routes them, and serializes outgoing writes. A reader thread calls
 * doReaderWorkOnce, which builds a stream through createInputStream and hands it to processInput.
 * Requests go to worker threads that run doWork and write replies with sendReply, while replies
 * complete the OutCallDesc that a blocked send registered in out_calls. Messages split into
 * fragments are queued per request id in fragments and pulled by getNextFragment, with marker
 * objects and exceptions pushed to the front to wake readers early. A state machine guarded by
 * lock and event gates writers: setStreams moves it from OPENING to ESTABLISHED, writeLock admits
 * one writer at a time, and purge_calls fails every pending call and drives the state to CLOSED.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.LSDPlugin;
import com.ibm.CORBA.iiop.LSDPlugin_02;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.org.omg.SendingContext.CodeBaseHelper;
import com.ibm.rmi.RequestHandler;
import com.ibm.rmi.ServerGIOP;
import com.ibm.rmi.util.Condition;
import com.ibm.rmi.util.Lock;
import com.ibm.rmi.util.PartnerVersion;
import com.ibm.rmi.util.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_RESPONSE;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.UNKNOWN;

public class Connection implements CDRConnection, PartnerVersion, ORBConnection {
    /**
     * Identity-only marker appended to a request's fragment list after its last fragment;
     * getNextFragment drops the list once only this marker is left.
     */
    private static final Object END_FRAG = new Object();
    /**
     * Identity-only marker pushed to the front of a request's fragment list when a CancelRequest
     * arrives, so getNextFragment throws CancelRequestException.
     */
    private static final Object CANCEL_REQUEST = new Object();
    /**
     * Reason codes for purge_calls: CONN_ABORT ends in ABORT with COMPLETED_MAYBE, and
     * CONN_REBIND, used for a received or locally sent CloseConnection, ends in CLOSE_RECVD with
     * COMPLETED_NO.
     */
    public static final int CONN_ABORT = 1;
    public static final int CONN_REBIND = 2;
    /**
     * Source of timestamps shared by all connections; it is read and incremented only inside a
     * lock on Connection.class in updateTimeStamp.
     */
    private static long globalTimeCounter = 0;
    protected boolean debug = false;
    protected ORB orb;
    protected long timeStamp = 0;
    protected boolean isServer = false;
    /**
     * Maps a request id (Integer) to a LinkedList of pending fragment streams, END_FRAG,
     * CANCEL_REQUEST, exceptions or user exception ids; each list's contents are guarded by that
     * list's own monitor.
     */
    protected Hashtable fragments;
    /**
     * True while processInput runs; read by isBusy and cleanUp so an idle check does not close a
     * connection in the middle of dispatching a message.
     */
    private boolean processingInput = false;
    /**
     * Maps a request id to the OutCallDesc of a call awaiting its reply; entries are added by send
     * or sendFragment and removed when the call ends or is purged.
     */
    private Hashtable out_calls = new Hashtable();
    /**
     * Number of server-side requests in progress, adjusted by requestBegins and requestEnds.
     */
    protected int requestCount = 0;
    protected ServerGIOP server;
    /**
     * GIOP version taken from the first message received; used to build the CloseConnection
     * message.
     */
    private byte GIOPMajor = 1;
    private byte GIOPMinor = 0;
    private boolean firstMessage = true;
    /**
     * Stays true until the first send, sendFragment or doWork, so isBusy treats a connection that
     * was never used as busy.
     */
    private boolean newConnection = true;
    /**
     * Per-connection caches filled by getImplementation, getFVD and getBases; each table is
     * created on its first lookup.
     */
    private Hashtable implementations = null;
    private Hashtable fvds = null;
    private Hashtable bases = null;
    /**
     * CodeBase resolved on first need from codeBaseServerIOR through the shared cbs table.
     */
    private CodeBase codeBaseRef;
    private boolean postInitialRequestContexts = false;
    private boolean postInitialReplyContexts = false;
    private int tcsChar = 0;
    private int tcsWChar = 0;
    private IOR codeBaseServerIOR = null;
    private FVDCodeBaseDelegate cbDelegate;
    private String connectionString = null;
    /**
     * Current connection state, one of the constants below; written only while holding lock, and
     * changes are announced on event, where writers wait.
     */
    int state;
    private static final int OPENING = 1;
    private static final int ESTABLISHED = 2;
    private static final int CLOSE_SENT = 3;
    private static final int CLOSE_RECVD = 4;
    private static final int ABORT = 5;
    private static final int FAILING = 6;
    private static final int CLOSED = 7;
    private Condition event;
    private Lock lock;
    /**
     * True while one thread owns the right to write to outputStream; set by writeLock and cleared
     * by writeUnlock.
     */
    private boolean writeLocked;
    protected InputStream inputStream;
    protected OutputStream outputStream;
    protected boolean versionIdSent = false;
    /**
     * Read buffer: the bytes from startMsgOffset up to endDataOffset have been read from the
     * socket but not yet turned into a message stream.
     */
    byte[] buf;
    private int startMsgOffset = 0;
    private int endDataOffset = 0;
    /**
     * Bytes of the current message already in the buffer, counted from startMsgOffset;
     * readMoreData adds to it only when it is filling buf.
     */
    private int bytesAlreadyRead = 0;
    /**
     * Default capacity, replaced by the ORB's buffer size in the main constructor.
     */
    private int bufferSize = 2048;
    /**
     * Normal upper bound on where reads into buf may end; read-ahead past one message stops here
     * so room stays for a message that needs more.
     */
    private int halfBufferSize;
    /**
     * Milliseconds getNextFragment waits for a fragment; 0 means wait without limit.
     */
    private int fragTimeout;
    private TransportConnection transportConnection;
    private PMIPlugin pmiServer;
    private LSDPlugin lsdPlugin;
    private short addressingDisposition;
    /**
     * Zero means the partner version is still unset; setPartnerVersion records a version only
     * while this is zero.
     */
    private short partnerMajor;
    private short partnerMinor;
    private short partnerExtended;
    /**
     * Resolved CodeBase objects keyed by code-base IOR, shared by every connection so an IOR that
     * was already resolved is reused.
     */
    private static Hashtable cbs = new Hashtable();

    /**
     * Sets buffer and addressing defaults and takes a timestamp; unlike the main constructor it
     * allocates no buffer, lock or event and sets no ORB.
     */
    public Connection() {
        this.halfBufferSize = this.bufferSize / 2;
        this.fragTimeout = 0;
        this.transportConnection = null;
        this.addressingDisposition = 0;
        this.partnerMajor = 0;
        this.partnerMinor = 0;
        this.updateTimeStamp();
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void dprint(String message) {
        Utility.dprint(this, message);
    }

    public ORB getORB() {
        return this.orb;
    }

    /**
     * Sends a LocateRequest for ior and returns null when the object is here, or the forwarding
     * IOR when the peer redirects; the retry count starts at zero.
     */
    public IOR locate(int requestId, IOR ior, byte major, byte minor, short addressingDisposition) {
        return this._locate(requestId, ior, major, minor, addressingDisposition, 0);
    }

    /**
     * Writes the LocateRequest, blocks in send for the LocateReply and maps its status: 0 unknown
     * object, 1 here, 2 forward with an IOR body, 4 a system exception carried in the reply, and 5
     * a request to use another addressing mode. Status 5 is honoured once: the call repeats with
     * the disposition the peer asked for and retries set to 1, and a second status 5 raises
     * INTERNAL. For example, a first reply of 5 asking for disposition 1 re-sends with disposition
     * 1, and if that reply is 1 the result is null.
     */
    private IOR _locate(int requestId, IOR ior, byte major, byte minor, short addressingDisposition, int retries) {
        LocateRequestMessage request = new LocateRequestMessage(requestId, ior, major, minor, addressingDisposition);
        IIOPOutputStream out = (IIOPOutputStream)this.orb.newOutputStream(this, major, minor);
        request.write(out);
        out.setMessage(request);
        IIOPInputStream in = this.send(out, false);
        LocateReplyMessage reply = (LocateReplyMessage)in.getMessage();
        switch (reply.getLocateReplyStatus()) {
            case 0:
                throw new OBJECT_NOT_EXIST("Received LocateReply.UNKNOWN_OBJECT", 1229126657, CompletionStatus.COMPLETED_NO);
            case 1:
                return null;
            case 2:
                com.ibm.rmi.IOR forwardIOR = new com.ibm.rmi.IOR(this.orb);
                // The forwarding IOR follows the reply header in the same stream.
                forwardIOR.read(in);
                return forwardIOR;
            case 3:
            default:
                throw new INTERNAL("Unknown LocateReply status: " + reply.getLocateReplyStatus(), 1229124997, CompletionStatus.COMPLETED_NO);
            case 4:
                throw reply.getSystemException();
            case 5:
                short requestedDisposition = reply.getAddressingDisposition();
                if (retries > 0) {
                    throw new INTERNAL("LocateReplyLocNeedsAddressingMode received twice", 1229125049, CompletionStatus.COMPLETED_NO);
                } else {
                    ++retries;
                    return this._locate(requestId, ior, major, minor, requestedDisposition, retries);
                }
        }
    }

    /**
     * Stamps are unique and increasing across all connections because the counter is bumped under
     * the class lock; each call refreshes this connection's place in the staleness order.
     */
    public void updateTimeStamp() {
        synchronized(Connection.class) {
            this.timeStamp = globalTimeCounter++;
        }
    }

    /**
     * Lower stamps are older: a connection stamped 4 is more stale than one stamped 7. A null
     * argument always counts as fresher, so the result is then true.
     */
    public boolean isMoreStaleThan(ORBConnection connection) {
        if (connection == null) {
            return true;
        } else {
            return this.timeStamp < ((Connection)connection).timeStamp;
        }
    }

    /**
     * Requires a transport set by setStreams; the reference is cleared once the connection is
     * removed.
     */
    public int localPort() {
        return this.transportConnection.getLocalPort();
    }

    public String localHost() {
        return this.transportConnection.getLocalHostName();
    }

    /**
     * Caches the ORB's PMI server so requestBegins and requestEnds can report request counts; it
     * stays null without an ORB.
     */
    public void pmiInit() {
        if (this.orb != null) {
            this.pmiServer = this.orb.getPMIServer();
        }

    }

    /**
     * Looks up the optional LSD plugin by name; when it is present, doWork and doLocateRequestWork
     * ask it for a direct IOR before dispatching.
     */
    public void lsdInit() {
        if (this.orb != null) {
            this.lsdPlugin = (LSDPlugin)this.orb.getPlugin("com.ibm.CORBA.iiop.LSDPlugin");
        }

    }

    /**
     * Starts in OPENING with a buffer sized from the ORB; writers and the connection getters block
     * until setStreams supplies the streams and moves the state to ESTABLISHED.
     */
    public Connection(ORB orb, ServerGIOP server, boolean isServer) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4132L, this, "<init>:512");
        }

        this.halfBufferSize = this.bufferSize / 2;
        this.fragTimeout = 0;
        this.transportConnection = null;
        this.addressingDisposition = 0;
        this.partnerMajor = 0;
        this.partnerMinor = 0;
        this.orb = (com.ibm.CORBA.iiop.ORB)orb;
        this.server = server;
        this.fragments = new Hashtable();
        // The buffer size, half size, fragment timeout and addressing mode all come from the ORB,
        // overriding the defaults set just above.
        this.bufferSize = orb.getBufferSize();
        this.halfBufferSize = this.bufferSize / 2;
        this.buf = new byte[this.bufferSize];
        this.fragTimeout = orb.getFragmentTimeout();
        this.addressingDisposition = orb.getAddressingDisposition();
        if (isServer) {
            this.isServer = true;
        }

        this.state = OPENING;
        this.event = new Condition();
        this.lock = new Lock();
        this.pmiInit();
        this.lsdInit();
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "<init>:547");
        }

    }

    /**
     * The first version recorded wins; a later, different version is only traced and never
     * applied.
     */
    public synchronized void setPartnerVersion(short partnerMajor, short partnerMinor) {
        if (this.partnerMajor == 0) {
            this.partnerMajor = partnerMajor;
            this.partnerMinor = partnerMinor;
        } else if (this.partnerMajor != partnerMajor || this.partnerMinor != partnerMinor) {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(4112L, this, "Connection.setPartnerVersion:565", "PartnerVersion conflict: partnerMajor=" + this.partnerMajor + " partnerMinor=" + this.partnerMinor + " major=" + partnerMajor + " minor=" + partnerMinor);
            }

        }
    }

    public synchronized void setPartnerExtended(short partnerExtended) {
        this.partnerExtended = partnerExtended;
    }

    public synchronized short getPartnerMajor() {
        return this.partnerMajor;
    }

    public synchronized short getPartnerMinor() {
        return this.partnerMinor;
    }

    public synchronized short getPartnerExtended() {
        return this.partnerExtended;
    }

    /**
     * This disposition is also what doWork and doLocateRequestWork send back when a request needs
     * re-addressing.
     */
    public synchronized void setAddressingDisposition(short addressingDisposition) {
        this.addressingDisposition = addressingDisposition;
    }

    public synchronized short getAddressingDisposition() {
        return this.addressingDisposition;
    }

    public synchronized boolean isPostInitialRequestContexts() {
        return this.postInitialRequestContexts;
    }

    public synchronized boolean isPostInitialReplyContexts() {
        return this.postInitialReplyContexts;
    }

    /**
     * These flags only ever change from false to true.
     */
    public synchronized void setPostInitialRequestContexts() {
        this.postInitialRequestContexts = true;
    }

    public synchronized void setPostInitialReplyContexts() {
        this.postInitialReplyContexts = true;
    }

    /**
     * Code-base IOR sent by the partner; getImplementation, getFVD and getBases resolve it lazily
     * and raise MARSHAL if it was never set.
     */
    public synchronized void setCodeBaseRef(IOR codeBaseServerIOR) {
        this.codeBaseServerIOR = codeBaseServerIOR;
    }

    public synchronized IOR getCodeBaseRef() {
        return this.codeBaseServerIOR;
    }

    /**
     * Code sets in use on this connection, stored for streams to read back; both stay 0 until set.
     */
    public synchronized void setCodeSets(int tcsChar, int tcsWChar) {
        this.tcsChar = tcsChar;
        this.tcsWChar = tcsWChar;
    }

    public synchronized int getCharCodeSet() {
        return this.tcsChar;
    }

    public synchronized int getWCharCodeSet() {
        return this.tcsWChar;
    }

    /**
     * Creates the delegate on first use and returns the same one afterwards.
     */
    public CodeBase getFVDCodeBase() {
        return this.cbDelegate == null ? (this.cbDelegate = new FVDCodeBaseDelegate(this)) : this.cbDelegate;
    }

    public InputStream getInputStream() {
        return this.inputStream;
    }

    public ServerGIOP getServerGIOP() {
        return this.server;
    }

    public boolean isVersionIdSent() {
        return this.versionIdSent;
    }

    /**
     * The flag is set once and never reset.
     */
    public void setVersionIdSent() {
        this.versionIdSent = true;
    }

    /**
     * Builds the stream for the next whole message, reading from the socket as needed. The header
     * is parsed first to learn the message size; the message then stays in buf, where
     * startMsgOffset advances past it and any read-ahead bytes are kept for the next call, or is
     * moved to a separate largeBuf when it would run past the end of buf.
     */
    public IIOPInputStream createInputStream() throws Exception {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "createInputStream:728");
        }

        // Bytes left over from an earlier read-ahead count toward this message.
        this.bytesAlreadyRead = this.endDataOffset - this.startMsgOffset;
        byte[] oldBuf = null;
        byte[] largeBuf = null;
        // A GIOP header is 12 bytes; make sure it is fully available
        if (this.bytesAlreadyRead < 12) {
            // When the window has moved past 80% of the half buffer, the unread bytes go to the
            // start of a fresh array, so any stream already created over the old array keeps its
            // bytes. Example with 2048 bytes: halfBufferSize is 1024, so with endDataOffset 900
            // and startMsgOffset 895 the 5 bytes move to offset 0 and the read below asks for at
            // least 7 more and at most 1019.
            if (this.endDataOffset > 0.8 * this.halfBufferSize) {
                oldBuf = this.buf;
                this.buf = new byte[this.bufferSize];
                System.arraycopy(oldBuf, this.startMsgOffset, this.buf, 0, this.bytesAlreadyRead);
                this.startMsgOffset = 0;
                this.endDataOffset = this.bytesAlreadyRead;
            }

            // Reads at least the rest of the header and may read ahead into later messages, up to
            // halfBufferSize.
            this.readMoreData(this.buf, this.endDataOffset, 12 - this.bytesAlreadyRead, this.halfBufferSize - this.endDataOffset);
        }

        Message message;
        try {
            // Parses the header at startMsgOffset; an unsupported GIOP version raises
            // GIOPVersionException.
            message = Message.createMessage(this.buf, this.startMsgOffset);
        } catch (GIOPVersionException e) {
            // Tells the peer with a MessageErrorMessage, sent one-way so no reply is awaited,
            // before the exception ends this read.
            IIOPOutputStream errorStream = new IIOPOutputStream(this.orb, this);
            MessageErrorMessage errorMessage = new MessageErrorMessage((byte)1, (byte)2);
            errorStream.setMessage(errorMessage);
            errorMessage.write(errorStream);
            this.send(errorStream, true);
            throw e;
        }

        int size = message.getSize();
        // The version of the first message fixes the version used later for CloseConnection.
        if (this.firstMessage) {
            this.GIOPMajor = message.getGIOPMajor();
            this.GIOPMinor = message.getGIOPMinor();
            this.firstMessage = false;
        }

        // A message that would run past the end of buf gets its own array, sized to the larger of
        // the default size and the bytes already held, but never larger than the message;
        // readLargeMessage then grows it. Example: size 10000, bufferSize 2048 and 30 bytes held
        // give a 2048-byte array.
        if (this.startMsgOffset + size > this.buf.length) {
            largeBuf = new byte[Math.min(size, Math.max(this.bufferSize, this.bytesAlreadyRead))];
            System.arraycopy(this.buf, this.startMsgOffset, largeBuf, 0, this.bytesAlreadyRead);
        }

        if (size > this.bytesAlreadyRead) {
            if (largeBuf == null) {
                int maxBytes;
                // If the message ends beyond the 80% mark, only the missing bytes are read so
                // nothing past it is pulled in; otherwise read-ahead may fill up to
                // halfBufferSize.
                if (this.startMsgOffset + size > 0.8 * this.halfBufferSize) {
                    maxBytes = size - this.bytesAlreadyRead;
                } else {
                    maxBytes = this.halfBufferSize - this.endDataOffset;
                }

                this.readMoreData(this.buf, this.endDataOffset, size - this.bytesAlreadyRead, maxBytes);
            } else {
                largeBuf = this.readLargeMessage(largeBuf, size);
            }
        }

        IIOPInputStream stream;
        if (largeBuf == null) {
            stream = this.createStreamObject(this.buf, this.startMsgOffset, message);
            // The next message starts right after this one, possibly in bytes already read ahead.
            this.startMsgOffset += size;
        } else {
            stream = this.createStreamObject(largeBuf, 0, message);
            // Since the message is larger than what buf held, no bytes of a later message were in
            // buf; moving endDataOffset back to startMsgOffset empties the window.
            this.endDataOffset = this.startMsgOffset;
        }

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "createInputStream:826");
        }

        return stream;
    }

    /**
     * Wraps the message bytes in the stream type matching the GIOP type: 0 Request becomes a
     * ServerRequestImpl, 1 Reply a ClientResponseImpl, and 3 LocateRequest and the other known
     * types a plain IIOPInputStream; requests and locate requests are first given this ORB. Any
     * other type raises INTERNAL.
     */
    private IIOPInputStream createStreamObject(byte[] data, int offset, Message message) throws Exception {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "createStreamObject:841");
        }

        switch(message.getType()) {
            case 0:
                ((RequestMessage)message).setOrb((com.ibm.CORBA.iiop.ORB)this.orb);
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.exit(4100L, this, "createStreamObject:853");
                }

                return new ServerRequestImpl(this, data, (RequestMessage)message, offset);
            case 1:
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.exit(4100L, this, "createStreamObject:864");
                }

                return new ClientResponseImpl(this, data, (ReplyMessage)message, offset);
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.exit(4100L, this, "createStreamObject:883");
                }

                return new IIOPInputStream(this, data, message, offset);
            case 3:
                ((LocateRequestMessage)message).setOrb((com.ibm.CORBA.iiop.ORB)this.orb);
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.exit(4100L, this, "createStreamObject:883");
                }

                return new IIOPInputStream(this, data, message, offset);
            default:
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.exit(4100L, this, "createStreamObject:894");
                }

                throw new INTERNAL("Bad GIOP request" + message.getType(), 1229125000, CompletionStatus.COMPLETED_NO);
        }
    }

    // Fills a message buffer up to size bytes, growing it only as the data arrives
    private byte[] readLargeMessage(byte[] data, int size) throws IOException {
        int filled = this.bytesAlreadyRead;
        while (filled < size) {
            if (filled == data.length) {
                // Capacity doubles but never exceeds size; growing from 2048 toward 10000 it goes
                // 4096, 8192, then 10000.
                byte[] grown = new byte[(int)Math.min(size, 2L * data.length)];
                System.arraycopy(data, 0, grown, 0, filled);
                data = grown;
            }

            // Minimum and maximum are equal, so each pass reads exactly to the current capacity
            // and filled lands on data.length or on size.
            int chunk = data.length - filled;
            // Reading into an array other than buf leaves the buffer window offsets untouched.
            this.readMoreData(data, filled, chunk, chunk);
            filled += chunk;
        }

        return data;
    }

    // Reads at least minBytes and at most maxBytes; a SocketException is retried up to five times per read
    private void readMoreData(byte[] data, int offset, int minBytes, int maxBytes) throws IOException {
        int totalRead = 0;

        // Stops as soon as minBytes are in, so a read never waits for read-ahead bytes that have
        // not arrived.
        while(totalRead < maxBytes) {
            int retries = 0;
            int bytesRead;

            while(true) {
                try {
                    bytesRead = this.inputStream.read(data, offset + totalRead, maxBytes - totalRead);
                    break;
                } catch (SocketException e) {
                    // The counter restarts for each read, so one read is tried up to six times
                    // before the SocketException escapes.
                    if (retries++ >= 5) {
                        throw e;
                    }
                }
            }

            // A negative count means the peer closed the stream; the IOException leads
            // doReaderWorkOnce to purge the connection.
            if (bytesRead < 0) {
                throw new IOException("bytesRead < 0");
            }

            totalRead += bytesRead;
            if (totalRead >= minBytes) {
                break;
            }
        }

        // Only reads into buf move the buffer window; readLargeMessage tracks its own fill level.
        if (data == this.buf) {
            this.endDataOffset += totalRead;
            this.bytesAlreadyRead += totalRead;
        }

    }

    /**
     * Routes one received message on the reader thread: requests go to a worker thread, replies go
     * to the waiting caller or to a fragment list, cancels and fragments go to the per-request
     * fragment lists, and CloseConnection or errors purge the connection. processingInput is set
     * meanwhile so cleanUp treats the connection as busy.
     */
    void processInput(IIOPInputStream stream) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "processInput:960");
        }

        this.setProcessingInput(true);
        Message message = (Message)stream.getMessage();
        int type = message.getType();
        Integer requestId = new Integer(message.getRequestId());
        // A non-fragment message announcing more fragments gets a fresh list, replacing any
        // earlier list for the same id, where its Fragment messages will queue.
        if (type != 7 && message.isFragmentToFollow()) {
            LinkedList newList = new LinkedList();
            this.fragments.put(requestId, newList);
        }

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(4112L, this, "processInput:981", "messageType=" + message.getTypeName());
        }

        switch(type) {
            case 0:
            case 3:
                if (this.debug) {
                    this.dprint("Connection:processInput: got incoming request");
                }

                // Dispatching to the thread pool keeps the reader free to read the next message,
                // including later fragments and cancels for this request.
                WorkUnitImpl workUnit = new WorkUnitImpl(this.server.getRequestHandler(), this, stream);
                this.orb.getThreadPool().startWorkerThread(workUnit);
                break;
            case 1:
                ((ReplyMessage)message).needsReAddressing();
            case 4:
                if (this.debug) {
                    this.dprint("Connection:processInput: got RESPONSE");
                }

                OutCallDesc call = (OutCallDesc)this.out_calls.get(requestId);
                // The first reply for a waiting call completes it under lock, which wakes send. A
                // reply for a call that is gone or already answered goes to the id's fragment list
                // instead, where an exception is pushed to the front so getNextFragment throws it
                // before any queued fragment.
                if (call != null && !call.alreadyReceived()) {
                    call.setReceived(true);
                    this.lock.lock();
                    call.complete(stream);
                    this.lock.unlock();
                } else {
                    LinkedList replyList = (LinkedList)this.fragments.get(requestId);
                    if (replyList != null) {
                        synchronized(replyList) {
                            if (type == 1) {
                                ReplyMessage reply = (ReplyMessage)message;
                                if (reply.getReplyStatus() == 2) {
                                    replyList.addFirst(reply.getSystemException());
                                } else if (reply.getReplyStatus() == 1) {
                                    replyList.addFirst(reply.getExceptionId());
                                }
                            } else if (type == 4) {
                                LocateReplyMessage locateReply = (LocateReplyMessage)message;
                                if (locateReply.getLocateReplyStatus() == 4) {
                                    replyList.addFirst(locateReply.getSystemException());
                                }
                            }

                            replyList.notify();
                        }
                    }
                }
                break;
            case 2:
                if (this.debug) {
                    this.dprint("Connection:processInput: got cancel");
                }

                LinkedList cancelList = (LinkedList)this.fragments.get(requestId);
                if (cancelList != null) {
                    synchronized(cancelList) {
                        // Placed first so a worker reading the request's fragments stops at its
                        // next getNextFragment.
                        cancelList.addFirst(CANCEL_REQUEST);
                        cancelList.notify();
                    }
                }
                break;
            case 5:
                if (this.debug) {
                    this.dprint("Connection.processInput: got CloseConn, purging");
                }

                // A CloseConnection from the peer fails pending calls with COMPLETED_NO.
                this.purge_calls(CONN_REBIND, true, false);
                break;
            case 6:
            default:
                if (this.debug) {
                    this.dprint("Connection: bad message type " + String.valueOf(type));
                }

                // MessageError and unknown types abort the connection; pending calls fail with
                // COMPLETED_MAYBE.
                this.purge_calls(CONN_ABORT, true, false);
                break;
            case 7:
                LinkedList fragmentList = (LinkedList)this.fragments.get(requestId);
                // A fragment can arrive before any list exists for its id; a list is created so
                // the fragment is not lost.
                if (fragmentList == null) {
                    fragmentList = new LinkedList();
                    this.fragments.put(requestId, fragmentList);
                }

                synchronized(fragmentList) {
                    fragmentList.add(stream);
                    // The last fragment, which lacks the fragment-to-follow flag, is followed by
                    // END_FRAG.
                    if (!message.isFragmentToFollow()) {
                        fragmentList.add(END_FRAG);
                    }

                    // notify wakes one waiter; getNextFragment holds the list's monitor while it
                    // waits.
                    fragmentList.notify();
                }
        }

        this.setProcessingInput(false);
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "processInput:1113");
        }

    }

    /**
     * Fails every outstanding call and wakes every fragment reader with one COMM_FAILURE, detaches
     * the transport and leaves the state CLOSED. lockHeld tells whether the caller already holds
     * the write lock, as cleanUp does; otherwise the write lock is taken here. In both branches
     * writeUnlock runs once at the end.
     */
    void purge_calls(int reason, boolean die, boolean lockHeld) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "purge_calls:1131", "reason=" + reason + " die=" + die + " lockHeld=" + lockHeld + " connection state is " + this.state);
        }

        if (this.debug) {
            this.dprint("purge_calls: starting: code = " + reason + " die = " + die);
        }

        // writeLock(false) throws COMM_FAILURE when the connection is already closing or closed;
        // that is only traced, so the purge still runs.
        try {
            if (!lockHeld) {
                this.writeLock(false);
            }
        } catch (SystemException e) {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(8208L, this, "purge_calls:1156", e.toString());
            }
        }

        // Only a purge from a state other than ABORT, CLOSE_RECVD or CLOSED fails the calls; later
        // purges just make sure the state ends as CLOSED.
        if (this.state != ABORT && this.state != CLOSE_RECVD && this.state != CLOSED) {
            int minorCode;
            CompletionStatus status;
            this.lock.lock();
            // A rebind reports COMPLETED_NO, so callers know the request did not run; an abort
            // reports COMPLETED_MAYBE. Each reason carries its own minor code.
            if (reason == CONN_REBIND) {
                this.state = CLOSE_RECVD;
                minorCode = 1229124357;
                status = CompletionStatus.COMPLETED_NO;
            } else {
                this.state = ABORT;
                minorCode = 1229124358;
                status = CompletionStatus.COMPLETED_MAYBE;
            }

            this.lock.unlock();
            // One exception object is shared by all failed calls and fragment lists.
            SystemException failure = new COMM_FAILURE("purge_calls:1207reason=" + reason + " state=" + this.state, minorCode, status);
            Enumeration calls = this.out_calls.elements();

            while(calls.hasMoreElements()) {
                OutCallDesc call = (OutCallDesc)calls.nextElement();
                this.lock.lock();
                call.exception(failure);
                this.lock.unlock();
            }

            Enumeration lists = this.fragments.elements();

            while(lists.hasMoreElements()) {
                LinkedList list = (LinkedList)lists.nextElement();
                synchronized(list) {
                    // Added to the front so a reader waiting in getNextFragment throws it before
                    // any fragment still queued.
                    list.addFirst(failure);
                    list.notify();
                }
            }

            // The descriptors are cleared here; send also removes its own entry in its finally
            // block.
            this.out_calls.clear();
            if (this.transportConnection != null) {
                this.transportConnection.removeConnection();
                this.transportConnection = null;
            }

            this.lock.lock();
            this.state = CLOSED;
            this.lock.unlock();
            this.writeUnlock();
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L, this, "purge_calls:1271");
            }

        } else {
            if (this.state != CLOSED) {
                this.lock.lock();
                this.state = CLOSED;
                this.lock.unlock();
            }

            this.writeUnlock();
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L, this, "purge_calls:1180");
            }

        }
    }

    /**
     * Supplies the socket streams once the transport is up, moving OPENING to ESTABLISHED and
     * waking every thread blocked in writeLock or checkEstablished.
     */
    public void setStreams(InputStream inputStream, OutputStream outputStream, TransportConnection transportConnection) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(4112L, this, "setStreams:1298", "setting streams into " + this + " TransportConnection's connection parameters are:" + transportConnection.getConnectionParameterString());
        }

        this.inputStream = inputStream;
        this.outputStream = outputStream;
        this.transportConnection = transportConnection;
        this.lock.lock();
        this.state = ESTABLISHED;
        this.event.signalAll();
        this.lock.unlock();
    }

    /**
     * Moves to ABORT and wakes all waiters, so blocked writers and checkEstablished callers fail
     * instead of waiting.
     */
    public void abortConnection() {
        this.lock.lock();
        this.state = ABORT;
        this.event.signalAll();
        this.lock.unlock();
    }

    /**
     * Grants the single write right and returns true, or throws COMM_FAILURE when the state
     * forbids writing. Threads wait on event while the connection is opening, after a local
     * CloseConnection was sent, while another writer holds the right, or during CLOSE_RECVD or
     * FAILING when waitWhileClosing is true. With waitWhileClosing false those two states fall
     * through to the failure below. An unrecognised state removes the transport and returns false.
     */
    private boolean writeLock(boolean waitWhileClosing) {
        this.lock.lock();

        while(true) {
            switch(this.state) {
                case OPENING:
                case CLOSE_SENT:
                    break;
                case ESTABLISHED:
                    if (!this.writeLocked) {
                        this.writeLocked = true;
                        this.lock.unlock();
                        return true;
                    }
                    break;
                case CLOSE_RECVD:
                case FAILING:
                    if (waitWhileClosing) {
                        break;
                    }
                case ABORT:
                case CLOSED:
                    this.lock.unlock();
                    throw new COMM_FAILURE("Connection state: " + this.state, 1229124360, CompletionStatus.COMPLETED_NO);
                default:
                    if (this.debug) {
                        this.dprint("Connection:writeLock: weird state");
                    }

                    this.lock.unlock();
                    this.delete(CONN_ABORT);
                    return false;
            }

            // Relies on event.wait giving up lock while blocked, so that setStreams,
            // abortConnection and writeUnlock can take it and signal.
            this.event.wait(this.lock);
        }
    }

    /**
     * Clears the write right and wakes waiters: one when ESTABLISHED, since only one of them can
     * win the right, and all otherwise, so each re-checks the state and either fails or keeps
     * waiting.
     */
    private void writeUnlock() {
        this.lock.lock();
        this.writeLocked = false;
        if (this.state == ESTABLISHED) {
            this.event.signal();
        } else {
            this.event.signalAll();
        }

        this.lock.unlock();
    }

    public void delete() {
        this.delete(CONN_ABORT);
    }

    /**
     * Detaches the transport once; later calls find it null and do nothing.
     */
    void delete(int reason) {
        if (this.transportConnection != null) {
            this.transportConnection.removeConnection();
            this.transportConnection = null;
        }

    }

    /**
     * A two-way send: blocks until the reply stream arrives or the call fails.
     */
    public IIOPInputStream invoke(IIOPOutputStream stream) throws SystemException {
        return this.send(stream, false);
    }

    /**
     * Writes one message and, unless oneWay, blocks until processInput completes the OutCallDesc
     * registered here. The descriptor is stored before writing, so a fast reply finds it; a
     * Fragment message (type 7) reuses the descriptor of its request. Checked exceptions are
     * rethrown unchanged through rethrow.
     */
    public IIOPInputStream send(IIOPOutputStream stream, boolean oneWay) {
        try {
            boolean writeLockHeld = false;
            this.newConnection = false;
            Message message = (Message)stream.getMessage();
            int requestId = message.getRequestId();
            int type = message.getType();
            SystemException exception = null;
            IIOPInputStream response;
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.entry(8196L, this, "send:1477", "reqID=" + requestId + " type=" + message.getTypeName());
            }

            try {
                OutCallDesc call;
                // Fragments belong to a call registered by an earlier send, so no new descriptor
                // is made.
                if (type == 7) {
                    call = (OutCallDesc)this.out_calls.get(new Integer(requestId));
                } else {
                    call = new OutCallDesc();
                    this.out_calls.put(new Integer(requestId), call);
                }

                // Waits while the connection is opening or another thread writes; throws
                // COMM_FAILURE once it has closed.
                this.writeLock(true);
                writeLockHeld = true;

                try {
                    stream.writeTo(this.outputStream);
                    stream.lastFragSent();
                    this.outputStream.flush();
                } catch (IOException e) {
                    ORBRas.orbTrcLogger.exception(4104L, this, "send:1501", e);
                    this.lock.lock();
                    this.state = FAILING;
                    this.lock.unlock();
                    this.purge_calls(CONN_ABORT, true, false);
                    throw new COMM_FAILURE(e.getMessage(), 1229124368, CompletionStatus.COMPLETED_NO);
                }

                this.writeUnlock();
                writeLockHeld = false;
                // One-way messages get no reply; the descriptor is removed in the finally block.
                if (oneWay) {
                    if (ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger.exit(8196L, this, "send:1519", "reqID=" + requestId + ":one-way");
                    }

                    return null;
                }

                // The reply check and wait happen under lock, the same lock processInput takes to
                // complete the call, so a completion cannot slip in between the check and the
                // wait.
                this.lock.lock();
                int timeout = 0;
                if (stream.getMessage() instanceof LocateRequestMessage) {
                    timeout = this.orb.getLocateRequestTimeout();
                } else {
                    timeout = this.orb.getRequestTimeout();
                }

                // A timeout of 0 waits with no limit.
                if (0 == timeout) {
                    while((response = call.getStream()) == null && (exception = call.getException()) == null) {
                        call.wait(this.lock);
                    }
                } else {
                    // Example: a 5000 ms timeout and a wake-up after 2000 ms leave 3000 ms;
                    // interrupts and early wake-ups loop back to check the call again. After the
                    // deadline NO_RESPONSE reports COMPLETED_MAYBE, since the request may have
                    // run.
                    long deadline = System.currentTimeMillis() + timeout;
                    long remaining = timeout;

                    while((response = call.getStream()) == null && (exception = call.getException()) == null) {
                        if (remaining <= 0L) {
                            this.lock.unlock();
                            throw new NO_RESPONSE("Response timed out", 1229126401, CompletionStatus.COMPLETED_MAYBE);
                        }

                        try {
                            call.wait(this.lock, (int)remaining);
                        } catch (InterruptedException e) {
                            if (ORBRas.isTrcLogging) {
                                ORBRas.orbTrcLogger.trace(8208L, this, "send:1568", "Timer interrupted");
                            }
                        }

                        remaining = deadline - System.currentTimeMillis();
                    }
                }

                this.lock.unlock();
                if (exception != null) {
                    ORBRas.orbTrcLogger.exception(4104L, this, "send:1584", exception);
                    throw exception;
                }
            } finally {
                // The descriptor is removed on every exit, including timeouts and failures.
                this.out_calls.remove(new Integer(requestId));
                if (writeLockHeld) {
                    this.writeUnlock();
                }

            }

            Message replyMessage = (Message)response.getMessage();
            // For a fragmented reply the rest of the reply header is read now, which may wait for
            // further fragments; the first fragment is written to the comm trace.
            if (replyMessage.isFragmentToFollow()) {
                replyMessage.read(response);
                if (response.isFirstFragment()) {
                    response.logCommTrace();
                }
            }

            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(8196L, this, "send:1610", "reqID=" + requestId + " type=" + replyMessage.getTypeName());
            }

            return response;
        } catch (Throwable e) {
            // rethrow lets checked exceptions such as IOException leave this method unchanged
            // although send declares none.
            throw rethrow(e);
        }
    }

    /**
     * Writes one fragment of a request, or a cancel. A CancelRequest (type 2) drops the
     * descriptor, since no reply is expected; the first fragment of a Request or LocateRequest
     * (type 0 or 3) creates a descriptor and attaches it to the stream, and later fragments take
     * it back from the stream. If the call has already failed, for example through a purge, its
     * exception is thrown instead of writing.
     */
    public void sendFragment(IIOPOutputStream stream, int requestId, int type, boolean continued) throws Exception {
        OutCallDesc call = null;
        boolean writeLockHeld = false;
        this.newConnection = false;

        try {
            this.writeLock(true);
            writeLockHeld = true;
            if (type == 2) {
                this.out_calls.remove(new Integer(requestId));
            } else if (type == 0 || type == 3) {
                if (!continued) {
                    call = new OutCallDesc();
                    this.out_calls.put(new Integer(requestId), call);
                    stream.setCall(call);
                } else {
                    call = stream.getCall();
                }

                SystemException exception = call.getException();
                if (exception != null) {
                    ORBRas.orbTrcLogger.exception(4104L, this, "sendFragment:1654", exception);
                    if (writeLockHeld) {
                        this.writeUnlock();
                        // Cleared here so the catch below, which also sees this SystemException,
                        // does not release the write lock a second time.
                        writeLockHeld = false;
                    }

                    throw exception;
                }
            }

            stream.writeTo(this.outputStream);
            this.outputStream.flush();
            this.writeUnlock();
            writeLockHeld = false;
        } catch (Exception e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "sendFragment:1671", e);
            if (writeLockHeld) {
                this.writeUnlock();
            }

            // A failed fragment also drops the call, so no reply is awaited for it.
            this.out_calls.remove(new Integer(requestId));
            throw e;
        }
    }

    /**
     * Writes a whole reply while holding the write lock, so it cannot interleave with other
     * writers; the lock is released on failure before rethrowing.
     */
    public void sendReply(com.ibm.CORBA.iiop.CDROutputStream stream) throws Exception {
        boolean writeLockHeld = false;

        try {
            this.writeLock(true);
            writeLockHeld = true;
            stream.writeTo(this.outputStream);
            this.outputStream.flush();
            this.writeUnlock();
            writeLockHeld = false;
        } catch (Exception e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "sendReply:1711", e);
            if (writeLockHeld) {
                this.writeUnlock();
            }

            throw e;
        }
    }

    /**
     * Blocks until the next queued item for requestId and returns it as a stream, or throws what
     * was queued: CancelRequestException for CANCEL_REQUEST, a SystemException as is, or UNKNOWN
     * for a user exception id. A missing list raises MARSHAL, and with fragTimeout above 0
     * NO_RESPONSE follows once the time runs out.
     */
    public CDRInputStream getNextFragment(int requestId, int kind) {
        LinkedList list = null;
        long remaining = this.fragTimeout;
        long deadline = System.currentTimeMillis() + remaining;
        Integer key = new Integer(requestId);

        while(true) {
            Object entry;
            // The list is looked up only once; later passes of the loop keep using it.
            if (this.fragments != null && list == null) {
                list = (LinkedList)this.fragments.get(key);
                if (list == null) {
                    throw new MARSHAL("Read beyond end of data. No fragments available.", 1229125825, CompletionStatus.COMPLETED_MAYBE);
                }
            }

            synchronized(list) {
                if (list != null && !list.isEmpty()) {
                    entry = list.removeFirst();
                    if (entry == CANCEL_REQUEST) {
                        this.fragments.remove(key);
                        throw new CancelRequestException();
                    }

                    if (entry instanceof SystemException) {
                        this.fragments.remove(key);
                        throw (SystemException)entry;
                    }

                    // A String is a user exception id from the reply
                    if (entry instanceof String) {
                        this.fragments.remove(key);
                        throw new UNKNOWN((String)entry, 1229127326, CompletionStatus.COMPLETED_MAYBE);
                    }

                    // When the only item left is END_FRAG, the list is removed. Example: a queue
                    // of s1, s2, END_FRAG returns s1, then s2, and the second call drops the list.
                    if (list.size() == 1 && list.getFirst() == END_FRAG) {
                        this.fragments.remove(key);
                    }

                    return (CDRInputStream)entry;
                }

                // list.wait gives up the list's monitor so processInput can add an item and
                // notify.
                try {
                    if (this.fragTimeout == 0) {
                        list.wait();
                    } else {
                        if (remaining <= 0L) {
                            this.fragments.remove(key);
                            throw new NO_RESPONSE("Fragment timed out", 1229126402, CompletionStatus.COMPLETED_NO);
                        }

                        list.wait(remaining);
                    }
                } catch (InterruptedException e) {
                }

                // The remaining time is measured against one deadline set on entry, so each
                // wake-up shortens the next wait.
                remaining = deadline - System.currentTimeMillis();
            }
        }
    }

    /**
     * Resolves a code-base IOR to a CodeBase reference, reusing an earlier result from the shared
     * cbs table; a null IOR means the partner sent no sending context and raises MARSHAL.
     */
    private static CodeBase getCodeBase(ORB orb, IOR ior) {
        if (ior == null) {
            throw new MARSHAL("No sending context", 1229125802, CompletionStatus.COMPLETED_NO);
        } else {
            CodeBase codeBase = (CodeBase)cbs.get(ior);
            if (codeBase != null) {
                return codeBase;
            } else {
                // The IOR is turned into an object through its stringified form and narrowed to
                // CodeBase.
                codeBase = CodeBaseHelper.narrow(orb.string_to_object(ior.stringify()));
                cbs.put(ior, codeBase);
                return codeBase;
            }
        }
    }

    /**
     * Returns the implementation string for a repository id, asking the partner's CodeBase only on
     * a cache miss; the first call creates the table and skips the lookup, as it is empty. Null
     * answers are not cached, so the next call asks again.
     */
    public String getImplementation(String repositoryId) {
        String implementation = null;
        if (this.implementations == null) {
            this.implementations = new Hashtable();
        } else {
            implementation = (String)this.implementations.get(repositoryId);
        }

        if (implementation == null) {
            if (this.codeBaseRef == null) {
                this.codeBaseRef = getCodeBase(this.orb, this.codeBaseServerIOR);
            }

            implementation = this.codeBaseRef.implementation(repositoryId);
            if (implementation != null) {
                this.implementations.put(repositoryId, implementation);
            }
        }

        return implementation;
    }

    /**
     * Same lookup-and-cache pattern as getImplementation, for the full value description from
     * CodeBase.meta.
     */
    public FullValueDescription getFVD(String repositoryId) {
        FullValueDescription description = null;
        if (this.fvds == null) {
            this.fvds = new Hashtable();
        } else {
            description = (FullValueDescription)this.fvds.get(repositoryId);
        }

        if (description == null) {
            if (this.codeBaseRef == null) {
                this.codeBaseRef = getCodeBase(this.orb, this.codeBaseServerIOR);
            }

            description = this.codeBaseRef.meta(repositoryId);
            if (description != null) {
                this.fvds.put(repositoryId, description);
            }
        }

        return description;
    }

    /**
     * Same pattern for the repository ids of the base types; a null array is not cached.
     */
    public String[] getBases(String repositoryId) {
        String[] baseIds = null;
        if (this.bases == null) {
            this.bases = new Hashtable();
        } else {
            baseIds = (String[])this.bases.get(repositoryId);
        }

        if (baseIds == null) {
            if (this.codeBaseRef == null) {
                this.codeBaseRef = getCodeBase(this.orb, this.codeBaseServerIOR);
            }

            baseIds = this.codeBaseRef.bases(repositoryId);
            if (baseIds != null) {
                this.bases.put(repositoryId, baseIds);
            }
        }

        return baseIds;
    }

    /**
     * Builds a bare GIOP CloseConnection (type 5) at the version of the first received message and
     * writes it; a write failure is only traced. Its caller, cleanUp, already holds the write
     * lock.
     */
    private void sendCloseConnection() {
        Message message = new Message(this.GIOPMajor, this.GIOPMinor);
        message.setType(5);
        IIOPOutputStream stream = (IIOPOutputStream)this.orb.newOutputStream(this, this.GIOPMajor, this.GIOPMinor);
        message.write(stream);
        stream.setMessage(message);

        try {
            stream.writeTo(this.outputStream);
            this.outputStream.flush();
        } catch (IOException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "sendCloseConnection:1909", e);
        }

    }

    /**
     * A connection counts as busy while reading input, serving requests or awaiting replies, and
     * before its first use.
     */
    public boolean isBusy() {
        return this.isProcessingInput() || this.requestCount > 0 || this.out_calls.size() > 0 || this.newConnection;
    }

    /**
     * Closes an idle connection, or throws a plain Exception so the caller knows it stayed open.
     * The write lock is taken first, waiting through closing states, so no other writer runs
     * during the close; being synchronized also holds back requestBegins and requestEnds during
     * the check. On the server side a CloseConnection is sent and the state becomes CLOSE_SENT;
     * then the transport is removed and purge_calls, told the write lock is held, sets the final
     * state and releases that lock.
     */
    public synchronized void cleanUp() throws Exception {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(4112L, this, "cleanUp:1948", "cleaning up " + this);
        }

        this.writeLock(true);
        if (!this.isProcessingInput() && this.requestCount <= 0 && this.out_calls.size() <= 0) {
            try {
                if (this.isServer) {
                    this.sendCloseConnection();
                    this.lock.lock();
                    this.state = CLOSE_SENT;
                    this.lock.unlock();
                }

                this.transportConnection.removeConnection();
                this.transportConnection = null;
                this.purge_calls(CONN_REBIND, false, true);
            } catch (Exception e) {
                ORBRas.orbTrcLogger.exception(4104L, this, "cleanUp:1983", e);
            }

        } else {
            // A busy connection gives the write lock back before the exception.
            this.writeUnlock();
            throw new Exception();
        }
    }

    /**
     * Counts a server request as in progress and reports it to the PMI server when present; each
     * call pairs with one requestEnds.
     */
    public synchronized void requestBegins() {
        if (this.pmiServer != null) {
            this.pmiServer.newRequest();
        }

        ++this.requestCount;
    }

    public synchronized void requestEnds() {
        if (this.pmiServer != null) {
            this.pmiServer.requestCompleted();
        }

        --this.requestCount;
    }

    /**
     * Probes the state by taking and releasing the write lock: it waits while the connection is
     * opening, closing or written by another thread, and returns true when writeLock throws
     * because the state reached ABORT or CLOSED.
     */
    public boolean isClosed() {
        try {
            this.writeLock(true);
            this.writeUnlock();
            return false;
        } catch (Exception e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "isClosed:2039", e);
            return true;
        }
    }

    /**
     * Serves one request on a worker thread started by processInput and sends its reply. Each
     * return after requestBegins is paired with exactly one requestEnds, which keeps requestCount
     * and isBusy correct.
     */
    public void doWork(RequestHandler handler, IIOPInputStream stream) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "doWork:2068", this.getConnectionString());
        }

        CDROutputStream reply = null;
        Message message = (Message)stream.getMessage();
        ServerRequestImpl request;
        // For a fragmented message the rest of the header is read first, which may wait for later
        // fragments; a cancel arriving first ends the work with no reply and before requestBegins.
        if (message.getType() == 7 || message.isFragmentToFollow()) {
            try {
                message.read(stream);
                if (stream.isFirstFragment()) {
                    stream.logCommTrace();
                }
            } catch (CancelRequestException e) {
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(4112L, this, "doWork:2090", "REQUEST CANCELLED");
                }

                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.exit(4100L, this, "doWork:2097");
                }

                return;
            }
        }

        this.requestBegins();
        this.newConnection = false;
        // A connection found closed gets no reply.
        if (this.isClosed()) {
            this.requestEnds();
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L, this, "doWork:2117");
            }

        } else {
            switch(message.getType()) {
                case 0:
                    request = (ServerRequestImpl)stream;
                    // Request interceptors run before any dispatch or forward.
                    request.runInterceptors();
                    // A request whose address form is not accepted gets a reply asking the client
                    // to re-send using this connection's addressing disposition.
                    if (((RequestMessage)message).needsReAddressing()) {
                        reply = (IIOPOutputStream)request.createNeedsAddressingMode(this.addressingDisposition);
                    } else {
                        try {
                            IOR directIOR = null;
                            // The LSD plugin may name a direct IOR for the object key and the
                            // client's host and port; the newer interface takes the key object,
                            // the older one its bytes.
                            if (this.lsdPlugin != null) {
                                if (this.lsdPlugin instanceof LSDPlugin_02) {
                                    directIOR = ((LSDPlugin_02)this.lsdPlugin).getDirectIOR(((RequestMessage)message).getObjectKeyObject(), this.transportConnection.getRemoteHost(), this.transportConnection.getRemotePort());
                                } else {
                                    directIOR = this.lsdPlugin.getDirectIOR(((RequestMessage)message).getObjectKeyObject().getBytes(), this.transportConnection.getRemoteHost(), this.transportConnection.getRemotePort());
                                }
                            }

                            if (directIOR != null) {
                                // A direct IOR is returned as a forward reply (status 3) carrying
                                // that IOR, without running the handler.
                                ReplyMessage forwardMessage = new ReplyMessage((RequestMessage)null, message.getRequestId(), 3, message.getGIOPMajor(), message.getGIOPMinor());
                                ServerResponseImpl forwardResponse = new ServerResponseImpl(request, forwardMessage, directIOR, true);
                                reply = forwardResponse;
                            } else {
                                reply = (IIOPOutputStream)handler.process(request);
                                // A one-way request sends no reply.
                                if (request.isOneWay()) {
                                    this.requestEnds();
                                    if (ORBRas.isTrcLogging) {
                                        ORBRas.orbTrcLogger.exit(4100L, this, "doWork:2187");
                                    }

                                    return;
                                }
                            }
                        } catch (CancelRequestException e) {
                            // A cancelled request gets a dummy exception response that is not
                            // sent, and the work ends.
                            request.createDummyExceptionResponse(new TRANSIENT("Request Cancelled", 1330446339, CompletionStatus.COMPLETED_NO));
                            this.requestEnds();
                            if (ORBRas.isTrcLogging) {
                                ORBRas.orbTrcLogger.exit(4100L, this, "doWork:2209", "REQUEST CANCELLED");
                            }

                            return;
                        } catch (SystemException e) {
                            ORBRas.orbTrcLogger.exception(4104L, this, "doWork:2220", e);

                            try {
                                // The system exception is marshalled back to the client; if even
                                // that fails, no reply is sent.
                                reply = (IIOPOutputStream)request.createSystemExceptionResponse(e);
                            } catch (Exception e1) {
                                ORBRas.orbTrcLogger.exception(4104L, this, "doWork:2230", e1);
                                this.requestEnds();
                                return;
                            }
                        } catch (ThreadDeath death) {
                            // ThreadDeath is rethrown so a thread stop is not turned into a reply.
                            throw death;
                        } catch (Throwable e) {
                            ORBRas.orbTrcLogger.trace(4104L, this, "doWork:2244", "Caught an unknown Throwable, marshal SystemException back to client", e);
                            // Any other throwable becomes UNKNOWN with COMPLETED_MAYBE, since the
                            // servant may have partly run.
                            UNKNOWN unknown = new UNKNOWN(e.getMessage(), 1229127299, CompletionStatus.COMPLETED_MAYBE);

                            try {
                                reply = (IIOPOutputStream)request.createSystemExceptionResponse(unknown);
                            } catch (Exception e1) {
                                ORBRas.orbTrcLogger.exception(4104L, this, "doWork:2263", e1);
                                this.requestEnds();
                                return;
                            }
                        }
                    }
                    break;
                case 2:
                    // A standalone CancelRequest needs no reply; a cancel for a fragmented request
                    // reaches its worker through the fragment list.
                    this.requestEnds();
                    if (ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger.exit(4100L, this, "doWork:2286");
                    }

                    return;
                case 3:
                    reply = this.doLocateRequestWork(handler, stream, message);
                    break;
                case 4:
                case 5:
                case 6:
                default:
                    // Replies, CloseConnection and MessageError are not served here and get no
                    // reply.
                    this.requestEnds();
                    if (ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger.exit(4100L, this, "doWork:2301");
                    }

                    return;
            }

            try {
                // The reply buffer is released whether or not the write succeeds.
                this.sendReply(reply);
                this.requestEnds();
                reply.releaseBuffer();
            } catch (Exception e) {
                ORBRas.orbTrcLogger.exception(4104L, this, "doWork:2316", e);
                this.requestEnds();
                reply.releaseBuffer();
                return;
            }

            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L, this, "doWork:2327");
            }

        }
    }

    /**
     * Builds the LocateReply for a LocateRequest. Status 5 asks for another addressing mode and
     * carries this connection's disposition; otherwise the LSD plugin and then the handler are
     * asked for an IOR, giving status 2 with that IOR as a forward, or status 1 (object here) when
     * none is found. A failure gives status 4 with the system exception on GIOP 1.2 and later, or
     * status 0 (unknown object) for older versions or other exceptions.
     */
    private IIOPOutputStream doLocateRequestWork(RequestHandler handler, IIOPInputStream stream, Message message) {
        IOR ior = null;
        SystemException exception = null;
        LocateReplyMessage reply = null;
        LocateRequestMessage request = (LocateRequestMessage)message;
        int requestId = message.getRequestId();
        if (request.needsReAddressing()) {
            reply = new LocateReplyMessage(requestId, 5, message.getGIOPMajor(), message.getGIOPMinor());
        } else {
            try {
                if (this.lsdPlugin != null) {
                    if (this.lsdPlugin instanceof LSDPlugin_02) {
                        ior = ((LSDPlugin_02)this.lsdPlugin).getDirectIOR(request.getObjectKeyObject(), this.transportConnection.getRemoteHost(), this.transportConnection.getRemotePort());
                    } else {
                        ior = this.lsdPlugin.getDirectIOR(request.getObjectKeyObject().getBytes(), this.transportConnection.getRemoteHost(), this.transportConnection.getRemotePort());
                    }
                }

                if (ior == null) {
                    ior = handler.locate(request.getObjectKeyObject());
                }

                if (ior == null) {
                    reply = new LocateReplyMessage(requestId, 1, message.getGIOPMajor(), message.getGIOPMinor());
                } else {
                    reply = new LocateReplyMessage(requestId, 2, message.getGIOPMajor(), message.getGIOPMinor());
                }
            } catch (Exception e) {
                ORBRas.orbTrcLogger.exception(4104L, this, "doLocateRequestWork:2398", e);
                if (e instanceof SystemException && !message.preGIOP12()) {
                    exception = (SystemException)e;
                    reply = new LocateReplyMessage(requestId, 4, message.getGIOPMajor(), message.getGIOPMinor());
                } else {
                    reply = new LocateReplyMessage(requestId, 0, message.getGIOPMajor(), message.getGIOPMinor());
                }
            }
        }

        // The header is written first and the body is chosen in the same order as the status, so
        // body and status always agree.
        IIOPOutputStream out = new IIOPOutputStream(stream.getConnection().getORB(), stream.getConnection(), message.getGIOPMajor(), message.getGIOPMinor());
        reply.write(out);
        out.setMessage(reply);
        if (exception != null) {
            Utility.writeSystemException(exception, out);
        } else if (request.needsReAddressing()) {
            out.write_short(this.addressingDisposition);
        } else if (ior != null) {
            ior.write(out);
        }

        return out;
    }

    /**
     * One pass of the reader loop: read one message and route it. An IOException while reading,
     * such as the peer closing, purges the connection with CONN_ABORT and processes nothing. Other
     * errors and exceptions also purge and are then rethrown; if the purge itself throws, the
     * original is rethrown instead, and ThreadDeath passes through untouched.
     */
    public void doReaderWorkOnce() throws Exception {
        try {
            IIOPInputStream stream = null;

            try {
                stream = this.createInputStream();
            } catch (IOException e) {
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(8208L, this, "doReaderWorkOnce:2472", "IOException [" + e + "]" + " for " + this);
                }

                this.purge_calls(CONN_ABORT, true, false);
            }

            if (stream != null) {
                this.processInput(stream);
            }
        } catch (ThreadDeath death) {
            throw death;
        } catch (Error e) {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(4104L, this, "doReaderWorkOnce:2495", e.toString(), e);
            }

            try {
                this.purge_calls(CONN_ABORT, false, false);
            } catch (Throwable e1) {
                throw e;
            }

            throw e;
        } catch (Exception e) {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exception(4104L, this, "doReaderWorkOnce:2508", e);
            }

            try {
                this.purge_calls(CONN_ABORT, false, false);
            } catch (Throwable e1) {
                throw e;
            }

            throw e;
        }
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.getClass().getName());
        buffer.append('@');
        buffer.append(Integer.toHexString(this.hashCode()));
        buffer.append(" timeStamp=" + this.timeStamp);
        buffer.append(" isServer=" + this.isServer);
        buffer.append(" state=" + this.state);
        buffer.append(" transportConnection=" + this.transportConnection);
        return buffer.toString();
    }

    /**
     * Waits while OPENING, then throws TRANSIENT with COMPLETED_NO unless the connection is
     * ESTABLISHED.
     */
    private void checkEstablished() {
        this.lock.lock();

        while(this.state == OPENING) {
            this.event.wait(this.lock);
        }

        if (this.state != ESTABLISHED) {
            this.lock.unlock();
            throw new TRANSIENT("Connection state: " + this.state, 1229124359, CompletionStatus.COMPLETED_NO);
        } else {
            this.lock.unlock();
        }
    }

    /**
     * Like the next two getters, blocks until setStreams or abortConnection ends OPENING.
     */
    public TransportConnection getTransportConnection() {
        this.checkEstablished();
        return this.transportConnection;
    }

    public String getConnectionParameterString() {
        this.checkEstablished();
        return this.transportConnection != null ? this.transportConnection.getConnectionParameterString() : "";
    }

    public Object getConnectionData() {
        this.checkEstablished();
        return this.transportConnection != null ? this.transportConnection.getConnectionData() : null;
    }

    /**
     * Built once and cached from the ORB load time, the ORB instance number and the transport
     * parameters, so it identifies this connection in trace output; the first call can block in
     * checkEstablished.
     */
    private String getConnectionString() {
        if (this.connectionString == null) {
            this.connectionString = "P=" + ORB.orbLoadTime + ":" + "O=" + this.orb.thisInstanceNumber + ":" + this.getConnectionParameterString();
        }

        return this.connectionString;
    }

    /**
     * Synchronized so the reader thread's updates are seen by isBusy and cleanUp on other threads.
     */
    private synchronized boolean isProcessingInput() {
        return this.processingInput;
    }

    private synchronized void setProcessingInput(boolean processingInput) {
        this.processingInput = processingInput;
    }

    // Rethrows any Throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the throwable leaves as is; the declared return type only
        // lets callers write throw rethrow(e).
        throw (T)thrown;
    }
}
