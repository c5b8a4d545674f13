package com.ibm.rmi.pi;

public class ServerRequestInfoImpl {
}
