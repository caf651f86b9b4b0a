/*
 * Unchecked exception for a failed Elasticsearch index creation, with the message supplied by the
 * caller.
 */
package com.solberix.plugin.chat.dashboard.exception.es;

public class ESIndexCreateError extends RuntimeException{
    public ESIndexCreateError(String message) {
        super(message);
    }
}
