package com.ibm.rmi.iiop;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.LSDPlugin;
import com.ibm.CORBA.iiop.ORB;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_RESPONSE;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.portable.*;

/** Locate, forwarding, fragments, retries, time-outs, idle connections and code sets between ORBs over 127.0.0.1. */
class ConnectionBehaviourTest {
    /** Echoes a string and a wstring (after 2 s for "sleep"). */
    static class Servant extends ObjectImpl implements InvokeHandler {
        /**
         * Updated on the thread that dispatches requests and read by the test thread, which is why
         * it is volatile.
         */
        volatile int calls;

        public String[] _ids() {
            return new String[] {"IDL:Echo:1.0"};
        }

        public OutputStream _invoke(String method, InputStream in, ResponseHandler handler) {
            // Both arguments are read before the reply is built, and the reply writes them back in
            // the same order.
            String s = in.read_string(), w = in.read_wstring();
            calls++;
            try {
                // The 2 s delay for sleep is what lets aRequestTimesOut pass its 300 ms limit.
                Thread.sleep(method.equals("sleep") ? 2000 : 0);
            } catch (InterruptedException e) {
            }
            OutputStream out = handler.createReply();
            out.write_string(s);
            out.write_wstring(w);
            return out;
        }
    }

    /** Forwards all requests to target (null: serves them here) and notes the client port of the last one. */
    public static class Forwarder implements LSDPlugin {
        IOR target;
        int clientPort;

        public void init(ORB orb) {
        }

        /**
         * Called with the object key and the client's host and port; returning target forwards the
         * request, and returning null leaves it to be served by this ORB.
         */
        public IOR getDirectIOR(byte[] key, String host, int port) {
            this.clientPort = port;
            return this.target;
        }
    }

    /**
     * orb() prefixes settings with com.ibm.CORBA., so the full key is
     * com.ibm.CORBA.ORBPluginClass.<Forwarder class name>, given an empty value.
     */
    static final String FORWARDER = "ORBPluginClass." + Forwarder.class.getName();

    /** The GIOP messages a comm trace prints while run runs, a (GIOP 1.2) reply with its status: "Request Reply0 ". */
    static String trace(Executable run) throws Throwable {
        // System.out is process-wide, so the finally block restores it even when run throws.
        PrintStream out = System.out;
        ByteArrayOutputStream trace = new ByteArrayOutputStream();
        System.setOut(new PrintStream(trace, true));
        try {
            run.execute();
        } finally {
            System.setOut(out);
        }
        // Each match starts at a "GIOP 1.2 <type>" line, skips the rest of that line and all of
        // the next one, and then optionally captures the single digit at the end of a following "
        // 00 00 00 0" dump prefix.
        Matcher m = Pattern.compile("GIOP 1.2 (\\w+) .*\n.*\n  (?:00 00 00 0(\\d))?").matcher(trace.toString());
        String messages = "";
        // Only Reply and LocateReply get that digit appended; for example, a LocateReply followed
        // by a "00 00 00 01" dump gives "LocateReply1 ".
        while (m.find())
            messages += m.group(1) + (m.group(1).endsWith("Reply") ? m.group(2) : "") + " ";
        return messages;
    }

    static ORB orb(String... settings) {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", ORB.class.getName());
        p.put("com.ibm.CORBA.LocalHost", "127.0.0.1");
        // settings come as key/value pairs, and each key gets the com.ibm.CORBA. prefix; with an
        // odd count the last key has no value and the loop fails on the array bound.
        for (int i = 0; i < settings.length; i += 2)
            p.put("com.ibm.CORBA." + settings[i], settings[i + 1]);
        return (ORB)org.omg.CORBA.ORB.init(new String[0], p);
    }

    static ObjectImpl ref(ORB server, ORB client) {
        Servant servant = new Servant();
        server.connect(servant);
        // Going through the stringified IOR makes the client ORB build its own reference to the
        // server's object.
        return (ObjectImpl)client.string_to_object(server.object_to_string(servant));
    }

    static String[] call(ObjectImpl target, String op, String s, String w) throws Exception {
        // RemarshalException tells the caller to marshal and send the whole request again, for
        // instance after a forward, so the loop starts over; any other exception leaves the loop.
        while (true) {
            try {
                OutputStream out = target._request(op, true);
                out.write_string(s);
                out.write_wstring(w);
                InputStream in = target._invoke(out);
                return new String[] {in.read_string(), in.read_wstring()};
            } catch (RemarshalException e) {
                // sent again
            }
        }
    }

    /** An unknown object at port. */
    static ObjectImpl at(ORB client, int port) {
        // The one-byte key {9} belongs to no connected servant, so only a forwarding ORB or an
        // error reply can answer calls on this reference.
        return (ObjectImpl)client.IORToObject(ORB.createIOR(client, "IDL:Echo:1.0", "127.0.0.1", port, new byte[] {9}));
    }

    static void echo(ObjectImpl target, String s, String w) throws Exception {
        assertArrayEquals(new String[] {s, w}, call(target, "echo", s, w));
    }

    @Test
    void locateALiveAndAnUnknownObject() throws Throwable {
        ORB server = orb(), client = orb("LocateRequest", "true", "CommTrace", "true");
        // unknown uses the live server's port but a key the server never registered.
        ObjectImpl alive = ref(server, client), unknown = at(client, server.getTransportProfile().getPort());
        // LocateReply OBJECT_HERE (1) lets the call go on; LOC_SYSTEM_EXCEPTION (4) fails it before a Request goes out
        assertEquals("LocateRequest LocateReply1 Request Reply0 ", trace(() -> echo(alive, "here", "")));
        // The reference is refused at the LocateRequest stage, so OBJECT_NOT_EXIST is thrown
        // without any Request being sent.
        assertEquals("LocateRequest LocateReply4 ", trace(() -> assertThrows(OBJECT_NOT_EXIST.class, () -> echo(unknown, "gone", ""))));
    }

    @Test
    void forwardedAndReaddressedCalls() throws Throwable {
        ORB target = orb(), lsd = orb(FORWARDER, "");
        ((Forwarder)lsd.getLSDPlugin()).target = target.objectToIOR(ref(target, target));
        target.setAddressingDisposition((short)1); // asks the client for a ProfileAddr
        int lsdPort = lsd.getTransportProfile().getPort(); // where only the target has a servant
        // LOCATION_FORWARD (3), then NEEDS_ADDRESSING_MODE (5) and the call sent again
        assertEquals("Request Reply3 Request Reply5 Request Reply0 ", trace(() -> echo(at(orb("CommTrace", "true"), lsdPort), "via reply", "")));
        // Here the client sends a LocateRequest first, so the forward arrives in a LocateReply
        // rather than in a Reply.
        echo(at(orb("LocateRequest", "true"), lsdPort), "via locate", "");
    }

    @Test
    void fragmentedRequestsAndReplies() throws Exception {
        // 64-byte fragments on both ORBs split the 3000-character string and the 1400-character
        // wstring into many fragments in each direction.
        ORB server = orb("FragmentSize", "64"), client = orb("FragmentSize", "64");
        String s = "x".repeat(3000), w = "\u0416\u00e9".repeat(700);
        ObjectImpl target = ref(server, client);
        echo(target, s, w);
        // The object key is read from the IOR's profile so the same object can be reached again
        // through a URL.
        byte[] key = ((com.ibm.rmi.Profile)((ClientDelegate)target._get_delegate()).getIOR().getProfile()).getObjectKeyObject().getBytes();
        // The corbaloc URL asks for IIOP 1.1, so the second call repeats the exchange at that
        // version.
        StringBuilder url = new StringBuilder("corbaloc:iiop:1.1@127.0.0.1:" + server.getTransportProfile().getPort() + "/");
        for (byte b : key)
            url.append(String.format("%%%02x", b & 0xff));
        // Percent-encoding every key byte keeps any byte value intact in the URL.
        echo((ObjectImpl)client.string_to_object(url.toString()), s, w);
    }

    /**
     * Counts connections accepted by any fake server; it is shared by all of them, so a test
     * resets it before counting.
     */
    static final AtomicInteger accepted = new AtomicInteger();

    /** A fake server answering each connection's request with a bodiless GIOP 1.2 message. */
    static ObjectImpl fake(ORB client, int flags, int type) throws Exception {
        // Any free port, a backlog of 5, loopback only; the 3000 ms accept timeout makes the
        // server thread end once no more connections come.
        ServerSocket fake = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        fake.setSoTimeout(3000);
        new Thread(() -> {
            try (fake) {
                while (true)
                    try (Socket s = fake.accept()) {
                        accepted.incrementAndGet();
                        DataInputStream in = new DataInputStream(s.getInputStream());
                        byte[] h = new byte[12], body = new byte[1024];
                        in.readFully(h);
                        // The body length is taken from header bytes 10 and 11 as big-endian, and
                        // the body must fit in the 1024-byte buffer.
                        in.readFully(body, 0, h[11] & 0xff | (h[10] & 0xff) << 8);
                        // Sends a 12-byte-bodied GIOP 1.2 message of the given flags and type
                        // whose body begins with the request's first four body bytes (the request
                        // id in a GIOP 1.2 Request), followed by eight zero bytes.
                        s.getOutputStream().write(new byte[] {'G', 'I', 'O', 'P', 1, 2, (byte)flags, (byte)type, 0, 0, 0, 12, body[0], body[1], body[2], body[3], 0, 0, 0, 0, 0, 0, 0, 0});
                        // Holds the socket open for 800 ms before it is closed, longer than the
                        // 300 ms time-out used by the fragment test.
                        Thread.sleep(800);
                    }
            } catch (Exception e) {
                // timed out
            }
        }).start();
        return at(client, fake.getLocalPort());
    }

    @Test
    void aMissingReplyFragmentTimesOut() throws Exception {
        // Flags 2 set the more-fragments bit on a Reply (type 1), and the client is left waiting
        // for fragments that never arrive.
        ObjectImpl target = fake(orb("FragmentTimeout", "300"), 2, 1); // a Reply whose Fragments never come
        // The minor code tells this fragment time-out apart from the plain request time-out
        // checked in aRequestTimesOut.
        assertEquals(1229126402, assertThrows(NO_RESPONSE.class, () -> call(target, "echo", "", "")).minor);
    }

    @Test
    void aCallOnAConnectionTheServerClosesIsRetried() throws Exception {
        // Type 5 is CloseConnection; with one retry allowed the client sends the request twice
        // before giving up.
        ObjectImpl target = fake(orb("RequestRetriesCount", "1"), 0, 5); // CloseConnection
        // Reset after the fake server starts but before the call, so that only this test's
        // connections are counted.
        accepted.set(0);
        // COMPLETED_NO, because the server closed the connection without ever handling the
        // request.
        assertEquals(CompletionStatus.COMPLETED_NO, assertThrows(COMM_FAILURE.class, () -> call(target, "echo", "", "")).completed);
        // Two accepted connections: the first attempt and the single retry.
        assertEquals(2, accepted.get());
    }

    @Test
    void aBadGIOPVersionIsAnsweredWithMessageError() throws Exception {
        ORB server = orb();
        ref(server, server);
        try (Socket s = new Socket("127.0.0.1", server.getTransportProfile().getPort())) {
            // A bare 12-byte header claiming GIOP 1.9 and a zero-length body.
            s.getOutputStream().write(new byte[] {'G', 'I', 'O', 'P', 1, 9, 0, 0, 0, 0, 0, 0});
            byte[] h = new byte[12];
            new DataInputStream(s.getInputStream()).readFully(h);
            // Header byte 7 is the message type, and 6 is MessageError.
            assertEquals(6, h[7]);
        }
    }

    @Test
    void aCancelRequestCancelsAFragmentedRequest() throws Exception {
        ORB server = orb("FragmentTimeout", "300"); // without the cancel, 5 would get NO_RESPONSE after 300 ms
        Servant servant = new Servant();
        server.connect(servant);
        // CodeSets ISO-8859-1 / UCS-2: a wstring needs negotiated code sets
        com.ibm.CORBA.iiop.ServiceContext[] codeSets = {new com.ibm.rmi.ServiceContext(1, new byte[] {0, 0, 0, 0, 0, 1, 0, 1, 0, 1, 1, 0})};
        try (Socket s = new Socket("127.0.0.1", server.getTransportProfile().getPort())) {
            for (int id = 5; id <= 6; id++) {
                // A new GIOP 1.2 stream for each request id; 5 is sent broken up and 6 is sent
                // whole.
                IIOPOutputStream out = new IIOPOutputStream(server, null, (byte)1, (byte)2);
                RequestMessage request = new RequestMessage(server, codeSets, id, true, server.objectToIOR(servant), "echo", (byte)1, (byte)2, (short)0);
                out.setMessage(request);
                request.write(out);
                out.write_string("x");
                out.write_wstring("");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                out.writeTo(bytes);
                byte[] b = bytes.toByteArray();
                // Byte 6 holds the flags, so |= 2 marks the message as having more fragments.
                if (id == 5) { // more fragments follow, but the wstring never comes: CancelRequest 5 instead
                    b[6] |= 2;
                    // The size at offset 8 is the total length minus the 12 header bytes minus the
                    // 4 trailing bytes that hold the empty wstring's length, and those 4 bytes are
                    // left unsent.
                    ByteBuffer.wrap(b).putInt(8, b.length - 16);
                    s.getOutputStream().write(b, 0, b.length - 4);
                    // A 16-byte CancelRequest (type 2) whose 4-byte body is request id 5.
                    s.getOutputStream().write(new byte[] {'G', 'I', 'O', 'P', 1, 2, 0, 2, 0, 0, 0, 4, 0, 0, 0, 5});
                } else
                    s.getOutputStream().write(b);
            }
            // The socket time-out keeps a missing reply from blocking the test forever.
            s.setSoTimeout(3000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] h = new byte[12];
            in.readFully(h);
            assertEquals(1, h[7]); // Reply
            // In a GIOP 1.2 Reply the request id comes first in the body, so only request 6 is
            // answered.
            assertEquals(6, in.readInt());
            // Skips the rest of the body; the 4 bytes of the id have already been read.
            in.skipBytes(ByteBuffer.wrap(h).getInt(8) - 4);
            s.setSoTimeout(500);
            // Nothing more arrives within 500 ms, so there was no reply for the cancelled request
            // 5.
            assertThrows(SocketTimeoutException.class, in::read); // none for 5
            assertEquals(1, servant.calls);
        }
    }

    @Test
    void idleConnectionsAreClosedLeastRecentlyUsedFirstAndCallsGoOn() throws Exception {
        // x and y get a Forwarder with a null target, so they serve calls themselves and record
        // each caller's port; z has no plugin.
        ORB x = orb(FORWARDER, ""), y = orb(FORWARDER, ""), z = orb();
        for (ORB again : new ORB[] {x, y}) { // either of x and y may come first in the connection table
            // A fresh client on each pass, allowed two connections at most and at least.
            ORB client = orb("MaxOpenConnections", "2", "MinOpenConnections", "2"), other = again == x ? y : x;
            echo(ref(x, client), "", "");
            echo(ref(y, client), "", "");
            // Calling again last makes its connection the most recently used of the two.
            echo(ref(again, client), "", "");
            Forwarder kept = (Forwarder)again.getLSDPlugin(), closed = (Forwarder)other.getLSDPlugin();
            // The ports the client used on its current connections to the kept ORB and to the
            // other one.
            int keptPort = kept.clientPort, closedPort = closed.clientPort;
            echo(ref(z, client), "", ""); // a third connection: the least recently used one, other's, is closed
            echo(ref(again, client), "", "");
            echo(ref(other, client), "", ""); // goes on on a new connection
            // The kept connection is reused and shows the same client port; the closed one was
            // reopened from a new port.
            assertEquals(keptPort, kept.clientPort);
            assertNotEquals(closedPort, closed.clientPort);
        }
    }

    @Test
    void aRequestTimesOut() {
        // The client gives up after 300 ms, well before the servant's 2 s sleep ends.
        ORB server = orb(), client = orb("RequestTimeout", "300");
        ObjectImpl target = ref(server, client);
        // The minor code marks a plain request time-out, unlike the fragment time-out's.
        assertEquals(1229126401, assertThrows(NO_RESPONSE.class, () -> call(target, "sleep", "", "")).minor);
    }

    @Test
    void stringsUnderTheNegotiatedCodeSets() throws Exception {
        String text = "Gr\u00fc\u00dfe \u20ac \u0416";
        // With the default code sets the plain string stays ASCII, while the wstring carries the
        // non-Latin-1 text.
        echo(ref(orb(), orb()), "plain", text);
        String utf8 = "0x05010001";
        // When both ORBs use the utf8 char code set, the same text can also travel as a plain
        // string.
        echo(ref(orb("CharCodeSet", utf8), orb("CharCodeSet", utf8)), text, text);
    }
}
