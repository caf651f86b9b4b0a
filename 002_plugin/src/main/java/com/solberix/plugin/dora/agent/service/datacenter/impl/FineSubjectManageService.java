/*
 * Manages subject preloading. It reads and writes the global auto-refresh schedule in the
 * DataCenterConfig singleton and rebuilds the DcScheduleService job when that schedule changes or
 * the job is gone. It saves one field config under a per-subject lock and then refreshes that
 * subject. It refreshes subjects or dashboards, and every refresh records a per-scope last-refresh
 * time in a finally block, so the time is written even when the refresh throws. Subject refresh
 * limited to a scope takes its subject ids from the SUBJECT nodes in DataCenterNodeRepo, and it
 * can run through an optional PreloadRefreshCoordinator that also covers metric sets.
 */
package com.solberix.plugin.dora.agent.service.datacenter.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.bean.preload.PreloadSubjectBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;
import com.solberix.plugin.conversation.dto.preload.PreloadResultDTO;
import com.solberix.plugin.conversation.exception.session.AIPreloadSubjectNotExistException;
import com.solberix.plugin.conversation.repository.PreloadFieldConfigRepo;
import com.solberix.plugin.conversation.repository.PreloadSubjectRepo;
import com.solberix.plugin.conversation.service.PreloadService;
import com.solberix.plugin.conversation.type.FieldPreLoadType;
import com.solberix.plugin.conversation.type.PreloadFrequencyUnit;
import com.solberix.plugin.conversation.util.LockUtil;
import com.solberix.plugin.dora.agent.bean.datacenter.DataCenterNodeBean;
import com.solberix.plugin.dora.agent.bean.datacenter.subject.SubjectPreloadConfigBean;
import com.solberix.plugin.dora.agent.bean.enums.NodeType;
import com.solberix.plugin.dora.agent.config.DataCenterConfig;
import com.solberix.plugin.dora.agent.repository.DataCenterNodeRepo;
import com.solberix.plugin.dora.agent.service.datacenter.DcScheduleService;
import com.solberix.plugin.dora.agent.service.datacenter.PreloadRefreshCoordinator;
import com.solberix.plugin.dora.agent.service.datacenter.SubjectManageService;
import com.solberix.plugin.dora.auth.enums.DoraResourceScope;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Implements SubjectManageService; the no-arg overloads fix the scope to PUBLIC, and the private
 * helpers hold validation, persistence and scope filtering.
 */
@AutoBind
public class FineSubjectManageService implements SubjectManageService {

    /**
     * Suffixed with the subject id, giving one lock key per subject, so saves of different
     * subjects use different keys.
     */
    private static final String SAVE_SUBJECT_FIELD_CONFIG_LOCK_PREFIX = "Dora_Subject_Field_Config_";

    private final PreloadSubjectRepo preloadSubjectRepo;

    private final PreloadFieldConfigRepo preloadFieldConfigRepo;

    private final PreloadService preloadService;

    private final DcScheduleService dcScheduleService;

    private final DataCenterNodeRepo dataCenterNodeRepo;

    /**
     * 预加载刷新协调器，为 null 时只刷新主题
     */
    private final PreloadRefreshCoordinator preloadRefreshCoordinator;

    /**
     * Looks up all six collaborators from ConversationContext, the refresh coordinator included.
     */
    public FineSubjectManageService() {
        this(ConversationContext.getBean(PreloadSubjectRepo.class),
                ConversationContext.getBean(PreloadFieldConfigRepo.class),
                ConversationContext.getBean(PreloadService.class),
                ConversationContext.getBean(DcScheduleService.class),
                ConversationContext.getBean(DataCenterNodeRepo.class),
                ConversationContext.getBean(PreloadRefreshCoordinator.class));
    }

    /**
     * Passes a null coordinator, so both refreshAllSubjects overloads call PreloadService or the
     * scope loop directly, with no metric-set refresh and no throwIfFailed check.
     */
    FineSubjectManageService(PreloadSubjectRepo preloadSubjectRepo,
                             PreloadFieldConfigRepo preloadFieldConfigRepo,
                             PreloadService preloadService,
                             DcScheduleService dcScheduleService,
                             DataCenterNodeRepo dataCenterNodeRepo) {
        this(preloadSubjectRepo, preloadFieldConfigRepo, preloadService, dcScheduleService,
                dataCenterNodeRepo, null);
    }

    FineSubjectManageService(PreloadSubjectRepo preloadSubjectRepo,
                             PreloadFieldConfigRepo preloadFieldConfigRepo,
                             PreloadService preloadService,
                             DcScheduleService dcScheduleService,
                             DataCenterNodeRepo dataCenterNodeRepo,
                             PreloadRefreshCoordinator preloadRefreshCoordinator) {
        this.preloadSubjectRepo = preloadSubjectRepo;
        this.preloadFieldConfigRepo = preloadFieldConfigRepo;
        this.preloadService = preloadService;
        this.dcScheduleService = dcScheduleService;
        this.dataCenterNodeRepo = dataCenterNodeRepo;
        this.preloadRefreshCoordinator = preloadRefreshCoordinator;
    }

    @Override
    public SubjectPreloadConfigBean getSubjectPreloadConfig() {
        return getSubjectPreloadConfig(DoraResourceScope.PUBLIC);
    }

    @Override
    public SubjectPreloadConfigBean getSubjectPreloadConfig(DoraResourceScope scope) {
        DataCenterConfig dataCenterConfig = DataCenterConfig.getInstance();
        return SubjectPreloadConfigBean.builder()
                .subjectAutoRefreshStartTime(dataCenterConfig.getSubjectAutoRefreshStartTime())
                .timeInterval(dataCenterConfig.getTimeInterval())
                .timeIntervalUnit(dataCenterConfig.getTimeIntervalUnit().name())
                .lastRefreshTime(dataCenterConfig.getLastRefreshTime(scope))
                .build();
    }

    @Override
    public void updateSubjectPreloadConfig(SubjectPreloadConfigBean configBean) {
        updateSubjectPreloadConfig(configBean, DoraResourceScope.PUBLIC);
    }

    @Override
    public void updateSubjectPreloadConfig(SubjectPreloadConfigBean configBean, DoraResourceScope scope) {
        // Runs before any write, so a bad interval or unit throws without touching the config,
        // lastRefreshTime included.
        validatePreloadConfig(configBean);
        DataCenterConfig dataCenterConfig = DataCenterConfig.getInstance();

        // Only the PUBLIC scope may change the schedule; any other scope only records its
        // lastRefreshTime below.
        if (scope == DoraResourceScope.PUBLIC) {
            PreloadFrequencyUnit frequencyUnit = parseTimeUnit(configBean.getTimeIntervalUnit());
            // Non-positive start times collapse to -1, so a stored -1 and an incoming 0 compare as
            // equal and do not count as a change.
            long startTime = normalizeStartTime(configBean.getSubjectAutoRefreshStartTime());
            // The old values must be read here, before persistGlobalConfig overwrites them;
            // otherwise the comparison would always find no change.
            boolean scheduleConfigChanged = dataCenterConfig.getSubjectAutoRefreshStartTime() != startTime
                    || dataCenterConfig.getTimeInterval() != configBean.getTimeInterval()
                    || dataCenterConfig.getTimeIntervalUnit() != frequencyUnit;

            // The values are written even when unchanged, which also stores the unit string
            // exactly as the caller sent it.
            persistGlobalConfig(startTime, configBean);
            // 调度任务不存在时，即使配置未变化也需要重建
            boolean scheduleJobMissing = !dcScheduleService.exist("DC_SUBJECT_PRELOAD_SCHEDULE_JOB_NAME");
            if (scheduleConfigChanged || scheduleJobMissing) {
                // Gets the normalized start time and the parsed enum rather than the raw bean
                // values.
                recreatePreloadSchedule(startTime, configBean, frequencyUnit);
            }
        }

        // 无论 scope，都记录 lastRefreshTime
        dataCenterConfig.setLastRefreshTime(scope, configBean.getLastRefreshTime());
    }

    @Override
    public void saveSubjectFieldConfigAndRefresh(String subjectId, PreLoadFieldConfigDTO fieldConfig,
                                                 UserAuthority userAuthority) {
        // Runs outside the try, so invalid requests throw before the lock is taken and are not
        // logged by the catch below.
        validateRequest(subjectId, fieldConfig, userAuthority);
        String lockKey = SAVE_SUBJECT_FIELD_CONFIG_LOCK_PREFIX + subjectId;
        // Taken before the try, so the finally block only unlocks a lock that was actually
        // acquired.
        LockUtil.lock(lockKey);
        try {
            // The existence check runs under the lock, so the save and the refresh below act on a
            // subject confirmed within the same locked section.
            PreloadSubjectBean preloadSubjectBean = preloadSubjectRepo.getPreloadSubject(subjectId);
            if (preloadSubjectBean == null) {
                throw new AIPreloadSubjectNotExistException(subjectId);
            }
            // Saved before the refresh so that the refresh reads the new config; if the refresh
            // then fails, this method does not undo the save.
            preloadFieldConfigRepo.save(Collections.singletonList(fieldConfig.toBean(subjectId)));
            PreloadResultDTO preloadResultDTO = preloadService.refreshSubject(subjectId);
            // A null result counts as success; the refresh fails only when the result lists this
            // subject id among its failed subjects.
            if (preloadResultDTO != null && preloadResultDTO.getFailedSubjects().contains(subjectId)) {
                throw new RuntimeException("refresh subject failed, subjectId=" + subjectId);
            }
            FineLoggerFactory.getLogger().info("save subject field config and refresh success, subjectId={}, fieldId={}",
                    subjectId, fieldConfig.getFieldId());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("save subject field config and refresh failed, subjectId={}, fieldId={}",
                    subjectId, fieldConfig == null ? null : fieldConfig.getFieldId(), e);
            // Rethrows the original exception; no throws clause is needed because everything in
            // the try can throw only unchecked exceptions.
            throw e;
        } finally {
            LockUtil.unlock(lockKey);
        }
    }

    @Override
    public List<PreLoadFieldConfigDTO> getSubjectFieldConfigs(String subjectId) {
        // Null and empty ids are both rejected; a null list from the service is returned as an
        // empty list.
        if (StringUtils.isEmpty(subjectId)) {
            throw new IllegalArgumentException("subjectId can not be empty");
        }
        List<PreLoadFieldConfigDTO> fieldConfigs = preloadService.getPreLoadFieldConfigDTOs(subjectId);
        return fieldConfigs == null ? Collections.emptyList() : fieldConfigs;
    }

    @Override
    public PreloadResultDTO refreshAllSubjects() {
        try {
            // Without a coordinator the PreloadService result is returned as is, and partial
            // failures are not turned into an exception.
            if (preloadRefreshCoordinator == null) {
                return preloadService.refreshAllSubjects();
            }
            // 通过协调器刷新主题及指标集
            PreloadRefreshCoordinator.RefreshResult result = preloadRefreshCoordinator
                .refreshSubjectsAndMetricSets(preloadService::refreshAllSubjects);
            // Turns a failed coordinated refresh into an exception; the finally block still
            // records the PUBLIC refresh time.
            result.throwIfFailed();
            return result.getSubjectResult();
        } finally {
            DataCenterConfig.getInstance().setLastRefreshTime(DoraResourceScope.PUBLIC, System.currentTimeMillis());
        }
    }

    @Override
    public PreloadResultDTO refreshAllSubjects(DoraResourceScope scope) {
        try {
            // Can return null when the scope has no subject nodes, because refreshSubjectsInScope
            // returns null in that case.
            if (preloadRefreshCoordinator == null) {
                return refreshSubjectsInScope(scope);
            }
            // 按 scope 过滤属于该 scope 的 Subject 进行刷新
            PreloadRefreshCoordinator.RefreshResult result = preloadRefreshCoordinator
                .refreshSubjectsAndMetricSets(() -> refreshSubjectsInScope(scope));
            result.throwIfFailed();
            return result.getSubjectResult();
        } finally {
            // Records the time for the requested scope, whether the refresh succeeded, failed or
            // threw.
            DataCenterConfig.getInstance().setLastRefreshTime(scope, System.currentTimeMillis());
        }
    }

    @Override
    public PreloadResultDTO refreshAllDashboards() {
        try {
            return preloadService.refreshAllDashboards();
        } finally {
            DataCenterConfig.getInstance().setLastRefreshTime(DoraResourceScope.PUBLIC, System.currentTimeMillis());
        }
    }

    @Override
    public PreloadResultDTO refreshAllDashboards(DoraResourceScope scope) {
        try {
            // 当前 PreloadService 只提供全量 Dashboard 刷新，scope 仅用于记录刷新时间
            return preloadService.refreshAllDashboards();
        } finally {
            DataCenterConfig.getInstance().setLastRefreshTime(scope, System.currentTimeMillis());
        }
    }

    /**
     * 查询指定 scope 下的 Subject IDs（通过 DataCenterNodeRepo 节点表过滤）
     */
    private Set<String> getScopeSubjectIds(DoraResourceScope scope) {
        // Extract sourceId of SUBJECT nodes, which references the PreloadSubject id
        return dataCenterNodeRepo.getByTypeAndScope(NodeType.SUBJECT, scope).stream()
                .map(DataCenterNodeBean::getSourceId)
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toSet());
    }

    /**
     * 按 scope 刷新 Subject（Private/Public）
     */
    private PreloadResultDTO refreshSubjectsInScope(DoraResourceScope scope) {
        // Collecting into a set removes duplicates, so a subject referenced by two nodes is
        // refreshed once; nodes with empty source ids are skipped.
        Set<String> scopeSubjectIds = getScopeSubjectIds(scope);
        // Returns null rather than an empty result, so callers must handle a missing DTO.
        if (scopeSubjectIds.isEmpty()) {
            FineLoggerFactory.getLogger().info("No subjects to refresh for scope={}", scope);
            return null;
        }
        List<String> failedSubjects = new ArrayList<>();
        List<String> successSubjects = new ArrayList<>();
        // Refreshes one subject at a time in the set's unspecified order; each exception is caught
        // and counted, so one failure does not stop the others.
        for (String subjectId : scopeSubjectIds) {
            try {
                PreloadResultDTO result = preloadService.refreshSubject(subjectId);
                // Uses the same rule as the single-subject save: a null result or an unlisted id
                // counts as success.
                if (result != null && result.getFailedSubjects().contains(subjectId)) {
                    failedSubjects.add(subjectId);
                } else {
                    successSubjects.add(subjectId);
                }
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("refresh subject failed, subjectId={}", subjectId, e);
                failedSubjects.add(subjectId);
            }
        }
        FineLoggerFactory.getLogger().info("Scope refresh done: scope={}, success={}, failed={}",
                scope, successSubjects.size(), failedSubjects.size());
        // Build PreloadResultDTO from tracked lists
        PreloadResultDTO result = new PreloadResultDTO();
        for (String id : successSubjects) {
            result.addSubjectPreloadResult(id, true);
        }
        for (String id : failedSubjects) {
            result.addSubjectPreloadResult(id, false);
        }
        return result;
    }

    /**
     * Writes the three global schedule fields; the unit is stored as the raw string, which
     * validatePreloadConfig has already checked.
     */
    private void persistGlobalConfig(long startTime, SubjectPreloadConfigBean configBean) {
        DataCenterConfig dataCenterConfig = DataCenterConfig.getInstance();
        dataCenterConfig.setSubjectAutoRefreshStartTime(startTime);
        dataCenterConfig.setTimeInterval(configBean.getTimeInterval());
        dataCenterConfig.setTimeIntervalUnit(configBean.getTimeIntervalUnit());
    }

    private void recreatePreloadSchedule(long startTime, SubjectPreloadConfigBean configBean,
                                         PreloadFrequencyUnit frequencyUnit) {
        dcScheduleService.restartSubjectPreloadSchedule(startTime, configBean.getTimeInterval(), frequencyUnit);
    }

    /**
     * For example, 0 or -5 becomes -1 while 1700 stays 1700; the same value is both stored and
     * passed to the schedule.
     */
    private long normalizeStartTime(long startTime) {
        return startTime > 0 ? startTime : -1L;
    }

    /**
     * valueOf needs the exact constant name, so a different case or an unknown name throws,
     * wrapped with the original exception as the cause.
     */
    private PreloadFrequencyUnit parseTimeUnit(String timeIntervalUnit) {
        if (StringUtils.isEmpty(timeIntervalUnit)) {
            throw new IllegalArgumentException("timeIntervalUnit can not be empty");
        }
        try {
            return PreloadFrequencyUnit.valueOf(timeIntervalUnit);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("timeIntervalUnit is invalid", e);
        }
    }

    /**
     * Parses the unit only to validate it and discards the result; a zero or negative interval is
     * rejected first.
     */
    private void validatePreloadConfig(SubjectPreloadConfigBean configBean) {
        if (configBean == null) {
            throw new IllegalArgumentException("configBean can not be null");
        }
        if (configBean.getTimeInterval() <= 0) {
            throw new IllegalArgumentException("timeInterval must be greater than 0");
        }
        parseTimeUnit(configBean.getTimeIntervalUnit());
    }

    /**
     * Checks run in order and the first failure throws; userAuthority is only checked for null and
     * is not otherwise used in this class.
     */
    private void validateRequest(String subjectId, PreLoadFieldConfigDTO fieldConfig, UserAuthority userAuthority) {
        if (StringUtils.isEmpty(subjectId)) {
            throw new IllegalArgumentException("subjectId can not be empty");
        }
        if (fieldConfig == null) {
            throw new IllegalArgumentException("fieldConfig can not be null");
        }
        if (userAuthority == null) {
            throw new IllegalArgumentException("userAuthority can not be null");
        }
        if (StringUtils.isEmpty(fieldConfig.getTableId()) || StringUtils.isEmpty(fieldConfig.getFieldId())) {
            throw new IllegalArgumentException("tableId and fieldId can not be empty");
        }
        if (fieldConfig.getFieldPreloadType() == null) {
            throw new IllegalArgumentException("fieldPreloadType can not be null");
        }
        // Only LIMIT needs a limit: with LIMIT a null or 0 limit is rejected and 10 passes, while
        // other preload types ignore the limit entirely.
        if (fieldConfig.getFieldPreloadType().equals(FieldPreLoadType.LIMIT)
                && (fieldConfig.getDataLengthLimit() == null || fieldConfig.getDataLengthLimit() <= 0)) {
            throw new IllegalArgumentException("dataLengthLimit must be greater than 0 when fieldPreloadType is LIMIT");
        }
    }

}
