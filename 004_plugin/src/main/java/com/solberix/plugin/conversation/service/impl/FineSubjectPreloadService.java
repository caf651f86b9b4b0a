/*
 * Keeps the set of preloaded analysis subjects in step with a saved configuration, reloads their
 * schemas into the AI schema service on demand or on a repeating schedule, and answers listing and
 * status queries. The SubjectPreLoadConfig singleton holds the limit and refresh frequency, while
 * the two repositories hold subject rows and per-field preload settings. Saving validates the
 * input, reinstalls the schedule if needed, diffs the requested subjects against the known ones to
 * delete and preload, and only then persists the new settings and rows. Three named locks guard
 * saving, single-subject refresh and full refresh, and the is* methods report them. A usage metric
 * is computed on a separate pool after each save attempt.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.burger.api.response.configuration.subject.SimpleSubjectBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.bean.preload.PreloadFieldConfigBean;
import com.solberix.plugin.conversation.bean.preload.PreloadSubjectBean;
import com.solberix.plugin.conversation.bean.subject.FieldType;
import com.solberix.plugin.conversation.bean.subject.SubjectNameBean;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldDataBean;
import com.solberix.plugin.conversation.config.SubjectPreLoadConfig;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dc.DCPreloadService;
import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;
import com.solberix.plugin.conversation.dto.PreLoadSubjectConfigDTO;
import com.solberix.plugin.conversation.dto.PreLoadSubjectDTO;
import com.solberix.plugin.conversation.dto.SubjectPreloadConfigDTO;
import com.solberix.plugin.conversation.exception.AIPreLoadSubjectError;
import com.solberix.plugin.conversation.repository.PreloadFieldConfigRepo;
import com.solberix.plugin.conversation.repository.PreloadSubjectRepo;
import com.solberix.plugin.conversation.schedule.ConversationScheduleService;
import com.solberix.plugin.conversation.schedule.SubjectPreloadScheduleJob;
import com.solberix.plugin.conversation.service.ConversationAISchemaService;
import com.solberix.plugin.conversation.service.ConversationInvalidateCacheService;
import com.solberix.plugin.conversation.service.ConversationSubjectService;
import com.solberix.plugin.conversation.service.MetricService;
import com.solberix.plugin.conversation.service.SubjectPreloadService;
import com.solberix.plugin.conversation.type.FieldPreLoadType;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.plugin.conversation.util.LockUtil;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.utils.CollectionUtils;
import com.fr.decision.webservice.bean.authority.PrivilegeDetailBean;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.third.v2.org.quartz.SimpleScheduleBuilder;
import com.fr.third.v2.org.quartz.Trigger;
import com.fr.third.v2.org.quartz.TriggerBuilder;
import lombok.Data;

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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@AutoBind
public class FineSubjectPreloadService implements SubjectPreloadService {
    /**
     * Lock names passed to LockUtil; the isSaving and isRefreshing queries read the same names, so
     * renaming one here changes both the guard and its status report.
     */
    private final static String REFRESH_ALL_SUBJECTS_LOCK = "refresh_all_subjects_lock";
    private final static String REFRESH_SUBJECT_LOCK = "refresh_subject_lock";
    private final static String SAVE_SUBJECT_PRE_LOAD_CONFIG_LOCK = "save_subject_pre_load_config_lock";

    /**
     * Used both as the scheduler job key for exist, cancel and commit and as the Quartz trigger
     * identity.
     */
    private final static String PRELOAD_SCHEDULE_JOB_NAME = "subject_preload_schedule_job";

    /**
     * Shared configuration holder: saveSubjectPreloadConfig writes the subject limit, frequency
     * and unit into it, and getSubjectPreLoadConfig reads them back.
     */
    private final SubjectPreLoadConfig subjectPreLoadConfig = SubjectPreLoadConfig.getInstance();

    private final ConversationAISchemaService aiSchemaService = ConversationContext.getBean(ConversationAISchemaService.class);

    private final ConversationSubjectService conversationSubjectService = ConversationContext.getBean(ConversationSubjectService.class);

    private final ConversationScheduleService scheduleService = ConversationContext.getBean(ConversationScheduleService.class);

    /**
     * Every use of this service is wrapped in a null check, so saving and reading the
     * configuration still work when the lookup yields null.
     */
    private final DCPreloadService dcPreloadService = ConversationContext.getBean(DCPreloadService.class);

    private final ConversationInvalidateCacheService invalidateCacheService = ConversationContext.getBean(ConversationInvalidateCacheService.class);

    private final MetricService metricService = ConversationContext.getBean(MetricService.class);

    /**
     * Subject rows come back from getAll with their field preload configs and from
     * getAllWithoutFields without them; listing methods that need only ids use the lighter call.
     */
    private final PreloadSubjectRepo preloadSubjectRepo = ConversationContext.getBean(PreloadSubjectRepo.class);
    private final PreloadFieldConfigRepo preloadFieldConfigRepo = ConversationContext.getBean(PreloadFieldConfigRepo.class);


    /**
     * Validation throws inside the try, so a rejected request still releases the save lock and
     * still submits the metric task in the finally block.
     */
    @Override
    public void saveSubjectPreloadConfig(SubjectPreloadConfigDTO subjectPreLoadConfigDTO, UserAuthority userAuthority) {
        try {
            LockUtil.lock(SAVE_SUBJECT_PRE_LOAD_CONFIG_LOCK);
            // 保存配置
            if (subjectPreLoadConfigDTO.getAutoUpdateFrequency().getFrequency() <= 0) {
                throw new IllegalArgumentException("自动更新频率必须大于0");
            }

            // Example: a limit of 5 with 6 subjects is rejected here before anything is scheduled
            // or deleted.
            if (subjectPreLoadConfigDTO.getSubjects().size() > subjectPreLoadConfigDTO.getSubjectNumLimit()) {
                throw new IllegalArgumentException("分析主题数量超出上限");
            }

            // Compares against the stored config before the setters below overwrite it, so the job
            // is reinstalled only when it is missing or the frequency or unit changed. Moving those
            // setters above this check would hide every change.
            if (!scheduleService.exist(PRELOAD_SCHEDULE_JOB_NAME) ||
                    subjectPreLoadConfig.getAutoUpdateFrequency() != subjectPreLoadConfigDTO.getAutoUpdateFrequency().getFrequency() ||
                    !subjectPreLoadConfig.getFrequencyUnit().equals(subjectPreLoadConfigDTO.getAutoUpdateFrequency().getUnit().name())) {
                commitScheduleJob(subjectPreLoadConfigDTO.getAutoUpdateFrequency());
            }
            // Data-center nodes and their field configs are saved before the subject diff, and the
            // data-center schema is refreshed only after the subject rows are written.
            if (dcPreloadService != null) {
                dcPreloadService.save(subjectPreLoadConfigDTO.getDcNodes());
                dcPreloadService.saveFieldConfig(subjectPreLoadConfigDTO.getDcFieldPreloadConfigList());
            }
            // Must run before the rows are saved below: the diff reads the repository as the set
            // of already known subjects, so saving first would make every new subject look
            // existing and skip its preload.
            compareAndPreloadSubjects(subjectPreLoadConfigDTO.getSubjects());
            subjectPreLoadConfig.setSubjectNumLimit(subjectPreLoadConfigDTO.getSubjectNumLimit());
            subjectPreLoadConfig.setAutoUpdateFrequency(subjectPreLoadConfigDTO.getAutoUpdateFrequency().getFrequency());
            subjectPreLoadConfig.setFrequencyUnit(subjectPreLoadConfigDTO.getAutoUpdateFrequency().getUnit().name());
            // Each requested subject is written back as a bean; subjects dropped from the request
            // were already removed from the repository by the diff.
            subjectPreLoadConfigDTO.getSubjects().stream().map(PreLoadSubjectDTO::toBean).forEach(preloadSubjectRepo::save);

            if (dcPreloadService != null) {
                dcPreloadService.refreshSchema();
            }

        } finally {
            LockUtil.unlock(SAVE_SUBJECT_PRE_LOAD_CONFIG_LOCK);
            // Runs after the unlock and only submits work to the metric pool, so the caller does
            // not wait for the schema loads the metric needs.
            asyncCommitPreloadFieldMetric(userAuthority);
        }
    }

    /**
     * Builds the preload metric with an admin view of the preloaded subjects: loads each plain
     * schema, counts metric fields that carry a data format and dimension fields with fuzzy
     * matching off, and reports the subject count, joined subject names and calling user's name.
     */
    private void asyncCommitPreloadFieldMetric(UserAuthority userAuthority) {
        metricService.getMetricTreadPool().submit(() -> {
            UserAuthority adminAuthority = UserAuthorityUtil.constructAdminAuthority();
            List<PreLoadSubjectDTO> preLoadSubjects = getPreLoadSubjects(adminAuthority);

            List<SubjectSchemaBean> subjectSchemaBeans = preLoadSubjects.stream().map(preLoadSubjectDTO -> conversationSubjectService.loadPlainSubjectSchemaBean(preLoadSubjectDTO.getSubjectId(), adminAuthority)).collect(Collectors.toList());
            String subjectNames = preLoadSubjects.stream().map(PreLoadSubjectDTO::getSubjectName).collect(Collectors.joining(";"));
            // Subjects with no config, or a config without field settings, contribute no fields to
            // either count.
            List<PreLoadFieldConfigDTO> preLoadFieldConfigDTOS = preLoadSubjects.stream().filter(dto -> dto.getConfig() != null && dto.getConfig().getFieldsPreloadConfig() != null).flatMap(dto -> dto.getConfig().getFieldsPreloadConfig().stream()).collect(Collectors.toList());
            List<PreLoadFieldConfigDTO> dataFormatFieldList = preLoadFieldConfigDTOS.stream().filter(config -> config.getMetricDataFormat() != null && isMetric(subjectSchemaBeans, config.getFieldId())).collect(Collectors.toList());
            List<PreLoadFieldConfigDTO> nonFuzzyFieldList = preLoadFieldConfigDTOS.stream().filter(config -> !config.isFuzzMatch() && isDimension(subjectSchemaBeans, config.getFieldId())).collect(Collectors.toList());
            // Fields whose id is found in no loaded schema give a null name and are dropped from
            // the joined text but still counted in nonFuzzyFieldList.
            String nonFuzzyFields = nonFuzzyFieldList.stream().map(field -> getFieldNameFromPreloadField(subjectSchemaBeans, field)).filter(Objects::nonNull).collect(Collectors.joining(";"));
            // Caps the joined names at 6000 characters; a 6500-character string keeps its first
            // 6000, which may cut a name in half.
            String substring = nonFuzzyFields.length() > 6000 ? nonFuzzyFields.substring(0,6000) : nonFuzzyFields;
            // The subject count comes from the whole repository, not from the admin-filtered list
            // used for the names, so the two can differ.
            metricService.commitPreloadMetric(preloadSubjectRepo.getAllWithoutFields().size(), subjectNames, userAuthority.getUserName(), nonFuzzyFieldList.size(), substring, dataFormatFieldList.size());
        });
    }

    /**
     * The first schema that contains the field id decides the answer; an id present in none of the
     * schemas counts as not a dimension.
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
     * Same search as isDimension: the first schema holding the field decides, and a missing field
     * is not a metric.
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
     * Returns the transfer name from the first schema that holds the field, or null when no schema
     * has it.
     */
    @Nullable
    private static String getFieldNameFromPreloadField(List<SubjectSchemaBean> subjectSchemaBeans, PreLoadFieldConfigDTO field) {
        List<TableFieldDataBean> tableFieldDataBeans = subjectSchemaBeans.stream().map(subjectSchemaBean -> subjectSchemaBean.findFieldDataBeanByFieldId(field.getFieldId())).filter(Optional::isPresent).map(Optional::get).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(tableFieldDataBeans)) {
            return tableFieldDataBeans.get(0).getFieldData().getField().getTransferName();
        }
        return null;
    }

    /**
     * Known subjects are the union of ids the AI schema service already holds and ids in the
     * repository. Example: known {A, B}, requested {B, C} deletes A and preloads C, plus any
     * requested subject whose config is null.
     */
    private void compareAndPreloadSubjects(List<PreLoadSubjectDTO> preloadSubjects) {
        Set<String> toSaveSubjectSet = preloadSubjects.stream().map(PreLoadSubjectDTO::getSubjectId).collect(Collectors.toSet());
        Set<String> existSubjectSet = new HashSet<>(aiSchemaService.getExistSubjectIds());
        preloadSubjectRepo.getAll().stream().map(PreloadSubjectBean::getSubjectId).forEach(existSubjectSet::add);
        FineLoggerFactory.getLogger().info("[FineSubjectPreloadService]exist subjects:" + existSubjectSet);
        // The data-center subject id is never deleted here even when it is absent from the
        // request.
        Set<String> deleteSubjects = existSubjectSet.stream()
                .filter(subjectId -> !toSaveSubjectSet.contains(subjectId)
                        && !StringUtils.equals(subjectId, "QA_DATA_CENTER_SUBJECT_ID")).collect(Collectors.toSet());
        if (!deleteSubjects.isEmpty()) {
            //删除这些主题
            deletePreloadedSubjects(deleteSubjects);

        }

        // Only ids not known before are preloaded; each maps to the first requested DTO with that
        // id.
        Set<PreLoadSubjectDTO> toSavePreloadSubjects = toSaveSubjectSet.stream()
                //判断subject是否已经存在
                .filter(subjectId -> !existSubjectSet.contains(subjectId)).map(f -> findPreLoadSubjectConfigById(f, preloadSubjects)).collect(Collectors.toSet());

        //还需要把一些没有配置的主题预加载一下
        Set<PreLoadSubjectDTO> nullConfigSubjects = preloadSubjects.stream().filter(subject -> subject.getConfig() == null).collect(Collectors.toSet());
        toSavePreloadSubjects.addAll(nullConfigSubjects);

        if (!toSavePreloadSubjects.isEmpty()) {
            //预加载这些主题
            preloadSubjects(new ArrayList<>(toSavePreloadSubjects));
        }

    }

    /**
     * Cancels any existing job first so only one trigger exists under the name, then schedules the
     * first run one interval from now and repeats every interval forever. Example: an interval of
     * 24 first fires 24 hours after the save, then daily.
     */
    private void commitScheduleJob(SubjectPreloadConfigDTO.AutoUpdateFrequency autoUpdateFrequency) {
        scheduleService.cancel(PRELOAD_SCHEDULE_JOB_NAME);
        int interval = autoUpdateFrequency.getIntervalInHours();
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR, interval);

        Trigger trigger = TriggerBuilder.newTrigger()
                .withIdentity(PRELOAD_SCHEDULE_JOB_NAME)
                .startAt(calendar.getTime()) // Set the time to start the job
                .withSchedule(SimpleScheduleBuilder.simpleSchedule()
                        .withIntervalInHours(interval) // Set the interval in hours
                        .repeatForever()) // Repeat indefinitely
                .build();
        scheduleService.commit(PRELOAD_SCHEDULE_JOB_NAME, SubjectPreloadScheduleJob.class, trigger);
    }

    /**
     * Rebuilds the DTO from stored settings, so what is returned reflects the last successful
     * writes, not a pending save.
     */
    @Override
    public SubjectPreloadConfigDTO getSubjectPreLoadConfig(UserAuthority userAuthority) {
        SubjectPreloadConfigDTO subjectPreLoadConfigDTO = new SubjectPreloadConfigDTO();
        subjectPreLoadConfigDTO.setSubjectNumLimit(subjectPreLoadConfig.getSubjectNumLimit());
        SubjectPreloadConfigDTO.AutoUpdateFrequency autoUpdateFrequency = new SubjectPreloadConfigDTO.AutoUpdateFrequency();
        autoUpdateFrequency.setFrequency(subjectPreLoadConfig.getAutoUpdateFrequency());
        // The unit is stored as an enum name by saveSubjectPreloadConfig. valueOf throws
        // IllegalArgumentException for any stored text that is not a FrequencyUnit constant.
        autoUpdateFrequency.setUnit(SubjectPreloadConfigDTO.FrequencyUnit.valueOf(subjectPreLoadConfig.getFrequencyUnit()));
        subjectPreLoadConfigDTO.setAutoUpdateFrequency(autoUpdateFrequency);
        // Subject list is filtered by the caller's authority through getPreLoadSubjects.
        subjectPreLoadConfigDTO.setSubjects(getPreLoadSubjects(userAuthority));
        if (dcPreloadService != null) {
            subjectPreLoadConfigDTO.setDcNodes(dcPreloadService.getPreloadNodes(userAuthority));
            subjectPreLoadConfigDTO.setDcFieldPreloadConfigList(dcPreloadService.getFieldConfigs());
        }
        return subjectPreLoadConfigDTO;
    }

    /**
     * Keeps only repository rows whose id the subject lookup returns for this authority, in
     * repository order, and attaches each row's load state and field configs. Collectors.toMap
     * throws IllegalStateException if the lookup returns two entries with the same id.
     */
    private List<PreLoadSubjectDTO> getPreLoadSubjects(UserAuthority userAuthority) {
        List<PreloadSubjectBean> preloadSubjects = preloadSubjectRepo.getAll();
        List<String> subjectIds = preloadSubjects.stream().map(PreloadSubjectBean::getSubjectId).collect(Collectors.toList());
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
                    // A row with no field configs yields a config whose field list is left unset
                    // rather than an empty list.
                    if (s.getFieldsPreloadConfig() != null) {
                        preLoadSubjectConfigDTO.setFieldsPreloadConfig(s.getFieldsPreloadConfig().stream().map(PreLoadFieldConfigDTO::fromBean).collect(Collectors.toList()));
                    }
                    preLoadSubjectDTO.setConfig(preLoadSubjectConfigDTO);
                    return preLoadSubjectDTO;
                }).collect(Collectors.toList());
    }

    /**
     * Pages are 1-based: page 3 with count 10 skips 20 matches and returns up to 10. Stream.skip
     * throws IllegalArgumentException on a negative value, so page 0 or below fails.
     */
    @Override
    public Map<String, Object> getSubjects(UserAuthority userAuthority, int page, int count, String keyword) {
        Map<String, Object> result = new HashMap<>();

        List<String> subjectIds = preloadSubjectRepo.getAllWithoutFields().stream().map(PreloadSubjectBean::getSubjectId).collect(Collectors.toList());
        List<SimpleSubjectBean> subjectInfos = conversationSubjectService.getSubjectInfoByIds(subjectIds, userAuthority);

        // Paging logic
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
        result.put("items", items);
        result.put("page", page);
        // Counted over the authorised list after keyword filtering. With page 2 and count
        // 10, this is true when more than 20 subjects match.
        result.put("hasNext", matchedSubjectInfos.size() > page * count);
        return result;
    }

    /**
     * Returns ids of preloaded subjects visible to the authority, dropping any whose name comes
     * back empty.
     */
    @Override
    public List<String> getAuthorizedSubjects(UserAuthority userAuthority) {
        List<String> subjectIds = preloadSubjectRepo.getAllWithoutFields().stream().map(PreloadSubjectBean::getSubjectId).collect(Collectors.toList());
        Map<String, String> subjectIdNameMap = conversationSubjectService.getSubjectInfoByIds(subjectIds, userAuthority).stream().collect(Collectors.toMap(SimpleSubjectBean::getId, SimpleSubjectBean::getName));
        return subjectIdNameMap.entrySet().stream().filter(entry -> StringUtils.isNotEmpty(entry.getValue())).map(Map.Entry::getKey).collect(Collectors.toList());
    }

    /**
     * All single-subject refreshes share one lock name, whatever the id. A subject not visible to
     * the admin view throws AIPreLoadSubjectError, and the finally block still logs completion and
     * unlocks.
     */
    @Override
    public void refreshSubject(String subjectId) {
        try {
            LockUtil.lock(REFRESH_SUBJECT_LOCK);
            FineLoggerFactory.getLogger().info("start refresh subject: " + subjectId);
            List<PreLoadSubjectDTO> preLoadSubjectDTOS = getPreLoadSubjects(UserAuthorityUtil.constructAdminAuthority());
            PreLoadSubjectDTO preLoadSubjectDTO = preLoadSubjectDTOS.stream().filter(preLoadSubject -> preLoadSubject.getSubjectId().equals(subjectId)).findFirst().orElseThrow(AIPreLoadSubjectError::new);
            preloadSubjects(Collections.singletonList(preLoadSubjectDTO));
        } finally {
            FineLoggerFactory.getLogger().info(String.format("refresh subject [%s] finish.", subjectId));
            LockUtil.unlock(REFRESH_SUBJECT_LOCK);
        }
    }

    /**
     * Reloads every preloaded subject visible to an admin authority under the full-refresh lock.
     */
    @Override
    public void refreshAllSubjects() {
        try {
            LockUtil.lock(REFRESH_ALL_SUBJECTS_LOCK);
            FineLoggerFactory.getLogger().info("preloading all subjects");
            List<PreLoadSubjectDTO> preLoadSubjectDTOS = getPreLoadSubjects(UserAuthorityUtil.constructAdminAuthority());
            preloadSubjects(preLoadSubjectDTOS);
        } finally {
            LockUtil.unlock(REFRESH_ALL_SUBJECTS_LOCK);
        }
    }

    @Override
    public boolean isSavingPreloadConfig() {
        return LockUtil.isLocked(SAVE_SUBJECT_PRE_LOAD_CONFIG_LOCK);
    }

    /**
     * The subject id is not consulted; this reports whether any single-subject refresh holds the
     * shared lock.
     */
    @Override
    public boolean isRefreshingSubject(String subjectId) {
        return LockUtil.isLocked(REFRESH_SUBJECT_LOCK);
    }

    @Override
    public boolean isRefreshingAllSubjects() {
        return LockUtil.isLocked(REFRESH_ALL_SUBJECTS_LOCK);
    }

    /**
     * Same visibility rule as getAuthorizedSubjects, but keeps subjects with empty names and
     * returns id and name pairs.
     */
    @Override
    public List<SubjectNameBean> getAuthorizedSubjectNames(UserAuthority userAuthority) {
        List<String> subjectIds = preloadSubjectRepo.getAllWithoutFields().stream().map(PreloadSubjectBean::getSubjectId).collect(Collectors.toList());
        List<SimpleSubjectBean> subjectInfos = conversationSubjectService.getSubjectInfoByIds(subjectIds, userAuthority);
        return subjectInfos.stream().map(subject -> new SubjectNameBean(subject.getId(), subject.getName())).collect(Collectors.toList());
    }

    /**
     * Turns fuzzy matching off for every field of every preloaded subject: fields with an existing
     * non-data-center config are updated in place, and fields without one get a new default
     * config. All beans go to the repository in one save call.
     */
    @Override
    public void closeAllSubjectFieldFuzzyMatch() {
        List<PreloadFieldConfigBean> fieldConfigRepoAll = preloadFieldConfigRepo.getAll();
        List<PreloadSubjectBean> preloadSubjectRepoAll = preloadSubjectRepo.getAll();

        List<PreloadFieldConfigBean> subjectPreloadFieldConfigBeans = fieldConfigRepoAll
                .stream()
                .filter(field -> !ConversationSubjectUtil.isDCSubjectId(field.getSubjectId()))
                .collect(Collectors.toList());

        // Collectors.toMap throws IllegalStateException if two non-data-center configs share a
        // field id.
        Map<String, PreloadFieldConfigBean> preloadFieldConfigBeanMap = subjectPreloadFieldConfigBeans.stream().collect(Collectors.toMap(PreloadFieldConfigBean::getFieldId, b -> b));
        Set<String> configSubjectIds = preloadSubjectRepoAll.stream().map(PreloadSubjectBean::getSubjectId).collect(Collectors.toSet());

        List<PreloadFieldConfigBean> configBeans = new ArrayList<>();
        for (String configSubjectId : configSubjectIds) {
            // Each subject's plain schema is loaded with admin authority, so every field is
            // covered regardless of the caller.
            SubjectSchemaBean subjectSchemaBean = conversationSubjectService.loadPlainSubjectSchemaBean(configSubjectId, UserAuthorityUtil.constructAdminAuthority());
            List<TableFieldDataBean> allFieldDataBeans = subjectSchemaBean.findAllFieldDataBeans();
            for (TableFieldDataBean tableFieldDataBean : allFieldDataBeans) {
                String fieldId = tableFieldDataBean.getFieldData().getField().getId();
                if (preloadFieldConfigBeanMap.containsKey(fieldId)) {
                    PreloadFieldConfigBean preloadFieldConfigBean = preloadFieldConfigBeanMap.get(fieldId);
                    preloadFieldConfigBean.setFuzzMatch(false);
                    configBeans.add(preloadFieldConfigBean);
                } else {
                    PreloadFieldConfigBean preloadFieldConfigBean = getDefaultLimitPreloadFieldConfigBean(configSubjectId, tableFieldDataBean, fieldId);
                    configBeans.add(preloadFieldConfigBean);
                }
            }
        }
        preloadFieldConfigRepo.save(configBeans);
    }

    /**
     * Default config for a field with no stored settings: LIMIT preload type, fuzzy matching off,
     * enum values loaded, tied to the field's subject and table.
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

    /**
     * Duplicate ids in the input are loaded once. A subject whose schema fails to load is logged
     * and marked on its DTO as not updated, with an error message and timestamp, instead of
     * aborting the batch.
     */
    private void preloadSubjects(List<PreLoadSubjectDTO> preloadSubjects) {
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
                // The id came from this same list, so the lookup always finds a DTO; a missing
                // config is created so the failure can be recorded.
                if (currentPreLoadSubjectDTO.getConfig() == null) {
                    currentPreLoadSubjectDTO.setConfig(new PreLoadSubjectConfigDTO());
                }
                PreLoadSubjectConfigDTO currentPreLoadSubjectConfigDTO = currentPreLoadSubjectDTO.getConfig();
                currentPreLoadSubjectConfigDTO.setLoaded(currentPreLoadSubjectConfigDTO.isLoaded());
                currentPreLoadSubjectConfigDTO.setUpdateSuccess(false);
                currentPreLoadSubjectConfigDTO.setErrorMessage("failed to preload subject schema");
                currentPreLoadSubjectConfigDTO.setLastUpdateTime(System.currentTimeMillis());
            }
        }
        // Passes only the schemas that loaded, together with every DTO, so failed subjects reach
        // the schema service carrying their error state.
        aiSchemaService.preloadSubjectSchemas(subjectSchemaBeans, preloadSubjects);
    }

    /**
     * Clears each subject's cache entry and repository row one by one, then removes all of them
     * from the AI schema service in one call.
     */
    private void deletePreloadedSubjects(Set<String> subjectIds) {
        FineLoggerFactory.getLogger().info("deleting preloaded subjects:" + subjectIds.toString());
        for (String subjectId : subjectIds) {
            invalidateCacheService.invalidateCache(subjectId);
            preloadSubjectRepo.remove(subjectId);
        }
        aiSchemaService.deletePreloadedSubjects(new ArrayList<>(subjectIds));
    }

    /**
     * Loads the full schema with admin authority, unlike the plain schema used by the metric and
     * fuzzy-match methods.
     */
    private SubjectSchemaBean loadSubjectSchemaBean(String subjectId) {
        return conversationSubjectService.loadAllSubjectSchemaBean(subjectId, UserAuthorityUtil.constructAdminAuthority());
    }

    /**
     * Returns the first DTO with a matching id, or null when none matches.
     */
    private static PreLoadSubjectDTO findPreLoadSubjectConfigById(String subjectId, List<PreLoadSubjectDTO> preLoadSubjectDTOS) {
        return preLoadSubjectDTOS.stream().filter(f -> f.getSubjectId().equals(subjectId)).findFirst().orElse(null);
    }

    @Data
    public static class SubjectDTO {
        private String id;
        private String text;
        private List<PrivilegeDetailBean> privilegeDetailBeanList;

        public SubjectDTO(String id, String text) {
            this.id = id;
            this.text = text;
            this.privilegeDetailBeanList = null;
        }
    }

}
