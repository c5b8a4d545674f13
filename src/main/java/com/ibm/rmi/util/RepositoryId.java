/*
 * Maps between Java types and CORBA repository id strings. createForAnyType builds an id from a
 * class, using a Helper's id for IDL types, or computeHash and hex for RMI ids. getClassName goes
 * the other way, from id to class name, and loadClass or getClassFromType then loads that class.
 * Cache shares one RepositoryId per id string. The static tag methods read flag bits out of a
 * value tag.
 */
package com.ibm.rmi.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectStreamClass;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.rmi.Remote;
import java.rmi.server.RMIClassLoader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

import org.omg.CORBA.portable.IDLEntity;

import sun.reflect.ReflectionFactory;

public class RepositoryId {
    public static final String kClassDescValueRepID = "RMI:javax.rmi.CORBA.ClassDesc:2BABDA04587ADCCC:CFBF02CF5294176B";
    public static final String kWStringValueRepID = "IDL:omg.org/CORBA/WStringValue:1.0";
    public static final String kValueBaseRepID = "IDL:omg.org/CORBA/ValueBase:1.0";
    /**
     * Shared by all callers; Cache synchronizes its own lookups.
     */
    public static final Cache cache = new Cache();
    /**
     * The order must match the letters "ZBCSIJFDV" that signature indexes with it.
     */
    public static final java.util.List<Class> PRIMITIVES = java.util.Arrays.asList(boolean.class, byte.class, char.class, short.class, int.class, long.class, float.class, double.class, void.class);

    private final String id;

    RepositoryId(String id) {
        this.id = id;
    }

    public static class Cache {
        private final Hashtable ids = new Hashtable();

        /**
         * Synchronized, so concurrent first lookups of one string still share a single instance.
         */
        public synchronized RepositoryId getId(String id) {
            RepositoryId result = (RepositoryId)this.ids.get(id);
            if (result == null) {
                result = new RepositoryId(id);
                this.ids.put(id, result);
            }
            return result;
        }
    }

    /** The repository id of a Java type per the Java-to-IDL mapping; null (no type known) gives the ValueBase id. */
    public static String createForAnyType(Class type) {
        if (type == null) {
            return kValueBaseRepID;
        }
        if (type == String.class) {
            return kWStringValueRepID;
        }
        if (type == Class.class) {
            return kClassDescValueRepID;
        }
        // Remote interfaces get a hash field of sixteen zero digits and no SUID.
        if (type.isInterface() && Remote.class.isAssignableFrom(type)) {
            return "RMI:" + type.getName() + ":0000000000000000";
        }
        if (!type.isArray() && IDLEntity.class.isAssignableFrom(type)) {
            try {
                // The Helper class is loaded and initialized with the type's own loader, and its
                // static id() is called.
                return (String)Class.forName(type.getName() + "Helper", true, type.getClassLoader()).getMethod("id").invoke(null);
            } catch (Exception e) {
                // Any failure falls back to the name. For example, org.omg.CORBA.Any becomes
                // org/omg/CORBA/Any, then IDL:omg.org/CORBA/Any:1.0.
                String name = type.getName().replace('.', '/');
                return "IDL:" + (name.startsWith("org/omg/") ? "omg.org/" + name.substring(8) : name) + ":1.0";
            }
        }
        Class base = type;
        // Arrays take hash and SUID from their innermost component but keep the array's own name,
        // for example RMI:[Lfoo.Bar;:hash:suid.
        while (base.isArray()) {
            base = base.getComponentType();
        }
        if (base.isPrimitive()) {
            return "RMI:" + type.getName() + ":0000000000000000";
        }
        String id = "RMI:" + type.getName() + ":" + hex(computeHash(base));
        // The SUID is appended only when the base type is serializable.
        return Serializable.class.isAssignableFrom(base) ? id + ":" + hex(ObjectStreamClass.lookup(base).getSerialVersionUID()) : id;
    }

    private static String hex(long value) {
        String s = Long.toHexString(value).toUpperCase();
        // Left-pads to 16 digits: 0x1F becomes "000000000000001F". A negative value already has 16
        // digits and gets no padding.
        return "0000000000000000".substring(s.length()) + s;
    }

    /** The Java-to-IDL class hash: 0 for non-serializable types, 1 for Externalizable, else SHA-1 of super hash, custom flag and fields. */
    public static long computeHash(Class type) {
        // Interfaces get 0 even when they extend Serializable.
        if (!Serializable.class.isAssignableFrom(type) || type.isInterface()) {
            return 0;
        }
        if (Externalizable.class.isAssignableFrom(type)) {
            return 1;
        }
        try {
            MessageDigest md = MessageDigest.getInstance("SHA");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            if (type.getSuperclass() != null) {
                // The superclass hash goes first, recursively; a non-serializable superclass
                // contributes 0.
                data.writeLong(computeHash(type.getSuperclass()));
            }
            // 2 when the class declares writeObject, as the reflection factory reports it,
            // otherwise 1.
            data.writeInt(ReflectionFactory.getReflectionFactory().writeObjectForSerialization(type) != null ? 2 : 1);
            ObjectStreamField[] fields = ObjectStreamClass.lookup(type).getFields();
            // Fields are sorted by name so the hash does not depend on declaration order.
            java.util.Arrays.sort(fields, (a, b) -> a.getName().compareTo(b.getName()));
            for (int i = 0; i < fields.length; i++) {
                data.writeUTF(fields[i].getName());
                data.writeUTF(signature(fields[i].getType()));
            }
            data.flush();
            byte[] digest = md.digest(bytes.toByteArray());
            long hash = 0;
            for (int i = 0; i < 8; i++) {
                // The first 8 digest bytes are read little-endian: digest bytes 01 02 … 08 give
                // 0x0807060504030201.
                hash += (long)(digest[i] & 0xFF) << (i * 8);
            }
            return hash;
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new org.omg.CORBA.INTERNAL(e.toString());
        }
    }

    private static String signature(Class type) {
        if (type.isArray()) {
            // Array names already use descriptor form, for example [Ljava.lang.String; becomes
            // [Ljava/lang/String;.
            return type.getName().replace('.', '/');
        }
        if (!type.isPrimitive()) {
            return "L" + type.getName().replace('.', '/') + ";";
        }
        // The type's index in PRIMITIVES picks its letter: int is at index 4, giving 'I'.
        return String.valueOf("ZBCSIJFDV".charAt(PRIMITIVES.indexOf(type)));
    }

    public static boolean isChunkedEncoding(int valueTag) {
        return (valueTag & 8) != 0;
    }

    public static boolean isCodeBasePresent(int valueTag) {
        return (valueTag & 1) != 0;
    }

    public static int getTypeInfo(int valueTag) {
        // Keeps only the bits 2 and 4, so the result is 0, 2, 4 or 6.
        return valueTag & 6;
    }

    /** The Java class name this id stands for: String, Class, the RMI name, or the IDL name with "omg.org" made "org.omg". */
    public String getClassName() {
        if (this.id.equals(kWStringValueRepID) || this.id.equals(kClassDescValueRepID)) {
            return this.id.equals(kWStringValueRepID) ? "java.lang.String" : "java.lang.Class";
        }
        if (this.id.startsWith("RMI:")) {
            // Takes the text between "RMI:" and the next colon: RMI:foo.Bar:HASH:SUID gives
            // foo.Bar.
            int end = this.id.indexOf(':', 4);
            return this.id.substring(4, end < 0 ? this.id.length() : end);
        }
        if (this.id.startsWith("IDL:")) {
            int end = this.id.lastIndexOf(':');
            // The last colon ends the name. If only the colon of "IDL:" exists, the rest is taken
            // whole, so IDL:Foo gives Foo.
            String name = this.id.substring(4, end > 3 ? end : this.id.length()).replace('/', '.');
            return name.startsWith("omg.org.") ? "org.omg." + name.substring(8) : name;
        }
        return this.id;
    }

    /** Loads a class (a primitive type by its name) from the given loader (else the thread's context loader), then from the code base. */
    public static Class loadClass(String name, String codebase, ClassLoader loader) throws ClassNotFoundException {
        for (Class p : PRIMITIVES) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        try {
            // Loaded without initialization; a null loader means the thread's context loader.
            return Class.forName(name, false, loader != null ? loader : Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            if (codebase == null) {
                throw e;
            }
            try {
                return RMIClassLoader.loadClass(codebase, name);
            } catch (MalformedURLException m) {
                // A malformed code base rethrows the original ClassNotFoundException; other
                // failures from the code base propagate.
                throw e;
            }
        }
    }

    public Class getClassFromType(String codebase, ClassLoader loader) throws ClassNotFoundException {
        return loadClass(this.getClassName(), codebase, loader);
    }

    public Class getClassFromType(Class expectedType, String codebase, ClassLoader loader) throws ClassNotFoundException {
        // A matching expected type is returned as is, with no load.
        return (expectedType != null && expectedType.getName().equals(this.getClassName())) ? expectedType : this.getClassFromType(codebase, loader);
    }

    public boolean isIDLType() {
        return this.id.startsWith("IDL:");
    }
}
