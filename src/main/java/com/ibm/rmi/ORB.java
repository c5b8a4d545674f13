/*
 * Abstract base ORB that merges configuration from arguments, applet parameters, a Properties
 * object and system properties, fills in defaults and parses the result into typed fields that its
 * getters return. It also converts references to and from strings, taking "IOR:" strings directly
 * and other strings as corbaloc or corbaname URLs, and throws NO_IMPLEMENT for the dynamic
 * invocation and context operations. orbParameters, reached through set_parameters, sets the
 * fields first and then passes plugin and interceptor class names to the abstract start hooks.
 * Several methods cast this to com.ibm.CORBA.iiop.ORB, so a concrete ORB must also be of that
 * class.
 */
package com.ibm.rmi;

import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.CORBA.iiop.CodeSetComponentInfo;
import com.ibm.CORBA.iiop.ObjectResolver;
import com.ibm.CORBA.iiop.PropertyManager;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.SubcontractRegistry;
import com.ibm.CORBA.ras.ORBRas;

import java.applet.Applet;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;

import org.omg.CORBA.Any;
import org.omg.CORBA.NO_IMPLEMENT;

/** Base of the ORB chain: configuration, stringified references and the OMG ORB operations. */
public abstract class ORB extends org.omg.CORBA_2_3.ORB {
    protected ObjectResolver objectResolver;
    /**
     * True when the ORB was configured from an applet; set by orbParameters.
     */
    protected boolean isRunningInApplet;

    // Names read from system properties and applet parameters besides those under PROPERTY_PREFIXES.
    // All timeouts and delays are in milliseconds.
    private static final String[] PROPERTY_NAMES = {"com.ibm.CORBA.BootstrapHost", "com.ibm.CORBA.BootstrapPort",
        "com.ibm.CORBA.ListenerPort", "com.ibm.CORBA.LocalHost", "com.ibm.CORBA.ServerHost", "com.ibm.CORBA.ServerId",
        "com.ibm.CORBA.FragmentSize", "com.ibm.CORBA.BufferSize", "com.ibm.CORBA.RequestTimeout",
        "com.ibm.CORBA.LocateRequestTimeout", "com.ibm.CORBA.FragmentTimeout", "com.ibm.CORBA.RequestRetriesCount",
        "com.ibm.CORBA.RequestRetriesDelay", "com.ibm.CORBA.MaxOpenConnections", "com.ibm.CORBA.MinOpenConnections",
        "com.ibm.CORBA.ServerSocketQueueDepth", "com.ibm.CORBA.LocateRequest", "com.ibm.CORBA.CharCodeSet",
        "com.ibm.CORBA.WCharCodeSet", "com.ibm.CORBA.WCharDefault", "com.ibm.CORBA.InitialReferencesURL",
        "com.ibm.CORBA.SendingContextRunTimeSupported", "com.ibm.CORBA.AlwaysSendConnectionContexts",
        "com.ibm.CORBA.ShortExceptionDetails", "com.ibm.CORBA.CommTrace", "org.omg.CORBA.ORBInitialHost",
        "org.omg.CORBA.ORBInitialPort", "org.omg.CORBA.ORBListenerPort"};
    /**
     * Names starting with these prefixes come from system properties and from declared applet
     * parameters.
     */
    private static final String[] PROPERTY_PREFIXES = {"com.ibm.CORBA.", "org.omg.PortableInterceptor.ORBInitializerClass."};
    // Plugin class names are the suffixes of these property names (values unused), as for ORBInitializerClass.
    private static final String PREREQ_PLUGIN = "com.ibm.CORBA.ORBPrereqPluginClass.", PLUGIN = "com.ibm.CORBA.ORBPluginClass.";
    /**
     * Arguments that take no value; findPropertiesFromArgs sets their property to "true" without
     * consuming the next argument.
     */
    private static final String[] FLAGS = {"-ORBCommTrace", "-ORBLocateRequest", "-ORBShortExceptionDetails", "-ORBAlwaysSendConnectionContexts"};
    /**
     * Values for properties no source set; checkPropertyDefaults copies in each missing one, and
     * intProperty falls back to them when a value does not parse.
     */
    private static final Properties DEFAULTS = new Properties();
    static {
        // Numbers are read with Integer.decode, so hex forms such as the code set values are
        // accepted.
        String[] d = {"com.ibm.CORBA.BootstrapPort", "2809", "com.ibm.CORBA.ListenerPort", "0", "com.ibm.CORBA.FragmentSize", "1024",
            "com.ibm.CORBA.BufferSize", "2048", "com.ibm.CORBA.RequestTimeout", "0", "com.ibm.CORBA.LocateRequestTimeout", "0",
            "com.ibm.CORBA.FragmentTimeout", "300000", "com.ibm.CORBA.RequestRetriesCount", "1", "com.ibm.CORBA.RequestRetriesDelay", "0",
            "com.ibm.CORBA.MaxOpenConnections", "240", "com.ibm.CORBA.MinOpenConnections", "100",
            "com.ibm.CORBA.ServerSocketQueueDepth", "50", "com.ibm.CORBA.LocateRequest", "false",
            "com.ibm.CORBA.CharCodeSet", "0x00010001", "com.ibm.CORBA.WCharCodeSet", "0x00010100", "com.ibm.CORBA.WCharDefault", "0",
            "com.ibm.CORBA.SendingContextRunTimeSupported", "true", "com.ibm.CORBA.AlwaysSendConnectionContexts", "false",
            "com.ibm.CORBA.ShortExceptionDetails", "false", "com.ibm.CORBA.CommTrace", "false"};
        // Pairs of name and value at even and odd indexes, so the array length must stay even.
        for (int i = 0; i < d.length; i += 2) {
            DEFAULTS.setProperty(d[i], d[i + 1]);
        }
    }
    // This ORB's version (major in the high 16 bits) for the ORB version service context 1229081874.
    private static final int ORB_VERSION = 0x00010002;

    /**
     * Replaced as a whole by orbParameters; setProperty writes into it and parses it again.
     */
    protected Properties properties = new Properties();
    /**
     * Random non-negative id fixed for each ORB instance: the mask clears the sign bit, so a draw
     * of -1 becomes 2147483647.
     */
    private final int transientServerId = new java.util.Random().nextInt() & 0x7fffffff;
    private String[] arguments;
    private URL appletCodeBase;
    private String bootstrapHost, localHost, serverHost;
    /**
     * Each field mirrors one property and is rewritten on every parseProperties; highWaterMark and
     * lowWaterMark come from MaxOpenConnections and MinOpenConnections.
     */
    private int bootstrapPort, listenerPort, serverId, fragmentSize, bufferSize, requestTimeout, locateRequestTimeout,
        fragmentTimeout, requestRetriesCount, requestRetriesDelay, highWaterMark, lowWaterMark, socketQueueDepth,
        charEncoding, wcharEncoding, wcharDefault;
    private boolean locateRequest, cbSupported, alwaysSendConnectionContexts, shortExceptionDetails, commTrace;
    /**
     * Not set from properties: partnerExtended goes into the partner service context, and
     * addressingDisposition has its own setter.
     */
    private short addressingDisposition, partnerExtended;
    /**
     * Null when the property is absent or is not a valid URL.
     */
    private URL initialReferencesURL;

    public boolean alwaysSendConnectionContexts() {
        return this.alwaysSendConnectionContexts;
    }

    public boolean getCbSupported() {
        return this.cbSupported;
    }

    public boolean isShortExceptionDetails() {
        return this.shortExceptionDetails;
    }

    public String object_to_string(org.omg.CORBA.Object obj) {
        // Needs this ORB to be a com.ibm.CORBA.iiop.ORB; the cast throws ClassCastException
        // otherwise.
        return ((com.ibm.CORBA.iiop.ORB) this).objectToIOR(obj).stringify();
    }

    public org.omg.CORBA.Object string_to_object(String str) {
        com.ibm.CORBA.iiop.ORB orb = (com.ibm.CORBA.iiop.ORB) this;
        // Case-insensitive, like the check in the IOR string constructor; any other string goes to
        // the URL parser.
        if (str.regionMatches(true, 0, "IOR:", 0, 4)) {
            return orb.IORToObject(new IOR(this, str));
        }
        com.ibm.CORBA.iiop.ObjectURL url = com.ibm.rmi.corba.ORB.createObjectURL(str);
        try {
            // A URL with no host is a rir: address whose key bytes, read as ISO 8859-1, are the
            // initial reference name; otherwise a one-profile IOR with an empty type id is built
            // from the URL's version, host, port and key.
            org.omg.CORBA.Object obj = url.getHost() == null // rir:
                ? resolve_initial_references(new String(url.getKey(), java.nio.charset.StandardCharsets.ISO_8859_1))
                : orb.IORToObject(new IOR(this, "", new Profile(orb, url.getMajor(), url.getMinor(), url.getHost(), url.getPort(),
                    new com.ibm.CORBA.iiop.ObjectKey(url.getKey()))));
            // corbaname: the name is resolved in the naming context the address names
            return url.getName() == null || url.getName().isEmpty() ? obj : org.omg.CosNaming.NamingContextExtHelper.unchecked_narrow(obj).resolve_str(url.getName());
        } catch (org.omg.CORBA.UserException e) {
            // InvalidName from resolve_initial_references and the naming exceptions from
            // resolve_str are user exceptions, and they surface here as BAD_PARAM with minor 10 in
            // the OMG range.
            throw new org.omg.CORBA.BAD_PARAM("Cannot resolve " + str + ": " + e, org.omg.CORBA.OMGVMCID.value | 10, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
        }
    }

    public org.omg.CORBA.portable.OutputStream create_output_stream() {
        // A new CDR stream on this ORB on each call.
        return new com.ibm.rmi.iiop.CDROutputStream(this);
    }

    /**
     * From here to get_next_response, each dynamic invocation and context operation throws
     * NO_IMPLEMENT.
     */
    public org.omg.CORBA.NVList create_list(int count) {
        throw new NO_IMPLEMENT("create_list");
    }

    public org.omg.CORBA.NamedValue create_named_value(String name, Any value, int flags) {
        throw new NO_IMPLEMENT("create_named_value");
    }

    public org.omg.CORBA.ExceptionList create_exception_list() {
        throw new NO_IMPLEMENT("create_exception_list");
    }

    public org.omg.CORBA.ContextList create_context_list() {
        throw new NO_IMPLEMENT("create_context_list");
    }

    public org.omg.CORBA.Context get_default_context() {
        throw new NO_IMPLEMENT("get_default_context");
    }

    public org.omg.CORBA.Environment create_environment() {
        throw new NO_IMPLEMENT("create_environment");
    }

    public void send_multiple_requests_oneway(org.omg.CORBA.Request[] req) {
        throw new NO_IMPLEMENT("send_multiple_requests_oneway");
    }

    public void send_multiple_requests_deferred(org.omg.CORBA.Request[] req) {
        throw new NO_IMPLEMENT("send_multiple_requests_deferred");
    }

    public boolean poll_next_response() {
        throw new NO_IMPLEMENT("poll_next_response");
    }

    public org.omg.CORBA.Request get_next_response() {
        throw new NO_IMPLEMENT("get_next_response");
    }

    /**
     * Null for an applet unless LocalHost was given, since only applications get a default for it.
     */
    public String getLocalHost() {
        return this.localHost;
    }

    protected ServiceContext getPartnerServiceCtx() {
        // The context body is a byte-order flag, then the partner-extended value as a ushort and
        // this ORB's version as a ulong.
        CDROutputStream out = (CDROutputStream) create_output_stream();
        out.putEndian();
        out.write_ushort(getPartnerExtended());
        out.write_ulong(getPartnerVersion());
        return com.ibm.CORBA.iiop.ORB.createServiceContext(1229081874, out.toByteArray());
    }

    public int getTransientServerId() {
        return this.transientServerId;
    }

    protected String getORBInitialHost() {
        return this.bootstrapHost;
    }

    protected int getORBInitialPort() {
        return this.bootstrapPort;
    }

    public String getORBServerHost() {
        return this.serverHost;
    }

    protected int getCharEncoding() {
        return this.charEncoding;
    }

    protected int getWCharEncoding() {
        return this.wcharEncoding;
    }

    protected int getWCharDefault() {
        return this.wcharDefault;
    }

    protected int getFragmentSize() {
        return this.fragmentSize;
    }

    public int getHighWaterMark() {
        return this.highWaterMark;
    }

    public int getLowWaterMark() {
        return this.lowWaterMark;
    }

    public String getBootstrapHost() {
        return this.bootstrapHost;
    }

    public int getBootstrapPort() {
        return this.bootstrapPort;
    }

    protected URL getInitialReferencesURL() {
        return this.initialReferencesURL;
    }

    public short getAddressingDisposition() {
        return this.addressingDisposition;
    }

    public void setAddressingDisposition(short addressingDisposition) {
        this.addressingDisposition = addressingDisposition;
    }

    /**
     * Sources are merged so that later writes override earlier ones, leaving arguments highest.
     * Deprecated names are folded in before the defaults, so a value under a deprecated name still
     * beats a default for the new name.
     */
    protected void orbParameters(String[] args, Applet applet, Properties props) {
        this.arguments = args;
        this.isRunningInApplet = applet != null;
        this.appletCodeBase = applet == null ? null : applet.getCodeBase();
        // getPropertyNames can be overridden, so subclasses can widen the set of known names.
        String[] names = getPropertyNames();
        // Precedence: arguments or applet parameters, then the Properties object, then system properties (applications only).
        Properties p = applet == null ? readProperties(null, names, PROPERTY_PREFIXES) : new Properties();
        if (props != null) {
            // A null name list copies every entry of the given Properties object, not just known
            // names.
            findPropertiesFromProperties(p, props, null);
        }
        if (applet != null) {
            findPropertiesFromApplet(p, applet, names, PROPERTY_PREFIXES);
        }
        findPropertiesFromArgs(p, args, names);
        checkForDeprecatedProperties(p);
        if (applet != null) {
            checkAppletPropertyDefaults(p);
        } else {
            checkApplicationPropertyDefaults(p);
        }
        checkPropertyDefaults(p);
        this.properties = p;
        parseProperties(p);
        // Raw lists, each filled in name order with class names taken from property name suffixes.
        List prereqs = new ArrayList(), plugins = new ArrayList(), initializers = new ArrayList();
        extractPlugins(prereqs, plugins, p);
        addSuffixes(initializers, p, "org.omg.PortableInterceptor.ORBInitializerClass.");
        // Hooks run only when there is something to load: prerequisite plugins first, then
        // plugins, then interceptor initializers.
        if (!prereqs.isEmpty()) {
            initializePrereqPlugins(prereqs);
        }
        if (!plugins.isEmpty()) {
            initializePlugins(plugins);
        }
        if (!initializers.isEmpty()) {
            initializeInterceptors(initializers);
        }
    }

    // ORB start hooks, implemented in com.ibm.rmi.corba.ORB.
    protected abstract void initializePrereqPlugins(List prereqs);

    protected abstract void initializePlugins(List plugins);

    protected abstract void initializeInterceptors(List initializers);

    // Adds, in name order, the rest of each property name that starts with prefix.
    private static void addSuffixes(List list, Properties props, String prefix) {
        // The TreeSet sorts the names, so with names P.Zeta and P.Alpha under the prefix P. the
        // list gets Alpha, then Zeta.
        for (String name : new TreeSet<String>(props.stringPropertyNames())) {
            if (name.startsWith(prefix)) {
                list.add(name.substring(prefix.length()));
            }
        }
    }

    // Entries ending in '.' are prefixes.
    private static boolean matches(String name, String[] names) {
        // Example: "com.ibm.CORBA.Foo" matches the prefix entry "com.ibm.CORBA.", while
        // "com.ibm.CORBA.BootstrapHost" in a name list matches only that exact name.
        for (String n : names) {
            if (n.endsWith(".") ? name.startsWith(n) : name.equals(n)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Overridable list of exact names read from system properties, applet parameters and
     * arguments.
     */
    protected String[] getPropertyNames() {
        return PROPERTY_NAMES;
    }

    /**
     * Exact, case-sensitive match against FLAGS.
     */
    protected boolean singleParam(String arg) {
        return Arrays.asList(FLAGS).contains(arg);
    }

    protected void findPropertiesFromArgs(Properties props, String[] args, String[] names) {
        // -ORBxxx sets the known name ending in ".xxx", else org.omg.CORBA.ORBxxx; flags take no value.
        for (int i = 0; args != null && i < args.length; i++) {
            if (args[i].startsWith("-ORB")) {
                // Example: "-ORBBootstrapPort 900" sets com.ibm.CORBA.BootstrapPort to 900, while
                // "-ORBInitRef x" matches no known name and sets org.omg.CORBA.ORBInitRef.
                String name = "org.omg.CORBA." + args[i].substring(1);
                for (String n : names) {
                    // If several known names end the same way, the last one in the list wins.
                    if (n.endsWith("." + args[i].substring(4))) {
                        name = n;
                    }
                }
                if (singleParam(args[i])) {
                    props.setProperty(name, "true");
                } else if (i + 1 < args.length) {
                    // Pre-increment skips the value, so it is not scanned as an option.
                    props.setProperty(name, args[++i]);
                }
            }
        }
    }

    protected void findPropertiesFromApplet(Properties props, Applet applet, String[] names, String[] prefixes) {
        List all = new ArrayList(Arrays.asList(names));
        String[][] info = applet.getParameterInfo(); // declared parameters count when they fall under a prefix
        for (int i = 0; info != null && i < info.length; i++) {
            if (matches(info[i][0], prefixes)) {
                all.add(info[i][0]);
            }
        }
        for (Object name : all) {
            // Parameters the applet lacks return null and are skipped.
            String value = applet.getParameter((String) name);
            if (value != null) {
                props.setProperty((String) name, value);
            }
        }
    }

    /**
     * A later call overwrites equal names, which is how the precedence in orbParameters is built.
     */
    protected void findPropertiesFromProperties(Properties props, Properties from, String[] names) {
        for (String name : from.stringPropertyNames()) {
            if (names == null || matches(name, names)) {
                props.setProperty(name, from.getProperty(name));
            }
        }
    }

    protected void extractPlugins(List prereqs, List plugins, Properties props) {
        addSuffixes(prereqs, props, PREREQ_PLUGIN);
        addSuffixes(plugins, props, PLUGIN);
    }

    protected void checkForDeprecatedProperty(Properties props, String oldName, String newName) {
        // The new name wins when both are given.
        String value = (String) props.remove(oldName);
        if (value != null) {
            if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.trace(4112L, this, "checkForDeprecatedProperty", oldName + " is deprecated, use " + newName);
            props.putIfAbsent(newName, value);
        }
    }

    protected void checkForDeprecatedProperties(Properties props) {
        checkForDeprecatedProperty(props, "org.omg.CORBA.ORBInitialHost", "com.ibm.CORBA.BootstrapHost");
        checkForDeprecatedProperty(props, "org.omg.CORBA.ORBInitialPort", "com.ibm.CORBA.BootstrapPort");
        checkForDeprecatedProperty(props, "org.omg.CORBA.ORBListenerPort", "com.ibm.CORBA.ListenerPort");
    }

    /**
     * orbParameters calls this only for applets, after appletCodeBase has been set from the
     * applet.
     */
    protected void checkAppletPropertyDefaults(Properties props) {
        // An applet may only connect back to the host it was loaded from.
        props.putIfAbsent("com.ibm.CORBA.BootstrapHost", this.appletCodeBase.getHost());
    }

    protected void checkApplicationPropertyDefaults(Properties props) {
        String host;
        try {
            // Falls back to "localhost" when the local host name cannot be resolved; LocalHost and
            // BootstrapHost then default to the same name.
            host = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            host = "localhost";
        }
        props.putIfAbsent("com.ibm.CORBA.LocalHost", host);
        props.putIfAbsent("com.ibm.CORBA.BootstrapHost", host);
    }

    protected void checkPropertyDefaults(Properties props) {
        // putIfAbsent keeps every value a source set; only missing names get the default.
        for (String name : DEFAULTS.stringPropertyNames()) {
            props.putIfAbsent(name, DEFAULTS.getProperty(name));
        }
    }

    protected void parseProperties(Properties p) {
        // Hosts are null when unset; applications got defaults for both hosts earlier, applets
        // only for BootstrapHost.
        this.bootstrapHost = p.getProperty("com.ibm.CORBA.BootstrapHost");
        this.bootstrapPort = intProperty(p, "com.ibm.CORBA.BootstrapPort");
        this.listenerPort = intProperty(p, "com.ibm.CORBA.ListenerPort");
        this.localHost = p.getProperty("com.ibm.CORBA.LocalHost");
        // ServerHost defaults to LocalHost.
        this.serverHost = p.getProperty("com.ibm.CORBA.ServerHost", this.localHost);
        // Without a ServerId the random transient id is used.
        this.serverId = p.getProperty("com.ibm.CORBA.ServerId") == null ? this.transientServerId : intProperty(p, "com.ibm.CORBA.ServerId");
        // Every name read here through intProperty has a default, so after checkPropertyDefaults
        // none is missing.
        this.fragmentSize = intProperty(p, "com.ibm.CORBA.FragmentSize");
        this.bufferSize = intProperty(p, "com.ibm.CORBA.BufferSize");
        this.requestTimeout = intProperty(p, "com.ibm.CORBA.RequestTimeout");
        this.locateRequestTimeout = intProperty(p, "com.ibm.CORBA.LocateRequestTimeout");
        this.fragmentTimeout = intProperty(p, "com.ibm.CORBA.FragmentTimeout");
        this.requestRetriesCount = intProperty(p, "com.ibm.CORBA.RequestRetriesCount");
        this.requestRetriesDelay = intProperty(p, "com.ibm.CORBA.RequestRetriesDelay");
        this.highWaterMark = intProperty(p, "com.ibm.CORBA.MaxOpenConnections");
        this.lowWaterMark = intProperty(p, "com.ibm.CORBA.MinOpenConnections");
        this.socketQueueDepth = intProperty(p, "com.ibm.CORBA.ServerSocketQueueDepth");
        this.charEncoding = intProperty(p, "com.ibm.CORBA.CharCodeSet");
        this.wcharEncoding = intProperty(p, "com.ibm.CORBA.WCharCodeSet");
        this.wcharDefault = intProperty(p, "com.ibm.CORBA.WCharDefault");
        // parseBoolean gives false for anything but "true" in any case.
        this.locateRequest = Boolean.parseBoolean(p.getProperty("com.ibm.CORBA.LocateRequest"));
        this.cbSupported = Boolean.parseBoolean(p.getProperty("com.ibm.CORBA.SendingContextRunTimeSupported"));
        this.alwaysSendConnectionContexts = Boolean.parseBoolean(p.getProperty("com.ibm.CORBA.AlwaysSendConnectionContexts"));
        this.shortExceptionDetails = Boolean.parseBoolean(p.getProperty("com.ibm.CORBA.ShortExceptionDetails"));
        this.commTrace = Boolean.parseBoolean(p.getProperty("com.ibm.CORBA.CommTrace"));
        String url = p.getProperty("com.ibm.CORBA.InitialReferencesURL");
        try {
            // A malformed URL is traced and treated as absent.
            this.initialReferencesURL = url == null ? null : new URL(url);
        } catch (MalformedURLException e) {
            if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exception(4112L, this, "parseProperties", e);
            this.initialReferencesURL = null;
        }
    }

    // A value that is no number keeps the default (for ServerId the transient id), and is traced.
    private int intProperty(Properties p, String name) {
        String value = p.getProperty(name);
        try {
            // Integer.decode takes decimal, 0x or # hex, and leading-zero octal, so "0x00010001"
            // gives 65537 and "010" gives 8.
            return Integer.decode(value.trim());
        } catch (NumberFormatException e) {
            if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.trace(4112L, this, "intProperty", "Bad value " + name + "=" + value + ", default used");
            // Only ServerId has no default, so for it the transient id is turned into a string and
            // decoded back to the same number.
            return Integer.decode(DEFAULTS.getProperty(name, String.valueOf(this.transientServerId)));
        }
    }

    protected int getBufferSize() {
        return this.bufferSize;
    }

    protected String getAppletHost() {
        // Null outside an applet.
        return this.appletCodeBase == null ? null : this.appletCodeBase.getHost();
    }

    protected URL getAppletCodeBase() {
        return this.appletCodeBase;
    }

    protected void setPartnerExtended(short partnerExtended) {
        this.partnerExtended = partnerExtended;
    }

    protected String[] getArguments() {
        return this.arguments;
    }

    protected boolean CommTraceIsEnabled() {
        return this.commTrace;
    }

    /**
     * Goes through setProperty, so commTrace and every other field are parsed again.
     */
    protected void enableCommTrace() {
        setProperty("com.ibm.CORBA.CommTrace", "true");
    }

    protected void disableCommTrace() {
        setProperty("com.ibm.CORBA.CommTrace", "false");
    }

    public int getListenerPort() {
        return this.listenerPort;
    }

    public int getLocateRequestTimeout() {
        return this.locateRequestTimeout;
    }

    protected CodeSetComponentInfo getCodeSetComponentInfo() {
        // A new object on each call, built from the CharCodeSet and WCharCodeSet values; the other
        // listed sets become its conversion sets.
        return new com.ibm.rmi.CodeSetComponentInfo(this.getCharEncoding(), this.getWCharEncoding());
    }

    protected void set_parameters(String[] args, Properties props) {
        // Application form: system properties are read and host defaults come from the local
        // machine.
        orbParameters(args, null, props);
    }

    protected void set_parameters(Applet applet, Properties props) {
        // Applet form: there are no arguments, system properties are skipped and the bootstrap
        // host defaults to the host of the applet's code base.
        orbParameters(null, applet, props);
    }

    public abstract SubcontractRegistry getSubcontractRegistry();

    public int getFragmentTimeout() {
        return this.fragmentTimeout;
    }

    public boolean getLocateRequest() {
        return this.locateRequest;
    }

    public short getPartnerExtended() {
        return this.partnerExtended;
    }

    public int getPartnerVersion() {
        // Constant; no property changes it.
        return ORB_VERSION;
    }

    public int getRequestRetriesCount() {
        return this.requestRetriesCount;
    }

    public int getRequestRetriesDelay() {
        return this.requestRetriesDelay;
    }

    public int getRequestTimeout() {
        return this.requestTimeout;
    }

    public int getSocketQueueDepth() {
        return this.socketQueueDepth;
    }

    public String getProperty(String name) {
        // Reads the merged properties, including defaults filled in at start.
        return this.properties.getProperty(name);
    }

    public boolean setProperty(String name, String value) {
        // Re-parses so the getters report the change; true when the value changed.
        Object old = this.properties.setProperty(name, value);
        parseProperties(this.properties);
        // Example: setting CommTrace to "true" when it was "false" returns true, and setting it to
        // "true" again returns false; a name not set before has no old value and returns true.
        return !value.equals(old);
    }

    protected Properties readProperties(PropertyManager manager, String[] names, String[] prefixes) {
        // The system properties with the given names or prefixes; a PropertyManager has no members to consult.
        Properties p = new Properties();
        // The exact-name pass is the one that brings in the org.omg.CORBA names, which no prefix
        // covers.
        findPropertiesFromProperties(p, System.getProperties(), names);
        findPropertiesFromProperties(p, System.getProperties(), prefixes);
        return p;
    }

    public int getServerId() {
        // The ServerId property if set, else the transient id.
        return this.serverId;
    }
}
