/*
 * Unchecked exception whose message ends with the given user id, appended after the fixed text.
 */
package com.solberix.plugin.conversation.exception;

public class UserPreferenceNoAuthorityError extends RuntimeException {
    public UserPreferenceNoAuthorityError(String userId) {
        super("user preference no authority error, userId: " + userId);
    }
}
