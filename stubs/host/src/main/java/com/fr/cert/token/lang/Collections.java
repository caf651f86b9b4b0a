package com.fr.cert.token.lang;

/**
 * Host stand-in: the BI platform's Collections, with only the members the plug-in calls.
 */
public class Collections {

    public static boolean isEmpty(java.util.Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
