package com.ibm.rmi;

import com.ibm.CORBA.iiop.ObjectKey;

import org.omg.CORBA.NO_IMPLEMENT;

public class IOR implements com.ibm.CORBA.iiop.IOR {
    protected ORB orb;

    public IOR(ORB orb) {
        this.orb = orb;
    }

    public IOR(ORB orb, String stringified) {
        this.orb = orb;
        throw new NO_IMPLEMENT();
    }

    public IOR(ORB orb, String typeId, Profile profile) {
        this.orb = orb;
    }

    public IOR(ORB orb, String typeId, Profile profile, ObjectKey key, Object extra) {
        this.orb = orb;
    }

    public IOR(ORB orb, String typeId, String host, int port, ObjectKey key) {
        this.orb = orb;
    }

    public IOR(ORB orb, String typeId, String host, int port, ObjectKey key, Object extra) {
        this.orb = orb;
    }

    public IOR(ORB orb, String host, int port, ObjectKey key) {
        this.orb = orb;
    }

    public void read(org.omg.CORBA.portable.InputStream in) {
        throw new NO_IMPLEMENT();
    }

    public void write(org.omg.CORBA.portable.OutputStream out) {
        throw new NO_IMPLEMENT();
    }

    public String stringify() {
        throw new NO_IMPLEMENT();
    }

    public boolean is_nil() {
        throw new NO_IMPLEMENT();
    }

    public com.ibm.CORBA.iiop.Profile getProfile() {
        throw new NO_IMPLEMENT();
    }

    public String getCodebase() {
        throw new NO_IMPLEMENT();
    }

    public String getTypeId() {
        throw new NO_IMPLEMENT();
    }
}
