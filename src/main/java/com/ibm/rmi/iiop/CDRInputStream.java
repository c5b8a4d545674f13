/*
 * Decodes CDR data from a byte buffer: aligned primitives in either byte order, strings and
 * wstrings through negotiated code sets, IORs turned into stubs, and valuetypes with chunking,
 * nesting and indirection. Every read passes through alignAndCheck, which pads, opens the next
 * chunk when one ends, and reports how many units are available. Valuetype reads share state: the
 * current value's tag position, the chunking flag, the negative nesting counter end_flag, and
 * caches from stream positions to values, repository ids and codebases. fast_read_value finishes
 * simple values itself and returns PENDING_READ for the rest, which read_value hands to a pooled
 * value handler.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.org.omg.CORBA._ObjectStub;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.rmi.IOR;
import com.ibm.rmi.Profile;
import com.ibm.rmi.SubcontractRegistry;
import com.ibm.rmi.corba.PrincipalImpl;
import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.io.FastIndirectionException;
import com.ibm.rmi.io.ValueHandlerImpl;
import com.ibm.rmi.io.ValueHandlerPool;
import com.ibm.rmi.util.CacheTable;
import com.ibm.rmi.util.ClassInfo;
import com.ibm.rmi.util.PartnerVersion;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Utility;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Stack;

import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.Any;
import org.omg.CORBA.AnySeqHolder;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.BooleanSeqHolder;
import org.omg.CORBA.CharSeqHolder;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DataInputStream;
import org.omg.CORBA.DoubleSeqHolder;
import org.omg.CORBA.FloatSeqHolder;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LongLongSeqHolder;
import org.omg.CORBA.LongSeqHolder;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NO_MEMORY;
import org.omg.CORBA.OctetSeqHolder;
import org.omg.CORBA.Principal;
import org.omg.CORBA.ShortSeqHolder;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.ULongLongSeqHolder;
import org.omg.CORBA.ULongSeqHolder;
import org.omg.CORBA.UShortSeqHolder;
import org.omg.CORBA.WCharSeqHolder;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.CustomValue;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.StreamableValue;
import org.omg.CORBA.portable.ValueFactory;
import org.omg.CORBA.portable.ValueInputStream;
import org.omg.stub.java.rmi._Remote_Stub;

/**
 * Implements the CORBA input operations together with DataInputStream and ValueInputStream, and
 * reports the partner ORB version that selects the old SUID and nesting-depth rules.
 */
public class CDRInputStream extends com.ibm.CORBA.iiop.CDRInputStream implements DataInputStream, ValueInputStream, PartnerVersion {

    static final String thisClassName = "com.ibm.rmi.iiop.CDRInputStream";

    private static final String kReadMethod = "read";

    /**
     * Marks that no chunk is open. A long read where a chunk length is expected counts as one only
     * when it is positive and below this value, and skipToEndOfValue treats longs at or above it
     * as value tags.
     */
    private static final int maxBlockLength = 2147483392;

    /**
     * index is the next byte in buf and start is where this stream's data begins, with alignment
     * measured from start. size is the end index of valid data, and offset is added so get_offset
     * reports positions in the whole message.
     */
    protected int index;

    protected int start;

    protected int size;

    protected int offset;

    protected byte[] buf;

    protected org.omg.CORBA.ORB orb;

    protected boolean littleEndian;

    /**
     * -1 means not yet resolved; getTcsC and getTcsW then fill it from the connection or from a
     * default.
     */
    protected int tcsChar = -1;

    protected int tcsWChar = -1;

    /**
     * Built on first use from the code sets and cleared by setCodeSets, so a changed code set
     * takes effect on the next read.
     */
    protected TcsToCharConverter tcsCConverter = null;

    protected TcsToCharConverter tcsWConverter = null;

    private static final class PendingReadMarker implements Serializable {
    }

    /**
     * Returned by the fast_read_value methods when the value still needs the value handler;
     * callers compare against it by identity.
     */
    public static final Serializable PENDING_READ = new PendingReadMarker();

    /**
     * Maps a value's tag position to the value read there, so an indirection pointing back at that
     * position returns the same object.
     */
    private Hashtable valueCache = null;

    /**
     * Shared by all streams. Maps a target interface to a chain of ClassInfo entries, one per
     * codebase, repository id and class loader combination seen, each holding the stub class that
     * was created for it.
     */
    private static Hashtable interfaceToStubCache = new Hashtable();

    /**
     * Holds repository ids whose stub class failed to load; loadStub skips the load attempt for
     * them and goes straight to a generic stub.
     */
    private static Set missStubCache = Collections.synchronizedSet(new HashSet());

    /**
     * Holds TypeCodes keyed by stream position; the sub-stream constructor shares this map rather
     * than copying it.
     */
    private Hashtable typeMap = null;

    /**
     * Holds repository id and codebase strings against the position of their length field, and is
     * used to resolve -1 indirections.
     */
    private CacheTable repositoryIdCache = null;

    private CacheTable codebaseCache = null;

    /**
     * Absolute index in buf where the current chunk ends, or maxBlockLength when no chunk is open.
     */
    protected long blockLength = maxBlockLength;

    /**
     * Nesting counter for values. It is decremented on entering a value and incremented by
     * readEndTag, so it is 0 at top level and negative inside values; end tags read from the
     * stream are compared with it.
     */
    private int end_flag = 0;

    /**
     * Stream position of the tag of the value being read, which is the key the value is cached
     * under.
     */
    private int valueIndirection = 0;

    /**
     * Stream position of the length field of the last id or codebase string read with indirection
     * allowed; used as its cache key.
     */
    private int stringIndirection = 0;

    /**
     * Says whether the value being read uses chunked encoding; prevIsChunked keeps the enclosing
     * value's setting so read_value can restore it.
     */
    private boolean isChunked = false;

    private boolean prevIsChunked = false;

    /**
     * Set by start_value on a null custom value, so every following read fails in alignAndCheck
     * until end_value clears it.
     */
    private boolean customStreamEnd = false;

    /**
     * Holds end_flag at the start of the innermost custom value, or 0 outside one; outer levels
     * are kept on customStreamStack.
     */
    private int customStreamLevel = 0;

    private Stack customStreamStack = null;

    /**
     * Tri-state cache for getOldSUID: -1 means not computed, 1 means true and 0 means false.
     */
    private int oldSUID = -1;

    /**
     * Set only while read_value is reading a value, so nested read_value calls reuse it instead of
     * taking another handler from the pool.
     */
    private ValueHandlerImpl valueHandler = null;

    private Connection conn = null;

    /**
     * GIOP 1.2 rules apply until setGIOPVersion is called.
     */
    private byte GIOPMajor = 1;

    private byte GIOPMinor = 2;

    /**
     * True for GIOP 1.0 and 1.1, where wchar and wstring use the older fixed-width layout.
     */
    private boolean preGIOP12_CDR = false;

    protected boolean fragmentable = false;

    /**
     * peek_string stores its string here, and the next readStringOrIndirection call returns it
     * without reading the stream again.
     */
    private boolean peeked = false;

    private String peekedString;

    private CodeBase runTimeCodeBase = null;

    private String repositoryIDString = null;

    private Class valueClass = null;

    /**
     * Loader used when resolving stub and value classes; null unless setClassLoader was called.
     */
    private ClassLoader streamClassLoader = null;

    private short partnerMajor;

    private short partnerMinor;

    private short partnerExtended;

    private static final Class[] delegateArgTypes = { Delegate.class };

    private static final Class[] argTypes = { org.omg.CORBA.portable.InputStream.class };

    private static String _id = "IDL:omg.org/CORBA/DataInputStream:1.0";

    private static String[] _ids = { CDRInputStream._id };

    /**
     * useOldNestingDepths computes its answer once from the partner version; this flag records
     * that the answer is ready.
     */
    protected boolean haveCheckedOldNestingDepths;

    protected boolean useOldNestingDepths;

    /**
     * The copy takes position, buffer, ORB, connection, GIOP version and code sets, while its
     * caches, type map and value state start empty.
     */
    public com.ibm.CORBA.iiop.CDRInputStream dup() {
        return new CDRInputStream(this);
    }

    public CDRInputStream() {
    }

    public CDRInputStream(org.omg.CORBA.ORB orb, byte[] src, int size) {
        this(orb, src, size, false);
    }

    public CDRInputStream(org.omg.CORBA.ORB orb, byte[] src, int size, Connection conn) {
        this(orb, src, size, false);
        this.conn = conn;
    }

    /**
     * Reading starts at index 0 with offset 0, and the given array is used directly as the buffer.
     */
    public CDRInputStream(org.omg.CORBA.ORB orb, byte[] src, int size, boolean littleEndian) {
        super();
        this.orb = orb;
        this.littleEndian = littleEndian;
        this.size = size;
        this.buf = src;
        this.index = (this.offset = 0);
    }

    public CDRInputStream(org.omg.CORBA.ORB orb, byte[] src, int size, int tcsC, int tcsW) {
        this(orb, src, size, false, tcsC, tcsW);
    }

    public CDRInputStream(org.omg.CORBA.ORB orb, byte[] src, int size, boolean littleEndian, int tcsC, int tcsW) {
        this(orb, src, size, littleEndian);
        setCodeSets(tcsC, tcsW);
    }

    /**
     * Shares src's buffer and position, so both streams then read the same bytes with separate
     * positions.
     */
    public CDRInputStream(CDRInputStream src) {
        super();
        this.littleEndian = src.littleEndian;
        this.index = src.index;
        this.size = src.size;
        this.buf = src.buf;
        this.orb = src.orb;
        this.conn = src.conn;
        this.offset = src.offset;
        this.start = src.start;
        setGIOPVersion(src.GIOPMajor, src.GIOPMinor, src.fragmentable);
        setCodeSets(src.tcsChar, src.tcsWChar);
    }

    /**
     * Creates a stream over the next size bytes of src and moves src past them; this(...) receives
     * src.mark() + size, the end of that range within the shared buffer. Example: src at index 20
     * of 100 bytes with size 30 gives a stream over indexes 20 to 50, and src continues at 50.
     */
    public CDRInputStream(CDRInputStream src, int size) {
        this(src.getORB(), src.buf, src.mark() + size);
        this.littleEndian = src.littleEndian;
        if (src.index + size <= src.size) {
            this.start = src.index;
            this.index = this.start;
            this.offset = src.get_offset();
            src.setOffset(src.mark() + size);
        } else {
            this.buf = new byte[size];
            src.read_octet_array(this.buf, 0, size);
            this.start = 0;
            this.index = 0;
            this.size = size;
            this.offset = src.get_offset() - size;
        }
        // The type map is shared, so TypeCode positions recorded through either stream are visible
        // through both.
        this.typeMap = src.getTypeMap();
        setGIOPVersion(src.GIOPMajor, src.GIOPMinor, src.fragmentable);
    }

    public void setGIOPVersion(byte major, byte minor, boolean fragmentable) {
        this.GIOPMajor = major;
        this.GIOPMinor = minor;
        // GIOP 1.0 and 1.1 turn fragmentation off whatever is passed in; from 1.2 on the caller's
        // flag is used.
        if (major == 1 && minor <= 1) {
            this.preGIOP12_CDR = true;
            this.fragmentable = false;
        } else {
            this.preGIOP12_CDR = false;
            this.fragmentable = fragmentable;
        }
    }

    public byte getGIOPMajor() {
        return this.GIOPMajor;
    }

    public byte getGIOPMinor() {
        return this.GIOPMinor;
    }

    public void setPartnerVersion(short major, short minor) {
        this.partnerMajor = major;
        this.partnerMinor = minor;
    }

    /**
     * A partner version not yet known is taken from the connection on first use and kept; without
     * a connection the stored value is returned unchanged.
     */
    public short getPartnerMajor() {
        if (PartnerVersionUtil.noMajorVersion(this.partnerMajor)) {
            PartnerVersion conn = this.getConnection();
            if (conn != null) {
                this.partnerMajor = conn.getPartnerMajor();
            }
        }
        return this.partnerMajor;
    }

    public short getPartnerMinor() {
        if (PartnerVersionUtil.noMinorVersion(this.partnerMinor)) {
            PartnerVersion conn = this.getConnection();
            if (conn != null) {
                this.partnerMinor = conn.getPartnerMinor();
            }
        }
        return this.partnerMinor;
    }

    public void setPartnerExtended(short extended) {
        this.partnerExtended = extended;
    }

    /**
     * Zero counts as unset here and triggers the same lookup from the connection.
     */
    public short getPartnerExtended() {
        if (partnerExtended == 0) {
            PartnerVersion conn = this.getConnection();
            if (conn != null) {
                this.partnerExtended = conn.getPartnerExtended();
            }
        }
        return partnerExtended;
    }

    /**
     * Clearing the converters makes the next char or wchar read build a converter for the new code
     * sets.
     */
    public void setCodeSets(int tcsC, int tcsW) {
        this.tcsChar = tcsC;
        this.tcsWChar = tcsW;
        this.tcsCConverter = null;
        this.tcsWConverter = null;
    }

    public void setClassLoader(ClassLoader classLoader) {
        this.streamClassLoader = classLoader;
    }

    public ClassLoader getClassLoader() {
        return this.streamClassLoader;
    }

    public int getCharCodeSet() {
        return this.tcsChar;
    }

    public int getWCharCodeSet() {
        return this.tcsWChar;
    }

    public org.omg.CORBA.ORB getORB() {
        return this.orb;
    }

    protected IOR getIOR() {
        return new IOR((com.ibm.rmi.ORB) this.orb);
    }

    public void addTypeAtPosition(TypeCodeImpl type, int pos) {
        if (this.typeMap == null) {
            this.typeMap = new Hashtable(16);
        }
        this.typeMap.put(new Integer(pos), type);
    }

    public TypeCodeImpl getTypeAtPosition(int pos) {
        if (this.typeMap == null) {
            return null;
        }
        return (TypeCodeImpl) this.typeMap.get(new Integer(pos));
    }

    private Hashtable getTypeMap() {
        if (this.typeMap == null) {
            this.typeMap = new Hashtable(16);
        }
        return this.typeMap;
    }

    /**
     * True only when both streams use the very same array object.
     */
    public boolean wasCreatedFrom(CDROutputStream src) {
        if ((src != null) && (src.getBuffer() == this.buf)) {
            return true;
        }
        return false;
    }

    /**
     * Alignment and unit size are the same for primitive reads, so length defaults to alignment.
     */
    public final int alignAndCheck(int alignment, int numBytes) {
        return this.alignAndCheck(alignment, numBytes, alignment);
    }

    /**
     * Pads index to the alignment, enforces chunk and buffer limits, and returns how many whole
     * units of length bytes can be read now, at most numBytes / length. Example: alignAndCheck(2,
     * 10) with 7 bytes left returns (7 - 7 % 2) / 2 = 3.
     */
    final int alignAndCheck(int alignment, int numBytes, int length) {
        if (this.customStreamEnd) {
            throw new MARSHAL("No more custom marshaled data", 1330446344, CompletionStatus.COMPLETED_MAYBE);
        }

        int requestedNumBytes = numBytes;
        // Taken before the chunk check below, so it tells whether a chunk was open on entry.
        boolean inABlock = this.blockLength < maxBlockLength;

        // The current chunk ended exactly here, so the next chunk header is read before padding.
        // blockLength is reset first so that the read inside start_block does not come back into
        // this branch.
        if (this.blockLength == this.index) {
            this.blockLength = maxBlockLength;
            this.start_block();
        }

        if (alignment > 1) {
            // Alignment counts from start, not from the array's first byte. Example: index - start
            // = 5 with alignment 4 gives remainder 1, so index advances 3 to the next multiple of
            // 4.
            int remainder = (this.index - this.start) & (alignment - 1);
            if (remainder != 0) {
                this.index += (alignment - remainder);
            }
        }

        // A zero-size request only pads and reports 0 units.
        if (numBytes == 0) {
            return 0;
        }

        // Inside a custom value a read must stay within the open chunk. If the chunk open on entry
        // has ended and no new chunk follows, the read fails unless the nesting depth is deeper
        // than the custom value's level.
        if (this.customStreamLevel != 0) {
            if (this.blockLength < maxBlockLength) {
                if (this.index + length > this.blockLength) {
                    throw new MARSHAL("Not enough custom marshaled data in chunk", 1330446344, CompletionStatus.COMPLETED_MAYBE);
                }
            } else if (inABlock && (this.customStreamLevel <= this.end_flag)) {
                throw new MARSHAL("Not enough custom marshaled data in enclosure", 1330446344, CompletionStatus.COMPLETED_MAYBE);
            }
        }

        if (this.index + length > this.size) {
            // When fragmentable, getNextBuffer moves to further data, and in this class it throws.
            // Otherwise grow is called, which in this class also throws.
            if (this.fragmentable) {
                int prevIndex = this.index;
                this.getNextBuffer();
                if (this.blockLength != maxBlockLength) {
                    // blockLength is an absolute index, so it is rebased on the new index while
                    // keeping the bytes still left in the chunk. Example: chunk end 100, old index
                    // 90 and new index 12 leave 10 bytes, so blockLength becomes 22.
                    this.blockLength = ((this.blockLength - prevIndex) + this.index);
                }
            } else {
                this.grow(alignment, numBytes);
            }
        }

        // When fewer than numBytes remain, only what is left counts, and the division then drops
        // any partial unit.
        if (this.index + numBytes > this.size) {
            requestedNumBytes = (this.size - this.index);
        }

        return (requestedNumBytes - (requestedNumBytes % length)) / length;
    }

    public void getNextBuffer() {
        throw new MARSHAL("InputStream fragmentation error", 1229125819, CompletionStatus.COMPLETED_NO);
    }

    protected void grow(int align, int n) {
        throw new MARSHAL("Read beyond end of input stream", 1229125858, CompletionStatus.COMPLETED_NO);
    }

    public void setOffset(int pos) {
        this.index = pos;
    }

    /**
     * The byte order flag is one octet read as a boolean; a nonzero value selects little-endian
     * for all later reads.
     */
    public final void consumeEndian() {
        this.littleEndian = this.read_boolean();
    }

    public final double read_longdouble() {
        throw new NO_IMPLEMENT("long double not implemented (2) - no such type in java", 1229124491, CompletionStatus.COMPLETED_MAYBE);
    }

    public final boolean read_boolean() {
        return (this.read_octet() != 0);
    }

    /**
     * Reads one byte and decodes it with the char converter, which getTcsCConverter requires to be
     * byte-oriented.
     */
    public final char read_char() {
        this.alignAndCheck(1, 1);
        byte[] c = { this.buf[this.index++] };
        return this.getTcsCConverter().convertFromByte(c)[0];
    }

    public final char read_wchar() {
        TcsToCharConverter tcs = this.getTcsWConverter();
        byte size;
        // Before GIOP 1.2 a wchar is two bytes aligned to 2. From 1.2 on it is an octet length
        // followed by that many bytes, with no alignment.
        if (this.preGIOP12_CDR) {
            size = 2;
            this.alignAndCheck(2, 2);
        } else {
            size = this.read_octet();
        }

        // The length is checked against the converter's maximum before it sizes the char array.
        if (size > tcs.getMaxBytesPerChar()) {
            throw new MARSHAL("wchar length " + size + " exceeds expected max " + tcs.getMaxBytesPerChar() + " octets per char",
                    1229125824,
                    CompletionStatus.COMPLETED_NO);
        }

        // Each char takes two bytes, and with littleEndian the first byte is the low one. Example:
        // bytes 0x41 0x00 give 0x0041 in little-endian order and 0x4100 otherwise.
        char[] c = new char[size / 2];

        for (int i = 0; i < c.length; i++) {
            int b0 = this.read_octet() & 255;
            int b1 = this.read_octet() & 255;

            if (this.littleEndian) {
                c[i] = (char) ((b1 << 8) | b0);
            } else {
                c[i] = (char) ((b0 << 8) | b1);
            }
        }

        return tcs.convertFromChar(c, this.littleEndian)[0];
    }

    public final byte read_octet() {
        this.alignAndCheck(1, 1);
        byte b = this.buf[this.index++];
        // This byte may finish the current chunk, so the next chunk header is read now and the
        // position after the call lies past it.
        if (this.blockLength == this.index) {
            this.blockLength = maxBlockLength;
            this.start_block();
        }

        return b;
    }

    public final short read_short() {
        int i0, i1;
        this.alignAndCheck(2, 2);

        // Each byte is masked after shifting so its sign extension cannot set other bits. Example:
        // bytes 0x34 0x12 read little-endian give 0x1234.
        if (this.littleEndian) {
            i0 = ((this.buf[this.index++] << 0) & 255);
            i1 = ((this.buf[this.index++] << 8) & 65280);
        } else {
            i1 = ((this.buf[this.index++] << 8) & 65280);
            i0 = ((this.buf[this.index++] << 0) & 255);
        }

        return (short) (i1 | i0);
    }

    public final short read_ushort() {
        return this.read_short();
    }

    public final int read_long() {
        int b0, b1, b2, b3;
        this.alignAndCheck(4, 4);
        if (this.littleEndian) {
            b0 = (this.buf[this.index++] & 255);
            b1 = (this.buf[this.index++] & 255);
            b2 = (this.buf[this.index++] & 255);
            b3 = (this.buf[this.index++] & 255);
        } else {
            b3 = (this.buf[this.index++] & 255);
            b2 = (this.buf[this.index++] & 255);
            b1 = (this.buf[this.index++] & 255);
            b0 = (this.buf[this.index++] & 255);
        }

        return b3 << 24 | b2 << 16 | b1 << 8 | b0;
    }

    public final int read_ulong() {
        return this.read_long();
    }

    public final long read_longlong() {
        long hi, lo;
        // Pads to 8 first, so the two read_long calls are already 4-aligned and add no padding.
        // The low word is masked to 32 bits so that its sign does not spread into the high word.
        this.alignAndCheck(8, 8);

        if (this.littleEndian) {
            lo = ((long) this.read_long()) & 0xFFFFFFFFL;
            hi = ((long) this.read_long()) << 32;
        } else {
            hi = ((long) this.read_long()) << 32;
            lo = ((long) this.read_long()) & 0xFFFFFFFFL;
        }
        return hi | lo;
    }

    public final long read_ulonglong() {
        return this.read_longlong();
    }

    /**
     * Reinterprets the 32-bit pattern as an IEEE 754 float; read_double does the same with the
     * 64-bit pattern.
     */
    public final float read_float() {
        return Float.intBitsToFloat(this.read_long());
    }

    public final double read_double() {
        return Double.longBitsToDouble(this.read_longlong());
    }

    /**
     * Reads a repository id, returning null on length -1 so the caller reads the indirection
     * offset that follows. The length counts the trailing null byte, so "IDL:A:1.0" is sent as 10,
     * then 9 bytes and the null. These ids are decoded as ISO-8859-1 whatever char code set was
     * negotiated.
     */
    protected final String readRepIdOrIndirection() {
        int len = this.read_long();
        if (len == -1) {
            return null;
        }

        // Records where the length field began, so the caller can cache the id under that
        // position.
        this.stringIndirection = this.get_offset() - 4;

        if (len == 0) {
            return "";
        }

        byte[] bytes = this.readOctets(len - 1);

        this.read_octet(); // null byte

        TcsToCharConverter c = TcsToCharConverter.getConverter(TcsToCharConverter.ISO_8859_1);
        return new String(c.convertFromByte(bytes));
    }

    /**
     * Reads a string with the negotiated char code set. With indirection allowed, -1 returns null
     * and the start position is recorded as in readRepIdOrIndirection. Without it, -1 is taken as
     * a length and reaches readOctets as -2, which throws.
     */
    protected final String readStringOrIndirection(boolean allowIndirection) {
        int len;
        // A string fetched by peek_string is handed back once, without touching the stream.
        if (this.peeked) {
            this.peeked = false;
            return this.peekedString;
        } else
            len = this.read_long();
        if (allowIndirection) {
            if (len == -1) {
                return null;
            }
            this.stringIndirection = this.get_offset() - 4;
        }

        if (len == 0) {
            return "";
        }

        byte[] bytes = this.readOctets(len - 1);

        this.read_octet(); // null byte

        TcsToCharConverter c = this.getTcsCConverter();

        return new String(c.convertFromByte(bytes));
    }

    /**
     * Reads len bytes that may span several buffers. The array starts no larger than what remains
     * in the current buffer and then at least doubles, capped at len, as data arrives. Example:
     * len 1000 with 100 bytes left starts at 100; if the next buffer supplies 300 more, it grows
     * to max(400, 200) = 400.
     */
    private byte[] readOctets(int len) {
        if (len < 0) {
            throw new MARSHAL("Invalid octet sequence length " + len);
        }
        byte[] bytes = new byte[Math.min(len, Math.max(this.size - this.index, 0))];
        int read = 0;
        while (read < len) {
            // alignAndCheck may move to the next buffer, and it returns how many bytes can be
            // copied from the buffer now in use.
            int ready = this.alignAndCheck(1, len - read);
            if (read + ready > bytes.length) {
                byte[] grown = new byte[Math.min(len, Math.max(read + ready, bytes.length * 2))];
                System.arraycopy(bytes, 0, grown, 0, read);
                bytes = grown;
            }
            System.arraycopy(this.buf, this.index, bytes, read, ready);
            this.index += ready;
            read += ready;
        }
        return bytes;
    }

    public final String read_string() {
        return this.readStringOrIndirection(false);
    }

    public final String peek_string() {
        this.peekedString = this.readStringOrIndirection(false);
        this.peeked = true;
        return this.peekedString;
    }

    /**
     * Before GIOP 1.2 the length counts 2-byte chars including a terminating null char, which is
     * removed from len here and consumed after the loop. From 1.2 on it is a byte length with no
     * terminator, halved to a char count. Example: a GIOP 1.2 length of 6 gives 3 chars.
     */
    public final String read_wstring() {
        int len;
        if (this.preGIOP12_CDR) {
            len = this.read_long();

            if (len == 0) {
                return "";
            }

            len -= 1;
        } else {
            int byteLen = this.read_long();

            if (byteLen == 0) {
                return "";
            }

            len = byteLen / 2;
        }

        // Bounding len by Integer.MAX_VALUE / 2 keeps the byte count (len - i) * 2 from
        // overflowing.
        if ((len < 0) || (len > Integer.MAX_VALUE / 2)) {
            throw new MARSHAL("Invalid wstring length " + len);
        }

        // As in readOctets, the array starts at the chars present in this buffer and grows only as
        // data arrives.
        char[] chars = new char[Math.min(len, Math.max((this.size - this.index) / 2, 0))];
        int i = 0;

        while (i < len) {
            // Holds the number of whole 2-byte chars that alignAndCheck reports available, and the
            // loops below consume two bytes per unit.
            int byteLen = this.alignAndCheck(2, (len - i) * 2);

            if (i + byteLen > chars.length) {
                char[] grown = new char[Math.min(len, Math.max(i + byteLen, chars.length * 2))];
                System.arraycopy(chars, 0, grown, 0, i);
                chars = grown;
            }

            if (this.littleEndian) {
                for (int j = 0; j < byteLen; j++) {
                    int b0 = this.buf[this.index++] & 0xFF;
                    int b1 = this.buf[this.index++] & 0xFF;
                    chars[i++] = (char) ((b1 << 8) + (b0 << 0));
                }
            } else {
                for (int j = 0; j < byteLen; j++) {
                    int b0 = this.buf[this.index++] & 0xFF;
                    int b1 = this.buf[this.index++] & 0xFF;
                    chars[i++] = (char) ((b0 << 8) + (b1 << 0));
                }
            }
        }

        if (this.preGIOP12_CDR) {
            this.read_short(); // null
        }

        TcsToCharConverter c = this.getTcsWConverter();

        return new String(c.convertFromChar(chars, this.littleEndian));

    }

    /**
     * Copies length bytes into buffer from offset on. Each pass takes as many bytes as
     * alignAndCheck reports available, so the data may span buffers.
     */
    public final void read_octet_array(byte[] buffer, int offset, int length) {
        if (buffer == null) {
            throw new BAD_PARAM("NULL_PARAM (17) - Null encountered reading octet array", 1229124113, CompletionStatus.COMPLETED_NO);
        }

        int read = offset;
        while (read < length + offset) {
            int ready = this.alignAndCheck(1, length + offset - read);
            System.arraycopy(this.buf, this.index, buffer, read, ready);
            this.index += ready;
            read += ready;
        }
    }

    /**
     * A long byte count followed by that many octets forms the principal's name.
     */
    public Principal read_Principal() {
        int len = this.read_long();
        byte[] b = this.readOctets(len);
        Principal p = new PrincipalImpl();
        p.name(b);
        return p;
    }

    public TypeCode read_TypeCode() {
        return TypeCodeImpl.readTypeCode(this, null);
    }

    /**
     * The TypeCode is read first, and it then directs how the Any reads its value from this
     * stream.
     */
    public Any read_any() {
        Any a = this.orb.create_any();
        a.read_value(this, TypeCodeImpl.readTypeCode(this, null));
        return a;
    }

    /**
     * Reads an any whose TypeCode must be a value, value box, object reference or abstract
     * interface, and returns the contained object without an Any wrapper. Value types use the fast
     * path, so the result can be PENDING_READ.
     */
    public Object fast_readAnyOpt() {
        TypeCodeImpl ptc = TypeCodeImpl.readTypeCode(this, null);
        int kind = ptc.kind().value();
        if (kind == TCKind._tk_value) {
            return this.fast_read_value();
        } else if (kind == TCKind._tk_value_box) {
            return this.fast_read_value();
        } else if (kind == TCKind._tk_objref) {
            return this.read_Object();
        } else if (kind == TCKind._tk_abstract_interface) {
            return this.fast_read_abstract_interface();
        } else {
            throw new MARSHAL("Unexpected type in any", 1229125810, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Uses the same dispatch as fast_readAnyOpt, but value types go through read_value and
     * abstract interfaces through read_abstract_interface, so values are read completely.
     */
    public Object readAnyOpt() {
        TypeCodeImpl ptc = TypeCodeImpl.readTypeCode(this, null);
        int kind = ptc.kind().value();
        if (kind == TCKind._tk_value) {
            return this.read_value();
        } else if (kind == TCKind._tk_value_box) {
            return this.read_value();
        } else if (kind == TCKind._tk_objref) {
            return this.read_Object();
        } else if (kind == TCKind._tk_abstract_interface) {
            return this.read_abstract_interface();
        } else {
            throw new MARSHAL("Unexpected type " + kind + " in any", 1229125804, CompletionStatus.COMPLETED_NO);
        }
    }

    public org.omg.CORBA.Object read_Object() {
        return this.read_Object(null);
    }

    /**
     * Reads an IOR and turns it into a stub. Interfaces that are not ObjectImpl subclasses go
     * through interfaceToStubCache and the result is narrowed to clz; otherwise clz itself is
     * passed as the stub class.
     */
    public org.omg.CORBA.Object read_Object(Class clz) {

        IOR ior = this.getIOR();
        ior.read(this);
        // For a target interface that is not an ObjectImpl, the stub class is
        // looked up in a per-interface cache and the result narrowed.
        if ((clz != null) && !ObjectImpl.class.isAssignableFrom(clz)) {

            org.omg.CORBA.Object newObj = null;
            boolean first = true;
            boolean same = false;

            String codebase = ior.getCodebase();
            String repId = ior.getTypeId();
            ClassInfo ci = (ClassInfo) CDRInputStream.interfaceToStubCache.get(clz);
            if (ci != null) {
                first = false;
                // Walks the chain for this interface looking for an entry with the same codebase,
                // repository id and class loader; ci ends on the match or on the last entry.
                while (!(same = ci.matches(null, codebase, repId, this.streamClassLoader))) {
                    if (ci.next() == null) {
                        break;
                    } else {
                        ci = ci.next();
                    }
                }
            }

            if (same) {
                newObj = this.newObjRef(ior, ci.getActualClass(), clz);
            } else {
                // Without a match, the stub class is found from the IOR, and the class of the new
                // stub is recorded as the chain's head the first time or appended after the last
                // entry.
                newObj = this.newObjRef(ior, null, clz);
                // if newObj is null then nil is being passed and remains the
                // case
                if (newObj != null) {
                    ClassInfo newInfo = new ClassInfo(newObj.getClass(), null, codebase, repId, this.streamClassLoader);
                    if (first) {
                        CDRInputStream.interfaceToStubCache.put(clz, newInfo);
                    } else {
                        ci.next(newInfo);
                    }
                }
            }

            return (org.omg.CORBA.Object) PortableRemoteObject.narrow(newObj, clz);
        }

        // When clz is null or an ObjectImpl subclass, clz serves as the stub class and no
        // interface is given.
        return this.newObjRef(ior, clz, null);
    }

    /**
     * A nil IOR gives null. The ORB is asked for a local object first; otherwise a stub is loaded
     * with the client subcontract delegate chosen for this IOR.
     */
    protected org.omg.CORBA.Object newObjRef(IOR ior, Class stubClass, Class interfaceClass) {
        if (ior.is_nil()) {
            return null;
        }

        Profile profile = (Profile) ior.getProfile();
        ObjectKey ok = profile.getObjectKeyObject();

        if (this.orb instanceof com.ibm.rmi.iiop.ORB) {
            org.omg.CORBA.Object obj = ((com.ibm.rmi.iiop.ORB) this.orb).lookupLocalObject(stubClass, interfaceClass, ior, ok);
            if (obj != null) {
                return obj;
            }
        }

        return CDRInputStream.loadStub(ior,
                stubClass,
                ((SubcontractRegistry) ((com.ibm.rmi.ORB) this.orb).getSubcontractRegistry()).getClientSubcontract(ior),
                interfaceClass,
                this.streamClassLoader);
    }

    /**
     * A given stub class that cannot be instantiated raises MARSHAL. Without one, the class is
     * loaded from the IOR's repository id and codebase. A failed load records the id in
     * missStubCache and falls back to a generic stub, _Remote_Stub for ids starting with "RMI:"
     * and _ObjectStub otherwise. An empty repository id goes straight to the generic stub.
     */
    protected static ObjectImpl loadStub(IOR ior, Class stubClass, Delegate delegate, Class interfaceClass, ClassLoader loader) {
        ObjectImpl stub = null;

        if (stubClass != null) {
            try {
                stub = CDRInputStream.newStub(stubClass, delegate);
            } catch (Throwable t) {
                // ThreadDeath is rethrown unchanged so that thread termination is not turned into
                // a MARSHAL error.
                if (t instanceof ThreadDeath) {
                    throw (ThreadDeath) t;
                }

                if (t instanceof ClassNotFoundException) {
                    if (ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger.trace(8208L, CDRInputStream.thisClassName, "loadStub:1130", t.toString());
                    }
                } else if (t instanceof Exception) {
                    ORBRas.orbTrcLogger.exception(4104L, CDRInputStream.thisClassName, "loadStub:1135", (Exception) t);
                } else {
                    ORBRas.orbTrcLogger.trace(4104L, CDRInputStream.thisClassName, "loadStub:1139", t.toString(), t);
                }

                throw new MARSHAL("READ_OBJECT_EXCEPTION (1) for stub class " + stubClass, 1229125827, CompletionStatus.COMPLETED_NO);
            }
        } else {
            String repId = ior.getTypeId();

            if (!CDRInputStream.missStubCache.contains(repId)) {
                if (repId.length() > 0) {
                    String codebase = ior.getCodebase();
                    try {
                        stubClass = Utility.loadStubClass(repId, codebase, interfaceClass, loader);
                        stub = CDRInputStream.newStub(stubClass, delegate);
                    } catch (Throwable t) {
                        if (t instanceof ThreadDeath) {
                            throw (ThreadDeath) t;
                        }

                        if (t instanceof ClassNotFoundException) {
                            if (ORBRas.isTrcLogging) {
                                ORBRas.orbTrcLogger.trace(8208L, CDRInputStream.thisClassName, "loadStub:1164", t.toString());
                            }
                        } else if (t instanceof Exception) {
                            ORBRas.orbTrcLogger.exception(4104L, CDRInputStream.thisClassName, "loadStub:1170", (Exception) t);
                        } else {
                            ORBRas.orbTrcLogger.trace(4104L, CDRInputStream.thisClassName, "loadStub:1175", t.toString(), t);
                        }

                        // Later IORs with this repository id skip the load attempt and take the
                        // generic stub.
                        CDRInputStream.missStubCache.add(repId);
                    }
                }
            }

            if (stub == null) {
                if (repId.startsWith("RMI:")) {
                    stub = new _Remote_Stub();
                } else {
                    stub = new _ObjectStub();
                }
                stub._set_delegate(delegate);
            }
        }

        return stub;
    }

    /**
     * Remote stub classes are made only through their no-argument constructor. Other classes fall
     * back to a public constructor taking the Delegate when the no-argument path fails.
     */
    protected static ObjectImpl newStub(Class stubClass, Delegate delegate) throws InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        ObjectImpl stub;

        if (java.rmi.Remote.class.isAssignableFrom(stubClass)) {

            stub = (ObjectImpl) stubClass.newInstance();
            stub._set_delegate(delegate);
        } else {
            // -----------------------------------------------------------------
            // Try to instantiate new stub class requires default
            // constructor. If such default constructor is not
            // provided in the stub class, try reflection
            // instead with delegate object.
            // -----------------------------------------------------------------
            try {
                stub = (ObjectImpl) stubClass.newInstance();
                stub._set_delegate(delegate);
            } catch (Throwable t) {
                if (t instanceof ThreadDeath) {
                    throw (ThreadDeath) t;
                }

                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(8208L, CDRInputStream.thisClassName, "newStub:1243", t.toString());
                }

                Constructor stub_ctor = stubClass.getConstructor(delegateArgTypes);

                Object args[] = { delegate };
                stub = (ObjectImpl) stub_ctor.newInstance(args);
            }
        }

        return stub;
    }

    public Object read_abstract_interface() {
        return this.read_abstract_interface(null);
    }

    /**
     * A leading boolean selects the form: true means an object reference follows and false means a
     * value.
     */
    public Object read_abstract_interface(Class clz) {
        if (this.read_boolean()) {
            return this.read_Object(clz);
        } else {
            return this.read_value();
        }
    }

    /**
     * Completes values that fast_read_value returns as PENDING_READ. The saved repository id,
     * class and tag position go to a value handler, and the result is cached before the stream is
     * moved past the value's end.
     */
    public Serializable read_value() {
        Serializable ret = this.fast_read_value();
        if (ret != PENDING_READ) {
            return ret;
        }

        // The handler may read nested values that overwrite valueIndirection and prevIsChunked, so
        // this value's settings are saved first.
        int saveValueIndirection = this.valueIndirection;
        boolean savePrevIsChunked = this.prevIsChunked;
        boolean releaseHandler = false;
        // Only the outermost read takes a handler from the pool, and it is returned in finally;
        // nested reads find it already set and reuse it.
        if (this.valueHandler == null) {
            releaseHandler = true;
            this.valueHandler = ValueHandlerPool.getValueHandler();
        }
        Object theValue;
        try {
            theValue = this.valueHandler.readValue(this, this.valueIndirection, this.valueClass, this.repositoryIDString, this.getFVDCodeBase());
        } catch (CancelRequestException e) {
            throw e;
        } catch (Exception e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "read_value:1289", e);
            throw new MARSHAL("Unable to read value from underlying bridge : " + e.getMessage(), 1229125782, CompletionStatus.COMPLETED_NO);
        } catch (OutOfMemoryError e) {
            ORBRas.orbTrcLogger.trace(4104L, this, "read_value:1299", e.toString(), e);
            throw new NO_MEMORY("Unable to read value from underlying bridge : " + e.getMessage(), 1229126017, CompletionStatus.COMPLETED_NO);
        } catch (Error e) {
            ORBRas.orbTrcLogger.trace(4104L, this, "read_value:1310", e.toString(), e);
            throw new MARSHAL("Unable to read value from underlying bridge : " + e.getMessage(), 1229125783, CompletionStatus.COMPLETED_NO);
        } finally {
            if (releaseHandler) {
                ValueHandlerPool.returnValueHandler(this.valueHandler);
                this.valueHandler = null;
            }
        }
        // Restoring the tag position makes the cache key this value's own rather than that of the
        // last nested value.
        this.valueIndirection = saveValueIndirection;
        this.addToValueCache(theValue);
        // prevIsChunked holds the enclosing value's chunking mode, which post_fast_read_value
        // restores after skipping unread chunks and the end tag.
        this.post_fast_read_value(savePrevIsChunked);

        return (Serializable) theValue;
    }

    /**
     * Reads a value tag and either finishes the value here or returns PENDING_READ. Tag 0 is null
     * and -1 is an indirection resolved from the value cache. Otherwise the tag's flags say
     * whether chunking is used, whether a codebase follows and which repository id form follows.
     */
    public Serializable fast_read_value() {
        int valueTag = this.readValueTag();

        if (valueTag == 0) {
            return null; // null value
        }

        // After the tag this is the position of the next long. An indirection offset is measured
        // from there, and 4 bytes back is the tag itself.
        int readPosition = this.get_offset();

        // If this is an indirected value, get it from the cache and return it.

        if (valueTag == -1) {
            return this.readIndirection(readPosition);
        }
        readPosition -= 4;

        this.valueIndirection = readPosition;
        // The enclosing chunking mode is kept in prevIsChunked for read_value, and in
        // saveIsChunked for the paths that finish here.
        this.prevIsChunked = this.isChunked;
        boolean saveIsChunked = this.isChunked;
        this.isChunked = RepositoryId.isChunkedEncoding(valueTag);

        String codebase = null;
        if (RepositoryId.isCodeBasePresent(valueTag)) {
            codebase = this.read_codebase_URL();
        }

        // Type info 6 is a list of repository ids of which the first is used, and 2 is a single
        // id. With 0 no id is sent, and one is made by createForAnyType without a class.
        switch (RepositoryId.getTypeInfo(valueTag)) {
        case 6:
            this.repositoryIDString = this.read_repositoryIds();
            break;
        case 2:
            this.repositoryIDString = this.read_repositoryId();
            break;
        case 0:
            this.repositoryIDString = RepositoryId.createForAnyType(null);
            break;
        default:
            throw new MARSHAL("Undefined type information value in value_tag 0x" + Integer.toHexString(valueTag), 1229125789, CompletionStatus.COMPLETED_NO);
        }

        // With chunking on, this reads the first chunk length after the header.
        this.start_block();

        // Increment nesting level
        if (this.useOldNestingDepths()) {
            this.end_flag--;
        } else {
            if (this.isChunked) {
                this.end_flag--;
            }
        }

        Object ret = null;
        // A wstring value is the wstring itself, and a class description value is read by
        // Utility.readClassValue.
        if (this.repositoryIDString.equals(RepositoryId.kWStringValueRepID)) {
            ret = this.read_wstring();
        } else if (this.repositoryIDString.equals(RepositoryId.kClassDescValueRepID)) {
            ret = this.readClass(readPosition);
        } else {
            // Resolving the class can fail, in which case the value proceeds with a null class.
            RepositoryId valueId = RepositoryId.cache.getId(this.repositoryIDString);

            try {
                this.valueClass = valueId.getClassFromType(codebase, this.streamClassLoader);
            } catch (ClassNotFoundException e) {
                this.valueClass = null;
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(4112L, this, "fast_read_value:1413", e.toString());
                }
            }

            // By operator precedence the test is (class known and IDLEntity) or an IDL repository
            // id, so an IDL id is read here even when its class was not found.
            if (this.valueClass != null && org.omg.CORBA.portable.IDLEntity.class.isAssignableFrom(this.valueClass) || valueId.isIDLType()) {
                ret = this.readIDLValue(readPosition, this.repositoryIDString, this.valueClass, codebase);
            } else {
                // Everything else needs the value handler, and the repository id, class and tag
                // position stay in fields for read_value.
                return PENDING_READ;
            }
        }

        // Caching under the tag position lets later indirections find this value. end_block then
        // checks that the open chunk ends exactly here before the end tag is read.
        this.addToValueCache(ret);
        this.post_fast_read_value2(saveIsChunked);

        return (Serializable) ret;
    }

    public void addToValueCache(Object value) {
        this.addToValueCache(this.valueIndirection, value);
    }

    /**
     * Null values are not stored; a second value at the same position replaces the first.
     */
    public void addToValueCache(int index, Object value) {
        if (value == null) {
            return;
        }

        if (this.valueCache == null) {
            this.valueCache = new Hashtable();
        }

        this.valueCache.put(new Integer(index), value);
    }

    /**
     * Computed once from the partner version and cached in oldSUID as 1 or 0.
     */
    public boolean getOldSUID() {
        if (this.oldSUID == -1) {
            if (PartnerVersionUtil.useOldSUID(this.getPartnerMajor(), this.getPartnerMinor())) {
                this.oldSUID = 1;
            } else {
                this.oldSUID = 0;
            }
        }

        return this.oldSUID == 1;
    }

    public boolean getPrevIsChunked() {
        return this.prevIsChunked;
    }

    public int getValueIndirection() {
        return this.valueIndirection;
    }

    public String getRepositoryIDString() {
        return this.repositoryIDString;
    }

    public Class getValueClass() {
        return this.valueClass;
    }

    /**
     * Finishes a value read by the value handler. Unread chunks are skipped, the chunk must end
     * here, the end tag is consumed, the enclosing mode is restored and the enclosing value's next
     * chunk is started.
     */
    public void post_fast_read_value(boolean saveIsChunked) {

        if (this.isChunked) {
            this.skipToEndOfValue();
        }

        this.end_block();
        this.readEndTag();

        this.isChunked = saveIsChunked;

        this.start_block();
    }

    /**
     * Does the same as post_fast_read_value without the skip, for values this class read itself.
     */
    public void post_fast_read_value2(boolean saveIsChunked) {

        this.end_block();

        this.readEndTag();

        this.isChunked = saveIsChunked;

        this.start_block();
    }

    public Object fast_read_abstract_interface() {
        return this.fast_read_abstract_interface(null);
    }

    /**
     * Selects the form as read_abstract_interface does, but a value may come back as PENDING_READ.
     */
    public Object fast_read_abstract_interface(Class clz) {
        if (this.read_boolean()) {
            return this.read_Object(clz);
        } else {
            return this.fast_read_value();
        }
    }

    /**
     * Reads a value expected to be of class clz. Unlike fast_read_value, a tag without type
     * information takes clz's repository id and fails when clz is null. clz is kept as the class
     * when its id matches the stream's id.
     */
    public Serializable fast_read_value(Class clz) {
        int valueTag = this.readValueTag();

        if (valueTag == 0) {
            return null; // null value
        }

        int readPosition = this.get_offset();

        // If this is an indirected value, get it from the cache and return it.

        if (valueTag == -1) {
            return this.readIndirection(readPosition);
        }
        readPosition -= 4;

        this.valueIndirection = readPosition;
        String impliedType = null;
        if (clz != null) {
            // Built from clz so that it can be compared with the repository id in the stream.
            impliedType = RepositoryId.createForAnyType(clz);
        }

        this.prevIsChunked = this.isChunked;
        boolean saveIsChunked = this.isChunked;
        this.isChunked = RepositoryId.isChunkedEncoding(valueTag);

        String codebase = null;
        if (RepositoryId.isCodeBasePresent(valueTag)) {
            codebase = this.read_codebase_URL();
        }

        switch (RepositoryId.getTypeInfo(valueTag)) {
        case 6:
            this.repositoryIDString = this.read_repositoryIds();
            break;
        case 2:
            this.repositoryIDString = this.read_repositoryId();
            break;
        case 0:
            if (clz != null) {
                // If there I am already given a class use its rep id
                this.repositoryIDString = impliedType;
            } else {
                throw new MARSHAL("Missing repId in RMI valuetype encoding", 1229125784, CompletionStatus.COMPLETED_NO);
            }
            break;
        default:
            throw new MARSHAL("Undefined type information value in value_tag", 1229125785, CompletionStatus.COMPLETED_NO);
        }

        this.start_block();

        // Increment nesting flag
        if (this.useOldNestingDepths()) {
            this.end_flag--;
        } else {
            if (this.isChunked) {
                this.end_flag--;
            }
        }

        Object ret = null;
        if (this.repositoryIDString.equals(RepositoryId.kWStringValueRepID)) {
            ret = this.read_wstring();
        } else if (this.repositoryIDString.equals(RepositoryId.kClassDescValueRepID)) {
            ret = this.readClass(readPosition);
        } else {
            RepositoryId valueId = RepositoryId.cache.getId(this.repositoryIDString);

            this.valueClass = clz;

            // With no expected class and an IDL repository id, the value is read through a factory
            // looked up by repository id.
            if (this.valueClass == null && valueId.isIDLType()) {
                ret = this.readFactoryValue(readPosition, this.repositoryIDString, this.valueClass, codebase);
            } else if ((this.valueClass != null) && impliedType.equals(this.repositoryIDString)) {
                // If I am given a class compare its repository id to the
                // stream id. For example, Remote impl of Map.Entry returns
                // Remote repid when Map.Entry is expected. Other way also
                // true; Entry repid when Remote is expected. No checking
                // for IDL classes here cause the helper should handle.
            } else {
                try {
                    // The stream's id differs from clz's, so a class is resolved from the id with
                    // clz passed along. If loading fails, valueClass keeps clz.
                    this.valueClass = valueId.getClassFromType(this.valueClass, codebase, this.streamClassLoader);
                } catch (ClassNotFoundException e) {
                    // Ignore for now
                    if (ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger.trace(4112L, this, "fast_read_value:1655", e.toString());
                    }
                }
            }

            if ((this.valueClass != null) && org.omg.CORBA.portable.IDLEntity.class.isAssignableFrom(this.valueClass)) {
                ret = this.readIDLValue(readPosition, this.repositoryIDString, this.valueClass, codebase);
            } else {

                return PENDING_READ;
            }
        }
        this.addToValueCache(ret);
        this.post_fast_read_value2(saveIsChunked);

        return (Serializable) ret;
    }

    /**
     * Skips what is left of the current value: the rest of the open chunk, then chunks, nested
     * value headers and nested end tags. It stops at an end tag for this level or an enclosing one
     * and leaves that tag unread.
     */
    private void skipToEndOfValue() {
        // skip to end of current chunk
        if (this.blockLength != maxBlockLength) {
            this.skipToEndOfChunk();
        }

        while (true) {
            int savePoint = this.mark();
            int tag = this.read_long();

            // end tag or end of enclosing indirection
            if ((tag < 0) && (tag >= this.end_flag)) {
                this.reset(savePoint);
                return;
            }

            // enclosed value
            if (tag < this.end_flag) {
                continue;
            }

            // nested value
            if (tag >= maxBlockLength) {
                if (RepositoryId.isCodeBasePresent(tag)) {
                    this.read_codebase_URL();
                }

                switch (RepositoryId.getTypeInfo(tag)) {
                case 6:
                    this.read_repositoryIds();
                    break;
                case 2:
                    this.read_repositoryId();
                    break;
                case 0:
                    // no rep id
                    break;
                default:
                    throw new MARSHAL("Undefined type information value in value_tag 0x" + Integer.toHexString(tag));
                }
                this.start_block();
                this.skipToEndOfChunk();

                continue;
            }

            // toss out chunk
            this.reset(savePoint);
            this.start_block();
            this.skipToEndOfChunk();
        }
    }

    /**
     * Moves index to the end of the open chunk. When the chunk reaches past the current buffer,
     * alignAndCheck brings in further data piece by piece.
     */
    private void skipToEndOfChunk() {
        int skipsize = (int) (this.blockLength - this.index);

        if (skipsize <= 0) {
            return;
        }

        if (skipsize >= (this.size - this.index)) {
            int ready = 0;
            int total = 0;
            while (total < skipsize) {
                int remainsize = skipsize - total;
                if ((this.size - this.index) > remainsize) {
                    ready = remainsize;
                } else {
                    ready = this.alignAndCheck(1, remainsize);
                }

                this.index += ready;
                total += ready;
            }
            return;
        }

        this.index += skipsize;
    }

    /**
     * Follows read_value() but starts from fast_read_value(clz), and the handler gets the saved
     * tag position directly.
     */
    public Serializable read_value(Class clz) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "read_value:1757", clz);
        }

        Serializable ret = this.fast_read_value(clz);
        if (ret != PENDING_READ) {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L, this, "read_value:1764", clz);
            }
            return ret;
        }

        int saveValueIndirection = this.valueIndirection;
        boolean savePrevIsChunked = this.prevIsChunked;
        boolean releaseHandler = false;
        if (this.valueHandler == null) {
            releaseHandler = true;
            this.valueHandler = ValueHandlerPool.getValueHandler();
        }
        try {
            ret = this.valueHandler.readValue(this, saveValueIndirection, this.valueClass, this.repositoryIDString, this.getFVDCodeBase());
        } catch (CancelRequestException e) {
            throw e;
        } catch (Exception e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "read_value:1781", e);
            throw new MARSHAL("Unable to read value from underlying bridge : " + e.getMessage(), 1229125786, CompletionStatus.COMPLETED_NO);
        } catch (OutOfMemoryError e) {
            ORBRas.orbTrcLogger.trace(4104L, this, "read_value:1788", e.toString(), e);
            throw new NO_MEMORY("Unable to read value from underlying bridge : " + e.getMessage(), 1229126018, CompletionStatus.COMPLETED_NO);
        } catch (Error e) {
            ORBRas.orbTrcLogger.trace(4104L, this, "read_value:1794", e.toString(), e);
            throw new MARSHAL("Unable to read value from underlying bridge : " + e.getMessage(), 1229125787, CompletionStatus.COMPLETED_NO);
        } finally {
            if (releaseHandler) {
                ValueHandlerPool.returnValueHandler(this.valueHandler);
                this.valueHandler = null;
            }
        }

        this.valueIndirection = saveValueIndirection;
        this.addToValueCache(ret);
        this.post_fast_read_value(savePrevIsChunked);

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "read_value:1810", clz);
        }

        return ret;
    }

    /**
     * Reads a value with the given helper. If the stream names a repository id other than the
     * helper's, a helper for that id is looked up and used instead.
     */
    public Serializable read_value(BoxedValueHelper factory) {
        int valueTag = this.readValueTag();

        if (valueTag == 0) {
            return null; // null value
        }

        int readPosition = this.get_offset();

        // If this is an indirected value, get it from the cache and return it.

        if (valueTag == -1) {
            return this.readIndirection(readPosition);
        }
        readPosition -= 4;

        this.valueIndirection = readPosition;
        boolean saveIsChunked = this.isChunked;
        this.isChunked = RepositoryId.isChunkedEncoding(valueTag);

        String codebase = null;
        if (RepositoryId.isCodeBasePresent(valueTag)) {
            codebase = this.read_codebase_URL();
        }

        int typeInfo = RepositoryId.getTypeInfo(valueTag);
        // With no type information, the helper from the caller is used as is.
        if (typeInfo != 0) {
            String valueRepId = null;

            switch (typeInfo) {
            case 6:
                valueRepId = this.read_repositoryIds();
                break;
            case 2:
                valueRepId = this.read_repositoryId();
                break;
            default:
                throw new MARSHAL("Undefined type information value in value_tag 0x" + Integer.toHexString(valueTag), 1229125788, CompletionStatus.COMPLETED_NO);
            }

            if (!valueRepId.equals(factory.get_id())) {
                factory = Utility.getHelper(null, codebase, valueRepId);
            }
        }

        this.start_block();

        // Increment nesting level
        if (this.useOldNestingDepths()) {
            this.end_flag--;
        } else {
            if (this.isChunked) {
                this.end_flag--;
            }
        }

        Serializable ret = factory.read_value(this);

        this.addToValueCache(ret);
        this.post_fast_read_value2(saveIsChunked);

        return ret;
    }

    /**
     * Caches the caller's instance under the current valueIndirection before it reads its state,
     * so indirections met during that read return this instance. Instances that are neither
     * StreamableValue nor CustomValue are cached and returned unchanged.
     */
    public Serializable read_value(Serializable value) {
        this.addToValueCache(value);
        if (value instanceof StreamableValue) {
            ((StreamableValue) value)._read(this);
        } else if (value instanceof CustomValue) {
            ((CustomValue) value).unmarshal(this);
        }

        return value;
    }

    /**
     * Reads a value through a factory found from the repository id in the stream, or from id when
     * the tag has no type information.
     */
    public Serializable read_value(String id) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "read_value:1916", id);
        }

        int valueTag = this.readValueTag();

        if (valueTag == 0) {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L, this, "read_value:1924", id);
            }
            return null; // null value
        }

        int readPosition = this.get_offset();

        // If this is an indirected value, get it from the cache and return it.
        if (valueTag == -1) {
            Serializable ret1 = this.readIndirection(readPosition);
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L, this, "read_value:1934", id);
            }
            return ret1;
        }
        readPosition -= 4;

        this.valueIndirection = readPosition;
        boolean saveIsChunked = this.isChunked;
        this.isChunked = RepositoryId.isChunkedEncoding(valueTag);

        String codebase = null;
        if (RepositoryId.isCodeBasePresent(valueTag)) {
            codebase = this.read_codebase_URL();
        }

        String clientid = null;
        switch (RepositoryId.getTypeInfo(valueTag)) {
        case 6:
            clientid = this.read_repositoryIds();
            break;
        case 2:
            clientid = this.read_repositoryId();
            break;
        case 0:
            clientid = id;
            break;
        default:
            throw new MARSHAL("Undefined type information value in value_tag0x" + Integer.toHexString(valueTag), 1229125781, CompletionStatus.COMPLETED_NO);
        }

        this.start_block();

        // Increment nesting level
        if (this.useOldNestingDepths()) {
            this.end_flag--;
        } else {
            if (this.isChunked) {
                this.end_flag--;
            }
        }

        // No class is given, so the factory is found from the repository id alone.
        Serializable ret = (Serializable) this.readFactoryValue(readPosition, clientid, null, codebase);
        this.addToValueCache(ret);
        this.post_fast_read_value2(saveIsChunked);

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "read_value:1990", id);
        }

        return ret;
    }

    /**
     * Reading the class can read nested values and move valueIndirection, so it is reset to this
     * value's tag position before the caller caches the result.
     */
    private Class readClass(int readPosition) {
        Class ret = Utility.readClassValue(this);
        this.valueIndirection = readPosition;

        return ret;
    }

    /**
     * Nested reads inside the factory can move valueIndirection, so it is reset to readPosition
     * for the caller's cache entry.
     */
    private Object readFactoryValue(final int readPosition, final String valueId, Class valueClass, String codebase) {
        ValueFactory factory = Utility.getFactory(valueClass, codebase, this.orb, valueId);

        Object ret = factory.read_value(this);
        this.valueIndirection = readPosition;

        return ret;
    }

    /**
     * Reads a boxed IDLEntity by calling the static read(InputStream) method of the class named
     * valueClass plus "Helper", loaded from the codebase with valueClass's loader. The method
     * lookup runs in doPrivileged, and each failure becomes MARSHAL.
     */
    private Object readBoxedIDLEntity(final Class valueClass, String codebase) {
        try {
            ClassLoader classLoader = null;
            if (valueClass != null) {
                classLoader = valueClass.getClassLoader();
            }

            // the name of helper is the class name + "Helper"
            final StringBuffer helperClassName = new StringBuffer(valueClass.getName()).append("Helper");
            final Class helperClass = Utility.loadClassForClass(helperClassName.toString(), codebase, classLoader, valueClass, classLoader);
            final Method readMethod = (Method) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() throws NoSuchMethodException {
                    return helperClass.getMethod(CDRInputStream.kReadMethod, CDRInputStream.argTypes);
                }
            });
            return readMethod.invoke(null, this); // no need to cast
        } catch (ClassNotFoundException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "readBoxedIDLEntity:2046", e);
            throw new MARSHAL(e.getMessage(), 1229125790, CompletionStatus.COMPLETED_NO);
        } catch (PrivilegedActionException e) {
            Exception ex = e.getException();
            ORBRas.orbTrcLogger.exception(4104L, this, "readBoxedIDLEntity:2054", ex);
            throw new MARSHAL(ex.getMessage(), 1229125791, CompletionStatus.COMPLETED_NO);
        } catch (IllegalAccessException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "readBoxedIDLEntity:2061", e);
            throw new MARSHAL(e.getMessage(), 1229125792, CompletionStatus.COMPLETED_NO);
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();

            // ThreadDeath is rethrown as-is.
            if (t instanceof ThreadDeath) {
                throw (ThreadDeath) t;
            }

            if (t instanceof Exception) {
                ORBRas.orbTrcLogger.exception(4104L, this, "readBoxedIDLEntity:2072", (Exception) t);
            } else {
                ORBRas.orbTrcLogger.trace(4104L, this, "readBoxedIDLEntity:2076", t.getMessage(), t);
            }

            throw new MARSHAL("InvocationTargetException:" + t.getMessage(), 1229125793, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Chooses how to read an IDL value: a helper found by repository id when no class is known,
     * and a factory for StreamableValue or CustomValue classes. Other ValueBase classes use the
     * class's helper, and any other IDLEntity uses its Helper read method.
     */
    private Object readIDLValue(int readPosition, String valueId, Class valueClass, String codeBase) {
        Object ret;

        if (valueClass == null) {
            org.omg.CORBA.portable.BoxedValueHelper helper = Utility.getHelper(null, codeBase, valueId);
            ret = helper.read_value(this);
        } else if (StreamableValue.class.isAssignableFrom(valueClass) || CustomValue.class.isAssignableFrom(valueClass)) {

            ret = this.readFactoryValue(readPosition, valueId, valueClass, codeBase);
        } else if (org.omg.CORBA.portable.ValueBase.class.isAssignableFrom(valueClass)) {
            org.omg.CORBA.portable.BoxedValueHelper helper = Utility.getHelper(valueClass, codeBase, valueId);
            ret = helper.read_value(this);
        } else {
            // Boxed IDLEntity.
            ret = this.readBoxedIDLEntity(valueClass, codeBase);
        }

        return ret;
    }

    /**
     * The offset read is relative to the position of the offset long itself. Example: an offset
     * field at 120 holding -80 points to a value tag at 40. A target that is not cached raises
     * FastIndirectionException with the absolute position.
     */
    private Serializable readIndirection(int offset) {
        Object theValue = null;

        int indirection = offset + this.read_long();
        Integer indirectionKey = new Integer(indirection);

        if (this.valueCache != null) {
            theValue = this.valueCache.get(indirectionKey);
        }
        if (theValue != null) {
            return (Serializable) theValue;
        }

        throw new FastIndirectionException(indirection);
    }

    /**
     * In chunked mode the next long is expected to equal end_flag, and any other long is put back
     * for a later read. The counter goes up by one here, matching the decrement made when the
     * value started.
     */
    private void readEndTag() {
        if (this.isChunked) {
            int savePoint = this.mark();
            int end_tag = this.read_long();
            if (end_tag != this.end_flag) {
                this.reset(savePoint);
            }
            if (!this.useOldNestingDepths()) {
                this.end_flag++;
            }
        }

        if (this.useOldNestingDepths()) {
            this.end_flag++;
        }
    }

    /**
     * Position in the whole message, made of the bytes read since start plus the base offset.
     * Example: start 8, index 20 and offset 100 give 112.
     */
    public int get_offset() {
        return this.index - this.start + this.offset;
    }

    /**
     * Starts a nested custom-marshaled value. Tag 0 is a null value and sets customStreamEnd. Any
     * other tag must be chunked, with a single repository id and no codebase, inside a chunked
     * stream. Its depth becomes customStreamLevel and the old level is pushed.
     */
    public void start_value() {
        int valueTag = this.readValueTag();

        if (valueTag == 0) {
            this.customStreamEnd = true;
        } else {
            if (!RepositoryId.isChunkedEncoding(valueTag) || (RepositoryId.getTypeInfo(valueTag) != 2) || RepositoryId.isCodeBasePresent(valueTag)) {
                throw new MARSHAL("Invalid start_value valuetag: " + Integer.toHexString(valueTag), 1229125867, CompletionStatus.COMPLETED_MAYBE);
            }

            if (!this.isChunked) {
                throw new MARSHAL("start_value called outside of chunked encoding", 1229125868, CompletionStatus.COMPLETED_MAYBE);
            }

            String repositoryID = this.read_repositoryId();
            this.start_block();
            this.end_flag--;
            if (this.customStreamStack == null) {
                this.customStreamStack = new Stack();
            }
            this.customStreamStack.push(new Integer(this.customStreamLevel));
            this.customStreamLevel = this.end_flag;
        }
    }

    /**
     * Ends the value begun by start_value. For a null value it only clears the flag; otherwise it
     * restores the outer level, skips unread data and consumes the end tag.
     */
    public void end_value() {
        if (this.customStreamEnd) {
            this.customStreamEnd = false;
        } else {
            this.customStreamLevel = ((Integer) this.customStreamStack.pop()).intValue();

            // skip to end of value
            this.skipToEndOfValue();
            this.end_block();
            this.readEndTag();
            this.start_block();
        }
    }

    /**
     * In chunked mode, reads the next long as a chunk length and stores the absolute end index.
     * blockLength is set to maxBlockLength before the read so that alignAndCheck does not start a
     * chunk recursively. Example: length 16 read at index 40 leaves index 44 and blockLength 60.
     */
    private void start_block() {
        if (!this.isChunked) {
            return;
        }

        this.blockLength = maxBlockLength;

        this.blockLength = this.read_long();

        if ((this.blockLength > 0) && (this.blockLength < maxBlockLength)) {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(4112L, this, "start_block:2214", "start block index_hex " + Integer.toHexString(this.get_offset()) + " blocklength_hex " + Long.toHexString(this.blockLength));
            }

            this.blockLength += this.index;
        } else {
            this.blockLength = maxBlockLength;
            this.index -= 4; // push count back on
        }
    }

    /**
     * A chunk must be used up exactly when a value ends, and a different index means the data and
     * its length disagree.
     */
    private void end_block() {
        if (this.blockLength != maxBlockLength) {
            if (this.blockLength != this.index) {
                throw new MARSHAL("Incorrect chunk length " + this.blockLength + " at offset " + this.index, 1229125854, CompletionStatus.COMPLETED_NO);
            }

            this.blockLength = maxBlockLength;
        }
    }

    public int readValueTag() {
        int valueTag;

        valueTag = this.read_long();
        if (valueTag != -1) {
            // the tag has already been consumed, so it started 4 bytes back
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(4112L, this, "readValueTag:2247", "read value tag " + Integer.toHexString(valueTag) + " index_hex " + Integer.toHexString(this.get_offset() - 4));
            }
        }

        return valueTag;
    }

    public org.omg.CORBA.ORB orb() {
        return this.orb;
    }

    /**
     * Uses the known connection, or else the one an IIOPInputStream has, and keeps it; returns
     * null when there is none.
     */
    private Connection getConnection() {
        // First try the connection already known to this stream.
        if (this.conn != null) {
            return this.conn;
        }

        // Next try the IIOPInputStream
        if (this instanceof IIOPInputStream) {
            this.conn = ((IIOPInputStream) this).getConnection();
        }

        // This method is safe to return null.
        return this.conn;
    }

    /**
     * Supplies the codebase passed to the value handler: the connection's when there is one,
     * otherwise the handler's run-time codebase, fetched once and kept. It uses this.valueHandler,
     * which read_value holds during the call. A ClassCastException is logged and gives null.
     */
    private CodeBase getFVDCodeBase() {
        CDRConnection conn = this.getConnection();
        try {
            if (conn != null) {
                return conn.getFVDCodeBase();
            }
            if (this.runTimeCodeBase != null) {
                return this.runTimeCodeBase;
            }
            this.runTimeCodeBase = (CodeBase) this.valueHandler.getRunTimeCodeBase();
            return this.runTimeCodeBase;
        } catch (ClassCastException cce) {
            ORBRas.orbTrcLogger.exception(4104L, this, "getFVDCodeBase:2293", cce);
        }
        return null;
    }

    /**
     * Resolves the char code set once, taking the connection's, or ISO-8859-1 when there is no
     * connection.
     */
    private int getTcsC() {
        if (this.tcsChar != -1) {
            return this.tcsChar;
        }

        Connection conn = this.getConnection();
        if (conn != null) {
            this.tcsChar = conn.getCharCodeSet();
        } else {
            this.tcsChar = TcsToCharConverter.ISO_8859_1;
        }
        return this.tcsChar;
    }

    /**
     * Resolves the wchar code set once. It takes the connection's, replaced by the ORB default
     * when it is 0 and a default exists, or UCS-2 without a connection. A value still 0 becomes
     * UCS-2 when the partner version calls for it.
     */
    private int getTcsW() {
        if (this.tcsWChar != -1) {
            return this.tcsWChar;
        }

        Connection conn = this.getConnection();

        if (conn != null) {
            this.tcsWChar = conn.getWCharCodeSet();
            if ((this.tcsWChar == 0) && (((ORB) this.orb).getWCharDefault() != 0)) {
                this.tcsWChar = ((ORB) this.orb).getWCharDefault();
            }
        } else {
            this.tcsWChar = TcsToCharConverter.UCS_2;
        }

        if ((this.tcsWChar == 0) && PartnerVersionUtil.noWCharCodeset(this.getPartnerMajor(), this.getPartnerMinor())) {
            this.tcsWChar = TcsToCharConverter.UCS_2;
        }

        return this.tcsWChar;
    }

    private TcsToCharConverter getTcsCConverter() {
        if (this.tcsCConverter == null) {
            int c_tcs = this.getTcsC();

            // Code set 0 is read as ISO-8859-1, and the converter must be byte-oriented since
            // read_char decodes single bytes.
            if (c_tcs == 0)
                c_tcs = TcsToCharConverter.ISO_8859_1;

            this.tcsCConverter = TcsToCharConverter.getConverter(c_tcs);

            if (!this.tcsCConverter.isByteOriented()) {
                throw new INTERNAL("non-byte-oriented char code set " + c_tcs + " specified", 1229125043, CompletionStatus.COMPLETED_NO);
            }
        }
        return this.tcsCConverter;
    }

    private TcsToCharConverter getTcsWConverter() {
        if (this.tcsWConverter == null) {
            int w_tcs = this.getTcsW();

            // A wchar code set of 0 has no default at this point and raises BAD_PARAM, and the
            // converter must not be byte-oriented.
            if (w_tcs == 0)
                throw new BAD_PARAM("wchar transmission code not set in service context - " + "Tcs wchar", 1330446359, CompletionStatus.COMPLETED_NO);

            this.tcsWConverter = TcsToCharConverter.getConverter(w_tcs);

            if (this.tcsWConverter.isByteOriented()) {
                throw new INTERNAL("byte-oriented wchar code set " + w_tcs + " specified", 1229125045, CompletionStatus.COMPLETED_NO);
            }
        }
        return this.tcsWConverter;
    }

    /**
     * Elements are read one by one so each gets its own alignment, chunk and buffer checks,
     * filling value[offset] through value[offset + length - 1].
     */
    public final void read_boolean_array(boolean[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            value[i + offset] = this.read_boolean();
        }
    }

    public final void read_char_array(char[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            value[i + offset] = this.read_char();
        }
    }

    public final void read_wchar_array(char[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            value[i + offset] = this.read_wchar();
        }
    }

    public final void read_short_array(short[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            value[i + offset] = this.read_short();
        }
    }

    public final void read_ushort_array(short[] value, int offset, int length) {
        this.read_short_array(value, offset, length);
    }

    public final void read_long_array(int[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            value[i + offset] = this.read_long();
        }
    }

    public final void read_ulong_array(int[] value, int offset, int length) {
        this.read_long_array(value, offset, length);
    }

    public final void read_longlong_array(long[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            value[i + offset] = this.read_longlong();
        }
    }

    public final void read_ulonglong_array(long[] value, int offset, int length) {
        this.read_longlong_array(value, offset, length);
    }

    public final void read_float_array(float[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            value[i + offset] = this.read_float();
        }
    }

    public final void read_double_array(double[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            value[i + offset] = this.read_double();
        }
    }

    public final void read_any_array(Any[] value, int offset, int length) {
        for (int i = 0; i < length; i++) {
            value[i + offset] = this.read_any();
        }
    }

    /**
     * Moves back to start and adds index to offset, so get_offset does not go backwards. Example:
     * start 0, index 50 and offset 0 give 50; after rewind index is 0 and offset 50, which still
     * gives 50.
     */
    public final void rewind() {
        this.offset += this.index;
        this.index = this.start;
    }

    /**
     * isAtEnd, available and getSize measure against size in the current buffer only.
     */
    public final boolean isAtEnd() {
        return this.index == this.size;
    }

    public int available() throws IOException {
        return this.size - this.index;
    }

    /**
     * Marks are raw indexes into buf, and reset simply restores one.
     */
    public int mark() {
        return this.index;
    }

    public void reset(int mark) {
        this.index = mark;
    }

    /**
     * Reads a list of repository ids and returns only the first. A count of -1 is an indirection
     * to an earlier list, found through the cache entry recorded for that list's count position.
     * Otherwise the first id is recorded against the count's position and the rest are read and
     * dropped. Example: a count of 3 reads three ids and returns the first.
     */
    private String read_repositoryIds() {
        int len = this.read_long();
        if (len == -1) {
            int indirection = this.get_offset() + this.read_long();
            if (this.repositoryIdCache != null) {
                if (this.repositoryIdCache.containsOrderedVal(indirection)) {
                    return (String) this.repositoryIdCache.getKey(indirection);
                }
            }
            throw new MARSHAL("Unable to locate array of repository IDs from indirection " + indirection, 1229125794, CompletionStatus.COMPLETED_NO);
        }
        int indirection = this.get_offset() - 4;
        String ret = this.read_repositoryId();
        if (this.repositoryIdCache == null) {
            this.repositoryIdCache = new CacheTable(false);
        }
        this.repositoryIdCache.put(ret, indirection);
        // skip other repositoryIds for this type.
        for (int i = 1; i < len; i++) {
            this.read_repositoryId();
        }

        return (ret);
    }

    /**
     * Reads one repository id, where a -1 length is followed by an offset to an earlier id that is
     * resolved through repositoryIdCache. A new id is recorded against the position of its length
     * field.
     */
    private final String read_repositoryId() {
        String ret = this.readRepIdOrIndirection();
        if (ret == null) {
            int indirection = this.get_offset() + this.read_long();
            if (this.repositoryIdCache != null) {
                if (this.repositoryIdCache.containsOrderedVal(indirection)) {
                    return (String) this.repositoryIdCache.getKey(indirection);
                }
            }

            throw new MARSHAL("RepID indirection @ " + (this.index - this.start), 1229125795, CompletionStatus.COMPLETED_MAYBE);
        }

        if (this.repositoryIdCache == null) {
            this.repositoryIdCache = new CacheTable(false);
        }
        this.repositoryIdCache.put(ret, this.stringIndirection);

        return (ret);
    }

    /**
     * Uses the same indirection scheme with its own cache, but decodes with the negotiated char
     * code set.
     */
    private final String read_codebase_URL() {
        // Codebase is a URL which is defined as IDL : string. This means it can be indirected.
        String ret = this.readStringOrIndirection(true);
        if (ret == null) {
            int indirection = this.get_offset() + this.read_long();

            if (this.codebaseCache != null) {
                if (this.codebaseCache.containsVal(indirection)) {
                    return (String) this.codebaseCache.getKey(indirection);
                }
            }

            throw new MARSHAL("Codebase indirection @ " + (this.index - this.start), 1229125796, CompletionStatus.COMPLETED_MAYBE);
        }

        if (this.codebaseCache == null) {
            this.codebaseCache = new CacheTable(false);
        }
        this.codebaseCache.put(ret, this.stringIndirection);

        return (ret);
    }

    public Object read_Abstract() {
        return this.read_abstract_interface();
    }

    public Serializable read_Value() {
        return this.read_value();
    }

    public void read_any_array(AnySeqHolder seq, int offset, int length) {
        this.read_any_array(seq.value, offset, length);
    }

    public void read_boolean_array(BooleanSeqHolder seq, int offset, int length) {
        this.read_boolean_array(seq.value, offset, length);
    }

    public void read_char_array(CharSeqHolder seq, int offset, int length) {
        this.read_char_array(seq.value, offset, length);
    }

    public void read_wchar_array(WCharSeqHolder seq, int offset, int length) {
        this.read_wchar_array(seq.value, offset, length);
    }

    public void read_octet_array(OctetSeqHolder seq, int offset, int length) {
        this.read_octet_array(seq.value, offset, length);
    }

    public void read_short_array(ShortSeqHolder seq, int offset, int length) {
        this.read_short_array(seq.value, offset, length);
    }

    public void read_ushort_array(UShortSeqHolder seq, int offset, int length) {
        this.read_ushort_array(seq.value, offset, length);
    }

    public void read_long_array(LongSeqHolder seq, int offset, int length) {
        this.read_long_array(seq.value, offset, length);
    }

    public void read_ulong_array(ULongSeqHolder seq, int offset, int length) {
        this.read_ulong_array(seq.value, offset, length);
    }

    public void read_ulonglong_array(ULongLongSeqHolder seq, int offset, int length) {
        this.read_ulonglong_array(seq.value, offset, length);
    }

    public void read_longlong_array(LongLongSeqHolder seq, int offset, int length) {
        this.read_longlong_array(seq.value, offset, length);
    }

    public void read_float_array(FloatSeqHolder seq, int offset, int length) {
        this.read_float_array(seq.value, offset, length);
    }

    public void read_double_array(DoubleSeqHolder seq, int offset, int length) {
        this.read_double_array(seq.value, offset, length);
    }

    /**
     * Returns the repository ids of this value type.
     *
     * @return The array of type identifiers.
     */
    public String[] _truncatable_ids() {
        return CDRInputStream._ids;
    }

    /**
     * Prints a debug dump to standard output, each line showing up to 16 bytes in hex followed by
     * the same bytes as text in the platform charset.
     */
    public void printBuffer() {

        for (int i = 0; i < this.size; i = i + 16) {
            for (int j = 0; j < 16 && i + j < this.size; j++) {
                int tx = this.buf[i + j];
                if (tx < 0) {
                    tx = 256 + tx;
                }
                String hs = Integer.toHexString(tx);
                if (hs.length() == 1)
                    hs = "0" + hs;
                System.out.print(hs + " ");
            }
            System.out.println(new String(this.buf, i, Math.min(16, this.size - i)));
        }
    }

    /**
     * Clears the shared interface-to-stub cache and returns true.
     */
    private static boolean ibmJVMTidyUp() {
        if (CDRInputStream.interfaceToStubCache != null) {
            CDRInputStream.interfaceToStubCache.clear();
        }

        return true;
    }

    /**
     * Computed on first use from the partner version, which may itself come from the connection,
     * and then kept.
     */
    protected boolean useOldNestingDepths() {
        if (!this.haveCheckedOldNestingDepths) {
            this.useOldNestingDepths = PartnerVersionUtil.useOldNestingDepths(this.getPartnerMajor(), this.getPartnerMinor());
            this.haveCheckedOldNestingDepths = true;
        }
        return this.useOldNestingDepths;
    }

    /**
     * Returns the same count as available, without the checked exception.
     */
    public int getSize() {
        return this.size - this.index;
    }
}
