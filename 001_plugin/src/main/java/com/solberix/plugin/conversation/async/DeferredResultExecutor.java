/*
 * Runs a response-producing supplier off the request thread and hands back a DeferredResult at
 * once, which the HTTP proxy thread pool later completes with the supplier's response or, if it
 * throws an Exception, with that exception as the error result.
 */
package com.solberix.plugin.conversation.async;

import com.solberix.plugin.conversation.thread.ConversationThreadPool;
import com.solberix.plugin.conversation.thread.ConversationThreadPoolManager;
import com.solberix.plugin.conversation.util.DeferredResultUtils;
import com.fr.decision.webservice.Response;
import com.fr.log.FineLoggerFactory;
import com.fr.third.springframework.web.context.request.async.DeferredResult;

import java.util.function.Supplier;

public class DeferredResultExecutor {
    /**
     * Fetched once when the class loads and shared by every call.
     */
    private static final ConversationThreadPool httpProxyThreadPool = ConversationThreadPoolManager.HTTP_PROXY.getConversationTreadPool();

    public static DeferredResult<Response> execute(String path, Supplier<Response> logic) {
        DeferredResult<Response> deferredResult = DeferredResultUtils.createDeferredResult(path);
        // The lambda runs later on a pool thread, so the caller receives deferredResult before
        // logic has produced anything.
        httpProxyThreadPool.execute(() -> {
            try {
                Response response = logic.get();
                deferredResult.setResult(response);
            } catch (Exception e) {
                deferredResult.setErrorResult(e);
                FineLoggerFactory.getLogger().error("deferredResult execute error", e.getMessage()
                );
            }
        });
        return deferredResult;

    }
}
