package com.ibm.rmi.example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.rmi.RemoteException;

import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.ORB;

/** Calls the Hello whose IOR is args[0] once for each line read from standard input, printing the answers. */
public class HelloClient {
    public static void main(String[] args) throws Exception {
        ORB orb = ORB.init(args, null);
        // No IOR argument, or the first argument is an ORB option: look up "Hello" through the
        // bootstrap server instead.
        boolean byName = args.length == 0 || args[0].startsWith("-"); // no IOR: ask the bootstrap server for "Hello"
        if (byName) {
            System.out.println("Initial references: " + java.util.Arrays.toString(((com.ibm.CORBA.iiop.ORB)orb).list_initial_services_remote(null)));
        }
        // narrow checks that the reference supports Hello and returns a typed stub; a plain cast
        // of the CORBA object would fail.
        Hello hello = (Hello)PortableRemoteObject.narrow(byName ? orb.resolve_initial_references("Hello") : orb.string_to_object(args[0]), Hello.class);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        // Loops until end of input; a failed call is printed and the next line is still sent.
        for (String line; (line = input.readLine()) != null;) {
            try {
                System.out.println(hello.sayHello(line));
            } catch (RemoteException e) {
                System.out.println("Call failed: " + e);
            }
        }
    }
}
