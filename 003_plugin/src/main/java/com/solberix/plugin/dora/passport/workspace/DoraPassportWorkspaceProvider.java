package com.solberix.plugin.dora.passport.workspace;

/**
 * The passport (SSO) workspace a request belongs to: where its sign-in server is and under which
 * application name this platform is registered there.
 */
public interface DoraPassportWorkspaceProvider {

    /**
     * Base URL of the SSO server, without a trailing slash; "/login/signin" and
     * "/login/token/logout" are appended to it.
     */
    String getSsoUrl();

    /**
     * Application name passed as the "app" parameter to the SSO server.
     */
    String getCasAppName();
}
