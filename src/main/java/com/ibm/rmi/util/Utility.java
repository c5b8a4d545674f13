package com.ibm.rmi.util;

import com.ibm.rmi.iiop.CDRInputStream;

import java.rmi.Remote;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Tie;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ValueFactory;

public class Utility {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static short bytesToShort(byte[] buf, int offset) {
        return (short)(((buf[offset] & 0xFF) << 8) | (buf[offset + 1] & 0xFF));
    }

    public static int bytesToInt(byte[] buf, int offset) {
        return ((buf[offset] & 0xFF) << 24) | ((buf[offset + 1] & 0xFF) << 16) | ((buf[offset + 2] & 0xFF) << 8) | (buf[offset + 3] & 0xFF);
    }

    public static void intToBytes(int value, byte[] buf, int offset) {
        buf[offset] = (byte)(value >>> 24);
        buf[offset + 1] = (byte)(value >>> 16);
        buf[offset + 2] = (byte)(value >>> 8);
        buf[offset + 3] = (byte)value;
    }

    public static void shortToBytes(short value, byte[] buf, int offset) {
        buf[offset] = (byte)(value >>> 8);
        buf[offset + 1] = (byte)value;
    }

    public static String bytesToHexString(byte[] bytes) {
        StringBuffer result = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            result.append(HEX[(bytes[i] >> 4) & 0xF]).append(HEX[bytes[i] & 0xF]);
        }
        return result.toString();
    }

    public static void dprint(Object source, String message) {
        System.out.println((source instanceof String ? (String)source : source.getClass().getName() + "(" + Integer.toHexString(source.hashCode()) + ")") + ": " + message);
    }

    /** Writes a system exception as a reply body: repository id, minor code and completion status. */
    public static void writeSystemException(SystemException e, OutputStream out) {
        String name = e.getClass().getName();
        out.write_string("IDL:omg.org/CORBA/" + name.substring(name.lastIndexOf('.') + 1) + ":1.0");
        out.write_ulong(e.minor);
        out.write_ulong(e.completed.value());
    }

    public static Class loadStubClass(String repId, String codebase, Class expectedType, ClassLoader loader) throws ClassNotFoundException {
        throw new NO_IMPLEMENT("loadStubClass");
    }

    public static Class loadClassForClass(String className, String codebase, ClassLoader loader, Class relatedType, ClassLoader relatedLoader) throws ClassNotFoundException {
        throw new NO_IMPLEMENT("loadClassForClass");
    }

    public static Class readClassValue(CDRInputStream in) {
        throw new NO_IMPLEMENT("readClassValue");
    }

    public static BoxedValueHelper getHelper(Class clazz, String codebase, String repId) {
        throw new NO_IMPLEMENT("getHelper");
    }

    public static ValueFactory getFactory(Class clazz, String codebase, org.omg.CORBA.ORB orb, String repId) {
        throw new NO_IMPLEMENT("getFactory");
    }

    public static Tie getAndForgetTie(Stub stub) {
        throw new NO_IMPLEMENT("getAndForgetTie");
    }

    public static Tie loadTie(Remote remote) {
        throw new NO_IMPLEMENT("loadTie");
    }

    public static void purgeStubForTie(Tie tie) {
        throw new NO_IMPLEMENT("purgeStubForTie");
    }

    public static Remote loadStub(Tie tie, Object stubFactory, String remoteCodebase, boolean onlyMostDerived) {
        throw new NO_IMPLEMENT("loadStub");
    }

    public static Remote loadStub(Tie tie, Object stubFactory, Class expectedType, String remoteCodebase, boolean onlyMostDerived) {
        throw new NO_IMPLEMENT("loadStub");
    }

    public static Object loadStub(ObjectImpl narrowFrom, Class narrowTo) throws ClassNotFoundException {
        throw new NO_IMPLEMENT("loadStub");
    }
}
