/*
 * Unchecked exception whose message appends the given table name.
 */
package com.solberix.plugin.conversation.exception;

public class TableNotFoundException extends RuntimeException {


    public TableNotFoundException(String tableName) {
        super("table id not found " + tableName);
    }
}
