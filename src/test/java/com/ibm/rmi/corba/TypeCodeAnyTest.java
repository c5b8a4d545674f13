/*
 * Checks how the ORB marshals TypeCodes and Anys by writing them to an ORB output stream, reading
 * them back through the matching input stream, and comparing the results with equal or equivalent.
 * All the tests share one static ORB of the IBM IIOP ORB class, created once when the class loads.
 * The cases are a recursive struct and its compact form, a struct held in an Any, value TypeCodes
 * and Anys holding values, and a malformed indirection that must be rejected.
 */
package com.ibm.rmi.corba;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.VM_NONE;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

class TypeCodeAnyTest {
    /**
     * Built once through orb() when the class loads and used by every test; nothing here shuts it
     * down.
     */
    static final org.omg.CORBA.ORB orb = orb();

    static org.omg.CORBA.ORB orb() {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        return org.omg.CORBA.ORB.init(new String[0], p);
    }

    @Test
    void recursiveStructTypeCodeRoundTrips() throws Exception {
        // struct Node { long value; sequence<Node> kids; Node::kids alias; }
        TypeCode kids = orb.create_sequence_tc(0, orb.create_recursive_tc("IDL:Node:1.0"));
        // The recursive TypeCode inside kids names Node only by repository id, so it resolves to
        // the struct created here with the same id; the alias member reaches Node through one more
        // level of nesting.
        TypeCode node = orb.create_struct_tc("IDL:Node:1.0", "Node", new StructMember[] {
                new StructMember("value", orb.get_primitive_tc(TCKind.tk_long), null),
                new StructMember("kids", kids, null),
                new StructMember("more", orb.create_alias_tc("IDL:Kids:1.0", "Kids", kids), null) });
        OutputStream out = orb.create_output_stream();
        out.write_TypeCode(node);
        // The compact form written second drops the optional names, so it can be told apart from
        // the full copy after reading.
        out.write_TypeCode(node.get_compact_typecode());
        InputStream in = out.create_input_stream();
        TypeCode read = in.read_TypeCode();
        assertTrue(read.equal(node));
        // The recursion must come back as the very TypeCode just read, not a copy: member 1 is
        // sequence<Node>, so its content type is Node, and member 2 is an alias whose content is
        // that sequence, whose content is Node again.
        assertSame(read, read.member_type(1).content_type());
        assertSame(read, read.member_type(2).content_type().content_type());
        TypeCode compact = in.read_TypeCode();
        assertEquals("", compact.member_name(0));
        // Under CORBA rules equal also compares names and equivalent ignores them, so the
        // name-stripped compact copy passes only the second test.
        assertFalse(compact.equal(node));
        assertTrue(compact.equivalent(node));
    }

    @Test
    void anyHoldingStructRoundTrips() {
        // A string bound of 0 means an unbounded string, and the any member lets a nested Any
        // travel inside the struct.
        TypeCode point = orb.create_struct_tc("IDL:Point:1.0", "Point", new StructMember[] {
                new StructMember("x", orb.get_primitive_tc(TCKind.tk_double), null),
                new StructMember("name", orb.create_string_tc(0), null),
                new StructMember("extra", orb.get_primitive_tc(TCKind.tk_any), null) });
        Any inner = orb.create_any();
        inner.insert_Value("boxed");
        Any any = orb.create_any();
        // The struct's value is marshalled by hand in member order (double, string, any), and
        // read_value then takes those bytes into the Any under the point TypeCode; writing them in
        // any other order would misalign every member.
        OutputStream value = any.create_output_stream();
        value.write_double(1.5);
        value.write_string("p");
        value.write_any(inner);
        any.read_value(value.create_input_stream(), point);

        OutputStream out = orb.create_output_stream();
        // write_any sends the TypeCode ahead of the value, which is what lets read_any rebuild
        // both without being told the type.
        out.write_any(any);
        Any read = out.create_input_stream().read_any();
        assertTrue(read.equal(any));
        assertTrue(read.type().equal(point));
        // The Any's own input stream gives the members back in declaration order, including the
        // nested Any with its boxed string.
        InputStream in = read.create_input_stream();
        assertEquals(1.5, in.read_double());
        assertEquals("p", in.read_string());
        assertEquals("boxed", in.read_any().extract_Value());
    }

    @Test
    void valueTypeCodesAndAnysCompare() {
        // no concrete base type
        TypeCode a = orb.create_value_tc("IDL:V:1.0", "V", VM_NONE.value, null, new ValueMember[0]);
        TypeCode b = orb.create_value_tc("IDL:V:1.0", "V", VM_NONE.value, null, new ValueMember[0]);
        assertTrue(a.equal(b));
        assertTrue(a.equivalent(b));
        // insert_Value boxes 41 as an Integer in each Any, and the two separately filled Anys must
        // still compare equal.
        Any x = orb.create_any(), y = orb.create_any();
        x.insert_Value(41);
        y.insert_Value(41);
        assertTrue(x.equal(y));
    }

    @Test
    void badTypeCodeIndirectionGivesMarshal() {
        // Under CDR a kind of -1 (0xffffffff) marks a TypeCode indirection, and the next long is
        // an offset counted from its own position, which is byte 4; -64 therefore points 60 bytes
        // before the start of the stream, so read_TypeCode has to throw MARSHAL.
        OutputStream out = orb.create_output_stream();
        out.write_long(-1);
        out.write_long(-64);
        assertThrows(MARSHAL.class, out.create_input_stream()::read_TypeCode);
    }
}
