/*
 * Runs an action and turns any exception it throws into a result from a registered response
 * supplier. Each method logs when a message is given, unwraps a RuntimeException cause one level,
 * then looks the supplier up by exact exception class in a shared mapper.
 */
package com.solberix.plugin.conversation.exception.handler;

import com.solberix.plugin.conversation.context.AutoBind;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;

/**
 * copilot exception handler
 */
@AutoBind
public class AIExceptionHandler implements ExceptionHandler {
    private final AIExceptionHandlerMapper controllerExceptionHandlerMapper = AIExceptionHandlerMapper.getControllerMapper();
    private final AIExceptionHandlerMapper connectorExceptionHandlerMapper = AIExceptionHandlerMapper.getConnectorMapper();

    @Override
    public <T> T handleException(ExceptionSupplier<T> supplier, String log) {
        try {
            return supplier.get();
        } catch (Exception e) {
            // An empty or null log message skips logging; the exception is still mapped.
            if (!StringUtils.isEmpty(log)) {
                FineLoggerFactory.getLogger().error(log, e);
            }
            // A wrapper whose cause is a RuntimeException is looked up by the cause's class, one
            // level deep only.
            if (e.getCause() instanceof RuntimeException) {
                e = getSpecifiedRuntimeException(e);
            }
            ExceptionSupplier<?> exceptionResponseSupplier
                    = controllerExceptionHandlerMapper.getSupplier(e);
            // The mapped supplier's result is cast to T, so registered suppliers must yield a type
            // callers accept.
            return (T) exceptionResponseSupplier.get();
        }
    }

    /**
     * Same flow as handleException, but suppliers come from the connector mapper.
     */
    public <T> T handleConnectorException(ExceptionSupplier<T> supplier, String log) {
        try {
            return supplier.get();
        } catch (Exception e) {
            if (!StringUtils.isEmpty(log)) {
                FineLoggerFactory.getLogger().error(log, e);
            }
            if (e.getCause() instanceof RuntimeException) {
                e = getSpecifiedRuntimeException(e);
            }
            ExceptionSupplier<?> exceptionResponseSupplier
                    = connectorExceptionHandlerMapper.getSupplier(e);
            return (T) exceptionResponseSupplier.get();
        }
    }

    @Override
    public <T> T handleExceptionDefault(ExceptionSupplier<T> supplier, ExceptionSupplier<T> defaultSupplier, String log) {
        try {
            return supplier.get();
        } catch (Exception e) {
            if (!StringUtils.isEmpty(log)) {
                FineLoggerFactory.getLogger().error(log, e);
            }
            if (e.getCause() instanceof RuntimeException) {
                e = getSpecifiedRuntimeException(e);
            }
            // Unmatched exceptions use the caller's default supplier here instead of the mapper's
            // Exception.class entry.
            ExceptionSupplier<?> exceptionResponseSupplier
                    = controllerExceptionHandlerMapper.getSupplierOrDefault(e, defaultSupplier);
            return (T) exceptionResponseSupplier.get();
        }
    }

    private Exception getSpecifiedRuntimeException(Exception e) {
        return (Exception) e.getCause();
    }
}
