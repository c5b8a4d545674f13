package com.ibm.rmi.util;

import java.util.HashMap;

/**
 * Maps strings written to or read from a stream to their stream positions, for
 * indirection. Every position put is kept, so one key may stand at several.
 */
public class CacheTable {
    private final HashMap keys = new HashMap();
    private final HashMap vals = new HashMap();
    private final boolean identity;

    public CacheTable(boolean identity) {
        this.identity = identity;
    }

    public void put(String key, int val) {
        this.keys.put(key, Integer.valueOf(val));
        this.vals.put(Integer.valueOf(val), key);
    }

    public boolean containsKey(String key) {
        return this.keys.containsKey(key);
    }

    public int getVal(String key) {
        return ((Integer)this.keys.get(key)).intValue();
    }

    public boolean containsVal(int val) {
        return this.vals.containsKey(Integer.valueOf(val));
    }

    public boolean containsOrderedVal(int val) {
        return containsVal(val);
    }

    public Object getKey(int val) {
        return this.vals.get(Integer.valueOf(val));
    }
}
