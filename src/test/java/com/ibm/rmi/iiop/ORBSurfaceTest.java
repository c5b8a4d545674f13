package com.ibm.rmi.iiop;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.rmi.corba.TypeCodeImpl;

import java.rmi.NoSuchObjectException;

import javax.rmi.PortableRemoteObject;

import org.junit.jupiter.api.Test;
import org.omg.CORBA.TCKind;

/** J17: the byte-order helpers, the TypeCode table and connecting objects by hand. */
public class ORBSurfaceTest {
    @Test
    void byteOrderHelpersAreBigEndian() {
        byte[] buf = new byte[6];
        com.ibm.CORBA.iiop.ORB.intToBytes(0x01020304, buf, 0);
        com.ibm.CORBA.iiop.ORB.shortToBytes((short)-2, buf, 4);
        assertArrayEquals(new byte[] {1, 2, 3, 4, (byte)0xFF, (byte)0xFE}, buf);
        assertEquals(0x01020304, com.ibm.CORBA.iiop.ORB.bytesToInt(buf, 0));
        assertEquals(-2, com.ibm.CORBA.iiop.ORB.bytesToShort(buf, 4));
    }

    @Test
    void typeCodesAreKeptByRepositoryId() {
        com.ibm.CORBA.iiop.ORB orb = RemoteInvocationTest.newORB();
        TypeCodeImpl tc = (TypeCodeImpl)orb.get_primitive_tc(TCKind.tk_long);
        orb.setTypeCode("IDL:Test/Long:1.0", tc);
        assertSame(tc, orb.getTypeCode("IDL:Test/Long:1.0"));
        assertNull(orb.getTypeCode("IDL:Test/Other:1.0"));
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
        assertThrows(NoSuchObjectException.class, () -> echo.add(1, 2));
    }
}
