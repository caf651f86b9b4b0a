/*
 * Prepares subject schemas for the AI service by gathering a subject's table aliases, custom word
 * aliases, parameters, dimension enum aliases and per-field fuzzy-match flags and passing them to
 * the AIConnector. loadSubjectSchema does this for one chat session. preloadSubjectSchemas runs a
 * fixed sequence per subject: build and persist the word index, persist the schema, push a trimmed
 * schema to the connector, record the result on the subject's preload config, then invalidate
 * caches. Reads go through the session schema cache with schema persistence as its fallback, then
 * trim enum values, filter by user authority and attach the stored description. Deletion clears
 * both persistences and the connector.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.bean.preload.PreloadFieldConfigBean;
import com.solberix.plugin.conversation.bean.preload.PreloadSubjectBean;
import com.solberix.plugin.conversation.bean.session.word.index.SubjectWordIndexBean;
import com.solberix.plugin.conversation.bean.subject.SubjectLoadBean;
import com.solberix.plugin.conversation.bean.subject.SubjectModelSchemaBean;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldData;
import com.solberix.plugin.conversation.bean.subject.TableFieldDataBean;
import com.solberix.plugin.conversation.bean.subject.TableSchemaBean;
import com.solberix.plugin.conversation.connector.AIConnector;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.ConversationParamDTO;
import com.solberix.plugin.conversation.dto.CustomWordsAliasesDTO;
import com.solberix.plugin.conversation.dto.DimensionEnumAliasesDTO;
import com.solberix.plugin.conversation.dto.FieldAliasesDTO;
import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;
import com.solberix.plugin.conversation.dto.PreLoadSubjectConfigDTO;
import com.solberix.plugin.conversation.dto.TableAliasesDTO;
import com.solberix.plugin.conversation.dto.preload.PreLoadSubjectDTO;
import com.solberix.plugin.conversation.persist.ConversationPersistenceManager;
import com.solberix.plugin.conversation.persist.SchemaPersistence;
import com.solberix.plugin.conversation.persist.WordIndexPersistence;
import com.solberix.plugin.conversation.repository.PreloadFieldConfigRepo;
import com.solberix.plugin.conversation.repository.PreloadSubjectRepo;
import com.solberix.plugin.conversation.service.ConversationAISchemaService;
import com.solberix.plugin.conversation.service.ConversationConfigService;
import com.solberix.plugin.conversation.service.ConversationInvalidateCacheService;
import com.solberix.plugin.conversation.session.cache.ConversationSessionCacheManager;
import com.solberix.plugin.conversation.session.cache.SessionSubjectSchemaCache;
import com.solberix.plugin.conversation.session.index.FineSubjectWordIndexManager;
import com.solberix.plugin.conversation.session.index.SubjectWordIndexManager;
import com.solberix.plugin.conversation.type.WordIndexType;
import com.solberix.plugin.conversation.util.BIAdaptUtils;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.utils.CollectionUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.ListUtils;
import org.jetbrains.annotations.NotNull;

@AutoBind
public class FineConversationAISchemaService implements ConversationAISchemaService {

    private final AIConnector aiConnector = ConversationContext.getBean(AIConnector.class);

    private final ConversationConfigService conversationConfigService = ConversationContext.getBean(ConversationConfigService.class);

    private final SubjectWordIndexManager wordSubjectIndexManager = ConversationContext.getBean(FineSubjectWordIndexManager.class);

    /**
     * Whole subject schemas, stored and deleted by subject id; getPreloadedSchema reads it when
     * the session cache has no entry.
     */
    private final SchemaPersistence subjectSchemaPersistence = (SchemaPersistence) ConversationPersistenceManager.SCHEMA.getPersistence();

    /**
     * Subject word indexes, written by loadAndPersistIndex and removed alongside the schema in
     * deletePreloadedSubjects.
     */
    private final WordIndexPersistence subjectIndexPersistence = (WordIndexPersistence) ConversationPersistenceManager.INDEX.getPersistence();

    /**
     * Consulted first by getPreloadedSchema; its loader falls back to subjectSchemaPersistence.
     */
    private final SessionSubjectSchemaCache sessionSubjectSchemaCache = (SessionSubjectSchemaCache) ConversationSessionCacheManager.SCHEMA.getCache();

    private final PreloadFieldConfigRepo preloadFieldConfigRepo = ConversationContext.getBean(PreloadFieldConfigRepo.class);

    private final ConversationInvalidateCacheService invalidateCacheService = ConversationContext.getBean(ConversationInvalidateCacheService.class);

    private final PreloadSubjectRepo preloadSubjectRepo = ConversationContext.getBean(PreloadSubjectRepo.class);

    @Override
    public void loadSubjectSchema(SubjectSchemaBean schemaBean, UserAuthority userAuthority, String chatSessionId, AIFunction aiFunction){
        try {
            // 获取别名信息
            List<TableAliasesDTO> tableAliasDTO = conversationConfigService.getTableAliasesWithoutName(schemaBean.getSubjectId());
            List<CustomWordsAliasesDTO> customerWordsAliases = conversationConfigService.getCustomerWordsAliases(schemaBean.getSubjectId());
            List<ConversationParamDTO> params = conversationConfigService.getParams(schemaBean.getSubjectId());
            // Dimension enum aliases of all tables flattened into one list; it is empty when the
            // subject has no table aliases.
            List<DimensionEnumAliasesDTO> dimensionEnumAliasesDTOS = tableAliasDTO.stream()
                    .flatMap(tableAliasesDTO -> tableAliasesDTO.getDimensionEnumAliases().stream())
                    .collect(Collectors.toList());
            Map<String, Boolean> fuzzMatchMap = getFuzzMatchMap(schemaBean);

            SubjectLoadBean subjectLoadBean = new SubjectLoadBean(schemaBean, tableAliasDTO, customerWordsAliases, dimensionEnumAliasesDTOS, params, fuzzMatchMap);
            aiConnector.load(subjectLoadBean, chatSessionId, aiFunction);
        } catch (Exception e){
            FineLoggerFactory.getLogger().error("load error", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Maps field id to its fuzzy-match flag from the stored field preload configs; a null result
     * gives an empty map, and two configs with the same field id make toMap throw
     * IllegalStateException.
     */
    @NotNull
    private Map<String, Boolean> getFuzzMatchMap(SubjectSchemaBean schemaBean) {
        List<PreloadFieldConfigBean> fieldsPreloadConfig = preloadFieldConfigRepo.getBySubjectId(schemaBean.getSubjectId());
        return fieldsPreloadConfig == null ? Collections.emptyMap() :
                fieldsPreloadConfig.stream().collect(Collectors.toMap(PreloadFieldConfigBean::getFieldId, PreloadFieldConfigBean::isFuzzMatch));
    }

    /**
     * Subjects are handled one at a time in list order, and each one's outcome is written into the
     * matching PreLoadSubjectDTO's config.
     */
    @Override
    public void preloadSubjectSchemas(List<SubjectSchemaBean> subjectSchemaBeans, List<PreLoadSubjectDTO> preloadSubjectDTOs){
        for (SubjectSchemaBean subjectSchemaBean: subjectSchemaBeans){
            // A subject with no matching DTO gets a fresh DTO that is not in preloadSubjectDTOs,
            // so the status written to it is not visible to the caller.
            PreLoadSubjectDTO currentPreLoadSubjectDTO = findPreLoadSubjectConfigById(subjectSchemaBean.getSubjectId(), preloadSubjectDTOs);
            // The status setters below need a config object, so one is created when missing.
            if(currentPreLoadSubjectDTO.getConfig() == null){
                currentPreLoadSubjectDTO.setConfig(new PreLoadSubjectConfigDTO());
            }
            PreLoadSubjectConfigDTO currentPreLoadSubjectConfigDTO = currentPreLoadSubjectDTO.getConfig();
            try{
                // The index is built from the subject's field preload config, which is null when a
                // fresh config was just created.
                loadAndPersistIndex(subjectSchemaBean, currentPreLoadSubjectConfigDTO.getFieldsPreloadConfig());
                persistSchema(subjectSchemaBean);
                loadAISchema(Collections.singletonList(subjectSchemaBean));
                // Success is recorded only after the index, the schema and the connector load have
                // all completed.
                setPreLoadSubjectConfigDTO(currentPreLoadSubjectConfigDTO, true, true, "Success");

                invalidateCacheService.invalidateCache(subjectSchemaBean.getSubjectId());
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("Failed to preload subject : " + subjectSchemaBean.getSubjectId(), e);
                // Keeps the previous loaded flag, marks the update failed, then rethrows, so any
                // subjects after this one in the list are not processed.
                setPreLoadSubjectConfigDTO(currentPreLoadSubjectConfigDTO, currentPreLoadSubjectConfigDTO.isLoaded(), false, "Failed to preload subject");
                throw e;
            }
        }
    }

    /**
     * Builds the word index with the DEFAULT type and the table aliases, then stores it under the
     * subject id, replacing what persistence holds for that id.
     */
    private void loadAndPersistIndex(SubjectSchemaBean subjectSchemaBean, List<PreLoadFieldConfigDTO> preLoadFieldConfigDTOS) {
        List<TableAliasesDTO> subjectAliases = conversationConfigService.getTableAliasesWithoutName(subjectSchemaBean.getSubjectId());
        SubjectWordIndexBean subjectWordIndexBean = wordSubjectIndexManager.buildSubjectWordIndex(subjectSchemaBean, subjectAliases, WordIndexType.DEFAULT, false, preLoadFieldConfigDTOS);
        subjectIndexPersistence.persist(subjectWordIndexBean, subjectSchemaBean.getSubjectId());
    }

    private void persistSchema(SubjectSchemaBean subjectSchemaBean){
        subjectSchemaPersistence.persist(subjectSchemaBean, subjectSchemaBean.getSubjectId());
    }

    /**
     * Builds one load bean per schema, each reading aliases, custom words and params from the
     * config service, then hands all beans to the connector in a single preLoad call.
     */
    private void loadAISchema(List<SubjectSchemaBean> subjectSchemaBeans){
        List<SubjectLoadBean> subjectLoadBeans = subjectSchemaBeans.stream().map(subjectSchemaBean -> {
            SubjectLoadBean subjectLoadBean = new SubjectLoadBean();
            // The connector receives the schema with attribution-config fields removed, while
            // persistSchema was given the bean passed in.
            SubjectSchemaBean nonAttributionRelatedFieldSchema = generateNonAttributionRelatedFieldSchema(subjectSchemaBean);
            subjectLoadBean.setSubjectSchemaBean(nonAttributionRelatedFieldSchema);
            // DC subjects get aliases grouped per model; other subjects get the plain table
            // aliases.
            subjectLoadBean.setTableAliasesDTOList(getTableAliases(subjectSchemaBean));
            subjectLoadBean.setCustomWordsAliasesDTOList(conversationConfigService.getCustomerWordsAliases(subjectSchemaBean.getSubjectId()));
            subjectLoadBean.setParamDTOList(getDecodeParams(conversationConfigService.getParams(subjectSchemaBean.getSubjectId()), subjectSchemaBean));
            // Dimension enum aliases come from the plain table aliases even for DC subjects.
            subjectLoadBean.setDimensionEnumAliasesDTOList(conversationConfigService.getTableAliasesWithoutName(subjectSchemaBean.getSubjectId())
                    .stream()
                    .flatMap(tableAliasesDTO -> tableAliasesDTO.getDimensionEnumAliases().stream())
                    .collect(Collectors.toList()));
            subjectLoadBean.setFieldFuzzyMap(getFuzzMatchMap(subjectSchemaBean));
            return subjectLoadBean;
        }).collect(Collectors.toList());
        aiConnector.preLoad(subjectLoadBeans);
    }

    @NotNull
    private static SubjectSchemaBean generateNonAttributionRelatedFieldSchema(SubjectSchemaBean subjectSchemaBean) {
        SubjectSchemaBean nonAttributionRelatedFieldSchema = subjectSchemaBean.clone();
        List<SubjectModelSchemaBean> models = nonAttributionRelatedFieldSchema.getModels();
        for (SubjectModelSchemaBean model : models) {
            for (TableSchemaBean table : model.getTables()) {
                table.setFields(table.getFields().stream()
                        .filter(field -> !field.getFieldSymbols().getFromAttributionConfig())
                        .collect(Collectors.toList()));
            }
        }
        return nonAttributionRelatedFieldSchema;
    }
    /**
     * 仅 DC 主题：根据 schema 补全参数字段的表 id 和模型 id
     */
    private List<ConversationParamDTO> getDecodeParams(List<ConversationParamDTO> paramDTOS, SubjectSchemaBean subjectSchemaBean){
        // Non-DC subjects get their params back untouched.
        if(!ConversationSubjectUtil.isDCSubjectId(subjectSchemaBean.getSubjectId())){
            return paramDTOS;
        }
        // Each param field whose id is found in the schema gets the table id of the matched field
        // bean; fields not found are left as they were, and the same list is returned mutated.
        paramDTOS.stream()
                .flatMap(p -> p.getFields().stream())
                .forEach(field -> subjectSchemaBean.findFieldDataBeanByFieldId(field.getFieldId())
                        .ifPresent(fieldDataBean -> {
                            field.setTableId(fieldDataBean.getTableId());
                            field.setModelId(fieldDataBean.getTableId());
                        }));
        return paramDTOS;
    }
    /**
     * 由于 DC 元数据问答需要按照模型分的别名数据，因此做特殊处理
     */
    private List<TableAliasesDTO> getTableAliases(SubjectSchemaBean subjectSchemaBean){
        List<TableAliasesDTO> tableAliases = conversationConfigService.getTableAliasesWithoutName(subjectSchemaBean.getSubjectId());
        return ConversationSubjectUtil.isDCSubjectId(subjectSchemaBean.getSubjectId())
                ? getDCAliases(subjectSchemaBean, tableAliases)
                : tableAliases;
    }

    /**
     * Regroups aliases by model: each field alias and dimension enum alias goes under the model
     * that locateFieldInModel reports for its field. For example, with models M1 and M2 and field
     * aliases f1 in M1 and f2 in M2, the result has two entries, M1 holding [f1] and M2 holding
     * [f2].
     */
    private List<TableAliasesDTO> getDCAliases(SubjectSchemaBean subjectSchemaBean, List<TableAliasesDTO> tableAliasesList){
        List<TableAliasesDTO> dcTableAliases = new ArrayList<>();
        Map<String, List<FieldAliasesDTO>> modelFieldMap = new HashMap<>();
        Map<String, List<DimensionEnumAliasesDTO>> modelDimensionEnumMap = new HashMap<>();
        for(TableAliasesDTO tableAliasesDTO: tableAliasesList){
            for(FieldAliasesDTO fieldAlias: tableAliasesDTO.getFieldAliases()){
                // Aliases whose field is not located in any model are dropped.
                subjectSchemaBean.locateFieldInModel(Collections.singletonList(fieldAlias.getFieldId()))
                        .ifPresent(s -> modelFieldMap.computeIfAbsent(s, k -> new ArrayList<>()).add(fieldAlias));
            }
            for(DimensionEnumAliasesDTO dimensionEnumAlias: tableAliasesDTO.getDimensionEnumAliases()){
                subjectSchemaBean.locateFieldInModel(Collections.singletonList(dimensionEnumAlias.getFieldId()))
                        .ifPresent(s -> modelDimensionEnumMap.computeIfAbsent(s, k -> new ArrayList<>()).add(dimensionEnumAlias));
            }
        }
        // One entry per model in schema order, with the model id and name in the table id and name
        // slots; models without aliases get empty lists rather than null.
        for(SubjectModelSchemaBean model : subjectSchemaBean.getModels()){
            dcTableAliases.add(new TableAliasesDTO(model.getModelId(),
                    model.getModelName(),
                    new ArrayList<>(),
                    ListUtils.emptyIfNull(modelFieldMap.get(model.getModelId())),
                    ListUtils.emptyIfNull(modelDimensionEnumMap.get(model.getModelId()))));
        }
        return dcTableAliases;
    }

    /**
     * Stamps the outcome with the current time in milliseconds.
     */
    private void setPreLoadSubjectConfigDTO(PreLoadSubjectConfigDTO currentPreLoadSubjectConfigDTO, boolean loaded, boolean updateSuccess, String errorMessage) {
        currentPreLoadSubjectConfigDTO.setLoaded(loaded);
        currentPreLoadSubjectConfigDTO.setUpdateSuccess(updateSuccess);
        currentPreLoadSubjectConfigDTO.setErrorMessage(errorMessage);
        currentPreLoadSubjectConfigDTO.setLastUpdateTime(System.currentTimeMillis());
    }

    @Override
    public void deletePreloadedSubjects(List<String> subjectIds){
        // Stored schemas are removed first, then word indexes, then the connector's copies.
        subjectIds.forEach(subjectSchemaPersistence::delete);
        subjectIds.forEach(subjectIndexPersistence::delete);
        aiConnector.deletePreloadedSubjects(subjectIds);
    }

    /**
     * Returns schemas in the order of subjectIds, skipping subjects that have no stored schema or
     * that are dropped by the authority filter; size caps each field's enum values.
     */
    @Override
    public List<SubjectSchemaBean> getPreloadedSchema(List<String> subjectIds, int size, UserAuthority userAuthority){
        // Loaded once before the stream and searched for each subject.
        List<PreloadSubjectBean> preloadSubjectsWithoutAssociations = preloadSubjectRepo.getPreloadSubjectsWithoutAssociations(subjectIds);
        return subjectIds.stream()
                .map(subjectId -> {
                    // Session cache first, then persistence; a subject missing from both becomes
                    // an empty Optional and is dropped.
                    SubjectSchemaBean schemaBean = sessionSubjectSchemaCache.getSessionCache(subjectId, e -> subjectSchemaPersistence.get(subjectId).orElse(null));
                    return schemaBean == null ? Optional.<SubjectSchemaBean>empty() : Optional.of(schemaBean);
                })
                .filter(Optional::isPresent)
                .map(Optional::get)
                .map(subjectSchemaBean -> {
                    // Trimming runs before the authority filter, and a null result from that
                    // filter removes the subject from the output.
                    SubjectSchemaBean limitedSchemaBean = limitDimensionEnum(size, subjectSchemaBean);
                    return BIAdaptUtils.filterAuthorizedFields(limitedSchemaBean, userAuthority);
                })
                .filter(Objects::nonNull)
                .peek(subjectSchemaBean -> {
                    // The first preload record with the same subject id supplies the description;
                    // with none, the schema's description is left unchanged.
                    Optional<PreloadSubjectBean> preloadSubjectBean = preloadSubjectsWithoutAssociations.stream()
                            .filter(pre -> StringUtils.equals(subjectSchemaBean.getSubjectId(), pre.getSubjectId()))
                            .findFirst();
                    preloadSubjectBean.ifPresent(pre -> subjectSchemaBean.setSubjectDesc(pre.getSubjectDesc()));
                })
                .collect(Collectors.toList());
    }

    @Override
    public List<Object> getPreloadDimensionEnum(String subjectId, String tableId, String fieldId, UserAuthority userAuthority){
        // The fixed size of 100 means at most 100 enum values are ever returned here.
        List<SubjectSchemaBean> preloadedSchema = getPreloadedSchema(Collections.singletonList(subjectId), 100, userAuthority);
        // Any count other than one, for example when the schema is missing or filtered out, yields
        // an empty list.
        if(preloadedSchema.size() == 1){
            return preloadedSchema.get(0).findTableByTableId(tableId)
                    .flatMap(tableSchemaBean -> tableSchemaBean.findFieldById(fieldId))
                    .map(TableFieldDataBean::getFieldData)
                    .map(TableFieldData::getData)
                    .orElse(Collections.emptyList());
        }
        return Collections.emptyList();
    }

    /**
     * Works on the result of clone() and truncates each field's enum data to its first size
     * values; with size 100, a list of 250 becomes the first 100, while lists of 100 or fewer, and
     * empty ones, are left as they are.
     */
    private static SubjectSchemaBean limitDimensionEnum(int size, SubjectSchemaBean subjectSchemaBean) {
        SubjectSchemaBean currentSchemaBean = subjectSchemaBean.clone();
        for (SubjectModelSchemaBean model : currentSchemaBean.getModels()) {
            for (TableSchemaBean table : model.getTables()) {
                for (TableFieldDataBean field : table.getFields()) {
                    TableFieldData fieldData = field.getFieldData();
                    List<Object> data = fieldData.getData();
                    // A new TableFieldData keeps the original field and carries only the limited
                    // values.
                    if (CollectionUtils.isNotEmpty(data) && data.size() > size) {
                        List<Object> limitData = data.stream().limit(size).collect(Collectors.toList());
                        field.setFieldData(new TableFieldData(fieldData.getField(), limitData));
                    }
                }
            }
        }
        return currentSchemaBean;
    }

    @Override
    public List<String> getExistSubjectIds() {
        return aiConnector.getExistSubjectIds();
    }

    /**
     * Builds table id to (field id to aliases) from the first alias DTO whose table id matches
     * each field bean's table; a table with no alias DTO maps to an empty map. Several field beans
     * of one table rewrite the same key with the same content, so for two fields of table T with
     * alias DTO entries x and y, T maps to {x, y}.
     */
    @NotNull
    private static Map<String, Map<String, List<String>>> getTableFieldsAliases(List<TableFieldDataBean> allTableFieldDataBeans, List<TableAliasesDTO> tableAliasDTO) {
        Map<String, Map<String, List<String>>> tableFieldAliasesMap = new HashMap<>();
        for (TableFieldDataBean tableFieldDataBean: allTableFieldDataBeans){
            Map<String, List<String>> fieldAliasesMap = new HashMap<>();
            String tableId = tableFieldDataBean.getTableId();
            tableAliasDTO.stream().filter(t -> t.getTableId().equals(tableId))
                    .findFirst()
                    .ifPresent(tableAliasesDTO -> tableAliasesDTO.getFieldAliases()
                            .forEach(fieldAliasesDTO -> {
                                List<String> aliases = fieldAliasesDTO.getAliases();
                                fieldAliasesMap.put(fieldAliasesDTO.getFieldId(), aliases);
                            }));

            tableFieldAliasesMap.put(tableId, fieldAliasesMap);
        }

        return tableFieldAliasesMap;
    }

    /**
     * Returns the first DTO with an equal subject id, or a new empty DTO; a DTO in the list with a
     * null subject id makes the filter throw NullPointerException.
     */
    private static PreLoadSubjectDTO findPreLoadSubjectConfigById(String subjectId, List<PreLoadSubjectDTO> preLoadSubjectDTOS){
        return preLoadSubjectDTOS.stream()
                .filter(f -> f.getSubjectId().equals(subjectId))
                .findFirst()
                .orElse(new PreLoadSubjectDTO());
    }
}
