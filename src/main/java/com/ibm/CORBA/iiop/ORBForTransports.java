package com.ibm.CORBA.iiop;

public interface ORBForTransports {
    ORBConnection createORBConnectionForServer();

    Object getTransportData();

    void setTransportData(Object data);

    String getProperty(String name);
}
