/*
 * Principal resolver for the MCP auth source. It hands header parsing to McpAuthResolver, then
 * builds a DoraRequestPrincipal from the user, the user id, an admin flag and the request locale.
 * A McpAuthException thrown during header resolution is not caught here and reaches the caller. A
 * user with no usable id gives null instead of a principal.
 */
package com.solberix.plugin.dora.controller.mcp;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.auth.enums.DoraAuthSource;
import com.solberix.plugin.dora.auth.model.DoraPermissionMetadata;
import com.solberix.plugin.dora.auth.model.DoraRequestPrincipal;
import com.solberix.plugin.dora.auth.service.DoraRequestPrincipalResolverProvider;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

@AutoBind
public class McpDoraRequestPrincipalResolverProvider implements DoraRequestPrincipalResolverProvider {

    private final McpAuthResolver authResolver;

    /**
     * The no-argument constructor fetches the resolver bean from ConversationContext; the other
     * constructor lets a resolver be passed in directly.
     */
    public McpDoraRequestPrincipalResolverProvider() {
        this(ConversationContext.getBean(McpAuthResolver.class));
    }

    public McpDoraRequestPrincipalResolverProvider(McpAuthResolver authResolver) {
        this.authResolver = authResolver;
    }

    @Override
    public DoraAuthSource getAuthSource() {
        return DoraAuthSource.MCP;
    }

    @Override
    public DoraRequestPrincipal resolve(HttpServletRequest request, DoraPermissionMetadata metadata) {
        McpAuthResolver.McpAuthResult authResult = authResolver.resolve(request);
        UserAuthority userAuthority = authResult.getUser();
        // The default resolver already throws when no user is found, so this check mostly catches
        // a user whose id is null or empty.
        if (userAuthority == null || userAuthority.getUserId() == null || userAuthority.getUserId().isEmpty()) {
            return null;
        }
        boolean admin = UserAuthorityUtil.isAdmin(userAuthority);
        // Locale.CHINA (zh-CN) is used when there is no request or the request reports no locale.
        Locale locale = request != null && request.getLocale() != null ? request.getLocale() : Locale.CHINA;
        return new DoraRequestPrincipal(userAuthority, userAuthority.getUserId(), admin, locale);
    }
}
