/*
 * Binds a stub to an object reference and carries each of its calls. It marshals a request against
 * the current IOR through the ORB's client GIOP, sends it and checks the reply; when setServant
 * has recorded a servant in this ORB, it lets the stub call that servant directly. request and
 * invoke are called in that order for every attempt, and invoke asks for a re-send by throwing
 * RemarshalException, after which the stub calls request again. The IOR is shared state that
 * LocateRequests and forwarded replies replace, and a per-thread counter carries the resends made
 * after connection failures from one attempt to the next.
 */
package com.ibm.rmi.iiop;

import com.ibm.rmi.IOR;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.Request;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ServantObject;

/** The delegate of a stub (or connected object): calls go over IIOP, or straight to the servant when it lives in this ORB. */
public class ClientDelegate extends com.ibm.CORBA.iiop.Delegate {
    private final ORB orb;
    /**
     * Not final: request and invoke replace it with a forward target, so later calls from every
     * thread go to the new reference.
     */
    private IOR ior;
    private volatile org.omg.CORBA.Object servant;
    /**
     * Set once a LocateRequest gets no forward back; it stays false while the LocateRequest
     * setting is off.
     */
    private boolean located;
    // retries made so far of the call this thread is making
    private static final ThreadLocal<Integer> retries = ThreadLocal.withInitial(() -> 0);

    public ClientDelegate(ORB orb, IOR ior) {
        this.orb = orb;
        this.ior = ior;
    }

    public IOR getIOR() {
        return this.ior;
    }

    /** The connected object in this ORB, or null when it is remote or was disconnected. */
    void setServant(org.omg.CORBA.Object servant) {
        this.servant = servant;
    }

    public Object getCorbaServant() {
        return this.servant;
    }

    public org.omg.CORBA.ORB orb(org.omg.CORBA.Object self) {
        return this.orb;
    }

    public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self) {
        throw new NO_IMPLEMENT("no interface repository");
    }

    public org.omg.CORBA.Object duplicate(org.omg.CORBA.Object self) {
        return self;
    }

    /** References are garbage collected: there is nothing to release. */
    public void release(org.omg.CORBA.Object self) {
    }

    public boolean is_a(org.omg.CORBA.Object self, String repositoryId) {
        org.omg.CORBA.Object local = this.servant;
        // A local servant's ids are checked first, otherwise the stub's own ids, so a type the
        // stub already knows needs no remote call.
        String[] ids = ((ObjectImpl)(local != null ? local : self))._ids();
        for (int i = 0; i < ids.length; i++) {
            if (ids[i].equals(repositoryId)) {
                return true;
            }
        }
        // Only a remote object is asked with _is_a; a local servant that lacks the id gives false.
        return local == null && callBoolean(self, "_is_a", repositoryId);
    }

    public boolean non_existent(org.omg.CORBA.Object self) {
        if (this.servant != null) {
            return false;
        }
        try {
            return callBoolean(self, "_non_existent", null);
        } catch (OBJECT_NOT_EXIST e) {
            return true;
        }
    }

    private boolean callBoolean(org.omg.CORBA.Object self, String operation, String argument) {
        // Each pass marshals a fresh request, so a RemarshalException from a forward or a retry
        // loops to send again to whatever IOR is now current.
        while (true) {
            InputStream in = null;
            try {
                OutputStream out = request(self, operation, true);
                if (argument != null) {
                    out.write_string(argument);
                }
                in = invoke(self, out);
                return in.read_boolean();
            } catch (ApplicationException e) {
                // A user exception to these built-in operations is reported as UNKNOWN, with the
                // server's exception id as the message.
                throw new UNKNOWN(e.getId(), 1229127326, CompletionStatus.COMPLETED_MAYBE);
            } catch (RemarshalException e) {
                // forwarded: call the new reference
            } finally {
                // Runs on every pass, including after RemarshalException; in is still null when
                // request or invoke threw, which releaseReply ignores.
                releaseReply(self, in);
            }
        }
    }

    public boolean is_equivalent(org.omg.CORBA.Object self, org.omg.CORBA.Object other) {
        // Two references are equivalent only when both use a ClientDelegate and their current IORs
        // are equal, so a forward can change the answer.
        return other instanceof ObjectImpl && ((ObjectImpl)other)._get_delegate() instanceof ClientDelegate
            && this.ior.equals(((ClientDelegate)((ObjectImpl)other)._get_delegate()).ior);
    }

    public int hash(org.omg.CORBA.Object self, int maximum) {
        // Takes the hash as unsigned modulo maximum+1, giving 0..maximum; the long arithmetic
        // keeps maximum+1 from overflowing at Integer.MAX_VALUE. Example: hashCode -1 is
        // 4294967295, and with maximum 9 the result is 4294967295 % 10 = 5.
        return (int)((this.ior.hashCode() & 0xFFFFFFFFL) % ((long)maximum + 1));
    }

    public Request request(org.omg.CORBA.Object self, String operation) {
        throw new NO_IMPLEMENT("dynamic invocation");
    }

    public Request create_request(org.omg.CORBA.Object self, Context ctx, String operation, NVList arguments, NamedValue result) {
        throw new NO_IMPLEMENT("dynamic invocation");
    }

    public Request create_request(org.omg.CORBA.Object self, Context ctx, String operation, NVList arguments, NamedValue result, ExceptionList exceptions, ContextList contexts) {
        throw new NO_IMPLEMENT("dynamic invocation");
    }

    /** With the LocateRequest setting on, the first request is preceded by LocateRequests until the object is found. */
    public OutputStream request(org.omg.CORBA.Object self, String operation, boolean responseExpected) {
        try {
            // Each LocateRequest that returns a forward switches to it and asks again; a null
            // answer marks the object located, so later requests skip this loop.
            while (!this.located && this.orb.getLocateRequest()) {
                IOR forward = this.orb.getTransportManager().locate(this.ior);
                this.located = forward == null;
                this.ior = this.located ? this.ior : forward;
            }
            return this.orb.getClientGIOP().createRequest(this.ior, operation, responseExpected);
        } catch (RuntimeException e) {
            retries.remove(); // the call ends here, so the next one starts without retries made
            throw e;
        }
    }

    /** The reply; a forward, NEEDS_ADDRESSING_MODE or a connection closed before serving (per the retry settings) makes the stub re-send. */
    public InputStream invoke(org.omg.CORBA.Object self, OutputStream request) throws ApplicationException, RemarshalException {
        ClientResponseImpl reply;
        // The counter is read and cleared before sending, so it only survives when it is set again
        // below for a resend.
        int tries = retries.get();
        retries.remove();
        try {
            reply = this.orb.getClientGIOP().invoke((IIOPOutputStream)request);
        } catch (COMM_FAILURE e) {
            // Retries only when the failure says the request was not processed and fewer resends
            // than the configured count were made. With a count of 2, the failures of attempts 1
            // and 2 become resends and attempt 3's failure is thrown.
            if (e.completed != CompletionStatus.COMPLETED_NO || tries >= this.orb.getRequestRetriesCount()) {
                throw e;
            }
            try {
                Thread.sleep(this.orb.getRequestRetriesDelay());
            } catch (InterruptedException interrupted) {
                throw e;
            }
            // The incremented count is picked up by the next invoke on this thread, which the stub
            // reaches after RemarshalException and a new request.
            retries.set(tries + 1);
            throw new RemarshalException();
        }
        if (reply != null) {
            // The server wants a different target addressing; the body holds the disposition,
            // which the connection keeps for the re-marshalled request.
            if (((ReplyMessage)reply.getMessage()).needsReAddressing()) {
                reply.getConnection().setAddressingDisposition(reply.read_short());
                throw new RemarshalException();
            }
            IOR forward = reply.checkReply();
            if (forward != null) {
                // Replaces the reference for this and all later calls, then re-sends to it.
                this.ior = forward;
                throw new RemarshalException();
            }
        }
        return reply;
    }

    public void releaseReply(org.omg.CORBA.Object self, InputStream reply) {
        if (reply != null) {
            try {
                reply.close();
            } catch (java.io.IOException e) {
                // an in-memory stream does not fail to close
            }
        }
    }

    public boolean is_local(org.omg.CORBA.Object self) {
        return this.servant != null;
    }

    /** The target of a local tie (or the local object itself) when it is of the expected type; null sends the call over IIOP. */
    public ServantObject servant_preinvoke(org.omg.CORBA.Object self, String operation, Class expectedType) {
        Object target = this.servant;
        // A tie is unwrapped so that the stub receives the implementation object it can call.
        if (target instanceof javax.rmi.CORBA.Tie) {
            target = ((javax.rmi.CORBA.Tie)target).getTarget();
        }
        // With no servant, or one of another type, the stub falls back to the remote path.
        if (target == null || expectedType != null && !expectedType.isInstance(target)) {
            return null;
        }
        ServantObject servantObject = new ServantObject();
        servantObject.servant = target;
        return servantObject;
    }

    public void servant_postinvoke(org.omg.CORBA.Object self, ServantObject servantObject) {
        // Drops the servant reference the stub held for the local call.
        servantObject.servant = null;
    }

    public String get_codebase(org.omg.CORBA.Object self) {
        return this.ior.getCodebase();
    }

    public String toString(org.omg.CORBA.Object self) {
        return this.orb.object_to_string(self);
    }
}
