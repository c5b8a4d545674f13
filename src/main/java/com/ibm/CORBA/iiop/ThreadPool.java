/*
 * Pool that is asked to start a worker thread for a given work unit.
 */
package com.ibm.CORBA.iiop;

import com.ibm.rmi.iiop.WorkUnitImpl;

public interface ThreadPool {
    void startWorkerThread(WorkUnitImpl workUnit);
}
