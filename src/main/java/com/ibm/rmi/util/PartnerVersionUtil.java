package com.ibm.rmi.util;

/** Rules by partner ORB version: major 0 is none known yet; ORB11 (1.0) is an old ORB with the old SUID, wchar and nesting rules. */
public class PartnerVersionUtil {
    private static final short ORB11 = 1;

    public static short getORB11() {
        return ORB11;
    }

    public static boolean noMajorVersion(short major) {
        return major == 0;
    }

    public static boolean noMinorVersion(short minor) {
        // Minor 0 is also the minor part of 1.0.
        return minor == 0;
    }

    private static boolean isORB11(short major, short minor) {
        // Only exactly 1.0 matches; 1.1 and later follow the newer rules.
        return major == ORB11 && minor == 0;
    }

    public static boolean useOldSUID(short major, short minor) {
        return isORB11(major, minor);
    }

    public static boolean noWCharCodeset(short major, short minor) {
        return isORB11(major, minor);
    }

    public static boolean useOldNestingDepths(short major, short minor) {
        return isORB11(major, minor);
    }
}
