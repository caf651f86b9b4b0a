/*
 * Unchecked error with a fixed message for an unsaved dashboard table.
 */
package com.solberix.plugin.assistant.general.exception;

public class TableNotSaveException extends RuntimeException {
    public TableNotSaveException() {
        super("dashboard table not saved");
    }
}
