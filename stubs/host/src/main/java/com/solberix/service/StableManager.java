package com.solberix.service;

import host.NeutralStandIn;

/**
 * Host stand-in: the BI platform's StableManager, with only the members the plug-in calls.
 */
public class StableManager {
    private static final Context CONTEXT = new Context();

    public static Context getContext() {
        return CONTEXT;
    }

    /**
     * The host's service registry. The BI engine's services are not rebuilt: an interface is
     * answered by a neutral stand-in (see host.NeutralStandIn), and a class type has no bean
     * (null).
     */
    public static final class Context {
        public <T> T getBean(Class<T> type) {
            return NeutralStandIn.of(type);
        }

        public <T> T getServiceBean(Class<T> type) {
            return getBean(type);
        }
    }
}
