/*
 * Lets platform administrators through Dora permission checks. Any non-null principal flagged as
 * admin is claimed and approved, whatever the route metadata or request.
 */
package com.solberix.plugin.dora.auth.service.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.dora.auth.model.DoraPermissionMetadata;
import com.solberix.plugin.dora.auth.model.DoraRequestPrincipal;
import com.solberix.plugin.dora.auth.service.DoraAuthCheckProvider;

import javax.servlet.http.HttpServletRequest;

/**
 * Allows every request from a principal whose {@link DoraRequestPrincipal#isAdmin()} is true.
 */
@AutoBind
public class PlatformAdminDoraAuthCheckProvider implements DoraAuthCheckProvider {

    @Override
    public int getOrder() {
        return 0;
    }

    @Override
    public boolean supports(DoraRequestPrincipal principal) {
        // Null principals and non-admins are not claimed by this provider.
        return principal != null && principal.isAdmin();
    }

    @Override
    public boolean allow(DoraRequestPrincipal principal, DoraPermissionMetadata metadata, HttpServletRequest request) {
        return true;
    }
}
