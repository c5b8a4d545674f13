/*
 * Gives the abstract ORB its TypeCode and Any factories, plus registries for plugins, portable
 * interceptors, Currents, policies and cached TypeCodes. The TypeCode factories all build
 * TypeCodeImpl objects, whose constructors link recursive placeholders to the types that enclose
 * them. Plugins and ORBInitializers are named by class in lists. Each is built reflectively
 * through newInstance and set up in list order: prerequisite plugins go through the same path as
 * the others, and interceptors run in two passes. Currents are made lazily from registered
 * creators and kept per name, and policy creation is handed to the interceptor manager.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.CurrentCreator;
import com.ibm.CORBA.iiop.LSDPlugin;
import com.ibm.CORBA.iiop.ObjectURL;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.Plugin;
import com.ibm.CORBA.iiop.WLMPlugin;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.pi.ORBInitInfoImpl;
import com.ibm.CORBA.ras.ORBRas;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;
import org.omg.PortableInterceptor.ORBInitializer;

import java.util.List;

import org.omg.CORBA.Any;
import org.omg.CORBA.Current;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyError;

import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.UnionMember;

/** The ORB's plugins, portable interceptors, currents, policies and TypeCodes. */
public abstract class ORB extends com.ibm.rmi.ORB {
    public static ObjectURL createObjectURL(String url) {
        return new com.ibm.rmi.ObjectURL(url);
    }

    public Any create_any() {
        // Each call gives a new Any bound to this ORB.
        return new AnyImpl(this);
    }

    public TypeCode get_primitive_tc(TCKind kind) {
        // Delegates with the numeric kind. Kinds that need parameters, such as struct or sequence,
        // and fixed are rejected there with BAD_PARAM; the rest come back as shared single
        // instances.
        return TypeCodeImpl.get_primitive_tc(kind.value());
    }

    public TypeCode create_struct_tc(String id, String name, StructMember[] members) {
        return TypeCodeImpl.struct(TCKind._tk_struct, id, name, members);
    }

    public TypeCode create_union_tc(String id, String name, TypeCode discriminator_type, UnionMember[] members) {
        // The member whose label is of octet type becomes the default member; with none, the
        // default index stays -1.
        return TypeCodeImpl.union(id, name, discriminator_type, members);
    }

    public TypeCode create_enum_tc(String id, String name, String[] members) {
        // Enum TypeCodes have member names only, so member types, labels and visibilities stay
        // null.
        return new TypeCodeImpl(TCKind._tk_enum, id, name).setMembers(members, null, null, null);
    }

    public TypeCode create_alias_tc(String id, String name, TypeCode original_type) {
        return new TypeCodeImpl(TCKind._tk_alias, id, name, original_type, 0);
    }

    public TypeCode create_exception_tc(String id, String name, StructMember[] members) {
        return TypeCodeImpl.struct(TCKind._tk_except, id, name, members);
    }

    public TypeCode create_interface_tc(String id, String name) {
        return new TypeCodeImpl(TCKind._tk_objref, id, name);
    }

    public TypeCode create_string_tc(int bound) {
        // A bound of 0 is the CORBA form for an unbounded string; no content type is set.
        return new TypeCodeImpl(TCKind._tk_string, "", "", null, bound);
    }

    public TypeCode create_wstring_tc(int bound) {
        return new TypeCodeImpl(TCKind._tk_wstring, "", "", null, bound);
    }

    public TypeCode create_sequence_tc(int bound, TypeCode element_type) {
        return new TypeCodeImpl(TCKind._tk_sequence, "", "", element_type, bound);
    }

    public TypeCode create_recursive_sequence_tc(int bound, int offset) {
        // The element is a placeholder that resolves when the type offset levels up is built. With
        // offset 1 inside struct S, the sequence's constructor checks it at depth 1 (1 + 1 is not
        // 1). S's member setup then checks it at depth 2, so it resolves to S.
        return new TypeCodeImpl(TCKind._tk_sequence, "", "", TypeCodeImpl.recursive(null, offset), bound);
    }

    public TypeCode create_array_tc(int length, TypeCode element_type) {
        return new TypeCodeImpl(TCKind._tk_array, "", "", element_type, length);
    }

    public TypeCode create_fixed_tc(short digits, short scale) {
        return TypeCodeImpl.fixed(digits, scale);
    }

    public TypeCode create_value_tc(String id, String name, short type_modifier, TypeCode concrete_base, org.omg.CORBA.ValueMember[] members) {
        // A null concrete base is stored as the tk_null TypeCode and read back as null by
        // concrete_base_type.
        return TypeCodeImpl.value(id, name, type_modifier, concrete_base, members);
    }

    public TypeCode create_recursive_tc(String id) {
        // The placeholder resolves only against a type built later that encloses it and has this
        // repository id; reading it before then throws BAD_TYPECODE.
        return TypeCodeImpl.recursive(id, 0);
    }

    public TypeCode create_value_box_tc(String id, String name, TypeCode boxed_type) {
        return new TypeCodeImpl(TCKind._tk_value_box, id, name, boxed_type, 0);
    }

    public TypeCode create_native_tc(String id, String name) {
        return new TypeCodeImpl(TCKind._tk_native, id, name);
    }

    public TypeCode create_abstract_interface_tc(String id, String name) {
        return new TypeCodeImpl(TCKind._tk_abstract_interface, id, name);
    }

    private final PluginRegistry pluginRegistry = new PluginRegistry();
    private final InterceptorManager interceptorManager = new InterceptorManager();
    /**
     * Creators registered by name; currents holds the instance each creator has produced, and
     * registerCurrentCreator keeps the two maps in step.
     */
    private final Map<String, CurrentCreator> currentCreators = new ConcurrentHashMap<>();
    private final Map<String, Current> currents = new ConcurrentHashMap<>();

    public PluginRegistry pluginRegistry() {
        return this.pluginRegistry;
    }

    /** Builds a class named in the ORB's properties, from the context class loader if there is one. */
    private <T> T newInstance(String className, Class<T> type) {
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            // type.cast raises ClassCastException when the class does not implement the requested
            // type, so that case is reported like a missing class.
            return type.cast(Class.forName(className, true, loader != null ? loader : getClass().getClassLoader()).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException | LinkageError | ClassCastException e) {
            // Every failure surfaces as INITIALIZE with COMPLETED_NO and keeps the original
            // exception as its cause.
            INITIALIZE ex = new INITIALIZE("cannot create " + className + ": " + e, 0x4942F301, CompletionStatus.COMPLETED_NO);
            ex.initCause(e);
            throw ex;
        }
    }

    /** The plugins other plugins need; loaded first. */
    protected void initializePrereqPlugins(List classNames) {
        // Shares initializePlugins, so these plugins go into the same registry, where load order
        // decides which match getPlugin returns first.
        initializePlugins(classNames);
    }

    protected void initializePlugins(List classNames) {
        for (Object name : classNames) {
            // A class that cannot be built throws INITIALIZE, which ends the loop; plugins already
            // added stay registered.
            Plugin plugin = newInstance((String)name, Plugin.class);
            // init runs before add, so a plugin whose init throws is never registered.
            plugin.init((com.ibm.CORBA.iiop.ORB)this);
            this.pluginRegistry.add(plugin);
        }
    }

    /** Runs every ORBInitializer's pre_init, then every post_init; as the PI specification says, failures are ignored. */
    protected void initializeInterceptors(List classNames) {
        String orbId = getProperty("org.omg.CORBA.ORBid");
        // A missing ORBid property becomes the empty string; one info object is shared by every
        // initializer in both passes.
        ORBInitInfoImpl info = new ORBInitInfoImpl((com.ibm.CORBA.iiop.ORB)this, getArguments(), orbId == null ? "" : orbId);
        List<ORBInitializer> initializers = new ArrayList<>();
        for (Object name : classNames) {
            try {
                initializers.add(newInstance((String)name, ORBInitializer.class));
            } catch (INITIALIZE e) {
                if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exception(4104L, this, "initializeInterceptors", e);
            }
        }
        // Pass 0 runs every pre_init before pass 1 runs any post_init, each in list order, so
        // every post_init sees what all pre_init calls registered.
        for (int pass = 0; pass < 2; pass++)
            for (ORBInitializer initializer : initializers) {
                try {
                    if (pass == 0)
                        initializer.pre_init(info);
                    else
                        initializer.post_init(info);
                } catch (RuntimeException e) {
                    // A RuntimeException from one initializer skips only that call; the remaining
                    // initializers still run.
                    if (ORBRas.isTrcLogging) ORBRas.orbTrcLogger.exception(4104L, this, "initializeInterceptors", e);
                }
            }
    }

    public WLMPlugin getWLMPlugin() {
        // The lookup is by interface name, so it finds the first loaded plugin that implements
        // WLMPlugin anywhere in its type hierarchy, or null when none does.
        return (WLMPlugin)getPlugin(WLMPlugin.class.getName());
    }

    public InterceptorManager getInterceptorManager() {
        return this.interceptorManager;
    }

    /**
     * ConcurrentHashMap rejects null keys and values, so a null repository id or TypeCode throws
     * NullPointerException here and in the accessors.
     */
    private final Map<String, TypeCodeImpl> typeCodes = new ConcurrentHashMap<>();

    /** The TypeCode cached for a repository id, or null. */
    public TypeCodeImpl getTypeCode(String repId) {
        return this.typeCodes.get(repId);
    }

    public boolean noLocalInterceptors() {
        return this.interceptorManager.noLocalInterceptors();
    }

    public void setTypeCode(String repId, TypeCodeImpl tc) {
        // A second TypeCode for the same id replaces the first.
        this.typeCodes.put(repId, tc);
    }

    /** The Current registered under the name, created by its creator on first use and kept. */
    public Current get_current(String name) {
        CurrentCreator creator = this.currentCreators.get(name);
        // An unregistered name raises BAD_PARAM rather than returning null.
        if (creator == null)
            throw new BAD_PARAM("no Current named " + name, 0x4942F302, CompletionStatus.COMPLETED_NO);
        // computeIfAbsent runs the creator only when no instance is cached, so concurrent callers
        // share one Current per name.
        return this.currents.computeIfAbsent(name, key -> creator.create());
    }

    protected void registerCurrentCreator(String name, CurrentCreator creator) {
        this.currentCreators.put(name, creator);
        // Dropping the cached instance makes the next get_current build one from the new creator,
        // not return one from the replaced creator.
        this.currents.remove(name);
    }

    public PMIPlugin getPMIServer() {
        return (PMIPlugin)getPlugin(PMIPlugin.class.getName());
    }

    public LSDPlugin getLSDPlugin() {
        return (LSDPlugin)getPlugin(LSDPlugin.class.getName());
    }

    /** The first plugin loaded whose class or one of its supertypes has this name, or null. */
    public Plugin getPlugin(String name) {
        return this.pluginRegistry.getPlugin(name);
    }

    public Plugin[] getPlugins(String name) {
        return this.pluginRegistry.getPlugins(name);
    }

    public Plugin[] getPlugins() {
        // A null name matches every plugin, so this returns all of them in load order.
        return this.pluginRegistry.getPlugins(null);
    }

    public org.omg.PortableInterceptor.Interceptor[] getInterceptors() {
        return this.interceptorManager.getInterceptors();
    }

    public Policy create_policy(int type, Any value) throws PolicyError {
        return this.interceptorManager.createPolicy(type, value);
    }
}
