package com.ibm.rmi.util;

/**
 * Rules that depend on the partner ORB's version. A major of 0 means no version
 * is known yet; ORB11 marks a partner that sent a version context of 0, an old
 * ORB that uses the old serialVersionUID rules, sends no wchar code set and
 * counts nesting depths the old way.
 */
public class PartnerVersionUtil {
    private static final short ORB11 = 1;

    public static short getORB11() {
        return ORB11;
    }

    public static boolean noMajorVersion(short major) {
        return major == 0;
    }

    public static boolean noMinorVersion(short minor) {
        return minor == 0;
    }

    private static boolean isORB11(short major, short minor) {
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
