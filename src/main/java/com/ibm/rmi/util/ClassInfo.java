/*
 * One loaded stub class, recorded with the attributes it was found under. Nodes are chained
 * through next into a singly linked list. A lookup walks that list with matches and takes
 * getActualClass from the first node that agrees.
 */
package com.ibm.rmi.util;

import java.util.Objects;

/** A node in a list of stub classes found for one interface, keyed by codebase, repository id and class loader. */
public class ClassInfo {
    private final Class actualClass;
    private final Object extra;
    private final String codebase;
    private final String repId;
    private final ClassLoader loader;
    private ClassInfo next;

    public ClassInfo(Class actualClass, Object extra, String codebase, String repId, ClassLoader loader) {
        this.actualClass = actualClass;
        this.extra = extra;
        this.codebase = codebase;
        this.repId = repId;
        this.loader = loader;
    }

    public boolean matches(Object extra, String codebase, String repId, ClassLoader loader) {
        // Extra, codebase and repository id compare with equals, and null matches null. The loader
        // must be the very same instance.
        return Objects.equals(this.extra, extra) && Objects.equals(this.codebase, codebase) && Objects.equals(this.repId, repId) && this.loader == loader;
    }

    public ClassInfo next() {
        return this.next;
    }

    public void next(ClassInfo next) {
        // Linking is left to the caller, and nothing stops a cycle.
        this.next = next;
    }

    public Class getActualClass() {
        return this.actualClass;
    }
}
