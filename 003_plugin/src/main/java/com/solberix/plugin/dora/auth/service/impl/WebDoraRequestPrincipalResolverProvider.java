/*
 * Builds the principal for web-sourced requests from the platform user read off the HTTP request,
 * recording the user id, admin flag and request locale. When no user id is found or anything
 * throws, it returns null. Callers therefore get either a complete principal or none.
 */
package com.solberix.plugin.dora.auth.service.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.auth.enums.DoraAuthSource;
import com.solberix.plugin.dora.auth.model.DoraPermissionMetadata;
import com.solberix.plugin.dora.auth.model.DoraRequestPrincipal;
import com.solberix.plugin.dora.auth.service.DoraRequestPrincipalResolverProvider;
import com.fr.stable.StringUtils;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

@AutoBind
public class WebDoraRequestPrincipalResolverProvider implements DoraRequestPrincipalResolverProvider {

    @Override
    public DoraAuthSource getAuthSource() {
        return DoraAuthSource.WEB;
    }

    @Override
    public DoraRequestPrincipal resolve(HttpServletRequest request, DoraPermissionMetadata metadata) {
        try {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            // A user without an id yields no principal.
            if (StringUtils.isEmpty(userAuthority.getUserId())) {
                return null;
            }
            boolean admin = UserAuthorityUtil.isAdmin(userAuthority);
            // Falls back to Locale.CHINA when the request or its locale is null.
            Locale locale = request != null && request.getLocale() != null ? request.getLocale() : Locale.CHINA;
            return new DoraRequestPrincipal(userAuthority, userAuthority.getUserId(), admin, locale);
        } catch (Exception e) {
            // Any exception while reading the user or admin flag is swallowed and yields null.
            return null;
        }
    }
}
