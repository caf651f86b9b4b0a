/*
 * Zero-argument action or response producer used by the exception handler and mappers.
 */
package com.solberix.plugin.conversation.exception.handler;

@FunctionalInterface
public interface ExceptionSupplier<T> {

    T get();
}
