package com.solberix.common.impl.helper;

import com.solberix.common.exception.FineEngineException;

/**
 * Host stand-in: the BI platform's EngineExceptionUtils, with only the members the plug-in calls.
 */
public class EngineExceptionUtils {
    /**
     * An engine exception is given back as it is; anything else is wrapped in one.
     */
    public static FineEngineException checkCalculateException(Throwable throwable) {
        return throwable instanceof FineEngineException ? (FineEngineException) throwable : new FineEngineException(throwable);
    }

    /**
     * An engine exception is given back as it is; anything else is wrapped in one with the message.
     */
    public static FineEngineException checkException(Throwable throwable, String message) {
        if (throwable instanceof FineEngineException) {
            return (FineEngineException) throwable;
        }
        FineEngineException exception = new FineEngineException(message);
        exception.initCause(throwable);
        return exception;
    }
}
