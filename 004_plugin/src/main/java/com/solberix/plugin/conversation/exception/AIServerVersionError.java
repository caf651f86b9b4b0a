/*
 * Unchecked exception with a fixed message reporting mismatched AI versions.
 */
package com.solberix.plugin.conversation.exception;

public class AIServerVersionError extends RuntimeException {


    public AIServerVersionError() {
        super("ai version unmatch");

    }
}
