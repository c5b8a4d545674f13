/*
 * Runs real remote calls between two ORB instances in one JVM on the loopback address, with a
 * hand-written servant answering the Echo operations. A @BeforeAll step creates the shared server
 * and client ORBs and exports one servant whose reference most tests reuse. ORBSurfaceTest also
 * uses the helpers newORB and export, along with EchoServant. The tests cover results, a user
 * exception, system exceptions, a oneway call that reports back through a queue, an unknown object
 * key, a shut-down server, and a marshalling failure before a first request.
 */
package com.ibm.rmi.iiop;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.rmi.example.Hello;
import com.ibm.rmi.example.HelloImpl;

import java.rmi.AccessException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.rmi.CORBA.Stub;
import javax.rmi.PortableRemoteObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CORBA.portable.UnknownException;

/** Calls between two ORBs of this JVM over 127.0.0.1. */
public class RemoteInvocationTest {

    /**
     * Filled by the servant's "ping" branch on the server side and drained by the test, because a
     * oneway call gives the caller no reply to wait on.
     */
    static final BlockingQueue<Integer> pings = new LinkedBlockingQueue<>();
    /**
     * Set once in connect() and shared by the tests; deadServer makes its own extra ORB.
     */
    static com.ibm.CORBA.iiop.ORB server, client;
    static Echo echo;

    /** An InvokeHandler servant of Echo, as a tie would dispatch it. */
    static class EchoServant extends ObjectImpl implements InvokeHandler {
        public String[] _ids() {
            return new _Echo_Stub()._ids();
        }

        /**
         * Every operation reads its first int before dispatching, so an unknown operation name
         * still consumes one argument before BAD_OPERATION is thrown.
         */
        public OutputStream _invoke(String method, InputStream in, ResponseHandler handler) {
            try {
                int arg = in.read_long();
                switch (method) {
                    case "add":
                        int sum = arg + in.read_long();
                        OutputStream out = handler.createReply();
                        out.write_long(sum);
                        return out;
                    case "ping":
                        pings.add(arg);
                        return handler.createReply();
                    case "fail":
                        // fail(0) writes a user exception reply by hand: the repository id, then
                        // the code 7 that _Echo_Stub reads back into Failure.
                        if (arg == 0) {
                            out = handler.createExceptionReply();
                            out.write_string("IDL:com/ibm/rmi/iiop/Echo/Failure:1.0");
                            out.write_long(7);
                            return out;
                        }
                        if (arg == 1) {
                            throw new IllegalStateException("bad state");
                        }
                        // Any other kind, such as fail(2), raises a system exception with minor
                        // code 7, which the client sees as AccessException.
                        throw new NO_PERMISSION("denied", 7, CompletionStatus.COMPLETED_NO);
                }
                // Reached only for an operation name that no case handles.
                throw new BAD_OPERATION(method);
            } catch (SystemException e) {
                throw e;
            } catch (Throwable t) {
                throw new UnknownException(t);
            }
        }
    }

    static com.ibm.CORBA.iiop.ORB newORB() {
        Properties props = new Properties();
        // Pins the ORB's local host to loopback, which unknownObjectKey also uses as the server
        // address in the IOR it builds.
        props.setProperty("com.ibm.CORBA.LocalHost", "127.0.0.1");
        return (com.ibm.CORBA.iiop.ORB)org.omg.CORBA.ORB.init(new String[0], props);
    }

    /**
     * Connects a fresh servant to the given ORB, then resolves its stringified reference on the
     * shared client ORB and narrows it to Echo, so client must already be set.
     */
    static Echo export(com.ibm.CORBA.iiop.ORB orb) {
        EchoServant servant = new EchoServant();
        orb.connect(servant);
        return (Echo)PortableRemoteObject.narrow(client.string_to_object(orb.object_to_string(servant)), Echo.class);
    }

    @BeforeAll
    static void connect() {
        server = newORB();
        client = newORB();
        // client is created before export runs, because export resolves the reference on it.
        echo = export(server);
    }

    @Test
    void callsWithResultsUserAndSystemExceptionsAndOneway() throws Exception {
        assertEquals(5, echo.add(2, 3));
        // fail(0) gives the Failure with code 7 written by the servant, fail(1) arrives as the
        // servant's IllegalStateException, and fail(2) arrives as AccessException whose detail is
        // the NO_PERMISSION with minor 7.
        assertEquals(7, assertThrows(Echo.Failure.class, () -> echo.fail(0)).code);
        assertEquals("bad state", assertThrows(IllegalStateException.class, () -> echo.fail(1)).getMessage());
        assertEquals(7, ((NO_PERMISSION)assertThrows(AccessException.class, () -> echo.fail(2)).detail).minor);
        echo.ping(9);
        // ping is oneway, so its arrival is checked by waiting up to ten seconds for the servant
        // to queue 9.
        assertEquals(9, pings.poll(10, TimeUnit.SECONDS));
    }

    @Test
    void unknownObjectKey() {
        int port = server.getTransportProfile().getPort();
        // Builds an IOR with the server's real host and port but with the object key {9, 9}, under
        // which no servant was connected.
        Echo unknown = (Echo)client.IORToObject(com.ibm.CORBA.iiop.ORB.createIOR(client, new _Echo_Stub()._ids()[0], "127.0.0.1", port, new byte[] {9, 9}));
        assertThrows(NoSuchObjectException.class, () -> unknown.add(1, 1));
    }

    @Test
    void deadServer() throws Exception {
        com.ibm.CORBA.iiop.ORB doomed = newORB();
        // A separate ORB is used, so shutting it down leaves the shared server running for the
        // other tests.
        Echo remote = export(doomed);
        assertEquals(2, remote.add(1, 1));
        doomed.shutdown(false);
        RemoteException e = assertThrows(RemoteException.class, () -> remote.add(1, 1));
        // Either system exception is accepted, and the assertion message prints the actual detail
        // when it is neither.
        assertTrue(e.detail instanceof COMM_FAILURE || e.detail instanceof TRANSIENT, String.valueOf(e.detail));
    }

    @Test
    void aFirstCallFailingToMarshalLeavesTheCodeSetsToTheNext() throws Exception {
        HelloImpl impl = new HelloImpl();
        PortableRemoteObject.exportObject(impl);
        Stub stub = (Stub)PortableRemoteObject.toStub(impl);
        stub.connect(server);
        // The reference is resolved on yet another new ORB, so the request built below is that
        // ORB's first.
        Hello hello = (Hello)PortableRemoteObject.narrow(newORB().string_to_object(server.object_to_string(stub)), Hello.class);
        // as a stub marshals an Object[] argument: the request never goes out
        org.omg.CORBA_2_3.portable.OutputStream out = (org.omg.CORBA_2_3.portable.OutputStream)((Stub)hello)._request("sayHello", true);
        // Writing a plain Object inside the array fails with MARSHAL while the request is still
        // being built.
        assertThrows(MARSHAL.class, () -> out.write_value(new Object[] {new Object()}, Object[].class));
        assertEquals("Hello, Ann!", hello.sayHello("Ann")); // a String needs the negotiated code sets
    }
}
