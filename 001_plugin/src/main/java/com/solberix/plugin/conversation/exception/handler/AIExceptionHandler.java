/*
 * Runs a supplier and, when it throws, turns the failure into a fallback result instead of
 * propagating it. Each entry point works the same way. It logs the exception when a log message is
 * given and strips a plain RuntimeException wrapper to reach its cause. It then asks one of the
 * two shared AIExceptionHandlerMapper instances for the supplier registered under that exact class
 * and returns that supplier's value. handleException also unwraps ExecutionException,
 * handleConnectorException reads the connector mapper, and handleExceptionDefault lets the caller
 * give the fallback.
 */
package com.solberix.plugin.conversation.exception.handler;

import com.solberix.plugin.conversation.context.AutoBind;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;

@AutoBind
public class AIExceptionHandler implements ExceptionHandler {

    /**
     * Both mappers are process-wide singletons, so entries registered anywhere else are seen by
     * every handler instance.
     */
    private final AIExceptionHandlerMapper controllerExceptionHandlerMapper;
    private final AIExceptionHandlerMapper connectorExceptionHandlerMapper;


    public AIExceptionHandler() {
        this.controllerExceptionHandlerMapper = AIExceptionHandlerMapper.getControllerMapper();
        this.connectorExceptionHandlerMapper = AIExceptionHandlerMapper.getConnectorMapper();
    }

    @Override
    public <T> T handleException(ExceptionSupplier<T> supplier, String log) {
        try {
            return supplier.get();
        } catch (Exception e) {
            Exception exception = e;
            //记录日志
            if (!StringUtils.isEmpty(log)) {
                FineLoggerFactory.getLogger().error(log, exception);
            }
            // Only an exact RuntimeException is unwrapped; subclasses such as AIPageNumberError
            // are looked up as themselves, and a wrapper with no cause yields null here.
            if (exception.getClass().getName().equals("java.lang.RuntimeException")) {
                exception = getSpecifiedRuntimeException(exception);
            }
            // The null check covers a causeless RuntimeException; for example an
            // ExecutionException around a RuntimeException around ChartNotFoundException ends up
            // as ChartNotFoundException.
            if (null != exception && exception.getClass().getName().equals("java.util.concurrent.ExecutionException")) {
                exception = getSpecifiedExecutionException(exception);
            }
            // Lookup is by exact class; a null or unregistered exception gets whatever supplier is
            // stored under Exception.class.
            ExceptionSupplier<?> exceptionResponseSupplier = controllerExceptionHandlerMapper.getSupplier(exception);
            return (T) exceptionResponseSupplier.get();
        }
    }

    /**
     * Returns the ExecutionException itself when its cause is missing or is not an Exception, such
     * as an Error.
     */
    private Exception getSpecifiedExecutionException(Exception e) {
        Throwable rawCause = e.getCause();
        if (!(rawCause instanceof Exception)) {
            return e;
        }
        Exception cause = (Exception) rawCause;
        if (cause.getClass().getName().equals("java.lang.RuntimeException")) {
            return getSpecifiedRuntimeException(cause);
        }
        return cause;
    }


    /**
     * Same flow against the connector mapper, except that an ExecutionException is not unwrapped
     * and is matched as it is.
     */
    public <T> T handleConnectorException(ExceptionSupplier<T> supplier, String log) {
        try {
            return supplier.get();
        } catch (Exception e) {
            Exception exception = e;
            //记录日志
            if (!StringUtils.isEmpty(log)) {
                FineLoggerFactory.getLogger().error(log, exception);
            }
            if (exception.getClass().getName().equals("java.lang.RuntimeException")) {
                exception = getSpecifiedRuntimeException(exception);
            }
            ExceptionSupplier<?> exceptionResponseSupplier = connectorExceptionHandlerMapper.getSupplier(exception);
            return (T) exceptionResponseSupplier.get();
        }
    }


    @Override
    public <T> T handleExceptionDefault(ExceptionSupplier<T> supplier, ExceptionSupplier<T> defaultSupplier, String log) {

        try {
            return supplier.get();
        } catch (Exception e) {
            Exception exception = e;
            if (!StringUtils.isEmpty(log)) {
                FineLoggerFactory.getLogger().error(log, exception);
            }
            if (exception.getClass().getName().equals("java.lang.RuntimeException")) {
                exception = getSpecifiedRuntimeException(exception);
            }
            // Without an exact-class entry, or when unwrapping gave null, the caller's
            // defaultSupplier is returned, never the mapper's Exception.class entry.
            ExceptionSupplier<?> exceptionResponseSupplier = controllerExceptionHandlerMapper.getSupplierOrDefault(exception, defaultSupplier);
            return (T) exceptionResponseSupplier.get();
        }
    }

    // 取出被 RuntimeException 包装的原始异常
    private Exception getSpecifiedRuntimeException(Exception e) {
        return (Exception) e.getCause();
    }


}
