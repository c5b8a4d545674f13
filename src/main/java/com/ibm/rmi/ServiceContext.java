/*
 * Holds one GIOP service context and reads or writes it as a ulong id, a ulong length and that
 * many octets.
 */
package com.ibm.rmi;

/** A GIOP service context: an id and its encapsulated data. */
public class ServiceContext implements com.ibm.CORBA.iiop.ServiceContext {
    protected int id;
    protected byte[] data;

    public ServiceContext() {
    }

    public ServiceContext(int id, byte[] data) {
        this.id = id;
        this.data = data;
    }

    public int getId() {
        return this.id;
    }

    public byte[] getContextData() {
        return this.data;
    }

    public void write(org.omg.CORBA.portable.OutputStream out) {
        out.write_ulong(this.id);
        // data must be non-null. The length prefix lets read size its array exactly.
        out.write_ulong(this.data.length);
        out.write_octet_array(this.data, 0, this.data.length);
    }

    public void read(org.omg.CORBA.portable.InputStream in) {
        this.id = in.read_ulong();
        // Replaces both fields. The array is sized from the length read just before it, so a
        // length of 4 reads 4 octets.
        this.data = new byte[in.read_ulong()];
        in.read_octet_array(this.data, 0, this.data.length);
    }
}
