package com.fr.regist;

import com.fr.license.exception.RegistEditionException;

/**
 * Host stand-in: the BI platform's FunctionPoint, with only the members the plug-in calls.
 */
public interface FunctionPoint {

    int getMarker();

    String getLocaleKey();

    /**
     * Whether the platform's licence includes this function.
     */
    boolean isSupport();

    /**
     * Throws when the platform's licence does not include this function.
     */
    void checkSupport() throws RegistEditionException;
}
