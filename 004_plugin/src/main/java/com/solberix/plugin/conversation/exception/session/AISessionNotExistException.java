/*
 * Reports an AI session that is closed or missing, embedding its session id.
 */
package com.solberix.plugin.conversation.exception.session;

public class AISessionNotExistException extends RuntimeException{

    public AISessionNotExistException(String sessionId){
        super(String.format("AI session [%s] closed or not found!", sessionId));
    }
}
