/*
 * Answers a peer's CodeBase queries about value classes by loading the class for a repository id
 * and describing it. The answer is the class's code base annotation, a full value description
 * built from its serializable fields, or the ids of its serializable superclasses. _invoke
 * unmarshals the id and routes remote calls to the same three methods that local callers use. Each
 * of those methods goes through load, which rejects classes that cannot be found or are not
 * serializable.
 */
package com.ibm.rmi.iiop;

import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.io.ValueHandlerImpl;
import com.ibm.rmi.util.RepositoryId;

import java.io.Externalizable;
import java.io.ObjectStreamClass;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.rmi.Remote;
import java.rmi.server.RMIClassLoader;
import java.util.ArrayList;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

/** The ORB's CodeBase (SendingContext RunTime) object: describes the serializable classes this ORB can load. */
public class CodeBaseServant extends ObjectImpl implements InvokeHandler, CodeBase {
    private static final ValueHandlerImpl valueHandler = new ValueHandlerImpl();
    /** The TypeCode kinds of RepositoryId.PRIMITIVES, in that order. */
    public static final int[] KINDS = { TCKind._tk_boolean, TCKind._tk_octet, TCKind._tk_wchar, TCKind._tk_short, TCKind._tk_long, TCKind._tk_longlong, TCKind._tk_float, TCKind._tk_double };

    public String[] _ids() {
        return new String[] {"IDL:omg.org/SendingContext/CodeBase:1.0", "IDL:omg.org/SendingContext/RunTime:1.0"};
    }

    public OutputStream _invoke(String operation, InputStream in, ResponseHandler handler) {
        // Every operation takes one repository id, so it is read before dispatching; an unknown
        // operation still consumes it.
        String id = in.read_string();
        OutputStream out;
        switch (operation) {
            case "implementation":
                String url = this.implementation(id);
                out = handler.createReply();
                // A class without an annotation goes out as an empty string.
                out.write_string(url == null ? "" : url);
                return out;
            case "meta":
                FullValueDescription description = this.meta(id);
                out = handler.createReply();
                FullValueDescription.write(out, description);
                return out;
            case "bases":
                String[] bases = this.bases(id);
                out = handler.createReply();
                FullValueDescription.writeIds(out, bases);
                return out;
        }
        // Reached only when no case matched; COMPLETED_NO tells the client that nothing ran.
        throw new BAD_OPERATION(operation, 0, CompletionStatus.COMPLETED_NO);
    }

    /** The code base URL(s) the class of the id is annotated with, null when none. */
    public String implementation(String repositoryId) {
        return RMIClassLoader.getClassAnnotation(load(repositoryId));
    }

    public FullValueDescription meta(String repositoryId) {
        Class clz = load(repositoryId);
        FullValueDescription d = new FullValueDescription();
        // The simple name after the last dot, e.g. "Date" for java.util.Date; a nested class keeps
        // its $ part.
        d.name = clz.getName().substring(clz.getName().lastIndexOf('.') + 1);
        d.id = repositoryId;
        d.is_abstract = clz.isInterface();
        d.is_custom = valueHandler.isCustomMarshaled(clz);
        d.version = "1.0";
        Class base = clz.getSuperclass();
        // Only a serializable superclass becomes the base value; otherwise base_value is empty and
        // the TypeCode has no base.
        boolean hasBase = base != null && Serializable.class.isAssignableFrom(base);
        d.base_value = hasBase ? RepositoryId.createForAnyType(base) : "";
        // Members follow the class's serializable fields as serialization sees them, so they match
        // the state that is streamed.
        ObjectStreamField[] fields = ObjectStreamClass.lookup(clz).getFields();
        d.members = new ValueMember[fields.length];
        for (int i = 0; i < fields.length; i++) {
            Class type = fields[i].getType();
            // Each member is defined in this value, with version "1.0", a TypeCode from typeCode
            // and an access from the declared field.
            d.members[i] = new ValueMember(fields[i].getName(), RepositoryId.createForAnyType(type), repositoryId, "1.0", typeCode(type), null, access(clz, fields[i].getName()));
        }
        // The value TypeCode marks custom marshaling and chains the base's TypeCode when there is
        // one.
        d.type = TypeCodeImpl.value(repositoryId, d.name, d.is_custom ? org.omg.CORBA.VM_CUSTOM.value : org.omg.CORBA.VM_NONE.value, hasBase ? TypeCodeImpl.forValue(base) : null, d.members);
        return d;
    }

    /** The repository ids of the serializable superclasses, nearest first. */
    public String[] bases(String repositoryId) {
        ArrayList ids = new ArrayList();
        // Stops at the first superclass that is not serializable. For C extends B extends A, where
        // only A implements Serializable directly, the result is the id of B, then the id of A.
        for (Class k = load(repositoryId).getSuperclass(); k != null && Serializable.class.isAssignableFrom(k); k = k.getSuperclass()) {
            ids.add(RepositoryId.createForAnyType(k));
        }
        return (String[])ids.toArray(new String[ids.size()]);
    }

    // only serializable classes are described
    private static Class load(String repositoryId) {
        try {
            Class clz = RepositoryId.cache.getId(repositoryId).getClassFromType(null, null);
            // A class that loads but is not serializable falls through to the same BAD_PARAM as
            // one that is not found.
            if (Serializable.class.isAssignableFrom(clz)) {
                return clz;
            }
        } catch (ClassNotFoundException e) {
            // reported below
        }
        throw new BAD_PARAM("No serializable class for " + repositoryId, 1229124114, CompletionStatus.COMPLETED_NO);
    }

    private static TypeCode typeCode(Class type) {
        // A primitive's position in PRIMITIVES selects the kind at the same position in KINDS, so
        // the two must stay in step; index 4 gives _tk_long.
        int primitive = RepositoryId.PRIMITIVES.indexOf(type);
        if (primitive >= 0) {
            return TypeCodeImpl.get_primitive_tc(KINDS[primitive]);
        }
        // Declared types that can hold any value are described as any.
        if (type == Object.class || type == Serializable.class || type == Externalizable.class) {
            return TypeCodeImpl.get_primitive_tc(TCKind._tk_any);
        }
        // Remote interfaces are object references named by their repository id and class name;
        // every other type gets a value TypeCode.
        if (type.isInterface() && Remote.class.isAssignableFrom(type)) {
            return new TypeCodeImpl(TCKind._tk_objref, RepositoryId.createForAnyType(type), type.getName());
        }
        return TypeCodeImpl.forValue(type);
    }

    private static short access(Class clz, String field) {
        try {
            // A public declared field is a public member; every other modifier gives a private
            // member.
            return Modifier.isPublic(clz.getDeclaredField(field).getModifiers()) ? org.omg.CORBA.PUBLIC_MEMBER.value : org.omg.CORBA.PRIVATE_MEMBER.value;
        } catch (NoSuchFieldException e) {
            return org.omg.CORBA.PRIVATE_MEMBER.value; // a serialPersistentFields entry without a field
        }
    }
}
