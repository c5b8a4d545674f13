/*
 * Starts a server ORB and a client ORB through RemoteInvocationTest and makes one remote add call,
 * so the client has a connection to the server. It then asks that connection, through the server's
 * CodeBase servant, about the server-side class Point: its base classes, its class annotation and
 * its full value description. Repeated lookups must return the same object, and an unknown
 * repository id must fail with BAD_PARAM.
 */
package com.ibm.rmi.iiop;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.rmi.util.RepositoryId;

import java.io.Serializable;
import java.rmi.server.RMIClassLoader;

import javax.rmi.PortableRemoteObject;

import org.junit.jupiter.api.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.portable.ObjectImpl;

/** The client's connection asks the server's CodeBase servant about the server's classes. */
public class CodeBaseTest {
    static class Base implements Serializable {
        int count;
    }

    /**
     * Extending Base gives Point a superclass id for getBases and base_value; count belongs to
     * Base, so only x and label show up in Point's own members.
     */
    static class Point extends Base {
        public String label;
        double x;
    }

    @Test
    void clientConnectionAsksServerCodeBase() throws Exception {
        com.ibm.CORBA.iiop.ORB server = RemoteInvocationTest.newORB(), client = RemoteInvocationTest.newORB();
        RemoteInvocationTest.EchoServant servant = new RemoteInvocationTest.EchoServant();
        server.connect(servant);
        Echo echo = (Echo)PortableRemoteObject.narrow(client.string_to_object(server.object_to_string(servant)), Echo.class);
        assertEquals(3, echo.add(1, 2));
        com.ibm.rmi.IOR ior = ((ClientDelegate)((ObjectImpl)echo)._get_delegate()).getIOR();
        // A request is created here only to reach its conn field, the Connection the client uses
        // for this IOR.
        Connection conn = client.getClientGIOP().createRequest(ior, "add", true).conn;
        assertNotNull(conn.getCodeBaseRef());

        String id = RepositoryId.createForAnyType(Point.class), baseId = RepositoryId.createForAnyType(Base.class);
        String[] bases = conn.getBases(id);
        assertArrayEquals(new String[] {baseId}, bases);
        // The second lookup returns the very same array, not an equal copy.
        assertSame(bases, conn.getBases(id));
        assertEquals(RMIClassLoader.getClassAnnotation(Point.class), conn.getImplementation(id));

        FullValueDescription fvd = conn.getFVD(id);
        assertSame(fvd, conn.getFVD(id));
        assertEquals("CodeBaseTest$Point", fvd.name);
        assertEquals(id, fvd.id);
        assertEquals(baseId, fvd.base_value);
        assertFalse(fvd.is_custom);
        // The members come back with the primitive x first, ahead of label even though label is
        // declared first.
        assertEquals("x", fvd.members[0].name);
        assertEquals(TCKind.tk_double, fvd.members[0].type.kind());
        assertEquals("label", fvd.members[1].name);
        // A String field is described by the boxed wide-string value repository id rather than by
        // a primitive TypeCode.
        assertEquals(RepositoryId.kWStringValueRepID, fvd.members[1].id);
        assertEquals(org.omg.CORBA.PUBLIC_MEMBER.value, fvd.members[1].access);
        assertEquals(TCKind.tk_value, fvd.type.kind());
        assertEquals(2, fvd.type.member_count());

        // The id names no class the server can find, so the CodeBase lookup fails with BAD_PARAM
        // instead of returning an empty description.
        assertThrows(BAD_PARAM.class, () -> conn.getFVD("RMI:no.such.Type:0000000000000000"));
        server.shutdown(false);
        client.shutdown(false);
    }
}
