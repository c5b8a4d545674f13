/*
 * Provides the RMI-IIOP utility delegate: it maps CORBA system exceptions to RMI exceptions,
 * writes Java objects as anys, object references or abstract interfaces, and copies arguments for
 * local calls. Writes go through autoConnect, which turns a Remote implementation into its tie's
 * CORBA object, exporting it first if needed, and connects stubs to the stream's ORB. Ties are
 * kept in an identity map, so registerTarget, getTie and unexportObject share an entry only for
 * the very same target instance.
 */
package com.ibm.rmi.javax.rmi.CORBA;

import com.ibm.rmi.io.ValueHandlerImpl;
import com.ibm.rmi.util.RepositoryId;

import java.io.Serializable;
import java.rmi.AccessException;
import java.rmi.MarshalException;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.ServerError;
import java.rmi.ServerException;
import java.rmi.UnexpectedException;
import java.rmi.server.RMIClassLoader;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.UtilDelegate;
import javax.rmi.CORBA.ValueHandler;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.UnknownException;

/** The RMI-IIOP utilities that stubs, ties and PortableRemoteObject call (javax.rmi.CORBA.UtilClass). */
public class Util implements UtilDelegate {
    /** The ties of exported objects, by target. */
    private final Map ties = Collections.synchronizedMap(new IdentityHashMap());

    /** The Java-to-IDL mapping of system exceptions; an UnknownException gives back the server's exception. */
    public RemoteException mapSystemException(SystemException ex) {
        if (ex instanceof UnknownException) {
            Throwable original = ((UnknownException)ex).originalEx;
            // Only these kinds are handed to wrapException; an UnknownException holding a checked
            // exception falls through to the generic mapping.
            if (original instanceof Error || original instanceof RemoteException || original instanceof RuntimeException) {
                return wrapException(original);
            }
        }
        String name = ex.getClass().getName();
        String status = ex.completed == CompletionStatus.COMPLETED_YES ? "Yes" : ex.completed == CompletionStatus.COMPLETED_NO ? "No" : "Maybe";
        // For example, a MARSHAL with minor 5 and COMPLETED_NO gives "CORBA MARSHAL 5 No".
        String message = "CORBA " + name.substring(name.lastIndexOf('.') + 1) + " " + ex.minor + " " + status;
        if (ex instanceof COMM_FAILURE || ex instanceof MARSHAL || ex instanceof BAD_PARAM) {
            return new MarshalException(message, ex);
        } else if (ex instanceof OBJECT_NOT_EXIST || ex instanceof INV_OBJREF) {
            NoSuchObjectException mapped = new NoSuchObjectException(message);
            // NoSuchObjectException takes only a message, so the CORBA exception is attached
            // through detail.
            mapped.detail = ex;
            return mapped;
        } else if (ex instanceof NO_PERMISSION) {
            return new AccessException(message, ex);
        }
        return new RemoteException(message, ex);
    }

    public void writeAny(OutputStream out, Object obj) {
        Any any = out.orb().create_any();
        // Connect first, so a Remote implementation is inserted as an object reference rather than
        // as a value.
        Object value = autoConnect(obj, out.orb());
        if (value instanceof org.omg.CORBA.Object) {
            any.insert_Object((org.omg.CORBA.Object)value);
        } else {
            any.insert_Value((Serializable)value);
        }
        out.write_any(any);
    }

    public Object readAny(InputStream in) {
        Any any = in.read_any();
        // An object reference comes back through extract_Object; every other kind is taken as a
        // value.
        return any.type().kind() == TCKind.tk_objref ? any.extract_Object() : any.extract_Value();
    }

    public void writeRemoteObject(OutputStream out, Object obj) {
        out.write_Object((org.omg.CORBA.Object)autoConnect(obj, out.orb()));
    }

    public void writeAbstractObject(OutputStream out, Object obj) {
        ((org.omg.CORBA_2_3.portable.OutputStream)out).write_abstract_interface(autoConnect(obj, out.orb()));
    }

    /** What goes on the wire for obj: an exported object as its tie, connected to orb (exported first if needed); a stub connected to orb. */
    private Object autoConnect(Object obj, ORB orb) {
        try {
            if (obj instanceof Stub) {
                // A stub without a delegate throws BAD_OPERATION here and is then connected to the
                // stream's ORB.
                try {
                    ((Stub)obj)._get_delegate();
                } catch (BAD_OPERATION e) {
                    ((Stub)obj).connect(orb);
                }
                return obj;
            }
            // Non-Remote objects and objects that are already CORBA objects go out unchanged.
            if (!(obj instanceof Remote) || obj instanceof org.omg.CORBA.Object) {
                return obj;
            }
            Tie tie = getTie((Remote)obj);
            if (tie == null) {
                // An implementation with no tie is exported and looked up again; if there is still
                // no tie, it cannot be sent.
                javax.rmi.PortableRemoteObject.exportObject((Remote)obj);
                tie = getTie((Remote)obj);
                if (tie == null) {
                    throw new MARSHAL(obj.getClass().getName() + " has no tie", 1229125831, CompletionStatus.COMPLETED_NO);
                }
            }
            try {
                // An unconnected tie throws BAD_OPERATION from orb() and is then connected to the
                // stream's ORB.
                tie.orb();
            } catch (BAD_OPERATION e) {
                tie.orb(orb);
            }
            return tie.thisObject();
        } catch (RemoteException e) {
            // An export failure becomes a MARSHAL with COMPLETED_NO, since nothing has been
            // written.
            throw new MARSHAL(e.toString(), 1229125832, CompletionStatus.COMPLETED_NO);
        }
    }

    public void registerTarget(Tie tie, Remote target) {
        tie.setTarget(target);
        this.ties.put(target, tie);
    }

    /** Forgets the tie of target and deactivates it (disconnects it from its ORB). */
    public void unexportObject(Remote target) throws NoSuchObjectException {
        // The entry is removed first, so a second unexport of the same target throws
        // NoSuchObjectException.
        Tie tie = (Tie)this.ties.remove(target);
        if (tie == null) {
            throw new NoSuchObjectException(target.getClass().getName() + " not exported");
        }
        try {
            tie.deactivate();
        } catch (BAD_OPERATION e) {
            // never connected to an ORB: nothing to deactivate
        }
    }

    public Tie getTie(Remote target) {
        return (Tie)this.ties.get(target);
    }

    public ValueHandler createValueHandler() {
        // Each call builds a new handler.
        return new ValueHandlerImpl();
    }

    public String getCodebase(Class clz) {
        return RMIClassLoader.getClassAnnotation(clz);
    }

    public Class loadClass(String className, String remoteCodebase, ClassLoader loader) throws ClassNotFoundException {
        return RepositoryId.loadClass(className, remoteCodebase, loader);
    }

    public boolean isLocal(Stub stub) throws RemoteException {
        try {
            return stub._is_local();
        } catch (SystemException e) {
            throw mapSystemException(e);
        }
    }

    /** An exception of a local call as the stub throws it. */
    public RemoteException wrapException(Throwable orig) {
        // Errors and RemoteExceptions are wrapped as server-side failures; a RuntimeException is
        // rethrown as it is; any other exception becomes an UnexpectedException.
        if (orig instanceof SystemException) {
            return mapSystemException((SystemException)orig);
        } else if (orig instanceof Error) {
            return new ServerError("Error occurred in server thread", (Error)orig);
        } else if (orig instanceof RemoteException) {
            return new ServerException("RemoteException occurred in server thread", (Exception)orig);
        } else if (orig instanceof RuntimeException) {
            throw (RuntimeException)orig;
        }
        return new UnexpectedException(orig.toString(), (Exception)orig);
    }

    public Object copyObject(Object obj, ORB orb) throws RemoteException {
        return copyObjects(new Object[] {obj}, orb)[0];
    }

    /** Copies for a local call, marshalled through one stream so that shared objects stay shared; remote objects become stubs. */
    public Object[] copyObjects(Object[] objs, ORB orb) throws RemoteException {
        try {
            // All arguments go through one stream and are read back from its input stream, so an
            // object passed twice, or reached twice, comes back as one copy.
            org.omg.CORBA_2_3.portable.OutputStream out = (org.omg.CORBA_2_3.portable.OutputStream)orb.create_output_stream();
            for (int i = 0; i < objs.length; i++) {
                if (objs[i] instanceof Remote) {
                    writeRemoteObject(out, objs[i]);
                } else {
                    out.write_value((Serializable)objs[i]);
                }
            }
            org.omg.CORBA_2_3.portable.InputStream in = (org.omg.CORBA_2_3.portable.InputStream)out.create_input_stream();
            Object[] copies = new Object[objs.length];
            for (int i = 0; i < objs.length; i++) {
                // Read back in write order and by the same Remote test, so each copy lines up with
                // its original; a Remote argument returns as an object reference.
                copies[i] = objs[i] instanceof Remote ? in.read_Object() : in.read_value();
            }
            return copies;
        } catch (SystemException e) {
            // System exceptions from marshalling reach the caller as RemoteExceptions, as a remote
            // call would give them.
            throw mapSystemException(e);
        }
    }
}
