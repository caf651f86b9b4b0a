package com.solberix.plugin.conversation.exception.handler;

/**
 * Maps exception classes to suppliers that build the response for that failure.
 */
public interface ExceptionHandlerMapper {
    void put(Class<? extends Exception> e, ExceptionSupplier<?> supplier);

    void remove(Class<? extends Exception> e);

    ExceptionSupplier<?> getSupplier(Exception e);

    ExceptionSupplier<?> getSupplierOrDefault(Exception e, ExceptionSupplier<?> exceptionSupplier);

}
