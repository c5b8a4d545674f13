/*
 * Serves as the ORB class of the com.ibm.CORBA.iiop package, built on com.ibm.rmi.iiop.ORB. Most
 * instance methods forward straight to the inherited method of the same name and return its
 * result, so their behaviour comes from the parent; two read inherited fields directly. The static
 * factory methods build concrete com.ibm.rmi and com.ibm.rmi.iiop objects (IORs, profiles,
 * code-set records, CDR and IIOP streams, GIOP messages, service contexts, connection tables) and
 * return them as this package's types. Where a factory takes one of this package's types as input,
 * it casts that argument to the matching com.ibm.rmi class, so the argument must be such an
 * instance. The byte-array key overloads wrap the key in an ObjectKey and then call the ObjectKey
 * overload.
 */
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
 * Each override keeps the parent's signature and calls super with the same arguments, so changing
 * behaviour for this package means editing one forwarding body. Methods marked final here cannot
 * be overridden again by subclasses of this class, even where the parent's version could be.
 */
public class ORB extends com.ibm.rmi.iiop.ORB {
  public PluginRegistry pluginRegistry() {
    return super.pluginRegistry();
  }
  
  /**
   * Final, so every subclass of this class reports the host exactly as the parent computes it.
   */
  public final String getLocalHost() {
    return super.getLocalHost();
  }
  
  protected ServiceContext getPartnerServiceCtx() {
    return super.getPartnerServiceCtx();
  }
  
  /**
   * The five newInputStream overloads differ only in which of buffer, size, byte-order flag and
   * the two code-set values they supply. Each passes them to the parent unchanged, so any defaults
   * for the omitted values come from the parent.
   */
  protected CDRInputStream newInputStream() {
    return super.newInputStream();
  }
  
  protected CDRInputStream newInputStream(byte[] buffer, int size) {
    return super.newInputStream(buffer, size);
  }
  
  protected CDRInputStream newInputStream(byte[] buffer, int size, int tcsChar, int tcsWChar) {
    return super.newInputStream(buffer, size, tcsChar, tcsWChar);
  }
  
  protected CDRInputStream newInputStream(byte[] buffer, int size, boolean littleEndian) {
    return super.newInputStream(buffer, size, littleEndian);
  }
  
  protected CDRInputStream newInputStream(byte[] buffer, int size, boolean littleEndian, int tcsChar, int tcsWChar) {
    return super.newInputStream(buffer, size, littleEndian, tcsChar, tcsWChar);
  }
  
  protected CDROutputStream newOutputStream() {
    return super.newOutputStream();
  }
  
  /**
   * The major and minor bytes go to the parent untouched; no range check happens here.
   */
  protected CDROutputStream newOutputStream(byte major, byte minor) {
    return super.newOutputStream(major, minor);
  }
  
  protected CDROutputStream newOutputStream(int tcsChar, int tcsWChar) {
    return super.newOutputStream(tcsChar, tcsWChar);
  }
  
  /**
   * Unlike the CDR variants above, these two return an IIOPOutputStream built for the given
   * connection.
   */
  protected IIOPOutputStream newOutputStream(Connection conn) {
    return super.newOutputStream(conn);
  }
  
  protected IIOPOutputStream newOutputStream(Connection conn, byte major, byte minor) {
    return super.newOutputStream(conn, major, minor);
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
  
  /**
   * Distinct from getWCharEncoding above; both values come from the parent, and this class does
   * not relate them to each other.
   */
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
  
  /**
   * Prerequisite plugins and ordinary plugins are initialised through separate methods. Both take
   * the list of class names that extractPlugins fills, and both forward it to the parent
   * unchanged.
   */
  protected void initializePrereqPlugins(List classNames) {
    super.initializePrereqPlugins(classNames);
  }
  
  protected void initializePlugins(List classNames) {
    super.initializePlugins(classNames);
  }
  
  protected void initializeInterceptors(List classNames) {
    super.initializeInterceptors(classNames);
  }
  
  public final String getBootstrapHost() {
    return super.getBootstrapHost();
  }
  
  public final int getBootstrapPort() {
    return super.getBootstrapPort();
  }
  
  /**
   * Final, like the bootstrap host and port getters, so the bootstrap location cannot be redefined
   * in a subclass of this class.
   */
  protected final URL getInitialReferencesURL() {
    return super.getInitialReferencesURL();
  }
  
  protected ThreadPool getThreadPool() {
    return super.getThreadPool();
  }
  
  /**
   * The setter is public and final while the getter is protected. Any code may install a pool, but
   * only subclasses and this package can read it back.
   */
  public final void setThreadPool(ThreadPool threadPool) {
    super.setThreadPool(threadPool);
  }
  
  public ReaderPool getReaderPool() {
    return super.getReaderPool();
  }
  
  /**
   * Protected and final: subclasses may set the reader pool and transport but cannot change how
   * the setting is done.
   */
  protected final void setReaderPool(ReaderPool readerPool) {
    super.setReaderPool(readerPool);
  }
  
  protected final void setTransport(Transport transport) {
    super.setTransport(transport);
  }
  
  public short getAddressingDisposition() {
    return super.getAddressingDisposition();
  }
  
  public void setAddressingDisposition(short addressingDisposition) {
    super.setAddressingDisposition(addressingDisposition);
  }
  
  public final WLMPlugin getWLMPlugin() {
    return super.getWLMPlugin();
  }
  
  /**
   * Reads the inherited objectResolver field directly instead of calling a parent getter, so it
   * returns whatever the field holds at the moment of the call.
   */
  public final ObjectResolver getObjectResolver() {
    return this.objectResolver;
  }
  
  /**
   * The three register overloads differ only in whether a UserKey, a raw byte key or neither goes
   * with the profile. All of them, and unregister, forward to the parent.
   */
  public void register(org.omg.CORBA.Object obj, Profile profile) {
    super.register(obj, profile);
  }
  
  public void register(org.omg.CORBA.Object obj, UserKey userKey, Profile profile) {
    super.register(obj, userKey, profile);
  }
  
  public void register(org.omg.CORBA.Object obj, byte[] key, Profile profile) {
    super.register(obj, key, profile);
  }
  
  public void unregister(org.omg.CORBA.Object obj) {
    super.unregister(obj);
  }
  
  /**
   * Receives the same argument, applet and property sources that set_parameters takes further
   * down; both paths are handled by the parent.
   */
  protected void orbParameters(String[] args, Applet applet, Properties props) {
    super.orbParameters(args, applet, props);
  }
  
  protected String[] getPropertyNames() {
    return super.getPropertyNames();
  }
  
  protected boolean singleParam(String arg) {
    return super.singleParam(arg);
  }
  
  /**
   * Argument, applet and Properties sources each have their own finder. Each takes the list of
   * property names to look for, and the applet finder also takes name prefixes.
   */
  protected void findPropertiesFromArgs(Properties props, String[] args, String[] names) {
    super.findPropertiesFromArgs(props, args, names);
  }
  
  protected void findPropertiesFromApplet(Properties props, Applet applet, String[] names, String[] prefixes) {
    super.findPropertiesFromApplet(props, applet, names, prefixes);
  }
  
  protected void findPropertiesFromProperties(Properties props, Properties from, String[] names) {
    super.findPropertiesFromProperties(props, from, names);
  }
  
  protected void extractPlugins(List prereqs, List plugins, Properties props) {
    super.extractPlugins(prereqs, plugins, props);
  }
  
  /**
   * The single-property check takes the old and the new property name; the plural form below takes
   * only the property set.
   */
  protected void checkForDeprecatedProperty(Properties props, String oldName, String newName) {
    super.checkForDeprecatedProperty(props, oldName, newName);
  }
  
  protected void checkForDeprecatedProperties(Properties props) {
    super.checkForDeprecatedProperties(props);
  }
  
  protected void checkAppletPropertyDefaults(Properties props) {
    super.checkAppletPropertyDefaults(props);
  }
  
  protected void checkApplicationPropertyDefaults(Properties props) {
    super.checkApplicationPropertyDefaults(props);
  }
  
  protected void checkPropertyDefaults(Properties props) {
    super.checkPropertyDefaults(props);
  }
  
  protected void parseProperties(Properties props) {
    super.parseProperties(props);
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
  
  protected void setPartnerExtended(short partnerExtended) {
    super.setPartnerExtended(partnerExtended);
  }
  
  protected String[] getArguments() {
    return super.getArguments();
  }
  
  public org.omg.CORBA.Object resolve_initial_references_remote(String name, String[] args) throws InvalidName {
    return super.resolve_initial_references_remote(name, args);
  }
  
  public String[] list_initial_services_remote(String[] args) {
    return super.list_initial_services_remote(args);
  }
  
  protected org.omg.CORBA.Object lookupLocalObject(Class stubClass, Class interfaceClass, IOR ior, ObjectKey key) {
    return super.lookupLocalObject(stubClass, interfaceClass, ior, key);
  }
  
  /**
   * The three comm-trace methods are final, so tracing state is always read and switched through
   * the parent's logic.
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
  
  public IOR locate(ObjectKey key) {
    return super.locate(key);
  }
  
  public ServerResponse process(ServerRequest serverRequest) {
    return super.process(serverRequest);
  }
  
  public ThreadGroup threadGroup() {
    return super.threadGroup();
  }
  
  public InterceptorManager getInterceptorManager() {
    return super.getInterceptorManager();
  }
  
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
   * Two set_parameters overloads mirror the two ways an ORB gets its configuration: from
   * command-line arguments or from an applet, each combined with a Properties object.
   */
  protected void set_parameters(String[] args, Properties props) {
    super.set_parameters(args, props);
  }
  
  protected void set_parameters(Applet applet, Properties props) {
    super.set_parameters(applet, props);
  }
  
  public ClientGIOP getClientGIOP() {
    return super.getClientGIOP();
  }
  
  public SubcontractRegistry getSubcontractRegistry() {
    return super.getSubcontractRegistry();
  }
  
  /**
   * The boolean result is passed through from the parent as is.
   */
  public boolean registerServerSubcontract(String className, int paramInt1, int paramInt2) {
    return super.registerServerSubcontract(className, paramInt1, paramInt2);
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
  
  public TypeCodeImpl getTypeCode(String repId) {
    return super.getTypeCode(repId);
  }
  
  public void internalConnect(org.omg.CORBA.Object obj) {
    super.internalConnect(obj);
  }
  
  public org.omg.CORBA.Object IORToObject(IOR ior) {
    return super.IORToObject(ior);
  }
  
  public boolean noLocalInterceptors() {
    return super.noLocalInterceptors();
  }
  
  public IOR objectToIOR(org.omg.CORBA.Object obj) {
    return super.objectToIOR(obj);
  }
  
  public void setTypeCode(String repId, TypeCodeImpl tc) {
    super.setTypeCode(repId, tc);
  }
  
  /**
   * Builds a new ConnectionTableImpl on every call with no caching, so two calls give two separate
   * tables for the same ORB and transport.
   */
  public static ConnectionTable createConnectionTable(ORB orb, Transport transport) {
    return new ConnectionTableImpl(orb, transport);
  }
  
  public static IOR createIOR(ORB orb) {
    return new com.ibm.rmi.IOR(orb);
  }
  
  /**
   * Builds an IOR from its string form; a SystemException from the constructor reaches the caller.
   */
  public static IOR createIOR(ORB orb, String stringified) throws SystemException {
    return new com.ibm.rmi.IOR(orb, stringified);
  }
  
  /**
   * The cast to com.ibm.rmi.Profile happens before the constructor runs. A Profile from any other
   * implementation raises ClassCastException.
   */
  public static IOR createIOR(ORB orb, String typeId, Profile profile) throws SystemException {
    return new com.ibm.rmi.IOR(orb, typeId, (com.ibm.rmi.Profile)profile);
  }
  
  /**
   * A byte key, for example of four bytes, becomes new ObjectKey(key), and the overload below then
   * passes null as the last constructor argument.
   */
  public static IOR createIOR(ORB orb, String typeId, Profile profile, byte[] key) throws SystemException {
    return createIOR(orb, typeId, profile, new ObjectKey(key));
  }
  
  public static IOR createIOR(ORB orb, String typeId, Profile profile, ObjectKey key) throws SystemException {
    return new com.ibm.rmi.IOR(orb, typeId, (com.ibm.rmi.Profile)profile, key, null);
  }
  
  /**
   * Host and port stand in for a Profile object; the byte key is wrapped and handed to the
   * ObjectKey overload.
   */
  public static IOR createIOR(ORB orb, String typeId, String host, int port, byte[] key) throws SystemException {
    return createIOR(orb, typeId, host, port, new ObjectKey(key));
  }
  
  public static IOR createIOR(ORB orb, String typeId, String host, int port, ObjectKey key) throws SystemException {
    return new com.ibm.rmi.IOR(orb, typeId, host, port, key);
  }
  
  /**
   * Same as the host/port form above, plus an extra object passed through to the IOR constructor.
   */
  public static IOR createIOR(ORB orb, String typeId, String host, int port, byte[] key, Object extra) throws SystemException {
    return createIOR(orb, typeId, host, port, new ObjectKey(key), extra);
  }
  
  public static IOR createIOR(ORB orb, String typeId, String host, int port, ObjectKey key, Object extra) throws SystemException {
    return new com.ibm.rmi.IOR(orb, typeId, host, port, key, extra);
  }
  
  /**
   * Bootstrap IORs take no type id, only host, port and key; the byte form wraps the key as the
   * other factories do.
   */
  public static IOR createBootstrapIOR(ORB orb, String host, int port, byte[] key) throws SystemException {
    return createBootstrapIOR(orb, host, port, new ObjectKey(key));
  }
  
  public static IOR createBootstrapIOR(ORB orb, String host, int port, ObjectKey key) throws SystemException {
    return new com.ibm.rmi.IOR(orb, host, port, key);
  }
  
  /**
   * Passes null as the fourth constructor argument, so the profile is built from host and port
   * alone.
   */
  public static Profile createProfile(ORB orb, String host, int port) {
    return new com.ibm.rmi.Profile(orb, host, port, null);
  }
  
  /**
   * Copies through the argument's own clone(). A null argument throws NullPointerException, and a
   * clone that is not a Profile fails the cast.
   */
  public static Profile createProfile(Profile profile) {
    return (Profile)profile.clone();
  }
  
  public static Profile.TaggedComponent createTaggedComponent() {
    return new com.ibm.rmi.Profile.TaggedComponent();
  }
  
  /**
   * Pairs an integer tag with its raw data bytes; the no-argument form above leaves both to the
   * constructor's defaults.
   */
  public static Profile.TaggedComponent createTaggedComponent(int tag, byte[] data) {
    return new com.ibm.rmi.Profile.TaggedComponent(tag, data);
  }
  
  public static CodeSetComponentInfo createCodeSetComponentInfo() {
    return new com.ibm.rmi.CodeSetComponentInfo();
  }
  
  /**
   * Takes one char and one wchar code set, while createCodeSetComponent below takes a native code
   * set plus an array of conversion code sets.
   */
  public static CodeSetComponentInfo createCodeSetComponentInfo(int charCodeSet, int wcharCodeSet) {
    return new com.ibm.rmi.CodeSetComponentInfo(charCodeSet, wcharCodeSet);
  }
  
  public static CodeSetComponentInfo.CodeSetComponent createCodeSetComponent(int nativeCodeSet, int[] conversionCodeSets) {
    return new com.ibm.rmi.CodeSetComponentInfo.CodeSetComponent(nativeCodeSet, conversionCodeSets);
  }
  
  public static CodeSetComponentInfo.CodeSetContext createCodeSetContext() {
    return new com.ibm.rmi.CodeSetComponentInfo.CodeSetContext();
  }
  
  /**
   * Builds the code-set context from the char and wchar values; the no-argument form relies on the
   * constructor's defaults.
   */
  public static CodeSetComponentInfo.CodeSetContext createCodeSetContext(int charData, int wcharData) {
    return new com.ibm.rmi.CodeSetComponentInfo.CodeSetContext(charData, wcharData);
  }
  
  public static CDRInputStream createCDRInputStream() {
    return new com.ibm.rmi.iiop.CDRInputStream();
  }
  
  /**
   * The CDR input overloads mirror the newInputStream family above but are static and take the ORB
   * explicitly. One variant also binds the stream to a connection.
   */
  public static CDRInputStream createCDRInputStream(ORB orb, byte[] buffer, int size) {
    return new com.ibm.rmi.iiop.CDRInputStream(orb, buffer, size);
  }
  
  public static CDRInputStream createCDRInputStream(ORB orb, byte[] buffer, int size, int tcsChar, int tcsWChar) {
    return new com.ibm.rmi.iiop.CDRInputStream(orb, buffer, size, tcsChar, tcsWChar);
  }
  
  public static CDRInputStream createCDRInputStream(ORB orb, byte[] buffer, int size, Connection conn) {
    return new com.ibm.rmi.iiop.CDRInputStream(orb, buffer, size, conn);
  }
  
  public static CDRInputStream createCDRInputStream(ORB orb, byte[] buffer, int size, boolean littleEndian) {
    return new com.ibm.rmi.iiop.CDRInputStream(orb, buffer, size, littleEndian);
  }
  
  public static CDRInputStream createCDRInputStream(ORB orb, byte[] buffer, int size, boolean littleEndian, int tcsChar, int tcsWChar) {
    return new com.ibm.rmi.iiop.CDRInputStream(orb, buffer, size, littleEndian, tcsChar, tcsWChar);
  }
  
  /**
   * Builds a new stream from an existing one. The argument must be a
   * com.ibm.rmi.iiop.CDRInputStream or the cast fails.
   */
  public static CDRInputStream createCDRInputStream(CDRInputStream stream) {
    return new com.ibm.rmi.iiop.CDRInputStream((com.ibm.rmi.iiop.CDRInputStream)stream);
  }
  
  public static CDROutputStream createCDROutputStream() {
    return new com.ibm.rmi.iiop.CDROutputStream();
  }
  
  public static CDROutputStream createCDROutputStream(ORB orb) {
    return new com.ibm.rmi.iiop.CDROutputStream(orb);
  }
  
  public static CDROutputStream createCDROutputStream(ORB orb, boolean littleEndian) {
    return new com.ibm.rmi.iiop.CDROutputStream(orb, littleEndian);
  }
  
  /**
   * The size argument is passed to the constructor along with the byte-order flag.
   */
  public static CDROutputStream createCDROutputStream(ORB orb, boolean littleEndian, int size) {
    return new com.ibm.rmi.iiop.CDROutputStream(orb, littleEndian, size);
  }
  
  public static CDROutputStream createCDROutputStream(ORB orb, int tcsChar, int tcsWChar) {
    return new com.ibm.rmi.iiop.CDROutputStream(orb, tcsChar, tcsWChar);
  }
  
  public static IIOPInputStream createIIOPInputStream() {
    return new com.ibm.rmi.iiop.IIOPInputStream();
  }
  
  public static IIOPInputStream createIIOPInputStream(ORB orb, Connection conn) {
    return new com.ibm.rmi.iiop.IIOPInputStream(orb, conn);
  }
  
  /**
   * The message argument is cast to com.ibm.rmi.iiop.Message, so it must have been created by
   * createMessage here or by that class.
   */
  public static IIOPInputStream createIIOPInputStream(ORB orb, byte[] data, int size, boolean littleEndian, Message message) {
    return new com.ibm.rmi.iiop.IIOPInputStream(orb, data, size, littleEndian, (com.ibm.rmi.iiop.Message)message);
  }
  
  /**
   * The only IIOP input factory that declares IOException; reading starts from the given offset
   * into data.
   */
  public static IIOPInputStream createIIOPInputStream(Connection conn, byte[] data, Message message, int offset) throws IOException {
    return new com.ibm.rmi.iiop.IIOPInputStream(conn, data, (com.ibm.rmi.iiop.Message)message, offset);
  }
  
  public static IIOPOutputStream createIIOPOutputStream(ORB orb, Connection conn) {
    return new com.ibm.rmi.iiop.IIOPOutputStream(orb, conn);
  }
  
  public static IIOPOutputStream createIIOPOutputStream(ORB orb, Connection conn, byte major, byte minor) {
    return new com.ibm.rmi.iiop.IIOPOutputStream(orb, conn, major, minor);
  }
  
  /**
   * Builds an output stream from an input stream; the input must be a
   * com.ibm.rmi.iiop.IIOPInputStream.
   */
  public static IIOPOutputStream createIIOPOutputStream(IIOPInputStream in) {
    return new com.ibm.rmi.iiop.IIOPOutputStream((com.ibm.rmi.iiop.IIOPInputStream)in);
  }
  
  public static Message createMessage(byte major, byte minor) {
    return new com.ibm.rmi.iiop.Message(major, minor);
  }
  
  /**
   * Only GIOPVersionException is caught. A SystemException or IOException from parsing still
   * reaches the caller, so there are three outcomes to handle: a message, null, or an exception.
   */
  public static Message createMessage(byte[] buf, int offset) throws SystemException, IOException {
    // Starting at null is what makes the return after an empty catch yield null.
    Message message = null;
    try {
      message = com.ibm.rmi.iiop.Message.createMessage(buf, offset);
    } catch (GIOPVersionException gIOPVersionException) {}
    // an unsupported GIOP version yields null
    return message;
  }
  
  public static ServiceContext createServiceContext() {
    return new com.ibm.rmi.ServiceContext();
  }
  
  /**
   * Pairs a numeric context id with its encoded data bytes.
   */
  public static ServiceContext createServiceContext(int id, byte[] data) {
    return new com.ibm.rmi.ServiceContext(id, data);
  }
  
  public Current get_current(String name) {
    return super.get_current(name);
  }
  
  /**
   * get_current looks up by name whatever registerCurrentCreator stored under that name; both
   * sides live in the parent.
   */
  protected void registerCurrentCreator(String name, CurrentCreator creator) {
    super.registerCurrentCreator(name, creator);
  }
  
  public String getProperty(String name) {
    return super.getProperty(name);
  }
  
  /**
   * The boolean from the parent is returned without interpretation here.
   */
  public boolean setProperty(String name, String value) {
    return super.setProperty(name, value);
  }
  
  /**
   * Reads properties through a PropertyManager, using names and prefixes just as the applet finder
   * does.
   */
  protected Properties readProperties(PropertyManager manager, String[] names, String[] prefixes) {
    return super.readProperties(manager, names, prefixes);
  }
  
  public int getServerId() {
    return super.getServerId();
  }
  
  /**
   * Registration, listing and resolution of initial references all go to the parent. InvalidName
   * from it passes through unchanged.
   */
  public void register_initial_reference(String name, org.omg.CORBA.Object obj) throws InvalidName {
    super.register_initial_reference(name, obj);
  }
  
  public String[] list_initial_services() {
    return super.list_initial_services();
  }
  
  public org.omg.CORBA.Object resolve_initial_references(String name) throws InvalidName {
    return super.resolve_initial_references(name);
  }
  
  /**
   * Static, so it needs no ORB instance; parsing is done by com.ibm.rmi.corba.ORB.
   */
  public static ObjectURL createObjectURL(String url) {
    return com.ibm.rmi.corba.ORB.createObjectURL(url);
  }
  
  /**
   * Reads the inherited isRunningInApplet field directly, so the answer reflects the field at call
   * time.
   */
  public boolean isRunningInApplet() {
    return this.isRunningInApplet;
  }
  
  /**
   * Calls the overridable getTransportManager rather than the parent's method directly. A subclass
   * that overrides getTransportManager therefore changes which server IIOP profile is returned
   * here.
   */
  public Profile getTransportProfile() {
    return getTransportManager().getServerIIOPProfile();
  }
  public void createListener(int port) {
    super.createListener(port);
  }
  
  public void createBootstrapServer(Properties props) {
    super.createBootstrapServer(props);
  }
  
  /**
   * The second overload adds an explicit port alongside the properties.
   */
  public void createBootstrapServer(int port, Properties props) {
    super.createBootstrapServer(port, props);
  }
  
  public PMIPlugin getPMIServer() {
    return super.getPMIServer();
  }
  
  public LSDPlugin getLSDPlugin() {
    return super.getLSDPlugin();
  }
  
  public Plugin getPlugin(String name) {
    return super.getPlugin(name);
  }
  
  /**
   * One overload filters plugins by name, the other returns all of them; both arrays come from the
   * parent.
   */
  public Plugin[] getPlugins(String name) {
    return super.getPlugins(name);
  }
  
  public Plugin[] getPlugins() {
    return super.getPlugins();
  }
  
  public org.omg.PortableInterceptor.Interceptor[] getInterceptors() {
    return super.getInterceptors();
  }
  
  /**
   * PolicyError from the parent reaches the caller unchanged.
   */
  public Policy create_policy(int type, Any value) throws PolicyError {
    return super.create_policy(type, value);
  }
  
  /**
   * These four byte helpers are static pass-throughs to Utility. The index is the start offset in
   * the array, and byte order and bounds checks are left to Utility.
   */
  public static final short bytesToShort(byte bytes[], int index) {
    return (Utility.bytesToShort(bytes, index));
  }

  public static final void intToBytes(int i, byte bytes[], int index) {
      Utility.intToBytes(i, bytes, index);
  }

  public static final void shortToBytes(short s, byte bytes[], int index) {
      Utility.shortToBytes(s, bytes, index);
  }

  public static final int bytesToInt(byte bytes[], int index) {
      return (Utility.bytesToInt(bytes, index));
  }
  
  /**
   * Static lookup done by com.ibm.rmi.corba.SpecialMethod; the method name is passed through
   * unchanged.
   */
  public static final boolean isSpecialMethod(String methodName) {
    return com.ibm.rmi.corba.SpecialMethod.isSpecialMethod(methodName);
  }
}
