/*
 * Creates a Spring DeferredResult for async endpoints that expires after five minutes. On expiry
 * it logs the request path and completes with a TimeoutException as the error result.
 */
package com.solberix.plugin.conversation.util;

import com.fr.decision.webservice.Response;
import com.fr.log.FineLoggerFactory;
import com.fr.third.springframework.web.context.request.async.DeferredResult;

import java.util.concurrent.TimeoutException;

public class DeferredResultUtils {
    public static DeferredResult<Response> createDeferredResult(String requestPath) {
        DeferredResult<Response> result = new DeferredResult<>(5 * 60 * 1000L);
        result.onTimeout(() -> {
            FineLoggerFactory.getLogger().warn("Request timed out, requestPath: {}", requestPath);
            result.setErrorResult(new TimeoutException("Request timed out"));
        });
        return result;
    }
}
