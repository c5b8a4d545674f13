/*
 * Client-side proxy for Hello: sayHello either marshals a request through the ORB delegate or,
 * when Util.isLocal finds the servant in this process, calls the servant directly. Failures on the
 * remote path are turned into RemoteException by Util.mapSystemException; failures on the local
 * path go through Util.wrapException.
 */
package com.ibm.rmi.example;

import java.rmi.RemoteException;
import java.rmi.UnexpectedException;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ServantObject;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA_2_3.portable.OutputStream;

/** The stub of Hello, as rmic -iiop generates it. */
public class _Hello_Stub extends Stub implements Hello {
    private static final String[] _type_ids = {"RMI:com.ibm.rmi.example.Hello:0000000000000000"};

    public String[] _ids() {
        return _type_ids.clone();
    }

    public String sayHello(String arg0) throws RemoteException {
        if (!Util.isLocal(this)) {
            InputStream in = null;
            try {
                try {
                    // true asks for a reply; the argument goes as a String value, matching the
                    // tie's read_value.
                    OutputStream out = (OutputStream)_request("sayHello", true);
                    out.write_value(arg0, String.class);
                    in = (InputStream)_invoke(out);
                    return (String)in.read_value(String.class);
                } catch (ApplicationException ex) {
                    in = (InputStream)ex.getInputStream();
                    // sayHello declares only RemoteException, so any user exception is unexpected;
                    // its repository id is read from the reply and reported.
                    throw new UnexpectedException(in.read_string());
                } catch (RemarshalException ex) {
                    // The ORB asked for the request to be sent again, so the whole call starts
                    // over.
                    return sayHello(arg0);
                }
            } catch (SystemException ex) {
                throw Util.mapSystemException(ex);
            } finally {
                // Runs on every remote path, so the reply stream is released after a result as
                // well as after a failure.
                _releaseReply(in);
            }
        }
        ServantObject so = _servant_preinvoke("sayHello", Hello.class);
        if (so == null) {
            // No servant was handed out, so the call starts over and checks isLocal again.
            return sayHello(arg0);
        }
        try {
            return ((Hello)so.servant).sayHello(arg0);
        } catch (Throwable ex) {
            // The thrown object is copied through the ORB as a remote call would copy it, then
            // wrapped in an exception the method may throw.
            throw Util.wrapException((Throwable)Util.copyObject(ex, _orb()));
        } finally {
            _servant_postinvoke(so);
        }
    }
}
