package com.solberix.plugin.dora.passport.service.login.exception;

/**
 * The SSO identity returned for a ticket could not be mapped to a platform user. Unchecked; the login filter shows its
 * message on the login error page.
 */
public class DoraPassportIdentityMappingException extends RuntimeException {

    public DoraPassportIdentityMappingException(String message) {
        super(message);
    }
}
