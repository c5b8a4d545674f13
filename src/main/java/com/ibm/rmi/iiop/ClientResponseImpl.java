/*
 * Interprets a received Reply for the client delegate. checkReply first stores on the connection
 * any server code base reference sent with the reply. It then turns the reply status into a normal
 * return, a forward IOR or a thrown exception. An UNKNOWN that arrives with the server's
 * serialized exception is rebuilt so that the original Throwable reaches the caller.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.ORBRas;

import java.io.IOException;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.UnknownException;

/** A received Reply; the stream stands at the start of its body. */
public class ClientResponseImpl extends IIOPInputStream {
    public ClientResponseImpl(Connection conn, byte[] data, ReplyMessage reply, int offset) throws IOException {
        super(conn, data, reply, offset);
    }

    /** The forward reference of a LOCATION_FORWARD(_PERM), null for NO_EXCEPTION; exceptions are thrown. */
    public com.ibm.rmi.IOR checkReply() throws ApplicationException {
        ReplyMessage reply = (ReplyMessage)this.message;
        ServiceContext runTime = reply.getServiceContext(org.omg.IOP.SendingContextRunTime.value); // the server's code base
        // Recorded whatever the reply status, so it is also stored for exception replies; skipped
        // when the stream has no connection.
        if (runTime != null && this.getConnection() != null) {
            CDRInputStream in = new CDRInputStream(this.orb, runTime.getContextData(), runTime.getContextData().length);
            // The context data is an encapsulation that begins with its byte order, which must be
            // consumed before the IOR is read.
            in.consumeEndian();
            com.ibm.rmi.IOR codeBase = new com.ibm.rmi.IOR((com.ibm.rmi.ORB)this.orb);
            codeBase.read(in);
            this.getConnection().setCodeBaseRef(codeBase);
        }
        switch (reply.getReplyStatus()) {
            case 0:
                return null;
            case 1:
                // The exception keeps this stream, positioned at the body, so the stub reads the
                // exception id and members from it.
                throw new ApplicationException(reply.getExceptionId(), this);
            case 2:
                throw systemException(reply);
            case 3:
            case 4:
                // Statuses 3 and 4 both carry a new object reference as the body; invoke switches
                // to it and re-sends.
                com.ibm.rmi.IOR forward = new com.ibm.rmi.IOR((com.ibm.rmi.ORB)this.orb);
                forward.read(this);
                return forward;
            default:
                throw new INTERNAL("Unexpected reply status " + reply.getReplyStatus(), 1229124998, CompletionStatus.COMPLETED_MAYBE);
        }
    }

    // An UNKNOWN that carries the server's exception (UnknownExceptionInfo) gives it back as an UnknownException
    private SystemException systemException(ReplyMessage reply) {
        SystemException exception = reply.getSystemException();
        ServiceContext info = reply.getServiceContext(org.omg.IOP.UnknownExceptionInfo.value);
        // Only UNKNOWN is rebuilt; other system exceptions, and an UNKNOWN without the context,
        // are returned as received.
        if (exception instanceof UNKNOWN && info != null) {
            try {
                CDRInputStream in = new CDRInputStream(this.orb, info.getContextData(), info.getContextData().length);
                in.consumeEndian();
                return new UnknownException((Throwable)in.read_value());
            } catch (RuntimeException e) {
                // A context that cannot be read is traced, and the plain UNKNOWN is returned
                // instead.
                if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.trace(8208L, this, "systemException", e.toString());
            }
        }
        return exception;
    }
}
