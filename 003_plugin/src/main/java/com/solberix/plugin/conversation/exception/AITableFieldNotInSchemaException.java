/*
 * Unchecked exception in two forms: a fixed message alone, or that message with the field name
 * appended after a colon.
 */
package com.solberix.plugin.conversation.exception;

public class AITableFieldNotInSchemaException extends RuntimeException {
    public AITableFieldNotInSchemaException() {
        super("field not found in subject schema");
    }

    public AITableFieldNotInSchemaException(String field) {
        super("field not found in subject schema: " + field);
    }
}
