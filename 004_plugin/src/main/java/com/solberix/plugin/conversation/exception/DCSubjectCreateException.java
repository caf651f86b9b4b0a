/*
 * Unchecked exception with a fixed message for failed temporary subject creation.
 */
package com.solberix.plugin.conversation.exception;

public class DCSubjectCreateException extends RuntimeException {


    public DCSubjectCreateException() {
        super("DC temp subject create failed");

    }
}
