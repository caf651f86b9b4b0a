/*
 * Fixed-message exception for a preload DC that does not exist.
 */
package com.solberix.plugin.conversation.exception.session.dc;

public class AIPreloadDCNotExistException extends RuntimeException{

    public AIPreloadDCNotExistException(){
        super("ai preload DC not exist");
    }
}
