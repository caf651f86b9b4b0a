/*
 * Prepares subject schemas for the AI connector and manages the preloaded copies kept in schema
 * persistence. loadSubjectSchema gathers aliases, params and preload field config for one subject
 * and sends them to the connector for a chat session. preloadSubjectSchemas persists each schema,
 * then builds load beans through loadAISchema (which strips attribution fields and regroups
 * aliases for DC subjects), writes the outcome into the caller's preload DTO and invalidates that
 * subject's cache. getPreloadedSchema reads schemas back through the session cache, with
 * persistence as the fallback, trims enum values, filters by user authority and attaches
 * descriptions. deletePreloadedSubjects removes subjects from both persistence and the connector.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.schema.SubjectLoadBean;
import com.solberix.plugin.ai.base.schema.SubjectModelSchemaBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableFieldData;
import com.solberix.plugin.ai.base.schema.TableFieldDataBean;
import com.solberix.plugin.ai.base.schema.TableSchemaBean;
import com.solberix.plugin.conversation.bean.preload.PreloadFieldConfigBean;
import com.solberix.plugin.conversation.bean.preload.PreloadSubjectBean;
import com.solberix.plugin.conversation.connector.AIConnector;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.ConversationParamDTO;
import com.solberix.plugin.conversation.dto.CustomWordsAliasesDTO;
import com.solberix.plugin.conversation.dto.DimensionEnumAliasesDTO;
import com.solberix.plugin.conversation.dto.FieldAliasesDTO;
import com.solberix.plugin.conversation.dto.PreLoadSubjectConfigDTO;
import com.solberix.plugin.conversation.dto.TableAliasesDTO;
import com.solberix.plugin.conversation.dto.preload.PreLoadSubjectDTO;
import com.solberix.plugin.conversation.persist.ConversationPersistenceManager;
import com.solberix.plugin.conversation.persist.SchemaPersistence;
import com.solberix.plugin.conversation.repository.PreloadFieldConfigRepo;
import com.solberix.plugin.conversation.repository.PreloadSubjectRepo;
import com.solberix.plugin.conversation.service.ConversationAISchemaService;
import com.solberix.plugin.conversation.service.ConversationConfigService;
import com.solberix.plugin.conversation.service.ConversationInvalidateCacheService;
import com.solberix.plugin.conversation.session.cache.ConversationSessionCacheManager;
import com.solberix.plugin.conversation.session.cache.SessionSubjectSchemaCache;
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

    /**
     * These collaborators are looked up once, when the instance is created, and are shared by
     * every method.
     */
    private final AIConnector aiConnector = ConversationContext.getBean(AIConnector.class);
    private final ConversationConfigService conversationConfigService = ConversationContext.getBean(ConversationConfigService.class);
    /**
     * Holds one schema per subject id: preloadSubjectSchemas writes it, getPreloadedSchema reads
     * it and deletePreloadedSubjects removes it.
     */
    private final SchemaPersistence subjectSchemaPersistence = (SchemaPersistence) ConversationPersistenceManager.SCHEMA.getPersistence();
    /**
     * getPreloadedSchema checks this per-session cache first and falls back to
     * subjectSchemaPersistence only on a miss.
     */
    private final SessionSubjectSchemaCache sessionSubjectSchemaCache = (SessionSubjectSchemaCache) ConversationSessionCacheManager.SCHEMA.getCache();
    private final PreloadFieldConfigRepo preloadFieldConfigRepo = ConversationContext.getBean(PreloadFieldConfigRepo.class);
    private final ConversationInvalidateCacheService invalidateCacheService = ConversationContext.getBean(ConversationInvalidateCacheService.class);
    private final PreloadSubjectRepo preloadSubjectRepo = ConversationContext.getBean(PreloadSubjectRepo.class);

    @Override
    public void loadSubjectSchema(SubjectSchemaBean schemaBean, UserAuthority userAuthority, String chatSessionId, AIFunction aiFunction) {
        // Any failure, whether in the config lookups or in the connector, is logged and rethrown
        // as a RuntimeException.
        try {
            List<TableAliasesDTO> tableAliasDTO = conversationConfigService.getTableAliasesWithoutName(schemaBean.getSubjectId());
            List<CustomWordsAliasesDTO> customerWordsAliases = conversationConfigService.getCustomerWordsAliases(schemaBean.getSubjectId());
            List<ConversationParamDTO> params = conversationConfigService.getParams(schemaBean.getSubjectId());
            // Dimension enum aliases from all tables are flattened into a single list for the load
            // bean.
            List<DimensionEnumAliasesDTO> dimensionEnumAliasesDTOS = tableAliasDTO.stream().flatMap(tableAliasesDTO -> tableAliasesDTO.getDimensionEnumAliases().stream()).collect(Collectors.toList());
            final Map<String, Boolean> fuzzMatchMap = getFuzzMatchMap(schemaBean);
            final Map<String, Boolean> caseSensitiveMap = getCaseSensitiveMap(schemaBean);
            SubjectLoadBean subjectLoadBean = new SubjectLoadBean(schemaBean, tableAliasDTO, customerWordsAliases, dimensionEnumAliasesDTOS, params, fuzzMatchMap, caseSensitiveMap);
            // The global custom words are sent along with the subject's own aliases.
            aiConnector.load(subjectLoadBean, conversationConfigService.getGlobalCustomerWordsAliases(), chatSessionId, aiFunction);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("load error", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Every field with a preload config is mapped to true; fields without a config are absent from
     * the map rather than false. A null list gives an empty map, and a repeated field id makes
     * toMap throw IllegalStateException.
     */
    @NotNull
    private Map<String, Boolean> getFuzzMatchMap(SubjectSchemaBean schemaBean) {
        final List<PreloadFieldConfigBean> fieldsPreloadConfig = this.preloadFieldConfigRepo.getBySubjectId(schemaBean.getSubjectId());
        return fieldsPreloadConfig == null ? Collections.emptyMap() : fieldsPreloadConfig.stream().collect(Collectors.toMap(PreloadFieldConfigBean::getFieldId, t -> true));
    }

    /**
     * Reads the same preload config again, this time keeping each field's case-sensitivity flag
     * under the same duplicate-key rule.
     */
    private Map<String, Boolean> getCaseSensitiveMap(SubjectSchemaBean schemaBean) {
        final List<PreloadFieldConfigBean> fieldsPreloadConfig = this.preloadFieldConfigRepo.getBySubjectId(schemaBean.getSubjectId());
        return fieldsPreloadConfig == null ? Collections.emptyMap() : fieldsPreloadConfig.stream().collect(Collectors.toMap(PreloadFieldConfigBean::getFieldId, PreloadFieldConfigBean::isCaseSensitive));
    }

    /**
     * Subjects are handled in list order. A failure stops the loop, and subjects already handled
     * stay persisted and loaded.
     */
    @Override
    public void preloadSubjectSchemas(List<SubjectSchemaBean> subjectSchemaBeans, List<PreLoadSubjectDTO> preloadSubjectDTOs) {
        for (SubjectSchemaBean subjectSchemaBean : subjectSchemaBeans) {
            // When no DTO matches, a new DTO outside the caller's list is returned, so status
            // written to it never reaches the caller.
            PreLoadSubjectDTO currentPreLoadSubjectDTO = findPreLoadSubjectConfigById(subjectSchemaBean.getSubjectId(), preloadSubjectDTOs);
            // Ensures a config exists so that both the success and failure paths have somewhere to
            // record status.
            if (currentPreLoadSubjectDTO.getConfig() == null) {
                currentPreLoadSubjectDTO.setConfig(new PreLoadSubjectConfigDTO());
            }
            PreLoadSubjectConfigDTO currentPreLoadSubjectConfigDTO = currentPreLoadSubjectDTO.getConfig();
            try {
                // The schema is persisted before the AI load, so a failed load leaves the new
                // schema in persistence. The cache is invalidated only after the load succeeds.
                persistSchema(subjectSchemaBean);
                loadAISchema(Collections.singletonList(subjectSchemaBean));
                // The "Success" text goes into the errorMessage field, which carries the status
                // message on both paths.
                setPreLoadSubjectConfigDTO(currentPreLoadSubjectConfigDTO, true, true, "Success");
                invalidateCacheService.invalidateCache(subjectSchemaBean.getSubjectId());
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("Failed to preload subject : " + subjectSchemaBean.getSubjectId(), e);
                // On failure loaded keeps its earlier value and only updateSuccess is set to
                // false, so a subject that was loaded before still shows as loaded.
                setPreLoadSubjectConfigDTO(currentPreLoadSubjectConfigDTO, currentPreLoadSubjectConfigDTO.isLoaded(), false, "Failed to preload subject");
                // Rethrowing the caught Exception needs no throws clause because the try block
                // throws only unchecked exceptions.
                throw e;
            }
        }
    }

    private void persistSchema(SubjectSchemaBean subjectSchemaBean) {
        subjectSchemaPersistence.persist(subjectSchemaBean, subjectSchemaBean.getSubjectId());
    }

    /**
     * Builds one load bean per schema. The schema sent has its attribution fields removed, but the
     * aliases, params and fuzzy and case maps come from the full schema.
     */
    private void loadAISchema(List<SubjectSchemaBean> subjectSchemaBeans) {
        List<SubjectLoadBean> subjectLoadBeans = subjectSchemaBeans.stream().map(subjectSchemaBean -> {
            SubjectLoadBean subjectLoadBean = new SubjectLoadBean();
            SubjectSchemaBean nonAttributionRelatedFieldSchema = generateNonAttributionRelatedFieldSchema(subjectSchemaBean);
            subjectLoadBean.setSubjectSchemaBean(nonAttributionRelatedFieldSchema);
            subjectLoadBean.setTableAliasesDTOList(getTableAliases(subjectSchemaBean));
            subjectLoadBean.setCustomWordsAliasesDTOList(conversationConfigService.getCustomerWordsAliases(subjectSchemaBean.getSubjectId()));
            // For DC subjects the param fields are first rewritten with ids looked up in the
            // schema.
            subjectLoadBean.setParamDTOList(getDecodeParams(conversationConfigService.getParams(subjectSchemaBean.getSubjectId()), subjectSchemaBean));
            // Enum aliases use the table grouping from the config service, not the per-model
            // grouping used for DC table aliases; they are flattened either way.
            subjectLoadBean.setDimensionEnumAliasesDTOList(conversationConfigService.getTableAliasesWithoutName(subjectSchemaBean.getSubjectId(), subjectSchemaBean).stream().flatMap(tableAliasesDTO -> tableAliasesDTO.getDimensionEnumAliases().stream()).collect(Collectors.toList()));
            subjectLoadBean.setFieldFuzzyMap(getFuzzMatchMap(subjectSchemaBean));
            subjectLoadBean.setCaseSensitiveFieldMap(getCaseSensitiveMap(subjectSchemaBean));
            return subjectLoadBean;
        }).collect(Collectors.toList());
        // Unlike load, preLoad takes no chat session id or AI function.
        aiConnector.preLoad(subjectLoadBeans, conversationConfigService.getGlobalCustomerWordsAliases());
    }

    /**
     * Returns a copy of the schema without fields that come from the attribution config.
     */
    @NotNull
    private static SubjectSchemaBean generateNonAttributionRelatedFieldSchema(SubjectSchemaBean subjectSchemaBean) {
        // Each table's field list is replaced with a new filtered list rather than edited in
        // place.
        SubjectSchemaBean nonAttributionRelatedFieldSchema = subjectSchemaBean.clone();
        List<SubjectModelSchemaBean> models = nonAttributionRelatedFieldSchema.getModels();
        for (SubjectModelSchemaBean model : models) {
            for (TableSchemaBean table : model.getTables()) {
                // Keeps only fields whose getFromAttributionConfig() is false.
                table.setFields(table.getFields().stream().filter(f -> !f.getFieldSymbols().getFromAttributionConfig()).collect(Collectors.toList()));
            }
        }
        return nonAttributionRelatedFieldSchema;
    }

    /**
     * Non-DC subjects get their params back untouched. For DC subjects the DTOs are changed in
     * place: each param field found in the schema receives that schema field's table id. Fields
     * not found keep their original values.
     */
    private List<ConversationParamDTO> getDecodeParams(List<ConversationParamDTO> paramDTOS, SubjectSchemaBean subjectSchemaBean) {
        if (!ConversationSubjectUtil.isDCSubjectId(subjectSchemaBean.getSubjectId())) return paramDTOS;
        paramDTOS.stream().flatMap(p -> p.getFields().stream()).forEach(f -> {
            subjectSchemaBean.findFieldDataBeanByFieldId(f.getFieldId())
                    .ifPresent(fd -> {
                        f.setTableId(fd.getTableId());
                        f.setModelId(fd.getTableId());
                    });
        });
        return paramDTOS;
    }

    /**
     * DC subjects get their aliases regrouped per model; all other subjects get the config service
     * list as is.
     */
    private List<TableAliasesDTO> getTableAliases(SubjectSchemaBean subjectSchemaBean) {
        List<TableAliasesDTO> tableAliases = conversationConfigService.getTableAliasesWithoutName(subjectSchemaBean.getSubjectId(), subjectSchemaBean);
        return ConversationSubjectUtil.isDCSubjectId(subjectSchemaBean.getSubjectId()) ? getDCAliases(subjectSchemaBean, tableAliases) : tableAliases;
    }

    /**
     * Regroups field and dimension enum aliases by the model that holds each field.
     */
    private List<TableAliasesDTO> getDCAliases(SubjectSchemaBean subjectSchemaBean, List<TableAliasesDTO> tableAliasesList) {
        List<TableAliasesDTO> dcTableAliases = new ArrayList<>();
        Map<String, List<FieldAliasesDTO>> modelFieldMap = new HashMap<>();
        Map<String, List<DimensionEnumAliasesDTO>> modelDimensionEnumMap = new HashMap<>();
        for (TableAliasesDTO tableAliasesDTO : tableAliasesList) {
            for (FieldAliasesDTO fieldAlias : tableAliasesDTO.getFieldAliases()) {
                // locateFieldInModel returns the id of the model holding the field. Aliases whose
                // field can't be located are dropped.
                subjectSchemaBean.locateFieldInModel(Collections.singletonList(fieldAlias.getFieldId()))
                        .ifPresent(s -> modelFieldMap.computeIfAbsent(s, k -> new ArrayList<>()).add(fieldAlias));
            }
            for (DimensionEnumAliasesDTO dimensionEnumAlias : tableAliasesDTO.getDimensionEnumAliases()) {
                subjectSchemaBean.locateFieldInModel(Collections.singletonList(dimensionEnumAlias.getFieldId()))
                        .ifPresent(s -> modelDimensionEnumMap.computeIfAbsent(s, k -> new ArrayList<>()).add(dimensionEnumAlias));
            }
        }
        // Emits one entry per schema model, in model order, keyed by model id, even when the model
        // has no aliases. For example, if model m1 holds aliased field f1 and model m2 has none,
        // the result is [m1 with f1's alias, m2 with empty lists].
        for (SubjectModelSchemaBean model : subjectSchemaBean.getModels()) {
            dcTableAliases.add(new TableAliasesDTO(model.getModelId(), model.getModelName(), false, new ArrayList<>(), ListUtils.emptyIfNull(modelFieldMap.get(model.getModelId())), ListUtils.emptyIfNull(modelDimensionEnumMap.get(model.getModelId()))));
        }
        return dcTableAliases;
    }

    /**
     * Every call stamps lastUpdateTime with the current time, whether the preload succeeded or
     * failed.
     */
    private void setPreLoadSubjectConfigDTO(PreLoadSubjectConfigDTO currentPreLoadSubjectConfigDTO, boolean loaded, boolean updateSuccess, String errorMessage) {
        currentPreLoadSubjectConfigDTO.setLoaded(loaded);
        currentPreLoadSubjectConfigDTO.setUpdateSuccess(updateSuccess);
        currentPreLoadSubjectConfigDTO.setErrorMessage(errorMessage);
        currentPreLoadSubjectConfigDTO.setLastUpdateTime(System.currentTimeMillis());
    }

    @Override
    public void deletePreloadedSubjects(List<String> subjectIds) {
        // Persistence is cleared first and the connector second. The session schema cache is not
        // cleared by this method.
        subjectIds.forEach(subjectSchemaPersistence::delete);
        aiConnector.deletePreloadedSubjects(subjectIds);
    }

    @Override
    public List<SubjectSchemaBean> getPreloadedSchema(List<String> subjectIds, int size, UserAuthority userAuthority) {
        // Preload descriptions are fetched once for all ids, before the per-subject lookups.
        final List<PreloadSubjectBean> preloadSubjectsWithoutAssociations = preloadSubjectRepo.getPreloadSubjectsWithoutAssociations(subjectIds);
        return subjectIds.stream().map(subjectId -> {
                    // The loader runs only on a cache miss, and a subject missing from persistence
                    // yields null.
                    final SubjectSchemaBean schemaBean = sessionSubjectSchemaCache.getSessionCache(subjectId, e -> subjectSchemaPersistence.get(subjectId).orElse(null));
                    // Missing subjects are dropped, so the result can be shorter than subjectIds;
                    // it keeps their order.
                    return schemaBean == null ? Optional.empty() : Optional.of(schemaBean);
                }).filter(Optional::isPresent).map(Optional::get).map(subjectSchemaBean -> {
                    // The stream element is typed as Object here, so it is cast back to a schema.
                    final SubjectSchemaBean limitedSchemaBean = limitDimensionEnum(size, (SubjectSchemaBean) subjectSchemaBean);
                    // A null result from the authority filter is removed by the following nonNull
                    // filter.
                    return BIAdaptUtils.filterAuthorizedFields(limitedSchemaBean, userAuthority);
                }).filter(Objects::nonNull)
                .peek(subjectSchemaBean -> {
                    // The first preload record with an equal subject id supplies the description,
                    // and StringUtils.equals tolerates null ids. Subjects with no record keep
                    // their existing description.
                    final Optional<PreloadSubjectBean> preloadSubjectBean = preloadSubjectsWithoutAssociations.stream().filter(pre -> StringUtils.equals(subjectSchemaBean.getSubjectId(), pre.getSubjectId())).findFirst();
                    preloadSubjectBean.ifPresent(pre -> subjectSchemaBean.setSubjectDesc(pre.getSubjectDesc()));
                }).collect(Collectors.toList());
    }

    @Override
    public List<Object> getPreloadDimensionEnum(String subjectId, String tableId, String fieldId, UserAuthority userAuthority) {
        // Caps each field at 100 enum values.
        List<SubjectSchemaBean> preloadedSchema = getPreloadedSchema(Collections.singletonList(subjectId), 100, userAuthority);
        // Size 1 means the subject was found and passed the authority filter; otherwise the result
        // is empty.
        if (preloadedSchema.size() == 1) {
            // A missing table, field, field data or data list all end in an empty list.
            return preloadedSchema.get(0).findTableByTableId(tableId)
                    .flatMap(tableSchemaBean -> tableSchemaBean.findFieldById(fieldId))
                    .map(TableFieldDataBean::getFieldData)
                    .map(TableFieldData::getData)
                    .orElse(Collections.emptyList());
        }
        return Collections.emptyList();
    }

    /**
     * Works on a clone and replaces field data only when a list is longer than size. With size
     * 100, a field with 250 values keeps its first 100 and a field with 80 values is unchanged. A
     * negative size makes Stream.limit throw IllegalArgumentException.
     */
    private static SubjectSchemaBean limitDimensionEnum(int size, SubjectSchemaBean subjectSchemaBean) {
        final SubjectSchemaBean currentSchemaBean = subjectSchemaBean.clone();
        for (SubjectModelSchemaBean model : currentSchemaBean.getModels()) {
            for (TableSchemaBean table : model.getTables()) {
                for (TableFieldDataBean field : table.getFields()) {
                    TableFieldData fieldData = field.getFieldData();
                    List<Object> data = fieldData.getData();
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
        // The list of existing subjects comes straight from the connector.
        return aiConnector.getExistSubjectIds();
    }

    @NotNull
    private static Map<String, Map<String, List<String>>> getTableFieldsAliases(List<TableFieldDataBean> allTableFieldDataBeans, List<TableAliasesDTO> tableAliasDTO) {
        Map<String, Map<String, List<String>>> tableFieldAliasesMap = new HashMap<>();
        for (TableFieldDataBean tableFieldDataBean : allTableFieldDataBeans) {
            Map<String, List<String>> fieldAliasesMap = new HashMap<>();
            String tableId = tableFieldDataBean.getTableId();
            tableAliasDTO.stream().filter(t -> t.getTableId().equals(tableId)).findFirst()
                    .ifPresent(tableAliasesDTO -> tableAliasesDTO.getFieldAliases().forEach(fieldAliasesDTO -> {
                        List<String> aliases = fieldAliasesDTO.getAliases();
                        fieldAliasesMap.put(fieldAliasesDTO.getFieldId(), aliases);
                    }));
            tableFieldAliasesMap.put(tableId, fieldAliasesMap);
        }
        return tableFieldAliasesMap;
    }

    /**
     * Returns the first DTO with an equal subject id. Otherwise it returns a new DTO that is not
     * added to the list.
     */
    private static PreLoadSubjectDTO findPreLoadSubjectConfigById(String subjectId, List<PreLoadSubjectDTO> preLoadSubjectDTOS) {
        return preLoadSubjectDTOS.stream()
                .filter(f -> f.getSubjectId().equals(subjectId))
                .findFirst()
                .orElse(new PreLoadSubjectDTO());
    }

}
