/*
 * Reads and writes the OMG FullValueDescription struct field by field in IDL order, with no field
 * names on the wire, so read and write must keep the same order. The three sequences it does not
 * hold are written as zero counts, and read checks through none that each count it meets is zero,
 * throwing MARSHAL otherwise. readIds and writeIds handle a sequence of repository id strings as a
 * ulong count followed by the strings, and _CodeBaseStub also uses readIds to decode the bases
 * reply.
 */
package com.ibm.org.omg.CORBA.ValueDefPackage;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.ValueMemberSeqHelper;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/** The OMG FullValueDescription struct; operations, attributes and initializers cross the wire as empty sequences. */
public final class FullValueDescription implements org.omg.CORBA.portable.IDLEntity {
    /**
     * The fields start as empty strings and empty arrays so that a new description can be written
     * without setting each one; type starts null.
     */
    public String name = "";
    public String id = "";
    public boolean is_abstract;
    public boolean is_custom;
    public String defined_in = "";
    public String version = "";
    public ValueMember[] members = new ValueMember[0];
    public String[] supported_interfaces = new String[0];
    public String[] abstract_base_values = new String[0];
    public boolean is_truncatable;
    public String base_value = "";
    public TypeCode type;

    public static FullValueDescription read(InputStream in) {
        FullValueDescription d = new FullValueDescription();
        d.name = in.read_string();
        d.id = in.read_string();
        d.is_abstract = in.read_boolean();
        d.is_custom = in.read_boolean();
        d.defined_in = in.read_string();
        d.version = in.read_string();
        // The two counts between version and members stand for operations and attributes, and the
        // one after members for initializers, matching the zeros that write puts in the same
        // places.
        none(in);
        none(in);
        d.members = ValueMemberSeqHelper.read(in);
        none(in);
        d.supported_interfaces = readIds(in);
        d.abstract_base_values = readIds(in);
        d.is_truncatable = in.read_boolean();
        d.base_value = in.read_string();
        d.type = in.read_TypeCode();
        return d;
    }

    public static void write(OutputStream out, FullValueDescription d) {
        out.write_string(d.name);
        out.write_string(d.id);
        out.write_boolean(d.is_abstract);
        out.write_boolean(d.is_custom);
        out.write_string(d.defined_in);
        out.write_string(d.version);
        // Zero counts for operations and attributes, read back by the two none calls.
        out.write_ulong(0);
        out.write_ulong(0);
        ValueMemberSeqHelper.write(out, d.members);
        out.write_ulong(0);
        writeIds(out, d.supported_interfaces);
        writeIds(out, d.abstract_base_values);
        out.write_boolean(d.is_truncatable);
        out.write_string(d.base_value);
        out.write_TypeCode(d.type);
    }

    // operations, attributes and initializers are not described: only empty sequences can be read
    private static void none(InputStream in) {
        // Only the count is consumed; a nonzero count throws before any element is read, leaving
        // the stream partway through the struct.
        if (in.read_ulong() != 0) {
            throw new MARSHAL("FullValueDescription with operations, attributes or initializers", 1229125805, CompletionStatus.COMPLETED_MAYBE);
        }
    }

    public static String[] readIds(InputStream in) {
        // The array is sized straight from the stream; a ulong above the int range reads as
        // negative and array creation throws NegativeArraySizeException.
        String[] ids = new String[in.read_ulong()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = in.read_string();
        }
        return ids;
    }

    public static void writeIds(OutputStream out, String[] ids) {
        // A null array throws NullPointerException at ids.length; the count always matches the
        // number of strings written.
        out.write_ulong(ids.length);
        for (int i = 0; i < ids.length; i++) {
            out.write_string(ids[i]);
        }
    }
}
