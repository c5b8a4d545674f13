package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.CORBA.iiop.CodeSetComponentInfo;
import com.ibm.CORBA.iiop.IIOPOutputStream;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ORBForTransports;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ThreadPool;
import com.ibm.CORBA.iiop.UserKey;
import com.ibm.rmi.ClientGIOP;
import com.ibm.CORBA.transport.ReaderPool;
import com.ibm.CORBA.transport.Transport;
import com.ibm.rmi.corba.PluginRegistry;
import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.TransportManager;
import com.ibm.rmi.pi.InterceptorManager;

import java.applet.Applet;
import java.net.URL;
import java.util.List;
import java.util.Properties;

import org.omg.CORBA.Any;
import org.omg.CORBA.Current;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyError;


/** The IIOP ORB: streams, transport, connected objects, request dispatch and initial references. */
public abstract class ORB extends com.ibm.rmi.corba.ORB implements com.ibm.rmi.RequestHandler {
    static final long orbLoadTime = System.currentTimeMillis();
    private static int instanceCount = 0;
    final int thisInstanceNumber;

    protected ORB() {
        synchronized (ORB.class) {
            this.thisInstanceNumber = ++instanceCount;
        }
    }

    protected int getBufferSize() {
        return super.getBufferSize();
    }

    protected int getWCharDefault() {
        return super.getWCharDefault();
    }

    protected CodeSetComponentInfo getCodeSetComponentInfo() {
        return super.getCodeSetComponentInfo();
    }

    public org.omg.CORBA.Object getCodeBaseServant(ServerRequestImpl request) {
        throw new NO_IMPLEMENT("getCodeBaseServant");
    }

    protected CDRInputStream newInputStream() {
        throw new NO_IMPLEMENT("newInputStream");
    }

    protected CDRInputStream newInputStream(byte[] paramArrayOfByte, int paramInt) {
        throw new NO_IMPLEMENT("newInputStream");
    }

    protected CDRInputStream newInputStream(byte[] paramArrayOfByte, int paramInt1, int paramInt2, int paramInt3) {
        throw new NO_IMPLEMENT("newInputStream");
    }

    protected CDRInputStream newInputStream(byte[] paramArrayOfByte, int paramInt, boolean paramBoolean) {
        throw new NO_IMPLEMENT("newInputStream");
    }

    protected CDRInputStream newInputStream(byte[] paramArrayOfByte, int paramInt1, boolean paramBoolean, int paramInt2, int paramInt3) {
        throw new NO_IMPLEMENT("newInputStream");
    }

    protected CDROutputStream newOutputStream() {
        throw new NO_IMPLEMENT("newOutputStream");
    }

    protected CDROutputStream newOutputStream(byte paramByte1, byte paramByte2) {
        throw new NO_IMPLEMENT("newOutputStream");
    }

    protected CDROutputStream newOutputStream(int paramInt1, int paramInt2) {
        throw new NO_IMPLEMENT("newOutputStream");
    }

    protected IIOPOutputStream newOutputStream(Connection paramConnection) {
        throw new NO_IMPLEMENT("newOutputStream");
    }

    protected IIOPOutputStream newOutputStream(Connection paramConnection, byte paramByte1, byte paramByte2) {
        throw new NO_IMPLEMENT("newOutputStream");
    }

    protected ThreadPool getThreadPool() {
        throw new NO_IMPLEMENT("getThreadPool");
    }

    public void setThreadPool(ThreadPool paramThreadPool) {
        throw new NO_IMPLEMENT("setThreadPool");
    }

    public ReaderPool getReaderPool() {
        throw new NO_IMPLEMENT("getReaderPool");
    }

    protected void setReaderPool(ReaderPool paramReaderPool) {
        throw new NO_IMPLEMENT("setReaderPool");
    }

    protected void setTransport(Transport paramTransport) {
        throw new NO_IMPLEMENT("setTransport");
    }

    public void register(org.omg.CORBA.Object paramObject, Profile paramProfile) {
        throw new NO_IMPLEMENT("register");
    }

    public void register(org.omg.CORBA.Object paramObject, UserKey paramUserKey, Profile paramProfile) {
        throw new NO_IMPLEMENT("register");
    }

    public void register(org.omg.CORBA.Object paramObject, byte[] paramArrayOfByte, Profile paramProfile) {
        throw new NO_IMPLEMENT("register");
    }

    public void unregister(org.omg.CORBA.Object paramObject) {
        throw new NO_IMPLEMENT("unregister");
    }

    public org.omg.CORBA.Object resolve_initial_references_remote(String paramString, String[] args) throws InvalidName {
        throw new NO_IMPLEMENT("resolve_initial_references_remote");
    }

    public String[] list_initial_services_remote(String[] args) {
        throw new NO_IMPLEMENT("list_initial_services_remote");
    }

    protected org.omg.CORBA.Object lookupLocalObject(Class paramClass1, Class paramClass2, IOR paramIOR, ObjectKey paramObjectKey) {
        throw new NO_IMPLEMENT("lookupLocalObject");
    }

    public ORBForTransports getORBForTransports() {
        throw new NO_IMPLEMENT("getORBForTransports");
    }

    public IOR locate(ObjectKey paramObjectKey) {
        throw new NO_IMPLEMENT("locate");
    }

    public ServerResponse process(ServerRequest paramServerRequest) {
        throw new NO_IMPLEMENT("process");
    }

    public ThreadGroup threadGroup() {
        throw new NO_IMPLEMENT("threadGroup");
    }

    protected TransportManager getTransportManager() {
        throw new NO_IMPLEMENT("getTransportManager");
    }

    public ClientGIOP getClientGIOP() {
        throw new NO_IMPLEMENT("getClientGIOP");
    }

    public boolean registerServerSubcontract(String paramString, int paramInt1, int paramInt2) {
        throw new NO_IMPLEMENT("registerServerSubcontract");
    }

    public void internalConnect(org.omg.CORBA.Object paramObject) {
        throw new NO_IMPLEMENT("internalConnect");
    }

    public org.omg.CORBA.Object IORToObject(IOR paramIOR) {
        throw new NO_IMPLEMENT("IORToObject");
    }

    public IOR objectToIOR(org.omg.CORBA.Object paramObject) {
        throw new NO_IMPLEMENT("objectToIOR");
    }

    public void register_initial_reference(String paramString, org.omg.CORBA.Object paramObject) throws InvalidName {
        throw new NO_IMPLEMENT("register_initial_reference");
    }

    public String[] list_initial_services() {
        throw new NO_IMPLEMENT("list_initial_services");
    }

    public org.omg.CORBA.Object resolve_initial_references(String paramString) throws InvalidName {
        throw new NO_IMPLEMENT("resolve_initial_references");
    }

    public void createListener(int paramInt) {
        throw new NO_IMPLEMENT("createListener");
    }

    public void createBootstrapServer(Properties paramProperties) {
        throw new NO_IMPLEMENT("createBootstrapServer");
    }

    public void createBootstrapServer(int paramInt, Properties paramProperties) {
        throw new NO_IMPLEMENT("createBootstrapServer");
    }
}
