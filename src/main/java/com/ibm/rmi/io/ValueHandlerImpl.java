/*
 * Maps Java serializable values to and from the CDR streams of RMI-IIOP. writeValue walks a
 * value's serializable classes topmost first. For each class it writes the default fields through
 * writeOne, or, for a class with writeObject, a version octet and an Out stream that emits the
 * default-written flag before the first custom data. readValue mirrors this: it registers the new
 * instance with the input stream at its offset before reading its contents, and hands In streams
 * to readObject. When the sender's repository id hash differs from the local one, readValue reads
 * fields in the order of the sender's class descriptions. Field state moves between objects and
 * Object[] arrays aligned with ObjectStreamClass.getFields through Unsafe offsets.
 */
package com.ibm.rmi.io;

import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.CodeBaseServant;
import com.ibm.rmi.iiop.CDROutputStream;
import com.ibm.rmi.util.RepositoryId;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.lang.invoke.MethodHandle;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.rmi.Remote;
import java.util.ArrayList;

import javax.rmi.CORBA.ValueHandler;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.SendingContext.RunTime;

import sun.misc.Unsafe;
import sun.reflect.ReflectionFactory;

/**
 * Writes and reads the state of RMI-IIOP values: for each serializable class from the top, its default fields
 * (primitives by name, then objects by name) or, with writeObject, format version 1, a default-written flag and
 * the custom data; Externalizable: format version 1 and the writeExternal data; arrays: length and elements;
 * enum constants: the name as a WStringValue. A value whose repository id hash differs from the local class's is
 * read as the sender's description of its classes says.
 */
public class ValueHandlerImpl implements ValueHandler {
    /**
     * Supplies the private writeObject, readObject, readResolve and writeReplace handles, and
     * constructors that build instances without running the serializable classes' own
     * constructors.
     */
    private static final ReflectionFactory factory = ReflectionFactory.getReflectionFactory();
    /**
     * Lets getState and setState read and write fields by offset, including private and final
     * ones, without reflection access checks.
     */
    private static final Unsafe unsafe;

    static {
        try {
            // Unsafe has no public accessor, so the singleton is taken from its private static
            // field.
            Field f = Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            unsafe = (Unsafe)f.get(null);
        } catch (ReflectiveOperationException e) {
            // Without Unsafe no state can be moved, so the failure makes the class itself fail to
            // initialize.
            throw new ExceptionInInitializerError(e);
        }
    }

    public void writeValue(OutputStream out, Serializable value) {
        Class clz = value.getClass();
        try {
            if (clz.isArray()) {
                int n = Array.getLength(value);
                // The count goes out as a ulong; readValue checks it against the stream size
                // before it allocates.
                out.write_ulong(n);
                for (int i = 0; i < n; i++) {
                    // The declared component type, not each element's class, picks the encoding;
                    // for example, every element of an Object[] goes out as an any, even a String.
                    writeOne(out, clz.getComponentType(), Array.get(value, i));
                }
            } else if (value instanceof Enum) {
                ((org.omg.CORBA_2_3.portable.OutputStream)out).write_value(((Enum)value).name());
            } else if (value instanceof Externalizable) {
                // Externalizable data is preceded only by the version octet: Out built with a null
                // class has no pending flag, so no default-written boolean is written.
                out.write_octet((byte)1);
                ((Externalizable)value).writeExternal(new Out(out, null, null));
            } else {
                // The topmost-first order must match readValue's loop over hierarchy, which the
                // reader follows when the hashes agree.
                for (Class k : hierarchy(clz)) {
                    // A null handle means k declares no private writeObject, so its default fields
                    // are written directly with no version or flag.
                    MethodHandle writeObject = factory.writeObjectForSerialization(k);
                    if (writeObject == null) {
                        writeState(out, k, getState(value, k));
                    } else {
                        // Each custom class gets its own version octet; the default-written flag
                        // follows lazily from whatever writeObject writes first.
                        out.write_octet((byte)1);
                        Out s = new Out(out, value, k);
                        writeObject.invoke(value, s);
                        // If writeObject wrote nothing at all, this still emits the false flag so
                        // the reader always finds the boolean; otherwise it does nothing.
                        s.flag(false);
                    }
                }
            }
        } catch (Throwable t) {
            // Every failure, including checked exceptions from writeExternal or writeObject,
            // leaves as a SystemException.
            throw marshal(t);
        }
    }

    public Serializable readValue(InputStream in, int offset, Class clz, String repositoryID, RunTime sender) {
        // Checked before anything is read, so a value with no usable local class fails with
        // COMPLETED_NO.
        if (clz == null || !(clz.isArray() || Serializable.class.isAssignableFrom(clz))) {
            throw new MARSHAL("no serializable class for value " + repositoryID, 1229125798, CompletionStatus.COMPLETED_NO);
        }
        CDRInputStream cin = (CDRInputStream)in;
        try {
            Object obj;
            if (clz.isArray()) {
                int n = in.read_ulong();
                // An ulong count above Integer.MAX_VALUE arrives negative here; that count, or one
                // larger than the stream's size, is rejected before Array.newInstance can be asked
                // for it.
                if (n < 0 || n > cin.getSize()) {
                    throw new MARSHAL("bad array length " + n, 1229125799, CompletionStatus.COMPLETED_NO);
                }
                obj = Array.newInstance(clz.getComponentType(), n);
                // The array is registered at its offset before its elements are read, so an
                // element that refers back to this array can resolve to it.
                cin.addToValueCache(offset, obj);
                for (int i = 0; i < n; i++) {
                    Array.set(obj, i, readOne(in, clz.getComponentType()));
                }
                return (Serializable)obj;
            }
            if (Enum.class.isAssignableFrom(clz)) {
                // A constant with its own body has an anonymous subclass as its class;
                // Enum.valueOf needs the declaring enum type, which is then the superclass.
                return Enum.valueOf(clz.isEnum() ? clz : clz.getSuperclass(), (String)((org.omg.CORBA_2_3.portable.InputStream)in).read_value(String.class));
            }
            if (Externalizable.class.isAssignableFrom(clz)) {
                // getConstructor demands a public no-argument constructor; without one the
                // NoSuchMethodException ends up as MARSHAL through marshal.
                obj = factory.newConstructorForSerialization(clz, clz.getConstructor()).newInstance();
                cin.addToValueCache(offset, obj);
                readVersion(in);
                ((Externalizable)obj).readExternal(new In(cin, null, null, false, null));
            } else {
                // The instance is allocated without running the serializable classes'
                // constructors; their fields stay at zero, false or null until state is set.
                obj = factory.newConstructorForSerialization(clz).newInstance();
                cin.addToValueCache(offset, obj);
                ArrayList<Class> classes = hierarchy(clz);
                // Null when there is no sender code base or the hashes match; then the local
                // hierarchy drives the loop.
                ArrayList<FullValueDescription> sent = described(clz, repositoryID, sender);
                // With a sender description the loop follows the sender's classes, so the data of
                // a class the receiver lacks is still consumed, with k null.
                for (int i = 0; i < (sent == null ? classes : sent).size(); i++) {
                    FullValueDescription d = (sent == null) ? null : sent.get(i);
                    // A class the receiver does not have gives k null; fields(null) is empty, so
                    // readState reads and drops that class's fields and setState sets none.
                    Class k = (d == null) ? classes.get(i) : local(classes, d.id);
                    boolean fields = true;
                    // Whether a class wrote a version and flag is taken from the sender's
                    // is_custom when known, else from whether the local class has writeObject.
                    if (d == null ? factory.writeObjectForSerialization(k) != null : d.is_custom) {
                        readVersion(in);
                        fields = in.read_boolean();
                    }
                    MethodHandle readObject = (k == null) ? null : factory.readObjectForSerialization(k);
                    if (readObject != null) {
                        readObject.invoke(obj, new In(cin, obj, k, fields, d));
                    } else if (fields) {
                        setState(obj, k, readState(in, k, d));
                    }
                }
            }
            // readResolve runs once on the finished object, after every class's state has been
            // read.
            MethodHandle readResolve = factory.readResolveForSerialization(clz);
            return (Serializable)(readResolve == null ? obj : readResolve.invoke(obj));
        } catch (Throwable t) {
            throw marshal(t);
        }
    }

    /** The sender's descriptions of the value's classes, topmost first, when the id's hash is not the local class's; else null. */
    private static ArrayList<FullValueDescription> described(Class clz, String id, RunTime sender) {
        // RMI repository ids have the form RMI:class:hash:suid, so element 2 is the hash; equal
        // hashes mean the local layout can be trusted.
        if (sender == null || id.split(":")[2].equals(RepositoryId.createForAnyType(clz).split(":")[2])) {
            return null;
        }
        ArrayList<FullValueDescription> result = new ArrayList<FullValueDescription>();
        // Follows base_value links from the value's own id, inserting each description at the
        // front until the base id is empty; for B extending A this yields [A, B].
        for (String s = id; s.length() > 0; s = result.get(0).base_value) {
            result.add(0, ((CodeBase)sender).meta(s));
        }
        return result;
    }

    /** The class of classes the repository id names, null when there is none. */
    private static Class local(ArrayList<Class> classes, String id) {
        // Matches on the fully qualified class name decoded from the id, among the value's local
        // serializable classes only.
        String name = RepositoryId.cache.getId(id).getClassName();
        for (Class k : classes) {
            if (k.getName().equals(name)) {
                return k;
            }
        }
        return null;
    }

    /**
     * Each custom-written class and each Externalizable value is preceded by this octet; only
     * version 1 is understood.
     */
    private static void readVersion(InputStream in) {
        byte version = in.read_octet();
        if (version != 1) {
            throw new MARSHAL("unsupported stream format version " + version, 1229125800, CompletionStatus.COMPLETED_NO);
        }
    }

    private static SystemException marshal(Throwable t) {
        // System exceptions, including the MARSHALs thrown here, pass through unchanged; anything
        // else becomes a MARSHAL with COMPLETED_MAYBE and keeps the original as its cause.
        if (t instanceof SystemException) {
            return (SystemException)t;
        }
        MARSHAL m = new MARSHAL(t.toString(), 1229125801, CompletionStatus.COMPLETED_MAYBE);
        m.initCause(t);
        return m;
    }

    public String getRMIRepositoryID(Class clz) {
        return RepositoryId.createForAnyType(clz);
    }

    public boolean isCustomMarshaled(Class clz) {
        // True when the class is Externalizable or any of its serializable classes has its own
        // writeObject.
        if (Externalizable.class.isAssignableFrom(clz)) {
            return true;
        }
        for (Class k : hierarchy(clz)) {
            if (factory.writeObjectForSerialization(k) != null) {
                return true;
            }
        }
        return false;
    }

    public RunTime getRunTimeCodeBase() {
        return new com.ibm.rmi.iiop.CodeBaseServant();
    }

    /**
     * Applied once: a replacement that has its own writeReplace is not replaced again.
     */
    public Serializable writeReplace(Serializable value) {
        MethodHandle writeReplace = factory.writeReplaceForSerialization(value.getClass());
        try {
            return (writeReplace == null) ? value : (Serializable)writeReplace.invoke(value);
        } catch (Throwable t) {
            throw marshal(t);
        }
    }

    /** The serializable classes of clz, topmost first. */
    private static ArrayList<Class> hierarchy(Class clz) {
        ArrayList<Class> result = new ArrayList<Class>();
        // Stops at the first superclass that is not Serializable, so that class's fields are never
        // written or read.
        for (Class k = clz; k != null && Serializable.class.isAssignableFrom(k); k = k.getSuperclass()) {
            result.add(0, k);
        }
        return result;
    }

    private static ObjectStreamField[] fields(Class k) {
        // getFields lists primitive fields by name, then object fields by name, and honors
        // serialPersistentFields; every state array here is indexed in that order.
        return (k == null) ? new ObjectStreamField[0] : ObjectStreamClass.lookup(k).getFields();
    }

    /** The default values of k's serializable fields. */
    private static Object[] defaults(Class k) {
        ObjectStreamField[] f = fields(k);
        Object[] values = new Object[f.length];
        for (int i = 0; i < f.length; i++) {
            // Element 0 of a fresh one-element array is the type's default, for example Integer 0
            // for int, false for boolean and null for any reference type.
            values[i] = Array.get(Array.newInstance(f[i].getType(), 1), 0);
        }
        return values;
    }

    private static Field field(Class k, String name) {
        try {
            return k.getDeclaredField(name);
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    private static Object[] getState(Object obj, Class k) {
        ObjectStreamField[] f = fields(k);
        Object[] values = new Object[f.length];
        for (int i = 0; i < f.length; i++) {
            // A field listed by serialPersistentFields may have no declared field of that name; it
            // is then read as its type's default.
            Field fld = field(k, f[i].getName());
            Class t = f[i].getType();
            long off = (fld == null) ? 0 : unsafe.objectFieldOffset(fld);
            values[i] = (fld == null) ? Array.get(Array.newInstance(t, 1), 0)
                    : t == int.class ? (Object)unsafe.getInt(obj, off) : t == long.class ? (Object)unsafe.getLong(obj, off)
                    : t == boolean.class ? (Object)unsafe.getBoolean(obj, off) : t == byte.class ? (Object)unsafe.getByte(obj, off)
                    : t == char.class ? (Object)unsafe.getChar(obj, off) : t == short.class ? (Object)unsafe.getShort(obj, off)
                    : t == float.class ? (Object)unsafe.getFloat(obj, off) : t == double.class ? (Object)unsafe.getDouble(obj, off)
                    : unsafe.getObject(obj, off);
        }
        return values;
    }

    private static void setState(Object obj, Class k, Object[] values) {
        ObjectStreamField[] f = fields(k);
        for (int i = 0; i < f.length; i++) {
            Field fld = field(k, f[i].getName());
            // A missing field, or one whose real type differs from the listed one, is left
            // untouched rather than written at the wrong width.
            if (fld == null || fld.getType() != f[i].getType()) {
                continue;
            }
            Class t = fld.getType();
            long off = unsafe.objectFieldOffset(fld);
            Object v = values[i];
            // Primitive values are unboxed to the field's type, so a slot holding a box of another
            // type fails with a ClassCastException.
            if (t == int.class) unsafe.putInt(obj, off, (Integer)v);
            else if (t == long.class) unsafe.putLong(obj, off, (Long)v);
            else if (t == boolean.class) unsafe.putBoolean(obj, off, (Boolean)v);
            else if (t == byte.class) unsafe.putByte(obj, off, (Byte)v);
            else if (t == char.class) unsafe.putChar(obj, off, (Character)v);
            else if (t == short.class) unsafe.putShort(obj, off, (Short)v);
            else if (t == float.class) unsafe.putFloat(obj, off, (Float)v);
            else if (t == double.class) unsafe.putDouble(obj, off, (Double)v);
            else if (v == null || t.isInstance(v)) unsafe.putObject(obj, off, v);
            else throw new MARSHAL("value of " + v.getClass() + " for field " + k.getName() + "." + fld.getName(), 1229125802, CompletionStatus.COMPLETED_NO);
        }
    }

    private static void writeState(OutputStream out, Class k, Object[] values) {
        ObjectStreamField[] f = fields(k);
        for (int i = 0; i < f.length; i++) {
            // values must be index-aligned with fields(k), as getState, defaults and putFields
            // make them.
            writeOne(out, f[i].getType(), values[i]);
        }
    }

    /**
     * Reads k's serializable fields; with the sender's description d, the fields d lists, in its order: those whose
     * name and type match a field of k are kept, the others dropped, and k's fields d lacks keep their defaults.
     */
    private static Object[] readState(InputStream in, Class k, FullValueDescription d) {
        // Starts from defaults so that local fields missing from the sender's description keep
        // zero, false or null.
        ObjectStreamField[] f = fields(k);
        Object[] values = defaults(k);
        if (d == null) {
            for (int i = 0; i < f.length; i++) {
                values[i] = readOne(in, f[i].getType());
            }
            return values;
        }
        for (ValueMember m : d.members) {
            // The search must match both the name and the Java class decoded from the member's id,
            // so a field whose type changed counts as absent.
            int i = f.length - 1;
            while (i >= 0 && !(f[i].getName().equals(m.name) && f[i].getType().getName().equals(RepositoryId.cache.getId(m.id).getClassName()))) {
                i--;
            }
            // An unmatched member is still read, by the Java type its TypeCode maps to, so the
            // stream stays in step; its value is then dropped.
            Class t = (i >= 0) ? f[i].getType() : typeOf(m.type);
            // A null type means the member is a value, read without an expected class.
            Object v = (t == null) ? ((org.omg.CORBA_2_3.portable.InputStream)in).read_value() : readOne(in, t);
            if (i >= 0) {
                values[i] = v;
            }
        }
        return values;
    }

    /** The Java type read for a TypeCode of the sender's description; null for a value. */
    private static Class typeOf(TypeCode tc) {
        int kind = tc.kind().value();
        // KINDS and PRIMITIVES are parallel: the index of the matching kind picks the Java
        // primitive class.
        for (int i = 0; i < CodeBaseServant.KINDS.length; i++) {
            if (CodeBaseServant.KINDS[i] == kind) {
                return RepositoryId.PRIMITIVES.get(i);
            }
        }
        // Kinds with no match other than any and objref give null, which readState reads as a
        // value.
        return kind == TCKind._tk_any ? Object.class : kind == TCKind._tk_objref ? org.omg.CORBA.Object.class : null;
    }

    private static boolean isAny(Class t) {
        // Fields and elements declared with these types go out as anys, whatever their runtime
        // class.
        return t == Object.class || t == Serializable.class || t == Externalizable.class;
    }

    private static boolean isObjRef(Class t) {
        // A Remote interface type or a CORBA object type is sent as an object reference; a Remote
        // class type is not caught by this test and goes out as a value.
        return (t.isInterface() && Remote.class.isAssignableFrom(t)) || org.omg.CORBA.Object.class.isAssignableFrom(t);
    }

    /** Writes a field or array element as its declared type maps: primitives, any, object reference or value. */
    private static void writeOne(OutputStream out, Class t, Object v) {
        // IDL long is 32 bits, so an int goes as long and a Java long as longlong; a char goes as
        // wchar.
        if (t == int.class) out.write_long((Integer)v);
        else if (t == long.class) out.write_longlong((Long)v);
        else if (t == boolean.class) out.write_boolean((Boolean)v);
        else if (t == byte.class) out.write_octet((Byte)v);
        else if (t == char.class) out.write_wchar((Character)v);
        else if (t == short.class) out.write_short((Short)v);
        else if (t == float.class) out.write_float((Float)v);
        else if (t == double.class) out.write_double((Double)v);
        else if (isAny(t)) ((CDROutputStream)out).writeAnyOpt(v);
        else if (isObjRef(t)) javax.rmi.CORBA.Util.writeRemoteObject(out, v);
        else ((org.omg.CORBA_2_3.portable.OutputStream)out).write_value((Serializable)v, t);
    }

    private static Object readOne(InputStream in, Class t) {
        if (t == int.class) return in.read_long();
        if (t == long.class) return in.read_longlong();
        if (t == boolean.class) return in.read_boolean();
        if (t == byte.class) return in.read_octet();
        if (t == char.class) return in.read_wchar();
        if (t == short.class) return in.read_short();
        if (t == float.class) return in.read_float();
        if (t == double.class) return in.read_double();
        if (isAny(t)) return ((CDRInputStream)in).readAnyOpt();
        // read_Object with the declared type, so the result can be narrowed to it.
        if (isObjRef(t)) return in.read_Object(t);
        return ((org.omg.CORBA_2_3.portable.InputStream)in).read_value(t);
    }

    /**
     * An unknown name throws IllegalArgumentException; under writeValue or readValue it becomes a
     * MARSHAL.
     */
    private static int indexOf(Class k, String name) {
        ObjectStreamField[] f = fields(k);
        for (int i = 0; i < f.length; i++) {
            if (f[i].getName().equals(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("no serializable field " + name + " in " + k.getName());
    }

    /** The ObjectOutputStream handed to writeObject/writeExternal; Java objects go out as abstract interfaces. */
    static final class Out extends ObjectOutputStream {
        private final org.omg.CORBA_2_3.portable.OutputStream out;
        private final Object obj;
        private final Class cls;
        /**
         * True only for a custom-written serializable class; it stays true until the first write,
         * which decides the flag.
         */
        private boolean flagPending;
        /**
         * Created on the first putFields and reused, so puts from several putFields calls land in
         * one array.
         */
        private Object[] putValues;

        Out(OutputStream out, Object obj, Class cls) throws IOException {
            // The no-argument ObjectOutputStream constructor turns on override mode, so
            // writeObject calls reach writeObjectOverride.
            super();
            this.out = (org.omg.CORBA_2_3.portable.OutputStream)out;
            this.obj = obj;
            this.cls = cls;
            this.flagPending = cls != null;
        }

        /** Writes the default-written flag before the first custom data. */
        void flag(boolean defaultWritten) {
            // Only the first call writes, so the flag always precedes any data from writeObject.
            if (this.flagPending) {
                this.flagPending = false;
                this.out.write_boolean(defaultWritten);
            }
        }

        protected void writeObjectOverride(Object o) {
            this.flag(false);
            // The stream itself decides between object reference and value for o.
            this.out.write_abstract_interface(o);
        }

        public void writeUnshared(Object o) {
            this.writeObjectOverride(o);
        }

        public void defaultWriteObject() {
            // Flag true first, then k's default fields, read from the live object.
            this.flag(true);
            writeState(this.out, this.cls, getState(this.obj, this.cls));
        }

        public PutField putFields() {
            if (this.putValues == null) {
                // Fields never put go out as their type's defaults.
                this.putValues = defaults(this.cls);
            }
            final Object[] v = this.putValues;
            final Class k = this.cls;
            return new PutField() {
                public void put(String name, boolean val) { v[indexOf(k, name)] = val; }
                public void put(String name, byte val) { v[indexOf(k, name)] = val; }
                public void put(String name, char val) { v[indexOf(k, name)] = val; }
                public void put(String name, short val) { v[indexOf(k, name)] = val; }
                // The slot takes a box of the given type; writeOne unboxes it by the field's
                // declared type, so putting an int into a long field fails at writeFields.
                public void put(String name, int val) { v[indexOf(k, name)] = val; }
                public void put(String name, long val) { v[indexOf(k, name)] = val; }
                public void put(String name, float val) { v[indexOf(k, name)] = val; }
                public void put(String name, double val) { v[indexOf(k, name)] = val; }
                public void put(String name, Object val) { v[indexOf(k, name)] = val; }

                @Deprecated
                public void write(ObjectOutput o) throws IOException {
                    throw new IOException("PutField.write is not supported; use writeFields");
                }
            };
        }

        public void writeFields() {
            // The flag is set to true before the fields; without an earlier putFields every field
            // goes out at its default.
            this.flag(true);
            if (this.putValues == null) {
                this.putFields();
            }
            writeState(this.out, this.cls, this.putValues);
        }

        /**
         * Raw data before any default write marks the class's fields as not written.
         */
        public void write(int b) { this.flag(false); this.out.write_octet((byte)b); }
        public void write(byte[] b) { this.write(b, 0, b.length); }
        public void write(byte[] b, int off, int len) { this.flag(false); this.out.write_octet_array(b, off, len); }
        public void writeBoolean(boolean v) { this.flag(false); this.out.write_boolean(v); }
        public void writeByte(int v) { this.write(v); }
        public void writeShort(int v) { this.flag(false); this.out.write_short((short)v); }
        public void writeChar(int v) { this.flag(false); this.out.write_wchar((char)v); }
        public void writeInt(int v) { this.flag(false); this.out.write_long(v); }
        public void writeLong(long v) { this.flag(false); this.out.write_longlong(v); }
        public void writeFloat(float v) { this.flag(false); this.out.write_float(v); }
        public void writeDouble(double v) { this.flag(false); this.out.write_double(v); }
        /**
         * Sent as a CDR wstring, not modified UTF-8; In.readUTF reads it the same way.
         */
        public void writeUTF(String s) { this.flag(false); this.out.write_wstring(s); }
        public void writeChars(String s) { this.flag(false); this.out.write_wchar_array(s.toCharArray(), 0, s.length()); }

        public void writeBytes(String s) {
            // Each char is cut to its low eight bits by write(int).
            for (int i = 0; i < s.length(); i++) {
                this.write(s.charAt(i));
            }
        }

        public void flush() {
        }

        public void close() {
        }
    }

    /** The ObjectInputStream handed to readObject/readExternal. */
    static final class In extends ObjectInputStream {
        private final CDRInputStream in;
        private final Object obj;
        private final Class cls;
        private final FullValueDescription description;
        /**
         * True while the writer's default fields are still unread in the stream; false when none
         * were written.
         */
        private boolean fieldsPending;

        In(CDRInputStream in, Object obj, Class cls, boolean fieldsPending, FullValueDescription description) throws IOException {
            // The no-argument ObjectInputStream constructor turns on override mode, so readObject
            // calls reach readObjectOverride.
            super();
            this.in = in;
            this.obj = obj;
            this.cls = cls;
            this.fieldsPending = fieldsPending;
            this.description = description;
        }

        protected Object readObjectOverride() {
            return this.in.read_abstract_interface();
        }

        public Object readUnshared() {
            return this.readObjectOverride();
        }

        public void defaultReadObject() {
            // The fields are read at most once; later calls, or calls when none were written, do
            // nothing.
            if (this.fieldsPending) {
                this.fieldsPending = false;
                setState(this.obj, this.cls, readState(this.in, this.cls, this.description));
            }
        }

        public GetField readFields() {
            // Captured before fieldsPending is cleared, so the GetField reports whether fields
            // were actually present.
            final boolean present = this.fieldsPending;
            final Object[] v = present ? readState(this.in, this.cls, this.description) : null;
            final Class k = this.cls;
            this.fieldsPending = false;
            return new GetField() {
                public ObjectStreamClass getObjectStreamClass() { return ObjectStreamClass.lookup(k); }
                // Checks the name first, then reports every field as defaulted when the writer
                // wrote no default fields.
                public boolean defaulted(String name) { indexOf(k, name); return !present; }
                public boolean get(String name, boolean val) { return (Boolean)this.value(name, val); }
                public byte get(String name, byte val) { return (Byte)this.value(name, val); }
                public char get(String name, char val) { return (Character)this.value(name, val); }
                public short get(String name, short val) { return (Short)this.value(name, val); }
                public int get(String name, int val) { return (Integer)this.value(name, val); }
                public long get(String name, long val) { return (Long)this.value(name, val); }
                public float get(String name, float val) { return (Float)this.value(name, val); }
                public double get(String name, double val) { return (Double)this.value(name, val); }
                public Object get(String name, Object val) { return this.value(name, val); }
                // For example get("n", 5) returns 5 when no fields were written, else the value
                // read for n.
                private Object value(String name, Object val) { int i = indexOf(k, name); return present ? v[i] : val; }
            };
        }

        /**
         * The mask turns octet -1 into 255, as the int contract of read requires.
         */
        public int read() { return this.in.read_octet() & 0xFF; }
        /**
         * Always reads exactly len octets and reports len.
         */
        public int read(byte[] b, int off, int len) { this.in.read_octet_array(b, off, len); return len; }
        public void readFully(byte[] b) { this.read(b, 0, b.length); }
        public void readFully(byte[] b, int off, int len) { this.read(b, off, len); }
        public boolean readBoolean() { return this.in.read_boolean(); }
        public byte readByte() { return this.in.read_octet(); }
        public int readUnsignedByte() { return this.read(); }
        public short readShort() { return this.in.read_short(); }
        public int readUnsignedShort() { return this.in.read_short() & 0xFFFF; }
        public char readChar() { return this.in.read_wchar(); }
        public int readInt() { return this.in.read_long(); }
        public long readLong() { return this.in.read_longlong(); }
        public float readFloat() { return this.in.read_float(); }
        public double readDouble() { return this.in.read_double(); }
        public String readUTF() { return this.in.read_wstring(); }

        public int skipBytes(int n) {
            // Reads and drops n octets one by one, always returning n.
            for (int i = 0; i < n; i++) {
                this.in.read_octet();
            }
            return n;
        }

        public int available() throws IOException {
            return this.in.available();
        }

        public void close() {
        }
    }
}
