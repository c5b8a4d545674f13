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

/**
 * Delegate behind javax.rmi.PortableRemoteObject. A server object is handled over IIOP when a tie
 * can be loaded for it, and over JRMP otherwise.
 */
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
        // With a tie class the object is exported over IIOP, otherwise over JRMP.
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
        Remote remote1 = null;
        if(remote == null)
            throw new NullPointerException("invalid argument to toStub");
        // Stubs are returned unchanged; only server objects are mapped to a stub.
        if((remote instanceof Stub) || (remote instanceof RemoteStub))
        {
            if(ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, this, "toStub:160", remote.getClass());
            return remote;
        }
        Tie tie = Util.getTie(remote);
        if(tie != null)
        {
            remote1 = Utility.loadStub(tie, null, null, true);
        } else
        {
            Tie tie1;
            // A tie class that loads without a registered tie means the object was never exported
            // over IIOP. That tie is purged and remote1 stays null, so the NoSuchObjectException
            // below is thrown. Only objects with no tie class at all are looked up as JRMP.
            if((tie1 = Utility.loadTie(remote)) == null)
                remote1 = JDKBridge.getJRMPStub(remote);
            else
                Utility.purgeStubForTie(tie1);
        }
        if(remote1 == null)
            throw new NoSuchObjectException("object (" + remote.getClass() + ") not exported");
        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "toStub:202", remote1.getClass());
        return remote1;
    }

    public void unexportObject(Remote remote)
        throws NoSuchObjectException
    {
        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "unexportObject:222", remote == null ? null : remote.getClass());
        if(remote == null)
            throw new NullPointerException("invalid argument to unexportObject");
        // Only server objects can be unexported; stubs are refused.
        if((remote instanceof Stub) || (remote instanceof RemoteStub))
            throw new NoSuchObjectException(remote.getClass() + ": can only unexport a server object.");
        Tie tie = Util.getTie(remote);
        if(tie != null)
        {
            // Unexport first, then purge the stub held for the same tie.
            Util.unexportObject(remote);
            Utility.purgeStubForTie(tie);
        } else
        {
            Tie tie1;
            // With a tie class but no registered tie, the object is an unexported IIOP object. It
            // is reported as not exported and never passed to the JRMP unexport.
            if((tie1 = Utility.loadTie(remote)) != null)
            {
                Utility.purgeStubForTie(tie1);
                throw new NoSuchObjectException("Object (" + remote.getClass() + ") not exported.");
            }
            JDKBridge.unexportJRMP(remote);
        }
        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "unexportObject:278");
    }

    public Object narrow(Object obj, Class class1)
        throws ClassCastException
    {
        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "narrow:296", obj == null ? null : obj.getClass(), class1);
        Object obj1 = null;
        // A null obj narrows to null for any class1, even a null one.
        if(obj == null)
            return null;
        if(class1 == null)
            throw new NullPointerException("invalid second argument to narrow");
        Class class2 = obj.getClass();
        try
        {
            if(class1.isAssignableFrom(class2))
            {
                obj1 = obj;
                try
                {
                    // A local stub is replaced by a stub loaded for class1 from its servant's tie.
                    // If that fails, the exception is only logged and the original obj is still
                    // returned.
                    if(obj instanceof Stub)
                    {
                        ObjectImpl objectimpl = (ObjectImpl)obj;
                        if(objectimpl._is_local())
                        {
                            Delegate delegate = (Delegate)objectimpl._get_delegate();
                            Tie tie = (Tie)delegate.getCorbaServant();
                            org.omg.CORBA.Object object = (org.omg.CORBA.Object)Utility.loadStub(tie, null, class1, null, true);
                            if(object != null)
                                obj1 = object;
                        }
                    }
                }
                catch(Exception exception2)
                {
                    if(ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.exception(4104L, this, "narrow:358", exception2);
                }
            } else
            if(class1.isInterface() && class1 != java.io.Serializable.class && class1 != java.io.Externalizable.class)
            {
                // Only interfaces other than Serializable and Externalizable reach this check, so
                // a cast to those two succeeds only when the class is assignable. An obj that is
                // not an ObjectImpl fails the cast here, and that ClassCastException is rethrown
                // unchanged below. A false _is_a leaves obj1 null and ends in the "cannot cast"
                // exception.
                ObjectImpl objectimpl1 = (ObjectImpl)obj;
                if(objectimpl1._is_a(RepositoryId.createForAnyType(class1)))
                    try
                    {
                        obj1 = Utility.loadStub(objectimpl1, class1);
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
            // Any other failure, such as a system exception from _is_a, becomes the "cannot cast"
            // ClassCastException thrown below.
            ORBRas.orbTrcLogger.exception(4104L, this, "narrow:410", exception1);
            obj1 = null;
        }
        if(obj1 == null)
            throw new ClassCastException("cannot cast " + obj.getClass() + " to " + class1);
        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "narrow:422");
        return obj1;
    }

    public void connect(Remote remote, Remote remote1)
        throws RemoteException
    {
        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "connect:446", remote == null ? null : remote.getClass(), remote1 == null ? null : remote1.getClass());
        if(remote == null)
            throw new NullPointerException("invalid first argument to connect");
        if(remote1 == null)
            throw new NullPointerException("invalid second argument to connect");
        ORB orb = null;
        try
        {
            // The source's ORB comes from its stub or its registered tie. A source with no tie
            // class leaves orb null and counts as JRMP.
            if(remote1 instanceof ObjectImpl)
            {
                orb = ((ObjectImpl)remote1)._orb();
            } else
            {
                Tie tie = Util.getTie(remote1);
                if(tie == null)
                {
                    Tie tie1;
                    if((tie1 = Utility.loadTie(remote1)) != null)
                    {
                        Utility.purgeStubForTie(tie1);
                        throw new RemoteException("source (" + remote1.getClass() + ") object not exported");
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
            throw new RemoteException("source (" + remote1.getClass() + ") object not connected");
        }
        // flag: the target is an IIOP object (a CORBA stub or an exported tie)
        boolean flag = false;
        // Set together with flag in every branch here; it gates the attach step below.
        boolean flag1 = false;
        Tie tie2 = null;
        // A JRMP stub, or any target with neither a registered tie nor a tie class, is treated as
        // JRMP.
        if(remote instanceof RemoteStub)
            flag = false;
        else
        if(remote instanceof Stub)
        {
            flag = true;
            flag1 = true;
        } else
        {
            tie2 = Util.getTie(remote);
            if(tie2 != null)
            {
                flag = true;
                flag1 = true;
            } else
            if((tie2 = Utility.loadTie(remote)) != null)
            {
                Utility.purgeStubForTie(tie2);
                throw new RemoteException("target (" + remote.getClass() + ") servant not exported");
            }
        }
        // Source and target must use the same transport. An IIOP target needs a source ORB, and a
        // JRMP target must have none.
        if(!flag)
        {
            if(orb != null)
                throw new RemoteException("source (" + remote1.getClass() + ") object exported to IIOP, " + "target (" + remote.getClass() + ") is JRMP");
        } else
        if(orb == null)
            throw new RemoteException("source (" + remote1.getClass() + ") object is JRMP, " + "target (" + remote.getClass() + ") is IIOP");
        try
        {
            if(flag1)
            {
                if(tie2 != null)
                {
                    try
                    {
                        // A tie already on the same ORB makes connect a no-op, and a different ORB
                        // is an error. A SystemException here is taken to mean the tie has no ORB
                        // yet, so control falls through and the tie is attached to orb.
                        if(tie2.orb() == orb)
                            return;
                        throw new RemoteException("target (" + remote.getClass() + ") object was already connected");
                    }
                    catch(SystemException systemexception1)
                    {
                        if(ORBRas.isTrcLogging)
                            ORBRas.orbTrcLogger.trace(8208L, this, "connect:599", systemexception1.toString());
                    }
                    tie2.orb(orb);
                } else
                {
                    ((Stub)remote).connect(orb);
                }
            }
        }
        catch(SystemException systemexception2)
        {
            // A SystemException while attaching is reported as the target already being connected.
            ORBRas.orbTrcLogger.exception(4104L, this, "connect:613", systemexception2);
            throw new RemoteException("target (" + remote.getClass() + ") object was already connected");
        }
        if(ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "connect:625");
    }
}
