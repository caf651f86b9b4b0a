/*
 * Unchecked exception with a fixed message telling the user to build field relations before
 * retrying.
 */
package com.solberix.plugin.conversation.exception;

/**
 * 字段关系为空
 *
 */
public class FieldRelationEmptyException extends RuntimeException {
    public FieldRelationEmptyException() {
        super("Field relation is empty. Please build field relations first.");
    }
}
