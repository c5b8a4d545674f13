package com.ibm.rmi.util;

import java.util.Hashtable;

import org.omg.CORBA.NO_IMPLEMENT;

public class RepositoryId {
    public static final String kClassDescValueRepID = "RMI:javax.rmi.CORBA.ClassDesc:2BABDA04587ADCCC:CFBF02CF5294176B";
    public static final Cache cache = new Cache();

    private final String id;

    RepositoryId(String id) {
        this.id = id;
    }

    public static class Cache {
        private final Hashtable ids = new Hashtable();

        public synchronized RepositoryId getId(String id) {
            RepositoryId result = (RepositoryId)this.ids.get(id);
            if (result == null) {
                result = new RepositoryId(id);
                this.ids.put(id, result);
            }
            return result;
        }
    }

    public static String createForAnyType(Class type) {
        throw new NO_IMPLEMENT("createForAnyType");
    }

    public static boolean isChunkedEncoding(int valueTag) {
        return (valueTag & 8) != 0;
    }

    public static boolean isCodeBasePresent(int valueTag) {
        return (valueTag & 1) != 0;
    }

    public static int getTypeInfo(int valueTag) {
        return valueTag & 6;
    }

    public Class getClassFromType(String codebase, ClassLoader loader) throws ClassNotFoundException {
        throw new NO_IMPLEMENT("getClassFromType");
    }

    public Class getClassFromType(Class expectedType, String codebase, ClassLoader loader) throws ClassNotFoundException {
        throw new NO_IMPLEMENT("getClassFromType");
    }

    public boolean isIDLType() {
        return this.id.startsWith("IDL:");
    }
}
