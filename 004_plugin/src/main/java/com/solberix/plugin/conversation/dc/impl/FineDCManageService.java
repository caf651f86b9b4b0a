/*
 * Builds and maintains the conversation layer's view of the data-center subject: one shared schema
 * whose models each hold a single table of metric (index) and dimension fields, identified by the
 * fixed subject id "QA_DATA_CENTER_SUBJECT_ID". Every read of that schema goes through
 * getCachedSubjectSchemaBean, which checks the session cache first and then persistence, so the
 * methods share one cached object; updateSpecificFields edits it in place. constructSubjectSchema
 * rebuilds it from the provider's related index/dimension groups, using preload nodes and preload
 * field configs, while processIndex and processDimension turn single ids into field beans. Other
 * methods derive per-user copies filtered by UserAuthority, register the fields as business
 * models, or report rejected and permitted fields.
 */
package com.solberix.plugin.conversation.dc.impl;

import com.solberix.burger.api.request.configuration.model.BIBusinessModelAddRequestBean;
import com.solberix.burger.api.request.configuration.model.BIBusinessModelBean;
import com.solberix.burger.api.request.configuration.model.FieldCollectionBIBusinessModelBean;
import com.solberix.burger.api.response.configuration.model.SimpleBusinessModelInfoBean;
import com.solberix.burger.api.response.configuration.model.SimpleBusinessModelItemInfoBean;
import com.solberix.burger.api.response.configuration.model.dimension.DimensionCalculateResultBean;
import com.solberix.burger.api.response.configuration.model.index.IndexCalculateResultBean;
import com.solberix.burger.api.response.model.BIBusinessModelIndexBean;
import com.solberix.common.api.cell.CellManager;
import com.solberix.common.api.cell.model.DcBusinessModelCell;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.cell.user.authority.structure.PointNode;
import com.solberix.common.api.service.conf.SolbeRixBusinessModelService;
import com.solberix.common.api.service.conf.PublicDataDimensionService;
import com.solberix.common.api.service.conf.PublicDataIndexService;
import com.solberix.common.api.vo.model.business.BusinessModelItemIdsVO;
import com.solberix.common.exception.FineEngineException;
import com.solberix.plugin.conversation.bean.dc.DCPreloadNodeBean;
import com.solberix.plugin.conversation.bean.preload.PreloadFieldConfigBean;
import com.solberix.plugin.conversation.bean.subject.FieldType;
import com.solberix.plugin.conversation.bean.subject.SubjectModelSchemaBean;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldData;
import com.solberix.plugin.conversation.bean.subject.TableFieldDataBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldInfo;
import com.solberix.plugin.conversation.bean.subject.TableSchemaBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.Conditional;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.context.DCCondition;
import com.solberix.plugin.conversation.dc.DCManageService;
import com.solberix.plugin.conversation.dc.DCPackageService;
import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;
import com.solberix.plugin.conversation.dto.RejectFieldDTO;
import com.solberix.plugin.conversation.dto.preload.MetricDataFormatDTO;
import com.solberix.plugin.conversation.exception.DCColumnIdNotFoundException;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.model.intent.IntentionUtils;
import com.solberix.plugin.conversation.persist.ConversationPersistenceManager;
import com.solberix.plugin.conversation.persist.SchemaPersistence;
import com.solberix.plugin.conversation.repository.DCPreloadNodeRepo;
import com.solberix.plugin.conversation.repository.PreloadFieldConfigRepo;
import com.solberix.plugin.conversation.session.cache.ConversationSessionCacheManager;
import com.solberix.plugin.conversation.session.cache.SessionSubjectSchemaCache;
import com.solberix.plugin.conversation.type.FieldPreLoadType;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.provider.api.dc.DcIndexDimensionProvider;
import com.solberix.provider.api.dc.DcIndexDimensionProviderFactory;
import com.solberix.provider.api.dc.structure.DimensionDataInfo;
import com.solberix.provider.api.dc.structure.DimensionInfo;
import com.solberix.provider.api.dc.structure.IndexDimensionInfo;
import com.solberix.provider.api.dc.structure.IndexInfo;
import com.solberix.provider.impl.context.BaseContextHelper;
import com.solberix.service.StableManager;
import com.solberix.utils.CollectionUtils;
import com.solberix.utils.RandomUtils;
import com.fr.log.FineLoggerFactory;

import java.util.ArrayList;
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

/**
 * Holds no mutable state of its own; the session schema cache and its persistence store are the
 * only shared state, so changes to a cached SubjectSchemaBean are seen by every later call in the
 * session.
 */
@AutoBind
@Conditional(DCCondition.class)
public class FineDCManageService implements DCManageService {
    private final DcIndexDimensionProvider dcProvider;
    private final DCPreloadNodeRepo dcPreloadNodeRepo;
    private final PreloadFieldConfigRepo preloadFieldConfigRepo;
    private final SessionSubjectSchemaCache subjectSchemaCache;
    private final SchemaPersistence subjectSchemaPersistence;
    private final DCPackageService dcPackageService;
    private final DcBusinessModelCell dcBusinessModelCell;

    {
        // Each lookup runs once, when an instance is constructed, and the final fields keep what
        // was returned then; the two casts throw ClassCastException if the managers hand back
        // another cache or persistence type.
        dcProvider = DcIndexDimensionProviderFactory.getProvider();
        dcPreloadNodeRepo = ConversationContext.getBean(DCPreloadNodeRepo.class);
        preloadFieldConfigRepo = ConversationContext.getBean(PreloadFieldConfigRepo.class);
        subjectSchemaCache = (SessionSubjectSchemaCache) ConversationSessionCacheManager.SCHEMA.getCache();
        subjectSchemaPersistence = (SchemaPersistence) ConversationPersistenceManager.SCHEMA.getPersistence();
        dcPackageService = ConversationContext.getBean(DCPackageService.class);
        dcBusinessModelCell = CellManager.getCell().businessModelCell();
    }

    @Override
    public List<BIBusinessModelIndexBean> addDcDimensionAndMetricToSubject(String subjectId, UserAuthority userAuthority)
            throws FineEngineException {
        BIBusinessModelAddRequestBean requestBean = new BIBusinessModelAddRequestBean();
        requestBean.setSubjectId(subjectId);
        //区分模型设置指标维度
        requestBean.setSourceModels(constructModelBeans(userAuthority));
        // requireNonNull turns a missing service bean into an immediate NullPointerException
        // instead of a failure inside addModelInSubject.
        return Objects.requireNonNull(StableManager.getContext().getBean(SolbeRixBusinessModelService.class))
                .addModelInSubject(requestBean, userAuthority);
    }


    /**
     * Emits one business model per authorized model, with the same id and the model name as
     * transfer name. Only the first table is read, which is safe here because
     * getAuthorizedSubjectSchema keeps a model only when it has at least one non-empty table.
     * Metric fields become index ids; every other field type, Date included, becomes a dimension
     * id.
     */
    private List<BIBusinessModelBean> constructModelBeans(UserAuthority userAuthority) {
        List<BIBusinessModelBean> models = new ArrayList<>();
        SubjectSchemaBean subjectSchemaBean = getAuthorizedSubjectSchema(userAuthority);
        for (SubjectModelSchemaBean modelSchemaBean : subjectSchemaBean.getModels()) {
            List<TableFieldDataBean>fields=modelSchemaBean.getTables().get(0).getFields();
            List<String>indexFields =fields.stream()
                    .filter(f -> f.getFieldType() == FieldType.Metric)
                    .map(f -> f.getFieldData().getField().getId())
                    .collect(Collectors.toList());
            List<String>dimensionFields =fields.stream()
                    .filter(f -> f.getFieldType() != FieldType.Metric)
                    .map(f -> f.getFieldData().getField().getId())
                    .collect(Collectors.toList());
            FieldCollectionBIBusinessModelBean businessModelBean = new FieldCollectionBIBusinessModelBean();
            businessModelBean.setDimensionIds(dimensionFields);
            businessModelBean.setIndexIds(indexFields);
            businessModelBean.setId(modelSchemaBean.getModelId());
            setEngineType(indexFields, dimensionFields, businessModelBean);
            businessModelBean.setTransferName(modelSchemaBean.getModelName());
            models.add(businessModelBean);
        }
        return models;
    }

    /**
     * Takes the engine type from any one dimension when dimensions exist, and from an index only
     * when there are none; with both lists empty, or when the cell returns an empty Optional, the
     * engine type is left unset. The checked FineEngineException is rethrown unchecked because
     * this method declares no exceptions, so it escapes addDcDimensionAndMetricToSubject as a
     * RuntimeException.
     */
    private static void setEngineType(List<String> indexFields, List<String> dimensionFields, FieldCollectionBIBusinessModelBean businessModelBean) {
        if (CollectionUtils.isNotEmpty(dimensionFields)) {
            String dimensionId = dimensionFields.stream().findAny().orElse("");
            try {
                CellManager.getCell().dimensionCell().getEngineType(dimensionId)
                        .ifPresent(engineCellTagVO -> businessModelBean.setEngineType(engineCellTagVO.getValue()));
            } catch (FineEngineException e) {
                throw new RuntimeException(e);
            }
        } else if (CollectionUtils.isNotEmpty(indexFields)) {
            String indexId = indexFields.stream().findAny().orElse("");
            try {
                CellManager.getCell().indexCell().getEngineType(indexId)
                        .ifPresent(engineCellTagVO -> businessModelBean.setEngineType(engineCellTagVO.getValue()));
            } catch (FineEngineException e) {
                throw new RuntimeException(e);
            }
        }
    }


    /**
     * Returns a new schema built from the cached one, keeping each field only if the user may see
     * it. A table with no authorized fields is dropped, and a model left with no tables is
     * dropped, so every returned model has at least one table with at least one field. The new
     * table beans reuse the cached field objects rather than copies, so callers that edit fields
     * must clone first. With nothing cached or persisted it throws.
     */
    @Override
    public SubjectSchemaBean getAuthorizedSubjectSchema(UserAuthority userAuthority) {
        Optional<SubjectSchemaBean> schemaOptional = getCachedSubjectSchemaBean();
        if (schemaOptional.isPresent()) {
            SubjectSchemaBean fullSchema = schemaOptional.get();
            List<SubjectModelSchemaBean> models = new ArrayList<>();
            for (SubjectModelSchemaBean model : fullSchema.getModels()) {
                List<TableSchemaBean> tableSchemaBeans = new ArrayList<>();
                for (TableSchemaBean table : model.getTables()) {
                    List<TableFieldDataBean> fields = table.getFields();
                    List<TableFieldDataBean> authorizedFields = filterFieldsByAuth(fields, userAuthority);
                    if (!authorizedFields.isEmpty()) {
                        tableSchemaBeans.add(new TableSchemaBean(table.getTableId(), table.getTableName(),
                                table.getEngineType(), authorizedFields));
                    }
                }
                if (!tableSchemaBeans.isEmpty()) {
                    models.add(new SubjectModelSchemaBean(model.getModelId(), model.getModelName(), true, tableSchemaBeans));
                }
            }
            return new SubjectSchemaBean("QA_DATA_CENTER_SUBJECT_ID", "QA_DATA_CENTER_SUBJECT", models);
        }
        throw new RuntimeException("预加载数据不包含数据中心的指标和维度，请先预加载");
    }

    /**
     * Maps each field to a permission point, metric to an index point and every other type to a
     * dimension point, asks the authority which points are available, and keeps fields whose id is
     * among the returned ids. Input order is kept. Matching is by id only, so two fields sharing
     * an id are kept or dropped together.
     */
    public static List<TableFieldDataBean> filterFieldsByAuth(List<TableFieldDataBean> fields, UserAuthority userAuthority) {
        List<PointNode> pointNodes = fields.stream()
                .map(f -> f.getFieldType() == FieldType.Metric ? PointNode.index(f.getFieldData().getField().getId()) : PointNode.dimension(f.getFieldData().getField().getId()))
                .collect(Collectors.toList());
        Set<String> authorizedNodeIds = userAuthority.getAvailablePoints(pointNodes).stream().map(PointNode::getId).collect(Collectors.toSet());
        return fields.stream()
                .filter(f -> authorizedNodeIds.contains(f.getFieldData().getField().getId()))
                .collect(Collectors.toList());
    }

    /**
     * Produces the flat schema shape: every model's first table gets the same fixed table name and
     * id, and each field is re-pointed to that id. Dimension and date fields lose their enum data
     * while metric fields keep theirs, which keeps the result small.
     */
    @Override
    public SubjectSchemaBean constructPlainSubjectSchema(UserAuthority userAuthority) {
        SubjectSchemaBean subjectSchemaBean = getAuthorizedSubjectSchema(userAuthority);
        for (SubjectModelSchemaBean model : subjectSchemaBean.getModels()) {
            // The fields of getAuthorizedSubjectSchema are the cached schema's own objects, so the
            // table is cloned, fields included, before it is changed.
            TableSchemaBean tableSchemaBean = model.getTables().get(0).clone();
            model.getTables().set(0, tableSchemaBean);
            tableSchemaBean.setTableName("DC_SUBJECT_TABLE");
            tableSchemaBean.setTableId("DC_SUBJECT_TABLE_ID");
            List<TableFieldDataBean> fields = tableSchemaBean.getFields();
            for (TableFieldDataBean field : fields) {
                field.setTableId("DC_SUBJECT_TABLE_ID");
                if (field.getFieldType() != FieldType.Metric) {
                    field.getFieldData().setData(null);
                }
            }
        }
        return subjectSchemaBean;
    }

    /**
     * Rebuilds the full schema from the provider rather than from the cache; the cache is read
     * only so that existing model ids and names can be kept for groups that still match. The
     * result is not cached here; updateSpecificFields caches it when nothing was cached before.
     */
    @Override
    public SubjectSchemaBean constructSubjectSchema(UserAuthority userAuthority) throws Exception {
        Optional<SubjectSchemaBean> existedDCSubjectSchema = getCachedSubjectSchemaBean();
        Map<String, String> modelIdNameMap = new HashMap<>();
        if (existedDCSubjectSchema.isPresent()) {
            SubjectSchemaBean fullSchema = existedDCSubjectSchema.get();
            for (SubjectModelSchemaBean model : fullSchema.getModels()) {
                modelIdNameMap.put(model.getModelId(), model.getModelName());
            }
        }
        // Keyed by field id; Collectors.toMap throws IllegalStateException if two configs share a
        // field id.
        Map<String, PreLoadFieldConfigDTO> preloadPlanMap = preloadFieldConfigRepo.getBySubjectId("QA_DATA_CENTER_SUBJECT_ID").stream()
                .collect(Collectors.toMap(PreloadFieldConfigBean::getFieldId, c -> new PreLoadFieldConfigDTO(c.getTableId(),
                        c.getFieldId(), c.getFieldPreloadType(), c.getLoadEnum(), c.getDataLengthLimit(),
                        c.getDataFormat() == null ? null : MetricDataFormatDTO.fromBean(c.getDataFormat()), c.isFuzzMatch())));
        List<SubjectModelSchemaBean> models = new ArrayList<>();
        Set<String> preloadNodes = dcPreloadNodeRepo.getAll().stream().map(DCPreloadNodeBean::getNodeId).collect(Collectors.toSet());
        // Counter for generated model names starts at the number of cached models. Because the
        // getOrDefault default is built eagerly, it advances for every group that reaches that
        // line, even when an existing name is reused. Example: two cached models give "…2" to the
        // first group, and a second group gets "…3".
        int nameIndex = modelIdNameMap.size();
        for (IndexDimensionInfo relatedIndexDimension : dcProvider.getAllRelatedIndexDimensions()) {
            // This filters the provider's group objects in place, and the emptiness check that
            // follows sees the already filtered lists.
            filterByPreloadNodes(relatedIndexDimension, preloadNodes);
            if (CollectionUtils.isEmpty(relatedIndexDimension.getIndex()) && CollectionUtils.isEmpty(relatedIndexDimension.getDimension())) {
                continue;
            }
            Set<String> relatedModelFields = new HashSet<>();
            if (relatedIndexDimension.getIndex() != null) {
                relatedModelFields.addAll(relatedIndexDimension.getIndex());
            }
            if (relatedIndexDimension.getDimension() != null) {
                relatedModelFields.addAll(relatedIndexDimension.getDimension());
            }
            // Reusing the id of a cached model that already holds any of these fields keeps model
            // ids stable across rebuilds; otherwise a random UUID starts a new model.
            Optional<String> modelIdOptional = existedDCSubjectSchema.isPresent() ? existedDCSubjectSchema.get().locateFieldInModel(relatedModelFields) : Optional.empty();
            String modelId = modelIdOptional.orElseGet(RandomUtils::getUUID);
            String modelName = modelIdNameMap.getOrDefault(modelId, "指标维度集" + nameIndex++);
            // When two groups resolve to the same existing model id, only the first group's fields
            // are used and the later group is skipped.
            if (models.stream().noneMatch(m -> m.getModelId().equals(modelId))) {
                SubjectModelSchemaBean modelSchemaBean = constructModelSchema(modelId, modelName, relatedIndexDimension, preloadPlanMap, userAuthority);
                models.add(modelSchemaBean);
            }
        }
        return new SubjectSchemaBean("QA_DATA_CENTER_SUBJECT_ID", "QA_DATA_CENTER_SUBJECT", models);
    }

    /**
     * Edits the cached schema object directly, so the changes are visible to later calls without a
     * separate put. When nothing is cached, a full schema is built and cached first. Additions run
     * before removals, so an id present in both lists ends up removed.
     */
    @Override
    public SubjectSchemaBean updateSpecificFields(List<String> addedFields, List<String> removedFields, UserAuthority userAuthority) throws Exception {
        Optional<SubjectSchemaBean> existedDCSubjectSchema = getCachedSubjectSchemaBean();
        SubjectSchemaBean subjectSchemaBean;
        if (!existedDCSubjectSchema.isPresent()) {
            subjectSchemaBean = constructSubjectSchema(userAuthority);
            subjectSchemaCache.putSessionCache(subjectSchemaBean.getSubjectId(), subjectSchemaBean);
        } else {
            subjectSchemaBean = existedDCSubjectSchema.get();
        }
        for (String addedField : addedFields) {
            boolean isIndex = false;
            Optional<BusinessModelItemIdsVO> relateOptional;
            // 65: index resource, 66: dimension resource
            if (dcProvider.getIndex(addedField).isPresent()) {
                relateOptional = dcBusinessModelCell.getRelateIndexAndDimensionById(addedField, 65, userAuthority);
                isIndex = true;
            } else if (dcProvider.getDimension(addedField).isPresent()) {
                relateOptional = dcBusinessModelCell.getRelateIndexAndDimensionById(addedField, 66, userAuthority);
            } else {
                throw new DCColumnIdNotFoundException(addedField);
            }
            // When the cell returns no related ids for the user, the field is skipped without
            // error.
            if (relateOptional.isPresent()) {
                List<String> relateFields = new ArrayList<>(relateOptional.get().getDimensionIds());
                relateFields.addAll(relateOptional.get().getIndexIds());
                Optional<String> modelIdOptional = subjectSchemaBean.locateFieldInModel(relateFields);
                // The field joins the first table of the model that already contains any of its
                // related ids, with that model id as the table id.
                if (modelIdOptional.isPresent()) {
                    String modelId = modelIdOptional.get();
                    SubjectModelSchemaBean modelSchemaBean = subjectSchemaBean.getModels().stream().filter(m -> modelId.equals(m.getModelId())).findFirst().orElseThrow(() -> new RuntimeException(""));
                    TableSchemaBean tableSchemaBean = modelSchemaBean.getTables().get(0);
                    tableSchemaBean.getFields().add(isIndex ? processIndex(modelId, addedField) : processDimension(modelId, addedField, true, userAuthority));
                } else {
                    // A new model is named from the current model count, for example the prefix
                    // plus "3" when three models exist, and uses one fresh UUID as both model id
                    // and table id.
                    String modelName = "指标维度集" + subjectSchemaBean.getModels().size();
                    String newModelId = RandomUtils.getUUID();
                    TableSchemaBean tableSchemaBean = new TableSchemaBean();
                    tableSchemaBean.setTableId(newModelId);
                    tableSchemaBean.setTableName(modelName);
                    tableSchemaBean.getFields().add(isIndex ? processIndex(newModelId, addedField) : processDimension(newModelId, addedField, true, userAuthority));
                    subjectSchemaBean.getModels().add(new SubjectModelSchemaBean(newModelId, modelName, Collections.singletonList(tableSchemaBean)));
                }
            }
        }
        // Only each model's first table is searched. Once a removal empties every table of a
        // model, that model is dropped, so models never stay with no fields.
        for (String removedField : removedFields) {
            for (SubjectModelSchemaBean model : subjectSchemaBean.getModels()) {
                TableSchemaBean tableSchemaBean = model.getTables().get(0);
                tableSchemaBean.getFields().removeIf(f -> f.getFieldData().getField().getId().equals(removedField));
            }
            subjectSchemaBean.getModels().removeIf(m -> m.getTables().stream().allMatch(t -> t.getFields().isEmpty()));
        }
        return subjectSchemaBean;
    }

    /**
     * Flattens every field of every cached model into one table with no id or name. Metric fields
     * are the cached objects themselves, while each dimension or date field is rebuilt through
     * processDimension with enum loading forced on and the caller's authority, so the enum values
     * reflect that user's access. Checked exceptions from processDimension are wrapped because the
     * stream lambda cannot throw them.
     */
    @Override
    public TableSchemaBean constructTableSchemaWithEnum(UserAuthority userAuthority) {
        Optional<SubjectSchemaBean> existedDCSubjectSchema = getCachedSubjectSchemaBean();
        if (existedDCSubjectSchema.isPresent()) {
            SubjectSchemaBean subjectSchemaBean = existedDCSubjectSchema.get();
            List<TableFieldDataBean> fieldDataBeans = subjectSchemaBean.getModels().stream()
                    .flatMap(model -> model.getTables().stream())
                    .flatMap(table -> table.getFields().stream())
                    .map(f -> {
                        try {
                            return f.getFieldType() == FieldType.Metric ? f : processDimension(null, f.getFieldData().getField().getId(), true, userAuthority);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    })
                    .collect(Collectors.toList());
            return new TableSchemaBean(null, null, "spider", fieldDataBeans);
        }
        throw new RuntimeException("预加载数据不包含数据中心的指标和维度，请先预加载");
    }

    /**
     * Replaces each non-null list with a new list of the ids that the package service finds among
     * the preload nodes; the boolean passed is true for indexes and false for dimensions. Null
     * lists stay null.
     */
    private void filterByPreloadNodes(IndexDimensionInfo indexDimensionInfo, Set<String> preloadNodes) {
        if (indexDimensionInfo.getIndex() != null) {
            indexDimensionInfo.setIndex(indexDimensionInfo.getIndex().stream()
                    .filter(i -> dcPackageService.preloadNodeContains(i, preloadNodes, true))
                    .collect(Collectors.toList()));
        }
        if (indexDimensionInfo.getDimension() != null) {
            indexDimensionInfo.setDimension(indexDimensionInfo.getDimension().stream()
                    .filter(d -> dcPackageService.preloadNodeContains(d, preloadNodes, false))
                    .collect(Collectors.toList()));
        }
    }

    /**
     * Builds a model with one table whose id and name equal the model's, adding dimensions first
     * and then indexes, so field order follows that split. Ids the provider no longer knows come
     * back null and are left out.
     */
    private SubjectModelSchemaBean constructModelSchema(String modelId, String modelName, IndexDimensionInfo model,
                                                        Map<String, PreLoadFieldConfigDTO> preloadPlanMap, UserAuthority userAuthority) throws Exception {
        List<TableFieldDataBean> tableFieldBeans = new ArrayList<>();
        if (model.getDimension() != null) {
            for (String dimensionId : model.getDimension()) {
                //默认加载枚举值
                boolean loadDimensionEnum;
                // A dimension with a preload config loads its enum values only when its preload
                // type is LIMIT and loadEnum is set. For example, LIMIT with loadEnum false loads
                // nothing, and so does any other type whatever loadEnum says.
                if (preloadPlanMap.containsKey(dimensionId)) {
                    loadDimensionEnum = preloadPlanMap.get(dimensionId).getFieldPreloadType() == FieldPreLoadType.LIMIT && preloadPlanMap.get(dimensionId).isLoadEnum();
                } else {
                    loadDimensionEnum = true;
                }
                TableFieldDataBean tableFieldDataBean = processDimension(modelId, dimensionId, loadDimensionEnum, userAuthority);
                if (tableFieldDataBean != null) {
                    tableFieldBeans.add(tableFieldDataBean);
                }
            }
        }
        if (model.getIndex() != null) {
            for (String indexId : model.getIndex()) {
                TableFieldDataBean tableFieldDataBean = processIndex(modelId, indexId);
                if (tableFieldDataBean != null) {
                    tableFieldBeans.add(tableFieldDataBean);
                }
            }
        }
        TableSchemaBean tableSchemaBean = new TableSchemaBean(modelId, modelName, "spider", tableFieldBeans);
        return new SubjectModelSchemaBean(modelId, modelName, true, Collections.singletonList(tableSchemaBean));
    }

    /**
     * Reads the business model's structure for the user and converts each item by resource type;
     * the table id, model id and names all come from the passed model bean, so table and model ids
     * match as in constructModelSchema.
     */
    @Override
    public SubjectModelSchemaBean convertModelBean(BIBusinessModelIndexBean modelIndexBean, UserAuthority userAuthority) throws Exception {
        SimpleBusinessModelInfoBean modelStructure = Objects.requireNonNull(StableManager.getContext().getBean(SolbeRixBusinessModelService.class))
                .getModelStructure(modelIndexBean.getId(), userAuthority);
        List<TableFieldDataBean> fieldDataBeans = new ArrayList<>();
        for (SimpleBusinessModelItemInfoBean itemInfo : modelStructure.getItemInfos()) {
            TableFieldDataBean fieldDataBean = processItemInfo(modelIndexBean.getId(), itemInfo, userAuthority);
            if (fieldDataBean != null) {
                fieldDataBeans.add(fieldDataBean);
            }
        }
        TableSchemaBean tableSchemaBean = new TableSchemaBean(modelIndexBean.getId(), modelIndexBean.getTransferName(), "spider", fieldDataBeans);
        return new SubjectModelSchemaBean(modelIndexBean.getId(), modelIndexBean.getTransferName(), true, Collections.singletonList(tableSchemaBean));
    }

    /**
     * Items of any other resource type give null and are dropped by convertModelBean.
     */
    @Nullable
    private TableFieldDataBean processItemInfo(String tableId, SimpleBusinessModelItemInfoBean itemInfo, UserAuthority userAuthority) throws Exception {
        int resourceType = itemInfo.getResourceType();
        // 65: index resource, 66: dimension resource
        if (resourceType == 65) {
            return processIndex(tableId, itemInfo.getId());
        } else if (resourceType == 66) {
            return processDimension(tableId, itemInfo.getId(), true, userAuthority);
        }
        return null;
    }

    /**
     * Builds a metric field from provider data and copies the index's aggregate flag into the
     * field symbols; returns null when the provider does not know the id.
     */
    @Nullable
    private TableFieldDataBean processIndex(String tableId, String indexId) throws Exception {
        Optional<IndexInfo> indexInfoOptional = dcProvider.getIndex(indexId);
        if (indexInfoOptional.isPresent()) {
            IndexInfo indexInfo = indexInfoOptional.get();
            TableFieldDataBean fieldDataBean = new TableFieldDataBean();
            fieldDataBean.setTableId(tableId);
            fieldDataBean.setFieldType(FieldType.Metric);
            TableFieldInfo fieldInfo = getTableFieldInfo(indexInfo);
            fieldDataBean.setFieldData(new TableFieldData(fieldInfo));
            fieldDataBean.getFieldSymbols().getAggregate().set(indexInfo.isAggregate());
            return fieldDataBean;
        }
        return null;
    }

    /**
     * The index name is used for both the name and the transfer name.
     */
    @NotNull
    private static TableFieldInfo getTableFieldInfo(IndexInfo indexInfo) {
        TableFieldInfo fieldInfo = new TableFieldInfo();
        fieldInfo.setId(indexInfo.getId());
        fieldInfo.setName(indexInfo.getName());
        fieldInfo.setTransferName(indexInfo.getName());
        fieldInfo.setType(indexInfo.getType());
        return fieldInfo;
    }

    /**
     * Date type maps to FieldType.Date and every other type to FieldType.Dimension. Enum values
     * are fetched for the user only when loadDimensionEnum is true; when the flag is false, or the
     * provider returns no data, the field carries null data. Returns null when the provider does
     * not know the id.
     */
    @Nullable
    private TableFieldDataBean processDimension(String tableId, String dimensionId, boolean loadDimensionEnum, UserAuthority userAuthority) throws Exception {
        Optional<DimensionInfo> dimensionInfoOptional = dcProvider.getDimension(dimensionId);
        if (dimensionInfoOptional.isPresent()) {
            DimensionInfo dimensionInfo = dimensionInfoOptional.get();
            TableFieldDataBean fieldDataBean = new TableFieldDataBean();
            fieldDataBean.setTableId(tableId);
            // type 48 marks a date dimension
            fieldDataBean.setFieldType(dimensionInfo.getType() == 48 ? FieldType.Date : FieldType.Dimension);
            TableFieldInfo fieldInfo = new TableFieldInfo();
            fieldInfo.setId(dimensionInfo.getId());
            fieldInfo.setName(dimensionInfo.getName());
            fieldInfo.setTransferName(dimensionInfo.getName());
            fieldInfo.setType(dimensionInfo.getType());
            fieldDataBean.setFieldData(new TableFieldData(fieldInfo, loadDimensionEnum
                    ? dcProvider.getDimensionData(dimensionId, userAuthority).map(DimensionDataInfo::getData).orElse(null)
                    : null));
            return fieldDataBean;
        }
        return null;
    }

    /**
     * Finds the intention's fields, looked up by display name, in the model's first table, then
     * removes the ones the user may see, so what remains are the rejected fields. Names not found
     * in the table are ignored. An unknown model id throws IllegalArgumentException, and with no
     * cached schema nothing is rejected.
     */
    @Override
    public List<RejectFieldDTO> filterRejectField(Intention intention, String modelId, UserAuthority userAuthority) throws Exception {
        Optional<SubjectSchemaBean> schemaOptional = getCachedSubjectSchemaBean();
        if (schemaOptional.isPresent()) {
            SubjectSchemaBean subjectSchemaBean = schemaOptional.get();
            SubjectModelSchemaBean modelSchemaBean = subjectSchemaBean.getModels().stream()
                    .filter(m -> m.getModelId().equals(modelId))
                    .findFirst().orElseThrow(IllegalArgumentException::new);
            TableSchemaBean tableSchemaBean = modelSchemaBean.getTables().get(0);
            List<TableFieldDataBean> fields = tableSchemaBean.getFields();
            List<String> fieldNames = IntentionUtils.getFieldNames(intention);
            List<TableFieldDataBean> intentionFields = fieldNames.stream().map(f -> getField(fields, f)).filter(Objects::nonNull).collect(Collectors.toList());
            List<TableFieldDataBean> authorizedFields = filterFieldsByAuth(intentionFields, userAuthority);
            // filterFieldsByAuth returns the same field objects it was given, so this removal
            // matches them and leaves only the fields the user may not see.
            intentionFields.removeIf(authorizedFields::contains);
            // The model id is passed for both the model and the table position because this
            // schema's single table shares the model's id.
            return intentionFields.stream().map(f -> new RejectFieldDTO("QA_DATA_CENTER_SUBJECT_ID", modelId, modelId, f.getFieldData().getField().getId(), f.getFieldData().getField().getName())).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * Matches by name rather than id and returns the first field with that name, or null.
     */
    private TableFieldDataBean getField(List<TableFieldDataBean> fields, String fieldName) {
        return fields.stream().filter(f -> f.getFieldData().getField().getName().equals(fieldName)).findFirst().orElse(null);
    }

    /**
     * Admins always pass. Other users pass when at least one field of the cached schema, checked
     * with the same metric/dimension point mapping as filterFieldsByAuth, is available to them;
     * when no schema is cached or persisted the answer is false.
     */
    @Override
    public boolean hasDCAuthority(UserAuthority userAuthority) {
        if (UserAuthorityUtil.isAdmin(userAuthority)) {
            return true;
        }
        Optional<SubjectSchemaBean> schemaOptional = getCachedSubjectSchemaBean();
        if (schemaOptional.isPresent()) {
            SubjectSchemaBean subjectSchemaBean = schemaOptional.get();
            return subjectSchemaBean.getModels().stream().flatMap(model -> model.getTables().stream()).flatMap(table -> table.getFields().stream()).anyMatch(f -> {
                PointNode pointNode = f.getFieldType() == FieldType.Metric ? PointNode.index(f.getFieldData().getField().getId()) : PointNode.dimension(f.getFieldData().getField().getId());
                return userAuthority.isAvailablePoint(pointNode);
            });
        }
        return false;
    }

    /**
     * Session cache first; on a miss the persisted schema is loaded and put into the session
     * cache, so later calls and in-place edits in the session share that one object.
     */
    private Optional<SubjectSchemaBean> getCachedSubjectSchemaBean() {
        Optional<SubjectSchemaBean> schemaBaenOptional = subjectSchemaCache.getSessionCache("QA_DATA_CENTER_SUBJECT_ID");
        if (schemaBaenOptional.isPresent()) {
            return schemaBaenOptional;
        }
        Optional<SubjectSchemaBean> subjectSchemaBean = subjectSchemaPersistence.get("QA_DATA_CENTER_SUBJECT_ID");
        subjectSchemaBean.ifPresent(schemaBean -> subjectSchemaCache.putSessionCache("QA_DATA_CENTER_SUBJECT_ID", schemaBean));
        return subjectSchemaBean;
    }

    /**
     * Any error from the provider is logged and rethrown unchecked, while an unknown id gives an
     * empty result.
     */
    @Override
    public Optional<TableFieldInfo> getFieldInfoFromIndexId(String indexId) {
        try {
            Optional<IndexInfo> indexInfoOptional = dcProvider.getIndex(indexId);
            if (indexInfoOptional.isPresent()) {
                return Optional.of(getTableFieldInfo(indexInfoOptional.get()));
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("get index info error", e);
            throw new RuntimeException(e);
        }
        return Optional.empty();
    }

    /**
     * Engine errors are logged and turned into an empty result, and a null real value is also
     * empty, so callers cannot tell the two cases apart.
     */
    @Override
    public Optional<Double> getMetricValueFromIndexId(String indexId, UserAuthority userAuthority) {
        try {
            IndexCalculateResultBean indexResult = BaseContextHelper.getServiceBean(PublicDataIndexService.class).getIndexResult(indexId, userAuthority);
            return Optional.ofNullable(indexResult.getRealValue());
        } catch (FineEngineException e) {
            FineLoggerFactory.getLogger().error("get metric value error", e);
            return Optional.empty();
        }
    }

    /**
     * Same contract as getMetricValueFromIndexId: an engine error or null data both give an empty
     * result, with the error logged.
     */
    @Override
    public Optional<List<Object>> getDimensionValueFromDimensionId(String dimensionId, UserAuthority userAuthority) {
        try {
            DimensionCalculateResultBean dimensionResult = BaseContextHelper.getServiceBean(PublicDataDimensionService.class).getDimensionResult(dimensionId, userAuthority);
            return Optional.ofNullable(dimensionResult.getData());
        } catch (FineEngineException e) {
            FineLoggerFactory.getLogger().error("get dimension value error", e);
            return Optional.empty();
        }
    }
}
