/*
 * Maps exception classes to response suppliers; the private constructor limits it to two shared
 * instances, for controller and connector calls.
 */
package com.solberix.plugin.conversation.exception.handler;

import java.util.HashMap;
import java.util.Map;

public class AIExceptionHandlerMapper implements ExceptionHandlerMapper {
    /**
     * Keyed by exact class, so a subclass of a registered class matches only if registered itself.
     */
    private final Map<Class<? extends Exception>, ExceptionSupplier<?>> MAPPER = new HashMap<>();

    private AIExceptionHandlerMapper() {
    }

    @Override
    public void put(Class<? extends Exception> exceptionClass, ExceptionSupplier<?> supplier) {
        MAPPER.put(exceptionClass, supplier);
    }

    @Override
    public void remove(Class<? extends Exception> exceptionClass) {
        MAPPER.remove(exceptionClass);
    }

    @Override
    public ExceptionSupplier<?> getSupplier(Exception e) {
        // Falls back to the entry stored under Exception.class; if none is stored, the result is
        // null.
        return MAPPER.getOrDefault(e.getClass(), MAPPER.get(Exception.class));
    }

    @Override
    public ExceptionSupplier<?> getSupplierOrDefault(Exception e, ExceptionSupplier<?> exceptionSupplier) {
        // The caller's supplier is returned only when the exact class has no entry.
        return MAPPER.getOrDefault(e.getClass(), exceptionSupplier);
    }

    private static final AIExceptionHandlerMapper CONTROLLER_EXCEPTION_MAPPER = new AIExceptionHandlerMapper();

    private static final AIExceptionHandlerMapper CONNECTOR_EXCEPTION_MAPPER = new AIExceptionHandlerMapper();

    public static AIExceptionHandlerMapper getControllerMapper() {
        return CONTROLLER_EXCEPTION_MAPPER;
    }

    public static AIExceptionHandlerMapper getConnectorMapper() {
        return CONNECTOR_EXCEPTION_MAPPER;
    }
}
