package com.solberix.plugin.dora.passport.service.login.exception;

/**
 * The platform user for a new SSO identity could not be created. Unchecked; the login filter shows its
 * message on the login error page.
 */
public class DoraPassportUserProvisioningException extends RuntimeException {

    public DoraPassportUserProvisioningException(String message) {
        super(message);
    }
}
