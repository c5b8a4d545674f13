package com.ibm.rmi;

public interface ClientGIOP {
}
