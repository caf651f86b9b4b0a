package com.solberix.common.api.provider;

/**
 * Host stand-in: the BI platform's ProviderFactory, with only the members the plug-in calls.
 */
public enum ProviderFactory {
    INSTANCE;

    private final InternationalProvider internationalProvider = new InternationalProvider();

    public InternationalProvider getInternationalProvider() {
        return internationalProvider;
    }
}
