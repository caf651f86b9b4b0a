/*
 * Unchecked exception whose message appends the missing column's name.
 */
package com.solberix.plugin.conversation.exception;

public class ColumnNotFoundException extends RuntimeException {
    public ColumnNotFoundException(String columnName) {
        super("Column not found " + columnName);
    }
}
