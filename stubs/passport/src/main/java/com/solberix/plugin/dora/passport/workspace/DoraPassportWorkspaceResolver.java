package com.solberix.plugin.dora.passport.workspace;

import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for the outside passport module's workspace lookup (a sign-in service's part, so a plain
 * stand-in): every request belongs to the one workspace of this machine, whose sign-in server is
 * the setting passport.sso.url (system property; servers.StandIns points it at
 * servers.PassportServer), registered there under the application name "dora".
 */
public final class DoraPassportWorkspaceResolver {

    private static final String APP_NAME = "dora";

    private DoraPassportWorkspaceResolver() {
    }

    public static DoraPassportWorkspaceProvider resolve(HttpServletRequest request) {
        String ssoUrl = System.getProperty("passport.sso.url", "").replaceAll("/+$", "");
        return new DoraPassportWorkspaceProvider() {
            @Override
            public String getSsoUrl() {
                return ssoUrl;
            }

            @Override
            public String getCasAppName() {
                return APP_NAME;
            }
        };
    }
}
