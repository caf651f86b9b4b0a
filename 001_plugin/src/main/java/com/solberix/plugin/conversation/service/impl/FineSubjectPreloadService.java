/*
 * Manages which analysis subjects are preloaded for the conversation feature. Saving a preload
 * configuration validates it, reschedules the periodic refresh job when needed, and compares the
 * requested subjects with those already known. It deletes subjects that were dropped and preloads
 * new ones or ones without a config. The limit and frequency live in the SubjectPreLoadConfig
 * singleton, and per-subject records live in PreloadSubjectRepo; schemas come from
 * conversationSubjectService and go to aiSchemaService. Named LockUtil locks serialize saving,
 * single refresh and full refresh, and the is*ing queries read those locks. Metrics are computed
 * on a separate pool after each save. The class also pages subjects with authority filtering,
 * turns off fuzzy matching for all stored fields, and asks the Copilot connector for subject
 * descriptions.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.burger.api.response.configuration.subject.SimpleSubjectBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.auth.ConversationAuthorityController;
import com.solberix.plugin.conversation.bean.preload.PreloadFieldConfigBean;
import com.solberix.plugin.conversation.bean.preload.PreloadSubjectBean;
import com.solberix.plugin.ai.base.schema.FieldType;
import com.solberix.plugin.conversation.bean.subject.SubjectNameBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableFieldDataBean;
import com.solberix.plugin.conversation.config.SubjectPreLoadConfig;
import com.solberix.plugin.conversation.connector.CopilotConnector;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dc.DCPreloadService;
import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;
import com.solberix.plugin.conversation.dto.PreLoadSubjectConfigDTO;
import com.solberix.plugin.conversation.dto.datatag.DataTagDTO;
import com.solberix.plugin.conversation.dto.preload.PreLoadSubjectDTO;
import com.solberix.plugin.conversation.dto.preload.PreloadResultDTO;
import com.solberix.plugin.conversation.dto.preload.SubjectPreloadConfigDTO;
import com.solberix.plugin.conversation.exception.AIPreLoadSubjectError;
import com.solberix.plugin.conversation.exception.DeleteSubjectsError;
import com.solberix.plugin.conversation.exception.SubjectNumberLimitError;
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
import com.solberix.plugin.conversation.service.SubjectPreloadService;
import com.solberix.plugin.conversation.session.cache.ConversationSessionCacheManager;
import com.solberix.plugin.conversation.session.cache.SessionSubjectSchemaCache;
import com.solberix.plugin.conversation.type.FieldPreLoadType;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.plugin.conversation.util.LockUtil;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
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

import org.apache.commons.collections4.ListUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@AutoBind
public class FineSubjectPreloadService implements SubjectPreloadService {

    /**
     * Lock names passed to LockUtil; each guards one operation and is also polled by the matching
     * is* query, so renaming one must keep both sides in step.
     */
    private static final String REFRESH_ALL_SUBJECTS_LOCK = "refresh_all_subjects_lock";
    private static final String REFRESH_SUBJECT_LOCK = "refresh_subject_lock";
    private static final String SAVE_SUBJECT_PRE_LOAD_CONFIG_LOCK = "save_subject_pre_load_config_lock";
    /**
     * Identity of both the Quartz trigger and the scheduled job: saveSubjectPreloadConfig checks
     * whether it exists, and commitScheduleJob cancels and recommits under it.
     */
    private static final String PRELOAD_SCHEDULE_JOB_NAME = "subject_preload_schedule_job";
    /**
     * Collaborators are resolved once, in field initializers, when the service is constructed;
     * dcPreloadService may be null, and every use of it here checks for that first.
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
     * Session schema cache and persisted schema store, used only by autoGenerateSubjectDesc; the
     * casts rely on the managers' SCHEMA entries holding exactly these types.
     */
    protected final SessionSubjectSchemaCache sessionSubjectSchemaCache = (SessionSubjectSchemaCache) ConversationSessionCacheManager.SCHEMA.getCache();
    protected final SchemaPersistence subjectSchemaPersistence = (SchemaPersistence) ConversationPersistenceManager.SCHEMA.getPersistence();

    protected final CopilotConnector copilotConnector = ConversationContext.getBean(CopilotConnector.class);
    private final ConversationConfigService configService = ConversationContext.getBean(ConversationConfigService.class);

    public FineSubjectPreloadService() {
    }

    /**
     * Order matters: validate, reschedule, save DC settings, compare and preload subjects, then
     * store the limit, frequency and subject records, and finally refresh the DC schema. Any
     * exception before the store step leaves the stored configuration unchanged.
     */
    @Override
    public PreloadResultDTO saveSubjectPreloadConfig(SubjectPreloadConfigDTO subjectPreLoadConfigDTO, UserAuthority userAuthority) {
        try {
            // The lock is held for the whole save, so isSavingPreloadConfig reports true until the
            // finally block releases it.
            LockUtil.lock(SAVE_SUBJECT_PRE_LOAD_CONFIG_LOCK);
            // Zero or negative frequency is rejected before anything is changed or scheduled.
            if (subjectPreLoadConfigDTO.getAutoUpdateFrequency().getFrequency() <= 0) {
                throw new IllegalArgumentException("自动更新频率必须大于0");
            }
            // Checked against the limit sent in the request, not the stored one; for example 5
            // subjects with a requested limit of 4 fails here.
            if (subjectPreLoadConfigDTO.getSubjects().size() > subjectPreLoadConfigDTO.getSubjectNumLimit()) {
                throw new IllegalArgumentException("分析主题数量超出上限");
            }
            // Only admins may change the stored limit; a non-admin who sends the same limit that
            // is already stored passes.
            if (subjectPreLoadConfig.getSubjectNumLimit() != subjectPreLoadConfigDTO.getSubjectNumLimit() && !userAuthority.isAdmin()) {
                throw new SubjectNumberLimitError("no authority to set subject number limit");
            }
            // Reschedules only when no job exists yet, or when the frequency value or the unit
            // name differs from the stored one; for example stored 6 HOUR, a request of 6 HOUR and
            // an existing job skip this.
            if (!scheduleService.exist(PRELOAD_SCHEDULE_JOB_NAME) ||
                    subjectPreLoadConfig.getAutoUpdateFrequency() != subjectPreLoadConfigDTO.getAutoUpdateFrequency().getFrequency() ||
                    !subjectPreLoadConfig.getFrequencyUnit().equals(subjectPreLoadConfigDTO.getAutoUpdateFrequency().getUnit().name())) {
                commitScheduleJob(subjectPreLoadConfigDTO.getAutoUpdateFrequency());
            }
            if (dcPreloadService != null) {
                // DC nodes and field configs are saved before the subject comparison, so a later
                // failure in this method leaves them already written.
                dcPreloadService.save(subjectPreLoadConfigDTO.getDcNodes());
                dcPreloadService.saveFieldConfig(subjectPreLoadConfigDTO.getDcFieldPreloadConfigList());
            }
            // Uses the repository contents from before this save; a non-admin removing another
            // user's subject throws here, before any stored setting changes.
            PreloadResultDTO preloadResult = compareAndPreloadSubjects(subjectPreLoadConfigDTO.getSubjects(), userAuthority);


            // The stored limit is written only after preloading returned without an exception.
            if (subjectPreLoadConfig.getSubjectNumLimit() != subjectPreLoadConfigDTO.getSubjectNumLimit()) {
                if (!userAuthority.isAdmin()) {
                    throw new SubjectNumberLimitError("no authority to set subject number limit");
                }
                subjectPreLoadConfig.setSubjectNumLimit(subjectPreLoadConfigDTO.getSubjectNumLimit());
            }
            // Stored as a plain number and an enum name; getSubjectPreLoadConfig turns the name
            // back with valueOf.
            subjectPreLoadConfig.setAutoUpdateFrequency(subjectPreLoadConfigDTO.getAutoUpdateFrequency().getFrequency());
            subjectPreLoadConfig.setFrequencyUnit(subjectPreLoadConfigDTO.getAutoUpdateFrequency().getUnit().name());
            // Subject records are saved after preloading, so compareAndPreloadSubjects judged
            // "new" against the previous repository contents.
            subjectPreLoadConfigDTO.getSubjects().stream().map(PreLoadSubjectDTO::toBean).forEach(preloadSubjectRepo::save);
            if (dcPreloadService != null) {
                // Runs last so the DC schema is rebuilt after its nodes and field configs were
                // stored.
                dcPreloadService.refreshSchema();
            }
            return preloadResult;
        } finally {
            // Unlock and metric submission run even when validation throws, so a failed save still
            // reports metrics for whatever is stored.
            LockUtil.unlock(SAVE_SUBJECT_PRE_LOAD_CONFIG_LOCK);
            asyncCommitPreloadFieldMetric(userAuthority);
        }
    }

    /**
     * Runs on the metric pool with admin authority, so the figures cover every stored subject the
     * subject service returns, while the caller's user name is still attached to the report.
     */
    private void asyncCommitPreloadFieldMetric(UserAuthority userAuthority) {
        metricService.getMetricTreadPool().execute(() -> {
            UserAuthority adminAuthority = UserAuthorityUtil.constructAdminAuthority();
            List<PreLoadSubjectDTO> preLoadSubjects = getPreLoadSubjects(adminAuthority);
            // Plain schemas are loaded only to classify field ids as metric or dimension and to
            // read their display names.
            List<SubjectSchemaBean> subjectSchemaBeans = preLoadSubjects.stream().map(preLoadSubjectDTO -> {
                return conversationSubjectService.loadPlainSubjectSchemaBean(preLoadSubjectDTO.getSubjectId(), adminAuthority);
            }).collect(Collectors.toList());
            String subjectNames = preLoadSubjects.stream().map(PreLoadSubjectDTO::getSubjectName).collect(Collectors.joining(";"));
            // Subjects without a config or without field configs add nothing; the rest are
            // flattened into one list across all subjects.
            List<PreLoadFieldConfigDTO> preLoadFieldConfigDTOS = preLoadSubjects
                    .stream()
                    .filter(dto -> dto.getConfig() != null && dto.getConfig().getFieldsPreloadConfig() != null)
                    .flatMap(dto -> dto.getConfig().getFieldsPreloadConfig().stream())
                    .collect(Collectors.toList());
            // A field counts only if it has a data format and the first schema that contains it
            // marks it Metric; ids found in no schema are dropped.
            List<PreLoadFieldConfigDTO> dataFormatFieldList = preLoadFieldConfigDTOS.stream()
                    .filter(config -> config.getMetricDataFormat() != null && isMetric(subjectSchemaBeans, config.getFieldId()))
                    .collect(Collectors.toList());
            // A field counts when fuzzy matching is off and the first schema that contains it
            // marks it Dimension.
            List<PreLoadFieldConfigDTO> nonFuzzyFieldList = preLoadFieldConfigDTOS.stream()
                    .filter(config -> !config.isFuzzMatch() && isDimension(subjectSchemaBeans, config.getFieldId()))
                    .collect(Collectors.toList());
            String nonFuzzyFields = nonFuzzyFieldList.stream().map(field -> getFieldNameFromPreloadField(subjectSchemaBeans, field)).filter(Objects::nonNull).collect(Collectors.joining(";"));
            // Caps the joined names at 6000 characters; a 6100-character string keeps its first
            // 6000, and shorter strings pass unchanged.
            String substring = nonFuzzyFields.length() > 6000 ? nonFuzzyFields.substring(0, 6000) : nonFuzzyFields;
            // The subject count comes from the repository ids, so it can exceed preLoadSubjects,
            // which drops subjects whose names could not be resolved.
            metricService.commitPreloadMetric(preloadSubjectRepo.getSubjectIds().size(), subjectNames, userAuthority.getUserName(), nonFuzzyFieldList.size(), substring, dataFormatFieldList.size());
        });
    }

    /**
     * The first schema that contains the field decides, and later schemas are not consulted; a
     * field found in none gives false.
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
     * Same lookup as isDimension, but it tests for Metric; a field found in no schema gives false.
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
     * Returns the transfer name from the first schema that holds the field id, or null when none
     * does; the caller filters the nulls out.
     */
    @Nullable
    private static String getFieldNameFromPreloadField(List<SubjectSchemaBean> subjectSchemaBeans, PreLoadFieldConfigDTO field) {
        List<TableFieldDataBean> tableFieldDataBeans = subjectSchemaBeans.stream()
                .map(subjectSchemaBean -> subjectSchemaBean.findFieldDataBeanByFieldId(field.getFieldId()))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(tableFieldDataBeans)) {
            return tableFieldDataBeans.get(0).getFieldData().getField().getTransferName();
        }
        return null;
    }

    /**
     * Existing ids are the union of aiSchemaService ids and repository ids. For example, existing
     * {A,B} and requested A (null config) and C: B is deleted, and C and A are preloaded.
     */
    private PreloadResultDTO compareAndPreloadSubjects(List<PreLoadSubjectDTO> preloadSubjects, UserAuthority userAuthority) {
        PreloadResultDTO preloadResult = new PreloadResultDTO();
        Set<String> toSaveSubjectSet = preloadSubjects.stream().map(PreLoadSubjectDTO::getSubjectId).collect(Collectors.toSet());
        // Copied into a new set because repository ids are added to it next.
        Set<String> existSubjectSet = new HashSet<>(aiSchemaService.getExistSubjectIds());
        preloadSubjectRepo.getAll().stream().map(PreloadSubjectBean::getSubjectId).forEach(existSubjectSet::add);
        FineLoggerFactory.getLogger().info("[FineSubjectPreloadService]exist subjects:" + existSubjectSet);
        // Subjects known but no longer requested are deleted, except for this literal id, which is
        // never deleted here.
        Set<String> deleteSubjects = existSubjectSet.stream()
                .filter(subjectId -> !toSaveSubjectSet.contains(subjectId)
                        && !StringUtils.equals(subjectId, "QA_DATA_CENTER_SUBJECT_ID"))
                .collect(Collectors.toSet());
        if (!deleteSubjects.isEmpty()) {
            if (!userAuthority.isAdmin()) {
                // Admins skip the creator check, so they may drop subjects created by anyone.
                checkDeletedSubjects(deleteSubjects, userAuthority.getUserName());
            }
            deletePreloadedSubjects(deleteSubjects);
        }
        // Requested subjects not yet known are preloaded; a subject with a null config is added as
        // well even if it already exists. Both sets take instances from preloadSubjects, so a
        // subject in both is added once.
        Set<PreLoadSubjectDTO> toSavePreloadSubjects = toSaveSubjectSet.stream()
                .filter(subjectId -> !existSubjectSet.contains(subjectId))
                .map(f -> findPreLoadSubjectConfigById(f, preloadSubjects))
                .collect(Collectors.toSet());
        Set<PreLoadSubjectDTO> nullConfigSubjects = preloadSubjects.stream().filter(subject -> subject.getConfig() == null).collect(Collectors.toSet());
        toSavePreloadSubjects.addAll(nullConfigSubjects);
        if (!toSavePreloadSubjects.isEmpty()) {
            // With nothing to preload, the result stays empty.
            preloadResult = preloadSubjects(new ArrayList<>(toSavePreloadSubjects));
        }
        return preloadResult;
    }

    private void checkDeletedSubjects(Set<String> deleteSubjects, String userName) {
        // Loaded as admin so the creator of every stored subject is visible; Collectors.toMap
        // throws IllegalStateException if two entries share a subject id.
        List<PreLoadSubjectDTO> savedSubjects = getPreLoadSubjects(UserAuthorityUtil.constructAdminAuthority());
        Map<String, PreLoadSubjectDTO> subjectMap = savedSubjects.stream()
                .collect(Collectors.toMap(PreLoadSubjectDTO::getSubjectId, subject -> subject));
        // 逐个检查已存在的主题的创建者是否是用户本人
        for (String deletedId : deleteSubjects) {
            PreLoadSubjectDTO subject = subjectMap.get(deletedId);
            // 如果主题存在且创建者不是当前用户，直接抛出异常
            if (subject != null && !userName.equals(subject.getCreatorId())) {
                // Thrown before deletePreloadedSubjects runs, so nothing is deleted when any
                // subject fails the check.
                throw new DeleteSubjectsError(String.format("[FineSubjectPreloadService]delete subject %s failed: ", deletedId));
            }
        }

    }

    /**
     * First firing is one interval from now, then every interval hours without end; for example,
     * an interval of 6 committed at 10:00 first fires at 16:00.
     */
    private void commitScheduleJob(SubjectPreloadConfigDTO.AutoUpdateFrequency autoUpdateFrequency) {
        //每n个小时执行一次
        int interval = autoUpdateFrequency.getIntervalInHours();
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR, interval);
        Trigger trigger = TriggerBuilder.newTrigger().withIdentity(PRELOAD_SCHEDULE_JOB_NAME)
                .startAt(calendar.getTime())
                .withSchedule(SimpleScheduleBuilder.simpleSchedule().withIntervalInHours(interval).repeatForever())
                .build();
        // Cancelling first replaces any earlier trigger, so only one job with this identity is
        // scheduled.
        scheduleService.cancel(PRELOAD_SCHEDULE_JOB_NAME);
        scheduleService.commit(PRELOAD_SCHEDULE_JOB_NAME, SubjectPreloadScheduleJob.class, trigger);
    }

    /**
     * Rebuilds the DTO from the stored settings; valueOf throws if the stored unit is not an enum
     * constant name. The subject list is filtered through the caller's authority.
     */
    @Override
    public SubjectPreloadConfigDTO getSubjectPreLoadConfig(UserAuthority userAuthority) {
        SubjectPreloadConfigDTO subjectPreLoadConfigDTO = new SubjectPreloadConfigDTO();
        subjectPreLoadConfigDTO.setSubjectNumLimit(subjectPreLoadConfig.getSubjectNumLimit());
        SubjectPreloadConfigDTO.AutoUpdateFrequency autoUpdateFrequency = new SubjectPreloadConfigDTO.AutoUpdateFrequency();
        autoUpdateFrequency.setFrequency(subjectPreLoadConfig.getAutoUpdateFrequency());
        autoUpdateFrequency.setUnit(SubjectPreloadConfigDTO.FrequencyUnit.valueOf(subjectPreLoadConfig.getFrequencyUnit()));
        subjectPreLoadConfigDTO.setAutoUpdateFrequency(autoUpdateFrequency);
        subjectPreLoadConfigDTO.setSubjects(getPreLoadSubjects(userAuthority));
        if (dcPreloadService != null) {
            subjectPreLoadConfigDTO.setDcNodes(dcPreloadService.getPreloadNodes(userAuthority));
            subjectPreLoadConfigDTO.setDcFieldPreloadConfigList(dcPreloadService.getFieldConfigs());
        }
        return subjectPreLoadConfigDTO;
    }

    /**
     * Joins repository records with subject names visible to the given authority; records whose
     * ids the subject service does not return are dropped, so the result depends on the authority.
     * Each returned DTO always carries a non-null config, and null tags become an empty list.
     */
    private List<PreLoadSubjectDTO> getPreLoadSubjects(UserAuthority userAuthority) {
        List<PreloadSubjectBean> preloadSubjects = preloadSubjectRepo.getAll();
        List<String> subjectIds = preloadSubjects.stream().map(PreloadSubjectBean::getSubjectId).collect(Collectors.toList());
        // Collectors.toMap throws IllegalStateException if the subject service returns the same id
        // twice.
        Map<String, String> subjectIdNameMap = conversationSubjectService.getSubjectInfoByIds(subjectIds, userAuthority).stream().collect(Collectors.toMap(SimpleSubjectBean::getId, SimpleSubjectBean::getName));
        List<PreLoadSubjectDTO> preLoadSubjectDTOS = preloadSubjects.stream()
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
                    // The field config list stays unset when the record has none, which
                    // asyncCommitPreloadFieldMetric skips.
                    if (s.getFieldsPreloadConfig() != null) {
                        preLoadSubjectConfigDTO.setFieldsPreloadConfig(s.getFieldsPreloadConfig().stream()
                                .map(PreLoadFieldConfigDTO::fromBean)
                                .collect(Collectors.toList()));
                    }
                    preLoadSubjectDTO.setConfig(preLoadSubjectConfigDTO);
                    preLoadSubjectDTO.setSubjectDesc(s.getSubjectDesc());
                    preLoadSubjectDTO.setTags(ListUtils.emptyIfNull(s.getTags()).stream().map(DataTagDTO::fromBean).collect(Collectors.toList()));
                    return preLoadSubjectDTO;
                }).collect(Collectors.toList());
        return preLoadSubjectDTOS;
    }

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
        List<SubjectDTO> items = pagedSubjectInfos.stream().map(subject -> {
            return new SubjectDTO(subject.getId(), subject.getName());
        }).collect(Collectors.toList());

        List<SubjectDTO> filteredItems = filterSubjectByAuthorityType(items, userAuthority);

        result.put("items", filteredItems);
        result.put("page", page);
        result.put("hasNext", matchedSubjectInfos.size() > (long) page * count);
        return result;
    }

    /**
     * Admins get the list unchanged; for anyone else each subject is checked for TYPE authority,
     * and any exception is rethrown wrapped, which fails the whole listing.
     */
    private List<SubjectDTO> filterSubjectByAuthorityType(List<SubjectDTO> subjectDTOS, UserAuthority userAuthority) {
        if (userAuthority.isAdmin()) {
            return subjectDTOS;
        }
        return subjectDTOS.stream().filter(subject -> {
            try {
                return ((ConversationAuthorityController) AuthorityContext.getInstance().getAuthorityController(ConversationAuthorityController.class)).doesUserHaveAuthority(userAuthority.getUserId(), subject.getId(), AuthorizeAuthorityType.TYPE);
            } catch (Exception e) {
                throw new RuntimeException(String.format("filterSubjectByPrivilegeType error subjectId : %s", subject.getId()), e);
            }
        }).collect(Collectors.toList());
    }

    @Override
    public List<String> getAuthorizedSubjects(UserAuthority userAuthority) {
        List<String> subjectIds = preloadSubjectRepo.getSubjectIds();
        return conversationSubjectService.filterSubjectByAuth(subjectIds, userAuthority);
    }

    @Override
    public List<PreLoadFieldConfigDTO> getPreLoadFieldConfigDTOs(String subjectId) {
        PreloadSubjectBean preloadSubject = preloadSubjectRepo.getPreloadSubject(subjectId);
        if (preloadSubject != null && preloadSubject.getFieldsPreloadConfig() != null) {
            return preloadSubject.getFieldsPreloadConfig().stream().map(PreLoadFieldConfigDTO::fromBean).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    @Override
    public PreloadResultDTO refreshSubject(String subjectId) {
        try {
            LockUtil.lock(REFRESH_SUBJECT_LOCK);
            FineLoggerFactory.getLogger().info("start refresh subject: " + subjectId);
            List<PreLoadSubjectDTO> preLoadSubjectDTOS = getPreLoadSubjects(UserAuthorityUtil.constructAdminAuthority());
            PreLoadSubjectDTO preLoadSubjectDTO = preLoadSubjectDTOS.stream()
                    .filter(preLoadSubject -> preLoadSubject.getSubjectId().equals(subjectId))
                    .findFirst()
                    .orElseThrow(AIPreLoadSubjectError::new);
            return preloadSubjects(Collections.singletonList(preLoadSubjectDTO));
        } finally {
            FineLoggerFactory.getLogger().info(String.format("refresh subject [%s] finish.", subjectId));
            LockUtil.unlock(REFRESH_SUBJECT_LOCK);
        }
    }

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

    @Override
    public boolean isSavingPreloadConfig() {
        return LockUtil.isLocked(SAVE_SUBJECT_PRE_LOAD_CONFIG_LOCK);
    }

    @Override
    public boolean isRefreshingSubject(String subjectId) {
        return LockUtil.isLocked(REFRESH_SUBJECT_LOCK);
    }

    @Override
    public boolean isRefreshingAllSubjects() {
        return LockUtil.isLocked(REFRESH_ALL_SUBJECTS_LOCK);
    }

    @Override
    public List<SubjectNameBean> getAuthorizedSubjectNames(UserAuthority userAuthority) {
        List<String> subjectIds = preloadSubjectRepo.getSubjectIds();
        List<SimpleSubjectBean> subjectInfos = conversationSubjectService.getSubjectInfoByIds(subjectIds, userAuthority);
        return subjectInfos.stream().map(subject -> {
            return new SubjectNameBean(subject.getId(), subject.getName());
        }).collect(Collectors.toList());
    }

    @Override
    public List<String> getPreloadSubjects() {
        return preloadSubjectRepo.getSubjectIds();
    }

    @Override
    public void closeAllSubjectFieldFuzzyMatch() {
        List<PreloadFieldConfigBean> fieldConfigRepoAll = preloadFieldConfigRepo.getAll();
        List<PreloadSubjectBean> preloadSubjectRepoAll = preloadSubjectRepo.getAll();

        List<PreloadFieldConfigBean> subjectPreloadFieldConfigBeans = fieldConfigRepoAll
                .stream()
                .filter(field -> !ConversationSubjectUtil.isDCSubjectId(field.getSubjectId()))
                .collect(Collectors.toList());

        // Keyed by field id alone, so Collectors.toMap throws IllegalStateException if two non-DC
        // configs share a field id.
        Map<String, PreloadFieldConfigBean> preloadFieldConfigBeanMap = subjectPreloadFieldConfigBeans
                .stream()
                .collect(Collectors.toMap(PreloadFieldConfigBean::getFieldId, b -> b));

        Set<String> configSubjectIds = preloadSubjectRepoAll.stream().map(PreloadSubjectBean::getSubjectId).collect(Collectors.toSet());

        List<PreloadFieldConfigBean> configBeans = new ArrayList<>();
        for (String configSubjectId : configSubjectIds) {
            // Each subject's plain schema is loaded as admin, so all of its fields are covered
            // whatever the caller's rights.
            SubjectSchemaBean subjectSchemaBean = conversationSubjectService.loadPlainSubjectSchemaBean(configSubjectId, UserAuthorityUtil.constructAdminAuthority());
            List<TableFieldDataBean> allFieldDataBeans = subjectSchemaBean.findAllFieldDataBeans();
            for (TableFieldDataBean tableFieldDataBean : allFieldDataBeans) {
                String fieldId = tableFieldDataBean.getFieldData().getField().getId();
                if (preloadFieldConfigBeanMap.containsKey(fieldId)) {
                    PreloadFieldConfigBean preloadFieldConfigBean = preloadFieldConfigBeanMap.get(fieldId);
                    preloadFieldConfigBean.setFuzzMatch(false);
                    configBeans.add(preloadFieldConfigBean);
                } else {
                    // A field with no config yet gets one here, so after this call every listed
                    // field has a saved config.
                    PreloadFieldConfigBean preloadFieldConfigBean = getDefaultLimitPreloadFieldConfigBean(configSubjectId, tableFieldDataBean, fieldId);
                    configBeans.add(preloadFieldConfigBean);
                }


            }
        }

        preloadFieldConfigRepo.save(configBeans);
    }

    @Override
    public String autoGenerateSubjectDesc(String subjectId, String originDesc) {
        SubjectSchemaBean schemaBean = sessionSubjectSchemaCache.getSessionCache(subjectId, e -> subjectSchemaPersistence.get(subjectId).orElse(conversationSubjectService.loadPlainSubjectSchemaBean(subjectId, UserAuthorityUtil.constructAdminAuthority())));
        CopilotLLMConfigBean copilotLLMConfigBean = configService.getCopilotLLMConfigBean();
        return copilotConnector.generateSubjectDesc(copilotLLMConfigBean, schemaBean, originDesc, Collections.emptyMap());
    }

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
     * Subject ids are deduplicated through a set, and each is loaded with its full schema. A
     * failed load is logged, the subject's DTO is marked failed with a timestamp, and the result
     * records false. In this method the result gets entries only for failures.
     */
    private PreloadResultDTO preloadSubjects(List<PreLoadSubjectDTO> preloadSubjects) {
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
                // Cannot be null here, since every id in subjectIds was taken from this same list.
                PreLoadSubjectDTO currentPreLoadSubjectDTO = findPreLoadSubjectConfigById(subjectId, preloadSubjects);
                // New subjects may have no config yet; one is created so the error state can be
                // recorded on it.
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

        // Called even if every load failed, with an empty schema list; the DTO list passed along
        // includes the failed subjects with their error state.
        aiSchemaService.preloadSubjectSchemas(subjectSchemaBeans, preloadSubjects);
        return preloadResult;
    }

    /**
     * For each subject, the cache is invalidated and the repository record removed; then a single
     * bulk delete goes to aiSchemaService.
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
     * Loads the full schema, unlike the plain loads used for metrics and fuzzy-match updates,
     * always with admin authority.
     */
    private SubjectSchemaBean loadSubjectSchemaBean(String subjectId) {

        return conversationSubjectService.loadAllSubjectSchemaBean(subjectId, UserAuthorityUtil.constructAdminAuthority());
    }


    /**
     * Linear search returning the first DTO with a matching id, or null when none matches.
     */
    private static PreLoadSubjectDTO findPreLoadSubjectConfigById(String subjectId, List<PreLoadSubjectDTO> preLoadSubjectDTOS) {
        return preLoadSubjectDTOS.stream().filter(f -> f.getSubjectId().equals(subjectId)).findFirst().orElse(null);
    }

    /**
     * Id and display text for one row of the paged subject listing; the privilege list starts as
     * null.
     */
    public static class SubjectDTO {
        private String id;

        private String text;

        private List<PrivilegeDetailBean> privilegeDetailBeanList;

        public SubjectDTO(String id, String text) {
            this.id = id;
            this.text = text;
            this.privilegeDetailBeanList = null;
        }

        public String getId() {
            return this.id;
        }

        public String getText() {
            return this.text;
        }

        public List<PrivilegeDetailBean> getPrivilegeDetailBeanList() {
            return this.privilegeDetailBeanList;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setPrivilegeDetailBeanList(List<PrivilegeDetailBean> privilegeDetailBeanList) {
            this.privilegeDetailBeanList = privilegeDetailBeanList;
        }

        /**
         * Compares id, text and privilege list with null-safe checks; canEqual keeps the
         * comparison symmetric when a subclass overrides it.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof SubjectDTO)) return false;
            SubjectDTO other = (SubjectDTO) o;
            if (!other.canEqual(this)) return false;
            Object this$id = getId(), other$id = other.getId();
            if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
            Object this$text = getText(), other$text = other.getText();
            if (this$text == null ? other$text != null : !this$text.equals(other$text)) return false;
            Object this$privilegeDetailBeanList = getPrivilegeDetailBeanList(), other$privilegeDetailBeanList = other.getPrivilegeDetailBeanList();
            return !(this$privilegeDetailBeanList == null ? other$privilegeDetailBeanList != null : !this$privilegeDetailBeanList.equals(other$privilegeDetailBeanList));
        }

        protected boolean canEqual(Object other) {
            return other instanceof SubjectDTO;
        }

        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            Object $id = getId();
            result = result * 59 + ($id == null ? 43 : $id.hashCode());
            Object $text = getText();
            result = result * 59 + ($text == null ? 43 : $text.hashCode());
            Object $privilegeDetailBeanList = getPrivilegeDetailBeanList();
            result = result * 59 + ($privilegeDetailBeanList == null ? 43 : $privilegeDetailBeanList.hashCode());
            return result;
        }

        /**
         * Lists all three fields, with nulls printed as "null".
         */
        public String toString() {
            return "FineSubjectPreloadService.SubjectDTO(id=" + getId() + ", text=" + getText() + ", privilegeDetailBeanList=" + getPrivilegeDetailBeanList() + ")";
        }
    }
}
