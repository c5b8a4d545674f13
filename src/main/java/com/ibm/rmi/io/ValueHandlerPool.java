/*
 * Keeps returned ValueHandlerImpl instances on one shared stack; getValueHandler pops one under
 * the stack's lock, or builds a new one when the stack is empty.
 */
package com.ibm.rmi.io;

import java.util.Stack;

/** Keeps value handlers for reuse by the streams. */
public class ValueHandlerPool {
    private static final Stack pool = new Stack();

    public static ValueHandlerImpl getValueHandler() {
        synchronized (pool) {
            if (!pool.isEmpty()) {
                return (ValueHandlerImpl)pool.pop();
            }
        }
        return new ValueHandlerImpl();
    }

    public static void returnValueHandler(ValueHandlerImpl handler) {
        synchronized (pool) {
            pool.push(handler);
        }
    }
}
