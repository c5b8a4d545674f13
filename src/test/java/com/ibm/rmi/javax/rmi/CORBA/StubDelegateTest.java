/*
 * Checks RMI-IIOP stubs for Hello. A stub's string form equals its IOR string, and a stub resolved
 * from that string on another ORB is equal to it with the same hash. A second stub of one exported
 * object can connect to the ORB already holding the first, and a serialized stub can be connected
 * on another ORB and called. export exports a HelloImpl, takes its stub and connects that stub to
 * the given ORB.
 */
package com.ibm.rmi.javax.rmi.CORBA;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.rmi.example.Hello;
import com.ibm.rmi.example.HelloImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.rmi.RemoteException;
import java.util.Properties;

import javax.rmi.CORBA.Stub;
import javax.rmi.PortableRemoteObject;

import org.junit.jupiter.api.Test;
import org.omg.CORBA.ORB;

/** Stubs follow their reference, and survive serialization. */
public class StubDelegateTest {

    static ORB newORB() {
        Properties props = new Properties();
        props.setProperty("com.ibm.CORBA.LocalHost", "127.0.0.1");
        return ORB.init(new String[0], props);
    }

    static Stub export(ORB orb) throws Exception {
        HelloImpl hello = new HelloImpl();
        PortableRemoteObject.exportObject(hello);
        Stub stub = (Stub)PortableRemoteObject.toStub(hello);
        stub.connect(orb);
        return stub;
    }

    @Test
    void stubFollowsItsReference() throws Exception {
        ORB server = newORB(), client = newORB();
        Stub stub = export(server);
        // The copy is resolved on the client ORB from the stub's string form.
        Stub copy = (Stub)client.string_to_object(stub.toString());
        assertEquals(server.object_to_string(stub), stub.toString());
        assertEquals(stub, copy);
        assertEquals(stub.hashCode(), copy.hashCode());
        // A second export gives a different object on the same ORB, so its stub is not equal.
        assertNotEquals(stub, export(server));
    }

    @Test
    void secondStubOfATieAlreadyOnTheORBConnects() throws Exception {
        ORB orb = newORB();
        HelloImpl hello = new HelloImpl();
        PortableRemoteObject.exportObject(hello);
        Stub first = (Stub)PortableRemoteObject.toStub(hello), second = (Stub)PortableRemoteObject.toStub(hello);
        first.connect(orb);
        // Connecting a second stub of the same object to the ORB that already holds the first
        // still succeeds, and calls through it work.
        second.connect(orb);
        assertEquals("Hello, x!", ((Hello)second).sayHello("x"));
    }

    @Test
    void serializedStubConnectsAndCalls() throws Exception {
        ORB server = newORB(), client = newORB();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(export(server));
        Stub stub = (Stub)new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // A deserialized stub has no ORB until connect is called; after that it can call the
        // server.
        stub.connect(client);
        assertEquals("Hello, x!", ((Hello)stub).sayHello("x"));
        // Once connected to client, connecting the stub to a different ORB throws RemoteException.
        assertThrows(RemoteException.class, () -> stub.connect(server));
    }
}
