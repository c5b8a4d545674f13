package com.ibm.rmi.corba;

import com.ibm.rmi.iiop.CDRInputStream;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;

public class TypeCodeImpl extends TypeCode {
    public static TypeCodeImpl readTypeCode(CDRInputStream in, Object enclosing) {
        throw new NO_IMPLEMENT("readTypeCode");
    }

    public boolean equal(TypeCode tc) { throw new NO_IMPLEMENT(); }
    public boolean equivalent(TypeCode tc) { throw new NO_IMPLEMENT(); }
    public TypeCode get_compact_typecode() { throw new NO_IMPLEMENT(); }
    public TCKind kind() { throw new NO_IMPLEMENT(); }
    public String id() { throw new NO_IMPLEMENT(); }
    public String name() { throw new NO_IMPLEMENT(); }
    public int member_count() { throw new NO_IMPLEMENT(); }
    public String member_name(int index) { throw new NO_IMPLEMENT(); }
    public TypeCode member_type(int index) { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.Any member_label(int index) { throw new NO_IMPLEMENT(); }
    public TypeCode discriminator_type() { throw new NO_IMPLEMENT(); }
    public int default_index() { throw new NO_IMPLEMENT(); }
    public int length() { throw new NO_IMPLEMENT(); }
    public TypeCode content_type() { throw new NO_IMPLEMENT(); }
    public short fixed_digits() { throw new NO_IMPLEMENT(); }
    public short fixed_scale() { throw new NO_IMPLEMENT(); }
    public short member_visibility(int index) { throw new NO_IMPLEMENT(); }
    public short type_modifier() { throw new NO_IMPLEMENT(); }
    public TypeCode concrete_base_type() { throw new NO_IMPLEMENT(); }
}
