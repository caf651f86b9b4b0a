/*
 * Runs as the conversation upgrade step for version 4.4.0. It copies preloaded subjects and
 * dashboards into data-center nodes, moves the subject preload schedule settings into
 * DataCenterConfig, and replaces the old preload job with one driven by that config. action() runs
 * the four steps in a fixed order. Each step catches and logs its own exception, so a failure in
 * one does not stop the later ones. syncAutoRefreshConfig reads the old job's start and previous
 * fire times, so it runs before clearAndStartNewJob cancels that job.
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
import com.solberix.plugin.dora.auth.enums.DoraResourceScope;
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

@AutoBind
public class FineDcUpgradeAction implements ConversationUpgradeAction {
    /**
     * All dependencies are fetched from ConversationContext when the field initialisers run, so
     * those beans must already be registered when this action is created.
     */
    private final DataCenterNodeRepo dataCenterNodeRepo = ConversationContext.getBean(DataCenterNodeRepo.class);
    private final PreloadSubjectRepo preloadSubjectRepo = ConversationContext.getBean(PreloadSubjectRepo.class);
    private final DashboardPreloadNodeRepo dashboardPreloadNodeRepo = ConversationContext.getBean(DashboardPreloadNodeRepo.class);
    private final ConversationSubjectService conversationSubjectService = ConversationContext.getBean(ConversationSubjectService.class);
    private final ConversationScheduleService conversationScheduleService = ConversationContext.getBean(ConversationScheduleService.class);
    private final DcScheduleService dcScheduleService = ConversationContext.getBean(DcScheduleService.class);

    @Override
    public ConversationVersion getVersion() {
        // Ties this action to upgrade version 4.4.0.
        return new ConversationVersion(4, 4, 0);
    }

    @Override
    public void action() {
        // Subjects are appended without checking for existing subject nodes, while the dashboard
        // step skips entry ids that are already present.
        this.immigrateSubjectToDc();
        this.immigrateDashboardToDc();
        this.syncAutoRefreshConfig();
        this.clearAndStartNewJob();
    }

    private void clearAndStartNewJob() {
        try {
            // The old job is cancelled by its fixed name, and then the data-center schedule is
            // started from DataCenterConfig, which syncAutoRefreshConfig filled in just before.
            conversationScheduleService.cancel("subject_preload_schedule_job");
            dcScheduleService.restartSubjectPreloadScheduleFromConfig();
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[DORA-DC-UPGRADE]: failed to clear and start new subject refresh jobs.", e);
        }
    }

    private void syncAutoRefreshConfig() {
        try {
            // Frequency and unit are copied as they are from the old preload config.
            DataCenterConfig.getInstance().setTimeInterval(SubjectPreLoadConfig.getInstance().getAutoUpdateFrequency());
            DataCenterConfig.getInstance().setTimeIntervalUnit(SubjectPreLoadConfig.getInstance().getFrequencyUnit());
            Date startTime = conversationScheduleService.getStartTime("subject_preload_schedule_job");
            // -1 is stored when the old job reports no start time.
            DataCenterConfig.getInstance().setSubjectAutoRefreshStartTime(startTime == null ? -1L : startTime.getTime());
            Date preFireTime = conversationScheduleService.getPreFireTime("subject_preload_schedule_job");
            long preFireTimeValue = preFireTime == null ? -1L : preFireTime.getTime();
            // The SELF and PUBLIC scopes both get the old job's previous fire time, or -1 if it
            // has none.
            DataCenterConfig.getInstance().setLastRefreshTime(DoraResourceScope.SELF, preFireTimeValue);
            DataCenterConfig.getInstance().setLastRefreshTime(DoraResourceScope.PUBLIC, preFireTimeValue);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[DORA-DC-UPGRADE]: failed to sync auto refresh config.", e);
        }
    }

    private void immigrateSubjectToDc() {
        try {
            List<PreloadSubjectBean> preloadSubjects = preloadSubjectRepo.getAllWithoutFields();
            if (preloadSubjects == null || preloadSubjects.isEmpty()) {
                return;
            }
            List<DataCenterNodeBean> nodes = new ArrayList<>();
            // The counter goes up only for nodes that are actually added, so subjects [A, null, B]
            // give A=0 and B=1.
            int sortOrder = 0;
            for (PreloadSubjectBean preloadSubject : preloadSubjects) {
                if (preloadSubject == null || StringUtils.isEmpty(preloadSubject.getSubjectId())) {
                    continue;
                }
                nodes.add(DataCenterNodeBean.builder()
                        .id(UUID.randomUUID().toString())
                        .sourceId(preloadSubject.getSubjectId())
                        .parentId(null)
                        .nodeName(this.loadSubjectName(preloadSubject.getSubjectId()))
                        .nodeType(NodeType.SUBJECT.name())
                        .sortOrder(sortOrder++)
                        .creatorId(preloadSubject.getCreatorId())
                        .build());
            }
            // Nodes are written in one batch after the loop, so an exception while building any
            // node aborts the whole subject migration, and it is logged below.
            dataCenterNodeRepo.batchAdd(nodes);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[DORA-DC-UPGRADE]: failed to immigrate preload subject to data center", e);
        }
    }

    public void immigrateDashboardToDc() {
        try {
            List<DashboardPreloadNodeBean> preloadDashboards = dashboardPreloadNodeRepo.getAll();
            if (preloadDashboards == null || preloadDashboards.isEmpty()) {
                return;
            }
            // Entry ids of dashboard nodes already in the data center, so a rerun skips dashboards
            // that were migrated before.
            Set<String> existingEntryIds = dataCenterNodeRepo.getByType(NodeType.DASHBOARD).stream()
                    .map(DataCenterNodeBean::getEntryId)
                    .filter(StringUtils::isNotEmpty)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
            // Keeps the non-empty entry ids not yet migrated, in their original order, with
            // duplicates collapsed by the set.
            Set<String> preloadEntryIds = preloadDashboards.stream()
                    .map(DashboardPreloadNodeBean::getId)
                    .filter(StringUtils::isNotEmpty)
                    .filter(entryId -> !existingEntryIds.contains(entryId))
                    .collect(Collectors.toCollection(LinkedHashSet::new));
            // Returns before any publish-info lookup when nothing new remains.
            if (preloadEntryIds.isEmpty()) {
                return;
            }
            // Publish info is fetched in one call for the new entry ids only. An entry with no map
            // value gets null, which the resolve methods turn into entry-id fallbacks.
            Map<String, BIPublishInfoBean> publishInfoMap = PublishInfoHelper.getPublishSubjectInfos(preloadEntryIds);
            // New nodes are numbered after the highest existing dashboard sortOrder. An existing
            // maximum of 4 starts the new nodes at 5, and no existing nodes gives -1 + 1 = 0.
            int sortOrder = dataCenterNodeRepo.getByType(NodeType.DASHBOARD).stream()
                    .map(DataCenterNodeBean::getSortOrder)
                    .filter(Objects::nonNull)
                    .max(Integer::compareTo)
                    .orElse(-1) + 1;
            List<DataCenterNodeBean> nodes = new ArrayList<>();
            for (DashboardPreloadNodeBean preloadDashboard : preloadDashboards) {
                // A null element yields a null entry id, which the check below skips.
                String entryId = preloadDashboard == null ? null : preloadDashboard.getId();
                if (StringUtils.isEmpty(entryId) || existingEntryIds.contains(entryId)) {
                    continue;
                }
                BIPublishInfoBean publishInfo = publishInfoMap.get(entryId);
                nodes.add(DataCenterNodeBean.builder()
                        .id(UUID.randomUUID().toString())
                        .sourceId(this.resolveDashboardSourceId(entryId, publishInfo))
                        .parentId(null)
                        .nodeName(this.resolveDashboardNodeName(entryId, publishInfo))
                        .nodeType(NodeType.DASHBOARD.name())
                        .entryId(entryId)
                        .sortOrder(sortOrder++)
                        .creatorId(preloadDashboard.getCreator())
                        .build());
            }
            // The write is skipped when every dashboard was filtered out.
            if (!nodes.isEmpty()) {
                dataCenterNodeRepo.batchAdd(nodes);
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[DORA-DC-UPGRADE]: failed to immigrate preload dashboard to data center", e);
        }
    }

    private String loadSubjectName(String subjectId) {
        try {
            // Admin authority is used so the name loads whatever the creator's permissions are.
            return conversationSubjectService.loadPlainSubjectSchemaBean(subjectId, UserAuthorityUtil.constructAdminAuthority()).getSubjectName();
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Load subject name for upgrade failed, subjectId={}", new Object[]{subjectId, e});
            // On failure the subject id becomes the node name, so the subject is still migrated.
            return subjectId;
        }
    }

    private String resolveDashboardSourceId(String entryId, BIPublishInfoBean publishInfo) {
        // The first published report id becomes the source id. With no publish info or an empty
        // list, the entry id is used.
        if (publishInfo != null && publishInfo.getPublishReportIds() != null && !publishInfo.getPublishReportIds().isEmpty()) {
            return publishInfo.getPublishReportIds().get(0);
        }
        return entryId;
    }

    private String resolveDashboardNodeName(String entryId, BIPublishInfoBean publishInfo) {
        // The display name is used when it is non-empty; otherwise the entry id.
        if (publishInfo != null && StringUtils.isNotEmpty(publishInfo.getDisplayName())) {
            return publishInfo.getDisplayName();
        }
        return entryId;
    }
}
