/*
 * Unchecked exception for a missing edit session; the fixed message does not identify any session.
 */
package com.solberix.plugin.conversation.exception.session;

/**
 * AI Server - EditSessionNotFoundException.
 *
 */
public class EditSessionNotFoundException extends RuntimeException {
    public EditSessionNotFoundException() {
        super("edit session not found");
    }
}
