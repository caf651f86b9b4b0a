/*
 * Registry contract from exception class to response supplier, with lookups that fall back to a
 * mapper-wide or caller-given supplier.
 */
package com.solberix.plugin.conversation.exception.handler;

public interface ExceptionHandlerMapper {
    void put(Class<? extends Exception> exceptionClass, ExceptionSupplier<?> supplier);

    void remove(Class<? extends Exception> exceptionClass);

    ExceptionSupplier<?> getSupplier(Exception e);

    ExceptionSupplier<?> getSupplierOrDefault(Exception e, ExceptionSupplier<?> exceptionSupplier);

}
