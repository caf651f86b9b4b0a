/*
 * Unchecked exception whose message wraps the given id, e.g. "Chart of id [42] not found in
 * history".
 */
package com.solberix.plugin.conversation.exception.session;

public class ChartNotFoundException extends RuntimeException {

    public ChartNotFoundException(String message) {
        super("Chart of id [" + message + "] not found in history");
    }
}
