/*
 * Maps an HTTP method and path to the permission metadata for that route by handing both to
 * DoraPermissionHttpContext. That context comes from ConversationContext unless one is passed in,
 * and no logic is added here.
 */
package com.solberix.plugin.dora.auth.service.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.auth.model.DoraPermissionMetadata;
import com.solberix.plugin.dora.auth.service.DoraPermissionRouteResolver;

@AutoBind
public class FineDoraPermissionRouteResolver implements DoraPermissionRouteResolver {

    private final DoraPermissionHttpContext permissionHttpContext;

    public FineDoraPermissionRouteResolver() {
        this(ConversationContext.getBean(DoraPermissionHttpContext.class));
    }

    public FineDoraPermissionRouteResolver(DoraPermissionHttpContext permissionHttpContext) {
        this.permissionHttpContext = permissionHttpContext;
    }

    @Override
    public DoraPermissionMetadata resolve(String method, String path) {
        // Whatever match returns is passed back unchanged.
        return permissionHttpContext.match(method, path);
    }
}
