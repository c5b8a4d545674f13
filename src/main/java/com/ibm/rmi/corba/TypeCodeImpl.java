/*
 * Implements CORBA TypeCodes for every kind, keeping each kind's parameters in a few shared
 * fields; bit masks indexed by TCKind value pick which kinds use each field. Recursive types are
 * built from kind -1 placeholders. Whenever a TypeCode is constructed or given members, resolve
 * walks its nested types and points matching placeholders at it, and the accessors follow them
 * through real. equal and equivalent compare structure and track visited pairs so cycles end.
 * get_compact_typecode copies the tree without names, and readTypeCode and writeTypeCode carry the
 * CDR encoding, using stream positions for indirections.
 */
package com.ibm.rmi.corba;

import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.CDROutputStream;
import com.ibm.rmi.util.RepositoryId;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.BAD_TYPECODE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;

/** A TypeCode; a recursive placeholder (kind -1) stands for the enclosing type with its id (or at its offset) once that is built. */
public class TypeCodeImpl extends TypeCode {
    // bit masks over the TCKind values: kinds with id and name, members, member types, a length/bound, a content type
    private static final long ID = 0x1C0000000L | 1L << 14 | 1L << 15 | 1L << 16 | 1L << 17 | 1L << 21 | 1L << 22 | 1L << 29;
    /**
     * Every kind with members, including enum, which has names but no member types; MEMBER_TYPES
     * leaves enum out.
     */
    private static final long MEMBERS = 1L << 15 | 1L << 16 | 1L << 17 | 1L << 22 | 1L << 29;
    private static final long MEMBER_TYPES = 1L << 15 | 1L << 16 | 1L << 22 | 1L << 29;
    /**
     * Kinds with a length: string, sequence, array and wstring; string and wstring alone among
     * them have no content type.
     */
    private static final long LENGTH = 1L << 18 | 1L << 19 | 1L << 20 | 1L << 27;
    /**
     * Kinds with a content type: sequence, array, alias and value box.
     */
    private static final long CONTENT = 1L << 19 | 1L << 20 | 1L << 21 | 1L << 30;
    /**
     * One cached instance per kind value 0 to 32, filled lazily by get_primitive_tc.
     */
    private static final TypeCodeImpl[] primitives = new TypeCodeImpl[33];

    private final int kind;
    /**
     * recursive(null, offset) stores null here.
     */
    private String id = "";
    private String name = "";
    private String[] memberNames;
    private TypeCode[] memberTypes;
    private Any[] labels;
    private short[] visibility;
    private TypeCode content; // content, original, boxed or concrete base type, union discriminator
    private int length; // bound or length; union default index; placeholder offset (-1 for an id placeholder)
    private short digits;
    private short scale; // fixed scale or value type modifier
    /**
     * The type a placeholder stands for, set once by resolve; null for every other TypeCode.
     */
    private TypeCodeImpl resolved;

    public TypeCodeImpl(int kind) {
        this.kind = kind;
    }

    public TypeCodeImpl(int kind, String id, String name) {
        this.kind = kind;
        this.id = id;
        this.name = name;
    }

    public TypeCodeImpl(int kind, String id, String name, TypeCode content, int length) {
        this(kind, id, name);
        this.content = content;
        this.length = length;
        // Links placeholders inside the content, at depth 1, to this TypeCode, so a placeholder
        // with offset 0 resolves to this type itself.
        this.resolve(content, 1, new IdentityHashMap());
    }

    public static TypeCodeImpl get_primitive_tc(int kind) {
        // Rejects kinds above 32 and kinds that need parameters; string and wstring pass, giving
        // the shared unbounded form with length 0.
        if (kind < 0 || kind > 32 || ((ID | CONTENT | 1L << TCKind._tk_fixed) >> kind & 1) != 0) {
            throw new BAD_PARAM("not a primitive TypeCode kind " + kind, 1330446338, CompletionStatus.COMPLETED_NO);
        }
        // Locking the array gives two racing callers the same instance for a kind.
        synchronized (primitives) {
            if (primitives[kind] == null) {
                primitives[kind] = new TypeCodeImpl(kind);
            }
            return primitives[kind];
        }
    }

    public static TypeCodeImpl fixed(short digits, short scale) {
        TypeCodeImpl tc = new TypeCodeImpl(TCKind._tk_fixed);
        tc.digits = digits;
        tc.scale = scale;
        return tc;
    }

    /** A placeholder for the enclosing type with this id, or (id null) the type offset levels above the sequence holding it. */
    public static TypeCodeImpl recursive(String id, int offset) {
        TypeCodeImpl tc = new TypeCodeImpl(-1, id, "");
        // An id placeholder stores -1; resolve's depth starts at 1, so offset + 1 never matches
        // it, and it resolves only by id.
        tc.length = (id == null) ? offset : -1;
        return tc;
    }

    public static TypeCodeImpl struct(int kind, String id, String name, StructMember[] members) {
        TypeCodeImpl tc = new TypeCodeImpl(kind, id, name);
        String[] names = new String[members.length];
        TypeCode[] types = new TypeCode[members.length];
        for (int i = 0; i < members.length; i++) {
            names[i] = members[i].name;
            types[i] = members[i].type;
        }
        return tc.setMembers(names, types, null, null);
    }

    public static TypeCodeImpl union(String id, String name, TypeCode discriminator, UnionMember[] members) {
        // The discriminator goes into content, and the default index starts at -1, meaning no
        // default member.
        TypeCodeImpl tc = new TypeCodeImpl(TCKind._tk_union, id, name, discriminator, -1);
        String[] names = new String[members.length];
        TypeCode[] types = new TypeCode[members.length];
        Any[] labels = new Any[members.length];
        for (int i = 0; i < members.length; i++) {
            names[i] = members[i].name;
            types[i] = members[i].type;
            labels[i] = members[i].label;
            // A label holding an octet marks the default member; if several do, the last one wins.
            if (labels[i].type().kind().value() == TCKind._tk_octet) {
                tc.length = i;
            }
        }
        return tc.setMembers(names, types, labels, null);
    }

    public static TypeCodeImpl value(String id, String name, short modifier, TypeCode base, ValueMember[] members) {
        // A missing concrete base is stored as tk_null, so content is set for every value type
        // built here.
        TypeCodeImpl tc = new TypeCodeImpl(TCKind._tk_value, id, name, base == null ? get_primitive_tc(TCKind._tk_null) : base, 0);
        tc.scale = modifier;
        String[] names = new String[members.length];
        TypeCode[] types = new TypeCode[members.length];
        short[] access = new short[members.length];
        for (int i = 0; i < members.length; i++) {
            names[i] = members[i].name;
            types[i] = members[i].type;
            access[i] = members[i].access;
        }
        return tc.setMembers(names, types, null, access);
    }

    /** The TypeCode an Any gives a Java value: a WStringValue box for String, else a value type with the class's repository id. */
    public static TypeCodeImpl forValue(Class clz) {
        if (clz == String.class) {
            // The box's content is the shared unbounded wstring TypeCode.
            return new TypeCodeImpl(TCKind._tk_value_box, RepositoryId.kWStringValueRepID, "WStringValue", get_primitive_tc(TCKind._tk_wstring), 0);
        }
        // The name is the class name without its package: Foo for a.b.Foo. A null class gives
        // ValueBase.
        String name = (clz == null) ? "ValueBase" : clz.getName().substring(clz.getName().lastIndexOf('.') + 1);
        return value(RepositoryId.createForAnyType(clz), name, org.omg.CORBA.VM_NONE.value, null, new ValueMember[0]);
    }

    public TypeCodeImpl setMembers(String[] names, TypeCode[] types, Any[] labels, short[] visibility) {
        this.memberNames = names;
        this.memberTypes = types;
        this.labels = labels;
        this.visibility = visibility;
        // Each member type gets a fresh identity map and starts at depth 1.
        for (int i = 0; types != null && i < types.length; i++) {
            this.resolve(types[i], 1, new IdentityHashMap());
        }
        return this;
    }

    private void resolve(TypeCode t, int depth, Map seen) {
        // Types of other classes are not walked, and the identity map stops the walk from visiting
        // a TypeCode twice, so cycles end.
        if (!(t instanceof TypeCodeImpl) || seen.put(t, t) != null) {
            return;
        }
        TypeCodeImpl c = (TypeCodeImpl)t;
        if (c.kind == -1) {
            // A placeholder already resolved is never rebound. An offset n matches when the
            // placeholder sits n + 1 levels below this type.
            if (c.resolved == null && (this.id.equals(c.id) || c.length + 1 == depth)) {
                c.resolved = this;
            }
            return;
        }
        // A union's content is its discriminator and is skipped; its members are still walked.
        if (c.kind != TCKind._tk_union) {
            this.resolve(c.content, depth + 1, seen);
        }
        for (int i = 0; c.memberTypes != null && i < c.memberTypes.length; i++) {
            this.resolve(c.memberTypes[i], depth + 1, seen);
        }
    }

    private static TypeCode real(TypeCode tc) {
        // Chains of placeholders are followed to the first concrete TypeCode.
        while (tc instanceof TypeCodeImpl && ((TypeCodeImpl)tc).kind == -1) {
            tc = ((TypeCodeImpl)tc).resolved;
            if (tc == null) {
                // Using a placeholder before its enclosing type exists fails here in every
                // accessor.
                throw new BAD_TYPECODE("unresolved recursive TypeCode", 1330446337, CompletionStatus.COMPLETED_NO);
            }
        }
        return tc;
    }

    private TypeCodeImpl check(long mask) throws BadKind {
        TypeCodeImpl t = (TypeCodeImpl)real(this);
        // The kind's bit must be set in the mask: length() on a struct (kind 15) finds bit 15
        // clear in LENGTH and throws BadKind.
        if ((mask >> t.kind & 1) == 0) {
            throw new BadKind();
        }
        return t;
    }

    private TypeCodeImpl member(int index, long mask) throws BadKind, Bounds {
        TypeCodeImpl t = this.check(mask);
        if (index < 0 || index >= t.memberNames.length) {
            throw new Bounds();
        }
        return t;
    }

    public boolean equal(TypeCode tc) {
        // equal also compares names; equivalent ignores names and unwraps aliases.
        return equal(this, tc, new ArrayList(), false);
    }

    public boolean equivalent(TypeCode tc) {
        return equal(this, tc, new ArrayList(), true);
    }

    private static boolean equal(TypeCode a, TypeCode b, List seen, boolean equiv) {
        try {
            a = real(a);
            b = real(b);
            if (a == null || b == null) {
                // Two missing types, such as value types without a concrete base, are equal; one
                // missing alone is not.
                return a == b; // no concrete base type
            }
            while (equiv && a.kind().value() == TCKind._tk_alias) {
                a = real(a.content_type());
            }
            while (equiv && b.kind().value() == TCKind._tk_alias) {
                b = real(b.content_type());
            }
            // Pairs already under comparison count as equal, so recursive types stop here instead
            // of recursing forever.
            for (int i = 0; i < seen.size(); i += 2) {
                if (seen.get(i) == a && seen.get(i + 1) == b) {
                    return true;
                }
            }
            seen.add(a);
            seen.add(b);
            int k = a.kind().value();
            // The same object is equal; differing kinds are not.
            if (a == b || k != b.kind().value()) {
                return a == b;
            }
            if ((ID >> k & 1) != 0) {
                // With both ids present, equivalence is decided by the ids alone; otherwise the
                // structure is compared.
                if (equiv && a.id().length() > 0 && b.id().length() > 0) {
                    return a.id().equals(b.id());
                }
                // For equal, ids and names must match exactly, so an empty id matches only an
                // empty id.
                if (!a.id().equals(b.id()) || (!equiv && !a.name().equals(b.name()))) {
                    return false;
                }
            }
            if ((LENGTH >> k & 1) != 0 && a.length() != b.length()) {
                return false;
            }
            if (k == TCKind._tk_fixed) {
                return a.fixed_digits() == b.fixed_digits() && a.fixed_scale() == b.fixed_scale();
            }
            // Content types are compared recursively with the same seen list.
            if ((CONTENT >> k & 1) != 0 && !equal(a.content_type(), b.content_type(), seen, equiv)) {
                return false;
            }
            if (k == TCKind._tk_union && (a.default_index() != b.default_index() || !equal(a.discriminator_type(), b.discriminator_type(), seen, equiv))) {
                return false;
            }
            if (k == TCKind._tk_value && (a.type_modifier() != b.type_modifier() || !equal(a.concrete_base_type(), b.concrete_base_type(), seen, equiv))) {
                return false;
            }
            // Kinds without members are equal once the checks above pass.
            if ((MEMBERS >> k & 1) == 0) {
                return true;
            }
            if (a.member_count() != b.member_count()) {
                return false;
            }
            for (int i = 0; i < a.member_count(); i++) {
                // equal requires matching member names and equivalent does not. Labels are
                // compared with Any.equal, and value members also by visibility.
                if ((!equiv && !a.member_name(i).equals(b.member_name(i)))
                        || ((MEMBER_TYPES >> k & 1) != 0 && !equal(a.member_type(i), b.member_type(i), seen, equiv))
                        || (k == TCKind._tk_union && !a.member_label(i).equal(b.member_label(i)))
                        || (k == TCKind._tk_value && a.member_visibility(i) != b.member_visibility(i))) {
                    return false;
                }
            }
            return true;
        } catch (BadKind | Bounds e) {
            // Any BadKind or Bounds from the accessors means the types differ.
            return false;
        }
    }

    public TypeCode get_compact_typecode() {
        // Placeholders are followed first, so the copy starts at a concrete type.
        return ((TypeCodeImpl)real(this)).compact(new IdentityHashMap());
    }

    private TypeCode compact(Map done) {
        // Kinds with no id, members or content, such as primitives, strings and fixed, are
        // returned unchanged.
        if (((ID | MEMBERS | CONTENT) >> this.kind & 1) == 0) {
            return this;
        }
        // done maps each original to its copy. Storing the copy before its children lets recursive
        // references reuse it, keeping cycles.
        TypeCodeImpl c = (TypeCodeImpl)done.get(this);
        if (c == null) {
            // The copy keeps the id but blanks the type name and, below, every member name; labels
            // and visibilities share the original arrays.
            c = new TypeCodeImpl(this.kind, this.id, "");
            done.put(this, c);
            c.content = compact(this.content, done);
            c.length = this.length;
            c.scale = this.scale;
            c.labels = this.labels;
            c.visibility = this.visibility;
            if (this.memberNames != null) {
                c.memberNames = new String[this.memberNames.length];
                java.util.Arrays.fill(c.memberNames, "");
            }
            if (this.memberTypes != null) {
                c.memberTypes = new TypeCode[this.memberTypes.length];
                for (int i = 0; i < c.memberTypes.length; i++) {
                    c.memberTypes[i] = compact(this.memberTypes[i], done);
                }
            }
        }
        return c;
    }

    private static TypeCode compact(TypeCode tc, Map done) {
        if (tc == null) {
            return null;
        }
        tc = real(tc);
        // TypeCodes of other classes are compacted by their own method, outside the shared map.
        return (tc instanceof TypeCodeImpl) ? ((TypeCodeImpl)tc).compact(done) : tc.get_compact_typecode();
    }

    public TCKind kind() {
        // The kind is taken from the resolved type, so a placeholder reports the kind of what it
        // stands for.
        return TCKind.from_int(((TypeCodeImpl)real(this)).kind);
    }

    public String id() throws BadKind {
        return this.check(ID).id;
    }

    public String name() throws BadKind {
        return this.check(ID).name;
    }

    public int member_count() throws BadKind {
        return this.check(MEMBERS).memberNames.length;
    }

    public String member_name(int index) throws BadKind, Bounds {
        return this.member(index, MEMBERS).memberNames[index];
    }

    public TypeCode member_type(int index) throws BadKind, Bounds {
        // Member types are returned resolved, so callers get no placeholders.
        return real(this.member(index, MEMBER_TYPES).memberTypes[index]);
    }

    public Any member_label(int index) throws BadKind, Bounds {
        // Labels come as stored, so the default member's label is the octet that marks it.
        return this.member(index, 1L << TCKind._tk_union).labels[index];
    }

    public TypeCode discriminator_type() throws BadKind {
        return real(this.check(1L << TCKind._tk_union).content);
    }

    public int default_index() throws BadKind {
        // -1 when no member is the default.
        return this.check(1L << TCKind._tk_union).length;
    }

    public int length() throws BadKind {
        return this.check(LENGTH).length;
    }

    public TypeCode content_type() throws BadKind {
        return real(this.check(CONTENT).content);
    }

    public short fixed_digits() throws BadKind {
        return this.check(1L << TCKind._tk_fixed).digits;
    }

    public short fixed_scale() throws BadKind {
        return this.check(1L << TCKind._tk_fixed).scale;
    }

    public short member_visibility(int index) throws BadKind, Bounds {
        return this.member(index, 1L << TCKind._tk_value).visibility[index];
    }

    public short type_modifier() throws BadKind {
        return this.check(1L << TCKind._tk_value).scale;
    }

    public TypeCode concrete_base_type() throws BadKind {
        TypeCode base = real(this.check(1L << TCKind._tk_value).content);
        // A stored tk_null base means none and is reported as null.
        return base.kind().value() == TCKind._tk_null ? null : base;
    }

    /** Reads a TypeCode; complex parameters come in an encapsulation, -1 is an indirection to an earlier TypeCode of this stream. */
    public static TypeCodeImpl readTypeCode(CDRInputStream in, Object enclosing) {
        int k = in.read_long();
        // pos is where the kind was read; an encapsulated TypeCode is registered there so later
        // indirections can point at it.
        int pos = in.get_offset() - 4;
        if (k == -1) {
            // The offset is measured before it is read, so it is relative to the offset field: -8
            // read at position 40 points to 32.
            TypeCodeImpl tc = in.getTypeAtPosition(in.get_offset() + in.read_long());
            if (tc == null) {
                // An offset that lands on no registered TypeCode is a MARSHAL error.
                throw new MARSHAL("bad TypeCode indirection", 1229125815, CompletionStatus.COMPLETED_NO);
            }
            return tc;
        }
        if (k < 0 || k > 32) {
            throw new MARSHAL("bad TypeCode kind " + k, 1229125816, CompletionStatus.COMPLETED_NO);
        }
        // String and wstring carry only their bound, with no encapsulation.
        if ((LENGTH >> k & 1) != 0 && (CONTENT >> k & 1) == 0) {
            return new TypeCodeImpl(k, "", "", null, in.read_ulong());
        }
        if (k == TCKind._tk_fixed) {
            return fixed(in.read_ushort(), in.read_short());
        }
        // Kinds without parameters share the primitive instances.
        if (((ID | CONTENT) >> k & 1) == 0) {
            return get_primitive_tc(k);
        }
        // Complex kinds read their parameters from an encapsulation of the given length, with its
        // own byte order.
        CDRInputStream e = new CDRInputStream(in, in.read_ulong());
        e.consumeEndian();
        TypeCodeImpl tc = new TypeCodeImpl(k);
        // Registering before the parameters are read lets a member type indirect back to this
        // TypeCode, which is how recursion appears on the wire.
        in.addTypeAtPosition(tc, pos);
        if ((ID >> k & 1) != 0) {
            tc.id = e.read_string();
            tc.name = e.read_string();
        }
        if (k == TCKind._tk_union) {
            tc.content = readTypeCode(e, tc);
            tc.length = e.read_long();
        } else if (k == TCKind._tk_value) {
            tc.scale = e.read_short();
            tc.content = readTypeCode(e, tc);
        } else if ((CONTENT >> k & 1) != 0) {
            tc.content = readTypeCode(e, tc);
            if (k == TCKind._tk_sequence || k == TCKind._tk_array) {
                tc.length = e.read_ulong();
            }
        }
        if ((MEMBERS >> k & 1) != 0) {
            int n = e.read_ulong();
            // The count may not exceed the encapsulation's size, so a corrupt count cannot
            // allocate arrays larger than the data could fill.
            if (n < 0 || n > e.getSize()) {
                throw new MARSHAL("bad TypeCode member count " + n, 1229125817, CompletionStatus.COMPLETED_NO);
            }
            tc.memberNames = new String[n];
            tc.memberTypes = (k == TCKind._tk_enum) ? null : new TypeCode[n];
            tc.labels = (k == TCKind._tk_union) ? new Any[n] : null;
            tc.visibility = (k == TCKind._tk_value) ? new short[n] : null;
            for (int i = 0; i < n; i++) {
                if (k == TCKind._tk_union) {
                    // Labels are read as values of the discriminator type.
                    tc.labels[i] = new AnyImpl(in.orb());
                    tc.labels[i].read_value(e, tc.content);
                    // The default member's label becomes octet 0, the same marker union() and
                    // writeTypeCode use.
                    if (i == tc.length) {
                        tc.labels[i].insert_octet((byte)0);
                    }
                }
                tc.memberNames[i] = e.read_string();
                if (k != TCKind._tk_enum) {
                    // Member types may be indirections to tc itself, registered above.
                    tc.memberTypes[i] = readTypeCode(e, tc);
                }
                if (k == TCKind._tk_value) {
                    tc.visibility[i] = e.read_short();
                }
            }
        }
        return tc;
    }

    /** Writes any TypeCode; positions maps the TypeCodes written so far to their stream positions, base is out's position in the stream. */
    public static void writeTypeCode(CDROutputStream out, TypeCode tc, Map positions, int base) {
        try {
            // Placeholders are written as the types they stand for.
            tc = real(tc);
            Integer at = (Integer)positions.get(tc);
            if (at != null) {
                out.write_long(-1);
                // The offset is measured from the absolute position of this offset field: a
                // TypeCode at 8 with the field at 40 gives -32.
                out.write_long(at.intValue() - base - out.get_offset());
                return;
            }
            int k = tc.kind().value();
            out.write_long(k);
            // Absolute position of the kind just written, recorded below for later indirections.
            int pos = base + out.get_offset() - 4;
            if ((LENGTH >> k & 1) != 0 && (CONTENT >> k & 1) == 0) {
                out.write_ulong(tc.length());
            } else if (k == TCKind._tk_fixed) {
                out.write_ushort(tc.fixed_digits());
                out.write_short(tc.fixed_scale());
            }
            // Simple kinds are written inline each time and never get a position.
            if (((ID | CONTENT) >> k & 1) == 0) {
                return;
            }
            // The position is recorded before the parameters, so member types that lead back to tc
            // become indirections.
            positions.put(tc, Integer.valueOf(pos));
            CDROutputStream e = out.newEncapsulation(false);
            // Absolute start of the encapsulation's data: out's offset rounded up to 4 for the
            // length field, plus its 4 bytes; with base 0 and offset 10 that is 12 + 4 = 16.
            int eBase = base + ((out.get_offset() + 3) & ~3) + 4;
            if ((ID >> k & 1) != 0) {
                e.write_string(tc.id());
                e.write_string(tc.name());
            }
            if (k == TCKind._tk_union) {
                writeTypeCode(e, tc.discriminator_type(), positions, eBase);
                e.write_long(tc.default_index());
            } else if (k == TCKind._tk_value) {
                e.write_short(tc.type_modifier());
                // A value type without a concrete base is sent with a tk_null TypeCode.
                writeTypeCode(e, tc.concrete_base_type() == null ? get_primitive_tc(TCKind._tk_null) : tc.concrete_base_type(), positions, eBase);
            } else if ((CONTENT >> k & 1) != 0) {
                writeTypeCode(e, tc.content_type(), positions, eBase);
                if (k == TCKind._tk_sequence || k == TCKind._tk_array) {
                    e.write_ulong(tc.length());
                }
            }
            if ((MEMBERS >> k & 1) != 0) {
                e.write_ulong(tc.member_count());
                for (int i = 0; i < tc.member_count(); i++) {
                    if (k == TCKind._tk_union) {
                        if (i == tc.default_index()) {
                            // The default member is written with a discriminator-typed 0, not its
                            // stored octet label.
                            AnyImpl.writeDiscriminator(e, tc.discriminator_type(), 0);
                        } else {
                            tc.member_label(i).write_value(e);
                        }
                    }
                    e.write_string(tc.member_name(i));
                    if (k != TCKind._tk_enum) {
                        writeTypeCode(e, tc.member_type(i), positions, eBase);
                    }
                    if (k == TCKind._tk_value) {
                        e.write_short(tc.member_visibility(i));
                    }
                }
            }
            // The encapsulation is appended to out only after all its parameters are written.
            out.writeEncapsulation(e);
        } catch (BadKind | Bounds ex) {
            // BadKind or Bounds from the accessors become BAD_TYPECODE.
            throw new BAD_TYPECODE(ex.toString(), 1330446337, CompletionStatus.COMPLETED_NO);
        }
    }
}
