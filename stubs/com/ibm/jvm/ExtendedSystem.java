/*
 * Stand-in for the JVM vendor's com.ibm.jvm.ExtendedSystem, which is not on a
 * standard JDK. Only the two array helpers the ORB calls are here, doing the
 * array work with java.lang.reflect.Array.
 */
package com.ibm.jvm;

import java.lang.reflect.Array;

public class ExtendedSystem {
    /** A new array of the component type and length; the third argument (the caller) is not used. */
    public static Object newArray(Class componentType, int length, Object caller) {
        return Array.newInstance(componentType, length);
    }

    /** A new array of newLength holding count elements of array copied from index from. */
    public static Object resizeArray(int newLength, Object array, int from, int count) {
        Object result = Array.newInstance(array.getClass().getComponentType(), newLength);
        System.arraycopy(array, from, result, 0, count);
        return result;
    }
}
