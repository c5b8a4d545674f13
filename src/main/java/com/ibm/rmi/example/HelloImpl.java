package com.ibm.rmi.example;

/** The example's remote object; _HelloImpl_Tie serves it over IIOP. */
public class HelloImpl implements Hello {
    /**
     * Runs on the server side; a null name yields "Hello, null!".
     */
    public String sayHello(String name) {
        return "Hello, " + name + "!";
    }
}
