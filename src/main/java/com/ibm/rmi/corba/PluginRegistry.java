package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.Plugin;

import java.util.ArrayList;
import java.util.List;

/** The ORB's loaded plugins in load order; a plugin is found by the name of its class or of any type it extends. */
public class PluginRegistry {
    private final List<Plugin> plugins = new ArrayList<>();

    public synchronized void add(Plugin plugin) {
        // Order of adding is lookup order: getPlugin returns the earliest match.
        this.plugins.add(plugin);
    }

    /** All plugins, or with a name only those that are of the named class or interface. */
    public synchronized Plugin[] getPlugins(String name) {
        List<Plugin> found = new ArrayList<>();
        for (Plugin p : this.plugins)
            if (name == null || isA(p.getClass(), name))
                found.add(p);
        // A fresh array each call, so callers can keep it while plugins are added.
        return found.toArray(new Plugin[0]);
    }

    /** The first plugin loaded that is of the named class or interface, or null. */
    public Plugin getPlugin(String name) {
        // Not synchronized itself; it reads the copy that getPlugins takes under the lock.
        Plugin[] found = getPlugins(name);
        return found.length == 0 ? null : found[0];
    }

    /**
     * Matches Class.getName, so a nested class needs its '$' form. A superinterface shared by
     * several types may be visited more than once.
     */
    private static boolean isA(Class<?> c, String name) {
        if (c == null)
            return false;
        if (c.getName().equals(name) || isA(c.getSuperclass(), name))
            return true;
        for (Class<?> i : c.getInterfaces())
            if (isA(i, name))
                return true;
        return false;
    }
}
