/*
 * Unchecked exception for a missing AI subject parser, with either a default message or one from
 * the caller.
 */
package com.solberix.plugin.conversation.exception;

public class ParserNotFoundException extends RuntimeException{
    public ParserNotFoundException(){
        super("AI subject parser not found");
    }

    public ParserNotFoundException(String message){
        super(message);
    }
}
