package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ServiceContext;

import org.omg.CORBA.SystemException;

/** A reply being written for a ServerRequestImpl: the Reply message header, then the body. */
public class ServerResponseImpl extends IIOPOutputStream implements com.ibm.CORBA.iiop.ServerResponse {
    /** NO_EXCEPTION: the results follow. */
    public ServerResponseImpl(ServerRequestImpl request, ServiceContext[] contexts) {
        // Status 0, NO_EXCEPTION.
        this(request, new ReplyMessage(contexts, request.getRequestId(), 0, request.getGIOPMajor(), request.getGIOPMinor()));
    }

    /** USER_EXCEPTION: the exception follows. */
    public ServerResponseImpl(ServerRequestImpl request, ServiceContext[] contexts, boolean userException) {
        // userException only selects this constructor; its value is not read.
        this(request, new ReplyMessage(contexts, request.getRequestId(), 1, request.getGIOPMajor(), request.getGIOPMinor()));
    }

    /** SYSTEM_EXCEPTION: the caller writes the exception. */
    public ServerResponseImpl(ServerRequestImpl request, ServiceContext[] contexts, SystemException exception) {
        // exception only selects this constructor; nothing is written for it here.
        this(request, new ReplyMessage(contexts, request.getRequestId(), 2, request.getGIOPMajor(), request.getGIOPMinor()));
    }

    /** A SYSTEM_EXCEPTION reply with the exception written, no service contexts. */
    public ServerResponseImpl(ServerRequestImpl request, SystemException exception) {
        this(request, (ServiceContext[])null, exception);
        // Written after the header, as the reply body.
        com.ibm.rmi.util.Utility.writeSystemException(exception, this);
    }

    /** LOCATION_FORWARD: the reference to use instead follows. */
    public ServerResponseImpl(ServerRequestImpl request, ReplyMessage reply, IOR forward, boolean unused) {
        // unused only selects this constructor.
        this(request, reply);
        forward.write(this);
    }

    /** NEEDS_ADDRESSING_MODE: the addressing disposition to use follows. */
    public ServerResponseImpl(ServerRequestImpl request, ReplyMessage reply, short addressingDisposition) {
        this(request, reply);
        this.write_short(addressingDisposition);
    }

    /**
     * Interceptor reply contexts are added before the header is written; once written, the header
     * cannot take more.
     */
    private ServerResponseImpl(ServerRequestImpl request, ReplyMessage reply) {
        super(request);
        if (request.getServerRequestInfo() != null) {
            request.getServerRequestInfo().addReplyContextsTo(reply);
        }
        reply.write(this);
        this.setMessage(reply);
    }

    /** Drops what was written: the reply is not sent. */
    public void cancelReply() {
        // Nothing written so far is sent.
        this.releaseBuffer();
    }
}
