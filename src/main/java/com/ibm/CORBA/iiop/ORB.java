package com.ibm.CORBA.iiop;

import com.ibm.CORBA.transport.ConnectionTable;
import com.ibm.CORBA.transport.ReaderPool;
import com.ibm.CORBA.transport.Transport;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.corba.PluginRegistry;
import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.GIOPVersionException;
import com.ibm.rmi.iiop.TransportManager;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.transport.ConnectionTableImpl;
import com.ibm.rmi.util.Utility;

import java.applet.Applet;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Properties;

import org.omg.CORBA.Any;
import org.omg.CORBA.Current;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyError;
import org.omg.CORBA.SystemException;

/**
 * Public face of the IIOP ORB: nearly every member forwards unchanged to com.ibm.rmi.iiop.ORB, and
 * the static create methods build the com.ibm.rmi implementation behind each interface type, so
 * callers in this package never name those classes directly.
 */
public class ORB extends com.ibm.rmi.iiop.ORB {
  public PluginRegistry pluginRegistry() {
    return super.pluginRegistry();
  }
  
  /**
   * Final, so subclasses cannot change how the local host is reported.
   */
  public final String getLocalHost() {
    return super.getLocalHost();
  }
  
  protected ServiceContext getPartnerServiceCtx() {
    return super.getPartnerServiceCtx();
  }
  
  protected CDRInputStream newInputStream() {
    return super.newInputStream();
  }
  
  protected CDRInputStream newInputStream(byte[] paramArrayOfByte, int paramInt) {
    return super.newInputStream(paramArrayOfByte, paramInt);
  }
  
  protected CDRInputStream newInputStream(byte[] paramArrayOfByte, int paramInt1, int paramInt2, int paramInt3) {
    return super.newInputStream(paramArrayOfByte, paramInt1, paramInt2, paramInt3);
  }
  
  protected CDRInputStream newInputStream(byte[] paramArrayOfByte, int paramInt, boolean paramBoolean) {
    return super.newInputStream(paramArrayOfByte, paramInt, paramBoolean);
  }
  
  protected CDRInputStream newInputStream(byte[] paramArrayOfByte, int paramInt1, boolean paramBoolean, int paramInt2, int paramInt3) {
    return super.newInputStream(paramArrayOfByte, paramInt1, paramBoolean, paramInt2, paramInt3);
  }
  
  protected CDROutputStream newOutputStream() {
    return super.newOutputStream();
  }
  
  protected CDROutputStream newOutputStream(byte paramByte1, byte paramByte2) {
    return super.newOutputStream(paramByte1, paramByte2);
  }
  
  protected CDROutputStream newOutputStream(int paramInt1, int paramInt2) {
    return super.newOutputStream(paramInt1, paramInt2);
  }
  
  protected IIOPOutputStream newOutputStream(Connection paramConnection) {
    return super.newOutputStream(paramConnection);
  }
  
  protected IIOPOutputStream newOutputStream(Connection paramConnection, byte paramByte1, byte paramByte2) {
    return super.newOutputStream(paramConnection, paramByte1, paramByte2);
  }
  
  public int getTransientServerId() {
    return super.getTransientServerId();
  }
  
  protected String getORBInitialHost() {
    return super.getORBInitialHost();
  }
  
  protected int getORBInitialPort() {
    return super.getORBInitialPort();
  }
  
  public String getORBServerHost() {
    return super.getORBServerHost();
  }
  
  protected int getCharEncoding() {
    return super.getCharEncoding();
  }
  
  protected int getWCharEncoding() {
    return super.getWCharEncoding();
  }
  
  protected int getWCharDefault() {
    return super.getWCharDefault();
  }
  
  protected int getFragmentSize() {
    return super.getFragmentSize();
  }
  
  public int getHighWaterMark() {
    return super.getHighWaterMark();
  }
  
  public int getLowWaterMark() {
    return super.getLowWaterMark();
  }
  
  protected void initializePrereqPlugins(List paramList) {
    super.initializePrereqPlugins(paramList);
  }
  
  protected void initializePlugins(List paramList) {
    super.initializePlugins(paramList);
  }
  
  protected void initializeInterceptors(List paramList) {
    super.initializeInterceptors(paramList);
  }
  
  /**
   * Final: the bootstrap host and port stay as the superclass decides and subclasses cannot change
   * them.
   */
  public final String getBootstrapHost() {
    return super.getBootstrapHost();
  }
  
  public final int getBootstrapPort() {
    return super.getBootstrapPort();
  }
  
  /**
   * Final, so the URL used for initial references cannot be replaced in a subclass.
   */
  protected final URL getInitialReferencesURL() {
    return super.getInitialReferencesURL();
  }
  
  protected ThreadPool getThreadPool() {
    return super.getThreadPool();
  }
  
  /**
   * Public and final: anyone may swap the thread pool, but no subclass can intercept the swap.
   */
  public final void setThreadPool(ThreadPool paramThreadPool) {
    super.setThreadPool(paramThreadPool);
  }
  
  public ReaderPool getReaderPool() {
    return super.getReaderPool();
  }
  
  /**
   * Reader pool and transport setters are final and protected, so only subclasses may call them
   * and none may change what they do.
   */
  protected final void setReaderPool(ReaderPool paramReaderPool) {
    super.setReaderPool(paramReaderPool);
  }
  
  protected final void setTransport(Transport paramTransport) {
    super.setTransport(paramTransport);
  }
  
  public short getAddressingDisposition() {
    return super.getAddressingDisposition();
  }
  
  public void setAddressingDisposition(short paramShort) {
    super.setAddressingDisposition(paramShort);
  }
  
  public final WLMPlugin getWLMPlugin() {
    return super.getWLMPlugin();
  }
  
  /**
   * Reads the inherited field directly instead of calling a super getter, so it returns whatever
   * objectResolver currently holds, which may be null if it was never set.
   */
  public final ObjectResolver getObjectResolver() {
    return this.objectResolver;
  }
  
  public void register(org.omg.CORBA.Object paramObject, Profile paramProfile) {
    super.register(paramObject, paramProfile);
  }
  
  public void register(org.omg.CORBA.Object paramObject, UserKey paramUserKey, Profile paramProfile) {
    super.register(paramObject, paramUserKey, paramProfile);
  }
  
  public void register(org.omg.CORBA.Object paramObject, byte[] paramArrayOfByte, Profile paramProfile) {
    super.register(paramObject, paramArrayOfByte, paramProfile);
  }
  
  public void unregister(org.omg.CORBA.Object paramObject) {
    super.unregister(paramObject);
  }
  
  /**
   * The parameter parsing hooks below stay overridable so a subclass can change how properties are
   * collected from the arguments, an applet or a Properties object.
   */
  protected void orbParameters(String[] paramArrayOfString, Applet paramApplet, Properties paramProperties) {
    super.orbParameters(paramArrayOfString, paramApplet, paramProperties);
  }
  
  protected String[] getPropertyNames() {
    return super.getPropertyNames();
  }
  
  protected boolean singleParam(String paramString) {
    return super.singleParam(paramString);
  }
  
  protected void findPropertiesFromArgs(Properties paramProperties, String[] paramArrayOfString1, String[] paramArrayOfString2) {
    super.findPropertiesFromArgs(paramProperties, paramArrayOfString1, paramArrayOfString2);
  }
  
  protected void findPropertiesFromApplet(Properties paramProperties, Applet paramApplet, String[] paramArrayOfString1, String[] paramArrayOfString2) {
    super.findPropertiesFromApplet(paramProperties, paramApplet, paramArrayOfString1, paramArrayOfString2);
  }
  
  protected void findPropertiesFromProperties(Properties paramProperties1, Properties paramProperties2, String[] paramArrayOfString) {
    super.findPropertiesFromProperties(paramProperties1, paramProperties2, paramArrayOfString);
  }
  
  protected void extractPlugins(List paramList1, List paramList2, Properties paramProperties) {
    super.extractPlugins(paramList1, paramList2, paramProperties);
  }
  
  protected void checkForDeprecatedProperty(Properties paramProperties, String paramString1, String paramString2) {
    super.checkForDeprecatedProperty(paramProperties, paramString1, paramString2);
  }
  
  protected void checkForDeprecatedProperties(Properties paramProperties) {
    super.checkForDeprecatedProperties(paramProperties);
  }
  
  protected void checkAppletPropertyDefaults(Properties paramProperties) {
    super.checkAppletPropertyDefaults(paramProperties);
  }
  
  protected void checkApplicationPropertyDefaults(Properties paramProperties) {
    super.checkApplicationPropertyDefaults(paramProperties);
  }
  
  protected void checkPropertyDefaults(Properties paramProperties) {
    super.checkPropertyDefaults(paramProperties);
  }
  
  protected void parseProperties(Properties paramProperties) {
    super.parseProperties(paramProperties);
  }
  
  protected int getBufferSize() {
    return super.getBufferSize();
  }
  
  protected String getAppletHost() {
    return super.getAppletHost();
  }
  
  protected URL getAppletCodeBase() {
    return super.getAppletCodeBase();
  }
  
  protected void setPartnerExtended(short paramShort) {
    super.setPartnerExtended(paramShort);
  }
  
  protected String[] getArguments() {
    return super.getArguments();
  }
  
  public org.omg.CORBA.Object resolve_initial_references_remote(String paramString, String[] paramArrayOfString) throws InvalidName {
    return super.resolve_initial_references_remote(paramString, paramArrayOfString);
  }
  
  public String[] list_initial_services_remote(String[] paramArrayOfString) {
    return super.list_initial_services_remote(paramArrayOfString);
  }
  
  protected org.omg.CORBA.Object lookupLocalObject(Class paramClass1, Class paramClass2, IOR paramIOR, ObjectKey paramObjectKey) {
    return super.lookupLocalObject(paramClass1, paramClass2, paramIOR, paramObjectKey);
  }
  
  /**
   * The comm-trace switches are final, so subclasses cannot alter how tracing is turned on or off.
   */
  protected final boolean CommTraceIsEnabled() {
    return super.CommTraceIsEnabled();
  }
  
  protected final void enableCommTrace() {
    super.enableCommTrace();
  }
  
  protected final void disableCommTrace() {
    super.disableCommTrace();
  }
  
  public ORBForTransports getORBForTransports() {
    return super.getORBForTransports();
  }
  
  public IOR locate(ObjectKey paramObjectKey) {
    return super.locate(paramObjectKey);
  }
  
  public ServerResponse process(ServerRequest paramServerRequest) {
    return super.process(paramServerRequest);
  }
  
  public ThreadGroup threadGroup() {
    return super.threadGroup();
  }
  
  public InterceptorManager getInterceptorManager() {
    return super.getInterceptorManager();
  }
  
  /**
   * Final, so the listener port cannot be reported differently by a subclass.
   */
  public final int getListenerPort() {
    return super.getListenerPort();
  }
  
  public int getLocateRequestTimeout() {
    return super.getLocateRequestTimeout();
  }
  
  protected CodeSetComponentInfo getCodeSetComponentInfo() {
    return super.getCodeSetComponentInfo();
  }
  
  protected TransportManager getTransportManager() {
    return super.getTransportManager();
  }
  
  /**
   * Two entry points for configuration: command-line arguments or an applet, each with a
   * Properties object alongside.
   */
  protected void set_parameters(String[] paramArrayOfString, Properties paramProperties) {
    super.set_parameters(paramArrayOfString, paramProperties);
  }
  
  protected void set_parameters(Applet paramApplet, Properties paramProperties) {
    super.set_parameters(paramApplet, paramProperties);
  }
  
  public ClientGIOP getClientGIOP() {
    return super.getClientGIOP();
  }
  
  public SubcontractRegistry getSubcontractRegistry() {
    return super.getSubcontractRegistry();
  }
  
  /**
   * Returns the superclass's boolean result unchanged; this class adds no checks of its own.
   */
  public boolean registerServerSubcontract(String paramString, int paramInt1, int paramInt2) {
    return super.registerServerSubcontract(paramString, paramInt1, paramInt2);
  }
  
  public int getFragmentTimeout() {
    return super.getFragmentTimeout();
  }
  
  public boolean getLocateRequest() {
    return super.getLocateRequest();
  }
  
  public short getPartnerExtended() {
    return super.getPartnerExtended();
  }
  
  public int getPartnerVersion() {
    return super.getPartnerVersion();
  }
  
  public int getRequestRetriesCount() {
    return super.getRequestRetriesCount();
  }
  
  public int getRequestRetriesDelay() {
    return super.getRequestRetriesDelay();
  }
  
  public int getRequestTimeout() {
    return super.getRequestTimeout();
  }
  
  public int getSocketQueueDepth() {
    return super.getSocketQueueDepth();
  }
  
  public TypeCodeImpl getTypeCode(String paramString) {
    return super.getTypeCode(paramString);
  }
  
  public void internalConnect(org.omg.CORBA.Object paramObject) {
    super.internalConnect(paramObject);
  }
  
  public org.omg.CORBA.Object IORToObject(IOR paramIOR) {
    return super.IORToObject(paramIOR);
  }
  
  public boolean noLocalInterceptors() {
    return super.noLocalInterceptors();
  }
  
  public IOR objectToIOR(org.omg.CORBA.Object paramObject) {
    return super.objectToIOR(paramObject);
  }
  
  public void setTypeCode(String paramString, TypeCodeImpl paramTypeCodeImpl) {
    super.setTypeCode(paramString, paramTypeCodeImpl);
  }
  
  /**
   * Builds a new table on each call; nothing here shares or caches instances across calls.
   */
  public static ConnectionTable createConnectionTable(ORB paramORB, Transport paramTransport) {
    return new ConnectionTableImpl(paramORB, paramTransport);
  }
  
  public static IOR createIOR(ORB paramORB) {
    return new com.ibm.rmi.IOR(paramORB);
  }
  
  public static IOR createIOR(ORB paramORB, String paramString) throws SystemException {
    return new com.ibm.rmi.IOR(paramORB, paramString);
  }
  
  /**
   * The profile is cast to com.ibm.rmi.Profile, so a Profile from any other implementation fails
   * here with ClassCastException.
   */
  public static IOR createIOR(ORB paramORB, String paramString, Profile paramProfile) throws SystemException {
    return new com.ibm.rmi.IOR(paramORB, paramString, (com.ibm.rmi.Profile)paramProfile);
  }
  
  /**
   * Wraps the raw key bytes in an ObjectKey and delegates, so the byte-array and ObjectKey forms
   * always build the IOR the same way.
   */
  public static IOR createIOR(ORB paramORB, String paramString, Profile paramProfile, byte[] paramArrayOfByte) throws SystemException {
    return createIOR(paramORB, paramString, paramProfile, new ObjectKey(paramArrayOfByte));
  }
  
  /**
   * Passes null as the last constructor argument, so the IOR built here never carries the extra
   * object that the six-argument host and port overload accepts.
   */
  public static IOR createIOR(ORB paramORB, String paramString, Profile paramProfile, ObjectKey paramObjectKey) throws SystemException {
    return new com.ibm.rmi.IOR(paramORB, paramString, (com.ibm.rmi.Profile)paramProfile, paramObjectKey, null);
  }
  
  /**
   * Same delegation as the other byte-array overloads: the bytes become an ObjectKey before the
   * IOR is built.
   */
  public static IOR createIOR(ORB paramORB, String paramString1, String paramString2, int paramInt, byte[] paramArrayOfByte) throws SystemException {
    return createIOR(paramORB, paramString1, paramString2, paramInt, new ObjectKey(paramArrayOfByte));
  }
  
  public static IOR createIOR(ORB paramORB, String paramString1, String paramString2, int paramInt, ObjectKey paramObjectKey) throws SystemException {
    return new com.ibm.rmi.IOR(paramORB, paramString1, paramString2, paramInt, paramObjectKey);
  }
  
  /**
   * Byte-array form of the overload that also carries an extra object; it only wraps the key and
   * forwards.
   */
  public static IOR createIOR(ORB paramORB, String paramString1, String paramString2, int paramInt, byte[] paramArrayOfByte, Object paramObject) throws SystemException {
    return createIOR(paramORB, paramString1, paramString2, paramInt, new ObjectKey(paramArrayOfByte), paramObject);
  }
  
  public static IOR createIOR(ORB paramORB, String paramString1, String paramString2, int paramInt, ObjectKey paramObjectKey, Object paramObject) throws SystemException {
    return new com.ibm.rmi.IOR(paramORB, paramString1, paramString2, paramInt, paramObjectKey, paramObject);
  }
  
  /**
   * Byte-array form of the bootstrap IOR factory; it wraps the key in an ObjectKey and forwards.
   */
  public static IOR createBootstrapIOR(ORB paramORB, String paramString, int paramInt, byte[] paramArrayOfByte) throws SystemException {
    return createBootstrapIOR(paramORB, paramString, paramInt, new ObjectKey(paramArrayOfByte));
  }
  
  public static IOR createBootstrapIOR(ORB paramORB, String paramString, int paramInt, ObjectKey paramObjectKey) throws SystemException {
    return new com.ibm.rmi.IOR(paramORB, paramString, paramInt, paramObjectKey);
  }
  
  /**
   * Passes null as the fourth constructor argument; the profile is built from the host and port
   * alone.
   */
  public static Profile createProfile(ORB paramORB, String paramString, int paramInt) {
    return new com.ibm.rmi.Profile(paramORB, paramString, paramInt, null);
  }
  
  /**
   * Returns a clone, so later changes to the new profile do not touch the one passed in.
   */
  public static Profile createProfile(Profile paramProfile) {
    return (Profile)paramProfile.clone();
  }
  
  public static Profile.TaggedComponent createTaggedComponent() {
    return new com.ibm.rmi.Profile.TaggedComponent();
  }
  
  public static Profile.TaggedComponent createTaggedComponent(int paramInt, byte[] paramArrayOfByte) {
    return new com.ibm.rmi.Profile.TaggedComponent(paramInt, paramArrayOfByte);
  }
  
  public static CodeSetComponentInfo createCodeSetComponentInfo() {
    return new com.ibm.rmi.CodeSetComponentInfo();
  }
  
  public static CodeSetComponentInfo createCodeSetComponentInfo(int paramInt1, int paramInt2) {
    return new com.ibm.rmi.CodeSetComponentInfo(paramInt1, paramInt2);
  }
  
  public static CodeSetComponentInfo.CodeSetComponent createCodeSetComponent(int paramInt, int[] paramArrayOfInt) {
    return new com.ibm.rmi.CodeSetComponentInfo.CodeSetComponent(paramInt, paramArrayOfInt);
  }
  
  public static CodeSetComponentInfo.CodeSetContext createCodeSetContext() {
    return new com.ibm.rmi.CodeSetComponentInfo.CodeSetContext();
  }
  
  public static CodeSetComponentInfo.CodeSetContext createCodeSetContext(int paramInt1, int paramInt2) {
    return new com.ibm.rmi.CodeSetComponentInfo.CodeSetContext(paramInt1, paramInt2);
  }
  
  public static CDRInputStream createCDRInputStream() {
    return new com.ibm.rmi.iiop.CDRInputStream();
  }
  
  public static CDRInputStream createCDRInputStream(ORB paramORB, byte[] paramArrayOfByte, int paramInt) {
    return new com.ibm.rmi.iiop.CDRInputStream(paramORB, paramArrayOfByte, paramInt);
  }
  
  public static CDRInputStream createCDRInputStream(ORB paramORB, byte[] paramArrayOfByte, int paramInt1, int paramInt2, int paramInt3) {
    return new com.ibm.rmi.iiop.CDRInputStream(paramORB, paramArrayOfByte, paramInt1, paramInt2, paramInt3);
  }
  
  public static CDRInputStream createCDRInputStream(ORB paramORB, byte[] paramArrayOfByte, int paramInt, Connection paramConnection) {
    return new com.ibm.rmi.iiop.CDRInputStream(paramORB, paramArrayOfByte, paramInt, paramConnection);
  }
  
  public static CDRInputStream createCDRInputStream(ORB paramORB, byte[] paramArrayOfByte, int paramInt, boolean paramBoolean) {
    return new com.ibm.rmi.iiop.CDRInputStream(paramORB, paramArrayOfByte, paramInt, paramBoolean);
  }
  
  public static CDRInputStream createCDRInputStream(ORB paramORB, byte[] paramArrayOfByte, int paramInt1, boolean paramBoolean, int paramInt2, int paramInt3) {
    return new com.ibm.rmi.iiop.CDRInputStream(paramORB, paramArrayOfByte, paramInt1, paramBoolean, paramInt2, paramInt3);
  }
  
  /**
   * The argument is cast to the com.ibm.rmi.iiop implementation, so only streams built by these
   * factories can be copied this way.
   */
  public static CDRInputStream createCDRInputStream(CDRInputStream paramCDRInputStream) {
    return new com.ibm.rmi.iiop.CDRInputStream((com.ibm.rmi.iiop.CDRInputStream)paramCDRInputStream);
  }
  
  public static CDROutputStream createCDROutputStream() {
    return new com.ibm.rmi.iiop.CDROutputStream();
  }
  
  public static CDROutputStream createCDROutputStream(ORB paramORB) {
    return new com.ibm.rmi.iiop.CDROutputStream(paramORB);
  }
  
  public static CDROutputStream createCDROutputStream(ORB paramORB, boolean paramBoolean) {
    return new com.ibm.rmi.iiop.CDROutputStream(paramORB, paramBoolean);
  }
  
  public static CDROutputStream createCDROutputStream(ORB paramORB, boolean paramBoolean, int paramInt) {
    return new com.ibm.rmi.iiop.CDROutputStream(paramORB, paramBoolean, paramInt);
  }
  
  public static CDROutputStream createCDROutputStream(ORB paramORB, int paramInt1, int paramInt2) {
    return new com.ibm.rmi.iiop.CDROutputStream(paramORB, paramInt1, paramInt2);
  }
  
  public static IIOPInputStream createIIOPInputStream() {
    return new com.ibm.rmi.iiop.IIOPInputStream();
  }
  
  public static IIOPInputStream createIIOPInputStream(ORB paramORB, Connection paramConnection) {
    return new com.ibm.rmi.iiop.IIOPInputStream(paramORB, paramConnection);
  }
  
  /**
   * The message is cast to com.ibm.rmi.iiop.Message, so it must come from createMessage here or
   * from that class.
   */
  public static IIOPInputStream createIIOPInputStream(ORB paramORB, byte[] paramArrayOfByte, int paramInt, boolean paramBoolean, Message paramMessage) {
    return new com.ibm.rmi.iiop.IIOPInputStream(paramORB, paramArrayOfByte, paramInt, paramBoolean, (com.ibm.rmi.iiop.Message)paramMessage);
  }
  
  /**
   * Unlike the other stream factories this one declares IOException, so building the stream from a
   * connection and buffer can fail on I/O.
   */
  public static IIOPInputStream createIIOPInputStream(Connection paramConnection, byte[] paramArrayOfByte, Message paramMessage, int paramInt) throws IOException {
    return new com.ibm.rmi.iiop.IIOPInputStream(paramConnection, paramArrayOfByte, (com.ibm.rmi.iiop.Message)paramMessage, paramInt);
  }
  
  public static IIOPOutputStream createIIOPOutputStream(ORB paramORB, Connection paramConnection) {
    return new com.ibm.rmi.iiop.IIOPOutputStream(paramORB, paramConnection);
  }
  
  public static IIOPOutputStream createIIOPOutputStream(ORB paramORB, Connection paramConnection, byte paramByte1, byte paramByte2) {
    return new com.ibm.rmi.iiop.IIOPOutputStream(paramORB, paramConnection, paramByte1, paramByte2);
  }
  
  /**
   * Builds an output stream from an input stream; the cast requires the com.ibm.rmi.iiop
   * implementation.
   */
  public static IIOPOutputStream createIIOPOutputStream(IIOPInputStream paramIIOPInputStream) {
    return new com.ibm.rmi.iiop.IIOPOutputStream((com.ibm.rmi.iiop.IIOPInputStream)paramIIOPInputStream);
  }
  
  /**
   * The two bytes are passed straight to the Message constructor in this order; swapping them
   * changes the message built.
   */
  public static Message createMessage(byte paramByte1, byte paramByte2) {
    return new com.ibm.rmi.iiop.Message(paramByte1, paramByte2);
  }
  
  /**
   * Returns null rather than throwing when the header bytes carry a GIOP version the parser
   * rejects, so every caller must check for null before using the result; other SystemException
   * and IOException failures still propagate.
   */
  public static Message createMessage(byte[] paramArrayOfByte, int paramInt) throws SystemException, IOException {
    // Starts as null so that the swallowed GIOPVersionException falls through to the return with
    // no message built.
    Message message = null;
    try {
      message = com.ibm.rmi.iiop.Message.createMessage(paramArrayOfByte, paramInt);
    } catch (GIOPVersionException gIOPVersionException) {}
    // an unsupported GIOP version yields null
    return message;
  }
  
  public static ServiceContext createServiceContext() {
    return new com.ibm.rmi.ServiceContext();
  }
  
  public static ServiceContext createServiceContext(int paramInt, byte[] paramArrayOfByte) {
    return new com.ibm.rmi.ServiceContext(paramInt, paramArrayOfByte);
  }
  
  public Current get_current(String paramString) {
    return super.get_current(paramString);
  }
  
  protected void registerCurrentCreator(String paramString, CurrentCreator paramCurrentCreator) {
    super.registerCurrentCreator(paramString, paramCurrentCreator);
  }
  
  public String getProperty(String paramString) {
    return super.getProperty(paramString);
  }
  
  public boolean setProperty(String paramString1, String paramString2) {
    return super.setProperty(paramString1, paramString2);
  }
  
  protected Properties readProperties(PropertyManager paramPropertyManager, String[] paramArrayOfString1, String[] paramArrayOfString2) {
    return super.readProperties(paramPropertyManager, paramArrayOfString1, paramArrayOfString2);
  }
  
  public int getServerId() {
    return super.getServerId();
  }
  
  public void register_initial_reference(String paramString, org.omg.CORBA.Object paramObject) throws InvalidName {
    super.register_initial_reference(paramString, paramObject);
  }
  
  public String[] list_initial_services() {
    return super.list_initial_services();
  }
  
  public org.omg.CORBA.Object resolve_initial_references(String paramString) throws InvalidName {
    return super.resolve_initial_references(paramString);
  }
  
  /**
   * Static and ORB-independent: parsing is left to com.ibm.rmi.corba.ORB, so no ORB instance is
   * needed.
   */
  public static ObjectURL createObjectURL(String paramString) {
    return com.ibm.rmi.corba.ORB.createObjectURL(paramString);
  }
  
  public boolean isRunningInApplet() {
    // Reads the inherited isRunningInApplet field directly rather than through a super method.
    return this.isRunningInApplet;
  }
  
  /**
   * Goes through getTransportManager, so the result depends on the transport manager this ORB
   * holds; if that is null, the call throws NullPointerException.
   */
  public Profile getTransportProfile() {
    return getTransportManager().getServerIIOPProfile();
  }
  public void createListener(int paramInt) {
    super.createListener(paramInt);
  }
  
  public void createBootstrapServer(Properties paramProperties) {
    super.createBootstrapServer(paramProperties);
  }
  
  public void createBootstrapServer(int paramInt, Properties paramProperties) {
    super.createBootstrapServer(paramInt, paramProperties);
  }
  
  public PMIPlugin getPMIServer() {
    return super.getPMIServer();
  }
  
  public LSDPlugin getLSDPlugin() {
    return super.getLSDPlugin();
  }
  
  public Plugin getPlugin(String paramString) {
    return super.getPlugin(paramString);
  }
  
  public Plugin[] getPlugins(String paramString) {
    return super.getPlugins(paramString);
  }
  
  public Plugin[] getPlugins() {
    return super.getPlugins();
  }
  
  public org.omg.PortableInterceptor.Interceptor[] getInterceptors() {
    return super.getInterceptors();
  }
  
  public Policy create_policy(int paramInt, Any paramAny) throws PolicyError {
    return super.create_policy(paramInt, paramAny);
  }
  
  /**
   * Byte-order helpers that forward to Utility; the index is where the value starts in the array,
   * and the array must hold the whole value from that index on.
   */
  public static final short bytesToShort(byte bytes[], int index) {
    return (Utility.bytesToShort(bytes, index));
  }

  /**
   * Writes the four bytes of i into bytes starting at index, using the layout Utility defines;
   * bytesToInt reads it back.
   */
  public static final void intToBytes(int i, byte bytes[], int index) {
      Utility.intToBytes(i, bytes, index);
  }

  /**
   * Writes the two bytes of s starting at index; bytesToShort reads it back.
   */
  public static final void shortToBytes(short s, byte bytes[], int index) {
      Utility.shortToBytes(s, bytes, index);
  }

  public static final int bytesToInt(byte bytes[], int index) {
      return (Utility.bytesToInt(bytes, index));
  }
  
  /**
   * Whether a name is special is decided by com.ibm.rmi.corba.SpecialMethod; this only forwards to
   * it.
   */
  public static final boolean isSpecialMethod(String methodName) {
    return com.ibm.rmi.corba.SpecialMethod.isSpecialMethod(methodName);
  }
}
