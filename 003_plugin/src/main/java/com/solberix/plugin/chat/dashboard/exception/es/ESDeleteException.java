/*
 * Unchecked exception for a failed Elasticsearch delete, with a fixed message.
 */
package com.solberix.plugin.chat.dashboard.exception.es;

public class ESDeleteException extends RuntimeException{
    public ESDeleteException() {
        super("es delete error");
    }
}
