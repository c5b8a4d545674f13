package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ThreadPool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs each incoming request on a pooled daemon thread, off the connection's reader. */
public class ThreadPoolImpl implements ThreadPool {
    /**
     * A cached pool reuses idle threads and otherwise starts new ones, with no upper bound. Daemon
     * threads do not keep the JVM alive.
     */
    private final ExecutorService workers = Executors.newCachedThreadPool(runnable -> {
        Thread worker = new Thread(runnable, "ORB worker");
        worker.setDaemon(true);
        return worker;
    });

    public void startWorkerThread(WorkUnitImpl workUnit) {
        this.workers.execute(workUnit);
    }
}
