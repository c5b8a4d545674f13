package com.ibm.rmi.iiop;

import com.ibm.rmi.RequestHandler;

/** One incoming request or locate request, run on a pool thread through Connection.doWork. */
public class WorkUnitImpl implements Runnable {
    private final RequestHandler handler;
    private final Connection connection;
    private final IIOPInputStream stream;

    public WorkUnitImpl(RequestHandler handler, Connection connection, IIOPInputStream stream) {
        this.handler = handler;
        this.connection = connection;
        this.stream = stream;
    }

    public void run() {
        // Touches the time stamp before the work starts, so it changes even if doWork throws.
        this.connection.updateTimeStamp();
        this.connection.doWork(this.handler, this.stream);
    }
}
