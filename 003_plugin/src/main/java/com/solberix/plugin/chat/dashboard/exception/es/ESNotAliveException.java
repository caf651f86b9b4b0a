/*
 * Unchecked exception for an Elasticsearch instance that is not alive, with a fixed message.
 */
package com.solberix.plugin.chat.dashboard.exception.es;

public class ESNotAliveException extends RuntimeException{
    public ESNotAliveException() {
        super("Elasticsearch is not alive");
    }
}
