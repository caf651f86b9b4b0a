/*
 * Holds the permission codes, strategy, auth source, token source and two flags that describe how
 * one protected entry point is checked, all fixed at construction. The shorter constructors chain
 * to the full one and fill in defaults: login-check-and-redirect false and token source HEADER,
 * and the shortest also sets the auth source to WEB. The codes array is kept and returned as the
 * same reference that was passed in, not a copy.
 */
package com.solberix.plugin.dora.auth.model;

import com.solberix.plugin.dora.auth.enums.DoraAuthSource;
import com.solberix.plugin.dora.auth.enums.DoraPermissionCode;
import com.solberix.plugin.dora.auth.enums.DoraPermissionStrategy;
import com.fr.decision.webservice.v10.login.TokenResource;

public class DoraPermissionMetadata {

    private final DoraPermissionCode[] permissionCodes;
    private final DoraPermissionStrategy strategy;
    private final DoraAuthSource authSource;
    private final boolean required;
    private final boolean loginCheckAndRedirectFirst;
    private final TokenResource tokenResource;

    /**
     * In the parameter list, required comes last, after the token source, which is not the order
     * the fields are declared in; check positions when calling this directly.
     */
    public DoraPermissionMetadata(DoraPermissionCode[] permissionCodes,
                                  DoraPermissionStrategy strategy,
                                  DoraAuthSource authSource,
                                  boolean loginCheckAndRedirectFirst,
                                  TokenResource tokenResource,
                                  boolean required) {
        this.permissionCodes = permissionCodes;
        this.strategy = strategy;
        this.authSource = authSource;
        this.loginCheckAndRedirectFirst = loginCheckAndRedirectFirst;
        this.tokenResource = tokenResource;
        this.required = required;
    }

    public DoraPermissionMetadata(DoraPermissionCode[] permissionCodes,
                                  DoraPermissionStrategy strategy,
                                  DoraAuthSource authSource,
                                  boolean required) {
        // Example: (codes, strategy, source, true) gives loginCheckAndRedirectFirst false, token
        // source HEADER and required true.
        this(permissionCodes, strategy, authSource, false, TokenResource.HEADER, required);
    }

    public DoraPermissionMetadata(DoraPermissionCode[] permissionCodes,
                                  DoraPermissionStrategy strategy,
                                  boolean required) {
        // Example: (codes, strategy, false) gives auth source WEB, loginCheckAndRedirectFirst
        // false, token source HEADER and required false.
        this(permissionCodes, strategy, DoraAuthSource.WEB, false, TokenResource.HEADER, required);
    }

    /**
     * Returns the stored array itself, so a change made through it is also seen by every other
     * holder of this metadata; it is null if null was passed in.
     */
    public DoraPermissionCode[] getPermissionCodes() {
        return permissionCodes;
    }

    public DoraPermissionStrategy getStrategy() {
        return strategy;
    }

    public DoraAuthSource getAuthSource() {
        return authSource;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isLoginCheckAndRedirectFirst() {
        return loginCheckAndRedirectFirst;
    }

    public TokenResource getTokenResource() {
        return tokenResource;
    }
}
