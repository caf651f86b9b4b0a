package com.fr.platform.scaffold;

/**
 * Host stand-in: the BI platform's PlatformScaffold, with only the members the plug-in calls.
 */
public class PlatformScaffold {

    private static final UserRemindServiceProvider USER_REMIND_SERVICE_PROVIDER = new UserRemindServiceProvider();

    private static final AuthorityConfigProvider AUTHORITY_CONFIG_PROVIDER = new AuthorityConfigProvider();

    public static AuthorityConfigProvider getAuthorityConfigProvider() {
        return AUTHORITY_CONFIG_PROVIDER;
    }

    public static UserRemindServiceProvider getUserRemindServiceProvider() {
        return USER_REMIND_SERVICE_PROVIDER;
    }
}
