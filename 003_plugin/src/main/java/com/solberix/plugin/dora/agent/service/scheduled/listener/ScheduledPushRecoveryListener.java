/*
 * Runs scheduled push recovery once, after the application context is refreshed. It uses the
 * executor service taken from the conversation context when the listener is built. Stale running
 * records are handled first, then all active tasks are restored.
 */
package com.solberix.plugin.dora.agent.service.scheduled.listener;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.service.scheduled.ScheduledPushExecutorService;
import com.fr.log.FineLoggerFactory;
import com.fr.third.springframework.context.ApplicationListener;
import com.fr.third.springframework.context.event.ContextRefreshedEvent;

import java.util.concurrent.atomic.AtomicBoolean;

@AutoBind
public class ScheduledPushRecoveryListener implements ApplicationListener<ContextRefreshedEvent> {

    private final ScheduledPushExecutorService executorService = ConversationContext.getBean(ScheduledPushExecutorService.class);
    private final AtomicBoolean recovered = new AtomicBoolean(false);

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        // Recover only on the first refresh event
        if (!recovered.compareAndSet(false, true)) {
            return;
        }
        // Any exception from either step is logged, not rethrown. The flag stays set after a
        // failure, so a later refresh does not retry.
        try {
            executorService.recoverStaleRunningRecords();
            executorService.recoverAllActiveTasks();
        } catch (Exception ex) {
            FineLoggerFactory.getLogger().error("Recover scheduled push tasks on startup failed", ex);
        }
    }
}
