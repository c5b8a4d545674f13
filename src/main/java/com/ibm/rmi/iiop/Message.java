package com.ibm.rmi.iiop;

import org.omg.CORBA.NO_IMPLEMENT;

public class Message implements com.ibm.CORBA.iiop.Message {
    protected byte major;
    protected byte minor;
    protected int type;

    public Message(byte major, byte minor) {
        this.major = major;
        this.minor = minor;
    }

    public static Message createMessage(byte[] buf, int offset) throws GIOPVersionException {
        throw new NO_IMPLEMENT("createMessage");
    }

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTypeName() {
        throw new NO_IMPLEMENT();
    }

    public int getSize() {
        throw new NO_IMPLEMENT();
    }

    public int getRequestId() {
        throw new NO_IMPLEMENT();
    }

    public boolean isFragmentToFollow() {
        throw new NO_IMPLEMENT();
    }

    public boolean preGIOP12() {
        return this.major == 1 && this.minor < 2;
    }

    public byte getGIOPMajor() {
        return this.major;
    }

    public byte getGIOPMinor() {
        return this.minor;
    }

    public void write(IIOPOutputStream out) {
        throw new NO_IMPLEMENT();
    }

    public void read(IIOPInputStream in) {
        throw new NO_IMPLEMENT();
    }
}
