/*
 * Checks two parts of the IIOP ORB's public surface. The first is the static helpers that pack
 * ints and shorts into bytes, most significant byte first. The second is an object registered by
 * hand with internalConnect, reached from a second ORB through its IOR and then unregistered,
 * after which calls on the old reference fail.
 */
package com.ibm.rmi.iiop;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.CORBA.iiop.IOR;

import java.rmi.NoSuchObjectException;

import javax.rmi.PortableRemoteObject;

import org.junit.jupiter.api.Test;

/** The byte-order helpers and connecting objects by hand. */
public class ORBSurfaceTest {
    @Test
    void byteOrderHelpersAreBigEndian() {
        byte[] buf = new byte[6];
        com.ibm.CORBA.iiop.ORB.intToBytes(0x01020304, buf, 0);
        com.ibm.CORBA.iiop.ORB.shortToBytes((short)-2, buf, 4);
        // 0x01020304 is stored as 1, 2, 3, 4, and the short -2 is 0xFFFE, so its high byte 0xFF
        // comes first at index 4.
        assertArrayEquals(new byte[] {1, 2, 3, 4, (byte)0xFF, (byte)0xFE}, buf);
        assertEquals(0x01020304, com.ibm.CORBA.iiop.ORB.bytesToInt(buf, 0));
        assertEquals(-2, com.ibm.CORBA.iiop.ORB.bytesToShort(buf, 4));
    }

    @Test
    void internalConnectThenUnregister() throws Exception {
        com.ibm.CORBA.iiop.ORB server = RemoteInvocationTest.newORB(), client = RemoteInvocationTest.newORB();
        RemoteInvocationTest.EchoServant servant = new RemoteInvocationTest.EchoServant();
        server.internalConnect(servant);
        IOR ior = server.objectToIOR(servant);
        Echo echo = (Echo)PortableRemoteObject.narrow(client.IORToObject(ior), Echo.class);
        assertEquals(3, echo.add(1, 2));
        server.unregister(servant);
        // The client proxy is unchanged; only the server-side unregister differs, and the same
        // call now surfaces as NoSuchObjectException.
        assertThrows(NoSuchObjectException.class, () -> echo.add(1, 2));
    }
}
