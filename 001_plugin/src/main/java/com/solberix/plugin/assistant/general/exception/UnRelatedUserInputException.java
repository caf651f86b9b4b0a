/*
 * Unchecked error with a fixed message for user input judged unrelated.
 */
package com.solberix.plugin.assistant.general.exception;

public class UnRelatedUserInputException extends RuntimeException {
    public UnRelatedUserInputException() {
        super("user input is unrelated!");
    }
}
