/*
 * Serves a HelloImpl on the server side: the ORB passes each incoming request to _invoke, which
 * reads the argument, calls the target given to setTarget and writes the reply. setTarget must
 * come before any request, since _invoke calls target without a null check. orb(ORB) connects the
 * tie to an ORB, and deactivate undoes that and drops the target.
 */
package com.ibm.rmi.example;

import java.rmi.Remote;

import javax.rmi.CORBA.Tie;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CORBA.portable.UnknownException;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA_2_3.portable.ObjectImpl;
import org.omg.CORBA_2_3.portable.OutputStream;

/** The tie of HelloImpl, as rmic -iiop generates it. */
public class _HelloImpl_Tie extends ObjectImpl implements Tie {
    /**
     * The same type id as the stub's list, so both ends name the same interface.
     */
    private static final String[] _type_ids = {"RMI:com.ibm.rmi.example.Hello:0000000000000000"};
    private HelloImpl target = null;

    public void setTarget(Remote target) {
        this.target = (HelloImpl)target;
    }

    public Remote getTarget() {
        return target;
    }

    public org.omg.CORBA.Object thisObject() {
        return this;
    }

    public void deactivate() {
        // Disconnects first, while the delegate is still set; ObjectImpl._orb() throws
        // BAD_OPERATION once the delegate is cleared.
        _orb().disconnect(this);
        _set_delegate(null);
        target = null;
    }

    public ORB orb() {
        return _orb();
    }

    public void orb(ORB orb) {
        orb.connect(this);
    }

    public String[] _ids() {
        return _type_ids.clone();
    }

    public org.omg.CORBA.portable.OutputStream _invoke(String method, org.omg.CORBA.portable.InputStream _in, ResponseHandler reply) throws SystemException {
        try {
            InputStream in = (InputStream)_in;
            // Any operation name other than sayHello reaches the BAD_OPERATION below.
            if (method.equals("sayHello")) {
                // Read as a value, matching the stub's write_value(arg0, String.class).
                String arg0 = (String)in.read_value(String.class);
                String result = target.sayHello(arg0);
                OutputStream out = (OutputStream)reply.createReply();
                out.write_value(result, String.class);
                return out;
            }
            throw new BAD_OPERATION();
        } catch (SystemException ex) {
            // CORBA system exceptions pass through as they are; anything else, including the
            // target's own runtime errors, is wrapped in UnknownException.
            throw ex;
        } catch (Throwable ex) {
            throw new UnknownException(ex);
        }
    }
}
