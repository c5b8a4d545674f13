package com.ibm.rmi.iiop;

import org.omg.CORBA.NO_IMPLEMENT;

public abstract class TcsToCharConverter {
    public static TcsToCharConverter getConverter(int codeSet) {
        throw new NO_IMPLEMENT();
    }

    public abstract char[] convertFromByte(byte[] bytes);

    public abstract char[] convertFromChar(char[] chars, boolean littleEndian);

    public abstract int getMaxBytesPerChar();

    public abstract boolean isByteOriented();
}
