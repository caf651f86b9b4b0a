/*
 * Unchecked exception that only carries the caller-supplied message, nothing else.
 */
package com.solberix.plugin.conversation.exception.word;

public class KeywordIllegalCharacterException extends RuntimeException{

    public KeywordIllegalCharacterException(String message) {
        super(message);
    }
}
