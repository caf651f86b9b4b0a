/*
 * Builds and maintains one synthetic subject schema, keyed by the fixed id
 * "QA_DATA_CENTER_SUBJECT_ID", from the indexes and dimensions exposed by the data-center
 * provider, and answers schema, authority and value queries against it. constructSubjectSchema
 * groups the provider's related indexes and dimensions into models, reusing model ids and names it
 * can locate in the cached schema, while updateSpecificFields edits a cached or freshly built
 * schema one field at a time; both log the difference through compareSubjectSchema. The cached
 * schema is read through getCachedSubjectSchemaBean, which asks the session cache and falls back
 * to persistence. Per-user views come from filterFieldsByAuth, which maps each field to an index
 * or dimension point and keeps those the UserAuthority reports available.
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
import com.solberix.data.fusion.api.ModelAttributionService;
import com.solberix.data.fusion.api.burger.bean.ModelElementPublishInfoBean;
import com.solberix.data.fusion.api.burger.bean.attribution.AttributionOperationInfoBean;
import com.solberix.data.fusion.api.burger.bean.attribution.AttributionResponseBean;
import com.solberix.data.fusion.api.burger.bean.attribution.CombinedAttributionOperationInfoBean;
import com.solberix.data.fusion.api.burger.bean.attribution.SingleAttributionOperationInfoBean;
import com.solberix.plugin.conversation.bean.dc.DCPreloadNodeBean;
import com.solberix.plugin.conversation.bean.preload.PreloadFieldConfigBean;
import com.solberix.plugin.ai.base.schema.FieldType;
import com.solberix.plugin.ai.base.schema.SubjectModelSchemaBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableFieldData;
import com.solberix.plugin.ai.base.schema.TableFieldDataBean;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.ai.base.schema.TableSchemaBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.Conditional;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.context.DCCondition;
import com.solberix.plugin.conversation.dc.DCManageService;
import com.solberix.plugin.conversation.dc.DCPackageService;
import com.solberix.plugin.conversation.dto.RejectFieldDTO;
import com.solberix.plugin.conversation.exception.dc.DCColumnIdNotFoundException;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.intent.IntentionUtils;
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
import com.solberix.provider.api.dc.structure.PageInfo;
import com.solberix.provider.impl.context.BaseContextHelper;
import com.solberix.service.StableManager;
import com.solberix.utils.CollectionUtils;
import com.solberix.utils.RandomUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.third.org.apache.commons.collections4.ListUtils;

import java.util.ArrayList;
import java.util.Collection;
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
@Conditional(DCCondition.class)
public class FineDCManageService implements DCManageService {
    /**
     * Base of generated model names; generateNewModelName appends the smallest non-negative
     * counter not already used, and getCachedSubjectSchemaBean rejects a schema whose model names
     * repeat.
     */
    private static final String MODEL_NAME_PREFIX = "指标维度集";

    /**
     * Provider resolved once when the instance is created; every lookup of index and dimension
     * metadata and dimension values in this class goes through it.
     */
    private final DcIndexDimensionProvider dcProvider = DcIndexDimensionProviderFactory.getProvider();
    /**
     * Holds the node ids that gate which indexes and dimensions constructSubjectSchema keeps, via
     * filterByPreloadNodes.
     */
    private final DCPreloadNodeRepo dcPreloadNodeRepo = ConversationContext.getBean(DCPreloadNodeRepo.class);
    /**
     * Per-field preload plans read by constructSubjectSchema and turned into a field-id map that
     * overrides the default LIMIT, 20, load-enum settings for dimensions.
     */
    private final PreloadFieldConfigRepo preloadFieldConfigRepo = ConversationContext.getBean(PreloadFieldConfigRepo.class);
    /**
     * Session-level cache of the subject schema, keyed by subject id; updateSpecificFields writes
     * to it only when no schema was found.
     */
    private final SessionSubjectSchemaCache subjectSchemaCache = ConversationSessionCacheManager.SCHEMA.getCache();
    /**
     * Persistent store consulted by getCachedSubjectSchemaBean when the session cache has no entry
     * for the subject id.
     */
    private final SchemaPersistence subjectSchemaPersistence = ConversationPersistenceManager.SCHEMA.getPersistence();
    private final DCPackageService dcPackageService = ConversationContext.getBean(DCPackageService.class);
    /**
     * Used by updateSpecificFields to find the indexes and dimensions related to a newly added
     * field, which decide the model that field joins.
     */
    private final DcBusinessModelCell dcBusinessModelCell = CellManager.getCell().businessModelCell();

    @Override
    public List<BIBusinessModelIndexBean> addDcDimensionAndMetricToSubject(String subjectId, UserAuthority userAuthority) throws FineEngineException {
        BIBusinessModelAddRequestBean requestBean = new BIBusinessModelAddRequestBean();
        requestBean.setSubjectId(subjectId);
        requestBean.setSourceModels(constructModelBeans(userAuthority));
        return Objects.requireNonNull(StableManager.getContext().getBean(SolbeRixBusinessModelService.class)).addModelInSubject(requestBean, userAuthority);
    }

    /**
     * Converts each authorized schema model into a field-collection model bean. Only the first
     * table of a model is read, which matches the single-table models this class builds; fields
     * typed Metric become index ids and every other type, Date included, becomes a dimension id.
     */
    private List<BIBusinessModelBean> constructModelBeans(UserAuthority userAuthority) {
        List<BIBusinessModelBean> models = new ArrayList<>();
        SubjectSchemaBean subjectSchemaBean = getAuthorizedSubjectSchema(userAuthority);
        for (SubjectModelSchemaBean modelSchemaBean : subjectSchemaBean.getModels()) {
            List<TableFieldDataBean> fields = modelSchemaBean.getTables().get(0).getFields();
            List<String> indexFields = fields.stream().filter(f -> f.getFieldType() == FieldType.Metric)
                    .map(f -> f.getFieldData().getField().getId())
                    .collect(Collectors.toList());
            List<String> dimensionFields = fields.stream().filter(f -> f.getFieldType() != FieldType.Metric)
                    .map(f -> f.getFieldData().getField().getId())
                    .collect(Collectors.toList());
            FieldCollectionBIBusinessModelBean businessModelBean = new FieldCollectionBIBusinessModelBean();
            businessModelBean.setDimensionIds(dimensionFields);
            businessModelBean.setIndexIds(indexFields);
            businessModelBean.setId(modelSchemaBean.getModelId());
            // Must run after the id lists are known, because the engine type is taken from one of
            // those ids.
            setEngineType(indexFields, dimensionFields, businessModelBean);
            businessModelBean.setTransferName(modelSchemaBean.getModelName());
            models.add(businessModelBean);
        }
        return models;
    }

    /**
     * Copies an engine type onto the bean from one of the model's items, asking the dimension cell
     * when any dimension exists and the index cell only when there are no dimensions. If the cell
     * returns no engine type, or both lists are empty, the bean's engine type is left untouched.
     * Checked engine exceptions are rethrown unchecked so the method can be called from the plain
     * loop in constructModelBeans.
     */
    private static void setEngineType(List<String> indexFields, List<String> dimensionFields, FieldCollectionBIBusinessModelBean businessModelBean) {
        if (CollectionUtils.isNotEmpty(dimensionFields)) {
            String dimensionId = dimensionFields.stream().findAny().orElse("");
            try {
                CellManager.getCell().dimensionCell().getEngineType(dimensionId).ifPresent(engineCellTagVO -> businessModelBean.setEngineType(engineCellTagVO.getValue()));
            } catch (FineEngineException e) {
                throw new RuntimeException(e);
            }
        } else if (CollectionUtils.isNotEmpty(indexFields)) {
            String indexId = indexFields.stream().findAny().orElse("");
            try {
                CellManager.getCell().indexCell().getEngineType(indexId).ifPresent(engineCellTagVO -> businessModelBean.setEngineType(engineCellTagVO.getValue()));
            } catch (FineEngineException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public SubjectSchemaBean getAuthorizedSubjectSchema(UserAuthority userAuthority) {
        SubjectSchemaBean fullSchema = getCachedSubjectSchemaBean().orElseThrow(() -> new RuntimeException("预加载数据不包含数据中心的指标和维度，请先预加载"));
        List<SubjectModelSchemaBean> models = new ArrayList<>();

        for (SubjectModelSchemaBean model : fullSchema.getModels()) {
            List<TableSchemaBean> tableSchemaBeans = new ArrayList<>();
            for (TableSchemaBean table : model.getTables()) {
                List<TableFieldDataBean> fields = table.getFields();
                List<TableFieldDataBean> authorizedFields = filterFieldsByAuth(fields, userAuthority);
                if (!authorizedFields.isEmpty()) {
                    tableSchemaBeans.add(new TableSchemaBean(table.getTableId(), table.getTableName(), table.getEngineType(), authorizedFields));
                }
            }
            if (!tableSchemaBeans.isEmpty()) {
                models.add(new SubjectModelSchemaBean(model.getModelId(), model.getModelName(), true, tableSchemaBeans, null));
            }
        }
        // A new subject bean with the fixed id is returned, so callers get freshly built model and
        // table lists while the field objects themselves are the ones held in the cached schema.
        return new SubjectSchemaBean("QA_DATA_CENTER_SUBJECT_ID", "QA_DATA_CENTER_SUBJECT", "", models);
    }

    /**
     * Authorization is decided in one call: each field becomes a point node, Metric fields as
     * index nodes and all others as dimension nodes, then fields are kept when their id appears
     * among the available points. Input order and duplicates are preserved, and an empty list
     * gives an empty result.
     */
    public static List<TableFieldDataBean> filterFieldsByAuth(List<TableFieldDataBean> fields, UserAuthority userAuthority) {
        List<PointNode> pointNodes = fields.stream().map(f -> {
            if (f.getFieldType() == FieldType.Metric) {
                return PointNode.index(f.getFieldData().getField().getId());
            } else {
                return PointNode.dimension(f.getFieldData().getField().getId());
            }
        }).collect(Collectors.toList());
        final Set<String> authorizedNodeIds = userAuthority.getAvailablePoints(pointNodes).stream().map(PointNode::getId).collect(Collectors.toSet());
        return fields.stream().filter(f -> authorizedNodeIds.contains(f.getFieldData().getField().getId())).collect(Collectors.toList());
    }

    @Override
    public SubjectSchemaBean constructPlainSubjectSchema(UserAuthority userAuthority) {
        SubjectSchemaBean subjectSchemaBean = getAuthorizedSubjectSchema(userAuthority);
        for (SubjectModelSchemaBean model : subjectSchemaBean.getModels()) {
            // The table and its fields are cloned before renaming and clearing data, because
            // getAuthorizedSubjectSchema passes the cached field objects through and changing them
            // in place would alter the cached schema.
            TableSchemaBean tableSchemaBean = model.getTables().get(0).clone();
            tableSchemaBean.setTableName("DC_SUBJECT_TABLE");
            tableSchemaBean.setTableId("DC_SUBJECT_TABLE_ID");
            List<TableFieldDataBean> fields = tableSchemaBean.getFields().stream()
                    .map(TableFieldDataBean::clone)
                    .peek(f -> {
                        f.setTableId("DC_SUBJECT_TABLE_ID");
                        if (f.getFieldType() != FieldType.Metric) {
                            f.getFieldData().setData(null);
                        }
                    })
                    .collect(Collectors.toList());
            tableSchemaBean.setFields(fields);
            model.setTables(Collections.singletonList(tableSchemaBean));
        }
        return subjectSchemaBean;
    }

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
        // Collectors.toMap throws IllegalStateException if two stored configs share a field id. A
        // missing length limit defaults to 20, and the subject id is forced to the fixed
        // data-center id.
        Map<String, PreloadFieldConfigBean> preloadPlanMap = preloadFieldConfigRepo.getBySubjectId("QA_DATA_CENTER_SUBJECT_ID").stream().collect(Collectors.toMap(PreloadFieldConfigBean::getFieldId, c -> new PreloadFieldConfigBean("QA_DATA_CENTER_SUBJECT_ID", c.getTableId(), c.getFieldId(), c.getLoadEnum(), c.getFieldPreloadType(), c.getDataLengthLimit() == null ? 20 : c.getDataLengthLimit(), c.getDataFormat() == null ? null : c.getDataFormat(), c.isFuzzMatch())));
        List<SubjectModelSchemaBean> models = new ArrayList<>();
        // Node ids are loaded once and reused by filterByPreloadNodes for every group.
        Set<String> preloadNodes = dcPreloadNodeRepo.getAll().stream().map(DCPreloadNodeBean::getNodeId).collect(Collectors.toSet());
        for (IndexDimensionInfo relatedIndexDimension : dcProvider.getAllRelatedIndexDimensions()) {
            // Mutates the group in place, so the empty check and the attribution lookup below only
            // see ids that passed the preload filter.
            filterByPreloadNodes(relatedIndexDimension, preloadNodes);
            // 收集指标归因配置中关联的指标和维度
            Set<String> attributionRelatedIndexIds = new HashSet<>();
            Set<String> attributionRelatedDimensionIds = new HashSet<>();
            // Runs before the empty check, and compares attribution dimensions against the already
            // filtered dimension list, so a dimension removed by the preload filter can still come
            // back as attribution-linked.
            addIndexRelatedAttributionDimensions(relatedIndexDimension, attributionRelatedIndexIds, attributionRelatedDimensionIds);
            if (CollectionUtils.isEmpty(relatedIndexDimension.getIndex()) &&
                    CollectionUtils.isEmpty(relatedIndexDimension.getDimension())) {
                // 如果一个指标关联的指标和维度都不同在允许的数据加载字段里面，理论上不该加入到模型中
                continue;
            }
            Set<String> relatedModelFields = new HashSet<>();
            relatedModelFields.addAll(ListUtils.emptyIfNull(relatedIndexDimension.getIndex()));
            relatedModelFields.addAll(ListUtils.emptyIfNull(relatedIndexDimension.getDimension()));
            // 得到主题域里面定位到的模型ID, 如果没有定位到，则生成一个新模型ID
            Optional<String> modelIdOptional = existedDCSubjectSchema.isPresent() ? existedDCSubjectSchema.get().locateFieldInModel(relatedModelFields) : Optional.empty();
            // A group not found in the cached schema, or any group when nothing is cached, gets a
            // random UUID as model id.
            String modelId = modelIdOptional.orElseGet(RandomUtils::getUUID);
            // New ids receive the lowest free generated name; the map is updated here so later
            // groups see the name as taken. Example: with existing names prefix0 and prefix1, a
            // new model is named prefix2.
            String modelName = modelIdNameMap.computeIfAbsent(modelId, e -> generateNewModelName(modelIdNameMap.values()));
            if (models.stream().noneMatch(m -> m.getModelId().equals(modelId))) { // 检查模型是否重复加入
                // When two groups resolve to the same cached model id, only the first group builds
                // the model and the second is dropped.
                SubjectModelSchemaBean modelSchemaBean = constructModelSchema(modelId, modelName, relatedIndexDimension, preloadPlanMap, userAuthority, attributionRelatedIndexIds, attributionRelatedDimensionIds);
                models.add(modelSchemaBean);
            }
        }
        SubjectSchemaBean subjectSchemaBean = new SubjectSchemaBean("QA_DATA_CENTER_SUBJECT_ID", "QA_DATA_CENTER_SUBJECT", "", models);
        // Passing null when nothing is cached makes the comparison a no-op.
        compareSubjectSchema(existedDCSubjectSchema.orElse(null), subjectSchemaBean);
        return subjectSchemaBean;
    }

    /**
     * Collects the extra ids named by each index's attribution configuration. Dimensions from the
     * dimension attribution are added only if absent from the group's dimension list; every index
     * reachable in the index attribution operations is added, and constructModelSchema later skips
     * those already in the group.
     */
    private static void addIndexRelatedAttributionDimensions(IndexDimensionInfo relatedIndexDimension, Set<String> attributionRelatedIndexIds, Set<String> attributionRelatedDimensionIds) {
        List<String> indexes = relatedIndexDimension.getIndex();
        List<String> dimensions = relatedIndexDimension.getDimension();
        for (String index : ListUtils.emptyIfNull(indexes)) {
            AttributionResponseBean indexAttribution = getIndexAttribution(index);
            if (indexAttribution.getDimensionAttribution() != null &&
                    CollectionUtils.isNotEmpty(indexAttribution.getDimensionAttribution().getDimensions())) {
                List<ModelElementPublishInfoBean> dimensionAttributions = indexAttribution.getDimensionAttribution().getDimensions();
                List<String> dimensionAttributionIds = dimensionAttributions.stream()
                        .map(ModelElementPublishInfoBean::getId)
                        .collect(Collectors.toList());
                // Normalizes a null dimension list once so the contains check below cannot fail on
                // a group without dimensions.
                dimensions = ListUtils.emptyIfNull(dimensions);
                for (String dimensionAttributionId : dimensionAttributionIds) {
                    if (!dimensions.contains(dimensionAttributionId)) {
                        attributionRelatedDimensionIds.add(dimensionAttributionId);
                    }
                }
            }
            if (indexAttribution.getIndexAttribution() != null &&
                    CollectionUtils.isNotEmpty(indexAttribution.getIndexAttribution().getOperations())) {
                List<AttributionOperationInfoBean> operations = indexAttribution.getIndexAttribution().getOperations();
                for (AttributionOperationInfoBean operation : operations) {
                    addAllAttributionFieldIds(operation, attributionRelatedIndexIds);
                }
            }
        }
    }

    /**
     * Walks an attribution operation tree depth-first: a combined node recurses into left then
     * right, a single node contributes its index id. Any other operation type stops the whole
     * build with an exception. Example: a combined node whose left side holds index X and right
     * side holds another combined node with Y and Z adds X, Y and Z.
     */
    private static void addAllAttributionFieldIds(AttributionOperationInfoBean operation, Set<String> indexes) {
        if (operation instanceof CombinedAttributionOperationInfoBean) {
            addAllAttributionFieldIds(((CombinedAttributionOperationInfoBean) operation).getLeft(), indexes);
            addAllAttributionFieldIds(((CombinedAttributionOperationInfoBean) operation).getRight(), indexes);
        } else if (operation instanceof SingleAttributionOperationInfoBean) {
            SingleAttributionOperationInfoBean singleOperation = (SingleAttributionOperationInfoBean) operation;
            indexes.add(singleOperation.getIndex().getId());
        } else {
            throw new RuntimeException("Unsupported attribution operation type: " + operation.getClass());
        }
    }

    /**
     * Attribution is read with the authority returned by UserAuthorityUtil.constructAdminAuthority
     * rather than the caller's, so the collected ids do not depend on the current user. Checked
     * engine exceptions are rethrown unchecked.
     */
    private static AttributionResponseBean getIndexAttribution(String fieldId) {
        AttributionResponseBean indexAttribution = null;
        try {
            indexAttribution = StableManager.getContext().getServiceBean(ModelAttributionService.class).getIndexAttribution(fieldId, UserAuthorityUtil.constructAdminAuthority());
        } catch (FineEngineException e) {
            throw new RuntimeException(e);
        }
        return indexAttribution;
    }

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

        // Snapshot taken before any edit so compareSubjectSchema has a baseline; the loops below
        // change subjectSchemaBean in place.
        SubjectSchemaBean originSubjectSchema = subjectSchemaBean.clone();

        // added fields
        for (String addedField : addedFields) {
            boolean isIndex = false;
            Optional<BusinessModelItemIdsVO> relateOptional;
            // 65: 指标资源类型, 66: 维度资源类型
            if (dcProvider.getIndex(addedField).isPresent()) {
                relateOptional = dcBusinessModelCell.getRelateIndexAndDimensionById(addedField, 65, userAuthority);
                isIndex = true;
            } else if (dcProvider.getDimension(addedField).isPresent()) {
                relateOptional = dcBusinessModelCell.getRelateIndexAndDimensionById(addedField, 66, userAuthority);
            } else {
                throw new DCColumnIdNotFoundException(addedField);
            }
            // Rebuilt for every added field so a name created for an earlier field in this call is
            // already counted as used.
            Set<String> usedModelNameSet = subjectSchemaBean.getModels().stream().map(SubjectModelSchemaBean::getModelName).collect(Collectors.toSet());
            // If the cell reports no related items, the field is not added to any model.
            if (relateOptional.isPresent()) {
                // try to get model id by relate fields
                List<String> relateFields = new ArrayList<>(relateOptional.get().getDimensionIds());
                relateFields.addAll(relateOptional.get().getIndexIds());
                // The field joins the model that already holds its related indexes or dimensions;
                // otherwise a new model is created for it.
                Optional<String> modelIdOptional = subjectSchemaBean.locateFieldInModel(relateFields);
                if (modelIdOptional.isPresent()) {
                    String modelId = modelIdOptional.get();
                    SubjectModelSchemaBean modelSchemaBean = subjectSchemaBean.getModels().stream().filter(m -> modelId.equals(m.getModelId())).findFirst().orElseThrow(() -> new RuntimeException(""));

                    TableSchemaBean tableSchemaBean = modelSchemaBean.getTables().get(0);
                    // Added dimensions use the default plan: LIMIT loading, length limit 20,
                    // enumerated values loaded with the caller's authority.
                    tableSchemaBean.getFields().add(isIndex ?
                            processIndex(modelId, addedField) :
                            buildDimension(modelId, addedField, FieldPreLoadType.LIMIT, 20, true, userAuthority));
                } else {
                    String modelName = generateNewModelName(usedModelNameSet);
                    usedModelNameSet.add(modelName);

                    String newModelId = RandomUtils.getUUID();
                    TableSchemaBean tableSchemaBean = new TableSchemaBean();
                    // The table id equals the model id, the same convention constructModelSchema
                    // uses.
                    tableSchemaBean.setTableId(newModelId);
                    tableSchemaBean.setTableName(modelName);
                    tableSchemaBean.getFields().add(isIndex ?
                            processIndex(newModelId, addedField) :
                            buildDimension(newModelId, addedField, FieldPreLoadType.LIMIT, 20, true, userAuthority));
                    subjectSchemaBean.getModels().add(
                            new SubjectModelSchemaBean(newModelId, modelName, Collections.singletonList(tableSchemaBean), null));
                }
            }
        }

        // removed fields
        for (String removedField : removedFields) {
            // Only the first table of each model is searched, matching the single-table models
            // built here.
            for (SubjectModelSchemaBean model : subjectSchemaBean.getModels()) {
                TableSchemaBean tableSchemaBean = model.getTables().get(0);
                tableSchemaBean.getFields().removeIf(f -> f.getFieldData().getField().getId().equals(removedField));
            }
            // remove empty model
            subjectSchemaBean.getModels().removeIf(m -> m.getTables().stream().allMatch(t -> t.getFields().isEmpty()));
        }
        // Logs added and deleted models and fields that moved between models relative to the
        // snapshot.
        compareSubjectSchema(originSubjectSchema, subjectSchemaBean);
        return subjectSchemaBean;
    }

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
                            if (f.getFieldType() == FieldType.Metric) {
                                return f;
                            } else {
                                // reload dimension data using basic plan limit 20
                                return this.buildDimension(null, f.getFieldData().getField().getId(), FieldPreLoadType.LIMIT, 20, true, userAuthority);
                            }
                        } catch (Exception e) {
                            // The stream lambda cannot throw the checked exception from
                            // buildDimension, so it is rethrown unchecked.
                            throw new RuntimeException(e);
                        }
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            return new TableSchemaBean(null, null, "spider", fieldDataBeans);
        }
        // Reached only when no schema is cached, telling the caller to preload first.
        throw new RuntimeException("预加载数据不包含数据中心的指标和维度，请先预加载");
    }

    /**
     * Keeps only the index and dimension ids accepted by preloadNodeContains against the given
     * node set, passing true for indexes and false for dimensions. Null lists stay null, and the
     * group object is modified in place.
     */
    private void filterByPreloadNodes(IndexDimensionInfo indexDimensionInfo, Set<String> preloadNodes) {
        if (indexDimensionInfo.getIndex() != null) {
            List<String> indexes = indexDimensionInfo.getIndex().stream().filter(i -> dcPackageService.preloadNodeContains(i, preloadNodes, true)).collect(Collectors.toList());
            indexDimensionInfo.setIndex(indexes);
        }
        if (indexDimensionInfo.getDimension() != null) {
            indexDimensionInfo.setDimension(indexDimensionInfo.getDimension().stream().filter(d -> dcPackageService.preloadNodeContains(d, preloadNodes, false)).collect(Collectors.toList()));
        }
    }

    /**
     * Builds one single-table model whose table id and name equal the model id and name. Fields
     * are added in order: group dimensions, group indexes, attribution indexes not in the group,
     * then attribution dimensions not in the group. Ids the provider cannot resolve are skipped.
     */
    private SubjectModelSchemaBean constructModelSchema(String modelId, String modelName,
                                                        IndexDimensionInfo model,
                                                        Map<String, PreloadFieldConfigBean> preloadPlanMap,
                                                        UserAuthority userAuthority,
                                                        Set<String> attributionRelatedIndexIds,
                                                        Set<String> attributionRelatedDimensionIds) throws Exception {
        List<TableFieldDataBean> tableFieldBeans = new ArrayList<>();
        if (model.getDimension() != null) {
            for (String dimensionId : model.getDimension()) {
                //默认按LIMIT方式加载，数据长度上限为20，有预加载配置时使用配置
                FieldPreLoadType preLoadType = FieldPreLoadType.LIMIT;
                Integer dateLengthLimit = 20;
                boolean loadEnum = true;
                // A stored plan overrides all three defaults. Example: a plan of ALL with limit 50
                // fetches up to 100000 values and keeps those whose text is at most 50 characters.
                if (preloadPlanMap.containsKey(dimensionId)) {
                    preLoadType = preloadPlanMap.get(dimensionId).getFieldPreloadType();
                    dateLengthLimit = preloadPlanMap.get(dimensionId).getDataLengthLimit();
                    loadEnum = preloadPlanMap.get(dimensionId).getLoadEnum();
                }
                TableFieldDataBean tableFieldDataBean = buildDimension(modelId, dimensionId, preLoadType, dateLengthLimit, loadEnum, userAuthority);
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
        Set<String> indexSet = new HashSet<>(ListUtils.emptyIfNull(model.getIndex()));
        Set<String> dimensionSet = new HashSet<>(ListUtils.emptyIfNull(model.getDimension()));
        for (String attributionRelatedIndexId : attributionRelatedIndexIds) {
            if (indexSet.contains(attributionRelatedIndexId)) {
                continue;
            }
            // Attribution-linked fields are marked through setFromAttributionConfig so they can be
            // told apart from the group's own fields.
            TableFieldDataBean tableFieldDataBean = processIndex(modelId, attributionRelatedIndexId);
            if (tableFieldDataBean != null) {
                tableFieldDataBean.getFieldSymbols().setFromAttributionConfig(true);
                tableFieldBeans.add(tableFieldDataBean);
            }
        }
        for (String attributionRelatedDimensionId : attributionRelatedDimensionIds) {
            if (dimensionSet.contains(attributionRelatedDimensionId)) {
                continue;
            }
            FieldPreLoadType preLoadType = FieldPreLoadType.LIMIT;
            Integer dateLengthLimit = 20;
            // Attribution-linked dimensions are built with loadEnum false, so no dimension values
            // are fetched for them.
            TableFieldDataBean tableFieldDataBean = buildDimension(modelId, attributionRelatedDimensionId, preLoadType, dateLengthLimit, false, userAuthority);
            if (tableFieldDataBean != null) {
                tableFieldDataBean.getFieldSymbols().setFromAttributionConfig(true);
                tableFieldBeans.add(tableFieldDataBean);
            }
        }
        TableSchemaBean tableSchemaBean = new TableSchemaBean(modelId, modelName, "spider", tableFieldBeans);
        return new SubjectModelSchemaBean(modelId, modelName, true, Collections.singletonList(tableSchemaBean), null);
    }

    @Override
    public SubjectModelSchemaBean convertModelBean(BIBusinessModelIndexBean modelIndexBean,
                                                   UserAuthority userAuthority) throws Exception {
        SimpleBusinessModelInfoBean modelStructure = Objects.requireNonNull(StableManager.getContext().getBean(SolbeRixBusinessModelService.class)).getModelStructure(modelIndexBean.getId(), userAuthority);
        List<TableFieldDataBean> fieldDataBeans = new ArrayList<>();
        for (SimpleBusinessModelItemInfoBean itemInfo : modelStructure.getItemInfos()) {
            TableFieldDataBean fieldDataBean = processItemInfo(modelIndexBean.getId(), itemInfo, userAuthority);
            if (fieldDataBean != null) {
                fieldDataBeans.add(fieldDataBean);
            }
        }
        TableSchemaBean tableSchemaBean = new TableSchemaBean(modelIndexBean.getId(), modelIndexBean.getTransferName(), "spider", fieldDataBeans);
        return new SubjectModelSchemaBean(modelIndexBean.getId(), modelIndexBean.getTransferName(), true, Collections.singletonList(tableSchemaBean), null);
    }

    @Nullable
    private TableFieldDataBean processItemInfo(String tableId, SimpleBusinessModelItemInfoBean itemInfo, UserAuthority userAuthority) throws Exception {
        int resourceType = itemInfo.getResourceType();
        // 65: 指标资源类型, 66: 维度资源类型
        if (resourceType == 65) {
            return processIndex(tableId, itemInfo.getId());
        } else if (resourceType == 66) {
            return buildDimension(tableId, itemInfo.getId(), FieldPreLoadType.LIMIT, 20, true, userAuthority);
        }
        return null;
    }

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
            fieldDataBean.getFieldSymbols().setAggregate(indexInfo.isAggregate());
            return fieldDataBean;
        }
        return null;
    }

    @NotNull
    private static TableFieldInfo getTableFieldInfo(IndexInfo indexInfo) {
        TableFieldInfo fieldInfo = new TableFieldInfo();
        fieldInfo.setId(indexInfo.getId());
        fieldInfo.setName(indexInfo.getName());
        fieldInfo.setTransferName(indexInfo.getName());
        fieldInfo.setType(indexInfo.getType());
        return fieldInfo;
    }

    @Nullable
    private TableFieldDataBean buildDimension(String tableId, String dimensionId,
                                              FieldPreLoadType preLoadType, @Nullable Integer dataLengthLimit,
                                              boolean loadEnum,
                                              UserAuthority userAuthority) throws Exception {
        Optional<DimensionInfo> dimensionInfoOptional = dcProvider.getDimension(dimensionId);
        if (dimensionInfoOptional.isPresent()) {
            DimensionInfo dimensionInfo = dimensionInfoOptional.get();
            TableFieldDataBean fieldDataBean = new TableFieldDataBean();
            fieldDataBean.setTableId(tableId);
            // 48: 日期类型
            fieldDataBean.setFieldType(dimensionInfo.getType() == 48 ? FieldType.Date : FieldType.Dimension);

            TableFieldInfo fieldInfo = new TableFieldInfo();
            fieldInfo.setId(dimensionInfo.getId());
            fieldInfo.setName(dimensionInfo.getName());
            fieldInfo.setTransferName(dimensionInfo.getName());
            fieldInfo.setType(dimensionInfo.getType());
            // The caller's authority is passed to the value fetch, so the loaded values depend on
            // the user.
            List<Object> dimensionData = loadEnum ? getDimensionData(preLoadType, dimensionId, userAuthority, dataLengthLimit) : null;
            fieldDataBean.setFieldData(new TableFieldData(fieldInfo, dimensionData));
            return fieldDataBean;
        }
        return null;
    }

    /**
     * Fetches the first page of values in one request, 10000 rows for LIMIT and 100000 for ALL;
     * any other load type fetches nothing and returns null. A provider returning no data also
     * yields null. Non-null data is then filtered by the text length of each value. Example: with
     * limit 20, a 3-character value stays and a 25-character value is dropped; a null limit keeps
     * all values.
     */
    private List<Object> getDimensionData(FieldPreLoadType preLoadType, String dimensionId, UserAuthority userAuthority, @Nullable Integer dataLengthLimit) throws Exception {
        List<Object> data = null;
        PageInfo pageInfo = new PageInfo();
        pageInfo.setPageIndex(1);
        switch (preLoadType) {
            case LIMIT:
                pageInfo.setRowCount(10000);
                pageInfo.setPageSize(10000);
                data = dcProvider.getDimensionData(dimensionId, pageInfo, userAuthority)
                        .map(DimensionDataInfo::getData)
                        .orElse(null);
                break;
            case ALL:
                pageInfo.setRowCount(100000);
                pageInfo.setPageSize(100000);
                data = dcProvider.getDimensionData(dimensionId, pageInfo, userAuthority)
                        .map(DimensionDataInfo::getData)
                        .orElse(null);
                break;
            default:
                break;
        }
        if (data != null && dataLengthLimit != null) {
            data = data.stream().filter(o -> String.valueOf(o).length() <= dataLengthLimit)
                    .collect(Collectors.toList());
        }
        return data;
    }

    @Override
    public List<RejectFieldDTO> filterRejectField(Intention intention, String modelId, UserAuthority userAuthority) throws Exception {
        Optional<SubjectSchemaBean> schemaOptional = getCachedSubjectSchemaBean();
        if (schemaOptional.isPresent()) {
            SubjectSchemaBean subjectSchemaBean = schemaOptional.get();
            SubjectModelSchemaBean modelSchemaBean = subjectSchemaBean.getModels().stream().filter(m -> m.getModelId().equals(modelId)).findFirst().orElseThrow(IllegalArgumentException::new);
            TableSchemaBean tableSchemaBean = modelSchemaBean.getTables().get(0);
            // Collectors.toMap throws IllegalStateException if two fields in the table share a
            // display name.
            Map<String, TableFieldDataBean> fieldNameMap = tableSchemaBean.getFields().stream().collect(Collectors.toMap(f -> f.getFieldData().getField().getName(), f -> f));
            List<String> fieldNames = IntentionUtils.getFieldNames(intention);
            List<TableFieldDataBean> intentionFields = fieldNames.stream().map(f -> fieldNameMap.getOrDefault(f, null)).filter(Objects::nonNull).collect(Collectors.toList());
            List<TableFieldDataBean> authorizedFields = filterFieldsByAuth(intentionFields, userAuthority);
            // Removing the authorized fields leaves exactly the rejected ones; the model id is
            // also used as the table id in the result because the model's table carries the model
            // id.
            intentionFields.removeIf(authorizedFields::contains);
            return intentionFields.stream()
                    .map(f -> new RejectFieldDTO("QA_DATA_CENTER_SUBJECT_ID", modelId, modelId, f.getFieldData().getField().getId(), f.getFieldData().getField().getName()))
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    @Override
    public boolean hasDCAuthority(UserAuthority userAuthority) {
        Optional<SubjectSchemaBean> schemaOptional = getCachedSubjectSchemaBean();
        if (schemaOptional.isPresent()) {
            SubjectSchemaBean subjectSchemaBean = schemaOptional.get();
            return subjectSchemaBean.getModels().stream()
                    .flatMap(model -> model.getTables().stream())
                    .flatMap(table -> table.getFields().stream())
                    .anyMatch(f -> {
                        PointNode pointNode;
                        if (f.getFieldType() == FieldType.Metric) {
                            pointNode = PointNode.index(f.getFieldData().getField().getId());
                        } else {
                            pointNode = PointNode.dimension(f.getFieldData().getField().getId());
                        }
                        return userAuthority.isAvailablePoint(pointNode);
                    });
        }
        return false;
    }

    /**
     * Reads the schema through the session cache, whose loader falls back to persistence. A schema
     * whose model names repeat is logged and reported as absent, so constructSubjectSchema then
     * rebuilds every model with new ids and names and the other methods treat the schema as not
     * preloaded.
     */
    private Optional<SubjectSchemaBean> getCachedSubjectSchemaBean() {
        SubjectSchemaBean schemaBean = subjectSchemaCache.getSessionCache("QA_DATA_CENTER_SUBJECT_ID", e ->  subjectSchemaPersistence.get("QA_DATA_CENTER_SUBJECT_ID").orElse(null));
        if (schemaBean != null) {
            List<String> modelNames = schemaBean.getModels().stream().map(SubjectModelSchemaBean::getModelName).collect(Collectors.toList());
            int distinctCount = new HashSet<>(modelNames).size();
            if (distinctCount < modelNames.size()) {
                FineLoggerFactory.getLogger().error(String.format("Duplicate model names: [%s], regenerate dc schema.", String.join(", ", modelNames)));
                return Optional.empty();
            }
        }
        return schemaBean == null ? Optional.empty() : Optional.of(schemaBean);
    }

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

    /**
     * Appends one header line for the model and one tab-indented line per field of its first
     * table, each with id, name and transfer name.
     */
    private void formatSchemaInfo(SubjectModelSchemaBean model, StringBuilder sb) {
        sb.append("model id :").append(model.getModelId())
                .append(", model name:").append(model.getModelName()).append("\n");
        TableSchemaBean tableSchemaBean = model.getTables().get(0);
        for (TableFieldDataBean field : tableSchemaBean.getFields()) {
            String fieldId = field.getFieldData().getField().getId();
            String fieldName = field.getFieldData().getField().getName();
            String transferName = field.getFieldData().getField().getTransferName();
            sb.append("\t field id :").append(fieldId)
                    .append(", field name :").append(fieldName)
                    .append(", transfer name: ").append(transferName).append("\n");
        }
    }


    /**
     * Writes log lines only and changes neither schema. Models are matched by id to report
     * additions and deletions, then each target field is checked against the model that held it
     * before. Example: field F in model A before and model B after logs F changed from A to B; a
     * field that did not exist before logs null as its former model.
     */
    private void compareSubjectSchema(SubjectSchemaBean originSubjectSchema, SubjectSchemaBean targetSubjectSchema) {
        if (originSubjectSchema == null || targetSubjectSchema == null) {
            return;
        }
        FineLoggerFactory.getLogger().info("Start compare DC subject schema");
        List<SubjectModelSchemaBean> originModels = originSubjectSchema.getModels();
        List<SubjectModelSchemaBean> targetModels = targetSubjectSchema.getModels();
        targetModels.stream().filter(m -> originModels.stream().noneMatch(o -> StringUtils.equals(m.getModelId(), o.getModelId()))).forEach(m -> {
            StringBuilder sb = new StringBuilder();
            formatSchemaInfo(m, sb);
            FineLoggerFactory.getLogger().info("new model added: " + sb);
        });

        originModels.stream().filter(m -> targetModels.stream().noneMatch(t -> StringUtils.equals(m.getModelId(), t.getModelId()))).forEach(m -> {
            StringBuilder sb = new StringBuilder();
            formatSchemaInfo(m, sb);
            FineLoggerFactory.getLogger().info("model deleted: " + sb);
        });

        Map<String, String> originFieldModelMap = new HashMap<>();
        // Only first tables are read, and a field id appearing in several models keeps the last
        // model seen.
        for (SubjectModelSchemaBean model : originSubjectSchema.getModels()) {
            String modelId = model.getModelId();
            model.getTables().get(0).getFields().forEach(f -> {
                originFieldModelMap.put(f.getFieldData().getField().getId(), modelId);
            });
        }

        for (SubjectModelSchemaBean model : targetSubjectSchema.getModels()) {
            String modelId = model.getModelId();
            model.getTables().get(0).getFields().forEach(f -> {
                String originModelId = originFieldModelMap.get(f.getFieldData().getField().getId());
                if (!StringUtils.equals(modelId, originModelId)) {
                    FineLoggerFactory.getLogger().info("field {} changed model from {} to {}", f.getFieldData().getField().getId(), originModelId, modelId);
                }
            });
        }
        FineLoggerFactory.getLogger().info("Finish compare DC subject schema");
    }


    /**
     * Linear search for the smallest free counter. Example: with names prefix0 and prefix2 in use
     * the result is prefix1; an empty collection gives prefix0.
     */
    private String generateNewModelName(Collection<String> usedModelNameSet) {
        int i = 0;
        while (usedModelNameSet.contains(MODEL_NAME_PREFIX + i)) {
            i++;
        }
        return MODEL_NAME_PREFIX + i;
    }
}
