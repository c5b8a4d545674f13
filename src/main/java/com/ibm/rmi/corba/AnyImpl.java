/*
 * Implements a CORBA Any for this ORB. insert_* and read_value store a TypeCode together with its
 * content, and extract_*, write_value and create_input_stream give that content back. Basic,
 * string, TypeCode, object and value contents are held in value as Java objects, converted by read
 * and write. Constructed kinds are held as a private CDR encoding built by copy, which walks the
 * TypeCode recursively. A Streamable inserted last is kept beside that content and takes
 * precedence when writing. Every setter goes through set, which clears all previous content.
 */
package com.ibm.rmi.corba;

import com.ibm.rmi.iiop.CDROutputStream;

import java.io.Serializable;
import java.util.Arrays;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_TYPECODE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Principal;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

/** An Any: basic, object and value contents are kept as Java objects, constructed ones in their CDR encoding. */
public class AnyImpl extends Any {
    /**
     * Bit n is set for each listed kind whose TCKind value is n. For example, tk_sequence is 19
     * and 0x80000 is bit 19, so sequences take the CDR path in read_value.
     */
    private static final int CONSTRUCTED = 0x7B8000; // struct, union, enum, sequence, array, alias, except

    private final org.omg.CORBA.ORB orb;
    /**
     * A new Any starts as tk_null, so it writes nothing and each typed extract_ throws
     * BAD_OPERATION.
     */
    private TypeCode type = TypeCodeImpl.get_primitive_tc(TCKind._tk_null);
    /**
     * Holds the boxed content for non-constructed kinds. It is null for constructed kinds and for
     * an Any with no content.
     */
    private Object value;
    /**
     * The encoding of a constructed value. Only read_value sets it.
     */
    private CDROutputStream stream;
    /**
     * Only insert_Streamable sets this, and set clears it.
     */
    private Streamable streamable;

    public AnyImpl(org.omg.CORBA.ORB orb) {
        this.orb = orb;
    }

    public boolean equal(Any a) {
        if (!this.type.equal(a.type())) {
            return false;
        }
        // Both sides are encoded into fresh streams and compared byte for byte. Equality therefore
        // means the same TypeCode and the same encoding; for example, two longs holding 5 each
        // give the same four bytes.
        CDROutputStream x = new CDROutputStream(this.orb);
        CDROutputStream y = new CDROutputStream(this.orb);
        this.write_value(x);
        a.write_value(y);
        return Arrays.equals(x.toByteArray(), y.toByteArray());
    }

    public TypeCode type() {
        return this.type;
    }

    public void type(TypeCode t) {
        // Leaves no content, so a later extract_ throws unless the kind is objref or value, in
        // which case it returns null.
        this.set(t, null);
    }

    private void set(TypeCode t, Object v) {
        this.type = t;
        this.value = v;
        this.stream = null;
        this.streamable = null;
    }

    private Object get(int kind) {
        // Throws on a kind mismatch, or when there is neither value nor stream. objref and value
        // kinds are exempt from the second test, so they may yield null.
        if (this.type.kind().value() != kind || (this.value == null && this.stream == null && kind != TCKind._tk_objref && kind != TCKind._tk_value)) {
            throw new BAD_OPERATION("Any holds " + this.type.kind().value() + ", not " + kind, 1330446337, CompletionStatus.COMPLETED_NO);
        }
        return this.value;
    }

    public void read_value(InputStream in, TypeCode tc) {
        // Clearing comes first, so if the read fails, the Any keeps tc with no content.
        this.set(tc, null);
        // For a struct, kind 15 tests bit 15 of CONSTRUCTED, which is set, so the value is copied
        // into a private stream.
        if ((CONSTRUCTED >> tc.kind().value() & 1) != 0) {
            this.stream = new CDROutputStream(this.orb);
            copy(in, this.stream, tc);
        } else {
            this.value = read(in, tc);
        }
    }

    public void write_value(OutputStream out) {
        // The streamable comes first. Stored constructed content is then re-read and re-written
        // value by value rather than copied as raw bytes, so out encodes each value itself.
        if (this.streamable != null) {
            this.streamable._write(out);
        } else if (this.stream != null) {
            copy(this.stream.create_input_stream(), out, this.type);
        } else {
            write(out, this.type, this.value);
        }
    }

    public OutputStream create_output_stream() {
        return new CDROutputStream(this.orb);
    }

    public InputStream create_input_stream() {
        // Every call returns a new input stream. Non-constructed content is encoded afresh each
        // time.
        if (this.stream != null) {
            return this.stream.create_input_stream();
        }
        CDROutputStream out = new CDROutputStream(this.orb);
        this.write_value(out);
        return out.create_input_stream();
    }

    /**
     * Unsigned kinds are boxed in the signed Java type of the same width; for example, ulong
     * 4294967295 comes back as Integer -1. write reverses this without loss.
     */
    private static Object read(InputStream in, TypeCode tc) {
        switch (tc.kind().value()) {
        case TCKind._tk_null:
        case TCKind._tk_void:
            return null;
        case TCKind._tk_short:
        case TCKind._tk_ushort:
            return Short.valueOf(in.read_short());
        case TCKind._tk_long:
        case TCKind._tk_ulong:
            return Integer.valueOf(in.read_long());
        case TCKind._tk_longlong:
        case TCKind._tk_ulonglong:
            return Long.valueOf(in.read_longlong());
        case TCKind._tk_float:
            return Float.valueOf(in.read_float());
        case TCKind._tk_double:
            return Double.valueOf(in.read_double());
        case TCKind._tk_boolean:
            return Boolean.valueOf(in.read_boolean());
        case TCKind._tk_char:
            return Character.valueOf(in.read_char());
        case TCKind._tk_wchar:
            return Character.valueOf(in.read_wchar());
        case TCKind._tk_octet:
            return Byte.valueOf(in.read_octet());
        case TCKind._tk_any:
            return in.read_any();
        case TCKind._tk_TypeCode:
            return in.read_TypeCode();
        case TCKind._tk_Principal:
            return in.read_Principal();
        case TCKind._tk_objref:
            return in.read_Object();
        case TCKind._tk_string:
            return in.read_string();
        case TCKind._tk_wstring:
            return in.read_wstring();
        case TCKind._tk_value:
        case TCKind._tk_value_box:
            return ((org.omg.CORBA_2_3.portable.InputStream)in).read_value();
        case TCKind._tk_abstract_interface:
            return ((org.omg.CORBA_2_3.portable.InputStream)in).read_abstract_interface();
        default:
            throw new BAD_TYPECODE("no Any content of kind " + tc.kind().value(), 1330446338, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * v must be the boxed type that read produces for the kind, for example Short for tk_ushort.
     * Any other type fails the cast.
     */
    private static void write(OutputStream out, TypeCode tc, Object v) {
        switch (tc.kind().value()) {
        case TCKind._tk_null:
        case TCKind._tk_void:
            break;
        case TCKind._tk_short:
        case TCKind._tk_ushort:
            out.write_short(((Short)v).shortValue());
            break;
        case TCKind._tk_long:
        case TCKind._tk_ulong:
            out.write_long(((Integer)v).intValue());
            break;
        case TCKind._tk_longlong:
        case TCKind._tk_ulonglong:
            out.write_longlong(((Long)v).longValue());
            break;
        case TCKind._tk_float:
            out.write_float(((Float)v).floatValue());
            break;
        case TCKind._tk_double:
            out.write_double(((Double)v).doubleValue());
            break;
        case TCKind._tk_boolean:
            out.write_boolean(((Boolean)v).booleanValue());
            break;
        case TCKind._tk_char:
            out.write_char(((Character)v).charValue());
            break;
        case TCKind._tk_wchar:
            out.write_wchar(((Character)v).charValue());
            break;
        case TCKind._tk_octet:
            out.write_octet(((Byte)v).byteValue());
            break;
        case TCKind._tk_any:
            out.write_any((Any)v);
            break;
        case TCKind._tk_TypeCode:
            out.write_TypeCode((TypeCode)v);
            break;
        case TCKind._tk_Principal:
            out.write_Principal((Principal)v);
            break;
        case TCKind._tk_objref:
            out.write_Object((org.omg.CORBA.Object)v);
            break;
        case TCKind._tk_string:
            out.write_string((String)v);
            break;
        case TCKind._tk_wstring:
            out.write_wstring((String)v);
            break;
        case TCKind._tk_value:
        case TCKind._tk_value_box:
            ((org.omg.CORBA_2_3.portable.OutputStream)out).write_value((Serializable)v);
            break;
        case TCKind._tk_abstract_interface:
            ((org.omg.CORBA_2_3.portable.OutputStream)out).write_abstract_interface(v);
            break;
        default:
            throw new BAD_TYPECODE("no Any content of kind " + tc.kind().value(), 1330446338, CompletionStatus.COMPLETED_NO);
        }
    }

    /** Copies one value of type tc from in to out. */
    static void copy(InputStream in, OutputStream out, TypeCode tc) {
        try {
            switch (tc.kind().value()) {
            case TCKind._tk_except:
                // Without the fall-through into the struct case, an exception's members would not
                // be copied.
                out.write_string(in.read_string());
                // the members follow the repository id
            case TCKind._tk_struct:
                for (int i = 0; i < tc.member_count(); i++) {
                    copy(in, out, tc.member_type(i));
                }
                break;
            case TCKind._tk_union:
                // The discriminator is copied unchanged. Then each non-default label is decoded
                // from its own Any and compared as a long.
                long disc = readDiscriminator(in, tc.discriminator_type());
                writeDiscriminator(out, tc.discriminator_type(), disc);
                int member = tc.default_index();
                for (int i = 0; i < tc.member_count(); i++) {
                    Any label = tc.member_label(i);
                    if (i != tc.default_index() && readDiscriminator(label.create_input_stream(), label.type()) == disc) {
                        member = i;
                    }
                }
                // For example, with labels 1 and 2 at indexes 0 and 1 and default_index -1,
                // discriminator 2 picks member 1. Discriminator 7 leaves member at -1, so only the
                // discriminator is copied. If several labels match, the last one wins.
                if (member >= 0) {
                    copy(in, out, tc.member_type(member));
                }
                break;
            case TCKind._tk_enum:
                out.write_ulong(in.read_ulong());
                break;
            case TCKind._tk_sequence:
            case TCKind._tk_array:
                // An array's length comes from the TypeCode and is not on the wire. A sequence's
                // count is copied ahead of its elements; for example, three shorts become a ulong
                // 3 followed by the three shorts.
                int n = tc.length();
                if (tc.kind().value() == TCKind._tk_sequence) {
                    n = in.read_ulong();
                    out.write_ulong(n);
                }
                for (int i = 0; i < n; i++) {
                    copy(in, out, tc.content_type());
                }
                break;
            case TCKind._tk_alias:
                copy(in, out, tc.content_type());
                break;
            default:
                // Non-constructed kinds pass through a Java object: they are read into it and then
                // written back out.
                write(out, tc, read(in, tc));
            }
        } catch (BadKind | Bounds e) {
            // BadKind and Bounds from TypeCode queries are reported as BAD_TYPECODE.
            throw new BAD_TYPECODE(e.toString(), 1330446339, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Widens every discriminator to a long, so wire values and label values compare as numbers;
     * for example, boolean true becomes 1. The default case reads four bytes, which covers long,
     * ulong and enum, just as the enum case in copy reads a ulong.
     */
    private static long readDiscriminator(InputStream in, TypeCode disc) throws BadKind {
        switch (disc.kind().value()) {
        case TCKind._tk_alias:
            return readDiscriminator(in, disc.content_type());
        case TCKind._tk_boolean:
            return in.read_boolean() ? 1 : 0;
        case TCKind._tk_char:
            return in.read_char();
        case TCKind._tk_wchar:
            return in.read_wchar();
        case TCKind._tk_short:
        case TCKind._tk_ushort:
            return in.read_short();
        case TCKind._tk_longlong:
        case TCKind._tk_ulonglong:
            return in.read_longlong();
        default:
            return in.read_long();
        }
    }

    /**
     * Narrows back to the same width that readDiscriminator read. For example, ushort 65535 is
     * read as -1 and written as (short) -1, which has the same bits.
     */
    static void writeDiscriminator(OutputStream out, TypeCode disc, long v) throws BadKind {
        switch (disc.kind().value()) {
        case TCKind._tk_alias:
            writeDiscriminator(out, disc.content_type(), v);
            break;
        case TCKind._tk_boolean:
            out.write_boolean(v != 0);
            break;
        case TCKind._tk_char:
            out.write_char((char)v);
            break;
        case TCKind._tk_wchar:
            out.write_wchar((char)v);
            break;
        case TCKind._tk_short:
        case TCKind._tk_ushort:
            out.write_short((short)v);
            break;
        case TCKind._tk_longlong:
        case TCKind._tk_ulonglong:
            out.write_longlong(v);
            break;
        default:
            out.write_long((int)v);
        }
    }

    public void insert_Streamable(Streamable s) {
        // s is encoded and then read back under s._type(), so the Any also holds the content as a
        // stream or value. streamable is assigned only afterwards, because the set call inside
        // read_value clears it.
        CDROutputStream out = new CDROutputStream(this.orb);
        s._write(out);
        this.read_value(out.create_input_stream(), s._type());
        this.streamable = s;
    }

    public Streamable extract_Streamable() {
        if (this.streamable == null) {
            // Only an Any whose last setter was insert_Streamable has a Streamable. type,
            // read_value and each insert_ clear it.
            throw new BAD_INV_ORDER("no Streamable inserted", 1330446337, CompletionStatus.COMPLETED_NO);
        }
        return this.streamable;
    }

    private static TypeCode tc(int kind) {
        return TypeCodeImpl.get_primitive_tc(kind);
    }

    /**
     * Each insert_ stores a boxed value under a primitive TypeCode. The matching extract_ requires
     * exactly that kind, so an Any holding a ushort cannot be read with extract_short.
     */
    public void insert_short(short v) { this.set(tc(TCKind._tk_short), Short.valueOf(v)); }
    public short extract_short() { return ((Short)this.get(TCKind._tk_short)).shortValue(); }
    public void insert_ushort(short v) { this.set(tc(TCKind._tk_ushort), Short.valueOf(v)); }
    public short extract_ushort() { return ((Short)this.get(TCKind._tk_ushort)).shortValue(); }
    public void insert_long(int v) { this.set(tc(TCKind._tk_long), Integer.valueOf(v)); }
    public int extract_long() { return ((Integer)this.get(TCKind._tk_long)).intValue(); }
    public void insert_ulong(int v) { this.set(tc(TCKind._tk_ulong), Integer.valueOf(v)); }
    public int extract_ulong() { return ((Integer)this.get(TCKind._tk_ulong)).intValue(); }
    public void insert_longlong(long v) { this.set(tc(TCKind._tk_longlong), Long.valueOf(v)); }
    public long extract_longlong() { return ((Long)this.get(TCKind._tk_longlong)).longValue(); }
    public void insert_ulonglong(long v) { this.set(tc(TCKind._tk_ulonglong), Long.valueOf(v)); }
    public long extract_ulonglong() { return ((Long)this.get(TCKind._tk_ulonglong)).longValue(); }
    public void insert_float(float v) { this.set(tc(TCKind._tk_float), Float.valueOf(v)); }
    public float extract_float() { return ((Float)this.get(TCKind._tk_float)).floatValue(); }
    public void insert_double(double v) { this.set(tc(TCKind._tk_double), Double.valueOf(v)); }
    public double extract_double() { return ((Double)this.get(TCKind._tk_double)).doubleValue(); }
    public void insert_boolean(boolean v) { this.set(tc(TCKind._tk_boolean), Boolean.valueOf(v)); }
    public boolean extract_boolean() { return ((Boolean)this.get(TCKind._tk_boolean)).booleanValue(); }
    public void insert_char(char v) { this.set(tc(TCKind._tk_char), Character.valueOf(v)); }
    public char extract_char() { return ((Character)this.get(TCKind._tk_char)).charValue(); }
    public void insert_wchar(char v) { this.set(tc(TCKind._tk_wchar), Character.valueOf(v)); }
    public char extract_wchar() { return ((Character)this.get(TCKind._tk_wchar)).charValue(); }
    public void insert_octet(byte v) { this.set(tc(TCKind._tk_octet), Byte.valueOf(v)); }
    public byte extract_octet() { return ((Byte)this.get(TCKind._tk_octet)).byteValue(); }
    public void insert_any(Any v) { this.set(tc(TCKind._tk_any), v); }
    public Any extract_any() { return (Any)this.get(TCKind._tk_any); }
    public void insert_TypeCode(TypeCode v) { this.set(tc(TCKind._tk_TypeCode), v); }
    public TypeCode extract_TypeCode() { return (TypeCode)this.get(TCKind._tk_TypeCode); }
    public void insert_Principal(Principal v) { this.set(tc(TCKind._tk_Principal), v); }
    public Principal extract_Principal() { return (Principal)this.get(TCKind._tk_Principal); }
    public void insert_string(String v) { this.set(tc(TCKind._tk_string), v); }
    public String extract_string() { return (String)this.get(TCKind._tk_string); }
    public void insert_wstring(String v) { this.set(tc(TCKind._tk_wstring), v); }
    public String extract_wstring() { return (String)this.get(TCKind._tk_wstring); }
    /**
     * The caller's TypeCode is stored as given, and get checks only its kind on extraction.
     */
    public void insert_Object(org.omg.CORBA.Object v, TypeCode t) { this.set(t, v); }
    public org.omg.CORBA.Object extract_Object() { return (org.omg.CORBA.Object)this.get(TCKind._tk_objref); }
    public void insert_Value(Serializable v, TypeCode t) { this.set(t, v); }

    public void insert_Object(org.omg.CORBA.Object v) {
        String id = (v instanceof ObjectImpl) ? ((ObjectImpl)v)._ids()[0] : "IDL:omg.org/CORBA/Object:1.0";
        // The name is the text between the last '/' and the last ':', so
        // "IDL:omg.org/CORBA/Object:1.0" gives "Object". Math.max keeps the end from falling
        // before the start, so an id with no ':' after its last '/' gives an empty name.
        this.set(new TypeCodeImpl(TCKind._tk_objref, id, id.substring(id.lastIndexOf('/') + 1, Math.max(id.lastIndexOf(':'), id.lastIndexOf('/') + 1))), v);
    }

    public void insert_Value(Serializable v) {
        // The TypeCode is built from v's class, and null is passed when v is null.
        this.set(TypeCodeImpl.forValue(v == null ? null : v.getClass()), v);
    }

    public Serializable extract_Value() {
        int k = this.type.kind().value();
        // Value box and abstract interface contents are extracted under their own kind. Every
        // other kind is checked against tk_value, so an Any holding a long throws BAD_OPERATION
        // here.
        return (Serializable)this.get((k == TCKind._tk_value_box || k == TCKind._tk_abstract_interface) ? k : TCKind._tk_value);
    }
}
