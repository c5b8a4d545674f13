/*
 * Client stub whose three operations go through call, which writes the repository id as the only
 * argument, invokes the request and decodes the reply according to the operation name. call loops
 * so that a forwarded request is built again against the new target, and it turns a user exception
 * into UNKNOWN; only implementation changes the decoded value, mapping an empty string to null.
 */
package com.ibm.org.omg.SendingContext;

import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

/** Client stub of a peer's CodeBase. */
public class _CodeBaseStub extends ObjectImpl implements CodeBase {
    /**
     * Lists CodeBase and its base RunTime; _ids returns a copy so callers cannot change the shared
     * array.
     */
    private static final String[] ids = { CodeBaseHelper.id(), "IDL:omg.org/SendingContext/RunTime:1.0" };

    public String[] _ids() {
        return ids.clone();
    }

    public String implementation(String repositoryId) {
        String url = (String)this.call("implementation", repositoryId);
        return url.length() == 0 ? null : url; // the servant sends "" for no code base
    }

    public FullValueDescription meta(String repositoryId) {
        return (FullValueDescription)this.call("meta", repositoryId);
    }

    public String[] bases(String repositoryId) {
        return (String[])this.call("bases", repositoryId);
    }

    /**
     * Each pass builds a fresh request; only RemarshalException makes the loop repeat, and any
     * other exception leaves it.
     */
    private Object call(String operation, String repositoryId) {
        while (true) {
            InputStream in = null;
            try {
                OutputStream out = this._request(operation, true);
                out.write_string(repositoryId);
                in = this._invoke(out);
                // A meta reply is a FullValueDescription, a bases reply is a sequence of ids, and
                // an implementation reply is a single string.
                return operation.equals("meta") ? FullValueDescription.read(in) : operation.equals("bases") ? (Object)FullValueDescription.readIds(in) : in.read_string();
            } catch (ApplicationException e) {
                // The user exception's repository id becomes the UNKNOWN message.
                throw new UNKNOWN(e.getId(), 1229127326, CompletionStatus.COMPLETED_MAYBE);
            } catch (RemarshalException e) {
                // forwarded: call the new reference
            } finally {
                // Runs on every exit, including after the return value is decoded; in stays null
                // when _request or _invoke threw.
                this._releaseReply(in);
            }
        }
    }
}
