/*
 * Unchecked exception whose message places the given column id inside a fixed not-found sentence.
 */
package com.solberix.plugin.conversation.exception;

public class DCColumnIdNotFoundException extends RuntimeException {


    public DCColumnIdNotFoundException(String columnId) {
        super("The column id " + columnId + " was not found in Data Center");

    }
}
