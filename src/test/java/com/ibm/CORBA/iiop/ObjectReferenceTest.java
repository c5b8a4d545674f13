/*
 * Checks that object references survive conversion to and from strings. It covers stringified
 * IORs, corbaloc and corbaname URLs, and the BAD_PARAM raised for malformed strings. Each test
 * builds its own ORB; the corbaname test also connects a local naming context and registers it as
 * the NameService initial reference, so the name is resolved through a real invocation.
 */
package com.ibm.CORBA.iiop;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.omg.CORBA.BAD_PARAM;

class ObjectReferenceTest {

    static ORB orb() {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        return (ORB) org.omg.CORBA.ORB.init(new String[0], p);
    }

    @Test
    void aStringifiedIorReadsBackToAnEqualReference() {
        ORB orb = orb();
        com.ibm.rmi.Profile profile = (com.ibm.rmi.Profile) ORB.createProfile(orb, "127.0.0.1", 4321);
        // The object key contains a zero byte, which checks that keys are handled as raw bytes,
        // not as terminated strings.
        IOR ior = ORB.createIOR(orb, "RMI:test.Hello:0000000000000000", profile, new byte[] {1, 2, 0, 3});
        String s = ior.stringify();
        assertTrue(s.startsWith("IOR:"));

        com.ibm.rmi.IOR back = (com.ibm.rmi.IOR) ORB.createIOR(orb, s);
        assertEquals(ior, back);
        assertEquals(ior.hashCode(), back.hashCode());
        assertEquals("RMI:test.Hello:0000000000000000", back.getTypeId());
        com.ibm.rmi.Profile p = (com.ibm.rmi.Profile) back.getProfile();
        assertEquals("127.0.0.1", p.getHost());
        assertEquals(4321, p.getPort());
        // The profile was created without a version, and the IOR read back reports minor version
        // 2.
        assertEquals(2, p.getMinor());
        assertArrayEquals(new byte[] {1, 2, 0, 3}, p.getObjectKeyObject().getBytes());
        // The code sets component that the profile adds on creation must survive stringify and
        // parse unchanged.
        assertArrayEquals(profile.getTaggedComponent(com.ibm.rmi.Profile.TAG_CODE_SETS).data, p.getTaggedComponent(com.ibm.rmi.Profile.TAG_CODE_SETS).data);
        assertFalse(back.is_nil());
        assertEquals(s, back.stringify());
        // Parsing and re-stringifying through the ORB reproduces the text exactly, not just an
        // equal IOR.
        assertEquals(s, orb.object_to_string(orb.string_to_object(s)));
    }

    @Test
    void corbalocUrlsGiveHostPortVersionAndKey() {
        // Two addresses are given; the getters report the first. The escape %2f decodes to '/' in
        // the key, and a corbaloc URL has no name, so getName is null.
        ObjectURL url = ORB.createObjectURL("corbaloc:iiop:1.2@localhost:1050,:other/my%2fKey");
        assertEquals("localhost", url.getHost());
        assertEquals(1050, url.getPort());
        assertEquals(2, url.getMinor());
        assertArrayEquals("my/Key".getBytes(), url.getKey());
        assertNull(url.getName());
        ORB orb = orb();
        // A corbaloc URL turned into an object and stringified gives an IOR that carries the URL's
        // port and key.
        com.ibm.rmi.IOR ior = (com.ibm.rmi.IOR) ORB.createIOR(orb, orb.object_to_string(orb.string_to_object("corbaloc::127.0.0.1:1050/Key")));
        assertEquals(1050, ior.getProfile().getPort());
        assertArrayEquals("Key".getBytes(), ((com.ibm.rmi.Profile) ior.getProfile()).getObjectKeyObject().getBytes());
        // The address gives neither a port nor a version and the URL has no key, so the defaults
        // apply: port 2809, minor 0, key NameService; the empty text after '#' is an empty name,
        // not null.
        url = ORB.createObjectURL("corbaname::127.0.0.1#");
        assertEquals(2809, url.getPort());
        assertEquals(0, url.getMinor());
        assertArrayEquals("NameService".getBytes(), url.getKey());
        assertEquals("", url.getName());
    }

    /** A naming context that resolves every name to itself. */
    static class Context extends org.omg.CORBA.portable.ObjectImpl implements org.omg.CORBA.portable.InvokeHandler {
        /**
         * Written by the invocation and read by the test afterwards; volatile so the test sees the
         * value even if the ORB dispatches on another thread.
         */
        volatile String resolved;

        public String[] _ids() {
            return new String[] {"IDL:omg.org/CosNaming/NamingContextExt:1.0"};
        }

        public org.omg.CORBA.portable.OutputStream _invoke(String op, org.omg.CORBA.portable.InputStream in, org.omg.CORBA.portable.ResponseHandler handler) {
            // Records the operation name and its single string argument, then replies with this
            // object, so every resolve returns the context itself.
            this.resolved = op + " " + in.read_string();
            org.omg.CORBA.portable.OutputStream out = handler.createReply();
            out.write_Object(this);
            return out;
        }
    }

    @Test
    void aCorbanameUrlIsResolvedInItsNamingContext() throws Exception {
        ORB orb = orb();
        Context context = new Context();
        orb.connect(context);
        orb.register_initial_reference("NameService", context);
        // The rir address resolves through the registered NameService; the part after '#' is sent
        // to resolve_str, and the result stringifies like the context itself.
        assertEquals(orb.object_to_string(context), orb.object_to_string(orb.string_to_object("corbaname:rir:#a/b.k")));
        assertEquals("resolve_str a/b.k", context.resolved);
    }

    @Test
    void malformedStringsGiveBadParam() {
        ORB orb = orb();
        // Covers odd-length and non-hex IOR text, IOR bodies that cannot be decoded, an unknown
        // scheme, a non-numeric port, an unknown protocol, a missing key, an incomplete escape and
        // a version without a minor number.
        String[] bad = {"IOR:123", "IOR:0g", "IOR:00000000", "IOR:0000000000000002", "http://127.0.0.1/x", "corbaloc:iiop:127.0.0.1:port/k",
            "corbaloc:ftp:127.0.0.1/k", "corbaloc:iiop:127.0.0.1:1", "corbaloc::127.0.0.1/%4", "corbaloc:iiop:1@127.0.0.1/k"};
        for (String s : bad) {
            assertThrows(BAD_PARAM.class, () -> orb.string_to_object(s), s);
        }
    }
}
