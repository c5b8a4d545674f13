/*
 * Implements the javax.rmi PortableRemoteObject delegate operations, choosing for each object
 * between IIOP handling through a tie and JRMP handling through UnicastRemoteObject or JDKBridge.
 * exportObject registers a tie when a tie class loads and otherwise exports over JRMP. toStub,
 * unexportObject and connect share one lookup rule: a tie registered with Util means the object is
 * exported over IIOP; a tie that Utility.loadTie can load but that is not registered is purged and
 * the call fails as not exported; no loadable tie means JRMP. narrow converts a reference to a
 * requested class or remote interface, and connect attaches a target to the source's ORB after
 * checking that both use the same protocol.
 */
package com.ibm.rmi.javax.rmi;

import com.ibm.CORBA.iiop.Delegate;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.util.JDKBridge;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Utility;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.ExportException;
import java.rmi.server.RemoteStub;
import java.rmi.server.UnicastRemoteObject;

import javax.rmi.CORBA.PortableRemoteObjectDelegate;
import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ObjectImpl;

public class PortableRemoteObject
    implements PortableRemoteObjectDelegate
{

    public PortableRemoteObject()
    {
    }

    public void exportObject(Remote remote)
        throws RemoteException
    {
        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "exportObject:86", remote == null ? null : remote.getClass());
        if(remote == null)
            throw new NullPointerException("invalid argument to exportObject");
        // A registered tie means the object is already exported, so a second export is refused.
        if(Util.getTie(remote) != null)
            throw new ExportException(remote.getClass().getName() + " already exported");
        // With a tie class, the object is exported over IIOP by registering the tie with remote as
        // its target. Without one, it is exported over JRMP, where port 0 lets the RMI runtime
        // pick the port.
        Tie tie = Utility.loadTie(remote);
        if(tie != null)
            Util.registerTarget(tie, remote);
        else
            UnicastRemoteObject.exportObject(remote, 0);
        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "exportObject:123");
    }

    public Remote toStub(Remote remote)
        throws NoSuchObjectException
    {
        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "toStub:143", remote == null ? null : remote.getClass());
        Remote stub = null;
        if(remote == null)
            throw new NullPointerException("invalid argument to toStub");
        // Stubs are already remote references and are returned unchanged.
        if((remote instanceof Stub) || (remote instanceof RemoteStub))
        {
            if(ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "toStub:160", remote.getClass());
            return remote;
        }
        Tie tie = Util.getTie(remote);
        if(tie != null)
        {
            // The stub is built from the tie registered for this object.
            stub = Utility.loadStub(tie, null, null, true);
        } else
        {
            Tie loadedTie;
            // A tie class that loads without a registered tie means the object was never exported
            // over IIOP. That tie is purged and stub stays null, so the NoSuchObjectException
            // below is thrown. Only objects with no tie class at all are looked up as JRMP.
            if((loadedTie = Utility.loadTie(remote)) == null)
                stub = JDKBridge.getJRMPStub(remote);
            else
                Utility.purgeStubForTie(loadedTie);
        }
        if(stub == null)
            throw new NoSuchObjectException("object (" + remote.getClass() + ") not exported");
        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "toStub:202", stub.getClass());
        return stub;
    }

    public void unexportObject(Remote remote)
        throws NoSuchObjectException
    {
        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "unexportObject:222", remote == null ? null : remote.getClass());
        if(remote == null)
            throw new NullPointerException("invalid argument to unexportObject");
        // Only server objects can be unexported; stubs of either kind are rejected.
        if((remote instanceof Stub) || (remote instanceof RemoteStub))
            throw new NoSuchObjectException(remote.getClass() + ": can only unexport a server object.");
        Tie tie = Util.getTie(remote);
        if(tie != null)
        {
            // After the object is unexported, any stub cached for its tie is purged as well.
            Util.unexportObject(remote);
            Utility.purgeStubForTie(tie);
        } else
        {
            Tie loadedTie;
            // Applies the same rule as toStub: a loadable but unregistered tie means the object is
            // not exported over IIOP. Only objects without a tie class are unexported over JRMP.
            if((loadedTie = Utility.loadTie(remote)) != null)
            {
                Utility.purgeStubForTie(loadedTie);
                throw new NoSuchObjectException("Object (" + remote.getClass() + ") not exported.");
            }
            JDKBridge.unexportJRMP(remote);
        }
        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "unexportObject:278");
    }

    public Object narrow(Object obj, Class narrowTo)
        throws ClassCastException
    {
        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "narrow:296", obj == null ? null : obj.getClass(), narrowTo);
        Object result = null;
        // A null obj narrows to null for any narrowTo, even a null one.
        if(obj == null)
            return null;
        if(narrowTo == null)
            throw new NullPointerException("invalid second argument to narrow");
        Class objClass = obj.getClass();
        try
        {
            // An assignable object needs no conversion and is returned as is, apart from the
            // local-stub case below.
            if(narrowTo.isAssignableFrom(objClass))
            {
                result = obj;
                try
                {
                    // A local stub is replaced by a stub loaded for narrowTo from its servant's tie.
                    // If that fails, the exception is only logged and the original obj is still
                    // returned.
                    if(obj instanceof Stub)
                    {
                        ObjectImpl objectimpl = (ObjectImpl)obj;
                        if(objectimpl._is_local())
                        {
                            Delegate delegate = (Delegate)objectimpl._get_delegate();
                            Tie tie = (Tie)delegate.getCorbaServant();
                            org.omg.CORBA.Object object = (org.omg.CORBA.Object)Utility.loadStub(tie, null, narrowTo, null, true);
                            if(object != null)
                                result = object;
                        }
                    }
                }
                catch(Exception exception2)
                {
                    if(ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.exception(4104L, this, "narrow:358", exception2);
                }
            } else
            if(narrowTo.isInterface() && narrowTo != java.io.Serializable.class && narrowTo != java.io.Externalizable.class)
            {
                // Only interfaces other than Serializable and Externalizable reach this check, so
                // a cast to those two succeeds only when the class is assignable. An obj that is
                // not an ObjectImpl fails the cast here, and that ClassCastException is rethrown
                // unchanged below. A false _is_a leaves result null and ends in the "cannot cast"
                // exception.
                ObjectImpl objectimpl1 = (ObjectImpl)obj;
                if(objectimpl1._is_a(RepositoryId.createForAnyType(narrowTo)))
                    try
                    {
                        // Builds a stub of type narrowTo for the reference. A class that cannot be
                        // loaded is reported as a ClassCastException.
                        result = Utility.loadStub(objectimpl1, narrowTo);
                    }
                    catch(ClassNotFoundException classnotfoundexception)
                    {
                        throw new ClassCastException("Unable to load class: " + classnotfoundexception.getMessage());
                    }
            }
        }
        catch(ClassCastException classcastexception)
        {
            ORBRas.orbTrcLogger.exception(4104L, this, "narrow:404", classcastexception);
            throw classcastexception;
        }
        catch(Exception exception1)
        {
            ORBRas.orbTrcLogger.exception(4104L, this, "narrow:410", exception1);
            result = null;
        }
        // For example, narrowing to Serializable an object that does not implement it reaches
        // neither branch above, so result stays null and this is thrown.
        if(result == null)
            throw new ClassCastException("cannot cast " + obj.getClass() + " to " + narrowTo);
        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "narrow:422");
        return result;
    }

    public void connect(Remote target, Remote source)
        throws RemoteException
    {
        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "connect:446", target == null ? null : target.getClass(), source == null ? null : source.getClass());
        if(target == null)
            throw new NullPointerException("invalid first argument to connect");
        if(source == null)
            throw new NullPointerException("invalid second argument to connect");
        // orb ends up as the source's ORB for an IIOP source and stays null for a JRMP source, and
        // that is how the two are told apart below.
        ORB orb = null;
        try
        {
            if(source instanceof ObjectImpl)
            {
                // _orb() throws BAD_OPERATION for an ObjectImpl without a delegate; as a
                // SystemException, the catch below reports it as "not connected".
                orb = ((ObjectImpl)source)._orb();
            } else
            {
                // A source that is not an ObjectImpl takes its ORB from its registered tie. With
                // no tie class at all, it counts as JRMP.
                Tie tie = Util.getTie(source);
                if(tie == null)
                {
                    Tie loadedTie;
                    if((loadedTie = Utility.loadTie(source)) != null)
                    {
                        Utility.purgeStubForTie(loadedTie);
                        throw new RemoteException("source (" + source.getClass() + ") object not exported");
                    }
                } else
                {
                    orb = tie.orb();
                }
            }
        }
        catch(SystemException systemexception)
        {
            ORBRas.orbTrcLogger.exception(4104L, this, "connect:496", systemexception);
            throw new RemoteException("source (" + source.getClass() + ") object not connected");
        }
        // The target is an IIOP object (a CORBA stub or an exported tie)
        boolean iiopTarget = false;
        // Set together with iiopTarget in every branch here; it gates the attach step below.
        boolean attachTarget = false;
        Tie targetTie = null;
        // A RemoteStub target is JRMP, and a CORBA Stub or an object with a registered tie is
        // IIOP. A loadable but unregistered tie fails as not exported, and any other target counts
        // as JRMP.
        if(target instanceof RemoteStub)
            iiopTarget = false;
        else
        if(target instanceof Stub)
        {
            iiopTarget = true;
            attachTarget = true;
        } else
        {
            targetTie = Util.getTie(target);
            if(targetTie != null)
            {
                iiopTarget = true;
                attachTarget = true;
            } else
            if((targetTie = Utility.loadTie(target)) != null)
            {
                Utility.purgeStubForTie(targetTie);
                throw new RemoteException("target (" + target.getClass() + ") servant not exported");
            }
        }
        // Source and target must use the same protocol: an IIOP source needs an IIOP target, and a
        // JRMP source needs a JRMP target. For two JRMP objects nothing further is attached.
        if(!iiopTarget)
        {
            if(orb != null)
                throw new RemoteException("source (" + source.getClass() + ") object exported to IIOP, " + "target (" + target.getClass() + ") is JRMP");
        } else
        if(orb == null)
            throw new RemoteException("source (" + source.getClass() + ") object is JRMP, " + "target (" + target.getClass() + ") is IIOP");
        try
        {
            if(attachTarget)
            {
                // A tie target is checked and attached directly. A Stub target goes through
                // Stub.connect, which hands the work to its StubDelegate's connect.
                if(targetTie != null)
                {
                    try
                    {
                        // A tie already on this ORB is left as it is, and the method returns
                        // without the exit trace. A tie on another ORB is refused, and that
                        // RemoteException is not a SystemException, so the outer catch leaves its
                        // message intact.
                        if(targetTie.orb() == orb)
                            return;
                        throw new RemoteException("target (" + target.getClass() + ") object was already connected");
                    }
                    catch(SystemException systemexception1)
                    {
                        // Tie.orb() throws BAD_OPERATION when no ORB is set, so reaching here
                        // means the tie is unattached and it is given this ORB next.
                        if(ORBRas.isTrcLogging)
                            ORBRas.orbTrcLogger.trace(8208L, this, "connect:599", systemexception1.toString());
                    }
                    targetTie.orb(orb);
                } else
                {
                    ((Stub)target).connect(orb);
                }
            }
        }
        catch(SystemException systemexception2)
        {
            // Any SystemException raised while attaching is reported as the target already being
            // connected.
            ORBRas.orbTrcLogger.exception(4104L, this, "connect:613", systemexception2);
            throw new RemoteException("target (" + target.getClass() + ") object was already connected");
        }
        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "connect:625");
    }
}
