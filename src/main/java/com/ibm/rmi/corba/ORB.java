package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.CurrentCreator;
import com.ibm.CORBA.iiop.LSDPlugin;
import com.ibm.CORBA.iiop.ObjectURL;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.Plugin;
import com.ibm.CORBA.iiop.WLMPlugin;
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

import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.UnionMember;

/** The ORB's plugins, portable interceptors, currents, policies and TypeCodes. */
public abstract class ORB extends com.ibm.rmi.ORB {
    public static ObjectURL createObjectURL(String url) {
        throw new NO_IMPLEMENT("createObjectURL");
    }

    public Any create_any() {
        throw new NO_IMPLEMENT("create_any");
    }

    public TypeCode get_primitive_tc(TCKind kind) {
        throw new NO_IMPLEMENT("get_primitive_tc");
    }

    public TypeCode create_struct_tc(String id, String name, StructMember[] members) {
        throw new NO_IMPLEMENT("create_struct_tc");
    }

    public TypeCode create_union_tc(String id, String name, TypeCode discriminator_type, UnionMember[] members) {
        throw new NO_IMPLEMENT("create_union_tc");
    }

    public TypeCode create_enum_tc(String id, String name, String[] members) {
        throw new NO_IMPLEMENT("create_enum_tc");
    }

    public TypeCode create_alias_tc(String id, String name, TypeCode original_type) {
        throw new NO_IMPLEMENT("create_alias_tc");
    }

    public TypeCode create_exception_tc(String id, String name, StructMember[] members) {
        throw new NO_IMPLEMENT("create_exception_tc");
    }

    public TypeCode create_interface_tc(String id, String name) {
        throw new NO_IMPLEMENT("create_interface_tc");
    }

    public TypeCode create_string_tc(int bound) {
        throw new NO_IMPLEMENT("create_string_tc");
    }

    public TypeCode create_wstring_tc(int bound) {
        throw new NO_IMPLEMENT("create_wstring_tc");
    }

    public TypeCode create_sequence_tc(int bound, TypeCode element_type) {
        throw new NO_IMPLEMENT("create_sequence_tc");
    }

    public TypeCode create_recursive_sequence_tc(int bound, int offset) {
        throw new NO_IMPLEMENT("create_recursive_sequence_tc");
    }

    public TypeCode create_array_tc(int length, TypeCode element_type) {
        throw new NO_IMPLEMENT("create_array_tc");
    }

    public PluginRegistry pluginRegistry() {
        throw new NO_IMPLEMENT("pluginRegistry");
    }

    protected void initializePrereqPlugins(List paramList) {
        throw new NO_IMPLEMENT("initializePrereqPlugins");
    }

    protected void initializePlugins(List paramList) {
        throw new NO_IMPLEMENT("initializePlugins");
    }

    protected void initializeInterceptors(List paramList) {
        throw new NO_IMPLEMENT("initializeInterceptors");
    }

    public WLMPlugin getWLMPlugin() {
        throw new NO_IMPLEMENT("getWLMPlugin");
    }

    public InterceptorManager getInterceptorManager() {
        throw new NO_IMPLEMENT("getInterceptorManager");
    }

    public TypeCodeImpl getTypeCode(String paramString) {
        throw new NO_IMPLEMENT("getTypeCode");
    }

    public boolean noLocalInterceptors() {
        throw new NO_IMPLEMENT("noLocalInterceptors");
    }

    public void setTypeCode(String paramString, TypeCodeImpl paramTypeCodeImpl) {
        throw new NO_IMPLEMENT("setTypeCode");
    }

    public Current get_current(String paramString) {
        throw new NO_IMPLEMENT("get_current");
    }

    protected void registerCurrentCreator(String paramString, CurrentCreator paramCurrentCreator) {
        throw new NO_IMPLEMENT("registerCurrentCreator");
    }

    public PMIPlugin getPMIServer() {
        throw new NO_IMPLEMENT("getPMIServer");
    }

    public LSDPlugin getLSDPlugin() {
        throw new NO_IMPLEMENT("getLSDPlugin");
    }

    public Plugin getPlugin(String paramString) {
        throw new NO_IMPLEMENT("getPlugin");
    }

    public Plugin[] getPlugins(String paramString) {
        throw new NO_IMPLEMENT("getPlugins");
    }

    public Plugin[] getPlugins() {
        throw new NO_IMPLEMENT("getPlugins");
    }

    public org.omg.PortableInterceptor.Interceptor[] getInterceptors() {
        throw new NO_IMPLEMENT("getInterceptors");
    }

    public Policy create_policy(int paramInt, Any paramAny) throws PolicyError {
        throw new NO_IMPLEMENT("create_policy");
    }
}
