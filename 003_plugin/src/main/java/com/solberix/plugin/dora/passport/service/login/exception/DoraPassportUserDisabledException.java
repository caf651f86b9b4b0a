package com.solberix.plugin.dora.passport.service.login.exception;

/**
 * The platform user mapped from the SSO identity is disabled. Unchecked; the login filter shows its
 * message on the login error page.
 */
public class DoraPassportUserDisabledException extends RuntimeException {

    public DoraPassportUserDisabledException(String message) {
        super(message);
    }
}
