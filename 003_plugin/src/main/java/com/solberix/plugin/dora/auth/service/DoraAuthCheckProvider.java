/*
 * Contract for one permission check: getOrder returns a rank, supports says whether it handles a
 * principal, and allow decides for the route metadata and request.
 */
package com.solberix.plugin.dora.auth.service;

import com.solberix.plugin.dora.auth.model.DoraPermissionMetadata;
import com.solberix.plugin.dora.auth.model.DoraRequestPrincipal;

import javax.servlet.http.HttpServletRequest;

public interface DoraAuthCheckProvider {
    int getOrder();

    boolean supports(DoraRequestPrincipal principal);

    boolean allow(DoraRequestPrincipal principal, DoraPermissionMetadata metadata, HttpServletRequest request);
}
