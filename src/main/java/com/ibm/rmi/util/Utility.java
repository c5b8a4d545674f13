package com.ibm.rmi.util;

import com.ibm.rmi.iiop.CDRInputStream;

import java.rmi.Remote;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Tie;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ValueFactory;

public class Utility {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Big-endian: buf[offset] is the high byte, so {0x12, 0x34} gives 0x1234. Both offset and
     * offset + 1 must lie inside buf.
     */
    public static short bytesToShort(byte[] buf, int offset) {
        return (short)(((buf[offset] & 0xFF) << 8) | (buf[offset + 1] & 0xFF));
    }

    /**
     * Big-endian, as in bytesToShort. The & 0xFF keeps a negative byte from sign-extending over
     * the higher bytes: {1, 2, 3, 4} gives 0x01020304.
     */
    public static int bytesToInt(byte[] buf, int offset) {
        return ((buf[offset] & 0xFF) << 24) | ((buf[offset + 1] & 0xFF) << 16) | ((buf[offset + 2] & 0xFF) << 8) | (buf[offset + 3] & 0xFF);
    }

    /**
     * Inverse of bytesToInt. The cast keeps only the low 8 bits of each shift, so 0x01020304
     * becomes {1, 2, 3, 4}.
     */
    public static void intToBytes(int value, byte[] buf, int offset) {
        buf[offset] = (byte)(value >>> 24);
        buf[offset + 1] = (byte)(value >>> 16);
        buf[offset + 2] = (byte)(value >>> 8);
        buf[offset + 3] = (byte)value;
    }

    public static void shortToBytes(short value, byte[] buf, int offset) {
        buf[offset] = (byte)(value >>> 8);
        buf[offset + 1] = (byte)value;
    }

    /**
     * Two lowercase digits per byte, high nibble first: {-1, 10} gives "ff0a".
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuffer result = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // >> sign-extends a negative byte (-1 >> 4 is -1), so the mask is needed to keep the
            // index in 0..15.
            result.append(HEX[(bytes[i] >> 4) & 0xF]).append(HEX[bytes[i] & 0xF]);
        }
        return result.toString();
    }

    public static void dprint(Object source, String message) {
        // A String source is printed as it is. Any other source is shown by class name and hex
        // hash code, and a null source throws NullPointerException.
        System.out.println((source instanceof String ? (String)source : source.getClass().getName() + "(" + Integer.toHexString(source.hashCode()) + ")") + ": " + message);
    }

    /** Writes a system exception as a reply body: repository id, minor code and completion status. */
    public static void writeSystemException(SystemException e, OutputStream out) {
        // Only the simple class name is kept: org.omg.CORBA.MARSHAL is written as
        // "IDL:omg.org/CORBA/MARSHAL:1.0".
        String name = e.getClass().getName();
        out.write_string("IDL:omg.org/CORBA/" + name.substring(name.lastIndexOf('.') + 1) + ":1.0");
        out.write_ulong(e.minor);
        out.write_ulong(e.completed.value());
    }

    /**
     * The stub class of the type a repository id names ("RMI:p.I:..." gives p._I_Stub, "IDL:m/I:1.0" gives m._IStub)
     * when it is an expectedType; otherwise the stub class of expectedType.
     */
    public static Class loadStubClass(String repId, String codebase, Class expectedType, ClassLoader loader) throws ClassNotFoundException {
        // Ids with neither prefix get no class name, so only expectedType's stub can be returned.
        boolean rmi = repId.startsWith("RMI:");
        String className = (rmi || repId.startsWith("IDL:")) ? stubName(RepositoryId.cache.getId(repId).getClassName(), rmi) : null;
        try {
            if (className != null) {
                Class stubClass = RepositoryId.loadClass(className, codebase, loader);
                if (expectedType == null || expectedType.isAssignableFrom(stubClass)) {
                    return stubClass;
                }
            }
        } catch (ClassNotFoundException e) {
            // With an expectedType, a missing stub falls back to that type's stub. Without one
            // there is nothing to fall back to.
            if (expectedType == null) {
                throw e;
            }
        }
        if (expectedType == null) {
            throw new ClassNotFoundException("No stub for " + repId);
        }
        // expectedType's stub is named the RMI way when it extends Remote and the IDL way
        // otherwise. It is loaded through expectedType's own loader, not the caller's.
        return RepositoryId.loadClass(stubName(expectedType.getName(), Remote.class.isAssignableFrom(expectedType)), codebase, expectedType.getClassLoader());
    }

    // p.I gives p._I_Stub for RMI types and p._IStub for IDL types
    private static String stubName(String className, boolean rmi) {
        // A class in the default package has no dot (dot is -1), so "I" gives "_I_Stub".
        int dot = className.lastIndexOf('.');
        return className.substring(0, dot + 1) + "_" + className.substring(dot + 1) + (rmi ? "_Stub" : "Stub");
    }

    public static Class loadClassForClass(String className, String codebase, ClassLoader loader, Class relatedType, ClassLoader relatedLoader) throws ClassNotFoundException {
        if (relatedLoader != null) {
            try {
                // initialize is false, so static initializers do not run until the class is first
                // used.
                return Class.forName(className, false, relatedLoader);
            } catch (ClassNotFoundException e) {
                // then the stream's loader and the code base
            }
        }
        return RepositoryId.loadClass(className, codebase, loader);
    }

    /** A ClassDesc value's state: code base and repository id, both WStringValues. */
    public static Class readClassValue(CDRInputStream in) {
        String codebase = (String)in.read_value(String.class);
        String repId = (String)in.read_value(String.class);
        try {
            // A missing class is reported as MARSHAL, completed no.
            return RepositoryId.cache.getId(repId).getClassFromType(codebase, in.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new MARSHAL("class of ClassDesc " + repId + " not found", 1229125803, CompletionStatus.COMPLETED_NO);
        }
    }

    /** The boxed value helper "<class>Helper" for a value class, or for the class an IDL repository id names. */
    public static BoxedValueHelper getHelper(Class clazz, String codebase, String repId) {
        return (BoxedValueHelper)newInstance(clazz, codebase, repId, "Helper");
    }

    /** The value factory "<class>DefaultFactory" for a value class, or for the class an IDL repository id names. */
    public static ValueFactory getFactory(Class clazz, String codebase, org.omg.CORBA.ORB orb, String repId) {
        return (ValueFactory)newInstance(clazz, codebase, repId, "DefaultFactory");
    }

    private static Object newInstance(Class clazz, String codebase, String repId, String suffix) {
        // Without a class, the name comes from the repository id and the loader is null.
        // loadClassForClass then goes straight to RepositoryId.loadClass.
        String name = ((clazz != null) ? clazz.getName() : RepositoryId.cache.getId(repId).getClassName()) + suffix;
        try {
            ClassLoader loader = (clazz != null) ? clazz.getClassLoader() : null;
            // The class needs a no-argument constructor. Any reflective failure becomes MARSHAL
            // with the cause kept.
            return loadClassForClass(name, codebase, loader, clazz, loader).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            MARSHAL m = new MARSHAL("no " + name + " for " + repId, 1229125804, CompletionStatus.COMPLETED_NO);
            m.initCause(e);
            throw m;
        }
    }

    // ties of stubs that could not take the tie's delegate yet (the tie was not connected), for connect
    private static final java.util.Map stubsToTies = java.util.Collections.synchronizedMap(new java.util.IdentityHashMap());

    public static Tie getAndForgetTie(Stub stub) {
        // Removing the entry means each parked tie is handed out once per stub.
        return (Tie)stubsToTies.remove(stub);
    }

    /** A new tie for the remote object (p._ImplName_Tie for its class or a superclass), or null when it has none. */
    public static Tie loadTie(Remote remote) {
        // Walks up from the concrete class, so the nearest class that has a tie wins. Null when no
        // class up to Object has one.
        for (Class type = remote.getClass(); type != null; type = type.getSuperclass()) {
            String name = type.getName();
            int dot = name.lastIndexOf('.');
            try {
                return (Tie)RepositoryId.loadClass(name.substring(0, dot + 1) + "_" + name.substring(dot + 1) + "_Tie", null, type.getClassLoader()).newInstance();
            } catch (ReflectiveOperationException e) {
                // no tie for this class: try its superclass
            }
        }
        return null;
    }

    public static void purgeStubForTie(Tie tie) {
        // values().remove takes out one entry per call, and a tie may be parked under several
        // stubs.
        while (stubsToTies.values().remove(tie)) {
        }
    }

    public static Remote loadStub(Tie tie, Object stubFactory, String remoteCodebase, boolean onlyMostDerived) {
        return loadStub(tie, stubFactory, null, remoteCodebase, onlyMostDerived);
    }

    /**
     * A stub for the tie's most derived interface (or for expectedType when that does not fit), sharing the tie's
     * delegate; null when there is no stub class.
     */
    public static Remote loadStub(Tie tie, Object stubFactory, Class expectedType, String remoteCodebase, boolean onlyMostDerived) {
        // The tie must also be an ObjectImpl. Its first id is taken as the most derived interface.
        ObjectImpl servant = (ObjectImpl)tie;
        Stub stub;
        try {
            stub = (Stub)loadStubClass(servant._ids()[0], remoteCodebase, expectedType, tie.getTarget().getClass().getClassLoader()).newInstance();
        } catch (ReflectiveOperationException e) {
            // A missing stub class (ClassNotFoundException) lands here too and gives null.
            return null;
        }
        try {
            // BAD_OPERATION means the tie has no delegate yet. The stub is parked until
            // getAndForgetTie hands the tie back.
            stub._set_delegate(servant._get_delegate());
        } catch (org.omg.CORBA.BAD_OPERATION e) {
            stubsToTies.put(stub, tie);
        }
        return (Remote)stub;
    }

    /** A stub of narrowTo with narrowFrom's delegate. */
    public static Object loadStub(ObjectImpl narrowFrom, Class narrowTo) throws ClassNotFoundException {
        // A repository id with neither prefix makes loadStubClass use narrowTo's own stub.
        Class stubClass = loadStubClass("", null, narrowTo, narrowTo.getClassLoader());
        ObjectImpl stub;
        try {
            stub = (ObjectImpl)stubClass.newInstance();
        } catch (ReflectiveOperationException e) {
            // Instantiation failures surface as the declared ClassNotFoundException, with the
            // cause kept.
            throw new ClassNotFoundException(stubClass.getName(), e);
        }
        stub._set_delegate(narrowFrom._get_delegate());
        return stub;
    }
}
