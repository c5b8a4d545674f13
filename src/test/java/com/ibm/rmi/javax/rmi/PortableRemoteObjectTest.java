/*
 * Exercises PortableRemoteObject's export, toStub, unexport, connect and narrow, including the
 * errors each gives when called out of order. HelloImpl has a tie and gets an IIOP stub, while
 * Plain has none and goes through JRMP. A single ORB on loopback, built during static
 * initialization, serves the connect test.
 */
package com.ibm.rmi.javax.rmi;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.rmi.example.Hello;
import com.ibm.rmi.example.HelloImpl;
import com.ibm.rmi.example._Hello_Stub;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.ExportException;
import java.util.Properties;

import javax.rmi.CORBA.Stub;
import javax.rmi.PortableRemoteObject;

import org.junit.jupiter.api.Test;
import org.omg.CORBA.ORB;

/** PortableRemoteObject's calls and their errors. */
public class PortableRemoteObjectTest {

    /**
     * props must be filled before orb is built; static initializers run in textual order, which is
     * why the static block sits between the two fields.
     */
    static final Properties props = new Properties();
    static {
        props.setProperty("com.ibm.CORBA.LocalHost", "127.0.0.1");
    }
    static final ORB orb = ORB.init(new String[0], props);

    /** A remote object without a tie: exported over JRMP. */
    static class Plain implements Hello {
        public String sayHello(String name) {
            return name;
        }
    }

    @Test
    void exportToStubUnexport() throws Exception {
        HelloImpl hello = new HelloImpl();
        // Before export there is no stub, and exporting the same object twice is refused.
        assertThrows(NoSuchObjectException.class, () -> PortableRemoteObject.toStub(hello));
        PortableRemoteObject.exportObject(hello);
        assertThrows(ExportException.class, () -> PortableRemoteObject.exportObject(hello));
        // With a tie, the stub is the generated IIOP stub.
        assertTrue(PortableRemoteObject.toStub(hello) instanceof _Hello_Stub);
        PortableRemoteObject.unexportObject(hello);
        // Unexport works once; the second call finds nothing exported.
        assertThrows(NoSuchObjectException.class, () -> PortableRemoteObject.unexportObject(hello));
    }

    @Test
    void connectAndNarrow() throws Exception {
        HelloImpl source = new HelloImpl(), target = new HelloImpl();
        PortableRemoteObject.exportObject(source);
        PortableRemoteObject.exportObject(target);
        ((Stub)PortableRemoteObject.toStub(source)).connect(orb);
        PortableRemoteObject.connect(target, source);
        Object stub = orb.string_to_object(orb.object_to_string((org.omg.CORBA.Object)PortableRemoteObject.toStub(target)));
        assertEquals("Hello, x!", ((Hello)PortableRemoteObject.narrow(stub, Hello.class)).sayHello("x"));
        // narrow checks the stub's type, so a type it does not implement gives ClassCastException.
        assertThrows(ClassCastException.class, () -> PortableRemoteObject.narrow(stub, Runnable.class));
        Plain plain = new Plain();
        PortableRemoteObject.exportObject(plain);
        // Connecting the JRMP-exported Plain to source fails with RemoteException.
        assertThrows(RemoteException.class, () -> PortableRemoteObject.connect(plain, source));
    }

    @Test
    void jrmpPathWithoutTie() throws Exception {
        Plain plain = new Plain();
        PortableRemoteObject.exportObject(plain);
        Remote stub = PortableRemoteObject.toStub(plain);
        // The JRMP stub calls Plain's sayHello, which returns the name unchanged.
        assertEquals("x", ((Hello)stub).sayHello("x"));
        PortableRemoteObject.unexportObject(plain);
        assertThrows(NoSuchObjectException.class, () -> PortableRemoteObject.unexportObject(plain));
    }
}
