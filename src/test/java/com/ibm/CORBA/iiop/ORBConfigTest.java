/*
 * Checks how the ORB assembles its settings from init arguments, the Properties given to ORB.init,
 * JVM system properties and applet parameters, and which source wins when they overlap. The props
 * helper always sets ORBClass so that ORB.init builds com.ibm.CORBA.iiop.ORB, then adds the
 * key/value pairs it is given. The tests read settings back through the ORB's getters and
 * getProperty, and change them through setProperty.
 */
package com.ibm.CORBA.iiop;

import static org.junit.jupiter.api.Assertions.*;

import java.applet.Applet;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class ORBConfigTest {
    static Properties props(String... kv) {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        for (int i = 0; i < kv.length; i += 2) {
            p.put(kv[i], kv[i + 1]);
        }
        return p;
    }

    @Test
    void argumentsPropertiesAndSystemPropertiesConfigureTheOrb() {
        // System properties are process-wide, so the finally block below removes them; otherwise
        // they would change the ORBs built by other tests.
        System.setProperty("com.ibm.CORBA.ListenerPort", "4711");
        System.setProperty("com.ibm.CORBA.BufferSize", "4096");
        try {
            String[] args = {"-ORBInitialPort", "1050", "-ORBInitialHost", "127.0.0.1", "-ORBFragmentSize", "0", "-ORBCommTrace", "app-arg"};
            // BufferSize is given both here (8192) and as a system property (4096); the
            // ListenerPort is given here only under the deprecated name (1) and as a system
            // property under the new name (4711).
            ORB orb = (ORB) org.omg.CORBA.ORB.init(args, props("com.ibm.CORBA.BufferSize", "8192", "com.ibm.CORBA.RequestTimeout", "5000",
                "org.omg.CORBA.ORBListenerPort", "1"));
            assertEquals(1050, orb.getBootstrapPort()); // deprecated ORBInitialPort -> BootstrapPort
            assertEquals("127.0.0.1", orb.getBootstrapHost());
            assertEquals("1050", orb.getProperty("com.ibm.CORBA.BootstrapPort"));
            // The deprecated key is not kept: its value appears only under
            // com.ibm.CORBA.BootstrapPort.
            assertNull(orb.getProperty("org.omg.CORBA.ORBInitialPort"));
            assertEquals(4711, orb.getListenerPort()); // the new name wins over a deprecated one
            assertEquals(8192, orb.getBufferSize()); // Properties over system properties
            assertEquals(0, orb.getFragmentSize());
            assertTrue(orb.CommTraceIsEnabled());
            assertEquals(5000, orb.getRequestTimeout());
            // defaults
            assertEquals(0, orb.getLocateRequestTimeout());
            assertEquals(0x00010001, orb.getCharEncoding());
            assertEquals(0x00010100, orb.getWCharEncoding());
            assertEquals(orb.getLocalHost(), orb.getORBServerHost());
        } finally {
            System.clearProperty("com.ibm.CORBA.ListenerPort");
            System.clearProperty("com.ibm.CORBA.BufferSize");
        }
    }

    @Test
    void setPropertyChangesTheSettingsAndBadNumbersKeepTheDefault() {
        // "soon" is not a number, so the request timeout stays at its default of 0 and
        // initialization does not fail.
        ORB orb = (ORB) org.omg.CORBA.ORB.init(new String[0], props("com.ibm.CORBA.RequestTimeout", "soon"));
        assertEquals(0, orb.getRequestTimeout());
        assertEquals(2809, orb.getBootstrapPort());
        // setProperty returns true when the value changes; repeating the same value on the next
        // line returns false.
        assertTrue(orb.setProperty("com.ibm.CORBA.FragmentSize", "4096"));
        assertFalse(orb.setProperty("com.ibm.CORBA.FragmentSize", "4096"));
        assertEquals(4096, orb.getFragmentSize());
        assertEquals("4096", orb.getProperty("com.ibm.CORBA.FragmentSize"));
        orb.setProperty("com.ibm.CORBA.InitialReferencesURL", "http://127.0.0.1/refs");
        assertEquals("127.0.0.1", orb.getInitialReferencesURL().getHost());
    }

    /**
     * Static because the ORB queries the applet, and the applet reads from this map; a test must
     * fill it before calling ORB.init.
     */
    static final Map<String, String> PARAMS = new HashMap<>();

    public static class TestApplet extends Applet {
        public String getParameter(String name) {
            return PARAMS.get(name);
        }

        public URL getCodeBase() {
            try {
                // The ORB takes the applet host from this code base URL, which is why both hosts
                // in the test are 127.0.0.1.
                return new URL("http://127.0.0.1:8080/app/");
            } catch (java.net.MalformedURLException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    void anAppletOrbReadsItsParametersAndBootstrapsFromItsCodeBase() throws Exception {
        PARAMS.put("org.omg.CORBA.ORBInitialPort", "1050");
        Applet applet = new TestApplet(); // needs a display: the tests run under xvfb-run
        ORB orb = (ORB) org.omg.CORBA.ORB.init(applet, props());
        assertTrue(orb.isRunningInApplet());
        assertEquals("127.0.0.1", orb.getBootstrapHost());
        assertEquals("127.0.0.1", orb.getAppletHost());
        // The port comes from the applet parameter under its deprecated name, as with the init
        // arguments in the first test.
        assertEquals(1050, orb.getBootstrapPort());
    }
}
