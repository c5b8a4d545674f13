/*
 * Represents one incoming IIOP request being read on the server. It is the input stream for the
 * request body and also answers header queries by delegating to the wrapped RequestMessage.
 * runInterceptors runs the receive-side server interceptors and stores any failure for
 * throwInterceptorException to raise later. consumeServiceContexts applies the client's code sets,
 * code base reference, ORB version and stream format to the connection and this request. The
 * create* methods build the possible replies, and each of them except createDummyExceptionResponse
 * attaches reply service contexts that are sent only on the first reply on a connection unless the
 * ORB is set to always send them.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.jvm.ExtendedSystem;
import com.ibm.rmi.CodeSetComponentInfo;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.pi.ServerRequestInfoImpl;
import com.ibm.rmi.util.PartnerVersion;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.UnknownException;
import org.omg.IOP.CodeSets;
import org.omg.IOP.ExceptionDetailMessage;
import org.omg.IOP.RMICustomMaxStreamFormat;
import org.omg.IOP.SendingContextRunTime;
import org.omg.IOP.UnknownExceptionInfo;

/**
 * Being an IIOPInputStream, this object is itself the stream the request arguments are
 * unmarshalled from, so header state and body reading share one object.
 */
public class ServerRequestImpl extends IIOPInputStream implements ServerRequest {
	
	
    
	private Connection ctxConnection = null;
		    
	/**
	 * Constructor
	 * @param conn The connection of this request
	 * @param data The remaining message 
	 * @param request The request message
	 * @param offset Where the message starts in data
	 */
    protected ServerRequestImpl(Connection conn, byte[] data, 
    							RequestMessage request, 
								int offset) throws IOException {
		// The superclass positions the stream at offset within data; the message is also kept in
		// the request field because every header accessor and the interceptor setup read it.
		super(conn, data, request, offset);
		
		// Remember the request for the runInterceptors() method.
		
		this.request = request;
    } 
    
    /**
     * Leaves request and interceptorInfo unset, so the header accessors, which all dereference
     * request, must not be called until request has been assigned.
     */
    protected ServerRequestImpl() throws IOException {
    	super();
    }
    
    /**
     * Run the server interceptors before unmarshalling.
     */
    public void runInterceptors() {
    	
    	// Call the interceptors, unless there are no interceptors.
    	
    	InterceptorManager interceptorManager = 
    		((com.ibm.rmi.corba.ORB)orb).getInterceptorManager();
    	// With no server interceptors, interceptorInfo stays null, so getServerRequestInfo returns
    	// null for this request.
    	if (interceptorManager.haveServerInterceptors()) {
    		interceptorInfo = 
    			interceptorManager.createServerInfo(this, request, 
    				conn.getConnectionData(), false);
    		try {
    			// Any Throwable, errors included, is caught and stored rather than propagated, so
    			// the caller chooses when to surface it by calling throwInterceptorException.
    			interceptorManager.iterateReceiveContext(interceptorInfo);
    		} catch (Throwable ex) {
    			interceptorException = ex;
    		}
    	}
    }
   
    /**
     * Throws the exception generated when running an interceptor.
     */
    public void throwInterceptorException() throws Throwable {
    	// Does nothing if runInterceptors was never called or no interceptor failed; the stored
    	// throwable is not cleared, so every call rethrows the same instance.
    	if (interceptorException != null)
    		throw interceptorException;
    }
        
    public int getRequestId() {
		return request.getRequestId();
    }

    /**
     * A request is one-way exactly when the client expects no response.
     */
    public boolean isOneWay() {
		return !request.isResponseExpected();
    }
    
    public ServiceContext[] getServiceContextList() {
		return request.getServiceContextList();
    }

    public ServiceContext getServiceContext(int id) {
		return request.getServiceContext(id);
    }
 
	public boolean setServiceContext(ServiceContext sc, boolean replace) {
		// The cast means only com.ibm.rmi.ServiceContext instances are accepted; any other
		// implementation fails with ClassCastException.
		return (request.setServiceContext((com.ibm.rmi.ServiceContext)sc, replace));
	}
    
    public String getOperationName() {
		return request.getOperation();
    }
    
    public ObjectKey getObjectKeyObject() {
    	return request.getObjectKeyObject();
    }
 
  	public byte[] getObjectKey() {
    	return request.getObjectKeyObject().getBytes();
    }
   
    public byte[] getAdapterId() {
		return request.getAdapterId();
    }

	/** Get the major version number of the GIOP protocol. */    
    public byte getGIOPMajor() {
    	return request.getGIOPMajor();
    }
    
    /** Get the minor version number of the GIOP protocol. */
    public byte getGIOPMinor() {
    	return request.getGIOPMinor();
    }
    
    /**
     * The list is passed through as given, and null is allowed because getServiceContextReplyList
     * can return null.
     */
    public ServerResponse createResponse(ServiceContext[] scList) {
		return new ServerResponseImpl(this, scList);
    }

	/** Cached reply service contexts, built on first use. */
	private ServiceContext[] replyContexts = null;
	
	/**
	 * Compute the list of service contexts to be sent with a reply.
	 * Unless the ORB is configured to always send connection contexts,
	 * they are only sent on the initial reply on a connection; later
	 * replies get no service contexts.
	 * @return the list of service contexts for a reply
	 */
	private ServiceContext[] getServiceContextReplyList(Connection connection) {
		
		// The flag in the connection keeps track of which response is
		// the initial response.
			
		ORB orb = (ORB)this.orb;
		// Once a connection has sent its initial reply contexts, later replies get null rather
		// than an empty array unless the ORB always sends them; callers that add contexts must
		// treat null as length zero.
		if (!orb.alwaysSendConnectionContexts() && connection.isPostInitialReplyContexts())
			return null;
			 	
		// The array is built once per request and reused, so all replies of this request share the
		// same context objects.
		if(replyContexts == null)
			if (orb.getCbSupported()) {
				// The only context is SendingContextRunTime, which tells the client where the
				// server's code base servant is.
				replyContexts = new ServiceContext[1];
				IIOPOutputStream tempStream = (IIOPOutputStream)orb.newOutputStream(connection);
				// The context data is an encapsulation, so it starts with its own endian flag
				// followed by the servant's object reference.
				tempStream.putEndian();
				tempStream.write_Object(orb.getCodeBaseServant(this));
				replyContexts[0] = com.ibm.CORBA.iiop.ORB.createServiceContext (SendingContextRunTime.value,
									tempStream.toByteArray());
				tempStream.releaseBuffer();		
			} else				
				replyContexts = new ServiceContext[0];

		// The flag is set on every call that gets this far, including when the ORB always sends
		// contexts, so any later reply on this connection gets null if that setting is off.
		connection.setPostInitialReplyContexts();
		
		return replyContexts;
	}
	
	/**
	 * Cached reply output stream.
	 */
	OutputStream replyStream;
	
	public OutputStream createReply() {
		// The first call builds the response and consumes the connection's initial-reply flag;
		// later calls return the same stream without touching the connection.
		if (replyStream == null)
			replyStream = (OutputStream)createResponse(getServiceContextReplyList(getConnection()));
		
		return replyStream;
	}
	
	/**
	 * Cached exception reply output stream.
	 */
	OutputStream exceptionReplyStream;
	
	public OutputStream createExceptionReply() {
		// Cached separately from replyStream. If both are created for one request, whichever comes
		// second finds the connection flag already set and, unless contexts are always sent,
		// carries no service contexts.
		if (exceptionReplyStream == null)
			exceptionReplyStream = (OutputStream)createUserExceptionResponse();
			
		return exceptionReplyStream;
	}

   
    public ServerResponse createUserExceptionResponse() {
		 return new ServerResponseImpl(this, getServiceContextReplyList(getConnection()), true);
    }
    
	/** 
	 * Create a server response carrying an UNKNOWN system exception, with
	 * the original exception attached in the service contexts.
	 */
    public ServerResponse createUnknownExceptionResponse(UnknownException uex) {
	
		// May be null; the code below counts null as zero contexts.
		ServiceContext[] scList = getServiceContextReplyList(getConnection());

		// The client sees a system exception of type UNKNOWN; COMPLETED_MAYBE is used because the
		// servant may have done part of its work before the original exception.
		UNKNOWN unknown = new UNKNOWN(
			"Unknown exception:" + uex.getMessage(), 
			0x4942FE86, 
			CompletionStatus.COMPLETED_MAYBE);
		try {
			// The payload uses the request's GIOP version so the client can decode it with the
			// same rules as the rest of the reply.
			CDROutputStream is = 
				new CDROutputStream(orb, this.getGIOPMajor(),
									this.getGIOPMinor());
			is.putEndian();
			// The original exception is written as a value type, so the client can rebuild it from
			// the UnknownExceptionInfo context.
			is.write_value(uex.originalEx);
			byte[] replyExePayload = is.toByteArray();
			is.releaseBuffer();
			
			// Make room for the two additional service contexts.
			
			int paddingLen = scList == null ? 0 : scList.length;
			
			ServiceContext[] newScList;
			
			// Grows the list by two slots, keeping existing contexts first: with one reply context
			// the new array has length 3, and the new contexts go at indexes 1 and 2.
			if (paddingLen == 0) {
				newScList = new ServiceContext[2];
			} else {
				newScList = (ServiceContext[]) 
					ExtendedSystem.resizeArray(paddingLen + 2,
				    scList, 0, paddingLen);
			}
			// If marshalling fails before this point, scList still holds the original reply
			// contexts, so the UNKNOWN reply is sent without the extra contexts.
			scList = newScList;
			
			// Add the original exception (UnknownExceptionInfo) and the exception detail.
			
			newScList[paddingLen] = 
				com.ibm.CORBA.iiop.ORB.createServiceContext(
					UnknownExceptionInfo.value, 
					replyExePayload);
					
			newScList[paddingLen + 1] = createExceptionDetailMessage(uex.originalEx);
			
		} catch (ThreadDeath t) {
			// ThreadDeath is rethrown so a thread being stopped is not swallowed; any other
			// failure is only logged and the UNKNOWN reply is still built.
			throw t;
		} catch (Throwable t) {
			if (t instanceof Exception)
				ORBRas.orbTrcLogger.exception(4104L, this, "createUnknownExceptionResponse:292", (Exception)t);
			else
				ORBRas.orbTrcLogger.trace(4104L, this, "createUnknownExceptionResponse:297", t.toString(), t);
		}

		ServerResponseImpl tempResponse = new ServerResponseImpl(this, scList, unknown);		
		// The response body holds the UNKNOWN exception; the original exception travels only in
		// the service contexts.
		Utility.writeSystemException(unknown, tempResponse);
		return tempResponse;
    }
    
    public ServerResponse createSystemExceptionResponse(SystemException exc) {

		// May be null when the connection's initial reply contexts were already sent, which gives
		// a paddingLen of 0.
		ServiceContext[] innerSCList = getServiceContextReplyList(getConnection());
		int paddingLen = innerSCList == null ? 0 : innerSCList.length;
		// One extra slot for the exception detail: with a null reply list the result holds only
		// the detail context, and with one context it holds that context followed by the detail.
		ServiceContext[] outerSCList = new ServiceContext[paddingLen + 1];
		for (int i = 0; i < paddingLen; i++)
			outerSCList[i] = innerSCList[i];
		ServiceContext sc = createExceptionDetailMessage(exc);
		outerSCList[paddingLen] = sc;
			
		// now to write out our response, and return it here
		
		ServerResponseImpl tempResponse = new ServerResponseImpl(this, outerSCList, exc);		
		// The exception is marshalled into the reply body before the response is returned to the
		// caller.
		Utility.writeSystemException(exc, tempResponse);
		return tempResponse;
    }  
        
    /**
     * Builds an ExceptionDetailMessage context holding the exception text as a wide string inside
     * an encapsulation encoded with the request's GIOP version.
     */
    private ServiceContext createExceptionDetailMessage(Throwable e) {
		com.ibm.CORBA.iiop.CDROutputStream is = 
			new CDROutputStream(orb,
								this.getGIOPMajor(), 
								this.getGIOPMinor());
		is.putEndian(); 
		// The short form is just toString(); the long form adds the full stack trace, framed by
		// start and end lines naming the transient server id and host, so a client can see where
		// it came from.
		if (((ORB)orb).isShortExceptionDetails()) 
			is.write_wstring(e.toString());
		else {
			String serverHost = ((com.ibm.CORBA.iiop.ORB) orb).getORBServerHost();
			int serverId = ((com.ibm.CORBA.iiop.ORB) orb).getTransientServerId();
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			PrintStream out = new PrintStream(bout);
			out.println("\n\nTrace from server: " + serverId + " at host "
				+ serverHost + " >>");
			e.printStackTrace(out);
			out.println("<<  END server: " + serverId + " at host "
				+ serverHost + "\n");
			// The whole printed block, stack trace included, becomes one wide string.
			is.write_wstring(bout.toString());
		}
		byte[] data = is.toByteArray();
		is.releaseBuffer();		
		return com.ibm.CORBA.iiop.ORB.createServiceContext(
					ExceptionDetailMessage.value,data);
	}

	/**
	 * Unlike the other exception responses, this does not call getServiceContextReplyList, so the
	 * connection's initial-reply flag is left unchanged.
	 */
	public ServerResponse createDummyExceptionResponse(SystemException e) {
		return new ServerResponseImpl(this, e);
    }
    
    /**
     * The reply message is built here with status 3, and the IOR it forwards to is handed to the
     * response.
     */
    public ServerResponse createLocationForward(IOR ior) {
    	// reply status 3 = LOCATION_FORWARD
    	ReplyMessage reply = new ReplyMessage(getServiceContextReplyList(getConnection()), 
    								getRequestId(), 
    								3, 
    								this.getGIOPMajor(), this.getGIOPMinor());
   	
	    return new ServerResponseImpl(this, reply, ior, true);
    }
    
    /**
     * Like createLocationForward, but the reply carries an addressing
     * disposition instead of an IOR.
     */
    public ServerResponse createNeedsAddressingMode(short addrDisp) {   		
    	// reply status 5 = NEEDS_ADDRESSING_MODE
    	ReplyMessage reply = new ReplyMessage(getServiceContextReplyList(getConnection()), 
    								getRequestId(), 
    								5, 
    								this.getGIOPMajor(), this.getGIOPMinor());
  	
	// Same as createLocationForward but with status 5, and the response is given the addressing
	// disposition the client should use.
	return new ServerResponseImpl(this, reply, addrDisp);
    }
        
    /***************************************************************************/
    /**
     * Interceptor state and the request message.
     */
    private Throwable interceptorException = null;
    /**
     * Null unless server interceptors ran for this request.
     */
    protected ServerRequestInfoImpl interceptorInfo;
    protected RequestMessage request;
    
    /**
     * Gets the ServerRequestInfoImpl instance for this request.
     */ 
    public ServerRequestInfoImpl getServerRequestInfo() {
    	return interceptorInfo;
    }
    
    /***************************************************************************/
    private ServerDelegate sd;
    /**
     * Set by setResponseDone and never reset by this class.
     */
    private boolean responseDone = false;
    private Object cookie;
    
    public void setServerDelegate(ServerDelegate sd) {
    		this.sd = sd;
    }
    public ServerDelegate getServerDelegate() {
    		return sd;
    }
    public boolean isResponseDone() {
    		return responseDone;
    }
    public void setResponseDone() {
    		responseDone = true;
    }
    private ServerResponseImpl firstResponse = null;
    /**
     * The first call stores msg; every later call cancels the stored first reply, not the message
     * passed in. For example, calling with A stores A, and a later call with B cancels A while B
     * is not stored.
     */
    public void cancelFirstResponse(ServerResponseImpl msg) {
    		if(firstResponse == null) {
    			firstResponse = msg;
    		} else {
    			firstResponse.cancelReply();
    		}
    }
    /**
     * Stays 0 unless consumeServiceContexts reads an RMICustomMaxStreamFormat context.
     */
    private byte streamFormatVersion = (byte)0;
    public byte getStreamFormatVersion() {
    		return streamFormatVersion;
    }
    public Object getCookie() {
    		return cookie;
    }
    public void setCookie(Object cookie) {
    		this.cookie = cookie;
    }
    /***************************************************************************/
    /**
     * Reads the service contexts of the request and applies them to the
     * connection and this request.
     */
    public final void consumeServiceContexts() {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "consumeServiceContexts:463");
        }
        ORB orb = (ORB) this.orb;
        IIOPInputStream stream = this;
        ServiceContext[] serviceContextList = getServiceContextList();
        // Contexts are handled in list order; ids without a case are ignored.
        for (int i = 0; i < serviceContextList.length; i++) {
            switch (serviceContextList[i].getId()) {
            case CodeSets.value:
                byte[] data = serviceContextList[i].getContextData();
                // Each context's data is an encapsulation, so a fresh input stream first reads the
                // context's own endian flag.
                com.ibm.CORBA.iiop.CDRInputStream in = orb.newInputStream(data, data.length);
                in.consumeEndian();
                CodeSetComponentInfo.CodeSetContext cxt = new CodeSetComponentInfo.CodeSetContext();
                cxt.read(in);
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(8208L, this,
                                                "consumeServiceContexts:482",
                                                "CODE_SETS",
                                                "char_data=0x"
                                                    + Integer.
                                                      toHexString(cxt.char_data),
                                                "wchar_data=0x"
                                                    + Integer.
                                                      toHexString(cxt.wchar_data));
                }
                // The connection may be null, in which case the code sets are validated but not
                // stored.
                CDRConnection conn = stream.getConnection();
                // Check to see if the given data is in our valid lists of
		// code sets
                if (!((CodeSetComponentInfo) orb.getCodeSetComponentInfo()).
                        validate(cxt)) {
		    // Special case Latin-1 charset: ISO-8859-1 (0x00010001). 
                    if (cxt.char_data == TcsToCharConverter.ISO_8859_1 && 
			conn != null) {
		
			// If no char code set has been negotiated yet, then 
			// this must be the binding context for this uninitialized 
			// connection.
		
			if (conn.getCharCodeSet() == 0)	{
			
			    if (ORBRas.isTrcLogging) {
        	            ORBRas.orbTrcLogger.trace(8208L, this, "consumeServiceContexts:499", "Ignoring unexpected Latin-1 codeset");
	            }
			    // Skips this context only: the break leaves the switch, the loop goes on, and the
			    // connection's code sets stay unset.
			    break;
			}
	        } 

                    // Any other invalid code set context rejects the request before any of it is
                    // processed, reporting the raw context bytes in hex.
                    throw new DATA_CONVERSION("CodeSetComponent " +
                            "0x" +
                            Utility.bytesToHexString
                                    (data) + " appears to be invalid.", 1229124488, CompletionStatus.COMPLETED_NO);
                }

                // Save it to the connection.
                if (conn != null) {
                    int cCodeSet = conn.getCharCodeSet();
                    int wcCodeSet = conn.getWCharCodeSet();
                    // Zero means not yet negotiated. The request fails only when an already
                    // negotiated value differs: with char set to 0 and wchar set to X, a context
                    // with wchar Y different from X throws, while a repeat with the same values is
                    // accepted.
                    if (((cCodeSet != 0) && (cCodeSet != cxt.char_data)) 
			|| 
			((wcCodeSet != 0) && (wcCodeSet != cxt.wchar_data))) {
                        throw new MARSHAL("Codeset has already been set.", 1229125859, CompletionStatus.COMPLETED_NO);
                    } else {
                        conn.setCodeSets(cxt.char_data, cxt.wchar_data);
                    }
                }
                break;
            // The decoded IOR refers to the client's code base, and it is stored on the connection
            // when there is one.
            case SendingContextRunTime.value: // code base
                byte[] cbData = serviceContextList[i].getContextData();
                com.ibm.CORBA.iiop.CDRInputStream serviceStream = orb.newInputStream(cbData, cbData.length);
                serviceStream.consumeEndian();
		com.ibm.rmi.IOR cbrRef = new com.ibm.rmi.IOR(orb);
                cbrRef.read(serviceStream);
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(8208L, this,
                                                "consumeServiceContexts:537",
                                                "SENDING_CONTEXT_RUNTIME");
                }
                conn = stream.getConnection();
                if (conn != null) {
                    conn.setCodeBaseRef(cbrRef);
                }
                break;
            // Data layout: an unsigned short of extended flags, then an unsigned long whose high
            // 16 bits are the major and low 16 bits the minor version; for example 0x00050003
            // gives major 5 and minor 3.
            case 1229081874: // IBM ORB version
                byte[] ibmData = serviceContextList[i].getContextData();
                com.ibm.CORBA.iiop.CDRInputStream ibmStream = orb.newInputStream(ibmData, ibmData.length);
                ibmStream.consumeEndian();

                short extended = ibmStream.read_ushort();
                long version = ibmStream.read_ulong();
                short major = (short) ((version & 0xFFFFFFFFFFFF0000l) >>> 16);
                short minor = (short) (version & 0x000000000000FFFFl);
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(8208L, this,
                                                "consumeServiceContexts:557",
                                                "IBM_ORB_VERSION",
                                                major + "(0x"
                                                    + Integer.
                                                      toHexString(major)
                                                    + "):" + minor);
                }
                // The connection itself records the partner's version; if there is no connection
                // the values are only traced.
                PartnerVersion partner = stream.getConnection();
                if (partner != null) {
		    // A version of 0 is recorded as the version from PartnerVersionUtil.getORB11() with
		    // minor 0 instead of 0.0.
		    if (version == 0)
                        partner.setPartnerVersion(PartnerVersionUtil.getORB11(),(short) 0);
		    else
                        partner.setPartnerVersion(major, minor);

                    partner.setPartnerExtended(extended);
                }
                break;
            case RMICustomMaxStreamFormat.value:
                byte[] data1 = serviceContextList[i].getContextData();
                com.ibm.CORBA.iiop.CDRInputStream in1 = orb.newInputStream(data1, data1.length);
                in1.consumeEndian();
                // Only the first octet is read; it becomes the value returned by
                // getStreamFormatVersion.
                streamFormatVersion = in1.read_octet();
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(8208L, this,
                                                "consumeServiceContexts:582",
                                                "RMICustomMaxStreamFormat=" + streamFormatVersion
                                                );
                }
                break;
            }
        }
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "consumeServiceContexts:590");
        }
    }

}
