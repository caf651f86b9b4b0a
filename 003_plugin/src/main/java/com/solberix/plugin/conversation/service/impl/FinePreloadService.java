/*
 * Keeps the set of preloaded analysis subjects, dashboard nodes and their settings in step with
 * what a caller saves, then triggers schema preloading and dashboard learning for what changed. A
 * save holds a named lock while it checks limits and admin rights, re-commits the periodic refresh
 * job when the frequency changes, and diffs the incoming subjects against those already known to
 * delete removed ones and preload new or unconfigured ones. Refresh methods reload one subject,
 * all subjects or all dashboards, each under its own named lock, and the is-locked queries report
 * whether those runs are in progress. Reads join stored preload rows with live subject names, so
 * subjects the subject service does not return for that authority are left out. After each save, a
 * background task gathers field statistics as the admin and reports them to the metric service.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.burger.api.response.configuration.subject.SimpleSubjectBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.schema.FieldType;
import com.solberix.plugin.conversation.bean.subject.SubjectNameBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableFieldDataBean;
import com.solberix.plugin.chat.dashboard.bean.DashboardPreloadNodeBean;
import com.solberix.plugin.chat.dashboard.dto.preload.PreloadDashboardNodeDTO;
import com.solberix.plugin.chat.dashboard.repository.DashboardPreloadNodeRepo;
import com.solberix.plugin.chat.dashboard.service.DashboardLearningService;
import com.solberix.plugin.chat.dashboard.service.DashboardPreloadService;
import com.solberix.plugin.conversation.auth.ConversationAuthorityController;
import com.solberix.plugin.conversation.bean.preload.PreloadFieldConfigBean;
import com.solberix.plugin.conversation.bean.preload.PreloadSubjectBean;
import com.solberix.plugin.conversation.config.SubjectPreLoadConfig;
import com.solberix.plugin.conversation.connector.CopilotConnector;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dc.DCPreloadService;
import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;
import com.solberix.plugin.conversation.dto.PreLoadSubjectConfigDTO;
import com.solberix.plugin.conversation.dto.datatag.DataTagDTO;
import com.solberix.plugin.conversation.dto.preload.PreLoadSubjectDTO;
import com.solberix.plugin.conversation.dto.preload.PreloadConfigDTO;
import com.solberix.plugin.conversation.dto.preload.PreloadResultDTO;
import com.solberix.plugin.conversation.exception.AIPreLoadSubjectError;
import com.solberix.plugin.conversation.exception.DeleteSubjectsError;
import com.solberix.plugin.conversation.exception.PreloadNumberLimitError;
import com.solberix.plugin.conversation.persist.ConversationPersistenceManager;
import com.solberix.plugin.conversation.persist.SchemaPersistence;
import com.solberix.plugin.conversation.repository.PreloadFieldConfigRepo;
import com.solberix.plugin.conversation.repository.PreloadSubjectRepo;
import com.solberix.plugin.conversation.schedule.ConversationScheduleService;
import com.solberix.plugin.conversation.schedule.SubjectPreloadScheduleJob;
import com.solberix.plugin.conversation.service.ConversationAISchemaService;
import com.solberix.plugin.conversation.service.ConversationConfigService;
import com.solberix.plugin.conversation.service.ConversationInvalidateCacheService;
import com.solberix.plugin.conversation.service.ConversationSubjectService;
import com.solberix.plugin.conversation.service.MetricService;
import com.solberix.plugin.conversation.service.PreloadService;
import com.solberix.plugin.conversation.session.cache.ConversationSessionCacheManager;
import com.solberix.plugin.conversation.session.cache.SessionSubjectSchemaCache;
import com.solberix.plugin.conversation.type.FieldPreLoadType;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.plugin.conversation.util.LockUtil;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.copilot.bean.ConversationLLMEnableBean;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;
import com.solberix.utils.CollectionUtils;
import com.fr.decision.authority.AuthorityContext;
import com.fr.decision.authority.base.constant.type.authority.AuthorizeAuthorityType;
import com.fr.decision.webservice.bean.authority.PrivilegeDetailBean;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.third.v2.org.quartz.SimpleScheduleBuilder;
import com.fr.third.v2.org.quartz.Trigger;
import com.fr.third.v2.org.quartz.TriggerBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;
import org.apache.commons.collections4.ListUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fetches its collaborators from ConversationContext while each instance is built, so every
 * service it looks up must already be registered by then.
 */
@AutoBind
public class FinePreloadService implements PreloadService {
    /**
     * Lock names passed to LockUtil; the refresh locks serialise refresh runs, and the save lock
     * also backs isSavingPreloadConfig.
     */
    private static final String REFRESH_ALL_SUBJECTS_LOCK = "refresh_all_subjects_lock";
    private static final String REFRESH_ALL_DASHBOARDS_LOCK = "refresh_all_dashboards_lock";
    /**
     * Used both alone, as a global lock across every single-subject refresh, and as a prefix with
     * the subject id appended, giving each subject its own lock.
     */
    private static final String REFRESH_SUBJECT_LOCK = "refresh_subject_lock";
    public static final String SAVE_SUBJECT_PRE_LOAD_CONFIG_LOCK = "save_subject_pre_load_config_lock";
    /**
     * Quartz identity of the periodic refresh job; commitScheduleJob cancels and re-commits under
     * this name, so only one such job exists at a time.
     */
    public static final String PRELOAD_SCHEDULE_JOB_NAME = "subject_preload_schedule_job";

    /**
     * Shared singleton holding the stored frequency, frequency unit and subject and dashboard
     * limits; saves write it and getSubjectPreLoadConfig reads it back.
     */
    private final SubjectPreLoadConfig subjectPreLoadConfig = SubjectPreLoadConfig.getInstance();

    private final ConversationAISchemaService aiSchemaService = ConversationContext.getBean(ConversationAISchemaService.class);
    private final ConversationSubjectService conversationSubjectService = ConversationContext.getBean(ConversationSubjectService.class);
    private final ConversationScheduleService scheduleService = ConversationContext.getBean(ConversationScheduleService.class);
    private final DCPreloadService dcPreloadService = ConversationContext.getBean(DCPreloadService.class);

    private final ConversationInvalidateCacheService invalidateCacheService = ConversationContext.getBean(ConversationInvalidateCacheService.class);
    private final MetricService metricService = ConversationContext.getBean(MetricService.class);

    private final PreloadSubjectRepo preloadSubjectRepo = ConversationContext.getBean(PreloadSubjectRepo.class);
    private final PreloadFieldConfigRepo preloadFieldConfigRepo = ConversationContext.getBean(PreloadFieldConfigRepo.class);
    /**
     * Session-level schema cache consulted first when generating a subject description; its loader
     * falls back to persisted and then freshly loaded schemas.
     */
    protected final SessionSubjectSchemaCache sessionSubjectSchemaCache =
            ((SessionSubjectSchemaCache) ConversationSessionCacheManager.SCHEMA.getCache());
    protected final SchemaPersistence subjectSchemaPersistence =
            ((SchemaPersistence) ConversationPersistenceManager.SCHEMA.getPersistence());
    protected final CopilotConnector copilotConnector = ConversationContext.getBean(CopilotConnector.class);
    private final ConversationConfigService configService = ConversationContext.getBean(ConversationConfigService.class);

    /**
     * Saves the whole preload configuration under the save lock, so isSavingPreloadConfig is true
     * until the finally block releases it.
     */
    @Override
    public PreloadResultDTO saveSubjectPreloadConfig(PreloadConfigDTO preLoadConfigDTO, UserAuthority userAuthority) {
        try {
            LockUtil.lock(SAVE_SUBJECT_PRE_LOAD_CONFIG_LOCK);
            // Validation runs before any state changes: a frequency of zero or less, or more
            // subjects than the submitted limit, aborts the save with IllegalArgumentException.
            if (preLoadConfigDTO.getAutoUpdateFrequency().getFrequency() <= 0) {
                throw new IllegalArgumentException("自动更新频率必须大于0");
            }
            if (preLoadConfigDTO.getSubjects().size() > preLoadConfigDTO.getSubjectNumLimit()) {
                throw new IllegalArgumentException("分析主题数量超出上限");
            }
            // This runs before anything is saved, so a non-admin who changes the limit gets an
            // error before the subject diff is applied.
            setSubjectNumLimit(preLoadConfigDTO, userAuthority);
            // The job is re-committed only when none exists or the stored frequency or unit
            // differs from the submitted one; an unchanged schedule keeps its next fire time.
            if (!scheduleService.exist(PRELOAD_SCHEDULE_JOB_NAME) ||
                    subjectPreLoadConfig.getAutoUpdateFrequency() != preLoadConfigDTO.getAutoUpdateFrequency().getFrequency() ||
                    !subjectPreLoadConfig.getFrequencyUnit().equals(preLoadConfigDTO.getAutoUpdateFrequency().getUnit().name())) {
                commitScheduleJob(preLoadConfigDTO.getAutoUpdateFrequency());
            }
            // The data-center preload service may be absent from the context, so each use of it is
            // guarded by a null check and skipped when missing.
            if (dcPreloadService != null) {
                dcPreloadService.save(preLoadConfigDTO.getDcNodes());
                dcPreloadService.saveFieldConfig(preLoadConfigDTO.getDcFieldPreloadConfigList());
            }
            // The diff needs the old state, so it runs before the incoming subjects are written to
            // the repository below; after the save every incoming subject would already appear to
            // exist.
            PreloadResultDTO preloadResult = compareAndPreloadSubjects(preLoadConfigDTO.getSubjects(), userAuthority);
            subjectPreLoadConfig.setAutoUpdateFrequency(preLoadConfigDTO.getAutoUpdateFrequency().getFrequency());
            subjectPreLoadConfig.setFrequencyUnit(preLoadConfigDTO.getAutoUpdateFrequency().getUnit().name());
            // Every submitted subject is written back, including ones already preloaded, so edited
            // descriptions, tags and field settings are stored even when no preload ran for them.
            preLoadConfigDTO.getSubjects().stream().map(PreLoadSubjectDTO::toBean).forEach(preloadSubjectRepo::save);
            ConversationLLMEnableBean enableBean = configService.getCopilotLLMEnableBean();
            // Dashboard nodes and their limit are only saved and learned when the chat dashboard
            // feature is enabled; otherwise the submitted dashboard nodes are ignored.
            if (enableBean.isChatDashboardEnabled()) {
                saveAndLearnDashboard(preLoadConfigDTO, userAuthority);
            }
            if (dcPreloadService != null) {
                dcPreloadService.refreshSchema();
            }
            return preloadResult;
        } finally {
            // The lock is released before the metric task is queued, and the task is queued even
            // when the save threw, so the metric reflects whatever state the repository holds at
            // that point.
            LockUtil.unlock(SAVE_SUBJECT_PRE_LOAD_CONFIG_LOCK);
            asyncCommitPreloadFieldMetric(userAuthority);
        }
    }

    /**
     * Applies the dashboard limit, then diffs submitted node ids against stored ones: new ids are
     * learned and dropped ids erased. Example: stored {a,b}, submitted {b,c} learns c and erases
     * a. The diff is taken before the stored nodes are replaced, because afterwards both sets
     * would be equal.
     */
    private void saveAndLearnDashboard(PreloadConfigDTO preLoadConfigDTO, UserAuthority userAuthority) {
        setDashboardNumLimit(preLoadConfigDTO, userAuthority);
        List<DashboardPreloadNodeBean> preloadNodeRepoAll =
                ConversationContext.getBean(DashboardPreloadNodeRepo.class).getAll();
        Set<String> preloadNodeIds =
                preLoadConfigDTO.getDashboardNodes().stream().map(PreloadDashboardNodeDTO::getId).collect(Collectors.toSet());
        Set<String> existNodeIds = preloadNodeRepoAll.stream().map(DashboardPreloadNodeBean::getId).collect(Collectors.toSet());
        learnIfNecessary(preloadNodeIds, existNodeIds);
        deleteIfNecessary(existNodeIds, preloadNodeIds);
        ConversationContext.getBean(DashboardPreloadService.class).replaceAllPreloadDashboardNode(preLoadConfigDTO.getDashboardNodes());
    }

    private void deleteIfNecessary(Set<String> existNodeIds, Set<String> preloadNodeIds) {
        List<String> toDeleteNodeIds = new ArrayList<>(CollectionUtils.subtract(existNodeIds, preloadNodeIds));
        if (!toDeleteNodeIds.isEmpty()) {
            ConversationContext.getBean(DashboardLearningService.class).erase(toDeleteNodeIds);
        }
    }

    private void learnIfNecessary(Set<String> preloadNodeIds, Set<String> existNodeIds) {
        List<String> newNodeIds = new ArrayList<>(CollectionUtils.subtract(preloadNodeIds, existNodeIds));
        if (!newNodeIds.isEmpty()) {
            ConversationContext.getBean(DashboardLearningService.class).learn(newNodeIds);
        }
    }

    /**
     * Changing the subject limit is allowed only for admins; a non-admin submitting the stored
     * value passes, and one submitting a different value gets PreloadNumberLimitError.
     */
    private void setSubjectNumLimit(PreloadConfigDTO preLoadConfigDTO, UserAuthority userAuthority) {
        if (subjectPreLoadConfig.getSubjectNumLimit() != preLoadConfigDTO.getSubjectNumLimit()) {
            if (!userAuthority.isAdmin()) {
                throw new PreloadNumberLimitError("no authority to set subject number limit");
            }
            subjectPreLoadConfig.setSubjectNumLimit(preLoadConfigDTO.getSubjectNumLimit());
        }
    }

    /**
     * Same rule as for the subject limit, applied to the dashboard limit; a non-admin who alters
     * it gets PreloadNumberLimitError.
     */
    private void setDashboardNumLimit(PreloadConfigDTO preLoadConfigDTO, UserAuthority userAuthority) {
        if (subjectPreLoadConfig.getDashboardNumLimit() != preLoadConfigDTO.getDashboardNumLimit()) {
            if (!userAuthority.isAdmin()) {
                throw new PreloadNumberLimitError("no authority to set dashboard number limit");
            }
            subjectPreLoadConfig.setDashboardNumLimit(preLoadConfigDTO.getDashboardNumLimit());
        }
    }

    /**
     * Runs on the metric service's thread pool so the save returns without waiting. It reads
     * subjects and schemas as an admin, so the figures cover every preloaded subject, but reports
     * the calling user's name.
     */
    private void asyncCommitPreloadFieldMetric(UserAuthority userAuthority) {
        metricService.getMetricTreadPool().execute(() -> {
            UserAuthority adminAuthority = UserAuthorityUtil.constructAdminAuthority();
            List<PreLoadSubjectDTO> preLoadSubjects = getPreLoadSubjects(adminAuthority);
            List<SubjectSchemaBean> subjectSchemaBeans = preLoadSubjects.stream().map(
                    preLoadSubjectDTO -> conversationSubjectService.loadPlainSubjectSchemaBean(preLoadSubjectDTO.getSubjectId(), adminAuthority)).collect(Collectors.toList());
            String subjectNames = preLoadSubjects.stream().map(PreLoadSubjectDTO::getSubjectName).collect(Collectors.joining(";"));
            // Subjects with no config or no field list contribute nothing, so the flatMap never
            // sees a null list.
            List<PreLoadFieldConfigDTO> preLoadFieldConfigDTOS = preLoadSubjects.stream()
                    .filter(dto -> dto.getConfig() != null && dto.getConfig().getFieldsPreloadConfig() != null)
                    .flatMap(dto -> dto.getConfig().getFieldsPreloadConfig().stream())
                    .collect(Collectors.toList());
            // Counts fields with a data format set whose schema type is Metric; fields not found
            // in any loaded schema are excluded because isMetric returns false.
            List<PreLoadFieldConfigDTO> dataFormatFieldList = preLoadFieldConfigDTOS.stream().filter(config -> config.getMetricDataFormat() != null && isMetric(subjectSchemaBeans, config.getFieldId())).collect(Collectors.toList());
            // Dimension fields with fuzzy matching turned off; their names are joined with
            // semicolons below, skipping fields whose name lookup returns null.
            List<PreLoadFieldConfigDTO> nonFuzzyFieldList = preLoadFieldConfigDTOS.stream().filter(config -> !config.isFuzzMatch() && isDimension(subjectSchemaBeans, config.getFieldId())).collect(Collectors.toList());
            String nonFuzzyFields = nonFuzzyFieldList.stream().map(field -> getFieldNameFromPreloadField(subjectSchemaBeans, field)).filter(Objects::nonNull).collect(Collectors.joining(";"));
            // Caps the joined name list at 6000 characters; for example a 7000-character list is
            // cut to its first 6000, which may split a name.
            String substring = nonFuzzyFields.length() > 6000 ? nonFuzzyFields.substring(0, 6000) : nonFuzzyFields;
            // The subject count comes from the repository's id list, not from the filtered
            // preLoadSubjects list, so subjects the subject service did not return still count.
            metricService.commitPreloadMetric(preloadSubjectRepo.getSubjectIds().size(),
                    subjectNames, userAuthority.getUserName(), nonFuzzyFieldList.size(), substring, dataFormatFieldList.size());
        });
    }

    /**
     * The first schema that contains the field decides; a field found nowhere is reported as not a
     * dimension.
     */
    private static boolean isDimension(List<SubjectSchemaBean> subjectSchemaBeans, String fieldId) {
        for (SubjectSchemaBean subjectSchemaBean : subjectSchemaBeans) {
            Optional<TableFieldDataBean> fieldDataBeanByFieldId = subjectSchemaBean.findFieldDataBeanByFieldId(fieldId);
            if (fieldDataBeanByFieldId.isPresent()) {
                return fieldDataBeanByFieldId.get().getFieldType() == FieldType.Dimension;
            }
        }
        return false;
    }

    /**
     * Mirror of isDimension for the Metric type: the first schema holding the field decides, and
     * an unknown field yields false.
     */
    private static boolean isMetric(List<SubjectSchemaBean> subjectSchemaBeans, String fieldId) {
        for (SubjectSchemaBean subjectSchemaBean : subjectSchemaBeans) {
            Optional<TableFieldDataBean> fieldDataBeanByFieldId = subjectSchemaBean.findFieldDataBeanByFieldId(fieldId);
            if (fieldDataBeanByFieldId.isPresent()) {
                return fieldDataBeanByFieldId.get().getFieldType() == FieldType.Metric;
            }
        }
        return false;
    }

    /**
     * Returns the transfer name from the first schema that holds the field, or null when none
     * does; callers filter the nulls out.
     */
    @Nullable
    private static String getFieldNameFromPreloadField(List<SubjectSchemaBean> subjectSchemaBeans, PreLoadFieldConfigDTO field) {
        List<TableFieldDataBean> tableFieldDataBeans = subjectSchemaBeans.stream().map(subjectSchemaBean -> subjectSchemaBean.findFieldDataBeanByFieldId(field.getFieldId())).filter(Optional::isPresent).map(Optional::get).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(tableFieldDataBeans)) {
            return tableFieldDataBeans.get(0).getFieldData().getField().getTransferName();
        }
        return null;
    }

    // compare and update preloaded subjects
    private PreloadResultDTO compareAndPreloadSubjects(List<PreLoadSubjectDTO> preloadSubjects, UserAuthority userAuthority) {
        // Existing subjects are the union of ids known to the AI schema service and ids in the
        // preload repository. Ids not resubmitted are deleted, except the data-center subject id;
        // submitted ids not yet existing are preloaded, as are submitted subjects whose config is
        // null. Example: existing {A,B}, submitted {B,C} with B's config null deletes A and
        // preloads B and C.
        PreloadResultDTO preloadResult = new PreloadResultDTO();
        Set<String> toSaveSubjectSet = preloadSubjects.stream().map(PreLoadSubjectDTO::getSubjectId).collect(Collectors.toSet());
        // Copied into a HashSet because ids from the repository are added to it next.
        Set<String> existSubjectSet = new HashSet<>(aiSchemaService.getExistSubjectIds());
        preloadSubjectRepo.getAll()
                .stream()
                .map(PreloadSubjectBean::getSubjectId)
                .forEach(existSubjectSet::add);
        FineLoggerFactory.getLogger().info("[FineSubjectPreloadService]exist subjects:" + existSubjectSet);
        // The subject with the id QA_DATA_CENTER_SUBJECT_ID is never deleted here even when absent
        // from the submission.
        Set<String> deleteSubjects = existSubjectSet.stream().
                filter(subjectId -> !toSaveSubjectSet.contains(subjectId) && !StringUtils.equals(subjectId, "QA_DATA_CENTER_SUBJECT_ID")).
                collect(Collectors.toSet());
        // Admins delete freely; other users pass only when every subject to delete was created by
        // them or has no saved preload row.
        if (!deleteSubjects.isEmpty()) {
            if (!userAuthority.isAdmin()) {
                checkDeletedSubjects(deleteSubjects, userAuthority.getUserName());
            }
            deletePreloadedSubjects(deleteSubjects);
        }
        // Each id here comes from preloadSubjects, so the lookup always finds a DTO; a Set removes
        // duplicates, and a null-config subject that is also new is added only once if its equals
        // treats the entries as equal.
        Set<PreLoadSubjectDTO> toSavePreloadSubjects = toSaveSubjectSet.stream()
                .filter(subjectId -> !existSubjectSet.contains(subjectId))
                .map(f -> findPreLoadSubjectConfigById(f, preloadSubjects))
                .collect(Collectors.toSet());
        Set<PreLoadSubjectDTO> nullConfigSubjects = preloadSubjects.stream().filter(subject -> subject.getConfig() == null).collect(Collectors.toSet());
        toSavePreloadSubjects.addAll(nullConfigSubjects);
        if (!toSavePreloadSubjects.isEmpty()) {
            preloadResult = preloadSubjects(new ArrayList<>(toSavePreloadSubjects));
        }
        return preloadResult;
    }


    /**
     * Throws DeleteSubjectsError on the first deleted subject whose stored creator differs from
     * the user name, before any deletion happens, so a failed check leaves all subjects in place.
     */
    private void checkDeletedSubjects(Set<String> deleteSubjects, String userName) {
        // get all saved subjects
        List<PreLoadSubjectDTO> savedSubjects = getPreLoadSubjects(UserAuthorityUtil.constructAdminAuthority());
        // Collectors.toMap throws IllegalStateException if two saved rows share a subject id.
        Map<String, PreLoadSubjectDTO> subjectMap = savedSubjects.stream()
                .collect(Collectors.toMap(PreLoadSubjectDTO::getSubjectId, subject1 -> subject1));
        for (String deletedId : deleteSubjects) {
            PreLoadSubjectDTO subject = subjectMap.get(deletedId);
            if (subject != null && !userName.equals(subject.getCreatorId())) {
                throw new DeleteSubjectsError(String.format("[FineSubjectPreloadService]delete subject %s failed: ",
                        deletedId));
            }
        }
    }

    /**
     * Builds a trigger that first fires one interval from now and then repeats every interval
     * hours without end. Example: an interval of 24 first fires 24 hours after the save, then
     * daily. The previous job under the same name is cancelled so it does not keep running beside
     * the new one.
     */
    private void commitScheduleJob(PreloadConfigDTO.AutoUpdateFrequency autoUpdateFrequency) {
        scheduleService.cancel(PRELOAD_SCHEDULE_JOB_NAME);
        int interval = autoUpdateFrequency.getIntervalInHours();
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR, interval);
        Trigger trigger = TriggerBuilder
                .newTrigger()
                .withIdentity(PRELOAD_SCHEDULE_JOB_NAME)
                .startAt(calendar.getTime())
                .withSchedule(SimpleScheduleBuilder.simpleSchedule().withIntervalInHours(interval).repeatForever())
                .build();
        scheduleService.cancel(PRELOAD_SCHEDULE_JOB_NAME);
        scheduleService.commit(PRELOAD_SCHEDULE_JOB_NAME, SubjectPreloadScheduleJob.class, trigger);
    }

    /**
     * Assembles the current configuration from the stored limits and frequency, the preload
     * subjects readable by this authority, the data-center nodes when that service exists, and the
     * dashboard nodes.
     */
    @Override
    public PreloadConfigDTO getSubjectPreLoadConfig(UserAuthority userAuthority) {
        PreloadConfigDTO preLoadConfigDTO = new PreloadConfigDTO();
        preLoadConfigDTO.setSubjectNumLimit(subjectPreLoadConfig.getSubjectNumLimit());
        PreloadConfigDTO.AutoUpdateFrequency autoUpdateFrequency = new PreloadConfigDTO.AutoUpdateFrequency();
        autoUpdateFrequency.setFrequency(subjectPreLoadConfig.getAutoUpdateFrequency());
        // The unit is stored with name() on save, so valueOf maps it back; a stored value that is
        // not an enum constant name would throw IllegalArgumentException.
        autoUpdateFrequency.setUnit(PreloadConfigDTO.FrequencyUnit.valueOf(subjectPreLoadConfig.getFrequencyUnit()));
        preLoadConfigDTO.setAutoUpdateFrequency(autoUpdateFrequency);
        preLoadConfigDTO.setSubjects(getPreLoadSubjects(userAuthority));
        if (dcPreloadService != null) {
            preLoadConfigDTO.setDcNodes(dcPreloadService.getPreloadNodes(userAuthority));
            preLoadConfigDTO.setDcFieldPreloadConfigList(dcPreloadService.getFieldConfigs());
        }
        preLoadConfigDTO.setDashboardNumLimit(subjectPreLoadConfig.getDashboardNumLimit());
        preLoadConfigDTO.setDashboardNodes(ConversationContext.getBean(DashboardPreloadService.class).getAllPreloadDashboardNodes());
        return preLoadConfigDTO;
    }

    /**
     * Joins repository rows with names from the subject service for this authority; rows whose
     * subject is not returned there are dropped, so the result may be shorter than the repository.
     */
    private List<PreLoadSubjectDTO> getPreLoadSubjects(UserAuthority userAuthority) {
        List<PreloadSubjectBean> preloadSubjects = preloadSubjectRepo.getAll();
        List<String> subjectIds = preloadSubjects.stream().map(PreloadSubjectBean::getSubjectId).collect(Collectors.toList());
        // Keys are subject ids; toMap throws IllegalStateException if the service returns the same
        // id twice.
        Map<String, String> subjectIdNameMap = conversationSubjectService.getSubjectInfoByIds(subjectIds, userAuthority).stream()
                .collect(Collectors.toMap(SimpleSubjectBean::getId, SimpleSubjectBean::getName));
        return preloadSubjects.stream()
                .filter(s -> subjectIdNameMap.containsKey(s.getSubjectId()))
                .map(s -> {
                    PreLoadSubjectDTO preLoadSubjectDTO = new PreLoadSubjectDTO();
                    preLoadSubjectDTO.setSubjectId(s.getSubjectId());
                    preLoadSubjectDTO.setSubjectName(subjectIdNameMap.get(s.getSubjectId()));
                    preLoadSubjectDTO.setCreatorId(s.getCreatorId());
                    PreLoadSubjectConfigDTO preLoadSubjectConfigDTO = new PreLoadSubjectConfigDTO();
                    preLoadSubjectConfigDTO.setLoaded(s.isLoaded());
                    preLoadSubjectConfigDTO.setErrorMessage(s.getErrorMessage());
                    preLoadSubjectConfigDTO.setUpdateSuccess(s.isUpdateSuccess());
                    preLoadSubjectConfigDTO.setLastUpdateTime(s.getLastUpdateTime());
                    if (s.getFieldsPreloadConfig() != null) {
                        preLoadSubjectConfigDTO.setFieldsPreloadConfig(s.getFieldsPreloadConfig().stream().map(PreLoadFieldConfigDTO::fromBean)
                                .collect(Collectors.toList()));
                    }
                    preLoadSubjectDTO.setConfig(preLoadSubjectConfigDTO);
                    preLoadSubjectDTO.setSubjectDesc(s.getSubjectDesc());
                    // ListUtils.emptyIfNull turns missing tags into an empty list, so the DTO's
                    // tag list is never null.
                    preLoadSubjectDTO.setTags(ListUtils.emptyIfNull(s.getTags())
                            .stream()
                            .map(DataTagDTO::fromBean)
                            .collect(Collectors.toList())
                    );
                    return preLoadSubjectDTO;
                })
                .collect(Collectors.toList());
    }

    /**
     * Pages with a 1-based page number: page 2 with count 10 skips 10 matches and takes the next
     * 10, and hasNext is true when more than 20 matched. Names are fetched as admin and matched by
     * substring on keyword, where an empty keyword matches all.
     */
    @Override
    public Map<String, Object> getSubjects(UserAuthority userAuthority, int page, int count, String keyword) {
        Map<String, Object> result = new HashMap<>();
        List<String> subjectIds = preloadSubjectRepo.getSubjectIds();
        List<SimpleSubjectBean> subjectInfos = conversationSubjectService.getSubjectInfoByIds(subjectIds, UserAuthorityUtil.constructAdminAuthority());
        List<SimpleSubjectBean> matchedSubjectInfos = subjectInfos.stream()
                .filter(subject -> StringUtils.isEmpty(keyword) || subject.getName().contains(keyword))
                .collect(Collectors.toList());
        List<SimpleSubjectBean> pagedSubjectInfos = matchedSubjectInfos.stream()
                .skip((long) (page - 1) * count)
                .limit(count)
                .collect(Collectors.toList());
        List<SubjectDTO> items = pagedSubjectInfos.stream()
                .map(subject -> new SubjectDTO(subject.getId(), subject.getName()))
                .collect(Collectors.toList());
        // Authority filtering runs after paging, so a non-admin can get fewer than count items on
        // a page while hasNext still counts unfiltered matches.
        List<SubjectDTO> filteredItems = filterSubjectByAuthorityType(items, userAuthority);
        result.put("items", filteredItems);
        result.put("page", page);
        result.put("hasNext", matchedSubjectInfos.size() > (long) page * count);
        return result;
    }

    /**
     * Admins see the list unchanged; others keep a subject only when the conversation authority
     * controller grants them the authorize type for it. Any exception from the check is rethrown
     * unchecked with the subject id, failing the whole request.
     */
    private List<SubjectDTO> filterSubjectByAuthorityType(List<SubjectDTO> subjectDTOS, UserAuthority userAuthority) {
        if (userAuthority.isAdmin()) {
            return subjectDTOS;
        }
        return subjectDTOS.stream()
                .filter(subject -> {
                    try {
                        return
                                ((ConversationAuthorityController) AuthorityContext.getInstance().getAuthorityController(ConversationAuthorityController.class))
                                        .doesUserHaveAuthority(userAuthority.getUserId(), subject.getId(),
                                                AuthorizeAuthorityType.TYPE);
                    } catch (Exception e) {
                        throw new RuntimeException(String.format("filterSubjectByPrivilegeType error subjectId : %s",
                                subject.getId()), e);
                    }
                }).collect(Collectors.toList());
    }

    /**
     * Filters the repository's preloaded subject ids through the subject service's authority check
     * for this user.
     */
    @Override
    public List<String> getAuthorizedSubjects(UserAuthority userAuthority) {
        List<String> subjectIds = preloadSubjectRepo.getSubjectIds();
        return conversationSubjectService.filterSubjectByAuth(subjectIds, userAuthority);
    }

    /**
     * Returns the stored field settings for one subject, or an empty list when the subject has no
     * preload row or no field settings.
     */
    @Override
    public List<PreLoadFieldConfigDTO> getPreLoadFieldConfigDTOs(String subjectId) {
        PreloadSubjectBean preloadSubject = preloadSubjectRepo.getPreloadSubject(subjectId);
        if (preloadSubject != null && preloadSubject.getFieldsPreloadConfig() != null) {
            return preloadSubject.getFieldsPreloadConfig().stream()
                    .map(PreLoadFieldConfigDTO::fromBean)
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * Refreshes one subject under the global single-subject lock and its own lock, releasing them
     * in reverse order. The subject is looked up among admin-visible preload subjects, and
     * AIPreLoadSubjectError is thrown when it is not found.
     */
    @Override
    public PreloadResultDTO refreshSubject(String subjectId) {
        try {
            LockUtil.lock(REFRESH_SUBJECT_LOCK);
            LockUtil.lock(REFRESH_SUBJECT_LOCK + subjectId);
            FineLoggerFactory.getLogger().info("start refresh subject: " + subjectId);
            List<PreLoadSubjectDTO> preLoadSubjectDTOS = getPreLoadSubjects(UserAuthorityUtil.constructAdminAuthority());
            PreLoadSubjectDTO preLoadSubjectDTO = preLoadSubjectDTOS.stream()
                    .filter(preLoadSubject -> preLoadSubject.getSubjectId().equals(subjectId))
                    .findFirst()
                    .orElseThrow(AIPreLoadSubjectError::new);
            return preloadSubjects(Collections.singletonList(preLoadSubjectDTO));
        } finally {
            // The finish message is logged even when the refresh threw.
            FineLoggerFactory.getLogger().info(String.format("refresh subject [%s] finish.", subjectId));
            LockUtil.unlock(REFRESH_SUBJECT_LOCK + subjectId);
            LockUtil.unlock(REFRESH_SUBJECT_LOCK);
        }
    }


    /**
     * Preloads every subject that has a preload row and is visible to the admin, under the
     * all-subjects lock so isRefreshingAllSubjects reports the run.
     */
    @Override
    public PreloadResultDTO refreshAllSubjects() {
        try {
            LockUtil.lock(REFRESH_ALL_SUBJECTS_LOCK);
            FineLoggerFactory.getLogger().info("preloading all subjects");
            List<PreLoadSubjectDTO> preLoadSubjectDTOS = getPreLoadSubjects(UserAuthorityUtil.constructAdminAuthority());
            return preloadSubjects(preLoadSubjectDTOS);
        } finally {
            LockUtil.unlock(REFRESH_ALL_SUBJECTS_LOCK);
        }
    }

    /**
     * Relearns every stored dashboard node; each value returned by relearn is recorded as a failed
     * dashboard name in the result.
     */
    @Override
    public PreloadResultDTO refreshAllDashboards() {
        try {
            LockUtil.lock(REFRESH_ALL_DASHBOARDS_LOCK);
            List<String> nodeIds = ConversationContext.getBean(DashboardPreloadNodeRepo.class).getAll().stream()
                    .map(DashboardPreloadNodeBean::getId)
                    .collect(Collectors.toList());
            PreloadResultDTO preloadResult = new PreloadResultDTO();
            ConversationContext.getBean(DashboardLearningService.class).relearn(nodeIds).forEach(preloadResult::addFailedDashboardName);
            return preloadResult;
        } finally {
            LockUtil.unlock(REFRESH_ALL_DASHBOARDS_LOCK);
        }
    }

    /**
     * True while some thread holds the save lock, that is during saveSubjectPreloadConfig.
     */
    @Override
    public boolean isSavingPreloadConfig() {
        return LockUtil.isLocked(SAVE_SUBJECT_PRE_LOAD_CONFIG_LOCK);
    }

    /**
     * Checks only the per-subject lock, so it reports true just for the subject currently being
     * refreshed.
     */
    @Override
    public boolean isRefreshingSubject(String subjectId) {
        return LockUtil.isLocked(REFRESH_SUBJECT_LOCK + subjectId);
    }

    @Override
    public boolean isRefreshingAllSubjects() {
        return LockUtil.isLocked(REFRESH_ALL_SUBJECTS_LOCK);
    }

    /**
     * Names come from the subject service for this authority, so subjects it does not return are
     * left out.
     */
    @Override
    public List<SubjectNameBean> getAuthorizedSubjectNames(UserAuthority userAuthority) {
        List<String> subjectIds = preloadSubjectRepo.getSubjectIds();
        List<SimpleSubjectBean> subjectInfos = conversationSubjectService.getSubjectInfoByIds(subjectIds, userAuthority);
        return subjectInfos.stream()
                .map(subject -> new SubjectNameBean(subject.getId(), subject.getName()))
                .collect(Collectors.toList());
    }

    /**
     * Returns the raw id list from the repository without any authority check.
     */
    @Override
    public List<String> getPreloadSubjects() {
        return preloadSubjectRepo.getSubjectIds();
    }

    /**
     * Turns fuzzy matching off for every field of every preloaded subject. Stored field settings
     * outside data-center subjects are updated in place; fields with no setting get a new default
     * one, and the whole list is saved in one call.
     */
    @Override
    public void closeAllSubjectFieldFuzzyMatch() {
        List<PreloadFieldConfigBean> fieldConfigRepoAll = preloadFieldConfigRepo.getAll();
        List<PreloadSubjectBean> preloadSubjectRepoAll = preloadSubjectRepo.getAll();
        List<PreloadFieldConfigBean> subjectPreloadFieldConfigBeans = fieldConfigRepoAll.stream().
                filter(field -> !ConversationSubjectUtil.isDCSubjectId(field.getSubjectId())).collect(Collectors.toList());
        // Keyed by field id, so toMap throws IllegalStateException if two stored settings share a
        // field id.
        Map<String, PreloadFieldConfigBean> preloadFieldConfigBeanMap = subjectPreloadFieldConfigBeans.stream().collect(Collectors.toMap(PreloadFieldConfigBean::getFieldId, b -> b));
        Set<String> configSubjectIds = preloadSubjectRepoAll.stream().map(PreloadSubjectBean::getSubjectId).collect(Collectors.toSet());
        List<PreloadFieldConfigBean> configBeans = new ArrayList<>();
        for (String configSubjectId : configSubjectIds) {
            SubjectSchemaBean subjectSchemaBean = conversationSubjectService.loadPlainSubjectSchemaBean(configSubjectId, UserAuthorityUtil.constructAdminAuthority());
            List<TableFieldDataBean> allFieldDataBeans = subjectSchemaBean.findAllFieldDataBeans();
            for (TableFieldDataBean tableFieldDataBean : allFieldDataBeans) {
                String fieldId = tableFieldDataBean.getFieldData().getField().getId();
                // An existing setting keeps its other values and only has fuzzy matching cleared.
                if (preloadFieldConfigBeanMap.containsKey(fieldId)) {
                    PreloadFieldConfigBean preloadFieldConfigBean = preloadFieldConfigBeanMap.get(fieldId);
                    preloadFieldConfigBean.setFuzzMatch(false);
                    configBeans.add(preloadFieldConfigBean);
                    continue;
                }
                // A field never configured gets the LIMIT type with enum loading on and fuzzy
                // matching off.
                PreloadFieldConfigBean preloadFieldConfigBean = getDefaultLimitPreloadFieldConfigBean(configSubjectId, tableFieldDataBean, fieldId);
                configBeans.add(preloadFieldConfigBean);
            }
        }
        preloadFieldConfigRepo.save(configBeans);
    }

    /**
     * Gets the subject schema from the session cache, whose loader uses the persisted schema when
     * present and otherwise the plain schema loaded as admin. It passes that schema, the model
     * config, the original description and each field's fuzzy flag to the copilot connector, which
     * produces the text.
     */
    @Override
    public String autoGenerateSubjectDesc(String subjectId, String originDesc) {
        SubjectSchemaBean schemaBean = this.sessionSubjectSchemaCache.getSessionCache(subjectId,
                e -> this.subjectSchemaPersistence.get(subjectId).orElse(
                        this.conversationSubjectService.loadPlainSubjectSchemaBean(subjectId, UserAuthorityUtil.constructAdminAuthority())));
        CopilotLLMConfigBean copilotLLMConfigBean = this.configService.getCopilotLLMConfigBean();
        List<PreloadFieldConfigBean> fieldsPreloadConfig = preloadFieldConfigRepo.getBySubjectId(subjectId);
        // A null field list yields an empty map, so the connector always receives a map.
        Map<String, Boolean> fuzzMatchMap = fieldsPreloadConfig == null ? Collections.emptyMap() : fieldsPreloadConfig.stream().collect(Collectors.toMap(PreloadFieldConfigBean::getFieldId, PreloadFieldConfigBean::isFuzzMatch));
        return this.copilotConnector.generateSubjectDesc(copilotLLMConfigBean, schemaBean, originDesc, fuzzMatchMap);
    }

    /**
     * Default setting for a field that has none: belongs to the given subject and table, LIMIT
     * preload type, fuzzy matching off and enum loading on.
     */
    @NotNull
    private static PreloadFieldConfigBean getDefaultLimitPreloadFieldConfigBean(String configSubjectId, TableFieldDataBean tableFieldDataBean, String fieldId) {
        PreloadFieldConfigBean preloadFieldConfigBean = new PreloadFieldConfigBean();
        preloadFieldConfigBean.setSubjectId(configSubjectId);
        preloadFieldConfigBean.setFieldId(fieldId);
        preloadFieldConfigBean.setFieldPreloadType(FieldPreLoadType.LIMIT);
        preloadFieldConfigBean.setFuzzMatch(false);
        preloadFieldConfigBean.setLoadEnum(true);
        preloadFieldConfigBean.setTableId(tableFieldDataBean.getTableId());
        return preloadFieldConfigBean;
    }

    // preload subjects
    private PreloadResultDTO preloadSubjects(List<PreLoadSubjectDTO> preloadSubjects) {
        // Loads each distinct subject's full schema as admin, then hands all loaded schemas with
        // the DTOs to the AI schema service in one call. A subject whose load throws is logged,
        // marked as failed in its DTO config and in the result, and left out of the schema list,
        // while the rest still proceed.
        PreloadResultDTO preloadResult = new PreloadResultDTO();
        Set<String> subjectIds = preloadSubjects.stream().map(PreLoadSubjectDTO::getSubjectId).collect(Collectors.toSet());
        FineLoggerFactory.getLogger().info("preloading subjects:" + subjectIds);
        List<SubjectSchemaBean> subjectSchemaBeans = new ArrayList<>();
        for (String subjectId : subjectIds) {
            try {
                SubjectSchemaBean subjectSchemaBean = loadSubjectSchemaBean(subjectId);
                subjectSchemaBeans.add(subjectSchemaBean);
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("load subject schema error", e);
                PreLoadSubjectDTO currentPreLoadSubjectDTO = findPreLoadSubjectConfigById(subjectId, preloadSubjects);
                // A subject may arrive without a config, so one is created before the failure
                // details are written into it.
                if (currentPreLoadSubjectDTO.getConfig() == null) {
                    currentPreLoadSubjectDTO.setConfig(new PreLoadSubjectConfigDTO());
                }
                PreLoadSubjectConfigDTO currentPreLoadSubjectConfigDTO = currentPreLoadSubjectDTO.getConfig();
                currentPreLoadSubjectConfigDTO.setLoaded(currentPreLoadSubjectConfigDTO.isLoaded());
                currentPreLoadSubjectConfigDTO.setUpdateSuccess(false);
                currentPreLoadSubjectConfigDTO.setErrorMessage("failed to preload subject schema");
                currentPreLoadSubjectConfigDTO.setLastUpdateTime(System.currentTimeMillis());
                preloadResult.addSubjectPreloadResult(subjectId, false);
            }
        }
        // Called once after the loop even when every load failed, in which case the schema list is
        // empty.
        aiSchemaService.preloadSubjectSchemas(subjectSchemaBeans, preloadSubjects);
        return preloadResult;
    }

    // delete preloaded subjects
    private void deletePreloadedSubjects(Set<String> subjectIds) {
        // Each subject's cache is invalidated and its preload row removed before the AI schema
        // service deletes its schemas in one batch.
        FineLoggerFactory.getLogger().info("deleting preloaded subjects:" + subjectIds.toString());
        for (String subjectId : subjectIds) {
            invalidateCacheService.invalidateCache(subjectId);
            preloadSubjectRepo.remove(subjectId);
        }
        aiSchemaService.deletePreloadedSubjects(new ArrayList<>(subjectIds));
    }

    //load subject schema
    private SubjectSchemaBean loadSubjectSchemaBean(String subjectId) {
        // Loads the complete schema with admin rights, independent of the user who triggered the
        // preload.
        return conversationSubjectService.loadAllSubjectSchemaBean(subjectId, UserAuthorityUtil.constructAdminAuthority());
    }

    /**
     * Returns the first DTO with the given subject id, or null when none matches.
     */
    private static PreLoadSubjectDTO findPreLoadSubjectConfigById(String subjectId, List<PreLoadSubjectDTO> preLoadSubjectDTOS) {
        return preLoadSubjectDTOS.stream().filter(f -> f.getSubjectId().equals(subjectId)).findFirst().orElse(null);
    }

    @Data
    public static class SubjectDTO {
        private String id;
        private String text;
        private List<PrivilegeDetailBean> privilegeDetailBeanList;

        /**
         * Sets text to the subject name passed in, and leaves the privilege list null.
         */
        public SubjectDTO(String id, String text) {
            this.id = id;
            this.text = text;
            this.privilegeDetailBeanList = null;
        }
    }

}
