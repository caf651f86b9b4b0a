/*
 * Registers and tears down the conversation plugin's runtime hooks with the host platform. On
 * project start, once() registers exception-handler starters, session, memory and metric-set
 * listeners, authority and privilege types, user extra-property keys, web components, user product
 * types, cache listeners, optional IM robot listeners, scheduled jobs and backup exclusions. It
 * then starts a background thread for database-dependent work and launches the AI modules. The
 * background thread waits for a database accessor, runs upgrade, cleanup and recovery, starts IM
 * robots, sets STARTED, and then runs auth sync and preload. close() clears STARTED, interrupts
 * that thread, and reverses most registrations before shutting down schedulers, thread pools and
 * clients. The static beans are resolved once from ConversationContext when the class loads and
 * are shared by both paths.
 */
package com.solberix.plugin.conversation.trigger;

import com.solberix.config.SystemConfigManager;
import com.solberix.config.SystemOptimizationConfig;
import com.solberix.plugin.ai.base.im.IMRobotManager;
import com.solberix.plugin.ai.base.im.wx.listener.FineWXAgentListenerManager;
import com.solberix.plugin.ai.base.im.wx.listener.WXAgentListenerManager;
import com.solberix.plugin.ai.base.launch.AIModuleLauncher;
import com.solberix.plugin.chat.dashboard.es.config.DashboardESClient;
import com.solberix.plugin.chat.dashboard.session.listener.FineDashboardSessionListenerManager;
import com.solberix.plugin.conversation.auth.ConversationAuthorityOperatorProvider;
import com.solberix.plugin.conversation.auth.ConversationAuthorityType;
import com.solberix.plugin.conversation.auth.ConversationPrivilegeType;
import com.solberix.plugin.conversation.bean.config.im.IMRobotConfigBean;
import com.solberix.plugin.conversation.cluster.redirect.ClusterRedirectSessionListener;
import com.solberix.plugin.conversation.cluster.redirect.DoraRedirectSessionListener;
import com.solberix.plugin.conversation.cluster.redirect.api.WXRequestRedirectListener;
import com.solberix.plugin.conversation.component.ConversationBIDirectoryComponent;
import com.solberix.plugin.conversation.component.ConversationBIPrivilegeComponent;
import com.solberix.plugin.conversation.component.ConversationBIUserComponent;
import com.solberix.plugin.conversation.component.ConversationDecisionBiComponent;
import com.solberix.plugin.conversation.connector.config.ConnectorConfig;
import com.solberix.plugin.conversation.connector.config.FineOpsConnectorConfig;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.context.MetricSetCondition;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.conversation.entity.monitor.MonitorConfirmableWordEntity;
import com.solberix.plugin.conversation.entity.monitor.MonitorFeedbackRecordEntity;
import com.solberix.plugin.conversation.entity.monitor.MonitorLogEntity;
import com.solberix.plugin.conversation.entity.monitor.MonitorQueryRecordEntity;
import com.solberix.plugin.conversation.lic.VT4QA;
import com.solberix.plugin.conversation.repository.monitor.MonitorLogRepo;
import com.solberix.plugin.conversation.schedule.ConversationScheduleService;
import com.solberix.plugin.conversation.schedule.DailyLongTableCleanJob;
import com.solberix.plugin.conversation.schedule.MonitorRecordCleanScheduleJob;
import com.solberix.plugin.conversation.service.ConversationConfigService;
import com.solberix.plugin.conversation.service.ConversationInvalidateCacheService;
import com.solberix.plugin.conversation.service.ConversationSessionService;
import com.solberix.plugin.conversation.session.cache.ConversationSessionCacheManager;
import com.solberix.plugin.conversation.session.listener.ConnectorLoadBalanceSessionListener;
import com.solberix.plugin.conversation.session.listener.FineSessionListenerManager;
import com.solberix.plugin.conversation.session.listener.ReadStatusCleanListener;
import com.solberix.plugin.conversation.session.listener.SessionListenerManager;
import com.solberix.plugin.conversation.session.listener.SubjectEditSessionListener;
import com.solberix.plugin.conversation.session.listener.UpdateSessionStatusListener;
import com.solberix.plugin.conversation.session.manager.ChatSessionManager;
import com.solberix.plugin.conversation.session.manager.ConversationChatSessionManager;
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
import com.solberix.plugin.conversation.user.ChatBIDesignProductType;
import com.solberix.plugin.conversation.user.ChatBIViewProductType;
import com.solberix.plugin.conversation.user.task.ConversationUserSubjectFrequencyTask;
import com.solberix.plugin.conversation.user.type.ChatBIDesignUserKey;
import com.solberix.plugin.conversation.user.type.ChatBIViewUserKey;
import com.solberix.plugin.copilot.CopilotConfig;
import com.solberix.plugin.copilot.config.FineAIConfigImpl;
import com.solberix.plugin.dora.agent.bean.ScheduledPushTaskBean;
import com.solberix.plugin.dora.agent.bean.enums.TaskStatus;
import com.solberix.plugin.dora.agent.core.monitor.MonitorStatus;
import com.solberix.plugin.dora.agent.repository.ScheduledPushTaskRepo;
import com.solberix.plugin.dora.agent.service.agents.AgentService;
import com.solberix.plugin.dora.agent.service.bridge.FineAgentCoreBridgeSseEmitter;
import com.solberix.plugin.dora.agent.service.datacenter.PreloadRefreshCoordinator;
import com.solberix.plugin.dora.agent.service.dataquery.tempsubject.metricset.MetricSetChangeEventListener;
import com.solberix.plugin.dora.agent.service.integration.OpenClawAccessStatBuffer;
import com.solberix.plugin.dora.agent.service.scheduled.ScheduledPushExecutorService;
import com.solberix.plugin.dora.agent.service.session.impl.FineAgentSessionManager;
import com.solberix.plugin.dora.auth.support.DoraAuthBuiltinSyncSupport;
import com.fr.cluster.ClusterBridge;
import com.fr.config.holder.Conf;
import com.fr.decision.authority.AuthorityContext;
import com.fr.decision.authority.base.constant.type.authority.AuthorityType;
import com.fr.decision.authority.data.extra.ExtraPropertyKey;
import com.fr.decision.system.monitor.gc.load.LoadEvent;
import com.fr.decision.web.DirectoryComponent;
import com.fr.decision.web.MainComponent;
import com.fr.decision.web.PrivilegeComponent;
import com.fr.decision.web.UserComponent;
import com.fr.decision.webservice.impl.privilege.RoleTypePrivilegeProcessFactory;
import com.fr.decision.webservice.impl.user.type.UserProductType;
import com.fr.decision.webservice.v10.backup.BackupExcludedEntities;
import com.fr.event.EventDispatcher;
import com.fr.invoke.Reflect;
import com.fr.log.FineLoggerFactory;
import com.fr.platform.scaffold.configuration.PlatformScaffoldConfiguration;
import com.fr.plugin.trigger.AbstractPluginConditionalTrigger;
import com.fr.plugin.trigger.PluginTrigger;
import com.fr.stable.StringUtils;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;
import com.fr.third.v2.org.quartz.CronScheduleBuilder;
import com.fr.third.v2.org.quartz.CronTrigger;
import com.fr.third.v2.org.quartz.Trigger;
import com.fr.third.v2.org.quartz.TriggerBuilder;
import com.fr.transaction.Configurations;
import com.fr.transaction.WorkerAdaptor;
import com.fr.web.struct.Registry;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Starter of the `Conversation` plugin, which is used to manage the lifecycle of the `Conversation` plugin.
 */
public class ConversationStarter extends AbstractPluginConditionalTrigger {

    /**
     * Set only after the background startup thread finishes upgrade, scheduling, recovery and IM
     * robot startup, and before the Dora auth sync and preload. close() resets it to false, so a
     * later start is reported only once its own initialization has run.
     */
    private static final AtomicBoolean STARTED = new AtomicBoolean(false);
    /**
     * Holds the most recent background initialization thread so that close() can interrupt it. It
     * is volatile so that close(), running on another thread, sees the reference written in
     * initializeConversationAsync. It is never cleared, so close() may interrupt a thread that has
     * already finished, which has no effect.
     */
    private static volatile Thread startThread;
    /**
     * A single instance is kept so that the same object passed to EventDispatcher.listen at start
     * is the one passed to stopListen in close().
     */
    private static final SessionCacheMemoryTrigger SESSION_CACHE_MEMORY_TRIGGER = new SessionCacheMemoryTrigger();
    /**
     * Every bean field is resolved during static initialization, so ConversationContext must be
     * able to supply these beans when this class is first loaded.
     */
    private static final PreloadRefreshCoordinator PRELOAD_REFRESH_COORDINATOR =
            ConversationContext.getBean(PreloadRefreshCoordinator.class);
    /**
     * Resolved with getBeanIfPresent and treated as optional: every use in this class checks it
     * for null first.
     */
    private static final MetricSetChangeEventListener METRIC_SET_CHANGE_EVENT_LISTENER =
            ConversationContext.getBeanIfPresent(MetricSetChangeEventListener.class);
    private static final ConversationScheduleService SCHEDULE_SERVICE = ConversationContext.getBean(ConversationScheduleService.class);
    private static final ConversationUpgradeManager UPGRADE_MANAGER = ConversationContext.getBean(ConversationUpgradeManager.class);
    private static final ConversationInvalidateCacheService INVALIDATE_CACHE_SERVICE = ConversationContext.getBean(ConversationInvalidateCacheService.class);
    private static final ConversationSessionService SESSION_SERVICE = ConversationContext.getBean(ConversationSessionService.class);
    /**
     * The privilege type and the authority operator provider are single instances so that
     * unregisterAuthority removes exactly what registerAuthority added. The provider is removed by
     * its entity type, and the privilege type by this same object.
     */
    private static final ConversationPrivilegeType CONVERSATION_PRIVILEGE_TYPE = new ConversationPrivilegeType();
    private static final ConversationAuthorityOperatorProvider AUTHORITY_OPERATOR_PROVIDER = new ConversationAuthorityOperatorProvider();
    /**
     * Every AIModuleLauncher bean, launched in list order at the end of once() and shut down in
     * the same order in close().
     */
    private static final List<AIModuleLauncher> AI_LAUNCHERS = ConversationContext.getBeans(AIModuleLauncher.class);

    /**
     * Optional like the metric-set listener. When it is null, IM listener registration, robot
     * startup and shutdown are all skipped, and removeUnnecessaryAuth removes the IM robot
     * authority entry.
     */
    private static final IMRobotManager IM_ROBOT_MANAGER = ConversationContext.getBeanIfPresent(IMRobotManager.class);
    private static final ConversationConfigService CONFIG_SERVICE = ConversationContext.getBean(ConversationConfigService.class);
    private static final MonitorLogRepo MONITOR_LOG_REPO = ConversationContext.getBean(MonitorLogRepo.class);
    private static final ScheduledPushExecutorService SCHEDULED_PUSH_EXECUTOR_SERVICE = ConversationContext.getBean(ScheduledPushExecutorService.class);
    private static final ScheduledPushTaskRepo SCHEDULED_PUSH_TASK_REPO = ConversationContext.getBean(ScheduledPushTaskRepo.class);
    private static final AgentService AGENT_SERVICE = ConversationContext.getBean(AgentService.class);
    /**
     * These two redirect listeners are held in fields because they are registered with managers
     * other than the conversation session manager. close() must remove these exact objects, since
     * those managers are not cleared with removeAll.
     */
    private static final DoraRedirectSessionListener DORA_REDIRECT_SESSION_LISTENER =
            new DoraRedirectSessionListener();
    private static final ClusterRedirectSessionListener DASHBOARD_REDIRECT_SESSION_LISTENER =
            new ClusterRedirectSessionListener();

    /**
     * Job names used as keys in the schedule service. exist() checks on them stop duplicate jobs
     * on restart, and cancelConversationSchedulerJobs cancels them by the same names.
     */
    private static final String USER_PROFILE_GENERATOR_SCHEDULE_JOB = "AIConversationUserProfileGenerator_schedule";
    private static final String USER_PROFILE_GENERATOR_NOW_JOB = "AIConversationUserProfileGenerator_now";
    private static final String MONITOR_RECORD_CLEAN_JOB = "AI_MonitorRecordCleanJob";
    /**
     * The field name read reflectively from SystemOptimizationConfig in
     * enablePartDimensionCalculate. It must match that class's field exactly, or the lookup fails
     * and the failure is caught and logged there.
     */
    private static final String PART_DIMENSION_CALCULATE_ACTIVE = "partDimensionCalculateActive";

    /**
     * Returns a PluginTrigger whose once() performs startup and whose close() performs teardown.
     * Both work only through the static state of this class.
     */
    @Override
    public PluginTrigger onceProjectRunning() {
        return new PluginTrigger() {
            @Override
            public void once() {
                FineLoggerFactory.getLogger().info("[ConversationStarter]ai conversation start-up trigger");
                // Runs before the other steps and never throws. A failed or skipped enable leaves
                // part dimension calculation as it was and startup continues.
                enablePartDimensionCalculate();
                registerExceptionHandlers();
                // This call can throw IllegalStateException from the multi-node consistency check.
                // The exception is not caught in once(), so every step below it is skipped.
                registerSessionListeners();
                registerMemoryEventListeners();
                if (METRIC_SET_CHANGE_EVENT_LISTENER != null) {
                    METRIC_SET_CHANGE_EVENT_LISTENER.register();
                }
                // registerAuthority rethrows any failure as RuntimeException, which likewise
                // aborts the rest of once().
                registerAuthority();
                registerChatBIUser();
                registerConversationComponent();
                registerUserProductType();
                INVALIDATE_CACHE_SERVICE.registerListener();
                SESSION_SERVICE.registerListener();
                if (IM_ROBOT_MANAGER != null) {
                    registerWXAgentListeners();
                    IM_ROBOT_MANAGER.registerListener();
                }
                addUserProfileGeneratorSchedulerJob();
                excludeBackup();
                // Returns at once. The database-dependent work continues on its own thread, so
                // launchModules and the "started" log run before STARTED is set. Other code checks
                // conversationStarted() to learn when that work has finished.
                initializeConversationAsync();
                launchModules();
                FineLoggerFactory.getLogger().info("[ConversationStarter]ai conversation started!");
            }

            @Override
            public void close() {
                FineLoggerFactory.getLogger().info("[ConversationStarter]ai conversation close");
                // STARTED is cleared before anything else so that conversationStarted() reports
                // false during teardown. The pending start thread is then interrupted so that it
                // stops at its next interrupt check instead of starting IM robots or setting
                // STARTED.
                STARTED.set(false);
                Thread pendingStartThread = startThread;
                if (pendingStartThread != null) {
                    pendingStartThread.interrupt();
                }
                cleanCache();
                unregisterUserProductType();
                unregisterConversationComponent();
                unregisterBackupExcludedEntities();
                INVALIDATE_CACHE_SERVICE.unregisterListener();
                SESSION_SERVICE.unregisterListener();
                EventDispatcher.stopListen(SESSION_CACHE_MEMORY_TRIGGER);
                if (METRIC_SET_CHANGE_EVENT_LISTENER != null) {
                    METRIC_SET_CHANGE_EVENT_LISTENER.unregister();
                }
                unregisterSessionListener();
                // These removals run whether or not cluster mode registered the two redirect
                // listeners at start.
                FineDashboardSessionListenerManager.getListenerManager()
                        .unregister(DASHBOARD_REDIRECT_SESSION_LISTENER);
                FineAgentSessionManager.removeListener(DORA_REDIRECT_SESSION_LISTENER);
                // Removes every WX agent listener, including the redirect listener added only in
                // cluster mode.
                unregisterWXAgentListeners();
                // Active push tasks are unscheduled, and the schedule-service jobs are cancelled
                // right after. The tasks themselves stay ACTIVE and are re-armed by
                // recoverScheduledPushTasks on the next start.
                shutdownScheduledPushTasks();
                cancelConversationSchedulerJobs();
                OpenClawAccessStatBuffer.shutdownIfCreated();
                FineAgentCoreBridgeSseEmitter.shutdownHeartbeatExecutor();
                // Shuts down the pool of each constant returned by
                // ConversationThreadPoolManager.values().
                Arrays.stream(ConversationThreadPoolManager.values())
                        .map(ConversationThreadPoolManager::getConversationTreadPool)
                        .forEach(ConversationThreadPool::shutdown);
                FineAIConfigImpl.getInstance().shutdownScheduler();
                FineOpsConnectorConfig.getInstance().shutdownScheduler();
                // The dashboard search client bean is looked up here rather than held in a field,
                // and its connection is closed.
                ConversationContext.getBean(DashboardESClient.class).closeClient();
                unregisterAuthority();
                shutdownModules();
                // Robots are deleted first, while the manager's scheduler is still running, and
                // only then are the scheduler and the manager's listener stopped.
                if (IM_ROBOT_MANAGER != null) {
                    shutdownIMRobots();
                    IM_ROBOT_MANAGER.shutdownScheduler();
                    IM_ROBOT_MANAGER.unregisterListener();
                }
                FineLoggerFactory.getLogger().info("[ConversationStarter]ai conversation closed!");
            }
        };
    }

    private static void shutdownModules() {
        AI_LAUNCHERS.forEach(AIModuleLauncher::shutdown);
    }

    private static void launchModules() {
        AI_LAUNCHERS.forEach(AIModuleLauncher::launch);
    }

    /**
     * Turns on part dimension calculation only when MetricSet is available and the option is not
     * already active. The Conf held in the named private field is set to true inside a
     * Configurations.update transaction. A false return from update is logged as a failure, and
     * runtime exceptions are logged and swallowed so startup continues.
     */
    private static void enablePartDimensionCalculate() {
        if (!MetricSetCondition.isAvailable()) {
            FineLoggerFactory.getLogger()
                    .info("[ConversationStarter] skip enabling part dimension calculation because MetricSet is unavailable");
            return;
        }
        if (SystemOptimizationConfig.getInstance().partDimensionCalculateActive()) {
            FineLoggerFactory.getLogger().info("[ConversationStarter] part dimension calculation is already enabled");
            return;
        }
        try {
            // The worker is bound to SystemOptimizationConfig.class, so the write inside run() is
            // committed as part of that configuration's transaction.
            boolean updated = Configurations.update(new WorkerAdaptor(SystemOptimizationConfig.class) {

                @Override
                public void run() {
                    Conf<Boolean> active = Reflect.on(SystemOptimizationConfig.getInstance())
                            .field(PART_DIMENSION_CALCULATE_ACTIVE)
                            .get();
                    active.set(true);
                }
            });
            if (!updated) {
                FineLoggerFactory.getLogger()
                        .error("[ConversationStarter] failed to enable part dimension calculation because FineDB configuration transaction was not started");
                return;
            }
            FineLoggerFactory.getLogger().info("[ConversationStarter] part dimension calculation enabled successfully");
        } catch (RuntimeException e) {
            FineLoggerFactory.getLogger().error("[ConversationStarter] failed to enable part dimension calculation", e);
        }
    }

    /**
     * Adds the three monitor record entity classes to the platform's backup exclusion set.
     * unregisterBackupExcludedEntities removes the same three classes on close.
     */
    private static void excludeBackup() {
        BackupExcludedEntities.getInstance().add(MonitorQueryRecordEntity.class);
        BackupExcludedEntities.getInstance().add(MonitorConfirmableWordEntity.class);
        BackupExcludedEntities.getInstance().add(MonitorFeedbackRecordEntity.class);
    }

    /**
     * Removes the classes through the collection returned by getAll(), because the calls shown
     * here add to the set but never remove from it.
     */
    private static void unregisterBackupExcludedEntities() {
        BackupExcludedEntities.getInstance().getAll().remove(MonitorQueryRecordEntity.class);
        BackupExcludedEntities.getInstance().getAll().remove(MonitorConfirmableWordEntity.class);
        BackupExcludedEntities.getInstance().getAll().remove(MonitorFeedbackRecordEntity.class);
    }

    /**
     * Starts the named background thread that performs the startup work needing the database. It
     * polls for the accessor, runs upgrade and the recovery and cleanup helpers, and starts IM
     * robots. It then sets STARTED, runs the Dora auth sync and refreshes preload. Interrupt
     * checks between the phases let close() stop it early.
     */
    private static void initializeConversationAsync() {
        Thread taskThread = new Thread(() -> {
            // Polls every 500 ms with no timeout, so the thread waits for as long as the accessor
            // stays null.
            while (ConversationDBAccessorManager.getDbAccessor() == null) {
                try {
                    TimeUnit.MILLISECONDS.sleep(500);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            // Catches an interrupt that arrived just as the accessor became available, outside the
            // sleep.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            // upgrade(), ensureDoraAgent() and the two job-scheduling calls below are not wrapped
            // here, so an exception from them ends the thread before STARTED is set.
            // removeUnnecessaryAuth, the recovery, cleanup and thread helpers catch their own
            // exceptions.
            UPGRADE_MANAGER.upgrade();
            AGENT_SERVICE.ensureDoraAgent();
            removeUnnecessaryAuth();
            scheduleDailyLongTableCleanJob();
            scheduleMonitorRecordCleanJob();
            recoverScheduledPushTasks();
            cleanupStaleRunningMonitorLogs();
            shutdownLeftoverThreads();
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            if (IM_ROBOT_MANAGER != null) {
                startIMRobots();
            }
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            // STARTED is set before the auth sync and preload, so conversationStarted() can
            // already be true while preload is still running or after it has failed.
            STARTED.set(true);
            ConversationContext.getBean(DoraAuthBuiltinSyncSupport.class).sync();
            try {
                // When the chat dashboard is disabled, its QA authority entry is removed before
                // preload. The same flag is then passed to refreshAll so that preload matches the
                // setting.
                boolean dashboardEnabled = CopilotConfig.getInstance().getLlmEnableBean().isChatDashboardEnabled();
                if (!dashboardEnabled) {
                    PlatformScaffoldConfiguration.getPlatformScaffoldDBProvider().getAuthorityContextProvider()
                            .getAuthorityController()
                            .remove("plugin-bi-intelligent-dashboard-qa");
                }
                PreloadRefreshCoordinator.RefreshResult result = PRELOAD_REFRESH_COORDINATOR.refreshAll(dashboardEnabled);
                // Turns a failed refresh result into an exception, so that it is logged by the
                // same catch as any exception thrown during the refresh.
                result.throwIfFailed();
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("Preload on start up failed", e);
            }
        }, "Conversation-plugin-start-thread");
        // The reference is stored before start() so that close() can find and interrupt the thread
        // as soon as it exists.
        startThread = taskThread;
        taskThread.start();
    }

    /**
     * Removes every listener registered with the conversation session manager, including the
     * ClusterRedirectSessionListener that registerSessionListeners creates without keeping a
     * field.
     */
    private static void unregisterSessionListener() {
        SessionListenerManager listenerManager = FineSessionListenerManager.getListenerManager();
        listenerManager.removeAll();
    }

    /**
     * Stale running records are recovered before the active tasks are re-armed. Any exception from
     * either step is logged and startup continues.
     */
    private static void recoverScheduledPushTasks() {
        try {
            SCHEDULED_PUSH_EXECUTOR_SERVICE.recoverStaleRunningRecords();
            SCHEDULED_PUSH_EXECUTOR_SERVICE.recoverAllActiveTasks();
            FineLoggerFactory.getLogger()
                    .info("[ConversationStarter] recovered scheduled push tasks");
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[ConversationStarter] recover scheduled push tasks failed", e);
        }
    }

    /**
     * Unregisters the schedule of every ACTIVE push task by id and skips null tasks or tasks with
     * an empty id. The logged count is the size of the whole list. For example, with five active
     * tasks, one of which has an empty id, four are unscheduled and count=5 is logged. Any failure
     * is logged and close() continues.
     */
    private static void shutdownScheduledPushTasks() {
        try {
            List<ScheduledPushTaskBean> tasks = SCHEDULED_PUSH_TASK_REPO.findByStatus(TaskStatus.ACTIVE);
            for (ScheduledPushTaskBean task : tasks) {
                if (task == null || StringUtils.isEmpty(task.getId())) {
                    continue;
                }
                SCHEDULED_PUSH_EXECUTOR_SERVICE.unscheduleTask(task.getId());
            }
            FineLoggerFactory.getLogger()
                    .info("[ConversationStarter] shutdown scheduled push tasks, count={}", tasks.size());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[ConversationStarter] shutdown scheduled push tasks failed", e);
        }
    }

    /**
     * Clears the session cache of every ConversationChatSessionManager bean, then the shared
     * schema session cache.
     */
    private static void cleanCache() {
        ConversationContext.getBeans(ConversationChatSessionManager.class).forEach(ChatSessionManager::clearSessionCache);
        ConversationSessionCacheManager.SCHEMA.getCache().clearSessionCache();
    }

    /**
     * Registers the two product type keys that unregisterUserProductType later filters out by
     * identity.
     */
    private void registerUserProductType() {
        UserProductType.registerUserProductType(ChatBIDesignProductType.KEY);
        UserProductType.registerUserProductType(ChatBIViewProductType.KEY);
    }

    /**
     * Each component is registered under a class and key pair, and unregisterConversationComponent
     * removes the same four pairs.
     */
    private void registerConversationComponent() {
        Registry.register(MainComponent.class, ConversationDecisionBiComponent.KEY);
        Registry.register(UserComponent.class, ConversationBIUserComponent.KEY);
        Registry.register(PrivilegeComponent.class, ConversationBIPrivilegeComponent.KEY);
        Registry.register(DirectoryComponent.class, ConversationBIDirectoryComponent.KEY);
    }

    private void unregisterConversationComponent() {
        Registry.remove(MainComponent.class, ConversationDecisionBiComponent.KEY);
        Registry.remove(UserComponent.class, ConversationBIUserComponent.KEY);
        Registry.remove(PrivilegeComponent.class, ConversationBIPrivilegeComponent.KEY);
        Registry.remove(DirectoryComponent.class, ConversationBIDirectoryComponent.KEY);
    }

    /**
     * Removes this plugin's two product types by taking the current array, resetting the registry
     * and re-registering every other type in its original order. For example, [A, design, view, B]
     * becomes [A, B].
     */
    private void unregisterUserProductType() {
        UserProductType[] types = UserProductType.getTypes();
        UserProductType.reset();
        for (UserProductType type : types) {
            if (type != ChatBIDesignProductType.KEY && type != ChatBIViewProductType.KEY) {
                UserProductType.registerUserProductType(type);
            }
        }
    }

    /**
     * Each key is registered in its own try block, so a failure with the design key does not stop
     * the view key from being registered.
     */
    private void registerChatBIUser() {
        try {
            ExtraPropertyKey.registerExtraPropertyKey(ChatBIDesignUserKey.KEY);
        } catch (Exception e) {
            // registration failure is ignored
        }
        try {
            ExtraPropertyKey.registerExtraPropertyKey(ChatBIViewUserKey.KEY);
        } catch (Exception e) {
            // registration failure is ignored
        }
    }

    /**
     * Any earlier registration is cleared first so that registering the provider, privilege type
     * and authority type again starts from a clean state. Any failure is logged and rethrown,
     * which aborts once().
     */
    private void registerAuthority() {
        try {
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
     * The WX request redirect listener is added only in cluster mode. On a single node nothing is
     * registered with the WX agent manager.
     */
    private static void registerWXAgentListeners() {
        WXAgentListenerManager wxAgentListenerManager = FineWXAgentListenerManager.getListenerManager();
        if (isCluster()) {
            wxAgentListenerManager.register(new WXRequestRedirectListener());
        }
    }

    private static void unregisterWXAgentListeners() {
        FineWXAgentListenerManager.getListenerManager().removeAll();
    }

    /**
     * Removes authority entries from the platform's authority controller. The analysis-plan entry
     * is always removed, the report-template entry only when VT4QA.QA_INTELLIGENT_REPORT is not
     * supported, and the IM robot entry only when there is no IM robot manager. Each removal has
     * its own try block, so one failure does not block the others.
     */
    private static void removeUnnecessaryAuth() {
        try {
            PlatformScaffoldConfiguration.getPlatformScaffoldDBProvider().getAuthorityContextProvider()
                    .getAuthorityController()
                    .remove("plugin-bi-intelligent-qa-config-analysis-plan");
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Remove authority config analysis-plan failed", e);
        }

        if (!VT4QA.QA_INTELLIGENT_REPORT.isSupport()) {
            try {
                PlatformScaffoldConfiguration.getPlatformScaffoldDBProvider().getAuthorityContextProvider()
                        .getAuthorityController()
                        .remove("plugin-bi-intelligent-qa-config-report-template");
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("Remove authority config report-template failed", e);
            }
        }

        if (IM_ROBOT_MANAGER == null) {
            try {
                PlatformScaffoldConfiguration.getPlatformScaffoldDBProvider().getAuthorityContextProvider()
                        .getAuthorityController()
                        .remove("plugin-bi-intelligent-qa-config-im-robot");
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("Remove authority config im robot failed", e);
            }
        }
    }

    /**
     * Reverses registerAuthority. The authority operator provider entry is removed by reflection
     * through AuthorityContext's extensibleManager, keyed by the provider's entity type. The
     * external privilege type is unregistered. The typeMap entry under 281 is removed only when
     * its class simple name contains ConversationAuthorityType, so that another type stored under
     * that key is left alone. Also called at the start of registerAuthority.
     */
    public void unregisterAuthority() {
        Reflect extensibleManagerReflect = Reflect.on("com.fr.decision.authority.AuthorityContext").field("extensibleManager");
        Map<Integer, ?> map = extensibleManagerReflect.field("authorityOperatorProviderMap").get();
        map.remove(AUTHORITY_OPERATOR_PROVIDER.getAuthorityEntityType());
        RoleTypePrivilegeProcessFactory.unregisterExternalPrivilegeType(CONVERSATION_PRIVILEGE_TYPE);
        Map<Integer, AuthorityType> authorityTypeMapReflect = Reflect.on("com.fr.decision.authority.base.constant.type.authority.AuthorityType").field("typeMap").get();
        AuthorityType authorityType = authorityTypeMapReflect.get(281);
        if (authorityType != null && authorityType.getClass().getSimpleName().contains("ConversationAuthorityType")) {
            authorityTypeMapReflect.remove(281);
        }
    }

    /**
     * Adds two jobs that run ConversationUserSubjectFrequencyTask: a Quartz cron job every day at
     * 01:00:00 and a one-time job one minute after this call, in the system default zone. For
     * example, a call at 10:15:30 schedules the one-time run for 10:16:30. A job whose name
     * already exists keeps its existing trigger.
     */
    private static void addUserProfileGeneratorSchedulerJob() {
        LocalDateTime localDateTime = LocalDateTime.now().plusMinutes(1);
        if (!SCHEDULE_SERVICE.exist(USER_PROFILE_GENERATOR_SCHEDULE_JOB)) {
            CronTrigger cronTrigger = TriggerBuilder.newTrigger()
                    .withIdentity(USER_PROFILE_GENERATOR_SCHEDULE_JOB)
                    .withSchedule(CronScheduleBuilder.cronSchedule("0 0 1 * * ?"))
                    .build();
            SCHEDULE_SERVICE.commit(USER_PROFILE_GENERATOR_SCHEDULE_JOB, ConversationUserSubjectFrequencyTask.class, cronTrigger);
        }
        if (!SCHEDULE_SERVICE.exist(USER_PROFILE_GENERATOR_NOW_JOB)) {
            Trigger startNowTrigger = TriggerBuilder.newTrigger()
                    .withIdentity(USER_PROFILE_GENERATOR_NOW_JOB)
                    .startAt(Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant()))
                    .build();
            SCHEDULE_SERVICE.commit(USER_PROFILE_GENERATOR_NOW_JOB, ConversationUserSubjectFrequencyTask.class, startNowTrigger);
        }
    }

    /**
     * Cancels all four job names. The daily long table clean job is named by a literal here and in
     * scheduleDailyLongTableCleanJob, and both literals must stay equal for the cancel to reach
     * the job.
     */
    private static void cancelConversationSchedulerJobs() {
        SCHEDULE_SERVICE.cancel(USER_PROFILE_GENERATOR_SCHEDULE_JOB);
        SCHEDULE_SERVICE.cancel(USER_PROFILE_GENERATOR_NOW_JOB);
        SCHEDULE_SERVICE.cancel(MONITOR_RECORD_CLEAN_JOB);
        SCHEDULE_SERVICE.cancel("AI_DailyLongTableCleanJob");
    }

    /**
     * Always registers the five conversation session listeners, and adds the redirect listeners
     * only in cluster mode. The consistency check runs after those registrations, so if it throws
     * they stay registered. The load-balance listener is added only when FineOpsConnectorConfig
     * selects the multi-node path.
     */
    private static void registerSessionListeners() {
        SessionListenerManager listenerManager = FineSessionListenerManager.getListenerManager();
        listenerManager.register(new SubjectEditSessionListener());
        listenerManager.register(new SessionMemoryListener());
        listenerManager.register(new TableVisitRecordListener());
        listenerManager.register(new ReadStatusCleanListener());
        listenerManager.register(new UpdateSessionStatusListener());
        if (isCluster()) {
            listenerManager.register(new ClusterRedirectSessionListener());
            FineDashboardSessionListenerManager.getListenerManager().register(DASHBOARD_REDIRECT_SESSION_LISTENER);
            FineAgentSessionManager.addListener(DORA_REDIRECT_SESSION_LISTENER);
        }
        // 在注册负载均衡 Listener 之前做一次配置一致性校验：必须都空或都非空
        validateMultiNodeConfigConsistency();
        if (FineOpsConnectorConfig.shouldUseMultiNodePath()) {
            listenerManager.register(new ConnectorLoadBalanceSessionListener());
        }
    }

    /**
     * 校验两处多节点配置的一致性：connector 与 fineai 的多节点地址必须都空或都非空，不允许混合配置。
     */
    private static void validateMultiNodeConfigConsistency() {
        // The check compares emptiness only. For example, connector "a,b" and fineAI "" give
        // connectorEmpty=false and fineAIEmpty=true, so the method throws. Two empty values, or
        // two non-empty values, pass.
        String connectorConf = ConnectorConfig.getInstance().getConnectorMultiNodeAddresses();
        String fineAIConf = CopilotConfig.getInstance().getFineAIMultiNodeAddresses();
        boolean connectorEmpty = StringUtils.isEmpty(connectorConf);
        boolean fineAIEmpty = StringUtils.isEmpty(fineAIConf);
        if (connectorEmpty != fineAIEmpty) {
            throw new IllegalStateException("connectorMultiNodeAddresses and fineAIMultiNodeAddresses must be both empty or both non-empty. "
                    + "connectorMultiNodeAddresses=[" + connectorConf + "], fineAIMultiNodeAddresses=[" + fineAIConf + "]");
        }
    }

    /**
     * The closeSpiderCluster system setting forces single-node behaviour even when ClusterBridge
     * reports cluster mode.
     */
    private static boolean isCluster() {
        if (SystemConfigManager.getSystemConfig().getCloseSpiderCluster()) {
            return false;
        }
        return ClusterBridge.isClusterMode();
    }

    /**
     * Registers the two exception starters and then calls onStart on every starter the manager
     * holds, including any registered there before this call.
     */
    private static void registerExceptionHandlers() {
        AIPluginStarterManager starterManager = ExceptionHandlerStarterManager.getInstance();
        starterManager.register(new ExceptionControllerStarter());
        starterManager.register(new ExceptionConnectorStarter());
        List<AIPluginStarter> starters = starterManager.getAllStarters();
        for (AIPluginStarter starter : starters) {
            starter.onStart();
        }
    }

    /**
     * Subscribes the shared memory trigger to LoadEvent.NOTIFICATION. close() stops it with
     * EventDispatcher.stopListen.
     */
    private static void registerMemoryEventListeners() {
        EventDispatcher.listen(LoadEvent.NOTIFICATION, SESSION_CACHE_MEMORY_TRIGGER);
    }

    /**
     * True only between the point the background thread sets STARTED and the next close().
     */
    public static boolean conversationStarted() {
        return STARTED.get();
    }

    /**
     * Registers the monthly monitor record clean job only if no job with that name exists, so a
     * restart does not add a second one.
     */
    private static void scheduleMonitorRecordCleanJob() {
        if (!SCHEDULE_SERVICE.exist(MONITOR_RECORD_CLEAN_JOB)) {
            Trigger trigger = TriggerBuilder.newTrigger()
                    .withIdentity(MONITOR_RECORD_CLEAN_JOB)
                    //每个月最后一天 23:00:00 触发
                    .withSchedule(CronScheduleBuilder.cronSchedule("00 00 23 L * ?"))
                    .build();
            SCHEDULE_SERVICE.commit(MONITOR_RECORD_CLEAN_JOB, MonitorRecordCleanScheduleJob.class, trigger);
        }
    }

    /**
     * Marks every monitor log still in RUNNING as FAILED, with a fixed error message and a
     * completion time. Any failure of the query itself is logged and startup continues. For
     * example, with three RUNNING logs where one update throws, "cleaned up 2 of 3" is logged.
     */
    private static void cleanupStaleRunningMonitorLogs() {
        try {
            QueryConditionImpl condition = new QueryConditionImpl();
            condition.addRestriction(new EqRestriction("status", MonitorStatus.RUNNING.name()));
            List<MonitorLogEntity> runningLogs = MONITOR_LOG_REPO.query(condition);
            if (runningLogs.isEmpty()) {
                return;
            }
            // One timestamp is taken before the loop, so all logs cleaned in one run share the
            // same completion time.
            long now = System.currentTimeMillis();
            int cleaned = 0;
            for (MonitorLogEntity entity : runningLogs) {
                try {
                    entity.setStatus(MonitorStatus.FAILED.name());
                    entity.setErrorMessage("conversation failed due to plugin disabled.");
                    entity.setCompletedAt(now);
                    // Failures on single entities are logged and do not stop the others. The
                    // logged count is the number updated.
                    MONITOR_LOG_REPO.update(entity);
                    cleaned++;
                } catch (Exception e) {
                    FineLoggerFactory.getLogger().error("[ConversationStarter] update stale running monitor log failed", e);
                }
            }
            FineLoggerFactory.getLogger().info("[ConversationStarter] cleaned up {} of {} stale RUNNING monitor logs", cleaned, runningLogs.size());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[ConversationStarter] cleanup stale running monitor logs failed", e);
        }
    }

    /**
     * Interrupts every live thread whose name contains either of the two schedule-service names.
     * interrupt() only sets the flag, so each thread stops only if its own code reacts to it. Any
     * error is logged and startup continues.
     */
    private static void shutdownLeftoverThreads() {
        try {
            Set<Thread> threads = Thread.getAllStackTraces().keySet();
            for (Thread thread : threads) {
                if (thread.getName().contains("Schema-Cache-Schedule-Service") || thread.getName().contains("Word-Index-Schedule-Service")) {
                    FineLoggerFactory.getLogger().info("conversation try shutdown leftover thread {}", thread.getName());
                    thread.interrupt();
                }
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("conversation shutdown leftover threads error.", e);
        }
    }

    /**
     * Public and idempotent: the job is committed only when no job with that name exists.
     */
    public static void scheduleDailyLongTableCleanJob() {
        if (!SCHEDULE_SERVICE.exist("AI_DailyLongTableCleanJob")) {
            Trigger trigger = TriggerBuilder.newTrigger()
                    .withIdentity("AI_DailyLongTableCleanJob")
                    // 每天凌晨 4 点执行
                    .withSchedule(CronScheduleBuilder.cronSchedule("0 0 4 * * ?"))
                    .build();
            SCHEDULE_SERVICE.commit("AI_DailyLongTableCleanJob", DailyLongTableCleanJob.class, trigger);
        }
    }

    /**
     * Starts one IM robot per stored config. A failure is logged with that config's id and does
     * not stop the remaining robots.
     */
    private static void startIMRobots() {
        List<IMRobotConfigBean> robotConfigBeans = CONFIG_SERVICE.getIMRobotConfigs();
        robotConfigBeans.forEach(configBean -> {
            try {
                IM_ROBOT_MANAGER.createAndStartIMRobot(configBean);
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("[ConversationStarter] failed to start im robot, id: " + configBean.getId(), e);
            }
        });
    }

    /**
     * Deletes each robot id the manager reports. A failure is logged with its id and the loop
     * continues with the rest.
     */
    private static void shutdownIMRobots() {
        IM_ROBOT_MANAGER.getIMRobotIds().forEach(id -> {
            try {
                IM_ROBOT_MANAGER.deleteIMRobot(id);
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("[ConversationStarter] failed to shutdown im robot, id: " + id, e);
            }
        });
    }
}
