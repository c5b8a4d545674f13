/*
 * Wraps one incoming request for server interceptors. Request id, operation and one-way state are
 * read through to the ServerRequestImpl. Request service contexts are copied into OMG
 * ServiceContext values. Slots live in an array sized from the manager's slot count. Reply
 * contexts that interceptors add are collected in a list, which addReplyContextsTo later writes
 * into a ReplyMessage. The expected sequence is InterceptorManager.createServerInfo, then
 * iterateReceiveContext, then addReplyContextsTo. Every other attribute throws through
 * notAvailable.
 */
package com.ibm.rmi.pi;

import com.ibm.rmi.iiop.ReplyMessage;
import com.ibm.rmi.iiop.ServerRequestImpl;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_POLICY;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.OMGVMCID;
import org.omg.CORBA.Policy;
import org.omg.CORBA.TypeCode;
import org.omg.Dynamic.Parameter;
import org.omg.IOP.ServiceContext;
import org.omg.Messaging.SYNC_WITH_TARGET;
import org.omg.Messaging.SYNC_WITH_TRANSPORT;
import org.omg.PortableInterceptor.InvalidSlot;
import org.omg.PortableInterceptor.ServerRequestInfo;

/** A request at receive_request_service_contexts, the only server point run; attributes not valid there raise BAD_INV_ORDER. */
public class ServerRequestInfoImpl extends LocalObject implements ServerRequestInfo {
    /**
     * Used only to check whether a policy type has a registered factory.
     */
    private final InterceptorManager manager;
    private final ServerRequestImpl request;
    /**
     * Indexed by slot id; an entry stays null until set_slot stores a value.
     */
    private final Any[] slots;
    /**
     * Kept in insertion order, with at most one entry per context id.
     */
    private final List<ServiceContext> replyContexts = new ArrayList<>();

    ServerRequestInfoImpl(InterceptorManager manager, ServerRequestImpl request, int slotCount) {
        this.manager = manager;
        this.request = request;
        this.slots = new Any[slotCount];
    }

    private static BAD_INV_ORDER notAvailable(String what) {
        // Minor code 14 under the OMG vendor id, with COMPLETED_NO.
        return new BAD_INV_ORDER(what + " is not available in receive_request_service_contexts", OMGVMCID.value | 14, CompletionStatus.COMPLETED_NO);
    }

    public int request_id() {
        return this.request.getRequestId();
    }

    public String operation() {
        return this.request.getOperationName();
    }

    public boolean response_expected() {
        return !this.request.isOneWay();
    }

    public short sync_scope() {
        // A one-way request reports SYNC_WITH_TRANSPORT; any other reports SYNC_WITH_TARGET.
        return this.request.isOneWay() ? SYNC_WITH_TRANSPORT.value : SYNC_WITH_TARGET.value;
    }

    public ServiceContext get_request_service_context(int id) {
        com.ibm.CORBA.iiop.ServiceContext sc = this.request.getServiceContext(id);
        // A context id the request did not carry raises BAD_PARAM with minor 26.
        if (sc == null)
            throw new BAD_PARAM("no request service context " + id, OMGVMCID.value | 26, CompletionStatus.COMPLETED_NO);
        // A new OMG value with the same id, holding whatever array getContextData returns.
        return new ServiceContext(id, sc.getContextData());
    }

    public void add_reply_service_context(ServiceContext sc, boolean replace) {
        // Linear search by context id. Adding id 5 twice with replace false throws minor 15. With
        // replace true, the second entry overwrites the first in its old position.
        for (int i = 0; i < this.replyContexts.size(); i++)
            if (this.replyContexts.get(i).context_id == sc.context_id) {
                if (!replace)
                    throw new BAD_INV_ORDER("reply service context " + sc.context_id + " already added", OMGVMCID.value | 15, CompletionStatus.COMPLETED_NO);
                this.replyContexts.set(i, sc);
                return;
            }
        this.replyContexts.add(sc);
    }

    /** The reply service contexts the interceptors added go into the reply; the ORB's own keep their place. */
    public void addReplyContextsTo(ReplyMessage reply) {
        for (ServiceContext sc : this.replyContexts)
            reply.setServiceContext(new com.ibm.rmi.ServiceContext(sc.context_id, sc.context_data), false);
    }

    public Any get_slot(int id) throws InvalidSlot {
        // Valid ids are 0 to length-1; a negative id or one allocated after this object was built
        // throws InvalidSlot.
        if (id < 0 || id >= this.slots.length)
            throw new InvalidSlot("slot " + id);
        // An unset slot yields a fresh empty Any from the request's ORB. It is not stored, so each
        // such call makes a new one.
        return this.slots[id] != null ? this.slots[id] : this.request.orb().create_any();
    }

    public void set_slot(int id, Any data) throws InvalidSlot {
        if (id < 0 || id >= this.slots.length)
            throw new InvalidSlot("slot " + id);
        // A null value is accepted, and get_slot then returns an empty Any again.
        this.slots[id] = data;
    }

    /** Objects served by this ORB carry no server policies: nil for a type the ORB knows, INV_POLICY otherwise. */
    public Policy get_server_policy(int type) {
        // INV_POLICY carries minor 2; a known type returns nil.
        if (!this.manager.isPolicyTypeKnown(type))
            throw new INV_POLICY("unknown policy type " + type, OMGVMCID.value | 2, CompletionStatus.COMPLETED_NO);
        return null;
    }

    public Parameter[] arguments() {
        // This and each attribute below is unavailable at this point and always throws.
        throw notAvailable("arguments");
    }

    public TypeCode[] exceptions() {
        throw notAvailable("exceptions");
    }

    public String[] contexts() {
        throw notAvailable("contexts");
    }

    public String[] operation_context() {
        throw notAvailable("operation_context");
    }

    public Any result() {
        throw notAvailable("result");
    }

    public short reply_status() {
        throw notAvailable("reply_status");
    }

    public org.omg.CORBA.Object forward_reference() {
        throw notAvailable("forward_reference");
    }

    public ServiceContext get_reply_service_context(int id) {
        throw notAvailable("get_reply_service_context");
    }

    public Any sending_exception() {
        throw notAvailable("sending_exception");
    }

    public byte[] object_id() {
        throw notAvailable("object_id");
    }

    public byte[] adapter_id() {
        throw notAvailable("adapter_id");
    }

    public String server_id() {
        throw notAvailable("server_id");
    }

    public String orb_id() {
        throw notAvailable("orb_id");
    }

    public String[] adapter_name() {
        throw notAvailable("adapter_name");
    }

    public String target_most_derived_interface() {
        throw notAvailable("target_most_derived_interface");
    }

    public boolean target_is_a(String id) {
        throw notAvailable("target_is_a");
    }
}
