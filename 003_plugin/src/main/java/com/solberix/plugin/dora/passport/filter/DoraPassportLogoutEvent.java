/*
 * Builds the URL that a platform logout should go to: the SSO token-logout endpoint for the
 * request's workspace. The referrer is the platform login URL derived from the current request,
 * URI-component-encoded, so that after SSO logout the user can come back to sign in again.
 */
package com.solberix.plugin.dora.passport.filter;

import com.solberix.plugin.dora.passport.support.DoraPassportRequestUrlSupport;
import com.solberix.plugin.dora.passport.workspace.DoraPassportWorkspaceProvider;
import com.solberix.plugin.dora.passport.workspace.DoraPassportWorkspaceResolver;
import com.fr.decision.fun.impl.AbstractLogInOutEventProvider;
import com.fr.decision.webservice.login.LogInOutResultInfo;
import com.fr.stable.CodeUtils;
import com.fr.web.utils.WebUtils;

public class DoraPassportLogoutEvent extends AbstractLogInOutEventProvider {
    public String logoutAction(LogInOutResultInfo result) {
        DoraPassportWorkspaceProvider workspaceProvider = DoraPassportWorkspaceResolver.resolve(result.getRequest());
        // The request's own URL passes through getPlatformLoginUrl before being encoded, so the
        // referrer sent to SSO is the result of that call rather than the raw URL.
        String originalURL = DoraPassportRequestUrlSupport.getPlatformLoginUrl(WebUtils.getOriginalURL(result.getRequest()));
        final String logoutUrl = "%s/login/token/logout?app=" + workspaceProvider.getCasAppName() + "&referrer=%s";
        return String.format(logoutUrl, workspaceProvider.getSsoUrl(), CodeUtils.encodeURIComponent(originalURL));
    }
}
