/*
 * Unchecked exception with a fixed message for a missing AI intent.
 */
package com.solberix.plugin.conversation.exception;

public class AiIntentAbsentException extends RuntimeException {


    public AiIntentAbsentException() {
        super("ai intent absent");
    }


}
