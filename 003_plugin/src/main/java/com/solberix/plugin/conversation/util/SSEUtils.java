/*
 * Configures server-sent event emitters with a shared 30-minute timeout and lifecycle callbacks
 * that log completion and close timed-out streams.
 */
package com.solberix.plugin.conversation.util;

import com.fr.log.FineLoggerFactory;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

public class SSEUtils {

    /**
     * 30 * 60 * 1000 = 1,800,000 ms.
     */
    public static final long SSE_TIMEOUT = 30 * 60 * 1000;

    public static void setupEmitterLifecycle(SseEmitter emitter) {

        emitter.onCompletion(() -> FineLoggerFactory.getLogger().info("SSE connection completed"));

        // Completing on timeout ends the response instead of leaving the stream open.
        emitter.onTimeout(() -> {
            FineLoggerFactory.getLogger().error("SSE connection timed out");
            emitter.complete();
        });

    }

}
