/*
 * Encodes CORBA data into a growing byte array in CDR: each primitive write pads to its natural
 * size, measured from the buffer start, then stores its bytes in the stream's byte order. char and
 * string data go through converters for the negotiated code sets, looked up lazily and reset by
 * setCodeSets; the layouts of wchar and wstring depend on the GIOP version. A value is written as
 * a tag, an optional code base, a repository id and then its state. Repeats of a value, id or code
 * base become indirections back to their first offset, and chunked values have their state split
 * into length-prefixed chunks closed by an end tag.
 */
package com.ibm.rmi.iiop;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.rmi.Remote;
import java.rmi.server.RMIClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;

import javax.rmi.CORBA.Util;

import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.io.ValueHandlerImpl;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Utility;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.Principal;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.DataOutputStream;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.CustomValue;
import org.omg.CORBA.portable.IDLEntity;
import org.omg.CORBA.portable.StreamableValue;
import org.omg.CORBA.portable.ValueBase;

/** CDR encoder; writes exactly what CDRInputStream reads. Alignment is relative to the start of the buffer. */
public class CDROutputStream extends com.ibm.CORBA.iiop.CDROutputStream implements DataOutputStream {

    /**
     * Shared by every stream; applies writeReplace and writes the state of plain Serializable
     * values.
     */
    private static final ValueHandlerImpl valueHandler = new ValueHandlerImpl();

    // values and ids written, by stream position; the open chunk's length slot (-1: none); chunked values open
    private IdentityHashMap valueCache;

    /**
     * Repository id to the offset of its length word, for indirections.
     */
    private HashMap repIdCache;

    /**
     * Code base to the offset of its length word, for indirections.
     */
    private HashMap codebaseCache;

    /**
     * Offset of the open chunk's length word.
     */
    private int chunkStart = -1;

    /**
     * Set when chunked state is due; the chunk opens only once a byte is actually reserved.
     */
    private boolean chunkPending;

    /**
     * Depth of nested chunked values; the end tag written is its negative.
     */
    private int chunkLevel;

    /**
     * Used when the ORB is not this package's ORB and so gives no buffer size.
     */
    protected static final int DEFAULT_BUFFER_SIZE = 1024;

    private static final byte[] EMPTY = new byte[0];

    /**
     * Bytes 0 to index-1 hold the encoded data; anything beyond is spare room.
     */
    protected byte[] buf;

    /**
     * Both the next write position and the count of bytes written.
     */
    protected int index;

    protected org.omg.CORBA.ORB orb;

    protected boolean littleEndian;

    /**
     * Char code set until setCodeSets replaces it.
     */
    protected int tcsChar = TcsToCharConverter.ISO_8859_1;

    protected int tcsWChar = TcsToCharConverter.UCS_2;

    /**
     * Cached converters; null until first needed and after each setCodeSets.
     */
    protected TcsToCharConverter tcsCConverter = null;

    protected TcsToCharConverter tcsWConverter = null;

    /**
     * GIOP 1.2 by default; only 1.0 and 1.1 change the wchar and wstring layouts.
     */
    private byte GIOPMajor = 1;

    private byte GIOPMinor = 2;

    public CDROutputStream() {
        this(null);
    }

    public CDROutputStream(org.omg.CORBA.ORB orb) {
        this(orb, false);
    }

    public CDROutputStream(org.omg.CORBA.ORB orb, boolean littleEndian) {
        // Initial capacity comes from this package's ORB when there is one, else 1024 bytes.
        this(orb, littleEndian, (orb instanceof ORB) ? ((ORB) orb).getBufferSize() : DEFAULT_BUFFER_SIZE);
    }

    public CDROutputStream(org.omg.CORBA.ORB orb, boolean littleEndian, int size) {
        this.orb = orb;
        this.littleEndian = littleEndian;
        this.buf = new byte[size];
    }

    public CDROutputStream(org.omg.CORBA.ORB orb, int tcsChar, int tcsWChar) {
        this(orb);
        this.setCodeSets(tcsChar, tcsWChar);
    }

    public CDROutputStream(org.omg.CORBA.ORB orb, byte major, byte minor) {
        this(orb);
        this.setGIOPVersion(major, minor);
    }

    public void setGIOPVersion(byte major, byte minor) {
        this.GIOPMajor = major;
        this.GIOPMinor = minor;
    }

    public byte getGIOPMajor() {
        return this.GIOPMajor;
    }

    public byte getGIOPMinor() {
        return this.GIOPMinor;
    }

    public void setCodeSets(int tcsC, int tcsW) {
        this.tcsChar = tcsC;
        this.tcsWChar = tcsW;
        // The cached converters are dropped so the next char or wchar write looks up the new sets.
        this.tcsCConverter = null;
        this.tcsWConverter = null;
    }

    /** Hook: the char transmission code set, 0 when not negotiated (IIOPOutputStream takes it from its Connection). */
    protected int getTcsC() {
        return this.tcsChar;
    }

    /** Hook: the wchar transmission code set, 0 when not negotiated. */
    protected int getTcsW() {
        return this.tcsWChar;
    }

    public int getCharCodeSet() {
        int c = this.getTcsC();
        // 0 means not negotiated, and char data then falls back to ISO-8859-1.
        return (c == 0) ? TcsToCharConverter.ISO_8859_1 : c;
    }

    public int getWCharCodeSet() {
        int w = this.getTcsW();
        // Only this package's ORB supplies a wchar default; otherwise 0 is returned and any wchar
        // write fails in getTcsWConverter.
        return (w == 0 && this.orb instanceof ORB) ? ((ORB) this.orb).getWCharDefault() : w;
    }

    private TcsToCharConverter getTcsCConverter() {
        if (this.tcsCConverter == null) {
            TcsToCharConverter c = TcsToCharConverter.getConverter(this.getCharCodeSet());
            // Strings are written as octets, so the char code set must be byte-oriented.
            if (!c.isByteOriented()) {
                throw new INTERNAL("non-byte-oriented char code set " + this.getCharCodeSet() + " specified", 1229125043, CompletionStatus.COMPLETED_NO);
            }
            this.tcsCConverter = c;
        }
        return this.tcsCConverter;
    }

    private TcsToCharConverter getTcsWConverter() {
        if (this.tcsWConverter == null) {
            int w = this.getWCharCodeSet();
            // Reached when neither negotiation nor the ORB's default gave a wchar code set.
            if (w == 0) {
                throw new BAD_PARAM("wchar transmission code set not negotiated", 1330446359, CompletionStatus.COMPLETED_NO);
            }
            TcsToCharConverter c = TcsToCharConverter.getConverter(w);
            // A wchar code set must not be byte-oriented.
            if (c.isByteOriented()) {
                throw new INTERNAL("byte-oriented wchar code set " + w + " specified", 1229125045, CompletionStatus.COMPLETED_NO);
            }
            this.tcsWConverter = c;
        }
        return this.tcsWConverter;
    }

    private boolean preGIOP12() {
        // True for GIOP 1.0 and 1.1 only.
        return this.GIOPMajor == 1 && this.GIOPMinor <= 1;
    }

    public org.omg.CORBA.ORB orb() {
        return this.orb;
    }

    public byte[] getBuffer() {
        return this.buf;
    }

    /** Position of the next byte written, relative to the start of the stream. */
    public int get_offset() {
        return this.index;
    }

    /** Pads to alignment (relative to the stream start) and makes room for n more bytes. */
    protected final void alignAndReserve(int align, int n) {
        // A pending chunk opens just before the first real byte; a zero-length reserve leaves it
        // pending.
        if (this.chunkPending && n > 0) {
            this.startChunk();
        }
        // Distance to the next multiple of align, which must be a power of two: index 5 and align
        // 4 give (4 - 1) & 3 = 3; index 8 gives 0.
        int pad = (align - (this.index & (align - 1))) & (align - 1);
        // Room is checked for padding and data together, so grow is asked at most once per write.
        if (this.index + pad + n > this.buf.length) {
            this.grow(pad + n);
        }
        while (pad-- > 0) {
            this.buf[this.index++] = 0;
        }
    }

    /** Hook: room for n more bytes is needed (a fragmenting subclass may send instead). */
    protected void grow(int n) {
        // Doubles the array, or grows it further when one write needs more; length 1024, index
        // 1020 and n 12 give 2048.
        this.buf = Arrays.copyOf(this.buf, Math.max(this.buf.length * 2, this.index + n));
    }

    private void put(long v, int n) {
        for (int i = 0; i < n; i++) {
            // Big-endian stores the highest byte first, little-endian the lowest: 0x1234 with n 2
            // gives 12 34 or 34 12.
            this.buf[this.index++] = (byte) (v >>> (8 * (this.littleEndian ? i : n - 1 - i)));
        }
    }

    public void putEndian() {
        // An encapsulation's first octet is its byte order flag: 1 for little-endian, 0 for
        // big-endian.
        this.write_boolean(this.littleEndian);
    }

    /** A new encapsulation stream in the given byte order, with this stream's ORB, code sets and GIOP version, its byte order flag written. */
    public CDROutputStream newEncapsulation(boolean littleEndian) {
        // A fresh buffer starting at offset 0, so alignment inside the encapsulation is relative
        // to its own start.
        CDROutputStream enc = new CDROutputStream(this.orb, littleEndian);
        enc.setCodeSets(this.getTcsC(), this.getTcsW());
        enc.setGIOPVersion(this.GIOPMajor, this.GIOPMinor);
        // Written last, after the code sets and GIOP version are copied, so it is the
        // encapsulation's first octet.
        enc.putEndian();
        return enc;
    }

    /** Writes an encapsulation as sequence<octet>. */
    public void writeEncapsulation(CDROutputStream enc) {
        // Byte count first, then the raw bytes, including the byte order flag at the front.
        this.write_ulong(enc.index);
        this.write_octet_array(enc.buf, 0, enc.index);
    }

    public byte[] toByteArray() {
        // Only the bytes written, not the spare room.
        return Arrays.copyOf(this.buf, this.index);
    }

    public void releaseBuffer() {
        // With an empty array and index 0, the next write grows the buffer to exactly the size it
        // needs.
        this.buf = EMPTY;
        this.index = 0;
    }

    public void writeTo(java.io.OutputStream out) throws IOException {
        out.write(this.buf, 0, this.index);
    }

    public org.omg.CORBA.portable.InputStream create_input_stream() {
        // The reader gets the bytes up to index together with this stream's byte order, code sets
        // and GIOP version.
        CDRInputStream in = new CDRInputStream(this.orb, this.buf, this.index, this.littleEndian, this.getCharCodeSet(), this.getWCharCodeSet());
        in.setGIOPVersion(this.GIOPMajor, this.GIOPMinor, false);
        return in;
    }

    public void write_boolean(boolean v) {
        this.write_octet(v ? (byte) 1 : (byte) 0);
    }

    public void write_char(char v) {
        // The char must encode to exactly one octet in the char code set; anything else is refused
        // with DATA_CONVERSION.
        byte[] b = this.getTcsCConverter().convertToByte(new char[] { v });
        if (b.length != 1) {
            throw new DATA_CONVERSION("char " + (int) v + " is not a single octet in the char code set", 1330446337, CompletionStatus.COMPLETED_NO);
        }
        this.write_octet(b[0]);
    }

    public void write_wchar(char v) {
        // Called only for its checks, so a missing or unsuitable wchar code set fails before
        // anything is written.
        this.getTcsWConverter();
        if (this.preGIOP12()) {
            // GIOP 1.0 and 1.1: the char's UTF-16 unit as an aligned 2-byte short.
            this.write_short((short) v);
        } else {
            // GIOP 1.2: an unaligned length octet of 2, then the two bytes of the unit in stream
            // byte order, 3 bytes in all.
            this.alignAndReserve(1, 3);
            this.buf[this.index++] = 2;
            this.put(v, 2);
        }
    }

    public void write_octet(byte v) {
        this.alignAndReserve(1, 1);
        this.buf[this.index++] = v;
    }

    public void write_short(short v) {
        this.alignAndReserve(2, 2);
        this.put(v, 2);
    }

    public void write_ushort(short v) {
        this.write_short(v);
    }

    public void write_long(int v) {
        this.alignAndReserve(4, 4);
        this.put(v, 4);
    }

    public void write_ulong(int v) {
        this.write_long(v);
    }

    public void write_longlong(long v) {
        this.alignAndReserve(8, 8);
        this.put(v, 8);
    }

    public void write_ulonglong(long v) {
        this.write_longlong(v);
    }

    public void write_float(float v) {
        // float and double are written as their IEEE bit patterns through the long and longlong
        // paths.
        this.write_long(Float.floatToIntBits(v));
    }

    public void write_double(double v) {
        this.write_longlong(Double.doubleToLongBits(v));
    }

    private static char[] chars(String s) {
        if (s == null) {
            // CDR has no null string, so string and wstring refuse null with BAD_PARAM.
            throw new BAD_PARAM("NULL_PARAM - null string", 1229124113, CompletionStatus.COMPLETED_MAYBE);
        }
        return s.toCharArray();
    }

    /** string: ulong length including the terminating null, the bytes in the char code set, null. */
    public void write_string(String s) {
        byte[] b = this.getTcsCConverter().convertToByte(chars(s));
        // The length counts the terminating null: "ab" in ISO-8859-1 writes 3, then 'a', 'b', 0.
        this.write_long(b.length + 1);
        this.write_octet_array(b, 0, b.length);
        this.write_octet((byte) 0);
    }

    /** wstring: GIOP 1.0/1.1 ulong char count including null, 2-byte units, null; GIOP 1.2 ulong byte length, units. */
    public void write_wstring(String s) {
        char[] c = chars(s);
        this.getTcsWConverter();
        boolean pre12 = this.preGIOP12();
        // For "ab", GIOP 1.1 writes 3, then four bytes and a 2-byte null; GIOP 1.2 writes 4, then
        // the four bytes with no terminator.
        this.write_long(pre12 ? c.length + 1 : c.length * 2);
        // One reserve covers every unit; after the 4-aligned length no padding is needed.
        this.alignAndReserve(2, c.length * 2 + (pre12 ? 2 : 0));
        for (int i = 0; i < c.length; i++) {
            this.put(c[i], 2);
        }
        if (pre12) {
            this.put(0, 2);
        }
    }

    public void write_boolean_array(boolean[] v, int off, int len) {
        for (int i = off; i < off + len; i++) {
            this.write_boolean(v[i]);
        }
    }

    public void write_char_array(char[] v, int off, int len) {
        for (int i = off; i < off + len; i++) {
            this.write_char(v[i]);
        }
    }

    public void write_wchar_array(char[] v, int off, int len) {
        for (int i = off; i < off + len; i++) {
            this.write_wchar(v[i]);
        }
    }

    public void write_octet_array(byte[] v, int off, int len) {
        // One reserve for the whole range, with no alignment, then a single copy.
        this.alignAndReserve(1, len);
        System.arraycopy(v, off, this.buf, this.index, len);
        this.index += len;
    }

    public void write_short_array(short[] v, int off, int len) {
        for (int i = off; i < off + len; i++) {
            this.write_short(v[i]);
        }
    }

    public void write_ushort_array(short[] v, int off, int len) {
        this.write_short_array(v, off, len);
    }

    public void write_long_array(int[] v, int off, int len) {
        for (int i = off; i < off + len; i++) {
            this.write_long(v[i]);
        }
    }

    public void write_ulong_array(int[] v, int off, int len) {
        this.write_long_array(v, off, len);
    }

    public void write_longlong_array(long[] v, int off, int len) {
        for (int i = off; i < off + len; i++) {
            this.write_longlong(v[i]);
        }
    }

    public void write_ulonglong_array(long[] v, int off, int len) {
        this.write_longlong_array(v, off, len);
    }

    public void write_float_array(float[] v, int off, int len) {
        for (int i = off; i < off + len; i++) {
            this.write_float(v[i]);
        }
    }

    public void write_double_array(double[] v, int off, int len) {
        for (int i = off; i < off + len; i++) {
            this.write_double(v[i]);
        }
    }

    public void write_Principal(Principal p) {
        byte[] name = p.name();
        // A Principal goes as sequence<octet>: byte count, then the bytes.
        this.write_long(name.length);
        this.write_octet_array(name, 0, name.length);
    }

    /** A nil reference is an empty type id and no profiles; otherwise the ORB's IOR for the object. */
    public void write_Object(org.omg.CORBA.Object obj) {
        if (obj == null) {
            // An empty type id is written as length 1 and a single null byte; the 0 that follows
            // is the profile count.
            this.write_string("");
            this.write_long(0);
        } else {
            ((ORB) this.orb).objectToIOR(obj).write(this);
        }
    }

    public void write_TypeCode(TypeCode tc) {
        // A fresh map on each call, so nothing is carried over between separate write_TypeCode
        // calls.
        TypeCodeImpl.writeTypeCode(this, tc, new IdentityHashMap(), 0);
    }

    public void write_any(Any any) {
        this.write_TypeCode(any.type());
        any.write_value(this);
    }

    /** The write side of CDRInputStream.readAnyOpt: an Object field as an any of a value or object reference. */
    public void writeAnyOpt(Object obj) {
        if (obj instanceof org.omg.CORBA.Object || obj instanceof Remote) {
            // References are sent with the generic Object TypeCode, whatever interface they
            // actually have.
            this.write_TypeCode(new TypeCodeImpl(TCKind._tk_objref, "IDL:omg.org/CORBA/Object:1.0", "Object"));
            this.writeReference(obj);
        } else {
            // null gets forValue(null), and write_value then writes the null tag 0.
            this.write_TypeCode(TypeCodeImpl.forValue(obj == null ? null : obj.getClass()));
            this.write_value((Serializable) obj);
        }
    }

    private void writeReference(Object obj) {
        if (obj instanceof org.omg.CORBA.Object) {
            this.write_Object((org.omg.CORBA.Object) obj);
        } else {
            Util.writeRemoteObject(this, obj);
        }
    }

    public void write_abstract_interface(Object obj) {
        boolean reference = obj instanceof org.omg.CORBA.Object || obj instanceof Remote;
        // The discriminator is true for a reference and false for a value.
        this.write_boolean(reference);
        if (reference) {
            this.writeReference(obj);
        } else {
            this.write_value((Serializable) obj);
        }
    }

    public void write_value(Serializable value) {
        this.writeValue(value, null, null);
    }

    public void write_value(Serializable value, Class clz) {
        // clz is ignored; the repository id comes from the value's own class.
        this.writeValue(value, null, null);
    }

    public void write_value(Serializable value, String repId) {
        this.writeValue(value, repId, null);
    }

    public void write_value(Serializable value, BoxedValueHelper helper) {
        this.writeValue(value, null, helper);
    }

    // RMI, custom and truncatable values and all inside them are chunked; a chunk opens on the first state byte and closes before a nested value tag.
    private void writeValue(Serializable value, String repId, BoxedValueHelper helper) {
        // A null value is just the tag 0.
        if (value == null) {
            this.write_long(0);
            return;
        }
        if (this.valueCache == null) {
            this.valueCache = new IdentityHashMap();
        }
        Serializable original = value;
        // Strings, Classes, IDL entities and values written through a helper skip writeReplace and
        // RMI chunking.
        boolean rmi = helper == null && !(value instanceof String || value instanceof Class || value instanceof IDLEntity);
        // writeReplace is applied only the first time a value is met; an original already cached
        // is written below as an indirection.
        if (rmi && !this.valueCache.containsKey(value)) {
            value = valueHandler.writeReplace(value);
            // A replacement of null is written as a null value.
            if (value == null) {
                this.write_long(0);
                return;
            }
        }
        // Looked up by identity, so two equal but distinct objects are both written in full.
        Integer at = (Integer) this.valueCache.get(value);
        if (at != null) {
            this.write_long(-1);
            // The offset is relative to this offset word: a tag at 8 and the word at 40 give -32.
            this.write_long(at.intValue() - this.get_offset());
            // The original maps to the same tag, so a later occurrence of it also skips
            // writeReplace.
            this.valueCache.put(original, at);
            return;
        }
        // Inside a chunked value every nested value is chunked too, whatever its type.
        boolean chunk = this.chunkLevel > 0;
        String codebase = null;
        String id;
        if (helper != null) {
            id = helper.get_id();
        } else if (value instanceof IDLEntity) {
            // The id is the explicit repId, else the first truncatable id, else one derived from
            // the class.
            id = (repId != null) ? repId : (value instanceof ValueBase) ? ((ValueBase) value)._truncatable_ids()[0] : RepositoryId.createForAnyType(value.getClass());
            // Custom values and values with more than one truncatable id are chunked.
            chunk |= value instanceof CustomValue || (value instanceof ValueBase && ((ValueBase) value)._truncatable_ids().length > 1);
        } else {
            id = RepositoryId.createForAnyType(value.getClass());
            chunk |= rmi;
            // A code base is written only for RMI values, and only when RMIClassLoader gives the
            // class an annotation.
            codebase = rmi ? RMIClassLoader.getClassAnnotation(value.getClass()) : null;
        }
        // The open chunk closes before the tag, so a nested value's header never lies inside its
        // parent's chunk.
        this.endChunk();
        // 0x7fffff02 marks a value with one repository id; 8 adds chunking and 1 a code base, so a
        // chunked value with a code base gives 0x7fffff0b.
        this.write_long(0x7fffff02 | (chunk ? 8 : 0) | (codebase != null ? 1 : 0));
        // The offset cached is that of the tag word just written, so indirections point at the
        // tag.
        this.valueCache.put(value, Integer.valueOf(this.get_offset() - 4));
        this.valueCache.put(original, Integer.valueOf(this.get_offset() - 4));
        if (codebase != null) {
            this.codebaseCache = this.writeCachedString(this.codebaseCache, codebase);
        }
        this.repIdCache = this.writeCachedString(this.repIdCache, id);
        // The chunk is only marked pending here; the first byte of state opens it.
        if (chunk) {
            this.chunkLevel++;
            this.chunkPending = true;
        }
        if (helper != null) {
            helper.write_value(this, value);
        } else if (value instanceof String) {
            this.write_wstring((String) value);
        } else if (value instanceof Class) {
            // A Class is written as two nested values: its code base annotation, then its
            // repository id.
            this.write_value(RMIClassLoader.getClassAnnotation((Class) value));
            this.write_value(RepositoryId.createForAnyType((Class) value));
        } else if (value instanceof StreamableValue) {
            ((StreamableValue) value)._write(this);
        } else if (value instanceof CustomValue) {
            ((CustomValue) value).marshal(this);
        } else if (value instanceof ValueBase) {
            Utility.getHelper(value.getClass(), null, id).write_value(this, value);
        } else if (value instanceof IDLEntity) {
            this.writeBoxedIDLEntity(value);
        } else {
            valueHandler.writeValue(this, value);
        }
        // Closes the last chunk of state before the end tag, so the tag stays outside every chunk.
        if (chunk) {
            this.endChunk();
            // The end tag is minus the depth: -1 for an outermost chunked value, -2 for one nested
            // inside it.
            this.write_long(-this.chunkLevel);
            this.chunkLevel--;
            // When the enclosing value is also chunked, its remaining state goes into a new chunk.
            this.chunkPending = this.chunkLevel > 0;
        }
    }

    private void writeBoxedIDLEntity(Serializable value) {
        Class clz = value.getClass();
        try {
            // The helper class is the entity's class name with Helper appended, and its static
            // write(OutputStream, type) is called reflectively.
            Class helper = Utility.loadClassForClass(clz.getName() + "Helper", null, clz.getClassLoader(), clz, clz.getClassLoader());
            helper.getMethod("write", org.omg.CORBA.portable.OutputStream.class, clz).invoke(null, this, value);
        } catch (ReflectiveOperationException e) {
            // Any reflective failure becomes MARSHAL, with the original exception kept as its
            // cause.
            MARSHAL m = new MARSHAL("cannot write boxed IDL entity " + clz.getName() + ": " + e, 1229125797, CompletionStatus.COMPLETED_MAYBE);
            m.initCause(e);
            throw m;
        }
    }

    /** A repository id or code base URL as an ISO-8859-1 string, or an indirection to where it was written before. */
    private HashMap writeCachedString(HashMap cache, String s) {
        if (cache == null) {
            cache = new HashMap();
        }
        Integer at = (Integer) cache.get(s);
        // A repeat is written like a value indirection: -1, then the offset back to the earlier
        // length word.
        if (at != null) {
            this.write_long(-1);
            this.write_long(at.intValue() - this.get_offset());
        } else {
            // Ids and code bases are written in ISO-8859-1, whatever the char code set.
            byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
            this.write_long(b.length + 1);
            // Recorded right after the length is written, so the offset is that of the length word
            // itself.
            cache.put(s, Integer.valueOf(this.get_offset() - 4));
            this.write_octet_array(b, 0, b.length);
            this.write_octet((byte) 0);
        }
        return cache;
    }

    /** True while a value chunk is open: its length slot is patched when it ends. */
    protected boolean inChunk() {
        // chunkStart is -1 whenever no chunk is open.
        return this.chunkStart >= 0;
    }

    private void startChunk() {
        // Cleared before write_long, which would otherwise open another chunk through
        // alignAndReserve.
        this.chunkPending = false;
        this.write_long(0);
        // The slot written as 0 above is later patched by endChunk.
        this.chunkStart = this.index - 4;
    }

    /** Closes the open chunk, patching its length. */
    private void endChunk() {
        this.chunkPending = false;
        // With no chunk open, only the pending flag is cleared.
        if (this.chunkStart >= 0) {
            int end = this.index;
            // Rewinds to the length slot, writes the bytes after it, then jumps back: a slot at
            // 100 and an end at 140 give 36.
            this.index = this.chunkStart;
            this.chunkStart = -1;
            this.write_long(end - this.index - 4);
            this.index = end;
        }
    }

    public void write_Abstract(Object obj) {
        this.write_abstract_interface(obj);
    }

    public void write_Value(Serializable value) {
        this.write_value(value);
    }

    public void write_any_array(Any[] seq, int offset, int length) {
        for (int i = offset; i < offset + length; i++) {
            this.write_any(seq[i]);
        }
    }

    public String[] _truncatable_ids() {
        // The single truncatable id reported for the DataOutputStream value type.
        return new String[] { "IDL:omg.org/CORBA/DataOutputStream:1.0" };
    }
}
