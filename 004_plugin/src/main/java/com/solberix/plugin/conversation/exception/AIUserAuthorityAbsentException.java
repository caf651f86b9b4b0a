/*
 * Unchecked exception with a fixed message saying the user lacks authority.
 */
package com.solberix.plugin.conversation.exception;

public class AIUserAuthorityAbsentException extends RuntimeException {


    public AIUserAuthorityAbsentException() {
        super("user does not have authority");

    }
}
