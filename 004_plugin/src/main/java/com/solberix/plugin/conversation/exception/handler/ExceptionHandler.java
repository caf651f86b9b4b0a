/*
 * Runs an action and maps any exception to a result, optionally via a caller-supplied default.
 */
package com.solberix.plugin.conversation.exception.handler;

public interface ExceptionHandler {

    <T> T handleException(ExceptionSupplier<T> supplier, String log);

    <T> T handleExceptionDefault(ExceptionSupplier<T> supplier, ExceptionSupplier<T> defaultSupplier, String log);

}
