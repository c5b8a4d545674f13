/*
 * Round-trips CDR encoding through the ORB's output and input streams, using one ORB shared by the
 * whole class. Each test writes values, turns the bytes or the output stream into an input stream,
 * and reads the values back in the same order, because CDR carries no field tags and the reader
 * must follow the writer's sequence and alignment exactly. Further tests fix the exact byte layout
 * of wide strings and wide chars for GIOP 1.0 and 1.2. Others cover a chosen char code set and the
 * system exceptions raised for unmappable text and unknown code sets.
 */
package com.ibm.CORBA.iiop;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.MARSHAL;

class CDRStreamTest {
    /**
     * Created once when the class loads, so every test's streams come from the same ORB.
     */
    static final ORB orb = init();

    static ORB init() {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        return (ORB) org.omg.CORBA.ORB.init(new String[0], p);
    }

    /**
     * Reads back the output stream's own bytes, so the reader gets the writer's GIOP version
     * without the test passing it; wideCharsFollowTheGiopVersion depends on this.
     */
    static com.ibm.rmi.iiop.CDRInputStream in(com.ibm.rmi.iiop.CDROutputStream out) {
        return (com.ibm.rmi.iiop.CDRInputStream) out.create_input_stream();
    }

    @Test
    void primitivesStringsAndArraysRoundTripInBothByteOrders() {
        // Runs the whole sequence big-endian (false), then little-endian (true); the input stream
        // gets the same flag, so each pass checks one byte order end to end.
        for (boolean le : new boolean[] { false, true }) {
            CDROutputStream out = ORB.createCDROutputStream(orb, le);
            out.write_octet((byte) -2);
            out.write_long(0x01020304);
            out.write_boolean(true);
            out.write_char('z');
            out.write_wchar('\u20ac');
            out.write_short((short) -3);
            out.write_ushort((short) 0xfffe);
            out.write_longlong(0x0102030405060708L);
            out.write_ulong(-5);
            out.write_ulonglong(-6L);
            out.write_float(1.5f);
            out.write_double(-2.25);
            out.write_string("h\u00e9llo");
            out.write_wstring("w\u20acx");
            out.write_boolean_array(new boolean[] { true, false }, 0, 2);
            out.write_char_array("ab".toCharArray(), 0, 2);
            out.write_wchar_array("\u0101\u0102".toCharArray(), 0, 2);
            out.write_octet_array(new byte[] { 9, 8, 7 }, 1, 2);
            out.write_short_array(new short[] { 1, -1 }, 0, 2);
            out.write_ushort_array(new short[] { 2 }, 0, 1);
            out.write_long_array(new int[] { 3, -3 }, 0, 2);
            out.write_ulong_array(new int[] { 4 }, 0, 1);
            out.write_longlong_array(new long[] { 5L, -5L }, 0, 2);
            out.write_ulonglong_array(new long[] { 6L }, 0, 1);
            out.write_float_array(new float[] { 0.5f }, 0, 1);
            out.write_double_array(new double[] { 0.25 }, 0, 1);
            com.ibm.rmi.corba.PrincipalImpl principal = new com.ibm.rmi.corba.PrincipalImpl();
            principal.name(new byte[] { 'u', 1 });
            out.write_Principal(principal);
            IOR ior = ORB.createIOR(orb, "IDL:T:1.0", "127.0.0.1", 7, new byte[] { 3 });
            out.write_Object(orb.IORToObject(ior));
            byte[] b = out.toByteArray();
            // The octet takes byte 0 and the long is aligned to offset 4, so 0x01020304 fills
            // bytes 4 to 7; its low byte 4 lands at index 7 big-endian and at index 4
            // little-endian.
            assertEquals(4, b[le ? 4 : 7]);
            // The reads below must follow the write order exactly; the arrays are therefore filled
            // here, after the strings, although their asserts come later.
            CDRInputStream in = ORB.createCDRInputStream(orb, b, b.length, le);
            assertEquals(-2, in.read_octet());
            assertEquals(0x01020304, in.read_long());
            assertTrue(in.read_boolean());
            assertEquals('z', in.read_char());
            assertEquals('\u20ac', in.read_wchar());
            assertEquals(-3, in.read_short());
            assertEquals((short) 0xfffe, in.read_ushort());
            assertEquals(0x0102030405060708L, in.read_longlong());
            assertEquals(-5, in.read_ulong());
            assertEquals(-6L, in.read_ulonglong());
            assertEquals(1.5f, in.read_float());
            assertEquals(-2.25, in.read_double());
            assertEquals("h\u00e9llo", in.read_string());
            assertEquals("w\u20acx", in.read_wstring());
            boolean[] bo = new boolean[2]; in.read_boolean_array(bo, 0, 2);
            char[] c = new char[2]; in.read_char_array(c, 0, 2);
            char[] w = new char[2]; in.read_wchar_array(w, 0, 2);
            byte[] o = new byte[2]; in.read_octet_array(o, 0, 2);
            short[] s = new short[3]; in.read_short_array(s, 0, 2); in.read_ushort_array(s, 2, 1);
            int[] l = new int[3]; in.read_long_array(l, 0, 2); in.read_ulong_array(l, 2, 1);
            long[] ll = new long[3]; in.read_longlong_array(ll, 0, 2); in.read_ulonglong_array(ll, 2, 1);
            float[] f = new float[1]; in.read_float_array(f, 0, 1);
            double[] d = new double[1]; in.read_double_array(d, 0, 1);
            assertArrayEquals(new byte[] { 'u', 1 }, in.read_Principal().name());
            assertEquals(ior, orb.objectToIOR(in.read_Object()));
            assertArrayEquals(new boolean[] { true, false }, bo);
            assertEquals("ab\u0101\u0102", new String(c) + new String(w));
            assertArrayEquals(new byte[] { 8, 7 }, o);
            assertArrayEquals(new short[] { 1, -1, 2 }, s);
            assertArrayEquals(new int[] { 3, -3, 4 }, l);
            assertArrayEquals(new long[] { 5L, -5L, 6L }, ll);
            assertEquals(0.5f, f[0]);
            assertEquals(0.25, d[0]);
            // Once every written byte has been consumed, isAtEnd reports true and one further read
            // raises MARSHAL.
            assertTrue(((com.ibm.rmi.iiop.CDRInputStream) in).isAtEnd());
            assertThrows(MARSHAL.class, in::read_octet);
        }
    }

    @Test
    void peekedStringIsReadNextAndSubStreamsKeepTheByteOrder() {
        // A little-endian stream, so a sub-stream that reads 0x01020304 correctly proves that it
        // kept its parent's byte order.
        CDROutputStream out = ORB.createCDROutputStream(orb, true);
        out.write_long(0x01020304);
        out.write_string("peek");
        byte[] b = out.toByteArray();
        com.ibm.rmi.iiop.CDRInputStream in = (com.ibm.rmi.iiop.CDRInputStream) ORB.createCDRInputStream(orb, b, b.length, true);
        // The four-byte sub-stream takes the long; the parent then continues at the string, which
        // peek_string returns without consuming it, so read_string gets the same value.
        assertEquals(0x01020304, new com.ibm.rmi.iiop.CDRInputStream(in, 4).read_long());
        assertEquals("peek", in.peek_string());
        assertEquals("peek", in.read_string());
    }

    @Test
    void wideCharsFollowTheGiopVersion() {
        // The two streams differ only in the GIOP minor version, which changes how wide strings
        // and wide chars are encoded.
        com.ibm.rmi.iiop.CDROutputStream v10 = new com.ibm.rmi.iiop.CDROutputStream(orb, (byte) 1, (byte) 0);
        com.ibm.rmi.iiop.CDROutputStream v12 = new com.ibm.rmi.iiop.CDROutputStream(orb, (byte) 1, (byte) 2);
        for (com.ibm.rmi.iiop.CDROutputStream out : new com.ibm.rmi.iiop.CDROutputStream[] { v10, v12 }) {
            out.write_wstring("ab");
            out.write_octet((byte) 1);
            out.write_wchar('c');
        }
        // GIOP 1.0: the length 3 counts chars including the two-byte null terminator (bytes 4 to
        // 9); the octet sits at 10, then one pad byte aligns the wchar to 12, for 14 bytes in
        // total.
        assertArrayEquals(new byte[] { 0, 0, 0, 3, 0, 'a', 0, 'b', 0, 0, 1, 0, 0, 'c' }, v10.toByteArray());
        // GIOP 1.2: the length 4 counts bytes and there is no terminator; the octet sits at 8, and
        // the wchar is written as a length octet 2 followed by its two bytes, with no padding, for
        // 12 bytes in total.
        assertArrayEquals(new byte[] { 0, 0, 0, 4, 0, 'a', 0, 'b', 1, 2, 0, 'c' }, v12.toByteArray());
        for (com.ibm.rmi.iiop.CDROutputStream out : new com.ibm.rmi.iiop.CDROutputStream[] { v10, v12 }) {
            com.ibm.rmi.iiop.CDRInputStream in = in(out);
            assertEquals("ab", in.read_wstring());
            assertEquals(1, in.read_octet());
            assertEquals('c', in.read_wchar());
        }
    }

    @Test
    void charCodeSetUtf8AndUnmappableLatin1() {
        CDROutputStream out = ORB.createCDROutputStream(orb, 0x05010001, 0x00010109);
        out.write_string("\u20ac1");
        byte[] b = out.toByteArray();
        assertEquals(5, b[3]);
        assertEquals("\u20ac1", ORB.createCDRInputStream(orb, b, b.length, 0x05010001, 0x00010109).read_string());
        // The default char code set cannot represent the euro sign, so writing it raises
        // DATA_CONVERSION instead of emitting a substitute byte.
        assertThrows(DATA_CONVERSION.class, () -> ORB.createCDROutputStream(orb).write_string("\u20ac"));
    }

    @Test
    void codeSetComponentRoundTripValidatesAndUnknownCodeSetIsBadParam() {
        CDROutputStream out = ORB.createCDROutputStream(orb);
        ((com.ibm.rmi.CodeSetComponentInfo) ORB.createCodeSetComponentInfo(0x05010001, 0x00010109)).write(out);
        com.ibm.rmi.CodeSetComponentInfo csi = new com.ibm.rmi.CodeSetComponentInfo();
        csi.read(out.create_input_stream());
        // The decoded component accepts this context and rejects the next one, which differs only
        // in its wchar code set (0x05010001 instead of 0x00010100).
        assertTrue(csi.validate(new com.ibm.rmi.CodeSetComponentInfo.CodeSetContext(0x00010001, 0x00010100)));
        assertFalse(csi.validate(new com.ibm.rmi.CodeSetComponentInfo.CodeSetContext(0x00010001, 0x05010001)));
        // The unknown code set 0x1234 is accepted when the stream is created; BAD_PARAM is raised
        // only once a string is written.
        assertThrows(BAD_PARAM.class, () -> ORB.createCDROutputStream(orb, 0x1234, 0x00010109).write_string("x"));
    }
}
