/*
 * Holds the outcome of one outgoing call. complete stores the reply stream and exception stores
 * the failure, and each then wakes every thread blocked in wait on the shared condition. After
 * waking, a waiter checks getStream and getException; each stays null until its setter has run.
 */
package com.ibm.rmi.iiop;

import com.ibm.rmi.util.Lock;

import org.omg.CORBA.SystemException;

/** An outgoing call waiting for its reply: the reply stream or the exception that ended the wait. */
public class OutCallDesc {
    private IIOPInputStream stream;
    private SystemException exception;
    private boolean received;
    private final com.ibm.rmi.util.Condition done = new com.ibm.rmi.util.Condition();

    public boolean alreadyReceived() {
        return this.received;
    }

    public void setReceived(boolean received) {
        this.received = received;
    }

    public void complete(IIOPInputStream stream) {
        this.stream = stream;
        this.done.signalAll();
    }

    public void exception(SystemException exception) {
        this.exception = exception;
        this.done.signalAll();
    }

    public IIOPInputStream getStream() {
        return this.stream;
    }

    public SystemException getException() {
        return this.exception;
    }

    public void wait(Lock lock) {
        this.done.wait(lock);
    }

    /**
     * The timed form can throw InterruptedException, which the untimed form does not declare.
     */
    public void wait(Lock lock, int timeout) throws InterruptedException {
        this.done.wait(lock, timeout);
    }
}
