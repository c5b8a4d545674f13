package com.ibm.rmi.iiop;

import java.io.IOException;

import org.omg.CORBA.NO_IMPLEMENT;

public class CDROutputStream extends com.ibm.CORBA.iiop.CDROutputStream {
    protected byte[] buf;

    public CDROutputStream() {
    }

    public CDROutputStream(org.omg.CORBA.ORB orb) {
    }

    public CDROutputStream(org.omg.CORBA.ORB orb, boolean littleEndian) {
    }

    public CDROutputStream(org.omg.CORBA.ORB orb, boolean littleEndian, int size) {
    }

    public CDROutputStream(org.omg.CORBA.ORB orb, int tcsChar, int tcsWChar) {
    }

    public CDROutputStream(org.omg.CORBA.ORB orb, byte major, byte minor) {
    }

    public byte[] getBuffer() {
        return this.buf;
    }

    public void putEndian() {
        throw new NO_IMPLEMENT("putEndian");
    }

    public byte[] toByteArray() {
        throw new NO_IMPLEMENT("toByteArray");
    }

    public void releaseBuffer() {
        throw new NO_IMPLEMENT("releaseBuffer");
    }

    public void writeTo(java.io.OutputStream out) throws IOException {
        throw new NO_IMPLEMENT("writeTo");
    }

    public org.omg.CORBA.portable.InputStream create_input_stream() {
        throw new NO_IMPLEMENT("create_input_stream");
    }

    public void write_boolean(boolean p0) {
        throw new NO_IMPLEMENT("write_boolean");
    }

    public void write_char(char p0) {
        throw new NO_IMPLEMENT("write_char");
    }

    public void write_wchar(char p0) {
        throw new NO_IMPLEMENT("write_wchar");
    }

    public void write_octet(byte p0) {
        throw new NO_IMPLEMENT("write_octet");
    }

    public void write_short(short p0) {
        throw new NO_IMPLEMENT("write_short");
    }

    public void write_ushort(short p0) {
        throw new NO_IMPLEMENT("write_ushort");
    }

    public void write_long(int p0) {
        throw new NO_IMPLEMENT("write_long");
    }

    public void write_ulong(int p0) {
        throw new NO_IMPLEMENT("write_ulong");
    }

    public void write_longlong(long p0) {
        throw new NO_IMPLEMENT("write_longlong");
    }

    public void write_ulonglong(long p0) {
        throw new NO_IMPLEMENT("write_ulonglong");
    }

    public void write_float(float p0) {
        throw new NO_IMPLEMENT("write_float");
    }

    public void write_double(double p0) {
        throw new NO_IMPLEMENT("write_double");
    }

    public void write_string(java.lang.String p0) {
        throw new NO_IMPLEMENT("write_string");
    }

    public void write_wstring(java.lang.String p0) {
        throw new NO_IMPLEMENT("write_wstring");
    }

    public void write_boolean_array(boolean[] p0, int p1, int p2) {
        throw new NO_IMPLEMENT("write_boolean_array");
    }

    public void write_char_array(char[] p0, int p1, int p2) {
        throw new NO_IMPLEMENT("write_char_array");
    }

    public void write_wchar_array(char[] p0, int p1, int p2) {
        throw new NO_IMPLEMENT("write_wchar_array");
    }

    public void write_octet_array(byte[] p0, int p1, int p2) {
        throw new NO_IMPLEMENT("write_octet_array");
    }

    public void write_short_array(short[] p0, int p1, int p2) {
        throw new NO_IMPLEMENT("write_short_array");
    }

    public void write_ushort_array(short[] p0, int p1, int p2) {
        throw new NO_IMPLEMENT("write_ushort_array");
    }

    public void write_long_array(int[] p0, int p1, int p2) {
        throw new NO_IMPLEMENT("write_long_array");
    }

    public void write_ulong_array(int[] p0, int p1, int p2) {
        throw new NO_IMPLEMENT("write_ulong_array");
    }

    public void write_longlong_array(long[] p0, int p1, int p2) {
        throw new NO_IMPLEMENT("write_longlong_array");
    }

    public void write_ulonglong_array(long[] p0, int p1, int p2) {
        throw new NO_IMPLEMENT("write_ulonglong_array");
    }

    public void write_float_array(float[] p0, int p1, int p2) {
        throw new NO_IMPLEMENT("write_float_array");
    }

    public void write_double_array(double[] p0, int p1, int p2) {
        throw new NO_IMPLEMENT("write_double_array");
    }

    public void write_Object(org.omg.CORBA.Object p0) {
        throw new NO_IMPLEMENT("write_Object");
    }

    public void write_TypeCode(org.omg.CORBA.TypeCode p0) {
        throw new NO_IMPLEMENT("write_TypeCode");
    }

    public void write_any(org.omg.CORBA.Any p0) {
        throw new NO_IMPLEMENT("write_any");
    }
}
