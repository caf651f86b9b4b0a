/*
 * Starts the plugin once the project runs. Exception handlers and listeners are registered at
 * once. A background thread then waits for the database accessor, upgrades stored data, marks the
 * plugin started and preloads subjects, the schema and a cleanup job. close reverses the
 * registrations and clears the started flag. The beans are looked up once, when the class loads,
 * and both paths share them.
 */
package com.solberix.plugin.conversation.trigger;

import com.solberix.config.SystemConfigManager;
import com.solberix.plugin.conversation.cluster.redirect.ClusterRedirectSessionListener;
import com.solberix.plugin.conversation.cluster.redirect.ConversationRedirectProvider;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.conversation.dc.DCPreloadService;
import com.solberix.plugin.conversation.recommand.statistician.StatisticianSessionListener;
import com.solberix.plugin.conversation.schedule.ConversationScheduleService;
import com.solberix.plugin.conversation.schedule.MonitorRecordCleanScheduleJob;
import com.solberix.plugin.conversation.service.ConversationInvalidateCacheService;
import com.solberix.plugin.conversation.service.SubjectPreloadService;
import com.solberix.plugin.conversation.session.FineSessionListenerManager;
import com.solberix.plugin.conversation.session.SessionListenerManager;
import com.solberix.plugin.conversation.session.SubjectEditSessionListener;
import com.solberix.plugin.conversation.session.cache.CacheSessionListener;
import com.solberix.plugin.conversation.session.memory.SessionCacheMemoryTrigger;
import com.solberix.plugin.conversation.starter.AIPluginStarter;
import com.solberix.plugin.conversation.starter.AIPluginStarterManager;
import com.solberix.plugin.conversation.starter.ExceptionConnectorStarter;
import com.solberix.plugin.conversation.starter.ExceptionControllerStarter;
import com.solberix.plugin.conversation.starter.ExceptionHandlerStarterManager;
import com.solberix.plugin.conversation.upgrade.ConversationUpgradeManager;
import com.fr.cluster.ClusterBridge;
import com.fr.decision.system.monitor.gc.load.LoadEvent;
import com.fr.event.Event;
import com.fr.event.EventDispatcher;
import com.fr.log.FineLoggerFactory;
import com.fr.plugin.trigger.AbstractPluginConditionalTrigger;
import com.fr.plugin.trigger.PluginTrigger;
import com.fr.third.v2.org.quartz.CronScheduleBuilder;
import com.fr.third.v2.org.quartz.Trigger;
import com.fr.third.v2.org.quartz.TriggerBuilder;
import com.fr.web.core.cluster.ReportClusterRedirectInterceptor;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ConversationStarter extends AbstractPluginConditionalTrigger {

    /**
     * Set only after the upgrade finishes and before preloading, so callers may see true while
     * subjects are still loading; close resets it.
     */
    private static final AtomicBoolean STARTED = new AtomicBoolean(false);
    /**
     * The same instance is listened to and later stopped, so close removes exactly the listener
     * that start registered.
     */
    private static final SessionCacheMemoryTrigger SESSION_CACHE_MEMORY_TRIGGER = new SessionCacheMemoryTrigger();
    private static final SubjectPreloadService PRE_LOAD_CONFIG_SERVICE = ConversationContext.getBean(SubjectPreloadService.class);
    /**
     * May be null; both once and close check it before use.
     */
    private static final DCPreloadService DC_PRELOAD_SERVICE = ConversationContext.getBean(DCPreloadService.class);
    private static final ConversationScheduleService SCHEDULE_SERVICE = ConversationContext.getBean(ConversationScheduleService.class);
    private static final ConversationUpgradeManager UPGRADE_MANAGER = ConversationContext.getBean(ConversationUpgradeManager.class);
    private static final ConversationInvalidateCacheService INVALIDATE_CACHE_SERVICE = ConversationContext.getBean(ConversationInvalidateCacheService.class);

    @Override
    public PluginTrigger onceProjectRunning() {
        return new PluginTrigger() {
            @Override
            public void once() {
                FineLoggerFactory.getLogger().info("ai conversation start-up trigger");
                // These run synchronously on the caller's thread, before the database accessor is
                // awaited.
                registerExceptionHandlers();
                registerSessionListeners();
                registerMemoryEventListeners();
                INVALIDATE_CACHE_SERVICE.registerListener();
                // Started on a separate thread so once returns without waiting for the database.
                new Thread(() -> {
                    // Polls every 500 ms with no time limit; an interrupt ends the thread with an
                    // exception, which skips the upgrade and leaves the flag false.
                    while (ConversationDBAccessorManager.getDbAccessor() == null) {
                        try {
                            TimeUnit.MILLISECONDS.sleep(500);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                    }
                    // Outside the try, so an upgrade failure ends the thread before the flag is
                    // set and skips all preloading.
                    UPGRADE_MANAGER.upgrade();
                    STARTED.set(true);
                    try {
                        // The three steps share one catch: if refreshing subjects throws, the
                        // schema refresh and job scheduling are skipped and only the error is
                        // logged.
                        PRE_LOAD_CONFIG_SERVICE.refreshAllSubjects();
                        if (DC_PRELOAD_SERVICE != null) {
                            DC_PRELOAD_SERVICE.refreshSchema();
                        }
                        scheduleMonitorRecordCleanJob();
                    } catch (Exception e) {
                        FineLoggerFactory.getLogger().error("Preload on start up failed", e);
                    }
                }, "Conversation-plugin-start-thread").start();
            }

            @Override
            public void close() {
                // Cleared first, so conversationStarted reports false while listeners are being
                // removed.
                STARTED.set(false);
                INVALIDATE_CACHE_SERVICE.unregisterListener();
                EventDispatcher.stopListen(SESSION_CACHE_MEMORY_TRIGGER);
                if(DC_PRELOAD_SERVICE != null) {
                    DC_PRELOAD_SERVICE.stopListener();
                }
            }
        };
    }

    private static void registerSessionListeners() {
        SessionListenerManager listenerManager = FineSessionListenerManager.getListenerManager();
        listenerManager.register(new SubjectEditSessionListener());
        listenerManager.register(new StatisticianSessionListener());
        listenerManager.register(new CacheSessionListener());
        // The redirect listener and provider are registered only in cluster mode.
        if (isCluster()) {
            listenerManager.register(new ClusterRedirectSessionListener());
            ReportClusterRedirectInterceptor.registerSessionRedirectProvider(new ConversationRedirectProvider());
        }
    }

    private static boolean isCluster() {
        // The config switch wins: when it closes the cluster, this returns false even if the
        // bridge reports cluster mode.
        if (SystemConfigManager.getSystemConfig().getCloseSpiderCluster()) {
            return false;
        }
        return ClusterBridge.isClusterMode();
    }

    private static void registerExceptionHandlers() {
        AIPluginStarterManager starterManager = ExceptionHandlerStarterManager.getInstance();
        starterManager.register(new ExceptionControllerStarter());
        starterManager.register(new ExceptionConnectorStarter());
        List<AIPluginStarter> starters = starterManager.getAllStarters();
        // Calls onStart on every starter the manager returns, not only the two registered above.
        for (AIPluginStarter starter : starters) {
            starter.onStart();
        }
    }

    private static void registerMemoryEventListeners() {
        // Memory load notifications reach the session cache trigger until close stops listening.
        EventDispatcher.listen((Event) LoadEvent.NOTIFICATION, SESSION_CACHE_MEMORY_TRIGGER);
    }

    /**
     * 是否已经启动完成
     *
     * @return true：已经启动完成；false：没有启动完成
     */
    public static boolean conversationStarted() {
        // Reads the flag without waiting; it turns true only after the background upgrade
        // finishes.
        return STARTED.get();
    }

    private static void scheduleMonitorRecordCleanJob() {
        String monitorRecordCleanJob = "AI_MonitorRecordCleanJob";
        // Skips the commit when a job with this name already exists, so repeated starts do not add
        // another.
        if (!SCHEDULE_SERVICE.exist(monitorRecordCleanJob)) {
            Trigger trigger = TriggerBuilder.newTrigger()
                    .withIdentity(monitorRecordCleanJob)
                    .withSchedule(CronScheduleBuilder.cronSchedule("00 00 23 L * ?"))
                    .build();
            SCHEDULE_SERVICE.commit(monitorRecordCleanJob, MonitorRecordCleanScheduleJob.class, trigger);
        }
    }
}
