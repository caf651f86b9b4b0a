/*
 * Loads subject schemas into the AI connector and serves preloaded schemas back to callers.
 * loadSubjectSchema builds one SubjectLoadBean from the config service and the preload field
 * settings, then hands it to the connector's load call. preloadSubjectSchemas works subject by
 * subject: it builds and persists a word index, persists the schema, sends the subject to the
 * connector's preLoad, records the outcome in the subject's preload config and finally invalidates
 * that subject's cache. Reads take a schema from the session cache or from persistence, cut enum
 * value lists to a size limit and filter fields by user authority. Deleting removes the schema
 * store entry, then the index entry, then the connector copy.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.bean.preload.PreloadFieldConfigBean;
import com.solberix.plugin.conversation.bean.session.word.index.SubjectWordIndexBean;
import com.solberix.plugin.conversation.bean.subject.SubjectLoadBean;
import com.solberix.plugin.conversation.bean.subject.SubjectModelSchemaBean;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldData;
import com.solberix.plugin.conversation.bean.subject.TableFieldDataBean;
import com.solberix.plugin.conversation.bean.subject.TableSchemaBean;
import com.solberix.plugin.conversation.connector.AIConnector;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.ConversationParamDTO;
import com.solberix.plugin.conversation.dto.CustomWordsAliasesDTO;
import com.solberix.plugin.conversation.dto.DimensionEnumAliasesDTO;
import com.solberix.plugin.conversation.dto.FieldAliasesDTO;
import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;
import com.solberix.plugin.conversation.dto.PreLoadSubjectConfigDTO;
import com.solberix.plugin.conversation.dto.PreLoadSubjectDTO;
import com.solberix.plugin.conversation.dto.TableAliasesDTO;
import com.solberix.plugin.conversation.persist.ConversationPersistenceManager;
import com.solberix.plugin.conversation.persist.SchemaPersistence;
import com.solberix.plugin.conversation.persist.WordIndexPersistence;
import com.solberix.plugin.conversation.repository.PreloadFieldConfigRepo;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.ListUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 封装aiConnector的加载接口
 */
@AutoBind
public class FineConversationAISchemaService implements ConversationAISchemaService {

    /**
     * Every collaborator is resolved once, when the service is constructed. The casts rely on the
     * SCHEMA and INDEX managers returning these persistence types and the SCHEMA cache manager
     * returning a session schema cache.
     */
    private final AIConnector aiConnector = ConversationContext.getBean(AIConnector.class);

    private final ConversationConfigService conversationConfigService = ConversationContext.getBean(ConversationConfigService.class);

    private final SubjectWordIndexManager wordSubjectIndexManager = ConversationContext.getBean(FineSubjectWordIndexManager.class);

    private final SchemaPersistence subjectSchemaPersistence = (SchemaPersistence) ConversationPersistenceManager.SCHEMA.getPersistence();

    private final WordIndexPersistence subjectIndexPersistence = (WordIndexPersistence) ConversationPersistenceManager.INDEX.getPersistence();

    private final SessionSubjectSchemaCache sessionSubjectSchemaCache = (SessionSubjectSchemaCache) ConversationSessionCacheManager.SCHEMA.getCache();

    private final PreloadFieldConfigRepo preloadFieldConfigRepo = ConversationContext.getBean(PreloadFieldConfigRepo.class);

    private final ConversationInvalidateCacheService invalidateCacheService = ConversationContext.getBean(ConversationInvalidateCacheService.class);

    @Override
    public void loadSubjectSchema(SubjectSchemaBean schemaBean, UserAuthority userAuthority) {
        // Any failure while gathering config or loading is logged and rethrown wrapped in a
        // RuntimeException, so callers only ever see an unchecked exception.
        try {
            List<TableAliasesDTO> tableAliasDTO = conversationConfigService.getTableAliasesWithoutName(schemaBean.getSubjectId());
            List<CustomWordsAliasesDTO> customerWordsAliases = conversationConfigService.getCustomerWordsAliases(schemaBean.getSubjectId());
            List<ConversationParamDTO> params = conversationConfigService.getParams(schemaBean.getSubjectId());
            // Enum aliases from all tables are merged into one flat list. For example, tables
            // holding 2 and 3 enum aliases give a list of 5.
            List<DimensionEnumAliasesDTO> dimensionEnumAliasesDTOS = tableAliasDTO.stream().flatMap(tableAliasesDTO -> {
                return tableAliasesDTO.getDimensionEnumAliases().stream();
            }).collect(Collectors.toList());
            // The fuzzy-match flags are keyed by field id and go to the connector together with
            // the aliases and params.
            Map<String, Boolean> fuzzMatchMap = getFuzzMatchMap(schemaBean);
            SubjectLoadBean subjectLoadBean = new SubjectLoadBean(schemaBean, tableAliasDTO, customerWordsAliases, dimensionEnumAliasesDTOS, params, fuzzMatchMap);
            aiConnector.load(subjectLoadBean);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("load error", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 存量数据可能不存在对应的配置信息，此时返回空的map即可，相当于这些都不支持模糊匹配
     */
    @NotNull
    private Map<String, Boolean> getFuzzMatchMap(SubjectSchemaBean schemaBean) {
        // A null repository result becomes an empty map. Two configs with the same field id make
        // Collectors.toMap throw IllegalStateException.
        List<PreloadFieldConfigBean> fieldsPreloadConfig = preloadFieldConfigRepo.getBySubjectId(schemaBean.getSubjectId());
        return fieldsPreloadConfig == null ? Collections.emptyMap() : fieldsPreloadConfig.stream()
                .collect(Collectors.toMap(PreloadFieldConfigBean::getFieldId, PreloadFieldConfigBean::isFuzzMatch));
    }

    @Override
    public void preloadSubjectSchemas(List<SubjectSchemaBean> subjectSchemaBeans, List<PreLoadSubjectDTO> preloadSubjectDTOs) {
        // Subjects are handled in list order and a failure ends the loop. Subjects that were
        // already handled keep their persisted data and their loaded state.
        for (SubjectSchemaBean subjectSchemaBean : subjectSchemaBeans) {
            // If no preload DTO matches the subject id, a new empty DTO is used, so the lookup
            // never yields null.
            PreLoadSubjectDTO currentPreLoadSubjectDTO = findPreLoadSubjectConfigById(subjectSchemaBean.getSubjectId(), preloadSubjectDTOs);
            // The config is created when absent so that the status setters below always have an
            // object to write to.
            if (currentPreLoadSubjectDTO.getConfig() == null) {
                currentPreLoadSubjectDTO.setConfig(new PreLoadSubjectConfigDTO());
            }
            PreLoadSubjectConfigDTO currentPreLoadSubjectConfigDTO = currentPreLoadSubjectDTO.getConfig();

            // The order is index, schema, AI preload, then status and cache invalidation. The
            // cache is invalidated only once every earlier step has succeeded.
            try {
                loadAndPersistIndex(subjectSchemaBean, currentPreLoadSubjectConfigDTO.getFieldsPreloadConfig());
                persistSchema(subjectSchemaBean);
                loadAISchema(Collections.singletonList(subjectSchemaBean));
                setPreLoadSubjectConfigDTO(currentPreLoadSubjectConfigDTO, true, true, "Success");
                invalidateCacheService.invalidateCache(subjectSchemaBean.getSubjectId());
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("Failed to preload subject : " + subjectSchemaBean.getSubjectId(), e);
                // A failure keeps the previous loaded flag, marks the update as failed and records
                // a generic message, and then the exception is rethrown.
                setPreLoadSubjectConfigDTO(currentPreLoadSubjectConfigDTO, currentPreLoadSubjectConfigDTO.isLoaded(), false, "Failed to preload subject");
                throw e;
            }
        }
    }

    private void loadAndPersistIndex(SubjectSchemaBean subjectSchemaBean, List<PreLoadFieldConfigDTO> preLoadFieldConfigDTOS) {
        List<TableAliasesDTO> subjectAliases = conversationConfigService.getTableAliasesWithoutName(subjectSchemaBean.getSubjectId());
        // The index is built from the schema and its table aliases with the DEFAULT index type and
        // the subject's field preload settings. It is then stored under the subject id.
        SubjectWordIndexBean subjectWordIndexBean = wordSubjectIndexManager.buildSubjectWordIndex(subjectSchemaBean, subjectAliases, WordIndexType.DEFAULT, false, preLoadFieldConfigDTOS);
        subjectIndexPersistence.persist(subjectWordIndexBean, subjectSchemaBean.getSubjectId());
    }

    private void persistSchema(SubjectSchemaBean subjectSchemaBean) {
        subjectSchemaPersistence.persist(subjectSchemaBean, subjectSchemaBean.getSubjectId());
    }

    private void loadAISchema(List<SubjectSchemaBean> subjectSchemaBeans) {
        // One load bean is built per schema. Each bean makes separate config service calls for
        // table aliases, custom words, params and enum aliases, plus a repository call for the
        // fuzzy flags.
        List<SubjectLoadBean> subjectLoadBeans = subjectSchemaBeans.stream().map(subjectSchemaBean -> {
            SubjectLoadBean subjectLoadBean = new SubjectLoadBean();
            subjectLoadBean.setSubjectSchemaBean(subjectSchemaBean);
            // Table aliases pass through getTableAliases and can be remapped for data-factory
            // subjects. Enum aliases are taken from the unmapped alias list.
            subjectLoadBean.setTableAliasesDTOList(getTableAliases(subjectSchemaBean));
            subjectLoadBean.setCustomWordsAliasesDTOList(conversationConfigService.getCustomerWordsAliases(subjectSchemaBean.getSubjectId()));
            subjectLoadBean.setParamDTOList(conversationConfigService.getParams(subjectSchemaBean.getSubjectId()));
            subjectLoadBean.setDimensionEnumAliasesDTOList(
                    conversationConfigService.getTableAliasesWithoutName(subjectSchemaBean.getSubjectId())
                            .stream()
                            .flatMap(tableAliasesDTO -> tableAliasesDTO.getDimensionEnumAliases()
                                    .stream()).collect(Collectors.toList()));
            subjectLoadBean.setFieldFuzzyMap(getFuzzMatchMap(subjectSchemaBean));
            return subjectLoadBean;
        }).collect(Collectors.toList());

        // All beans go to the connector in one preLoad call. preloadSubjectSchemas always passes a
        // single subject.
        aiConnector.preLoad(subjectLoadBeans);
    }

    private List<TableAliasesDTO> getTableAliases(SubjectSchemaBean subjectSchemaBean) {
        // 如果是数据工厂的数据集预加载，需要特殊处理一下重新生成TableAliasesDTO，替换其主题ID以及主题名称
        List<TableAliasesDTO> tableAliases = conversationConfigService.getTableAliasesWithoutName(subjectSchemaBean.getSubjectId());
        // Only subject ids recognised by ConversationSubjectUtil.isDCSubjectId get their aliases
        // regrouped by model. All other subjects use the stored list unchanged.
        return ConversationSubjectUtil.isDCSubjectId(subjectSchemaBean.getSubjectId()) ?
                getDCAliases(subjectSchemaBean, tableAliases) : tableAliases;
    }

    /**
     * 数据工厂的数据集特殊处理，其在不同的模型运用有不同别名，所以我需要判断这个字段到底属于那个数据集
     *
     * @param subjectSchemaBean subjectSchemaBean
     * @param tableAliasesList  tableAliasesList
     * @return 本应该属于该数据主题id的别名数据（因为数据工厂的数据主题id与数据集id是相同的，所以可以直接使用）
     */
    private List<TableAliasesDTO> getDCAliases(SubjectSchemaBean subjectSchemaBean,
                                               List<TableAliasesDTO> tableAliasesList) {
        // Field aliases and enum aliases are grouped by the model id that locateFieldInModel
        // returns for their field id. An alias whose field is not found in any model is dropped.
        // For example, if f1 and f2 resolve to model A and f3 to no model, A gets two aliases and
        // f3 is discarded.
        List<TableAliasesDTO> dcTableAliases = new ArrayList<>();
        Map<String, List<FieldAliasesDTO>> modelFieldMap = new HashMap<>();
        Map<String, List<DimensionEnumAliasesDTO>> modelDimensionEnumMap = new HashMap<>();

        for (TableAliasesDTO tableAliasesDTO : tableAliasesList) {
            for (FieldAliasesDTO fieldAlias : tableAliasesDTO.getFieldAliases()) {
                subjectSchemaBean.locateFieldInModel(Collections.singletonList(fieldAlias.getFieldId()))
                        .ifPresent(s -> modelFieldMap.computeIfAbsent(s, k -> new ArrayList<>()).add(fieldAlias));
            }

            for (DimensionEnumAliasesDTO dimensionEnumAlias : tableAliasesDTO.getDimensionEnumAliases()) {
                subjectSchemaBean.locateFieldInModel(Collections.singletonList(dimensionEnumAlias.getFieldId()))
                        .ifPresent(s -> modelDimensionEnumMap.computeIfAbsent(s, k -> new ArrayList<>()).add(dimensionEnumAlias));
            }
        }

        // Every model gets one entry, keyed by its model id and name, with an empty first list. A
        // model with no matched aliases still appears, with empty alias lists.
        for (SubjectModelSchemaBean model : subjectSchemaBean.getModels()) {
            dcTableAliases.add(new TableAliasesDTO(model.getModelId(), model.getModelName(), new ArrayList<>(),
                    ListUtils.emptyIfNull(modelFieldMap.get(model.getModelId())),
                    ListUtils.emptyIfNull(modelDimensionEnumMap.get(model.getModelId()))));
        }

        return dcTableAliases;
    }

    private void setPreLoadSubjectConfigDTO(PreLoadSubjectConfigDTO currentPreLoadSubjectConfigDTO,
                                            boolean loaded, boolean updateSuccess, String errorMessage) {
        currentPreLoadSubjectConfigDTO.setLoaded(loaded);
        currentPreLoadSubjectConfigDTO.setUpdateSuccess(updateSuccess);
        currentPreLoadSubjectConfigDTO.setErrorMessage(errorMessage);
        // Each status write also stamps the current time in epoch milliseconds, on success and on
        // failure alike.
        currentPreLoadSubjectConfigDTO.setLastUpdateTime(System.currentTimeMillis());
    }

    @Override
    public void deletePreloadedSubjects(List<String> subjectIds) {
        // The schema and index stores are cleared for each id before the connector is told to
        // delete the same ids.
        subjectIds.forEach(subjectSchemaPersistence::delete);
        subjectIds.forEach(subjectIndexPersistence::delete);
        aiConnector.deletePreloadedSubjects(subjectIds);
    }

    @Override
    public List<SubjectSchemaBean> getPreloadedSchema(List<String> subjectIds, int size, UserAuthority userAuthority) {
        // For each id, the session cache is used if it holds that key, otherwise persistence. Ids
        // with no schema in either place are dropped, so the result can be shorter than the input.
        return subjectIds.stream()
                .map(subjectId -> {
                    if (sessionSubjectSchemaCache.getCacheKeySet().contains(subjectId)) {
                        return sessionSubjectSchemaCache.getSessionCache(subjectId);
                    }else {
                        return subjectSchemaPersistence.get(subjectId);
                    }
                })
                .filter(Optional::isPresent)
                .map(Optional::get)
                .map(subjectSchemaBean -> {
                    // Enum lists are truncated on the bean before the authority filter builds the
                    // result.
                    limitDimensionEnum(size, subjectSchemaBean);
                    return BIAdaptUtils.filterAuthorizedFields(subjectSchemaBean, userAuthority);
                }).collect(Collectors.toList());
    }

    @Override
    public List<Object> getPreloadDimensionEnum(String subjectId, String tableId, String fieldId, UserAuthority userAuthority) {
        // 这里一定要获取一遍完整的，方法内部内置了用户权限过滤
        List<SubjectSchemaBean> preloadedSchema = getPreloadedSchema(Collections.singletonList(subjectId), 100, userAuthority);
        // An empty list is returned when the subject is missing, the table or field is not found,
        // or the field has no data.
        if (preloadedSchema.size() == 1) {
            return preloadedSchema.get(0).findTableByTableId(tableId).flatMap(tableSchemaBean -> {
                        return tableSchemaBean.findFieldById(fieldId);
                    }).map(TableFieldDataBean::getFieldData)
                    .map(TableFieldData::getData)
                    .orElse(Collections.emptyList());
        }
        return Collections.emptyList();
    }

    /**
     * Nested loops cover every model, table and field. A field with 250 values and a size of 100
     * keeps its first 100. Empty lists, and lists of size or fewer, are left alone. A trimmed
     * field gets a new TableFieldData rather than an edited list.
     */
    private static void limitDimensionEnum(int size, SubjectSchemaBean subjectSchemaBean) {
        for (SubjectModelSchemaBean model : subjectSchemaBean.getModels()) {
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
    }


    @Override
    public List<String> getExistSubjectIds() {
        return aiConnector.getExistSubjectIds();
    }

    @NotNull
    private static Map<String, Map<String, List<String>>> getTableFieldsAliases(List<TableFieldDataBean> allTableFieldDataBeans, List<TableAliasesDTO> tableAliasDTO) {
        // Each field bean's table id maps to that table's field-id-to-aliases map, taken from the
        // first alias DTO with a matching table id. A table with no alias DTO maps to an empty
        // map. Later field beans of the same table replace the entry with an equal map.
        Map<String, Map<String, List<String>>> tableFieldAliasesMap = new HashMap<>();

        for (TableFieldDataBean tableFieldDataBean : allTableFieldDataBeans) {
            Map<String, List<String>> fieldAliasesMap = new HashMap<>();
            String tableId = tableFieldDataBean.getTableId();

            tableAliasDTO.stream()
                    .filter(t -> t.getTableId().equals(tableId))
                    .findFirst()
                    .ifPresent(tableAliasesDTO -> {
                        tableAliasesDTO.getFieldAliases().forEach(fieldAliasesDTO -> {
                            List<String> aliases = fieldAliasesDTO.getAliases();
                            fieldAliasesMap.put(fieldAliasesDTO.getFieldId(), aliases);
                        });
                    });

            tableFieldAliasesMap.put(tableId, fieldAliasesMap);
        }
        return tableFieldAliasesMap;
    }


    /**
     * The first DTO whose subject id equals the argument is returned. The fallback is created on
     * every call, whether or not a match exists.
     */
    private static PreLoadSubjectDTO findPreLoadSubjectConfigById(String subjectId, List<PreLoadSubjectDTO> preLoadSubjectDTOS) {
        return preLoadSubjectDTOS.stream()
                .filter(f -> f.getSubjectId().equals(subjectId))
                .findFirst()
                .orElse(new PreLoadSubjectDTO());
    }

}
