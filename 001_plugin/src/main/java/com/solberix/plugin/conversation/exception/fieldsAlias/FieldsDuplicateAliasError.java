/*
 * Unchecked exception that only carries the caller-supplied message, with no cause attached.
 */
package com.solberix.plugin.conversation.exception.fieldsAlias;

/**
 * 字段重名的异常
 */
public class FieldsDuplicateAliasError extends RuntimeException{

    public FieldsDuplicateAliasError(String message) {
        super(message);
    }
}
