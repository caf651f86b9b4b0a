/*
 * Keeps the conversation preload records in step with subject nodes in the data center. When
 * subject nodes are added, it creates a record for each new subject and loads the subject's
 * schema. From that schema it writes default aliases and per-field preload settings, hands
 * subjects not yet known to the AI schema service over for preloading, and then saves every
 * record. When subject nodes are removed, it drops each subject's cache, alias config and stored
 * record, then deletes the preloaded schemas in one batch. Adding and removing both run under the
 * same named lock, so their saves and deletions never interleave.
 */
package com.solberix.plugin.dora.agent.service.datacenter.strategy;

import com.solberix.plugin.dora.auth.enums.DoraResourceScope;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.schema.FieldType;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableFieldDataBean;
import com.solberix.plugin.ai.base.schema.TableSchemaBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.ConversationParamDTO;
import com.solberix.plugin.conversation.dto.FieldAliasesDTO;
import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;
import com.solberix.plugin.conversation.dto.PreLoadSubjectConfigDTO;
import com.solberix.plugin.conversation.dto.TableAliasesDTO;
import com.solberix.plugin.conversation.dto.preload.MetricDataFormatDTO;
import com.solberix.plugin.conversation.dto.preload.PreLoadSubjectDTO;
import com.solberix.plugin.conversation.repository.PreloadSubjectRepo;
import com.solberix.plugin.conversation.service.ConversationAISchemaService;
import com.solberix.plugin.conversation.service.ConversationConfigService;
import com.solberix.plugin.conversation.service.ConversationInvalidateCacheService;
import com.solberix.plugin.conversation.service.ConversationSubjectService;
import com.solberix.plugin.conversation.type.FieldPreLoadType;
import com.solberix.plugin.conversation.type.FormatStyle;
import com.solberix.plugin.conversation.type.NumberUnit;
import com.solberix.plugin.conversation.util.LockUtil;
import com.solberix.plugin.dora.agent.bean.datacenter.DataCenterNodeBean;
import com.solberix.plugin.dora.agent.bean.enums.NodeType;
import com.solberix.plugin.dora.agent.service.datacenter.command.AddNodeItem;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

@AutoBind
public class SubjectNodeOperator extends AbstractNodeOperator {


    /**
     * Parameter keys written into every new subject's alias config, each with empty value lists.
     */
    private static final String[] DEFAULT_SUBJECT_PARAM_KEYS = {
            "$fine_username",
            "$fine_display_name",
            "$fine_role",
            "$fine_position"
    };
    /**
     * These services are looked up from the conversation context once, when the operator is built.
     */
    private final PreloadSubjectRepo preloadSubjectRepo = ConversationContext.getBean(PreloadSubjectRepo.class);

    private final ConversationAISchemaService aiSchemaService = ConversationContext.getBean(ConversationAISchemaService.class);

    private final ConversationInvalidateCacheService invalidateCacheService = ConversationContext.getBean(ConversationInvalidateCacheService.class);

    private final ConversationConfigService conversationConfigService = ConversationContext.getBean(ConversationConfigService.class);

    private final ConversationSubjectService conversationSubjectService = ConversationContext.getBean(ConversationSubjectService.class);

    @Override
    public NodeType getNodeType() {
        return NodeType.SUBJECT;
    }


    /**
     * Does nothing for a null or empty list; otherwise creates the preload records for the batch
     * while holding the shared save lock.
     */
    @Override
    public void afterDcNodesAdd(List<DataCenterNodeBean> added, UserAuthority userAuthority) {
        if (added == null || added.isEmpty()) {
            return;
        }

        // Uses the same lock name as beforeDcNodesRemove; the finally block releases it even when
        // saving throws.
        LockUtil.lock("save_subject_pre_load_config_lock");
        try {
            savePreloadSubjects(added, userAuthority);
        } finally {
            LockUtil.unlock("save_subject_pre_load_config_lock");
        }
    }

    /**
     * The order is: pick new subjects, prepare them, preload the ones the AI service lacks, and
     * only then save every prepared record. If preloadSubjectSchemas throws, no record from this
     * batch is saved.
     */
    private void savePreloadSubjects(List<DataCenterNodeBean> added, UserAuthority userAuthority) {
        List<PreLoadSubjectDTO> subjectsToPersist = collectSubjectsToPersist(added);
        if (subjectsToPersist.isEmpty()) {
            return;
        }

        // Snapshot of subject ids the AI schema service already holds; these are marked loaded
        // without being preloaded again.
        Set<String> aiLoadedSubjectIds = new HashSet<>(aiSchemaService.getExistSubjectIds());
        List<SubjectPreloadContext> subjectsToPreload = collectSubjectsToPreload(subjectsToPersist, aiLoadedSubjectIds, userAuthority);
        preloadSubjects(subjectsToPreload);
        subjectsToPersist.stream()
                .map(PreLoadSubjectDTO::toBean)
                .forEach(preloadSubjectRepo::save);
    }

    /**
     * Skips null nodes, empty source ids, ids already in the repository and repeats within the
     * batch; the set's add returns false on a repeat. Example: added [A, A, B] with B already
     * stored gives one record, for A.
     */
    private List<PreLoadSubjectDTO> collectSubjectsToPersist(List<DataCenterNodeBean> added) {
        Set<String> existingSubjectIds = new HashSet<>(preloadSubjectRepo.getSubjectIds());
        Set<String> currentSubjectIds = new HashSet<>();
        List<PreLoadSubjectDTO> subjectsToPersist = new ArrayList<>();

        for (DataCenterNodeBean bean : added) {
            if (bean == null || StringUtils.isEmpty(bean.getSourceId())
                    || existingSubjectIds.contains(bean.getSourceId())
                    || !currentSubjectIds.add(bean.getSourceId())) {
                continue;
            }
            subjectsToPersist.add(buildPreloadSubject(bean));
        }

        return subjectsToPersist;
    }

    /**
     * Loads each subject's schema with the caller's authority, then writes default aliases and
     * field configs for every subject, whether or not it is preloaded later. Only subjects missing
     * from aiLoadedSubjectIds are returned, paired with their schema.
     */
    private List<SubjectPreloadContext> collectSubjectsToPreload(List<PreLoadSubjectDTO> subjectsToPersist,
                                                                 Set<String> aiLoadedSubjectIds,
                                                                 UserAuthority preloadAuthority) {
        List<SubjectPreloadContext> subjectsToPreload = new ArrayList<>();

        for (PreLoadSubjectDTO subject : subjectsToPersist) {
            try {
                SubjectSchemaBean subjectSchemaBean = conversationSubjectService.loadAllSubjectSchemaBean(subject.getSubjectId(),
                        preloadAuthority);
                initializeDefaultAliases(subject.getSubjectId(), subjectSchemaBean);
                fillDefaultFieldConfigs(subject, subjectSchemaBean);

                if (aiLoadedSubjectIds.contains(subject.getSubjectId())) {
                    markPreloadSuccess(subject);
                    continue;
                }

                subjectsToPreload.add(new SubjectPreloadContext(subject, subjectSchemaBean));
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("Prepare subject preload error, subjectId={}", subject.getSubjectId(), e);
                markPreloadFailed(subject);
            }
        }

        return subjectsToPreload;
    }

    /**
     * The name taken from the node is later replaced by the schema's subject name in
     * fillDefaultFieldConfigs. The empty config set here is what the mark methods write into.
     */
    private PreLoadSubjectDTO buildPreloadSubject(DataCenterNodeBean bean) {
        PreLoadSubjectDTO dto = new PreLoadSubjectDTO();
        dto.setSubjectId(bean.getSourceId());
        dto.setSubjectName(bean.getNodeName());
        dto.setCreatorId(bean.getCreatorId());
        dto.setConfig(new PreLoadSubjectConfigDTO());
        return dto;
    }

    /**
     * Splits the contexts into two lists in the same order, so the schema and record at each index
     * belong to one subject.
     */
    private void preloadSubjects(List<SubjectPreloadContext> preloadSubjects) {
        if (preloadSubjects.isEmpty()) {
            return;
        }

        List<SubjectSchemaBean> subjectSchemaBeans = new ArrayList<>();
        List<PreLoadSubjectDTO> availableSubjects = new ArrayList<>();
        for (SubjectPreloadContext preloadSubject : preloadSubjects) {
            subjectSchemaBeans.add(preloadSubject.subjectSchemaBean);
            availableSubjects.add(preloadSubject.subject);
        }
        aiSchemaService.preloadSubjectSchemas(subjectSchemaBeans, availableSubjects);
    }

    /**
     * Replaces the subject's alias setup with aliases built from the schema, an empty second list
     * and the default parameters.
     */
    private void initializeDefaultAliases(String subjectId, SubjectSchemaBean subjectSchemaBean) {
        conversationConfigService.configAliases(
                subjectId,
                buildDefaultTableAliases(subjectSchemaBean),
                new ArrayList<>(),
                buildDefaultParams()
        );
    }

    /**
     * Builds one table alias per distinct table id and skips null tables. A table whose field list
     * is null still gets an entry, with no field aliases.
     */
    private List<TableAliasesDTO> buildDefaultTableAliases(SubjectSchemaBean subjectSchemaBean) {
        List<TableAliasesDTO> tableAliases = new ArrayList<>();
        Set<String> processedTableIds = new HashSet<>();
        for (TableSchemaBean tableSchemaBean : subjectSchemaBean.findAllTables()) {
            if (tableSchemaBean == null || !processedTableIds.add(tableSchemaBean.getTableId())) {
                continue;
            }

            List<FieldAliasesDTO> fieldAliases = new ArrayList<>();
            Set<String> processedFieldIds = new HashSet<>();
            if (tableSchemaBean.getFields() == null) {
                tableAliases.add(new TableAliasesDTO(
                        tableSchemaBean.getTableId(),
                        tableSchemaBean.getTableName(),
                        null,
                        new ArrayList<>(),
                        fieldAliases,
                        new ArrayList<>()
                ));
                continue;
            }
            for (TableFieldDataBean fieldDataBean : tableSchemaBean.getFields()) {
                // Skips fields whose data or field object is missing, and any field id already
                // seen in this table.
                if (fieldDataBean == null
                        || fieldDataBean.getFieldData() == null
                        || fieldDataBean.getFieldData().getField() == null
                        || !processedFieldIds.add(fieldDataBean.getFieldData().getField().getId())) {
                    continue;
                }
                fieldAliases.add(new FieldAliasesDTO(
                        fieldDataBean.getFieldData().getField().getId(),
                        getTransferName(fieldDataBean),
                        new ArrayList<>(),
                        null
                ));
            }
            tableAliases.add(new TableAliasesDTO(
                    tableSchemaBean.getTableId(),
                    tableSchemaBean.getTableName(),
                    null,
                    new ArrayList<>(),
                    fieldAliases,
                    new ArrayList<>()
            ));
        }
        return tableAliases;
    }

    /**
     * Builds a fresh list with a new ConversationParamDTO for each default key, so no subject
     * shares the same instances.
     */
    private List<ConversationParamDTO> buildDefaultParams() {
        List<ConversationParamDTO> params = new ArrayList<>();
        for (String key : DEFAULT_SUBJECT_PARAM_KEYS) {
            params.add(new ConversationParamDTO(key, new ArrayList<>(), new ArrayList<>(), null));
        }
        return params;
    }

    /**
     * Uses the field's transfer name if it has one, otherwise its name, and as a last resort an
     * empty string, so the alias name is never null.
     */
    private String getTransferName(TableFieldDataBean fieldDataBean) {
        if (fieldDataBean.getFieldData().getField().getTransferName() != null) {
            return fieldDataBean.getFieldData().getField().getTransferName();
        }
        if (fieldDataBean.getFieldData().getField().getName() != null) {
            return fieldDataBean.getFieldData().getField().getName();
        }
        return "";
    }

    /**
     * Builds one config for every field data bean the schema returns, without skipping duplicates
     * as the alias builder does. It replaces any earlier field config list and creates the subject
     * config first if it is null.
     */
    private void fillDefaultFieldConfigs(PreLoadSubjectDTO subject, SubjectSchemaBean subjectSchemaBean) {
        List<PreLoadFieldConfigDTO> fieldConfigs = new ArrayList<>();
        for (TableFieldDataBean fieldDataBean : subjectSchemaBean.findAllFieldDataBeans()) {
            fieldConfigs.add(buildDefaultFieldConfig(fieldDataBean));
        }
        if (subject.getConfig() == null) {
            subject.setConfig(new PreLoadSubjectConfigDTO());
        }
        subject.setSubjectName(subjectSchemaBean.getSubjectName());
        subject.getConfig().setFieldsPreloadConfig(fieldConfigs);
    }

    /**
     * Every field gets the same defaults: FieldPreLoadType.LIMIT, true and 50. Only fields of type
     * Metric also get a metric data format; all other fields get null.
     */
    private PreLoadFieldConfigDTO buildDefaultFieldConfig(TableFieldDataBean fieldDataBean) {
        MetricDataFormatDTO metricDataFormat = fieldDataBean.getFieldType() == FieldType.Metric
                ? buildDefaultMetricDataFormat()
                : null;
        return new PreLoadFieldConfigDTO(
                fieldDataBean.getTableId(),
                fieldDataBean.getFieldData().getField().getId(),
                FieldPreLoadType.LIMIT,
                true,
                50,
                metricDataFormat,
                false,
                false,
                null
        );
    }

    /**
     * Builds a fresh format object on each call, so every metric field config holds its own
     * instance.
     */
    private MetricDataFormatDTO buildDefaultMetricDataFormat() {
        MetricDataFormatDTO metricDataFormat = new MetricDataFormatDTO();
        metricDataFormat.setFormatStyle(FormatStyle.AUTO);
        metricDataFormat.setSuffix("");
        metricDataFormat.setPrecision(-1);
        metricDataFormat.setNumberUnit(NumberUnit.NONE);
        metricDataFormat.setThousandSeparator(false);
        metricDataFormat.setShowHeaderPercent(false);
        return metricDataFormat;
    }

    /**
     * Keeps the loaded schema together with its record, so preloading can reuse it without loading
     * it again.
     */
    private static class SubjectPreloadContext {
        private final PreLoadSubjectDTO subject;
        private final SubjectSchemaBean subjectSchemaBean;

        private SubjectPreloadContext(PreLoadSubjectDTO subject, SubjectSchemaBean subjectSchemaBean) {
            this.subject = subject;
            this.subjectSchemaBean = subjectSchemaBean;
        }
    }

    /**
     * Changes nothing when the config is null. Records built here always get a config in
     * buildPreloadSubject or fillDefaultFieldConfigs before this runs.
     */
    private void markPreloadSuccess(PreLoadSubjectDTO preloadSubject) {
        if (preloadSubject.getConfig() != null) {
            preloadSubject.getConfig().setLoaded(true);
            preloadSubject.getConfig().setUpdateSuccess(true);
            preloadSubject.getConfig().setErrorMessage("Success");
            preloadSubject.getConfig().setLastUpdateTime(System.currentTimeMillis());
        }
    }

    /**
     * Counterpart of markPreloadSuccess: clears the loaded and success flags and stamps the
     * current time; it does nothing when the config is null.
     */
    private void markPreloadFailed(PreLoadSubjectDTO preloadSubject) {
        if (preloadSubject.getConfig() != null) {
            preloadSubject.getConfig().setLoaded(false);
            preloadSubject.getConfig().setUpdateSuccess(false);
            preloadSubject.getConfig().setErrorMessage("failed to preload subject schema");
            preloadSubject.getConfig().setLastUpdateTime(System.currentTimeMillis());
        }
    }

    /**
     * Mirrors afterDcNodesAdd. It ignores a null or empty list and removes the records under the
     * same lock.
     */
    @Override
    public void beforeDcNodesRemove(List<DataCenterNodeBean> nodes, UserAuthority userAuthority) {
        if (nodes == null || nodes.isEmpty()) {
            return;
        }
        LockUtil.lock("save_subject_pre_load_config_lock");
        try {
            removePreloadSubjects(nodes);
        } finally {
            LockUtil.unlock("save_subject_pre_load_config_lock");
        }
    }

    /**
     * Clears each subject's cache, alias config and stored record one at a time, then deletes all
     * preloaded schemas in a single call. Nodes with null or empty source ids are skipped. An id
     * that appears twice is cleaned up twice and listed twice.
     */
    private void removePreloadSubjects(List<DataCenterNodeBean> nodes) {
        List<String> subjectIds = new ArrayList<>();
        for (DataCenterNodeBean source : nodes) {
            if (source == null || StringUtils.isEmpty(source.getSourceId())) {
                continue;
            }
            String subjectId = source.getSourceId();
            subjectIds.add(subjectId);
            if (invalidateCacheService != null) {
                invalidateCacheService.invalidateCache(subjectId);
            }
            if (conversationConfigService != null) {
                conversationConfigService.deleteAliasConfig(subjectId, true);
            }
            preloadSubjectRepo.remove(subjectId);
        }
        // The batch delete runs only when at least one node had a source id.
        if (!subjectIds.isEmpty()) {
            aiSchemaService.deletePreloadedSubjects(subjectIds);
        }
    }

    /**
     * Each call gives the node a new random UUID as its id. Creator id and scope stay null when
     * the authority or scope is null.
     */
    @Override
    public DataCenterNodeBean buildDCNode(AddNodeItem item, UserAuthority userAuthority, String parentId, int sortOrder,
                                          DoraResourceScope resourceScope) {
        return DataCenterNodeBean.builder()
                .id(UUID.randomUUID().toString())
                .sourceId(item.getSourceId())
                .parentId(parentId)
                .nodeName(item.getNodeName())
                .nodeType(NodeType.SUBJECT.name())
                .sortOrder(sortOrder)
                .creatorId(userAuthority == null ? null : userAuthority.getUserId())
                .analysisType(item.getAnalysisType())
                .scope(resourceScope == null ? null : resourceScope.name())
                .build();
    }

    /**
     * Only a null item or a null source id is skipped here. An empty source id passes this check
     * but is dropped later by collectSubjectsToPersist and removePreloadSubjects.
     */
    @Override
    public boolean shouldSkip(AddNodeItem item) {
        return item == null || item.getSourceId() == null;
    }
}
