/*
 * Starts and stops the AI conversation plugin when the project runs. On start, once() registers
 * exception-handler starters, session listeners, a memory-load listener, authority types, a
 * cache-invalidation listener, a user-profile job and backup exclusions. It then hands the
 * database-dependent work to a background thread. That thread waits for the DB accessor, runs
 * upgrades, schedules the clean jobs, sets the shared STARTED flag and preloads subjects. close()
 * clears the flag first, then undoes the registrations, clears caches and shuts down every
 * conversation thread pool and both config schedulers.
 */
package com.solberix.plugin.conversation.trigger;

import com.solberix.config.SystemConfigManager;
import com.solberix.plugin.assistant.cluster.redirect.AIAssistantRedirectProvider;
import com.solberix.plugin.conversation.auth.ConversationAuthorityOperatorProvider;
import com.solberix.plugin.conversation.auth.ConversationAuthorityType;
import com.solberix.plugin.conversation.auth.ConversationPrivilegeType;
import com.solberix.plugin.conversation.cluster.redirect.ClusterRedirectSessionListener;
import com.solberix.plugin.conversation.cluster.redirect.ConversationRedirectProvider;
import com.solberix.plugin.conversation.connector.config.FineOpsConnectorConfig;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.context.OpsCondition;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.conversation.dc.DCFieldRelationService;
import com.solberix.plugin.conversation.dc.DCPreloadService;
import com.solberix.plugin.conversation.entity.monitor.MonitorConfirmableWordEntity;
import com.solberix.plugin.conversation.entity.monitor.MonitorFeedbackRecordEntity;
import com.solberix.plugin.conversation.entity.monitor.MonitorQueryRecordEntity;
import com.solberix.plugin.conversation.recommand.statistician.StatisticianSessionListener;
import com.solberix.plugin.conversation.schedule.ConversationScheduleService;
import com.solberix.plugin.conversation.schedule.DailyLongTableCleanJob;
import com.solberix.plugin.conversation.schedule.MonitorRecordCleanScheduleJob;
import com.solberix.plugin.conversation.service.ConversationInvalidateCacheService;
import com.solberix.plugin.conversation.service.SubjectPreloadService;
import com.solberix.plugin.conversation.session.ConnectorLoadBalanceSessionListener;
import com.solberix.plugin.conversation.session.ConversationSessionManager;
import com.solberix.plugin.conversation.session.SubjectEditSessionListener;
import com.solberix.plugin.conversation.session.cache.ConversationSessionCacheManager;
import com.solberix.plugin.conversation.session.listener.FineSessionListenerManager;
import com.solberix.plugin.conversation.session.listener.SessionListenerManager;
import com.solberix.plugin.conversation.session.memory.SessionCacheMemoryTrigger;
import com.solberix.plugin.conversation.session.memory.SessionMemoryListener;
import com.solberix.plugin.conversation.session.memory.TableVisitRecordListener;
import com.solberix.plugin.conversation.starter.AIPluginStarter;
import com.solberix.plugin.conversation.starter.AIPluginStarterManager;
import com.solberix.plugin.conversation.starter.ExceptionConnectorStarter;
import com.solberix.plugin.conversation.starter.ExceptionControllerStarter;
import com.solberix.plugin.conversation.starter.ExceptionHandlerStarterManager;
import com.solberix.plugin.conversation.thread.ConversationThreadPool;
import com.solberix.plugin.conversation.thread.ConversationThreadPoolManager;
import com.solberix.plugin.conversation.upgrade.ConversationUpgradeManager;
import com.solberix.plugin.conversation.user.task.ConversationUserSubjectFrequencyTask;
import com.solberix.plugin.conversation.util.ConversationEnvironmentUtil;
import com.solberix.plugin.copilot.config.FineAIConfigImpl;
import com.fr.cluster.ClusterBridge;
import com.fr.decision.authority.AuthorityContext;
import com.fr.decision.authority.base.constant.type.authority.AuthorityType;
import com.fr.decision.system.monitor.gc.load.LoadEvent;
import com.fr.decision.webservice.impl.privilege.RoleTypePrivilegeProcessFactory;
import com.fr.decision.webservice.v10.backup.BackupExcludedEntities;
import com.fr.event.EventDispatcher;
import com.fr.invoke.Reflect;
import com.fr.log.FineLoggerFactory;
import com.fr.platform.scaffold.configuration.PlatformScaffoldConfiguration;
import com.fr.plugin.trigger.AbstractPluginConditionalTrigger;
import com.fr.plugin.trigger.PluginTrigger;
import com.fr.third.v2.org.quartz.CronScheduleBuilder;
import com.fr.third.v2.org.quartz.CronTrigger;
import com.fr.third.v2.org.quartz.Trigger;
import com.fr.third.v2.org.quartz.TriggerBuilder;
import com.fr.web.core.cluster.ReportClusterRedirectInterceptor;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ConversationStarter  extends AbstractPluginConditionalTrigger {

    /**
     * Set true only by the start thread, after upgrade and job scheduling and before preloading.
     * close() sets it false first, so conversationStarted() reports the feature as down during
     * teardown.
     */
    private static final AtomicBoolean STARTED = new AtomicBoolean(false);
    /**
     * One shared instance, so the listener passed to EventDispatcher.listen at start is the same
     * object passed to stopListen in close().
     */
    private static final SessionCacheMemoryTrigger SESSION_CACHE_MEMORY_TRIGGER = new SessionCacheMemoryTrigger();
    /**
     * These beans are resolved once, when the class is initialised. Only DC_PRELOAD_SERVICE is
     * null-checked where it is used, so it is the only one the code expects may be absent.
     */
    private static final SubjectPreloadService PRE_LOAD_CONFIG_SERVICE = ConversationContext.getBean(SubjectPreloadService.class);
    private static final DCPreloadService DC_PRELOAD_SERVICE = ConversationContext.getBean(DCPreloadService.class);
    private static final ConversationScheduleService SCHEDULE_SERVICE = ConversationContext.getBean(ConversationScheduleService.class);
    private static final ConversationUpgradeManager UPGRADE_MANAGER = ConversationContext.getBean(ConversationUpgradeManager.class);
    private static final ConversationInvalidateCacheService INVALIDATE_CACHE_SERVICE = ConversationContext.getBean(ConversationInvalidateCacheService.class);
    /**
     * Kept as single instances so unregisterAuthority() removes exactly the privilege type and
     * operator provider that registerAuthority() added.
     */
    private static final ConversationPrivilegeType CONVERSATION_PRIVILEGE_TYPE = new ConversationPrivilegeType();
    private static final ConversationAuthorityOperatorProvider AUTHORITY_OPERATOR_PROVIDER = new ConversationAuthorityOperatorProvider();

    @Override
    public PluginTrigger onceProjectRunning() {
        return new PluginTrigger() {
            @Override
            public void once() {
                // The steps run in order on the calling thread. If registerAuthority() throws, the
                // steps after it are skipped: the cache listener, the profile job, backup
                // exclusion and the upgrade thread.
                FineLoggerFactory.getLogger().info("[ConversationStarter]ai conversation start-up trigger");
                registerExceptionHandlers();
                registerSessionListeners();
                registerMemoryEventListeners();
                registerAuthority();
                INVALIDATE_CACHE_SERVICE.registerListener();
                addUserProfileGeneratorSchedulerJob();
                excludeBackup();
                // Returns at once after starting the background thread, so the "started" log below
                // is written before upgrade and preload have finished.
                conversationUpgrade();
                FineLoggerFactory.getLogger().info("[ConversationStarter]ai conversation started!");
            }

            @Override
            public void close() {
                FineLoggerFactory.getLogger().info("[ConversationStarter]ai conversation close");
                // Cleared before anything is torn down, so code that checks conversationStarted()
                // stops treating the plugin as ready.
                STARTED.set(false);
                cleanCache();
                INVALIDATE_CACHE_SERVICE.unregisterListener();
                EventDispatcher.stopListen(SESSION_CACHE_MEMORY_TRIGGER);
                // The preload service may be missing, so its listener is stopped only when the
                // bean exists.
                if (DC_PRELOAD_SERVICE != null) {
                    DC_PRELOAD_SERVICE.stopListener();
                }
                unregisterSessionListener();
                // Shuts down the pool of every ConversationThreadPoolManager constant, whether or
                // not that pool was used.
                Arrays.stream(ConversationThreadPoolManager.values())
                        .map(ConversationThreadPoolManager::getConversationTreadPool)
                        .forEach(ConversationThreadPool::shutdown);
                FineAIConfigImpl.getInstance().shutdownScheduler();
                FineOpsConnectorConfig.getInstance().shutdownScheduler();
                // Authority is removed last, after caches, listeners and schedulers are gone.
                unregisterAuthority();
                FineLoggerFactory.getLogger().info("[ConversationStarter]ai conversation closed!");
            }
        };
    }

    /**
     * 排除Conversation 插件导出
     */
    private static void excludeBackup() {
        // Registers the three monitor record entities with the platform's backup exclusion list,
        // so their tables are left out of backups.
        BackupExcludedEntities.getInstance().add(MonitorQueryRecordEntity.class);
        BackupExcludedEntities.getInstance().add(MonitorConfirmableWordEntity.class);
        BackupExcludedEntities.getInstance().add(MonitorFeedbackRecordEntity.class);
    }

    private static void conversationUpgrade() {
        // Runs off the trigger thread because it may block indefinitely waiting for the database.
        new Thread(() -> {
            /*
              Make sure that dbAccessor is opened before use
             */
            while (ConversationDBAccessorManager.getDbAccessor() == null) {
                try {
                    TimeUnit.MILLISECONDS.sleep(500);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            // Upgrade needs the DB accessor, so it runs only after the wait loop has seen a
            // non-null accessor.
            UPGRADE_MANAGER.upgrade();
            removeAnalysisPlanAuth();
            scheduleDailyLongTableCleanJob();
            scheduleMonitorRecordCleanJob();
            shutdownLeftoverThreads();
            // Set before preloading, so a failure caught below still leaves the plugin reported as
            // started.
            STARTED.set(true);
            try {
                // In the DC case, subject field relations are built before the schema refresh.
                // Subject refresh runs in every case.
                if (DC_PRELOAD_SERVICE != null) {
                    ConversationContext.getBean(DCFieldRelationService.class).buildSubjectFieldRelation();
                    DC_PRELOAD_SERVICE.refreshSchema();
                }
                PRE_LOAD_CONFIG_SERVICE.refreshAllSubjects();
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("Preload on start up failed", e);
            }
        }, "Conversation-plugin-start-thread").start();
    }

    private static void unregisterSessionListener() {
        SessionListenerManager listenerManager = FineSessionListenerManager.getListenerManager();
        // removeAll clears every listener held by the shared manager, not only the ones registered
        // in registerSessionListeners().
        listenerManager.removeAll();
    }

    private static void cleanCache() {
        // Clears the session manager's cache plus the SCHEMA and INDEX session caches, so no
        // cached state outlives the plugin.
        ConversationContext.getBean(ConversationSessionManager.class).clearSessionCache();
        ConversationSessionCacheManager.SCHEMA.getCache().clearSessionCache();
        ConversationSessionCacheManager.INDEX.getCache().clearSessionCache();
    }

    private void registerAuthority() {
        try {
            //防止重复注册的异常
            unregisterAuthority();
            AuthorityContext.registerExternalAuthorityController(AUTHORITY_OPERATOR_PROVIDER);
            RoleTypePrivilegeProcessFactory.registerExternalPrivilegeType(CONVERSATION_PRIVILEGE_TYPE);
            AuthorityType.registerAuthorityType(ConversationAuthorityType.TYPE);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Register Conversation Authority failed", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Removes the "analysis plan" authority entry outside the DC environment
     */
    private static void removeAnalysisPlanAuth() {
        // Only outside the DC environment. A failure here is logged and does not stop the rest of
        // the start thread.
        if (!ConversationEnvironmentUtil.isDCEnv()) {
            try {
                PlatformScaffoldConfiguration.getPlatformScaffoldDBProvider().getAuthorityContextProvider()
                        .getAuthorityController().remove("plugin-bi-intelligent-qa-config-analysis-plan");
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("Remove dc authority config analysis-plan failed", e);
            }
        }
    }

    /**
     * Public and safe to call before anything is registered: map removals on absent keys do
     * nothing, and the 281 lookup returns null.
     */
    public void unregisterAuthority() {
        // Reflection reaches AuthorityContext's private extensibleManager, then its
        // authorityOperatorProviderMap. It removes the entry keyed by this provider's authority
        // entity type, which registerExternalAuthorityController added.
        Reflect extensibleManagerReflect = Reflect.on("com.fr.decision.authority.AuthorityContext").field("extensibleManager");
        ((Map) extensibleManagerReflect.field("authorityOperatorProviderMap").get()).remove(AUTHORITY_OPERATOR_PROVIDER.getAuthorityEntityType());
        RoleTypePrivilegeProcessFactory.unregisterExternalPrivilegeType(CONVERSATION_PRIVILEGE_TYPE);
        // Reads AuthorityType's static typeMap by reflection, because the code here only removes
        // the entry directly from that map.
        Map<Integer, AuthorityType> authorityTypeMapReflect = (Map) Reflect.on("com.fr.decision.authority.base.constant.type.authority.AuthorityType").field("typeMap").get();
        // Looks up the entry under the fixed code 281, the code whose removal is guarded below.
        AuthorityType authorityType = authorityTypeMapReflect.get(281);
        //只移除本插件注册的权限类型，避免误删同码的其他类型
        if (authorityType != null && authorityType.getClass().getSimpleName().contains("ConversationAuthorityType")) {
            authorityTypeMapReflect.remove(281);
        }
    }

    private static void addUserProfileGeneratorSchedulerJob() {
        // The one-off start time is captured before the triggers are built. For example, if now is
        // 10:15:30 local time, the one-off run is at 10:16:30 in the system default zone.
        LocalDateTime localDateTime = LocalDateTime.now().plusMinutes(1);
        // The Quartz cron "0 0 1 * * ?" fires at 01:00:00 every day. The cast holds because a cron
        // schedule builder produces a CronTrigger.
        CronTrigger cronTrigger = (CronTrigger) TriggerBuilder.newTrigger().withIdentity("AIConversationUserProfileGenerator_schedule")
                .withSchedule(CronScheduleBuilder.cronSchedule("0 0 1 * * ?"))
                .build();
        ConversationScheduleService
                conversationScheduleService = ConversationContext.getBean(ConversationScheduleService.class);
        // Unlike the two clean jobs, this commit is not guarded by an exist() check.
        conversationScheduleService.commit("AIConversationUserProfileGenerator_schedule", ConversationUserSubjectFrequencyTask.class, cronTrigger);
        //启动时也触发一次，时间为当前时间+1min
        Trigger startNowTrigger = TriggerBuilder.newTrigger().withIdentity("AIConversationUserProfileGenerator_now")
                .startAt(Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant())).build();
        conversationScheduleService.commit("AIConversationUserProfileGenerator_now", ConversationUserSubjectFrequencyTask.class, startNowTrigger);
    }

    private static void registerSessionListeners() {
        SessionListenerManager listenerManager = FineSessionListenerManager.getListenerManager();
        // These four listeners are registered in every environment. Cluster and ops listeners are
        // added only when their checks below pass.
        listenerManager.register(new SubjectEditSessionListener());
        listenerManager.register(new StatisticianSessionListener());
        listenerManager.register(new SessionMemoryListener());
        listenerManager.register(new TableVisitRecordListener());
        // In cluster mode, the redirect listener and both session redirect providers are installed
        // together, so conversation and assistant sessions get redirect providers.
        if (isCluster()) {
            listenerManager.register(new ClusterRedirectSessionListener());
            //设置获取附属节点函数
            ReportClusterRedirectInterceptor.registerSessionRedirectProvider(new ConversationRedirectProvider());
            ReportClusterRedirectInterceptor.registerSessionRedirectProvider(new AIAssistantRedirectProvider());
        }
        if (isOpsEnv()) {
            listenerManager.register(new ConnectorLoadBalanceSessionListener());
        }
    }

    /**
     * Delegates to a new OpsCondition on each call, so the result reflects the environment at call
     * time.
     */
    private static boolean isOpsEnv() {
        return new OpsCondition().matches();
    }

    /**
     * True only when the spider cluster switch is not closed and ClusterBridge reports cluster
     * mode.
     */
    private static boolean isCluster() {
        if (SystemConfigManager.getSystemConfig().getCloseSpiderCluster()) {
            //蜘蛛集群开关是否关闭
            return false;
        }
        return ClusterBridge.isClusterMode();
    }

    private static void registerExceptionHandlers() {
        // Registers two starters, then calls onStart on every starter the manager returns,
        // including any registered there before.
        AIPluginStarterManager starterManager = ExceptionHandlerStarterManager.getInstance();
        starterManager.register(new ExceptionControllerStarter());
        starterManager.register(new ExceptionConnectorStarter());
        List<AIPluginStarter> starters = starterManager.getAllStarters();
        for (AIPluginStarter starter : starters) {
            starter.onStart();
        }
    }

    private static void registerMemoryEventListeners() {
        // The memory trigger is notified on LoadEvent.NOTIFICATION until close() stops listening
        // with the same instance.
        EventDispatcher.listen(LoadEvent.NOTIFICATION, SESSION_CACHE_MEMORY_TRIGGER);
    }

    /**
     * Readiness check backed by STARTED. It is false until the start thread passes the upgrade and
     * scheduling steps.
     */
    public static boolean conversationStarted() {
        return STARTED.get();
    }

    private static void scheduleMonitorRecordCleanJob() {
        String monitorRecordCleanJob = "AI_MonitorRecordCleanJob";
        // The exist() check keeps a restart from resubmitting a job already held by the schedule
        // service.
        if (!SCHEDULE_SERVICE.exist(monitorRecordCleanJob)) {
            // The Quartz cron "00 00 23 L * ?" fires at 23:00:00 on the last day of each month,
            // for example January 31 or February 28 in a non-leap year.
            Trigger trigger = TriggerBuilder.newTrigger()
                    .withIdentity(monitorRecordCleanJob)
                    .withSchedule(CronScheduleBuilder.cronSchedule("00 00 23 L * ?"))
                    .build();
            SCHEDULE_SERVICE.commit(monitorRecordCleanJob, MonitorRecordCleanScheduleJob.class, trigger);
        }
    }

    /**
     * Scans all live JVM threads and interrupts those whose names contain either schedule-service
     * marker. An interrupt only requests a stop, and this method does not wait for the threads to
     * exit.
     */
    private static void shutdownLeftoverThreads() {
        try {
            Set<Thread> threads = Thread.getAllStackTraces().keySet();
            for (Thread thread : threads) {
                if (thread.getName().contains("Schema-Cache-Schedule-Service")
                        || thread.getName().contains("Word-Index-Schedule-Service")) {
                    FineLoggerFactory.getLogger().info("conversation try shutdown leftover thread {}", thread.getName());
                    thread.interrupt();
                }
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("conversation shutdown leftover threads error.", e);
        }
    }

    /**
     * 注册定时任务：每天清理长表
     */
    public static void scheduleDailyLongTableCleanJob() {
        // Fires at 04:00:00 every day. Like the monitor job, it is committed only when no job with
        // this name exists yet.
        String dailyLongTableCleanJob = "AI_DailyLongTableCleanJob";
        if (!SCHEDULE_SERVICE.exist(dailyLongTableCleanJob)) {
            Trigger trigger = TriggerBuilder.newTrigger()
                    .withIdentity(dailyLongTableCleanJob)
                    .withSchedule(CronScheduleBuilder.cronSchedule("0 0 4 * * ?"))
                    .build();
            SCHEDULE_SERVICE.commit(dailyLongTableCleanJob, DailyLongTableCleanJob.class, trigger);
        }
    }


}
