/*
 * Routes one incoming request. The standard operations _is_a and _non_existent get a reply built
 * here. Any other operation goes to the target's _invoke, with the request serving as both input
 * stream and response handler, and the reply written there is returned as the ServerResponse.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;

import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.UnknownException;

/** Dispatches to a tie or any InvokeHandler, with the request as its ResponseHandler; answers _is_a and _non_existent itself. */
public class ServerDelegateImpl implements ServerDelegate {
    public ServerResponse dispatch(ServerRequest serverRequest, org.omg.CORBA.Object target) {
        ServerRequestImpl request = (ServerRequestImpl)serverRequest;
        request.setServerDelegate(this);
        String operation = request.getOperationName();
        OutputStream reply;
        try {
            if (operation.equals("_is_a")) {
                // The argument is the repository id, read from the request body before the reply
                // stream is created.
                boolean isA = target._is_a(request.read_string());
                reply = request.createReply();
                reply.write_boolean(isA);
            } else if (operation.equals("_non_existent")) {
                reply = request.createReply();
                reply.write_boolean(false);
            } else {
                // For any operation other than the two above, the target must be an InvokeHandler,
                // and the stream it returns must be a ServerResponse for the cast at the end.
                reply = ((InvokeHandler)target)._invoke(operation, request, request);
            }
        } catch (UnknownException e) {
            // An UnknownException becomes a response of its own and skips setResponseDone.
            return request.createUnknownExceptionResponse(e);
        }
        request.setResponseDone();
        return (ServerResponse)reply;
    }
}
