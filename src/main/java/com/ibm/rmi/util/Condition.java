package com.ibm.rmi.util;

/** A condition that releases the given Lock while waiting and takes it again before returning. */
public class Condition {
    public void wait(Lock lock) {
        try {
            // A timeout of 0 waits until signalled. This form throws nothing, so an interrupt is
            // restored as the thread's flag.
            wait(lock, 0);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void wait(Lock lock, int timeout) throws InterruptedException {
        try {
            // The monitor is taken before unlocking, so a signal sent right after the unlock
            // cannot be missed.
            synchronized (this) {
                lock.unlock();
                wait(timeout);
            }
        } finally {
            // The lock is taken again even on interrupt, so callers always hold it on return.
            lock.lock();
        }
    }

    public synchronized void signal() {
        notify();
    }

    public synchronized void signalAll() {
        notifyAll();
    }
}
