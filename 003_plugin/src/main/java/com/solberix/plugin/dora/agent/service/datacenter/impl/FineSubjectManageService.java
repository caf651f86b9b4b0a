/*
 * Manages subject preload settings. It reads and writes the global refresh schedule held in
 * DataCenterConfig, saves per-field preload configs, and triggers refreshes through
 * PreloadService. Updating the schedule validates the input, compares the normalized values with
 * the stored ones, persists them, and rebuilds the scheduled job only when the start time,
 * interval or unit differ. Saving a field config runs under a per-subject lock and requires the
 * subject to already have a preload record. It writes the config and refreshes that subject at
 * once, throwing if the refresh reports the subject as failed.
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
import com.solberix.plugin.dora.agent.bean.datacenter.subject.SubjectPreloadConfigBean;
import com.solberix.plugin.dora.agent.config.DataCenterConfig;
import com.solberix.plugin.dora.agent.service.datacenter.DcScheduleService;
import com.solberix.plugin.dora.agent.service.datacenter.SubjectManageService;
import com.solberix.plugin.dora.agent.service.datacenter.schedule.SubjectPreloadScheduleJob;
import com.solberix.plugin.dora.agent.service.datacenter.schedule.SubjectPreloadTriggerBuilder;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.util.Collections;
import java.util.List;

/**
 * FineSubjectManageService
 */
@AutoBind
public class FineSubjectManageService implements SubjectManageService {

    /**
     * Combined with the subject id to form the lock key, so saves for the same subject run one at
     * a time while different subjects can proceed in parallel.
     */
    private static final String SAVE_SUBJECT_FIELD_CONFIG_LOCK_PREFIX = "Dora_Subject_Field_Config_";

    private final PreloadSubjectRepo preloadSubjectRepo;
    private final PreloadFieldConfigRepo preloadFieldConfigRepo;
    private final PreloadService preloadService;
    private final DcScheduleService dcScheduleService;

    /**
     * Resolves all four collaborators from ConversationContext and delegates to the injecting
     * constructor.
     */
    public FineSubjectManageService() {
        this(
                ConversationContext.getBean(PreloadSubjectRepo.class),
                ConversationContext.getBean(PreloadFieldConfigRepo.class),
                ConversationContext.getBean(PreloadService.class),
                ConversationContext.getBean(DcScheduleService.class)
        );
    }

    /**
     * Lets callers supply the repositories and services directly instead of looking them up.
     */
    FineSubjectManageService(
            PreloadSubjectRepo preloadSubjectRepo,
            PreloadFieldConfigRepo preloadFieldConfigRepo,
            PreloadService preloadService,
            DcScheduleService dcScheduleService
    ) {
        this.preloadSubjectRepo = preloadSubjectRepo;
        this.preloadFieldConfigRepo = preloadFieldConfigRepo;
        this.preloadService = preloadService;
        this.dcScheduleService = dcScheduleService;
    }

    @Override
    public SubjectPreloadConfigBean getSubjectPreloadConfig() {
        // Returns the values currently stored, with the unit given as its enum name string.
        DataCenterConfig dataCenterConfig = DataCenterConfig.getInstance();
        return SubjectPreloadConfigBean.builder()
                .subjectAutoRefreshStartTime(dataCenterConfig.getSubjectAutoRefreshStartTime())
                .timeInterval(dataCenterConfig.getTimeInterval())
                .timeIntervalUnit(dataCenterConfig.getTimeIntervalUnit().name())
                .lastRefreshTime(dataCenterConfig.getLastRefreshTime())
                .build();
    }

    /**
     * 接口功能：修改预加载相关的配置
     *
     * @param configBean 配置
     */
    @Override
    public void updateSubjectPreloadConfig(SubjectPreloadConfigBean configBean) {

        // Throws IllegalArgumentException for a null bean, a non-positive interval or an unknown
        // unit, before anything is stored.
        this.validatePreloadConfig(configBean);

        DataCenterConfig dataCenterConfig = DataCenterConfig.getInstance();
        PreloadFrequencyUnit frequencyUnit = this.parseTimeUnit(configBean.getTimeIntervalUnit());
        // A start time of zero or less is stored as -1.
        long startTime = this.normalizeStartTime(configBean.getSubjectAutoRefreshStartTime());
        // This must run before the persist step. Afterwards the stored values would already equal
        // the new ones, and a change could never be detected.
        boolean changed = this.isPreloadConfigChanged(dataCenterConfig, startTime, configBean, frequencyUnit);

        // The values are written on every call, even when unchanged; only the schedule rebuild
        // depends on the change check.
        this.persistPreloadConfig(startTime, configBean);
        if (changed) {
            this.recreatePreloadSchedule(startTime, configBean, frequencyUnit);
        }
    }

    /**
     * 接口功能：新增或更新主题一个字段的配置，并立即刷新该主题预加载缓存。
     *
     * @param subjectId 主题 ID
     * @param fieldConfig 字段配置
     * @param userAuthority 用户权限对象
     */
    @Override
    public void saveSubjectFieldConfigAndRefresh(String subjectId, PreLoadFieldConfigDTO fieldConfig, UserAuthority userAuthority) {

        this.validateRequest(subjectId, fieldConfig, userAuthority);

        String lockKey = SAVE_SUBJECT_FIELD_CONFIG_LOCK_PREFIX + subjectId;
        // The lock is taken before the lookup, so the lookup, save and refresh for one subject
        // cannot interleave with another save for that subject. The finally block always releases
        // it.
        LockUtil.lock(lockKey);
        try {
            PreloadSubjectBean preloadSubject = this.preloadSubjectRepo.getPreloadSubject(subjectId);
            // The field config is saved only if the subject already has a preload record.
            if (preloadSubject == null) {
                throw new AIPreloadSubjectNotExistException(subjectId);
            }
            // The single config is converted with the subject id and saved as a one-element list.
            this.preloadFieldConfigRepo.save(Collections.singletonList(fieldConfig.toBean(subjectId)));
            PreloadResultDTO preloadResult = this.preloadService.refreshSubject(subjectId);
            // A null result counts as success; only the subject id appearing in the failed list
            // raises an error. The config saved just above is not reverted when this throws.
            if (preloadResult != null && preloadResult.getFailedSubjects().contains(subjectId)) {
                throw new RuntimeException("refresh subject failed, subjectId=" + subjectId);
            }
            FineLoggerFactory.getLogger().info(
                    "save subject field config and refresh success, subjectId={}, fieldId={}",
                    subjectId, fieldConfig.getFieldId()
            );
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "save subject field config and refresh failed, subjectId={}, fieldId={}",
                    subjectId, fieldConfig == null ? null : fieldConfig.getFieldId(), e
            );
            // Logs the error, then rethrows it to the caller.
            throw (RuntimeException) e;
        } finally {
            LockUtil.unlock(lockKey);
        }
    }

    /**
     * 接口功能：查询一个主题下当前已配置的全部字段配置。
     *
     * @param subjectId 主题 ID
     * @return 字段配置列表
     */
    @Override
    public List<PreLoadFieldConfigDTO> getSubjectFieldConfigs(String subjectId) {
        // A blank id is rejected before the service is called.
        if (StringUtils.isEmpty(subjectId)) {
            throw new IllegalArgumentException("subjectId can not be empty");
        }
        List<PreLoadFieldConfigDTO> fieldConfigs = this.preloadService.getPreLoadFieldConfigDTOs(subjectId);
        // A null from the service becomes an empty list.
        return fieldConfigs == null ? Collections.emptyList() : fieldConfigs;
    }

    /**
     * 接口功能：立即刷新所有主题，并记录最近刷新时间。
     *
     * @return 刷新结果
     */
    @Override
    public PreloadResultDTO refreshAllSubjects() {
        try {
            return this.preloadService.refreshAllSubjects();
        } finally {
            // Runs in finally, so the last refresh time is recorded even when the refresh throws.
            DataCenterConfig.getInstance().setLastRefreshTime(System.currentTimeMillis());
        }
    }

    private void persistPreloadConfig(long startTime, SubjectPreloadConfigBean configBean) {
        DataCenterConfig.getInstance().setSubjectAutoRefreshStartTime(startTime);
        DataCenterConfig.getInstance().setTimeInterval(configBean.getTimeInterval());
        DataCenterConfig.getInstance().setTimeIntervalUnit(configBean.getTimeIntervalUnit());
    }

    private boolean isPreloadConfigChanged(
            DataCenterConfig dataCenterConfig,
            long startTime,
            SubjectPreloadConfigBean configBean,
            PreloadFrequencyUnit frequencyUnit
    ) {
        // A difference in any one of the three values counts as a change. The start time is
        // compared after normalization: with -1 stored, an incoming 0 normalizes to -1, so nothing
        // has changed.
        return dataCenterConfig.getSubjectAutoRefreshStartTime() != startTime
                || dataCenterConfig.getTimeInterval() != configBean.getTimeInterval()
                || dataCenterConfig.getTimeIntervalUnit() != frequencyUnit;
    }

    private void recreatePreloadSchedule(
            long startTime,
            SubjectPreloadConfigBean configBean,
            PreloadFrequencyUnit frequencyUnit
    ) {
        // The existing job is cancelled under the fixed name before the new one is committed under
        // the same name.
        this.dcScheduleService.cancel("DC_SUBJECT_PRELOAD_SCHEDULE_JOB_NAME");
        this.dcScheduleService.commit(
                "DC_SUBJECT_PRELOAD_SCHEDULE_JOB_NAME",
                SubjectPreloadScheduleJob.class,
                SubjectPreloadTriggerBuilder.build(
                        "DC_SUBJECT_PRELOAD_SCHEDULE_JOB_NAME",
                        startTime,
                        configBean.getTimeInterval(),
                        frequencyUnit
                )
        );
    }

    private long normalizeStartTime(long startTime) {
        return startTime > 0 ? startTime : -1L;
    }

    private PreloadFrequencyUnit parseTimeUnit(String timeIntervalUnit) {
        if (StringUtils.isEmpty(timeIntervalUnit)) {
            throw new IllegalArgumentException("timeIntervalUnit can not be empty");
        }
        try {
            // valueOf needs an exact, case-sensitive match with a constant name. Anything else is
            // rethrown with the original exception as its cause.
            return PreloadFrequencyUnit.valueOf(timeIntervalUnit);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("timeIntervalUnit is invalid", e);
        }
    }

    private void validatePreloadConfig(SubjectPreloadConfigBean configBean) {
        if (configBean == null) {
            throw new IllegalArgumentException("configBean can not be null");
        }
        // Zero counts as invalid as well, because only positive intervals pass.
        if (configBean.getTimeInterval() <= 0) {
            throw new IllegalArgumentException("timeInterval must be greater than 0");
        }
        // Called only to validate; the parsed unit is discarded here and parsed again in
        // updateSubjectPreloadConfig.
        this.parseTimeUnit(configBean.getTimeIntervalUnit());
    }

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
        // Both table id and field id must be non-blank.
        if (StringUtils.isEmpty(fieldConfig.getTableId()) || StringUtils.isEmpty(fieldConfig.getFieldId())) {
            throw new IllegalArgumentException("tableId and fieldId can not be empty");
        }
        if (fieldConfig.getFieldPreloadType() == null) {
            throw new IllegalArgumentException("fieldPreloadType can not be null");
        }
        // Only the LIMIT type needs a positive dataLengthLimit; other types never check it.
        if (fieldConfig.getFieldPreloadType() == FieldPreLoadType.LIMIT
                && (fieldConfig.getDataLengthLimit() == null || fieldConfig.getDataLengthLimit() <= 0)) {
            throw new IllegalArgumentException("dataLengthLimit must be greater than 0 when fieldPreloadType is LIMIT");
        }
    }
}
