/*
 * Unchecked exception whose message puts the query id before "image not found".
 */
package com.solberix.plugin.conversation.exception;

public class ImageNotFoundException extends RuntimeException {


    public ImageNotFoundException(String queryId) {
        super(queryId + " image not found");
    }
}
