package com.ibm.rmi.util;

/** A mutual exclusion lock that is not tied to a block, so it can be released and taken again while waiting on a Condition. */
public class Lock {
    private boolean locked;

    public synchronized void lock() {
        boolean interrupted = false;
        // Not reentrant: a thread that calls lock() while holding the lock waits forever.
        while (this.locked) {
            try {
                wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        this.locked = true;
        // Interrupts are held back until the lock is taken, so lock() never gives up.
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public synchronized void unlock() {
        // The owner is not checked, so any thread can release the lock. All waiters wake, and
        // those that lose the race wait again.
        this.locked = false;
        notifyAll();
    }
}
