/*
 * Builds a request principal from a servlet request and its route metadata; getAuthSource tells
 * which authentication source a provider implementation serves.
 */
package com.solberix.plugin.dora.auth.service;

import com.solberix.plugin.dora.auth.enums.DoraAuthSource;
import com.solberix.plugin.dora.auth.model.DoraPermissionMetadata;
import com.solberix.plugin.dora.auth.model.DoraRequestPrincipal;

import javax.servlet.http.HttpServletRequest;

public interface DoraRequestPrincipalResolverProvider {
    DoraAuthSource getAuthSource();

    DoraRequestPrincipal resolve(HttpServletRequest request, DoraPermissionMetadata metadata);
}
