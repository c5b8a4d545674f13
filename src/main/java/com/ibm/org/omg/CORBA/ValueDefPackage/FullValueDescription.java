package com.ibm.org.omg.CORBA.ValueDefPackage;

public final class FullValueDescription implements org.omg.CORBA.portable.IDLEntity {
}
