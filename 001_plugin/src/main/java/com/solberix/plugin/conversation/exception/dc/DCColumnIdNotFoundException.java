package com.solberix.plugin.conversation.exception.dc;

/**
 * Column ID not found in DC Exception
 *
 */
public class DCColumnIdNotFoundException extends RuntimeException {
    /**
     * The missing id is concatenated into the message; null prints as "null".
     */
    public DCColumnIdNotFoundException(String columnId) {
        super("The column id " + columnId + " was not found in Data Center");
    }
}
