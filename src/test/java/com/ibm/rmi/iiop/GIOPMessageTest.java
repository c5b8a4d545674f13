/*
 * Builds GIOP messages of each type, writes them to bytes with an IIOPOutputStream, parses the
 * bytes back with createMessage and checks the header and body fields, for GIOP minor versions 0
 * to 2. bytes() writes the header, binds the stream to the message and appends the body;
 * roundTrip() also checks the parsed message's class, size and minor version, and returns a stream
 * ready to read the body. Other cases cover addressing dispositions, reassembly of a fragmented
 * request through a Connection's fragment table, and rejection of bad headers.
 */
package com.ibm.rmi.iiop;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.rmi.util.Utility;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Properties;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;

class GIOPMessageTest {
    static final com.ibm.CORBA.iiop.ORB orb;
    static {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        orb = (com.ibm.CORBA.iiop.ORB)org.omg.CORBA.ORB.init(new String[0], p);
    }
    static final byte[] KEY = {1, 2, 3, 4, 5};

    // Writes the message header and body, patching the size as a send does
    static byte[] bytes(Message m, Consumer<IIOPOutputStream> body) throws Exception {
        // A GIOP 1.x stream whose minor version matches the message's.
        IIOPOutputStream out = (IIOPOutputStream)com.ibm.CORBA.iiop.ORB.createIIOPOutputStream(orb, null, (byte)1, m.getGIOPMinor());
        m.write(out);
        out.setMessage(m);
        body.accept(out);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        out.writeTo(bytes);
        return bytes.toByteArray();
    }

    // Parses the bytes with createMessage and reads the header fields back
    static IIOPInputStream roundTrip(Message m, Consumer<IIOPOutputStream> body) throws Exception {
        byte[] data = bytes(m, body);
        // createMessage takes the whole byte array and parses the header at offset 0.
        Message parsed = (Message)com.ibm.CORBA.iiop.ORB.createMessage(data, 0);
        assertEquals(m.getClass(), parsed.getClass());
        assertEquals(data.length, parsed.getSize());
        assertEquals(m.getGIOPMinor(), parsed.getGIOPMinor());
        // The returned stream is positioned at the start of the body, so the first read gets the
        // first body value.
        return (IIOPInputStream)com.ibm.CORBA.iiop.ORB.createIIOPInputStream(orb, data, data.length, false, parsed);
    }

    static IOR ior() {
        return com.ibm.CORBA.iiop.ORB.createIOR(orb, "IDL:Test:1.0", "localhost", 1050, KEY);
    }

    @Test
    void everyMessageTypeRoundTripsInGIOP10To12() throws Exception {
        for (byte minor = 0; minor <= 2; minor++) {
            // Context id 17 with two data bytes checks that service contexts survive in every
            // version.
            com.ibm.CORBA.iiop.ServiceContext[] contexts = {com.ibm.CORBA.iiop.ORB.createServiceContext(17, new byte[] {9, 8})};
            IIOPInputStream in = roundTrip(new RequestMessage(orb, contexts, 7, true, ior(), "sayHello", (byte)1, minor, (short)0), o -> o.write_long(42));
            RequestMessage request = (RequestMessage)in.getMessage();
            assertEquals(7, request.getRequestId());
            assertEquals("sayHello", request.getOperation());
            assertTrue(request.isResponseExpected());
            assertArrayEquals(KEY, request.getObjectKeyObject().getBytes());
            assertArrayEquals(new byte[] {9, 8}, request.getServiceContext(17).getContextData());
            assertEquals(42, in.read_long());

            in = roundTrip(new ReplyMessage(contexts, 7, 2, (byte)1, minor), o -> Utility.writeSystemException(new BAD_PARAM("x", 5, CompletionStatus.COMPLETED_MAYBE), o));
            // Status 2 is SYSTEM_EXCEPTION, and writeSystemException wrote the repository id, the
            // minor code and the completion status.
            ReplyMessage reply = (ReplyMessage)in.getMessage();
            assertEquals(2, reply.getReplyStatus());
            BAD_PARAM e = (BAD_PARAM)reply.getSystemException();
            assertEquals(5, e.minor);
            assertEquals(CompletionStatus.COMPLETED_MAYBE, e.completed);
            // Getting the exception from the message leaves the stream at the start of the body,
            // so the repository id can still be read from it.
            assertEquals("IDL:omg.org/CORBA/BAD_PARAM:1.0", in.read_string());

            in = roundTrip(new LocateRequestMessage(9, ior(), (byte)1, minor, (short)0), o -> {});
            // A LocateRequest with no body still carries its request id and object key.
            assertEquals(9, ((Message)in.getMessage()).getRequestId());
            assertArrayEquals(KEY, ((LocateRequestMessage)in.getMessage()).getObjectKeyObject().getBytes());

            in = roundTrip(new LocateReplyMessage(9, 5, (byte)1, minor), o -> o.write_short((short)2));
            // Locate status 5 asks for another addressing mode, and its body carries the short
            // disposition 2.
            assertEquals(5, ((LocateReplyMessage)in.getMessage()).getLocateReplyStatus());
            assertEquals(2, ((LocateReplyMessage)in.getMessage()).getAddressingDisposition());

            in = roundTrip(new MessageErrorMessage((byte)1, minor), o -> {});
            // MessageError has no body, so its size is the 12-byte header alone.
            assertEquals(12, ((Message)in.getMessage()).getSize());

            // Fragment (type 7) exists only from GIOP 1.1 on, so minor 0 tests just CancelRequest
            // and CloseConnection.
            for (int type : minor == 0 ? new int[] {2, 5} : new int[] {2, 5, 7}) { // CancelRequest, CloseConnection, Fragment
                Message m = new Message((byte)1, minor);
                m.setType(type);
                m.setRequestId(11);
                Message read = (Message)roundTrip(m, o -> {}).getMessage();
                assertEquals(type, read.getType());
                // Only CancelRequest, and Fragment under GIOP 1.2, keep the request id; for
                // example, a Fragment at minor 1 reads back 0.
                assertEquals(type == 2 || type == 7 && minor == 2 ? 11 : 0, read.getRequestId());
            }
        }
    }

    @Test
    void profileAndReferenceAddressingGiveTheObjectKey() throws Exception {
        // Dispositions 1 and 2 carry the key inside a profile or a full reference rather than
        // directly, and the key must still come out.
        for (short disposition = 1; disposition <= 2; disposition++) {
            IIOPInputStream in = roundTrip(new RequestMessage(orb, null, 3, false, ior(), "op", (byte)1, (byte)2, disposition), o -> {});
            RequestMessage request = (RequestMessage)in.getMessage();
            assertFalse(request.isResponseExpected());
            assertArrayEquals(KEY, request.getObjectKeyObject().getBytes());
            // Once the ORB is set, needsReAddressing reports true for both non-zero dispositions.
            request.setOrb(orb); // the ORB asks for KeyAddr
            assertTrue(request.needsReAddressing());
        }
    }

    @Test
    void fragmentedRequestIsReassembledFromTheConnection() throws Exception {
        // Only orb and fragments are set on this Connection.
        Connection conn = new Connection();
        conn.orb = orb;
        conn.fragments = new Hashtable();
        RequestMessage m = new RequestMessage(orb, null, 5, true, ior(), "op", (byte)1, (byte)2, (short)0);
        // Bit 2 in the flags marks more fragments to follow.
        m.flags = 2; // more fragments follow
        byte[] first = bytes(m, o -> o.write_longlong(1L));
        Message f = new Message((byte)1, (byte)2);
        f.setType(7);
        f.setRequestId(5);
        byte[] last = bytes(f, o -> o.write_long(2));
        LinkedList fragments = new LinkedList();
        // The fragment list is keyed by request id 5 and holds the last fragment ready before the
        // first one is read.
        conn.fragments.put(5, fragments);
        fragments.add(new IIOPInputStream(conn, last, Message.createMessage(last, 0), 0));
        IIOPInputStream in = new IIOPInputStream(conn, first, Message.createMessage(first, 0), 0);
        Message read = (Message)in.getMessage();
        assertEquals(5, read.getRequestId());
        // Reading the header through the stream gives the operation name, and the body then
        // continues across both fragments.
        read.read(in); // as Connection.doWork does for fragmented messages
        assertEquals("op", ((RequestMessage)read).getOperation());
        assertEquals(1L, in.read_longlong());
        assertEquals(2, in.read_long());
        // After the 8-byte longlong from the first fragment and the 4-byte long from the last,
        // nothing is left, so another read throws MARSHAL.
        assertThrows(MARSHAL.class, in::read_long);
    }

    @Test
    void unsupportedVersionGivesNullAndBadMagicMarshal() throws Exception {
        byte[] header = {'G', 'I', 'O', 'P', 1, 3, 0, 0, 0, 0, 0, 0};
        // An unsupported minor version (1.3) returns null rather than throwing.
        assertNull(com.ibm.CORBA.iiop.ORB.createMessage(header, 0));
        header[0] = 'X';
        // A bad magic is not treated like a bad version: it throws MARSHAL.
        assertThrows(MARSHAL.class, () -> com.ibm.CORBA.iiop.ORB.createMessage(header, 0));
    }
}
