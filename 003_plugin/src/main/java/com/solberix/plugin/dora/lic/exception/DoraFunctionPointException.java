/*
 * Unchecked exception that carries only a message and no cause.
 */
package com.solberix.plugin.dora.lic.exception;

public class DoraFunctionPointException extends RuntimeException {
    public DoraFunctionPointException(String message) {
        super(message);
    }
}
