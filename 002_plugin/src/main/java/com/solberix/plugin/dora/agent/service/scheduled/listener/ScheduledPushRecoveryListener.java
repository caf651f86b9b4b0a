/*
 * On the first ContextRefreshedEvent this listener recovers scheduled-push state left by a
 * previous run and then starts a periodic compensation scan. It first recovers stale running
 * records and then all active tasks. Each step is wrapped separately, so a failure is logged and
 * the next step still runs. The scanner then calls compensateRunningJobs once a minute on its own
 * named thread.
 */
package com.solberix.plugin.dora.agent.service.scheduled.listener;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.service.scheduled.ScheduledPushExecutorService;
import com.solberix.plugin.dora.agent.service.scheduled.ScheduledPushJobCompensationService;
import com.fr.concurrent.FineExecutors;
import com.fr.concurrent.NamedThreadFactory;
import com.fr.log.FineLoggerFactory;
import com.fr.third.springframework.context.ApplicationListener;
import com.fr.third.springframework.context.event.ContextRefreshedEvent;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@AutoBind
public class ScheduledPushRecoveryListener implements ApplicationListener<ContextRefreshedEvent> {

    private final ScheduledPushExecutorService executorService =
            ConversationContext.getBean(ScheduledPushExecutorService.class);
    private final ScheduledPushJobCompensationService compensationService =
            ConversationContext.getBean(ScheduledPushJobCompensationService.class);
    /**
     * The executor is created with the listener and has a single thread, so scans from this
     * instance never overlap.
     */
    private final ScheduledExecutorService compensationExecutor =
            FineExecutors.newSingleThreadScheduledExecutor(new NamedThreadFactory("dora-scheduled-push-compensation"));
    private final AtomicBoolean recovered = new AtomicBoolean(false);

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        // compareAndSet lets only the first refresh event run recovery, which stops a later
        // context refresh from scheduling a second scanner.
        if (!recovered.compareAndSet(false, true)) {
            return;
        }
        try {
            executorService.recoverStaleRunningRecords();
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Recover stale scheduled push running records on startup failed", e);
        }
        try {
            executorService.recoverAllActiveTasks();
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Recover active scheduled push tasks on startup failed", e);
        }
        // The scanner starts even when both recovery steps failed.
        startCompensationScanner();
    }

    private void startCompensationScanner() {
        // The exception is caught inside the task because scheduleAtFixedRate cancels all later
        // runs once a run throws.
        compensationExecutor.scheduleAtFixedRate(() -> {
            try {
                compensationService.compensateRunningJobs();
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("Scheduled push async job compensation scan failed", e);
            }
        }, 1, 1, TimeUnit.MINUTES);
    }
}
