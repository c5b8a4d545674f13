/*
 * Abstract CORBA 2.3 output stream that can also give its bytes, write them to a java.io stream
 * and release its buffer; IOR and ORB call putEndian before writing fields and toByteArray after.
 */
package com.ibm.CORBA.iiop;

import java.io.IOException;

public abstract class CDROutputStream extends org.omg.CORBA_2_3.portable.OutputStream {
    public abstract void putEndian();

    public abstract byte[] toByteArray();

    public abstract void releaseBuffer();

    public abstract void writeTo(java.io.OutputStream out) throws IOException;
}
