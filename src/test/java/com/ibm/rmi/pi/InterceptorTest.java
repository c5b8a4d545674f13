/*
 * Checks portable interceptor support: ORB initializers named through properties, the policy
 * factories they register, and a server request interceptor that sees each call. orb() builds an
 * ORB on loopback with each given initializer class registered under its own property. Init adds
 * interceptors and a policy factory and records what happens in the shared log, which the tests
 * clear before checking it. Recorder reads and adds service contexts, refuses one operation, and
 * forwards another once through the static forwardTo.
 */
package com.ibm.rmi.pi;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.CORBA.iiop.ORB;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.OMGVMCID;
import org.omg.CORBA.portable.*;
import org.omg.CORBA.BAD_POLICY;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyError;
import org.omg.PortableInterceptor.*;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;

class InterceptorTest {
    /**
     * Synchronized because Recorder adds to it on the server side of calls while the test thread
     * reads it.
     */
    static final List<String> log = Collections.synchronizedList(new ArrayList<>());

    static ORB orb(String... initializers) {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        p.put("com.ibm.CORBA.LocalHost", "127.0.0.1");
        for (String i : initializers)
            p.put("org.omg.PortableInterceptor.ORBInitializerClass." + i, i);
        return (ORB) org.omg.CORBA.ORB.init(new String[0], p);
    }

    public static class Init extends LocalObject implements ORBInitializer, PolicyFactory {
        /**
         * The IOR interceptor and the factory for policy type 1000 are registered first. The
         * second Recorder has the same name as the first, so adding it raises DuplicateName, which
         * is logged as "duplicate recorder".
         */
        public void pre_init(ORBInitInfo info) {
            try {
                info.add_server_request_interceptor(new Recorder());
                info.add_ior_interceptor(new Ior());
                info.register_policy_factory(1000, this);
                info.add_server_request_interceptor(new Recorder());
            } catch (DuplicateName e) {
                log.add("duplicate " + e.name);
            }
        }

        public void post_init(ORBInitInfo info) {
            log.add("post_init");
        }

        /**
         * Makes a TestPolicy for whatever type is asked; the test only reaches it through the
         * registered type 1000.
         */
        public Policy create_policy(int type, Any value) {
            return new TestPolicy(type);
        }
    }

    static class TestPolicy extends LocalObject implements Policy {
        final int type;
        TestPolicy(int type) { this.type = type; }
        public int policy_type() { return type; }
        public Policy copy() { return this; }
        public void destroy() {}
    }

    static class Ior extends LocalObject implements IORInterceptor {
        public String name() { return "ior"; }
        public void destroy() {}
        public void establish_components(IORInfo info) {}
    }

    /**
     * Set by the test and cleared by Recorder on the next "moved" request, so only one request is
     * forwarded.
     */
    static volatile org.omg.CORBA.Object forwardTo;

    /** Records the operation and the ORB version service context of each request and adds reply context 77; refuses "forbidden", forwards "moved" once. */
    static class Recorder extends LocalObject implements ServerRequestInterceptor {
        public String name() { return "recorder"; }
        public void destroy() {}
        public void receive_request_service_contexts(ServerRequestInfo ri) throws ForwardRequest {
            if (ri.operation().equals("forbidden"))
                throw new NO_PERMISSION("refused");
            if (ri.operation().equals("moved") && forwardTo != null) {
                org.omg.CORBA.Object target = forwardTo;
                forwardTo = null;
                throw new ForwardRequest(target);
            }
            String entry = ri.operation();
            try {
                // The ORB version context id 0x49424D12 is 1229081874 in decimal, the number the
                // test expects in the log.
                entry += " +version " + ri.get_request_service_context(0x49424D12).context_id;
            } catch (BAD_PARAM e) {
                assertEquals(OMGVMCID.value | 26, e.minor);
            }
            // No reply exists yet at this point, so reading reply_status must raise BAD_INV_ORDER
            // with minor 14.
            assertEquals(OMGVMCID.value | 14, assertThrows(BAD_INV_ORDER.class, ri::reply_status).minor);
            // Context 77 holding the single byte 7 is added to the reply; the test reads it back
            // from the client's reply message.
            ri.add_reply_service_context(new org.omg.IOP.ServiceContext(77, new byte[] {7}), true);
            log.add(entry);
        }
        public void receive_request(ServerRequestInfo ri) {}
        public void send_reply(ServerRequestInfo ri) {}
        public void send_exception(ServerRequestInfo ri) {}
        public void send_other(ServerRequestInfo ri) {}
    }

    @Test
    void initializersRunAndWhatTheyAddServesTheOrb() throws Exception {
        log.clear();
        ORB orb = orb(Init.class.getName(), "no.such.Initializer");
        // no.such.Initializer cannot be loaded, yet the ORB still starts and runs Init; the log
        // holds the duplicate name from pre_init, then post_init.
        assertEquals(List.of("duplicate recorder", "post_init"), log);
        assertEquals(1000, orb.create_policy(1000, null).policy_type());
        // Type 1001 has no factory, so creating it gives PolicyError with reason BAD_POLICY.
        assertEquals(BAD_POLICY.value, assertThrows(PolicyError.class, () -> orb.create_policy(1001, null)).reason);
    }

    /**
     * Answers any operation with an empty reply.
     */
    static class Servant extends ObjectImpl implements InvokeHandler {
        public String[] _ids() { return new String[] {"IDL:Test:1.0"}; }
        public OutputStream _invoke(String op, InputStream in, ResponseHandler h) { return h.createReply(); }
    }

    @Test
    void theServerInterceptorSeesEachCallAndWhatItRaisesIsTheReply() throws Exception {
        ORB server = orb(Init.class.getName()), client = orb();
        Servant servant = new Servant();
        server.connect(servant);
        ObjectImpl target = (ObjectImpl) client.string_to_object(server.object_to_string(servant));
        // Cleared after connecting, so only the requests below are logged.
        log.clear();
        InputStream reply = target._invoke(target._request("hello", true));
        // Recorder's reply context 77 arrives at the client with the data {7}.
        assertArrayEquals(new byte[] {7}, ((com.ibm.rmi.iiop.Message)((com.ibm.rmi.iiop.ClientResponseImpl)reply).getMessage()).getServiceContext(77).getContextData());
        target._invoke(target._request("again", true));
        // The ORB version context goes with the first request of a connection.
        assertEquals("hello +version 1229081874", log.get(0));
        assertTrue(log.get(1).startsWith("again"));
        // The NO_PERMISSION raised in receive_request_service_contexts becomes the reply before
        // the servant is called, hence COMPLETED_NO.
        NO_PERMISSION e = assertThrows(NO_PERMISSION.class, () -> target._invoke(target._request("forbidden", true)));
        assertEquals(CompletionStatus.COMPLETED_NO, e.completed);
        Servant other = new Servant();
        server.connect(other);
        forwardTo = other;
        // The first "moved" is forwarded to other, which the client side reports as
        // RemarshalException. The retry then succeeds because forwardTo was cleared, and
        // _is_equivalent shows the target now refers to other.
        assertThrows(RemarshalException.class, () -> target._invoke(target._request("moved", true)));
        target._invoke(target._request("moved", true));
        assertTrue(target._is_equivalent(other));
        client.shutdown(false);
        server.shutdown(false);
    }
}
