package com.ibm.rmi.iiop;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.rmi.PortableRemoteObject;

import org.junit.jupiter.api.Test;
import org.omg.CORBA.ORBPackage.InvalidName;

/** Initial references on one ORB, and through a bootstrap server on 127.0.0.1. */
public class InitialReferencesTest {

    /**
     * Binds port 0 to get a free port, then closes the socket so an ORB can use that port.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static com.ibm.CORBA.iiop.ORB newORB(int bootstrapPort, String... more) {
        Properties props = new Properties();
        props.setProperty("com.ibm.CORBA.LocalHost", "127.0.0.1");
        // more holds full property keys and values in pairs, with no prefix added.
        for (int i = 0; i < more.length; i += 2) {
            props.setProperty(more[i], more[i + 1]);
        }
        // The initial host and port are what an ORB falls back on for remote lookups of initial
        // references.
        String[] args = {"-ORBInitialHost", "127.0.0.1", "-ORBInitialPort", String.valueOf(bootstrapPort)};
        return (com.ibm.CORBA.iiop.ORB)org.omg.CORBA.ORB.init(args, props);
    }

    static org.omg.CORBA.Object connectedEcho(com.ibm.CORBA.iiop.ORB orb) {
        RemoteInvocationTest.EchoServant servant = new RemoteInvocationTest.EchoServant();
        orb.connect(servant);
        return servant;
    }

    @Test
    void localRegistryAndURL() throws Exception {
        // other serves only the object whose IOR is written to the file; its bootstrap port is
        // never used.
        com.ibm.CORBA.iiop.ORB other = newORB(freePort());
        File file = File.createTempFile("initrefs", ".txt");
        file.deleteOnExit();
        // The file holds a single name=IOR line.
        Files.writeString(file.toPath(), "FromFile=" + other.object_to_string(connectedEcho(other)) + "\n");
        com.ibm.CORBA.iiop.ORB orb = newORB(freePort(), "com.ibm.CORBA.InitialReferencesURL", file.toURI().toString());
        org.omg.CORBA.Object echo = connectedEcho(orb);
        orb.register_initial_reference("Echo", echo);
        assertSame(echo, orb.resolve_initial_references("Echo"));
        // The list holds both the registered name and the one loaded from the file, in that order.
        assertEquals(List.of("Echo", "FromFile"), Arrays.asList(orb.list_initial_services()));
        Echo fromFile = (Echo)PortableRemoteObject.narrow(orb.resolve_initial_references("FromFile"), Echo.class);
        assertEquals(3, fromFile.add(1, 2));
        // Registering a name that is already taken throws InvalidName, just as resolving an
        // unknown name does.
        assertThrows(InvalidName.class, () -> orb.register_initial_reference("Echo", echo));
        assertThrows(InvalidName.class, () -> orb.resolve_initial_references("Nope"));
        orb.shutdown(false);
        other.shutdown(false);
    }

    @Test
    void throughBootstrapServer() throws Exception {
        int port = freePort();
        com.ibm.CORBA.iiop.ORB server = newORB(port);
        // The server registers Echo locally, while Other is only in the Properties handed to the
        // bootstrap server.
        server.register_initial_reference("Echo", connectedEcho(server));
        Properties entries = new Properties();
        entries.setProperty("Other", server.object_to_string(connectedEcho(server)));
        // The bootstrap server listens on the same port that the client ORBs are given as their
        // initial port.
        server.createBootstrapServer(port, entries);
        com.ibm.CORBA.iiop.ORB client = newORB(port);
        Echo echo = (Echo)PortableRemoteObject.narrow(client.resolve_initial_references("Echo"), Echo.class);
        assertEquals(5, echo.add(2, 3));
        // Lists both the registered name and the Properties entry, in that order.
        assertEquals(List.of("Echo", "Other"), Arrays.asList(client.list_initial_services_remote(null)));
        com.ibm.CORBA.iiop.ORB stranger = newORB(freePort());
        String[] args = {"-ORBInitialHost", "127.0.0.1", "-ORBInitialPort", String.valueOf(port)};
        // stranger's own initial port points elsewhere, so the server's bootstrap host and port
        // are passed explicitly.
        Echo other = (Echo)PortableRemoteObject.narrow(stranger.resolve_initial_references_remote("Other", args), Echo.class);
        assertEquals(7, other.add(3, 4));
        // An unknown name fails with InvalidName both in a remote lookup and in a plain resolve.
        assertThrows(InvalidName.class, () -> client.resolve_initial_references_remote("Nope", null));
        assertThrows(InvalidName.class, () -> client.resolve_initial_references("Nope"));
        server.shutdown(false);
        client.shutdown(false);
        stranger.shutdown(false);
    }
}
