package com.fr.platform.scaffold.configuration;

/**
 * Host stand-in: the BI platform's PlatformScaffoldConfiguration, with only the members the plug-in calls.
 */
public class PlatformScaffoldConfiguration {

    private static final ControllerFactoryProvider CONTROLLER_FACTORY_PROVIDER = new ControllerFactoryProvider();

    public static ControllerFactoryProvider getControllerFactoryProvider() {
        return CONTROLLER_FACTORY_PROVIDER;
    }
}
