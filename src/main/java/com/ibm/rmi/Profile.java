package com.ibm.rmi;

import com.ibm.CORBA.iiop.ObjectKey;

import org.omg.CORBA.NO_IMPLEMENT;

public class Profile implements com.ibm.CORBA.iiop.Profile {
    protected String host;
    protected int port;

    public Profile(com.ibm.CORBA.iiop.ORB orb, String host, int port, ObjectKey key) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return this.host;
    }

    public int getPort() {
        return this.port;
    }

    public ObjectKey getObjectKeyObject() {
        throw new NO_IMPLEMENT();
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    public static class TaggedComponent implements com.ibm.CORBA.iiop.Profile.TaggedComponent {
        public int tag;
        public byte[] data;

        public TaggedComponent() {
        }

        public TaggedComponent(int tag, byte[] data) {
            this.tag = tag;
            this.data = data;
        }
    }
}
