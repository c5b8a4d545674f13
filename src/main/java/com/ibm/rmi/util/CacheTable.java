package com.ibm.rmi.util;

import java.util.HashMap;

/** The strings of a stream by stream position, for indirection; one string may stand at several positions. */
public class CacheTable {
    /**
     * Maps a position to a string; the last put for a position wins.
     */
    private final HashMap vals = new HashMap();

    // positions are the keys, so there is no identity mode to choose
    public CacheTable(boolean identity) {
    }

    public void put(String key, int val) {
        // Keyed by position, so one string written at two positions makes two entries.
        this.vals.put(Integer.valueOf(val), key);
    }

    public boolean containsVal(int val) {
        return this.vals.containsKey(Integer.valueOf(val));
    }

    public boolean containsOrderedVal(int val) {
        // Positions carry no separate ordering, so this is the same check as containsVal.
        return containsVal(val);
    }

    public Object getKey(int val) {
        return this.vals.get(Integer.valueOf(val));
    }
}
