/*
 * Collects what ORB initializers register and serves it while the ORB runs. The add methods,
 * allocateSlotId and registerPolicyFactory are reached through ORBInitInfoImpl. createPolicy,
 * isPolicyTypeKnown, createServerInfo and iterateReceiveContext read that state back later. The
 * slot counter and the policy-factory map are guarded by this object's monitor. The current slot
 * count sets the size of each ServerRequestInfoImpl's slot array. The interceptor lists keep
 * registration order, and that order is the call order for every request.
 */
package com.ibm.rmi.pi;

import com.ibm.rmi.iiop.RequestMessage;
import com.ibm.rmi.iiop.ServerRequestImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_POLICY;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OMGVMCID;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyError;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.Interceptor;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableInterceptor.PolicyFactory;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/** The portable interceptors and policy factories that ORBInitializers registered, and the PICurrent slot count. */
public class InterceptorManager {
    /**
     * Client interceptors in registration order; getInterceptors lists them first.
     */
    private final List<ClientRequestInterceptor> clientInterceptors = new ArrayList<>();
    /**
     * Server interceptors in registration order; iterateReceiveContext calls them in this order.
     */
    private final List<ServerRequestInterceptor> serverInterceptors = new ArrayList<>();
    private final List<IORInterceptor> iorInterceptors = new ArrayList<>();
    /**
     * At most one factory per policy type, because registerPolicyFactory rejects a second one.
     */
    private final Map<Integer, PolicyFactory> policyFactories = new HashMap<>();
    /**
     * The next slot id to hand out, which is also the number of slots each request carries.
     */
    private int slotCount = 0;

    public boolean haveServerInterceptors() {
        return !this.serverInterceptors.isEmpty();
    }

    /** True when no request interceptor would see a collocated call, so it may bypass them. */
    public boolean noLocalInterceptors() {
        // IOR interceptors are not counted because they never see a request.
        return this.clientInterceptors.isEmpty() && this.serverInterceptors.isEmpty();
    }

    public Interceptor[] getInterceptors() {
        // A new array is built on each call, in the order client, server, IOR.
        List<Interceptor> all = new ArrayList<>(this.clientInterceptors);
        all.addAll(this.serverInterceptors);
        all.addAll(this.iorInterceptors);
        return all.toArray(new Interceptor[0]);
    }

    void addClientInterceptor(ClientRequestInterceptor interceptor) throws DuplicateName {
        add(this.clientInterceptors, interceptor);
    }

    void addServerInterceptor(ServerRequestInterceptor interceptor) throws DuplicateName {
        add(this.serverInterceptors, interceptor);
    }

    void addIORInterceptor(IORInterceptor interceptor) throws DuplicateName {
        add(this.iorInterceptors, interceptor);
    }

    /** Interceptors of one kind need distinct names, except anonymous ones (empty name). */
    private static <T extends Interceptor> void add(List<T> list, T interceptor) throws DuplicateName {
        String name = interceptor.name();
        // A blank name skips the check, so any number of anonymous interceptors may coexist. A
        // second "tx" in the same list throws DuplicateName. The search covers one list only, so a
        // client and a server interceptor may share a name.
        if (!name.isEmpty())
            for (T other : list)
                if (name.equals(other.name()))
                    throw new DuplicateName(name);
        list.add(interceptor);
    }

    synchronized int allocateSlotId() {
        // Post-increment returns the old count: the first call gives 0 and the second gives 1, so
        // ids run from 0 to slotCount-1.
        return this.slotCount++;
    }

    synchronized int slotCount() {
        return this.slotCount;
    }

    synchronized void registerPolicyFactory(int type, PolicyFactory factory) {
        // The first factory stays; a repeat raises BAD_INV_ORDER with minor 16 under the OMG
        // vendor id.
        if (this.policyFactories.containsKey(type))
            throw new BAD_INV_ORDER("policy factory for type " + type + " already registered", OMGVMCID.value | 16, CompletionStatus.COMPLETED_NO);
        this.policyFactories.put(type, factory);
    }

    synchronized boolean isPolicyTypeKnown(int type) {
        return this.policyFactories.containsKey(type);
    }

    /** ORB.create_policy: the factory registered for the type builds the policy. */
    public Policy createPolicy(int type, Any value) throws PolicyError {
        PolicyFactory factory;
        // Only the lookup holds the monitor, so create_policy runs in the factory without the
        // manager locked.
        synchronized (this) {
            factory = this.policyFactories.get(type);
        }
        // An unregistered type becomes PolicyError with the BAD_POLICY reason.
        if (factory == null)
            throw new PolicyError("no policy factory for type " + type, BAD_POLICY.value);
        return factory.create_policy(type, value);
    }

    public ServerRequestInfoImpl createServerInfo(ServerRequestImpl request, RequestMessage message, Object connectionData, boolean local) {
        // The slot array is sized by the count at this moment, so ids allocated later are out of
        // range for this request.
        return new ServerRequestInfoImpl(this, request, slotCount());
    }

    /** The receive_request_service_contexts point: an exception ends it and goes back to the client as the reply. */
    public void iterateReceiveContext(ServerRequestInfoImpl info) throws ForwardRequest {
        // An exception from one interceptor leaves the loop, so the interceptors registered after
        // it are not called.
        for (ServerRequestInterceptor interceptor : this.serverInterceptors)
            interceptor.receive_request_service_contexts(info);
    }
}
