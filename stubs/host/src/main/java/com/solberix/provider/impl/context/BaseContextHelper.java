package com.solberix.provider.impl.context;

import host.NeutralStandIn;

/**
 * Host stand-in: the BI platform's BaseContextHelper, with only the members the plug-in calls.
 */
public class BaseContextHelper {

    /**
     * The engine's service of the given interface, a neutral stand-in (the BI engine is not
     * rebuilt).
     */
    public static <T> T getServiceBean(Class<T> type) {
        return NeutralStandIn.of(type);
    }
}
