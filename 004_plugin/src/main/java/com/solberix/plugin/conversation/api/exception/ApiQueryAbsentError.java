/*
 * Unchecked error meaning a required query was not supplied.
 */
package com.solberix.plugin.conversation.api.exception;

public class ApiQueryAbsentError extends RuntimeException {

    public ApiQueryAbsentError() {
        super("query can not be absent");
    }
}
