package com.ibm.rmi.corba;

import java.util.Set;

/** The wire names of the CORBA::Object operations that the ORB answers itself instead of the servant. */
public class SpecialMethod {
    // _not_existent and _get_interface_def are the names older ORBs send for _non_existent and _interface.
    private static final Set<String> NAMES = Set.of("_is_a", "_non_existent", "_not_existent", "_interface", "_get_interface_def");

    public static boolean isSpecialMethod(String name) {
        // Exact, case-sensitive match. A null name throws NullPointerException, as sets from
        // Set.of do.
        return NAMES.contains(name);
    }
}
