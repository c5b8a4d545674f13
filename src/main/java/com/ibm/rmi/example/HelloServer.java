package com.ibm.rmi.example;

import javax.rmi.CORBA.Stub;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.ORB;

/** Exports a HelloImpl on an ORB, prints its IOR and serves calls until killed. */
public class HelloServer {
    public static void main(String[] args) throws Exception {
        ORB orb = ORB.init(args, null);
        HelloImpl hello = new HelloImpl();
        PortableRemoteObject.exportObject(hello);
        Stub stub = (Stub)PortableRemoteObject.toStub(hello);
        // The stub must be connected to the ORB before it can be turned into an IOR string or
        // bound as an initial reference.
        stub.connect(orb);
        if (java.util.Arrays.asList(args).contains("-bootstrap")) { // also serve it as "Hello" on the bootstrap port (-ORBInitialPort)
            ((com.ibm.CORBA.iiop.ORB)orb).register_initial_reference("Hello", stub);
            ((com.ibm.CORBA.iiop.ORB)orb).createBootstrapServer(null);
        }
        System.out.println(orb.object_to_string(stub));
        // Blocks the main thread, so the process keeps serving calls.
        orb.run();
    }
}
