/*
 * Client stub for Echo that marshals int arguments onto a request and maps failed replies back to
 * Java exceptions. add, fail and ping all go through call, which writes each argument with
 * write_long in the order the servant in RemoteInvocationTest reads them.
 */
package com.ibm.rmi.iiop;

import java.rmi.RemoteException;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

/** The stub of Echo (remote calls only). */
public class _Echo_Stub extends Stub implements Echo {
    public String[] _ids() {
        return new String[] {"RMI:com.ibm.rmi.iiop.Echo:0000000000000000"};
    }

    /**
     * A user exception reply holds the repository id and then the code, so the id is read and
     * dropped to reach the code. RemarshalException repeats the whole call by recursion, with no
     * limit on retries, and system exceptions become RemoteExceptions through Util.
     */
    private InputStream call(String operation, boolean responseExpected, int... args) throws RemoteException, Failure {
        try {
            OutputStream out = _request(operation, responseExpected);
            for (int arg : args) {
                out.write_long(arg);
            }
            return _invoke(out);
        } catch (ApplicationException e) {
            e.getInputStream().read_string();
            throw new Failure(e.getInputStream().read_long());
        } catch (RemarshalException e) {
            return call(operation, responseExpected, args);
        } catch (SystemException e) {
            throw Util.mapSystemException(e);
        }
    }

    public int add(int a, int b) throws RemoteException, Failure {
        return call("add", true, a, b).read_long();
    }

    public void fail(int kind) throws RemoteException, Failure {
        call("fail", true, kind);
    }

    public void ping(int value) throws RemoteException, Failure {
        // ping passes false, so _invoke sends the request oneway and whatever it returns is
        // ignored.
        call("ping", false, value);
    }
}
