package com.fr.license.function;

import com.fr.license.exception.RegistEditionException;
import com.fr.regist.FunctionPoint;

/**
 * Host stand-in: the BI platform's BaseFunctionPoint, with only the members the plug-in calls.
 */
public class BaseFunctionPoint implements FunctionPoint {

    private final int marker;

    private final String localeKey;

    public BaseFunctionPoint(int marker, String localeKey) {
        this.marker = marker;
        this.localeKey = localeKey;
    }

    @Override
    public int getMarker() {
        return marker;
    }

    @Override
    public String getLocaleKey() {
        return localeKey;
    }

    /**
     * No licence is registered with this stand-in, so no function point is supported.
     */
    @Override
    public boolean isSupport() {
        return false;
    }

    @Override
    public void checkSupport() throws RegistEditionException {
        throw new RegistEditionException("function point " + marker + " (" + localeKey + ") is not licensed");
    }
}
