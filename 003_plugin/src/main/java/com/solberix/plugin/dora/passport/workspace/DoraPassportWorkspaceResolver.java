package com.solberix.plugin.dora.passport.workspace;

import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for the external passport module's workspace lookup. The passport sign-in server and
 * its workspace registry are not part of this program, so every request resolves to an
 * unconfigured workspace with an empty SSO URL and application name. The passport filter and
 * logout event are only installed when the passport module is present (see
 * DoraPassportExtensionSupport), so this answer is not reached in a plain installation.
 */
public final class DoraPassportWorkspaceResolver {

    private static final DoraPassportWorkspaceProvider UNCONFIGURED = new DoraPassportWorkspaceProvider() {
        @Override
        public String getSsoUrl() {
            return "";
        }

        @Override
        public String getCasAppName() {
            return "";
        }
    };

    private DoraPassportWorkspaceResolver() {
    }

    public static DoraPassportWorkspaceProvider resolve(HttpServletRequest request) {
        return UNCONFIGURED;
    }
}
