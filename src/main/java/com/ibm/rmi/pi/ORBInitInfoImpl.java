/*
 * Adapts the ORB to the ORBInitInfo view that initializers use. The arguments and ORB id given at
 * construction are returned unchanged. Initial-reference calls go to the ORB, and its InvalidName
 * is turned into the PortableInterceptor InvalidName with the same id. Each registration is
 * forwarded to the ORB's InterceptorManager, which rejects duplicate names and repeated policy
 * types.
 */
package com.ibm.rmi.pi;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.IOP.CodecFactory;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName;
import org.omg.PortableInterceptor.PolicyFactory;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/** The ORB as ORBInitializers see it while it starts: what they register goes to its InterceptorManager. */
public class ORBInitInfoImpl extends LocalObject implements ORBInitInfo {
    /**
     * The ORB whose references and InterceptorManager all calls go to.
     */
    private final com.ibm.CORBA.iiop.ORB orb;
    private final String[] args;
    private final String orbId;

    public ORBInitInfoImpl(com.ibm.CORBA.iiop.ORB orb, String[] args, String orbId) {
        this.orb = orb;
        this.args = args;
        this.orbId = orbId;
    }

    public String[] arguments() {
        // The array passed to the constructor itself, not a copy.
        return this.args;
    }

    public String orb_id() {
        return this.orbId;
    }

    public CodecFactory codec_factory() {
        try {
            // The lookup is repeated on each call rather than cached here.
            return (CodecFactory)this.orb.resolve_initial_references("CodecFactory");
        } catch (org.omg.CORBA.ORBPackage.InvalidName e) {
            // When the ORB has no such reference, the checked error becomes NO_IMPLEMENT with
            // minor 0.
            throw new NO_IMPLEMENT("this ORB has no CodecFactory", 0, CompletionStatus.COMPLETED_NO);
        }
    }

    public void register_initial_reference(String id, org.omg.CORBA.Object obj) throws InvalidName {
        try {
            this.orb.register_initial_reference(id, obj);
        } catch (org.omg.CORBA.ORBPackage.InvalidName e) {
            throw new InvalidName(id);
        }
    }

    public org.omg.CORBA.Object resolve_initial_references(String id) throws InvalidName {
        try {
            return this.orb.resolve_initial_references(id);
        } catch (org.omg.CORBA.ORBPackage.InvalidName e) {
            throw new InvalidName(id);
        }
    }

    public void add_client_request_interceptor(ClientRequestInterceptor interceptor) throws DuplicateName {
        // DuplicateName comes from the manager's name check against earlier client interceptors.
        this.orb.getInterceptorManager().addClientInterceptor(interceptor);
    }

    public void add_server_request_interceptor(ServerRequestInterceptor interceptor) throws DuplicateName {
        this.orb.getInterceptorManager().addServerInterceptor(interceptor);
    }

    public void add_ior_interceptor(IORInterceptor interceptor) throws DuplicateName {
        this.orb.getInterceptorManager().addIORInterceptor(interceptor);
    }

    public int allocate_slot_id() {
        // Ids are counted from 0 across all initializers of this ORB.
        return this.orb.getInterceptorManager().allocateSlotId();
    }

    public void register_policy_factory(int type, PolicyFactory factory) {
        // A second factory for the same type raises BAD_INV_ORDER from the manager.
        this.orb.getInterceptorManager().registerPolicyFactory(type, factory);
    }
}
