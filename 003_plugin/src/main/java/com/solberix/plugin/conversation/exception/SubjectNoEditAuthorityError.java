/*
 * Despite its name, this is an unchecked RuntimeException rather than a java.lang.Error.
 */
package com.solberix.plugin.conversation.exception;

public class SubjectNoEditAuthorityError extends RuntimeException {
    public SubjectNoEditAuthorityError() {
        super("Subject no edit authority error");
    }
}
