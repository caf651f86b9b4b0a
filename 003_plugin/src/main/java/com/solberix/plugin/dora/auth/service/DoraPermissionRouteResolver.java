/*
 * Maps an HTTP method and request path to the permission metadata for that route.
 */
package com.solberix.plugin.dora.auth.service;

import com.solberix.plugin.dora.auth.model.DoraPermissionMetadata;

public interface DoraPermissionRouteResolver {
    DoraPermissionMetadata resolve(String httpMethod, String requestPath);
}
