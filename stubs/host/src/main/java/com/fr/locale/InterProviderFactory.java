package com.fr.locale;

/**
 * Host stand-in: the BI platform's InterProviderFactory, with only the members the plug-in calls.
 */
public class InterProviderFactory {

    private static final InterProvider PROVIDER = new InterProvider();

    public static InterProvider getProvider() {
        return PROVIDER;
    }
}
