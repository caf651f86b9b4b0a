/*
 * Starts and stops the conversation plugin's services when the platform runs this trigger's once()
 * and close() callbacks. once() registers exception handlers, session and memory listeners,
 * authority types, user extra properties, web components, product types and schedule jobs, then
 * launches the AI modules. Work that needs the database (upgrade, cleanup jobs, push task
 * recovery, IM robots and preloading) runs on a background thread, which sets the shared STARTED
 * flag partway through. close() clears STARTED first, then undoes the registrations, cancels jobs,
 * and shuts down executors, AI modules and IM robots. Many collaborators are static fields
 * resolved from ConversationContext when the class is initialized, so both callbacks and every
 * static helper share the same instances.
 */
package com.solberix.plugin.conversation.trigger;

import com.solberix.config.SystemConfigManager;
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
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.conversation.dc.DCFieldRelationService;
import com.solberix.plugin.conversation.dc.DCPreloadService;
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
import com.solberix.plugin.conversation.service.PreloadService;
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
import com.solberix.plugin.conversation.util.ConversationEnvironmentUtil;
import com.solberix.plugin.copilot.CopilotConfig;
import com.solberix.plugin.copilot.config.FineAIConfigImpl;
import com.solberix.plugin.dora.agent.bean.ScheduledPushTaskBean;
import com.solberix.plugin.dora.agent.bean.enums.TaskStatus;
import com.solberix.plugin.dora.agent.core.monitor.MonitorStatus;
import com.solberix.plugin.dora.agent.repository.ScheduledPushTaskRepo;
import com.solberix.plugin.dora.agent.service.agents.AgentService;
import com.solberix.plugin.dora.agent.service.bridge.FineAgentCoreBridgeSseEmitter;
import com.solberix.plugin.dora.agent.service.integration.OpenClawAccessStatBuffer;
import com.solberix.plugin.dora.agent.service.scheduled.ScheduledPushExecutorService;
import com.solberix.plugin.dora.agent.service.session.impl.FineAgentSessionManager;
import com.solberix.plugin.dora.auth.support.DoraAuthBuiltinSyncSupport;
import com.fr.cluster.ClusterBridge;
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
import com.fr.event.Event;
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
import com.fr.web.struct.Atom;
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
 * Every field is static, so any instance of this trigger shares the same flag, listeners and
 * services.
 */
public class ConversationStarter extends AbstractPluginConditionalTrigger {

    /**
     * Set to true in one place, inside the async initialization thread after IM robots are
     * started. close() resets it to false before any teardown, and conversationStarted() exposes
     * it to other code.
     */
    private static final AtomicBoolean STARTED = new AtomicBoolean(false);

    /**
     * Kept as a single instance because close() must pass the same object to
     * EventDispatcher.stopListen that registerMemoryEventListeners passed to listen.
     */
    private static final SessionCacheMemoryTrigger SESSION_CACHE_MEMORY_TRIGGER = new SessionCacheMemoryTrigger();

    /**
     * These beans are looked up when the class is initialized, so ConversationContext must be able
     * to supply them before ConversationStarter is first loaded.
     */
    private static final PreloadService PRE_LOAD_CONFIG_SERVICE = ConversationContext.getBean(PreloadService.class);
    /**
     * Treated as optional: each use is behind a null check, so without this bean schema refresh,
     * field-relation building and listener shutdown are skipped.
     */
    private static final DCPreloadService DC_PRELOAD_SERVICE = ConversationContext.getBean(DCPreloadService.class);
    private static final ConversationScheduleService SCHEDULE_SERVICE = ConversationContext.getBean(ConversationScheduleService.class);
    private static final ConversationUpgradeManager UPGRADE_MANAGER = ConversationContext.getBean(ConversationUpgradeManager.class);
    private static final ConversationInvalidateCacheService INVALIDATE_CACHE_SERVICE = ConversationContext.getBean(ConversationInvalidateCacheService.class);
    private static final ConversationSessionService SESSION_SERVICE = ConversationContext.getBean(ConversationSessionService.class);
    private static final ConversationPrivilegeType CONVERSATION_PRIVILEGE_TYPE = new ConversationPrivilegeType();

    private static final ConversationAuthorityOperatorProvider AUTHORITY_OPERATOR_PROVIDER = new ConversationAuthorityOperatorProvider();
    /**
     * The launchers are launched in list order as the last step of once() and shut down in close()
     * after authority is unregistered.
     */
    private static final List<AIModuleLauncher> AI_LAUNCHERS = ConversationContext.getBeans(AIModuleLauncher.class);
    /**
     * When this bean is null, IM support is off. WX and IM listeners are not registered, robots
     * are not started, the IM robot config authority is removed at startup, and close() skips
     * robot shutdown.
     */
    private static final IMRobotManager IM_ROBOT_MANAGER = ConversationContext.getBean(IMRobotManager.class);
    private static final ConversationConfigService CONFIG_SERVICE = ConversationContext.getBean(ConversationConfigService.class);
    private static final MonitorLogRepo MONITOR_LOG_REPO = ConversationContext.getBean(MonitorLogRepo.class);
    private static final ScheduledPushExecutorService SCHEDULED_PUSH_EXECUTOR_SERVICE = ConversationContext.getBean(ScheduledPushExecutorService.class);
    private static final ScheduledPushTaskRepo SCHEDULED_PUSH_TASK_REPO = ConversationContext.getBean(ScheduledPushTaskRepo.class);
    private static final AgentService AGENT_SERVICE = ConversationContext.getBean(AgentService.class);

    /**
     * Kept as a field so close() removes from FineAgentSessionManager the same instance that
     * registerSessionListeners added in cluster mode.
     */
    private static final DoraRedirectSessionListener DORA_REDIRECT_SESSION_LISTENER = new DoraRedirectSessionListener();
    //仪表板会话重定向监听器，用于将面板侧会话重定向到其他节点
    private static final ClusterRedirectSessionListener DASHBOARD_REDIRECT_SESSION_LISTENER = new ClusterRedirectSessionListener();

    // user profile generate schedule job
    private static final String USER_PROFILE_GENERATOR_SCHEDULE_JOB = "AIConversationUserProfileGenerator_schedule";
    /**
     * Both the _schedule job and this _now job run ConversationUserSubjectFrequencyTask. The first
     * recurs daily, while this one fires once shortly after startup.
     */
    private static final String USER_PROFILE_GENERATOR_NOW_JOB = "AIConversationUserProfileGenerator_now";
    /**
     * Together with the two user profile job names, these names identify jobs in SCHEDULE_SERVICE.
     * exist() checks them before a commit, and cancelConversationSchedulerJobs cancels all four by
     * name.
     */
    private static final String MONITOR_RECORD_CLEAN_JOB = "AI_MonitorRecordCleanJob";
    private static final String DAILY_LONG_TABLE_CLEAN_JOB = "AI_DailyLongTableCleanJob";


    @Override
    public PluginTrigger onceProjectRunning() {
        // The platform calls once() when the project is running and close() when the plugin stops.
        return new PluginTrigger() {
            @Override
            public void once() {
                // The steps below run synchronously in this order. A mismatched multi-node config
                // throws from registerSessionListeners, and registerAuthority rethrows on failure;
                // either exception stops every later step, including the async initialization and
                // module launch, and the "started" log is then not written.
                FineLoggerFactory.getLogger().info("[ConversationStarter]ai conversation start-up trigger");
                //兜底异常处理
                registerExceptionHandlers();
                //用户对话相关事件注册
                registerSessionListeners();
                //内存事件注册
                registerMemoryEventListeners();
                //权限注册
                registerAuthority();
                //ChatBI用户属性注册
                registerChatBIUser();
                //组件注册
                registerConversationComponent();
                //产品注册
                registerUserProductType();
                //缓存监听器注册
                INVALIDATE_CACHE_SERVICE.registerListener();
                // The session service listener is paired with the cache invalidation listener
                // here, and close() unregisters the two as a pair.
                SESSION_SERVICE.registerListener();
                //微信、IM监听器注册
                if (IM_ROBOT_MANAGER != null) {
                    // Adds the WX redirect listener only in cluster mode; the IM manager's own
                    // listener is registered right after.
                    registerWXAgentListeners();
                    IM_ROBOT_MANAGER.registerListener();
                }
                //注册用户画像生成调度任务
                addUserProfileGeneratorSchedulerJob();
                //excludeBackup
                excludeBackup();
                //初始化
                initializeConversationAsync();
                //启动模块
                launchModules();

                // Logged as soon as the background thread has been started, not when it finishes,
                // so conversationStarted() may still return false at this point.
                FineLoggerFactory.getLogger().info("[ConversationStarter]ai conversation started!");
            }


            @Override
            public void close() {
                FineLoggerFactory.getLogger().info("[ConversationStarter]ai conversation close");
                // Cleared before teardown, so code that checks conversationStarted() sees false
                // while listeners and pools are being removed.
                STARTED.set(false);
                //清除缓存
                cleanCache();
                //产品类型取消
                unregisterUserProductType();
                //组件取消
                unregisterConversationComponent();
                //备份排除实体卸载
                unregisterBackupExcludedEntities();
                //缓存监听器取消
                INVALIDATE_CACHE_SERVICE.unregisterListener();
                SESSION_SERVICE.unregisterListener();
                //内存事件取消
                EventDispatcher.stopListen(SESSION_CACHE_MEMORY_TRIGGER);
                //DC预加载监听器取消
                if (DC_PRELOAD_SERVICE != null) {
                    // Stops the DC preload listener under the same null check used at startup.
                    DC_PRELOAD_SERVICE.stopListener();
                }
                //用户会话监听相关事件取消
                unregisterSessionListener();
                //仪表板会话监听取消
                FineDashboardSessionListenerManager.getListenerManager().unregister(DASHBOARD_REDIRECT_SESSION_LISTENER);
                //Dora会话重定向监听取消
                FineAgentSessionManager.removeListener(DORA_REDIRECT_SESSION_LISTENER);

                //微信、IM监听器取消
                unregisterWXAgentListeners();
                // scheduled push: unschedule active tasks
                shutdownScheduledPushTasks();
                //取消调度任务
                cancelConversationSchedulerJobs();
                // 关闭 OpenClaw 访问统计缓存
                OpenClawAccessStatBuffer.shutdownIfCreated();
                //关闭agent推送的长链接心跳检测线程
                FineAgentCoreBridgeSseEmitter.shutdownHeartbeatExecutor();
                // Iterates over every ConversationThreadPoolManager constant and shuts down the
                // pool that constant holds.
                Arrays.stream(ConversationThreadPoolManager.values())
                        .map(ConversationThreadPoolManager::getConversationTreadPool)
                        .forEach(ConversationThreadPool::shutdown);
                FineAIConfigImpl.getInstance().shutdownScheduler();
                FineOpsConnectorConfig.getInstance().shutdownScheduler();
                // The ES client is fetched from the context here instead of being cached in a
                // static field.
                ConversationContext.getBean(DashboardESClient.class).closeClient();
                //权限关闭
                unregisterAuthority();

                //模块关闭
                shutdownModules();
                // Robots are deleted one by one first, with per-robot error logging, and only then
                // are the manager's scheduler and listener shut down.
                if (IM_ROBOT_MANAGER != null) {
                    //关闭所有IM机器人
                    shutdownIMRobots();

                    IM_ROBOT_MANAGER.shutdownScheduler();

                    IM_ROBOT_MANAGER.unregisterListener();
                }
                FineLoggerFactory.getLogger().info("[ConversationStarter]ai conversation closed!");
            }
        };
    }

    // ==================================================
    // AI模块关闭
    // ==================================================
    private static void shutdownModules() {
        // forEach stops at the first launcher whose shutdown throws, and the exception then leaves
        // close() before the IM shutdown steps that follow.
        AI_LAUNCHERS.forEach(AIModuleLauncher::shutdown);
    }


    // ==================================================
    // AI模块启动
    // ==================================================
    private static void launchModules() {
        // Launchers start in the order ConversationContext returned them, and an exception from
        // one stops the remaining launches.
        AI_LAUNCHERS.forEach(AIModuleLauncher::launch);
    }

    // ==================================================
    // BACKUP EXCLUDED ENTITIES
    // ==================================================
    private static void excludeBackup() {
        // Excludes the three monitor record entity classes from platform backups;
        // unregisterBackupExcludedEntities removes the same three on close.
        BackupExcludedEntities.getInstance().add(MonitorQueryRecordEntity.class);
        BackupExcludedEntities.getInstance().add(MonitorConfirmableWordEntity.class);
        BackupExcludedEntities.getInstance().add(MonitorFeedbackRecordEntity.class);
    }

    private static void unregisterBackupExcludedEntities() {
        // Reverses excludeBackup by removing each class from the collection returned by getAll().
        BackupExcludedEntities.getInstance().getAll().remove(MonitorQueryRecordEntity.class);
        BackupExcludedEntities.getInstance().getAll().remove(MonitorConfirmableWordEntity.class);
        BackupExcludedEntities.getInstance().getAll().remove(MonitorFeedbackRecordEntity.class);
    }

    // ==================================================
    // POST SERVER STARTUP TASK
    // ==================================================
    private static void initializeConversationAsync() {
        // Runs on a thread named "Conversation-plugin-start-thread" so once() returns without
        // waiting for the database. The loop below polls every 500 ms with no time limit. For
        // example, an accessor that appears 1.2 s after start is seen on the check at 1.5 s, after
        // three sleeps.
        new Thread(() -> {
            //等待数据库连接就绪
            while (ConversationDBAccessorManager.getDbAccessor() == null) {
                try {
                    TimeUnit.MILLISECONDS.sleep(500);
                } catch (InterruptedException e) {
                    // An interrupt during the wait is rethrown unchecked, which ends this thread
                    // before upgrade runs, and STARTED stays false.
                    throw new RuntimeException(e);
                }
            }
            //先执行升级操作，升级执行完再执行之后的操作
            UPGRADE_MANAGER.upgrade();
            //确保 Dora Agent 存在
            AGENT_SERVICE.ensureDoraAgent();
            //移除无需权限
            removeUnnecessaryAuth();
            //新建长表清理调度任务
            scheduleDailyLongTableCleanJob();
            // 安排 AI 监控记录清理任务
            scheduleMonitorRecordCleanJob();
            //恢复定时推送任务
            recoverScheduledPushTasks();
            // 清理因插件停用而残留的RUNNING状态监控日志
            cleanupStaleRunningMonitorLogs();
            //关闭残留的线程
            shutdownLeftoverThreads();
            //启动IM机器人
            if (IM_ROBOT_MANAGER != null) {
                // Robots start only after upgrade and the stale-record cleanups have run, and each
                // robot is started inside its own try in startIMRobots.
                startIMRobots();
            }
            //系统启动完毕
            STARTED.set(true);

            // Dora内置数据同步
            ConversationContext.getBean(DoraAuthBuiltinSyncSupport.class).sync();
            //开启预加载
            try{
                // All preloading shares one try. A failure in refreshSchema, for example, skips
                // field relations and the subject and dashboard refresh, but STARTED has already
                // been set to true.
                if (DC_PRELOAD_SERVICE != null) {
                    DC_PRELOAD_SERVICE.refreshSchema();
                    //初始化字段关联关系
                    ConversationContext.getBean(DCFieldRelationService.class).buildSubjectFieldRelation();
                }
                PRE_LOAD_CONFIG_SERVICE.refreshAllSubjects();
                // When chat dashboards are disabled, the dashboard QA authority node is removed
                // instead of preloading dashboards. This check runs on every startup.
                if (CopilotConfig.getInstance().getLlmEnableBean().isChatDashboardEnabled()) {
                    PRE_LOAD_CONFIG_SERVICE.refreshAllDashboards();
                } else {
                    PlatformScaffoldConfiguration.getPlatformScaffoldDBProvider()
                            .getAuthorityContextProvider()
                            .getAuthorityController().remove("plugin-bi-intelligent-dashboard-qa");
                }
            }catch (Exception e){
                FineLoggerFactory.getLogger().error("Preload on start up failed", e);
            }

        }, "Conversation-plugin-start-thread").start();
    }


    // ==================================================
    // UNREGISTER SESSION LISTENERS
    // ==================================================
    private static void unregisterSessionListener() {
        // Removes every listener held by the session listener manager rather than specific
        // instances, because most listeners here are created inline in registerSessionListeners
        // and no reference to them is kept.
        SessionListenerManager listenerManager = FineSessionListenerManager.getListenerManager();
        listenerManager.removeAll();
    }

    // ==================================================
    // RECOVER SCHEDULED PUSH TASKS
    // ==================================================
    private static void recoverScheduledPushTasks() {
        try {
            // Stale running records are recovered before active tasks are rescheduled. An
            // exception from either call is logged and swallowed, so the startup thread goes on to
            // the monitor log cleanup.
            SCHEDULED_PUSH_EXECUTOR_SERVICE.recoverStaleRunningRecords();
            SCHEDULED_PUSH_EXECUTOR_SERVICE.recoverAllActiveTasks();
            FineLoggerFactory.getLogger().info("[ConversationStarter] recovered scheduled push tasks");
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[ConversationStarter] recover scheduled push tasks failed", e);
        }
    }

    // ==================================================
    // SHUTDOWN SCHEDULED PUSH TASKS
    // ==================================================
    private static void shutdownScheduledPushTasks() {
        //将ACTIVE状态的定时推送任务从scheduler中取消
        try {
            // 按状态查询 ACTIVE 任务
            List<ScheduledPushTaskBean> tasks = SCHEDULED_PUSH_TASK_REPO.findByStatus(TaskStatus.ACTIVE);
            // 准备将这部分任务从schedule移除
            for (ScheduledPushTaskBean task : tasks) {
                // Null tasks and tasks with an empty id are skipped. The logged count is the
                // number of ACTIVE tasks found, so 3 tasks with one empty id unschedule 2 and log
                // count=3.
                if (task != null && !StringUtils.isEmpty(task.getId())) {
                    SCHEDULED_PUSH_EXECUTOR_SERVICE.unscheduleTask(task.getId());
                }
            }
            FineLoggerFactory.getLogger().info("[ConversationStarter] shutdown scheduled push tasks, count={}", tasks.size());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[ConversationStarter] shutdown scheduled push tasks failed", e);
        }
    }

    // ==================================================
    // CLEAN UP
    // ==================================================
    private static void cleanCache() {
        // Clears the session cache of each ConversationChatSessionManager bean, then the shared
        // SCHEMA session cache.
        ConversationContext.getBeans(ConversationChatSessionManager.class).forEach(ChatSessionManager::clearSessionCache);
        ConversationSessionCacheManager.SCHEMA.getCache().clearSessionCache();
    }


    // ==================================================
    // REGISTER USER PRODUCT TYPES
    // ==================================================
    private void registerUserProductType() {
        // Adds the two ChatBI product keys; unregisterUserProductType removes them by rebuilding
        // the registry without them.
        UserProductType.registerUserProductType(ChatBIDesignProductType.KEY);
        UserProductType.registerUserProductType(ChatBIViewProductType.KEY);
    }

    // ==================================================
    // REGISTER CONVERSATION COMPONENT
    // ==================================================
    private void registerConversationComponent() {
        // Each call binds one Atom key to a platform web component.
        // unregisterConversationComponent removes the same four component and key pairs.
        Registry.register(MainComponent.class, new Atom[]{ConversationDecisionBiComponent.KEY});
        Registry.register(UserComponent.class, new Atom[]{ConversationBIUserComponent.KEY});
        Registry.register(PrivilegeComponent.class, new Atom[]{ConversationBIPrivilegeComponent.KEY});
        Registry.register(DirectoryComponent.class, new Atom[]{ConversationBIDirectoryComponent.KEY});
    }

    // ==================================================
    // UNREGISTER CONVERSATION COMPONENT
    // ==================================================
    private void unregisterConversationComponent() {
        Registry.remove(MainComponent.class, new Atom[]{ConversationDecisionBiComponent.KEY});
        Registry.remove(UserComponent.class, new Atom[]{ConversationBIUserComponent.KEY});
        Registry.remove(PrivilegeComponent.class, new Atom[]{ConversationBIPrivilegeComponent.KEY});
        Registry.remove(DirectoryComponent.class, new Atom[]{ConversationBIDirectoryComponent.KEY});
    }

    // ==================================================
    // UNREGISTER USER PRODUCT TYPES FOR CONVERSATION PLUGIN
    // ==================================================
    private void unregisterUserProductType() {
        // Takes a snapshot of the registered types before reset() and then registers all of them
        // again except the two ChatBI keys, which are matched by reference. For example, [A,
        // Design, B, View] becomes [A, B], keeping the relative order of the others.
        UserProductType[] types = UserProductType.getTypes();
        UserProductType.reset();
        for (UserProductType type : types) {
            if (type == ChatBIDesignProductType.KEY || type == ChatBIViewProductType.KEY) {
                continue;
            }
            UserProductType.registerUserProductType(type);
        }
    }

    // ==================================================
    // REGISTER CONVERSATION USER
    // ==================================================
    private void registerChatBIUser() {
        // Each key is registered in its own try, so an exception from the first does not prevent
        // the second; both exceptions are discarded.
        try {
            ExtraPropertyKey.registerExtraPropertyKey(ChatBIDesignUserKey.KEY);
        } catch (Exception e) {
            //ignore
        }
        try {
            ExtraPropertyKey.registerExtraPropertyKey(ChatBIViewUserKey.KEY);
        } catch (Exception e) {
            //ignore
        }
    }

    // ==================================================
    // REGISTER CONVERSATION AUTHORITY
    // ==================================================
    private void registerAuthority() {
        // Calls unregisterAuthority first so entries left in the platform maps from an earlier
        // start are cleared before the new registrations. Any failure, including a reflection
        // error there, is logged and rethrown, which aborts once().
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

    // ==================================================
    // IM and WX REGISTER LISTENERS
    // ==================================================
    //注册微信Agent监听器
    private static void registerWXAgentListeners() {
        // Nothing is registered outside cluster mode, but unregisterWXAgentListeners still clears
        // the manager on close.
        WXAgentListenerManager wxAgentListenerManager = FineWXAgentListenerManager.getListenerManager();
        if (isCluster()) {
            wxAgentListenerManager.register(new WXRequestRedirectListener());
        }
    }
    // ==================================================
    // IM and WX UNREGISTER LISTENERS
    // ==================================================
    //取消注册微信Agent监听器
    private static void unregisterWXAgentListeners() {
        WXAgentListenerManager wxAgentListenerManager = FineWXAgentListenerManager.getListenerManager();
        wxAgentListenerManager.removeAll();
    }

    // ==================================================
    // REMOVE UNNECESSARY AUTH
    // ==================================================
    private static void removeUnnecessaryAuth() {
        // 若非DC环境，移除分析方案权限
        if (!ConversationEnvironmentUtil.isDCEnv()) {
            // Each of the three checks below removes one authority node by its id inside its own
            // try, so a failed removal is logged and the next check still runs.
            try {
                PlatformScaffoldConfiguration.getPlatformScaffoldDBProvider()
                        .getAuthorityContextProvider()
                        .getAuthorityController().remove("plugin-bi-intelligent-qa-config-analysis-plan");
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("Remove dc authority config analysis-plan failed", e);
            }
        }
        // 不支持智能报告时移除报告模板权限
        if (!VT4QA.QA_INTELLIGENT_REPORT.isSupport()) {
            // The report template authority is removed whenever the intelligent report feature
            // reports that it is not supported.
            try {
                PlatformScaffoldConfiguration.getPlatformScaffoldDBProvider()
                        .getAuthorityContextProvider()
                        .getAuthorityController().remove("plugin-bi-intelligent-qa-config-report-template");
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("Remove authority config report-template failed", e);
            }
        }

        // Removes the IM robot config authority when no IM robot manager bean exists, matching the
        // IM steps skipped in once() and close().
        if (IM_ROBOT_MANAGER == null) {
            try {
                PlatformScaffoldConfiguration.getPlatformScaffoldDBProvider()
                        .getAuthorityContextProvider()
                        .getAuthorityController().remove("plugin-bi-intelligent-qa-config-im-robot");
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("Remove authority config im robot failed", e);
            }
        }
    }

    // ==================================================
    // UN-REGISTER AUTHORITY
    // ==================================================
    public void unregisterAuthority() {
        // Reaches the provider map held in AuthorityContext's extensibleManager field through
        // Reflect and removes the entry keyed by this plugin's authority entity type.
        @SuppressWarnings("all")
        Reflect extensibleManagerReflect = Reflect.on("com.fr.decision.authority.AuthorityContext").field("extensibleManager");

        @SuppressWarnings("rawtypes")
        Map authorityOperatorProviderMapReflect =
                (Map) extensibleManagerReflect.field("authorityOperatorProviderMap").get();
        authorityOperatorProviderMapReflect.remove(AUTHORITY_OPERATOR_PROVIDER.getAuthorityEntityType());


        // The privilege type is removed through the factory's own unregister call, so no
        // reflection is needed for it.
        RoleTypePrivilegeProcessFactory.unregisterExternalPrivilegeType(CONVERSATION_PRIVILEGE_TYPE);

        // Reads AuthorityType's typeMap through Reflect; the map is keyed by the integer type
        // code.
        Map<Integer, AuthorityType> authorityTypeMapReflect =
                (Map<Integer, AuthorityType>)
                        Reflect.on("com.fr.decision.authority.base.constant.type.authority.AuthorityType").field("typeMap").get();

        // A missing entry yields null and nothing is removed. The check compares only the simple
        // class name, so it matches whichever class loader defined the type.
        AuthorityType type = authorityTypeMapReflect.get(281);
        // 仅当 typeMap 中存放的是 ConversationAuthorityType 时，才做反注册，避免误删其他扩展类型
        if (type != null && type.getClass().getSimpleName().contains("ConversationAuthorityType")) {
            authorityTypeMapReflect.remove(281);
        }
    }

    // ==================================================
    // SCHEDULE
    // ==================================================

    // user profile generate schedule job
    private static void addUserProfileGeneratorSchedulerJob() {
        // Computed once; the one-off trigger starts at this time in the system default zone, so a
        // start at 10:15:30 fires at 10:16:30.
        LocalDateTime localDateTime = LocalDateTime.now().plusMinutes(1);
        // In Quartz cron "0 0 1 * * ?" means 01:00:00 every day. Both jobs are committed only when
        // no job with that name exists, so an existing job is left as it is.
        if (!SCHEDULE_SERVICE.exist(USER_PROFILE_GENERATOR_SCHEDULE_JOB)) {
            CronTrigger cronTrigger = (CronTrigger) TriggerBuilder.newTrigger()
                    .withIdentity(USER_PROFILE_GENERATOR_SCHEDULE_JOB).withSchedule(CronScheduleBuilder.cronSchedule("0 0 1 * * ?"))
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

    private static void cancelConversationSchedulerJobs() {
        // Cancels all four jobs by name, including the two cleanup jobs scheduled from the async
        // startup thread.
        SCHEDULE_SERVICE.cancel(USER_PROFILE_GENERATOR_SCHEDULE_JOB);
        SCHEDULE_SERVICE.cancel(USER_PROFILE_GENERATOR_NOW_JOB);
        SCHEDULE_SERVICE.cancel(MONITOR_RECORD_CLEAN_JOB);
        SCHEDULE_SERVICE.cancel(DAILY_LONG_TABLE_CLEAN_JOB);
    }

    /**
     * Five listeners are always registered. In cluster mode, three redirect listeners are added as
     * well. The ClusterRedirectSessionListener registered with the session manager is a new
     * instance, separate from DASHBOARD_REDIRECT_SESSION_LISTENER, and is removed on close by
     * removeAll.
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
        // 互斥性校验：在连接多节点限流注册前进行。
        // 配置不一致时抛出异常。
        validateMultiNodeConfigConsistency();
        // The load-balance listener is added only when the connector config selects the multi-node
        // path. Validation runs first, so mismatched address settings throw before any
        // registration here.
        if (FineOpsConnectorConfig.shouldUseMultiNodePath()) {
            listenerManager.register(new ConnectorLoadBalanceSessionListener());
        }
    }

    /**
     * 校验 connectorMultiNodeAddresses 和 fineAIMultiNodeAddresses 必须都为空或都为非空。
     * 不一致时抛出异常，阻止继续初始化。
     */
    private static void validateMultiNodeConfigConsistency() {
        // For example, connector addresses "a:1,b:2" with empty FineAI addresses give
        // connectorEmpty=false and fineAIEmpty=true, so it throws and prints both values. Two
        // empty strings or two non-empty strings pass.
        String connectorConf = ConnectorConfig.getInstance().getConnectorMultiNodeAddresses();
        String fineAIConf = CopilotConfig.getInstance().getFineAIMultiNodeAddresses();
        boolean connectorEmpty = StringUtils.isEmpty(connectorConf);
        boolean fineAIEmpty = StringUtils.isEmpty(fineAIConf);
        if (connectorEmpty != fineAIEmpty) {
            throw new IllegalStateException("connectorMultiNodeAddresses and fineAIMultiNodeAddresses "
                    + "must be both empty or both non-empty. "
                    + "connectorMultiNodeAddresses=[" + connectorConf
                    + "], fineAIMultiNodeAddresses=[" + fineAIConf + "]");
        }
    }

    private static boolean isCluster() {
        // When the system config's close-spider-cluster flag is set, this returns false even on a
        // cluster, and every cluster-only listener is skipped.
        if (SystemConfigManager.getSystemConfig().getCloseSpiderCluster()) {
            return false;
        }
        return ClusterBridge.isClusterMode();
    }

    private static void registerExceptionHandlers() {
        // onStart is called for every starter the manager returns, not only the two registered
        // just above.
        AIPluginStarterManager starterManager = ExceptionHandlerStarterManager.getInstance();
        starterManager.register(new ExceptionControllerStarter());
        starterManager.register(new ExceptionConnectorStarter());
        List<AIPluginStarter> starters = starterManager.getAllStarters();
        for (AIPluginStarter starter : starters) {
            starter.onStart();
        }
    }


    private static void registerMemoryEventListeners() {
        // Subscribes the memory trigger to the platform load notification event; close() stops it
        // by passing the same instance to stopListen.
        EventDispatcher.listen((Event) LoadEvent.NOTIFICATION, SESSION_CACHE_MEMORY_TRIGGER);
    }


    /**
     * Returns false until the async startup thread reaches STARTED.set(true), and false again once
     * close() begins.
     */
    public static boolean conversationStarted() {
        return STARTED.get();
    }


    // ==================================================
    // CLEANUP JOBS
    // ==================================================

    // AI监控记录定时清理任务
    private static void scheduleMonitorRecordCleanJob() {
        // The job is committed only if no job with this name exists, and close() cancels it by
        // name.
        if (!SCHEDULE_SERVICE.exist(MONITOR_RECORD_CLEAN_JOB)) {
            Trigger trigger = TriggerBuilder.newTrigger()
                    .withIdentity(MONITOR_RECORD_CLEAN_JOB)
                    .withSchedule(
                            CronScheduleBuilder.cronSchedule("00 00 23 L * ?")  // 每月最后一天23点
                    )
                    .build();
            SCHEDULE_SERVICE.commit(
                    MONITOR_RECORD_CLEAN_JOB,
                    MonitorRecordCleanScheduleJob.class,
                    trigger
            );
        }
    }

    /**
     * Marks each RUNNING monitor log FAILED with a fixed message and one shared completion time.
     * An update that throws is ignored, so the remaining rows are still updated. The logged count
     * is the number found, so 4 running logs with one failed update log 4.
     */
    private static void cleanupStaleRunningMonitorLogs() {
        try {
            QueryConditionImpl condition = new QueryConditionImpl();
            condition.addRestriction(new EqRestriction("status", MonitorStatus.RUNNING.name()));
            List<MonitorLogEntity> runningLogs = MONITOR_LOG_REPO.query(condition);
            if (runningLogs.isEmpty()) {
                return;
            }
            long now = System.currentTimeMillis();
            for (MonitorLogEntity entity : runningLogs) {
                try {
                    entity.setStatus(MonitorStatus.FAILED.name());
                    entity.setErrorMessage("conversation failed due to plugin disabled.");
                    entity.setCompletedAt(now);
                    MONITOR_LOG_REPO.update(entity);
                } catch (Exception ignore) {
                }
            }
            FineLoggerFactory.getLogger().info("[ConversationStarter] cleaned up {} stale RUNNING monitor logs", runningLogs.size());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[ConversationStarter] cleanup stale running monitor logs failed", e);
        }
    }

    private static void shutdownLeftoverThreads() {
        try {
            // Scans all live JVM threads and interrupts those whose names contain either marker.
            // An interrupt only asks a thread to stop, so a thread that ignores interrupts keeps
            // running.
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

    // 每日长表清理任务
    public static void scheduleDailyLongTableCleanJob() {
        // Public and idempotent: the job is committed only when no job with this name exists, so
        // calling this again adds nothing.
        if (!SCHEDULE_SERVICE.exist(DAILY_LONG_TABLE_CLEAN_JOB)) {
            Trigger trigger = TriggerBuilder.newTrigger()
                    .withIdentity(DAILY_LONG_TABLE_CLEAN_JOB)
                    .withSchedule(
                            CronScheduleBuilder.cronSchedule("0 0 4 * * ?")  // 每天4点
                    )
                    .build();
            SCHEDULE_SERVICE.commit(
                    DAILY_LONG_TABLE_CLEAN_JOB,
                    DailyLongTableCleanJob.class,
                    trigger
            );
        }
    }


    // ==================================================
    // IM机器人启停
    // ==================================================
    private static void startIMRobots() {
        // Each config is started in its own try, so a failed robot logs its id and the remaining
        // robots still start.
        List<IMRobotConfigBean> robotConfigBeans = CONFIG_SERVICE.getIMRobotConfigs();
        robotConfigBeans.forEach((configBean) -> {
            try {
                IM_ROBOT_MANAGER.createAndStartIMRobot(configBean);
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("[ConversationStarter] failed to start im robot, id: " + configBean.getId(), e);
            }
        });
    }

    private static void shutdownIMRobots() {
        // Deletes each robot id the manager reports, logging a failure with the id and continuing
        // to the next one.
        IM_ROBOT_MANAGER.getIMRobotIds().forEach((id) -> {
            try {
                IM_ROBOT_MANAGER.deleteIMRobot(id);
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("[ConversationStarter] failed to shutdown im robot, id: " + id, e);
            }
        });
    }
}
