/*
 * Unchecked exception with a fixed message that does not include the missing id.
 */
package com.solberix.plugin.conversation.exception;

public class QueryModelIdNotFoundException extends RuntimeException {
    public QueryModelIdNotFoundException() {
        super("query model id not found exception");
    }
}
