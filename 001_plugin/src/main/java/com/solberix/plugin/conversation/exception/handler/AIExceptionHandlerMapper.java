/*
 * Maps exact exception classes to suppliers of fallback results. The private constructor limits it
 * to two shared instances, one read for controller handling and one for connector handling, both
 * filled through put and remove and read by AIExceptionHandler.
 */
package com.solberix.plugin.conversation.exception.handler;

import java.util.HashMap;
import java.util.Map;

public class AIExceptionHandlerMapper implements ExceptionHandlerMapper {
    /**
     * Keys match only the exact runtime class, with no walk up the superclass chain; put on an
     * existing key replaces its supplier.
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
        if (e == null) {
            return MAPPER.get(Exception.class);
        }
        // Exception.class acts as the catch-all entry; if none was registered, null is returned.
        return MAPPER.getOrDefault(e.getClass(), MAPPER.get(Exception.class));
    }

    @Override
    public ExceptionSupplier<?> getSupplierOrDefault(Exception e, ExceptionSupplier<?> exceptionSupplier) {
        if (e == null) {
            return exceptionSupplier;
        }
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
