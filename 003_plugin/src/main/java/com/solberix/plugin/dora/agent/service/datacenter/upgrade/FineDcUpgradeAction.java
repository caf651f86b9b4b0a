/*
 * Runs once at version 4.4.0 to move preloaded subjects and dashboards into data center node
 * records, copy the auto-refresh schedule from the conversation config into DataCenterConfig, and
 * replace the old preload job with a data center job. action runs these four steps in a fixed
 * order. Each step catches and logs its own exceptions, so a failing step does not stop the later
 * ones. The config sync must run before the job restart, because the new trigger reads its start
 * time, interval and unit from DataCenterConfig.
 */
package com.solberix.plugin.dora.agent.service.datacenter.upgrade;

import com.solberix.plugin.chat.dashboard.bean.BIPublishInfoBean;
import com.solberix.plugin.chat.dashboard.bean.DashboardPreloadNodeBean;
import com.solberix.plugin.chat.dashboard.bi.helper.PublishInfoHelper;
import com.solberix.plugin.chat.dashboard.repository.DashboardPreloadNodeRepo;
import com.solberix.plugin.conversation.bean.preload.PreloadSubjectBean;
import com.solberix.plugin.conversation.config.SubjectPreLoadConfig;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.repository.PreloadSubjectRepo;
import com.solberix.plugin.conversation.schedule.ConversationScheduleService;
import com.solberix.plugin.conversation.service.ConversationSubjectService;
import com.solberix.plugin.conversation.upgrade.ConversationUpgradeAction;
import com.solberix.plugin.conversation.upgrade.version.ConversationVersion;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.bean.datacenter.DataCenterNodeBean;
import com.solberix.plugin.dora.agent.bean.enums.NodeType;
import com.solberix.plugin.dora.agent.config.DataCenterConfig;
import com.solberix.plugin.dora.agent.repository.DataCenterNodeRepo;
import com.solberix.plugin.dora.agent.service.datacenter.DcScheduleService;
import com.solberix.plugin.dora.agent.service.datacenter.schedule.SubjectPreloadScheduleJob;
import com.solberix.plugin.dora.agent.service.datacenter.schedule.SubjectPreloadTriggerBuilder;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * <p>
 * Description : data center upgrade action
 * transform preloaded subjects and dashboards to data center nodes
 */
@AutoBind
public class FineDcUpgradeAction implements ConversationUpgradeAction {
    private final DataCenterNodeRepo dataCenterNodeRepo;
    private final PreloadSubjectRepo preloadSubjectRepo;
    private final DashboardPreloadNodeRepo dashboardPreloadNodeRepo;
    private final ConversationSubjectService conversationSubjectService;
    private final ConversationScheduleService conversationScheduleService;
    private final DcScheduleService dcScheduleService;

    /**
     * The beans are resolved from ConversationContext once, when the action is constructed, and
     * reused by every step rather than looked up per call.
     */
    public FineDcUpgradeAction() {
        this.dataCenterNodeRepo = ConversationContext.getBean(DataCenterNodeRepo.class);
        this.preloadSubjectRepo = ConversationContext.getBean(PreloadSubjectRepo.class);
        this.dashboardPreloadNodeRepo = ConversationContext.getBean(DashboardPreloadNodeRepo.class);
        this.conversationSubjectService = ConversationContext.getBean(ConversationSubjectService.class);
        this.conversationScheduleService = ConversationContext.getBean(ConversationScheduleService.class);
        this.dcScheduleService = ConversationContext.getBean(DcScheduleService.class);
    }

    @Override
    public ConversationVersion getVersion() {
        return new ConversationVersion(4, 4, 0);
    }

    @Override
    public void action() {
        // syncAutoRefreshConfig has to come before clearAndStartNewJob, since the trigger built
        // there reads the values the sync writes into DataCenterConfig.
        immigrateSubjectToDc();
        immigrateDashboardToDc();
        syncAutoRefreshConfig();
        clearAndStartNewJob();
    }

    /***
     * clear the old job and start a new job
     */
    private void clearAndStartNewJob() {
        // Both jobs are cancelled by name before the commit, so running this again leaves a single
        // data center job rather than two under the same name. A start time of -1, written by the
        // sync when the old job had none, is passed to the trigger builder unchanged.
        try {
            // 取消聊的定时任务
            conversationScheduleService.cancel("subject_preload_schedule_job");
            // 取消dc的定时任务
            dcScheduleService.cancel("DC_SUBJECT_PRELOAD_SCHEDULE_JOB_NAME");
            // 起新的dc定时任务
            dcScheduleService.commit("DC_SUBJECT_PRELOAD_SCHEDULE_JOB_NAME",
                    SubjectPreloadScheduleJob.class,
                    SubjectPreloadTriggerBuilder.build("DC_SUBJECT_PRELOAD_SCHEDULE_JOB_NAME",
                    DataCenterConfig.getInstance().getSubjectAutoRefreshStartTime(),
                    DataCenterConfig.getInstance().getTimeInterval(),
                    DataCenterConfig.getInstance().getTimeIntervalUnit())
            );
        } catch (Exception e) {
            // If commit throws after the cancels have succeeded, the old conversation job is
            // already gone and no new job is running.
            FineLoggerFactory.getLogger().error("[DORA-DC-UPGRADE]: failed to clear and start new subject refresh job.", e);
        }
    }

    /***
     * Sync the auto refresh config
     */
    private void syncAutoRefreshConfig() {
        // Interval and unit are copied straight from SubjectPreLoadConfig. Start time and last
        // fire time are read from the old scheduled job and stored as epoch milliseconds.
        try {
            // autoUpdateFrequency & frequencyUnit
            DataCenterConfig.getInstance().setTimeInterval(SubjectPreLoadConfig.getInstance().getAutoUpdateFrequency());
            DataCenterConfig.getInstance().setTimeIntervalUnit(SubjectPreLoadConfig.getInstance().getFrequencyUnit());
            // startTime
            Date startTime = conversationScheduleService.getStartTime("subject_preload_schedule_job");
            // A null Date becomes -1. For example, a start Date of one second after the epoch is
            // stored as 1000.
            DataCenterConfig.getInstance().setSubjectAutoRefreshStartTime(startTime == null ? -1: startTime.getTime());
            // 最后一次定时刷新时间
            Date preFireTime = conversationScheduleService.getPreFireTime("subject_preload_schedule_job");
            DataCenterConfig.getInstance().setLastRefreshTime(preFireTime == null ? -1 : preFireTime.getTime());
        } catch (Exception e) {
            // All four writes share one try block, so an exception from getStartTime leaves
            // interval and unit copied but the start time and last refresh time not updated.
            FineLoggerFactory.getLogger().error("[DORA-DC-UPGRADE]: failed to sync auto refresh config.", e);
        }
    }

    /**
     * transform preload subjects to data center nodes
     */
    private void immigrateSubjectToDc() {
        // Creates one root node (null parent) per subject that has a non-empty id, named through
        // loadSubjectName. It writes everything in a single batchAdd, so an exception raised
        // before that call means this step writes nothing.
        try {
            // Load all preload subjects
            List<PreloadSubjectBean> preloadSubjects = preloadSubjectRepo.getAllWithoutFields();

            if (preloadSubjects == null || preloadSubjects.isEmpty()) {
                return;
            }

            List<DataCenterNodeBean> nodes = new ArrayList<>();

            // The counter only advances for nodes that are actually added, so skipped entries
            // leave no gaps. For example, [A, null, B] gives A=0 and B=1.
            int sortOrder =  0;

            // Process each subject
            for (PreloadSubjectBean preloadSubject : preloadSubjects) {

                if (preloadSubject == null || StringUtils.isEmpty(preloadSubject.getSubjectId())) {
                    continue;
                }

                DataCenterNodeBean subjectNode = DataCenterNodeBean.builder()
                        .id(UUID.randomUUID().toString())
                        .sourceId(preloadSubject.getSubjectId())
                        .parentId(null)
                        .nodeName(loadSubjectName(preloadSubject.getSubjectId()))
                        .nodeType(NodeType.SUBJECT.name())
                        .sortOrder(sortOrder++)
                        .creatorId(preloadSubject.getCreatorId())
                        .build();

                nodes.add(subjectNode);
            }

            dataCenterNodeRepo.batchAdd(nodes);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[DORA-DC-UPGRADE]: failed to immigrate preload subject to data center", e);
        }
    }

    /**
     * transform dashboard preload to dc_node
     */
    public void immigrateDashboardToDc() {
        // Adds a root node for each preloaded dashboard whose entry id is not already on a
        // DASHBOARD node, so running this again adds no duplicates. Publish info for all new ids
        // is fetched in one call, and sort orders continue after the current maximum.
        try {
            List<DashboardPreloadNodeBean> preloadDashboards = dashboardPreloadNodeRepo.getAll();
            if (preloadDashboards == null || preloadDashboards.isEmpty()) {
                return;
            }

            Set<String> existingEntryIds = dataCenterNodeRepo.getByType(NodeType.DASHBOARD).stream()
                    .map(DataCenterNodeBean::getEntryId)
                    .filter(StringUtils::isNotEmpty)
                    .collect(Collectors.toCollection(LinkedHashSet::new));

            // This set only feeds the batch publish lookup and the early return. The loop below
            // applies the same filter again to the original list.
            Set<String> preloadEntryIds = preloadDashboards.stream()
                    .map(DashboardPreloadNodeBean::getId)
                    .filter(StringUtils::isNotEmpty)
                    .filter(entryId -> !existingEntryIds.contains(entryId))
                    .collect(Collectors.toCollection(LinkedHashSet::new));
            if (preloadEntryIds.isEmpty()) {
                return;
            }

            Map<String, BIPublishInfoBean> publishInfoMap = PublishInfoHelper.getPublishSubjectInfos(preloadEntryIds);
            // The next order is one past the highest non-null existing order. For example,
            // existing orders [0, 3, null] give 4, and with no dashboard nodes at all, -1 + 1
            // gives 0.
            int sortOrder = dataCenterNodeRepo.getByType(NodeType.DASHBOARD).stream()
                    .map(DataCenterNodeBean::getSortOrder)
                    .filter(Objects::nonNull)
                    .max(Integer::compareTo)
                    .orElse(-1) + 1;

            List<DataCenterNodeBean> nodes = new ArrayList<>();
            for (DashboardPreloadNodeBean preloadDashboard : preloadDashboards) {
                // A null entry yields a null id and is skipped, so getCreator below is only called
                // on non-null entries.
                String entryId = preloadDashboard == null ? null : preloadDashboard.getId();
                if (StringUtils.isEmpty(entryId) || existingEntryIds.contains(entryId)) {
                    continue;
                }

                // publishInfo is null when the helper returned nothing for this id. Both resolve
                // methods then fall back to the entry id.
                BIPublishInfoBean publishInfo = publishInfoMap.get(entryId);
                nodes.add(DataCenterNodeBean.builder()
                        .id(UUID.randomUUID().toString())
                        .sourceId(resolveDashboardSourceId(entryId, publishInfo))
                        .parentId(null)
                        .nodeName(resolveDashboardNodeName(entryId, publishInfo))
                        .nodeType(NodeType.DASHBOARD.name())
                        .entryId(entryId)
                        .sortOrder(sortOrder++)
                        .creatorId(preloadDashboard.getCreator())
                        .build());
            }

            // Every entry may have been filtered out, so batchAdd is only called when there is at
            // least one node.
            if (!nodes.isEmpty()) {
                dataCenterNodeRepo.batchAdd(nodes);
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[DORA-DC-UPGRADE]: failed to immigrate preload dashboard to data center", e);
        }
    }

    /**
     * Get subject name by subject id
     *
     * @param subjectId subject id
     * @return subject name
     */
    private String loadSubjectName(String subjectId) {
        // The schema is loaded with an admin authority from UserAuthorityUtil. Any exception,
        // including one from getSubjectName on a null result, is logged and the subject id is used
        // as the name, so one bad subject does not abort the batch.
        try {
            return conversationSubjectService.loadPlainSubjectSchemaBean(subjectId, UserAuthorityUtil.constructAdminAuthority())
                    .getSubjectName();
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Load subject name for upgrade failed, subjectId={}", subjectId, e);
            return subjectId;
        }
    }

    /**
     * Uses the first published report id when the list is non-empty, otherwise the entry id. For
     * example, [r1, r2] gives r1, while null info or an empty list gives entryId.
     */
    private String resolveDashboardSourceId(String entryId, BIPublishInfoBean publishInfo) {
        if (publishInfo != null && publishInfo.getPublishReportIds() != null && !publishInfo.getPublishReportIds().isEmpty()) {
            return publishInfo.getPublishReportIds().get(0);
        }
        return entryId;
    }

    /**
     * Uses the display name when it is non-empty, otherwise the entry id.
     */
    private String resolveDashboardNodeName(String entryId, BIPublishInfoBean publishInfo) {
        if (publishInfo != null && StringUtils.isNotEmpty(publishInfo.getDisplayName())) {
            return publishInfo.getDisplayName();
        }
        return entryId;
    }
}
