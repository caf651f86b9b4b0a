package com.fr.platform.scaffold;

/**
 * Host stand-in: the BI platform's PlatformScaffold, with only the members the plug-in calls.
 */
public class PlatformScaffold {

    private static final UserRemindServiceProvider USER_REMIND_SERVICE_PROVIDER = new UserRemindServiceProvider();

    public static UserRemindServiceProvider getUserRemindServiceProvider() {
        return USER_REMIND_SERVICE_PROVIDER;
    }
}
