package com.ibm.rmi;

import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.CORBA.iiop.CodeSetComponentInfo;
import com.ibm.CORBA.iiop.ObjectResolver;
import com.ibm.CORBA.iiop.PropertyManager;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.SubcontractRegistry;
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

import org.omg.CORBA.TypeCode;

/**
 * Base of the ORB chain: configuration from arguments, applet parameters and
 * properties, stringified references, and the OMG ORB operations.
 */
public abstract class ORB extends org.omg.CORBA_2_3.ORB {
    protected ObjectResolver objectResolver;
    protected boolean isRunningInApplet;

    public boolean alwaysSendConnectionContexts() {
        throw new NO_IMPLEMENT("alwaysSendConnectionContexts");
    }

    public boolean getCbSupported() {
        throw new NO_IMPLEMENT("getCbSupported");
    }

    public boolean isShortExceptionDetails() {
        throw new NO_IMPLEMENT("isShortExceptionDetails");
    }

    public String object_to_string(org.omg.CORBA.Object obj) {
        throw new NO_IMPLEMENT("object_to_string");
    }

    public org.omg.CORBA.Object string_to_object(String str) {
        throw new NO_IMPLEMENT("string_to_object");
    }

    public org.omg.CORBA.portable.OutputStream create_output_stream() {
        throw new NO_IMPLEMENT("create_output_stream");
    }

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

    public String getLocalHost() {
        throw new NO_IMPLEMENT("getLocalHost");
    }

    protected ServiceContext getPartnerServiceCtx() {
        throw new NO_IMPLEMENT("getPartnerServiceCtx");
    }

    public int getTransientServerId() {
        throw new NO_IMPLEMENT("getTransientServerId");
    }

    protected String getORBInitialHost() {
        throw new NO_IMPLEMENT("getORBInitialHost");
    }

    protected int getORBInitialPort() {
        throw new NO_IMPLEMENT("getORBInitialPort");
    }

    public String getORBServerHost() {
        throw new NO_IMPLEMENT("getORBServerHost");
    }

    protected int getCharEncoding() {
        throw new NO_IMPLEMENT("getCharEncoding");
    }

    protected int getWCharEncoding() {
        throw new NO_IMPLEMENT("getWCharEncoding");
    }

    protected int getWCharDefault() {
        throw new NO_IMPLEMENT("getWCharDefault");
    }

    protected int getFragmentSize() {
        throw new NO_IMPLEMENT("getFragmentSize");
    }

    public int getHighWaterMark() {
        throw new NO_IMPLEMENT("getHighWaterMark");
    }

    public int getLowWaterMark() {
        throw new NO_IMPLEMENT("getLowWaterMark");
    }

    public String getBootstrapHost() {
        throw new NO_IMPLEMENT("getBootstrapHost");
    }

    public int getBootstrapPort() {
        throw new NO_IMPLEMENT("getBootstrapPort");
    }

    protected URL getInitialReferencesURL() {
        throw new NO_IMPLEMENT("getInitialReferencesURL");
    }

    public short getAddressingDisposition() {
        throw new NO_IMPLEMENT("getAddressingDisposition");
    }

    public void setAddressingDisposition(short paramShort) {
        throw new NO_IMPLEMENT("setAddressingDisposition");
    }

    protected void orbParameters(String[] args, Applet paramApplet, Properties paramProperties) {
        throw new NO_IMPLEMENT("orbParameters");
    }

    protected String[] getPropertyNames() {
        throw new NO_IMPLEMENT("getPropertyNames");
    }

    protected boolean singleParam(String paramString) {
        throw new NO_IMPLEMENT("singleParam");
    }

    protected void findPropertiesFromArgs(Properties paramProperties, String[] args1, String[] args2) {
        throw new NO_IMPLEMENT("findPropertiesFromArgs");
    }

    protected void findPropertiesFromApplet(Properties paramProperties, Applet paramApplet, String[] args1, String[] args2) {
        throw new NO_IMPLEMENT("findPropertiesFromApplet");
    }

    protected void findPropertiesFromProperties(Properties paramProperties1, Properties paramProperties2, String[] args) {
        throw new NO_IMPLEMENT("findPropertiesFromProperties");
    }

    protected void extractPlugins(List paramList1, List paramList2, Properties paramProperties) {
        throw new NO_IMPLEMENT("extractPlugins");
    }

    protected void checkForDeprecatedProperty(Properties paramProperties, String paramString1, String paramString2) {
        throw new NO_IMPLEMENT("checkForDeprecatedProperty");
    }

    protected void checkForDeprecatedProperties(Properties paramProperties) {
        throw new NO_IMPLEMENT("checkForDeprecatedProperties");
    }

    protected void checkAppletPropertyDefaults(Properties paramProperties) {
        throw new NO_IMPLEMENT("checkAppletPropertyDefaults");
    }

    protected void checkApplicationPropertyDefaults(Properties paramProperties) {
        throw new NO_IMPLEMENT("checkApplicationPropertyDefaults");
    }

    protected void checkPropertyDefaults(Properties paramProperties) {
        throw new NO_IMPLEMENT("checkPropertyDefaults");
    }

    protected void parseProperties(Properties paramProperties) {
        throw new NO_IMPLEMENT("parseProperties");
    }

    protected int getBufferSize() {
        throw new NO_IMPLEMENT("getBufferSize");
    }

    protected String getAppletHost() {
        throw new NO_IMPLEMENT("getAppletHost");
    }

    protected URL getAppletCodeBase() {
        throw new NO_IMPLEMENT("getAppletCodeBase");
    }

    protected void setPartnerExtended(short paramShort) {
        throw new NO_IMPLEMENT("setPartnerExtended");
    }

    protected String[] getArguments() {
        throw new NO_IMPLEMENT("getArguments");
    }

    protected boolean CommTraceIsEnabled() {
        throw new NO_IMPLEMENT("CommTraceIsEnabled");
    }

    protected void enableCommTrace() {
        throw new NO_IMPLEMENT("enableCommTrace");
    }

    protected void disableCommTrace() {
        throw new NO_IMPLEMENT("disableCommTrace");
    }

    public int getListenerPort() {
        throw new NO_IMPLEMENT("getListenerPort");
    }

    public int getLocateRequestTimeout() {
        throw new NO_IMPLEMENT("getLocateRequestTimeout");
    }

    protected CodeSetComponentInfo getCodeSetComponentInfo() {
        throw new NO_IMPLEMENT("getCodeSetComponentInfo");
    }

    protected void set_parameters(String[] args, Properties paramProperties) {
        throw new NO_IMPLEMENT("set_parameters");
    }

    protected void set_parameters(Applet paramApplet, Properties paramProperties) {
        throw new NO_IMPLEMENT("set_parameters");
    }

    public SubcontractRegistry getSubcontractRegistry() {
        throw new NO_IMPLEMENT("getSubcontractRegistry");
    }

    public int getFragmentTimeout() {
        throw new NO_IMPLEMENT("getFragmentTimeout");
    }

    public boolean getLocateRequest() {
        throw new NO_IMPLEMENT("getLocateRequest");
    }

    public short getPartnerExtended() {
        throw new NO_IMPLEMENT("getPartnerExtended");
    }

    public int getPartnerVersion() {
        throw new NO_IMPLEMENT("getPartnerVersion");
    }

    public int getRequestRetriesCount() {
        throw new NO_IMPLEMENT("getRequestRetriesCount");
    }

    public int getRequestRetriesDelay() {
        throw new NO_IMPLEMENT("getRequestRetriesDelay");
    }

    public int getRequestTimeout() {
        throw new NO_IMPLEMENT("getRequestTimeout");
    }

    public int getSocketQueueDepth() {
        throw new NO_IMPLEMENT("getSocketQueueDepth");
    }

    public String getProperty(String paramString) {
        throw new NO_IMPLEMENT("getProperty");
    }

    public boolean setProperty(String paramString1, String paramString2) {
        throw new NO_IMPLEMENT("setProperty");
    }

    protected Properties readProperties(PropertyManager paramPropertyManager, String[] args1, String[] args2) {
        throw new NO_IMPLEMENT("readProperties");
    }

    public int getServerId() {
        throw new NO_IMPLEMENT("getServerId");
    }
}
