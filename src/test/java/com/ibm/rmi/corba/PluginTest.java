/*
 * Checks how the ORB loads plugins from properties whose names end in a class name, and how it
 * finds them by type. Two tests connect a server ORB and a client ORB through a stringified
 * reference, so requests travel between ORBs. They then observe the traffic, either through a PMI
 * plugin's counters or through the CommTrace output printed to System.out. The current-object test
 * checks that get_current builds a registered Current once and caches it.
 */
package com.ibm.rmi.corba;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.Plugin;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.Current;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.portable.*;

class PluginTest {
    /**
     * A property named with this prefix plus a class name loads that class as a plugin; the value
     * is ignored.
     */
    static final String PLUGIN = "com.ibm.CORBA.ORBPluginClass.";

    static com.ibm.CORBA.iiop.ORB orb(String... props) {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        // A fixed local host, so stringified references that one ORB hands to another point at
        // 127.0.0.1.
        p.put("com.ibm.CORBA.LocalHost", "127.0.0.1");
        for (String name : props)
            p.put(name, "true"); // plugin properties: the class name is the suffix, the value is unused
        return (com.ibm.CORBA.iiop.ORB) org.omg.CORBA.ORB.init(new String[0], p);
    }

    /** Counts the requests its ORB's connections report. */
    public static class Counter implements PMIPlugin {
        com.ibm.CORBA.iiop.ORB orb;
        /**
         * Atomic because the ORB's connection threads update the counters while the test thread
         * reads them.
         */
        final AtomicInteger started = new AtomicInteger(), completed = new AtomicInteger();
        public void init(com.ibm.CORBA.iiop.ORB orb) { this.orb = orb; }
        public void newRequest() { started.incrementAndGet(); }
        public void requestCompleted() { completed.incrementAndGet(); }
    }

    public static class Other implements Plugin {
        public void init(com.ibm.CORBA.iiop.ORB orb) {}
    }

    @Test
    void pluginsAreLoadedAndFoundByTheirTypes() {
        com.ibm.CORBA.iiop.ORB orb = orb(PLUGIN + Counter.class.getName(), "com.ibm.CORBA.ORBPrereqPluginClass." + Other.class.getName());
        Plugin[] all = orb.getPlugins();
        assertEquals(2, all.length);
        assertTrue(all[0] instanceof Other); // prereq plugins load first
        // getPMIServer returns the loaded PMIPlugin, and init has already handed it this ORB.
        Counter pmi = (Counter) orb.getPMIServer();
        assertSame(orb, pmi.orb);
        assertSame(pmi, orb.getPlugin(PMIPlugin.class.getName()));
        // Looking up by a concrete class name matches only that plugin; the Plugin interface name
        // on the next line matches both.
        assertArrayEquals(new Plugin[] { pmi }, orb.getPlugins(Counter.class.getName()));
        assertEquals(2, orb.getPlugins(Plugin.class.getName()).length);
        assertNull(orb.getLSDPlugin());
        assertNull(orb.getPlugin("com.ibm.CORBA.iiop.LSDPlugin"));
        assertNull(orb.getWLMPlugin());
    }

    @Test
    void aPluginThatCannotBeLoadedStopsTheOrb() {
        // An unloadable plugin class makes ORB.init fail with INITIALIZE instead of starting
        // without it.
        assertThrows(INITIALIZE.class, () -> orb(PLUGIN + "no.such.Plugin"));
    }

    static class TestCurrent extends LocalObject implements Current {
    }

    @Test
    void getCurrentServesTheRegisteredCreator() {
        ORB orb = orb();
        AtomicInteger created = new AtomicInteger();
        // The creator runs on the first get_current only; the second call returns the cached
        // object, so the count stays 1.
        orb.registerCurrentCreator("test", () -> { created.incrementAndGet(); return new TestCurrent(); });
        Current current = orb.get_current("test");
        assertSame(current, orb.get_current("test"));
        assertEquals(1, created.get());
        // A name that has no registered creator raises BAD_PARAM.
        assertThrows(BAD_PARAM.class, () -> orb.get_current("none"));
    }

    static class Servant extends ObjectImpl implements InvokeHandler {
        public String[] _ids() { return new String[] {"IDL:Test:1.0"}; }
        public OutputStream _invoke(String op, InputStream in, ResponseHandler h) { return h.createReply(); }
    }

    static ObjectImpl export(com.ibm.CORBA.iiop.ORB server, com.ibm.CORBA.iiop.ORB client) {
        Servant servant = new Servant();
        server.connect(servant);
        // Connects the servant to the server ORB and resolves its stringified reference in the
        // client ORB, so calls on the result go between the two ORBs.
        return (ObjectImpl) client.string_to_object(server.object_to_string(servant));
    }

    @Test
    void thePmiPluginCountsTheRequestsTheServerServes() throws Exception {
        com.ibm.CORBA.iiop.ORB server = orb(PLUGIN + Counter.class.getName()), client = orb();
        ObjectImpl target = export(server, client);
        for (int i = 0; i < 3; i++)
            target._invoke(target._request("op", true));
        Counter pmi = (Counter) server.getPMIServer();
        // Each call has returned its reply, so all three starts are already counted; completions
        // may be reported later, hence the polling loop of up to 5 seconds.
        assertEquals(3, pmi.started.get());
        for (long end = System.currentTimeMillis() + 5000; pmi.completed.get() < 3 && System.currentTimeMillis() < end; )
            Thread.sleep(10);
        assertEquals(3, pmi.completed.get());
        client.shutdown(false);
        server.shutdown(false);
    }

    @Test
    void commTracePrintsTheMessagesOfACall() throws Exception {
        com.ibm.CORBA.iiop.ORB server = orb(), client = orb("com.ibm.CORBA.CommTrace");
        ObjectImpl target = export(server, client);
        PrintStream out = System.out;
        ByteArrayOutputStream trace = new ByteArrayOutputStream();
        // Swaps System.out to capture the trace and restores it in the finally block, so a failure
        // does not leave other tests writing into the buffer.
        System.setOut(new PrintStream(trace, true));
        try {
            target._invoke(target._request("op", true));
        } finally {
            System.setOut(out);
        }
        // CommTrace is enabled on the client only, so both lines describe the client side: the
        // outgoing request and the incoming reply, both GIOP 1.2.
        assertTrue(trace.toString().contains("OUT GIOP 1.2 Request"), trace.toString());
        assertTrue(trace.toString().contains("IN GIOP 1.2 Reply"), trace.toString());
        client.shutdown(false);
        server.shutdown(false);
    }
}
