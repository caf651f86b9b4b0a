/*
 * Manages analysis plan configs (save, fetch, list, delete, copy, preview, switching the main
 * metric) and resolves which fields and folders relate to a metric for a given user. Most reads
 * check the preloaded subject schema cached under the key "QA_DATA_CENTER_SUBJECT_ID" and fail
 * with AIPreloadDCNotExistException when it is absent. Field details and descriptions come from
 * CellManager's index, dimension and business-model cells, checked against the caller's
 * UserAuthority. The folder tree for a metric is built top-down: getFirstRelatedFolderBean prunes
 * first-level folders through resetPreloadedFolder and isRelatedPreloadedFolders. Those in turn
 * call getRelatedFolderBean and getRelatedFields once for each folder they have not yet evaluated.
 */
package com.solberix.plugin.conversation.dc.impl;

import com.solberix.burger.api.request.configuration.pack.FieldRelatedFilterBean;
import com.solberix.burger.api.request.configuration.pack.FieldRelatedRequestBean;
import com.solberix.burger.api.response.configuration.folder.SimpleFolderBean;
import com.solberix.burger.api.response.configuration.model.dimension.DimensionCollectionResponseBean;
import com.solberix.burger.api.response.configuration.model.dimension.SimpleDimensionResponseBean;
import com.solberix.burger.api.response.configuration.model.index.IndexCollectionResponseBean;
import com.solberix.burger.api.response.configuration.model.index.SimpleIndexResponseBean;
import com.solberix.common.api.cell.CellManager;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.cell.user.authority.structure.PointNode;
import com.solberix.common.api.service.conf.FinePackageService;
import com.solberix.common.api.vo.model.business.BusinessModelItemIdsVO;
import com.solberix.common.exception.FineEngineException;
import com.solberix.data.fusion.api.vo.dimension.FineDimensionDetailVO;
import com.solberix.data.fusion.api.vo.index.FineIndexDetailVO;
import com.solberix.plugin.conversation.bean.config.analysis.AnalysisPlanChartConfigBean;
import com.solberix.plugin.conversation.bean.config.analysis.AnalysisPlanConfigBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableFieldDataBean;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.conversation.bean.subject.construct.SubjectConstructor;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.Conditional;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.context.DCCondition;
import com.solberix.plugin.conversation.dc.DCAnalysisPlanConfigService;
import com.solberix.plugin.conversation.dc.DCPackageService;
import com.solberix.plugin.conversation.dc.DCPreloadService;
import com.solberix.plugin.conversation.dc.utils.DCFolderUtils;
import com.solberix.plugin.conversation.dto.ConversationParamDTO;
import com.solberix.plugin.conversation.dto.PreloadDCNodeDTO;
import com.solberix.plugin.conversation.dto.common.ConclusionDTO;
import com.solberix.plugin.conversation.dto.common.FieldDescriptionDTO;
import com.solberix.plugin.conversation.dto.config.AnalysisPlanChartConfigDTO;
import com.solberix.plugin.conversation.dto.config.AnalysisPlanConfigDTO;
import com.solberix.plugin.conversation.dto.config.AnalysisPlanConfigPreviewDTO;
import com.solberix.plugin.conversation.exception.ColumnNotFoundException;
import com.solberix.plugin.conversation.exception.analysis.AnalysisPlanConfigAbsentException;
import com.solberix.plugin.conversation.exception.session.dc.AIPreloadDCNotExistException;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.model.sentence.QueryToken;
import com.solberix.plugin.conversation.persist.ConversationPersistenceManager;
import com.solberix.plugin.conversation.persist.SchemaPersistence;
import com.solberix.plugin.conversation.repository.AnalysisPlanConfigRepo;
import com.solberix.plugin.conversation.service.ConversationConfigService;
import com.solberix.plugin.conversation.service.ConversationSubjectService;
import com.solberix.plugin.conversation.type.WordType;
import com.solberix.provider.api.dc.DcIndexDimensionProvider;
import com.solberix.provider.api.dc.DcIndexDimensionProviderFactory;
import com.solberix.provider.api.dc.structure.IndexDimensionInfo;
import com.solberix.service.StableManager;
import com.solberix.utils.CollectionUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.ListUtils;
import org.jetbrains.annotations.NotNull;

@AutoBind
@Conditional(DCCondition.class)
public class FineDCAnalysisPlanConfigService implements DCAnalysisPlanConfigService {
    /**
     * Group 1 takes a run of non-digits and group 2 the trailing digit run. Because getCopyName
     * uses matches(), the whole title must fit, so the title must not contain a digit before its
     * final digit run; "Plan7" fits but "Q1 Plan7" does not.
     */
    public static final String COPY_NAME_REGEX = "(\\D*)(\\d+)$";
    /**
     * These collaborators are looked up from ConversationContext when the instance is built, so
     * each of those beans must already be registered by then.
     */
    private final AnalysisPlanConfigRepo analysisPlanConfigRepo = ConversationContext.getBean(AnalysisPlanConfigRepo.class);
    private final ConversationSubjectService conversationSubjectService = ConversationContext.getBean(ConversationSubjectService.class);
    private final DcIndexDimensionProvider dcProvider = DcIndexDimensionProviderFactory.getProvider();
    private final SubjectConstructor subjectConstructor = ConversationContext.getBean(SubjectConstructor.class);
    private final ConversationConfigService conversationConfigService = ConversationContext.getBean(ConversationConfigService.class);
    private final DCPreloadService dcPreloadService = ConversationContext.getBean(DCPreloadService.class);
    private final DCPackageService dcPackageService=ConversationContext.getBean(DCPackageService.class);
    /**
     * Schema lookups in this class read this cache under the key "QA_DATA_CENTER_SUBJECT_ID". An
     * empty result is reported as AIPreloadDCNotExistException, not as an empty answer.
     */
    private final SchemaPersistence preloadSubjectSchemaCache = (SchemaPersistence) ConversationPersistenceManager.SCHEMA.getPersistence();
    /**
     * Token types that count as dimension references when building previews. The set is filled
     * once in the static block and only read afterwards.
     */
    private static final Set<WordType> DIMENSION_WORD_TYPES = new HashSet<>();

    static {
        DIMENSION_WORD_TYPES.add(WordType.DIMENSION);
        DIMENSION_WORD_TYPES.add(WordType.DATE_DIMENSION);
        DIMENSION_WORD_TYPES.add(WordType.TIMEUNIT);
        DIMENSION_WORD_TYPES.add(WordType.DATE_RANGE);
        DIMENSION_WORD_TYPES.add(WordType.DIMENSION_ENUM);
    }

    /**
     * Converts the DTO to its bean form and hands it to the repository as a one-element batch.
     * Whether this inserts or replaces a record is decided by the repository.
     */
    @Override
    public void saveAnalysisPlanConfig(AnalysisPlanConfigDTO analysisPlanConfigDTO) {
        AnalysisPlanConfigBean bean = analysisPlanConfigDTO.toBean();
        analysisPlanConfigRepo.save(Collections.singletonList(bean));
    }

    @Override
    public AnalysisPlanConfigDTO getAnalysisPlanConfig(String configId, UserAuthority userAuthority) {
        // A blank id gets the same absent-config exception as an unknown id, so callers see one
        // error for both cases.
        if (StringUtils.isBlank(configId)) {
            throw new AnalysisPlanConfigAbsentException(configId);
        }
        Optional<AnalysisPlanConfigBean> analysisPlanConfigBeanOptional = analysisPlanConfigRepo.findById(configId);
        if (!analysisPlanConfigBeanOptional.isPresent()) {
            throw new AnalysisPlanConfigAbsentException(configId);
        }
        AnalysisPlanConfigBean analysisPlanConfigBean = analysisPlanConfigBeanOptional.get();
        // The preload schema is checked before any engine call, so a missing preload fails fast
        // even when the config exists.
        Optional<SubjectSchemaBean> subjectSchemaBeanOptional = preloadSubjectSchemaCache.get("QA_DATA_CENTER_SUBJECT_ID");
        if (!subjectSchemaBeanOptional.isPresent()) {
            throw new AIPreloadDCNotExistException();
        }
        SubjectSchemaBean subjectSchemaBean = subjectSchemaBeanOptional.get();
        String indexId = analysisPlanConfigBean.getField().getId();
        // The config's main field id is treated as an index id. It must appear in the preload
        // schema because the table id below comes only from there.
        Optional<TableFieldDataBean> fieldDataBeanByFieldId = subjectSchemaBean.findFieldDataBeanByFieldId(indexId);
        if (!fieldDataBeanByFieldId.isPresent()) {
            throw new ColumnNotFoundException(analysisPlanConfigBean.getField().getName());
        }
        String tableId = fieldDataBeanByFieldId.get().getTableId();
        Map<String, Object> fieldProperties = new HashMap<>();
        Optional<FineIndexDetailVO> indexInDetail;
        try {
            // An engine failure is rethrown unchecked. A missing index detail is not an error: the
            // description is then simply left out.
            indexInDetail = CellManager.getCell().indexCell().getIndexWithExtraProperty(indexId, userAuthority);
        } catch (FineEngineException e) {
            throw new RuntimeException(e);
        }
        if (indexInDetail.isPresent()) {
            FineIndexDetailVO fineIndexDetailVO = indexInDetail.get();
            String description = fineIndexDetailVO.getDescription();
            // The description is stored even when it is null, because the key is put whenever the
            // detail exists.
            fieldProperties.put("description", description);
        }
        fieldProperties.put("tableId", tableId);
        // Replaces any extraInfo the stored field had with a new map holding only "description"
        // (when found) and "tableId".
        analysisPlanConfigBean.getField().setExtraInfo(fieldProperties);
        return AnalysisPlanConfigDTO.fromBean(analysisPlanConfigBean);
    }

    @Override
    public List<AnalysisPlanConfigDTO> getAllAnalysisPlanConfig() {
        // Returns every stored config converted to DTOs, with no authority filtering; an empty
        // repository gives an empty list.
        List<AnalysisPlanConfigBean> planConfigBeans = analysisPlanConfigRepo.findAll();
        return planConfigBeans.stream().map(AnalysisPlanConfigDTO::fromBean).collect(Collectors.toList());
    }

    @Override
    public void deleteAnalysisPlanConfig(String id) {
        analysisPlanConfigRepo.delete(id);
    }

    @Override
    public AnalysisPlanConfigDTO copyAnalysisPlanConfig(String id) {
        Optional<AnalysisPlanConfigBean> analysisPlanConfigBeanOptional = analysisPlanConfigRepo.findById(id);
        if (analysisPlanConfigBeanOptional.isPresent()) {
            AnalysisPlanConfigBean analysisPlanConfigBean = analysisPlanConfigBeanOptional.get();
            // The loaded bean gets a fresh random UUID, so saving it below writes under a new id
            // rather than the source config's id.
            analysisPlanConfigBean.setConfigId(UUID.randomUUID().toString());
            // Bumps the number in the title, for example "Sales plan 2" becomes "Sales plan 3".
            analysisPlanConfigBean.setTitle(getCopyName(analysisPlanConfigBean.getTitle()));
            // Triggers are cleared so the copy does not share the source config's triggers.
            analysisPlanConfigBean.setTriggers(Collections.emptyList());
            analysisPlanConfigRepo.save(Collections.singletonList(analysisPlanConfigBean));
            return AnalysisPlanConfigDTO.fromBean(analysisPlanConfigBean);
        } else {
            // An unknown id fails with a plain RuntimeException, unlike getAnalysisPlanConfig,
            // which throws AnalysisPlanConfigAbsentException.
            throw new RuntimeException("analysis config not found");
        }
    }

    /**
     * Builds the title for a copy by incrementing its last run of digits, or by appending "1" when
     * there are none. The title must be non-null. A digit run too large for an int makes
     * Integer.parseInt throw NumberFormatException.
     */
    private static String getCopyName(String originalName) {
        // Fast path for titles of the form non-digits plus trailing digits. "Plan007" splits into
        // "Plan" and "007", which parse to 7, so the result is "Plan8" and leading zeros are
        // dropped.
        if (originalName.matches(COPY_NAME_REGEX)) {
            String prefix = originalName.replaceAll(COPY_NAME_REGEX, "$1");
            String numberStr = originalName.replaceAll(COPY_NAME_REGEX, "$2");
            int number = Integer.parseInt(numberStr);
            number++;
            return prefix + number;
        } else {
            // Handles titles with a digit before the final run or with non-digits after the last
            // digit. The scan goes from the end to find the last digit.
            int lastDigitIndex = -1;
            for (int i = originalName.length() - 1; i >= 0; i--) {
                if (Character.isDigit(originalName.charAt(i))) {
                    lastDigitIndex = i;
                    break;
                }
            }

            if (lastDigitIndex != -1) {
                int firstDigitIndex = lastDigitIndex;
                // Walks left from the last digit to the start of its run. The firstDigitIndex > 0
                // guard stops at the string start when the title begins with digits.
                while (firstDigitIndex > 0 && Character.isDigit(originalName.charAt(firstDigitIndex - 1))) {
                    firstDigitIndex--;
                }
                String prefix = originalName.substring(0, firstDigitIndex);
                String numberStr = originalName.substring(firstDigitIndex, lastDigitIndex + 1);
                int number = Integer.parseInt(numberStr);
                number++;
                // Keeps the text after the run. "Q1 Plan 2 copy" has the run "2" at index 8, so it
                // yields "Q1 Plan " + 3 + " copy" = "Q1 Plan 3 copy".
                return prefix + number + originalName.substring(lastDigitIndex + 1);
            } else {
                // With no digits at all, "Report" becomes "Report1".
                return originalName + "1";
            }
        }
    }


    /**
     * Builds one preview per stored config, listing its main field and every metric and dimension
     * referenced by its charts and its conclusion. Names are resolved against the user's plain
     * subject schema. An empty repository returns early, so no schema is loaded.
     */
    @Override
    public List<AnalysisPlanConfigPreviewDTO> getAllAnalysisPlanConfigPreview(UserAuthority userAuthority) {
        List<AnalysisPlanConfigBean> planConfigBeans = analysisPlanConfigRepo.findAll();
        if (CollectionUtils.isEmpty(planConfigBeans)) {
            return Collections.emptyList();
        }
        // The schema is loaded once with the user's authority and shared by every config. Token
        // names the user's schema cannot resolve are dropped from the preview lists.
        SubjectSchemaBean subjectSchemaBean = conversationSubjectService.loadPlainSubjectSchemaBean("QA_DATA_CENTER_SUBJECT_ID", userAuthority);
        List<AnalysisPlanConfigPreviewDTO> previewDTOList = new ArrayList<>();
        for (AnalysisPlanConfigBean planConfigBean : planConfigBeans) {
            AnalysisPlanConfigPreviewDTO analysisPlanConfigPreviewDTO = new AnalysisPlanConfigPreviewDTO();
            analysisPlanConfigPreviewDTO.setTitle(planConfigBean.getTitle());
            analysisPlanConfigPreviewDTO.setConfigId(planConfigBean.getConfigId());
            analysisPlanConfigPreviewDTO.setTriggers(planConfigBean.getTriggers());
            List<TableFieldInfo> referencedMetricList = new ArrayList<>();
            List<TableFieldInfo> referencedDimensionList = new ArrayList<>();
            List<AnalysisPlanChartConfigBean> chartConfigs = planConfigBean.getChartConfigs();
            analysisPlanConfigPreviewDTO.setMainField(planConfigBean.getField());
            TableFieldInfo field = planConfigBean.getField();
            // The main field is added first, so after de-duplication the config's own field object
            // is kept for that id.
            referencedMetricList.add(field);
            // Each chart adds the references from both its description sentence and its query
            // sentence.
            for (AnalysisPlanChartConfigBean chartConfigBean : chartConfigs) {
                QuerySentence chartDescription = chartConfigBean.getChartDescription();
                List<TableFieldInfo> metricList = getMetricTableFieldInfos(chartDescription, subjectSchemaBean);
                List<TableFieldInfo> dimensionList = getDimensionTableFieldInfos(chartDescription, subjectSchemaBean);
                referencedMetricList.addAll(metricList);
                referencedMetricList.addAll(getMetricTableFieldInfos(chartConfigBean.getQuery(), subjectSchemaBean));
                referencedDimensionList.addAll(dimensionList);
                referencedDimensionList.addAll(getDimensionTableFieldInfos(chartConfigBean.getQuery(), subjectSchemaBean));
            }
            // The conclusion content is scanned like a chart sentence.
            QuerySentence conclusionContent = planConfigBean.getConclusionContent();
            List<TableFieldInfo> metricList = getMetricTableFieldInfos(conclusionContent, subjectSchemaBean);
            referencedMetricList.addAll(metricList);
            List<TableFieldInfo> dimensionList = getDimensionTableFieldInfos(conclusionContent, subjectSchemaBean);
            referencedDimensionList.addAll(dimensionList);
            // De-duplicates by field id, keeping the first occurrence. Collectors.toMap builds a
            // HashMap by default, so the resulting list order does not follow the order of first
            // reference.
            List<TableFieldInfo> distictedMetricList = new ArrayList<>(referencedMetricList.stream()
                    .collect(Collectors.toMap(TableFieldInfo::getId, metric -> metric, (existing, replacement) -> existing)).values());
            List<TableFieldInfo> distictedDimesionList = new ArrayList<>(referencedDimensionList.stream()
                    .collect(Collectors.toMap(TableFieldInfo::getId, metric -> metric, (existing, replacement) -> existing)).values());
            analysisPlanConfigPreviewDTO.setReferencedMetricList(distictedMetricList);
            analysisPlanConfigPreviewDTO.setReferencedDimensionList(distictedDimesionList);
            previewDTOList.add(analysisPlanConfigPreviewDTO);
        }
        return previewDTOList;
    }

    /**
     * Maps each METRIC token to a schema field by the token's text, using the first field with
     * that name. Tokens with no match are skipped silently. The sentence must be non-null.
     */
    @NotNull
    private static List<TableFieldInfo> getMetricTableFieldInfos(QuerySentence chartDescription, SubjectSchemaBean subjectSchemaBean) {
        return chartDescription.getTokens().stream()
                .filter(token -> token.getType() == WordType.METRIC).map(token -> {
                    String field = token.getText();
                    return subjectSchemaBean.findFirstFieldDataBeanByFieldName(field);
                }).filter(Optional::isPresent).map(Optional::get).map(bean -> bean.getFieldData().getField())
                .collect(Collectors.toList());
    }

    /**
     * Like the metric lookup, but it accepts any type in DIMENSION_WORD_TYPES.
     */
    @NotNull
    private static List<TableFieldInfo> getDimensionTableFieldInfos(QuerySentence chartDescription, SubjectSchemaBean subjectSchemaBean) {
        return chartDescription.getTokens().stream().filter(token -> DIMENSION_WORD_TYPES.contains(token.getType())).map(token -> {
                    String field = token.getText();
                    // Some dimension-type tokens carry no text. For those, the token's table field
                    // name is used for the lookup instead.
                    if (StringUtils.isEmpty(field)) {
                        field = token.getTableField();
                    }
                    return subjectSchemaBean.findFirstFieldDataBeanByFieldName(field);
                }).filter(Optional::isPresent).map(Optional::get).map(bean -> bean.getFieldData().getField())
                .collect(Collectors.toList());
    }

    /**
     * Returns the dimensions and then the indexes the business model relates to fieldId, keeping
     * only those the user has an available point for. Each result carries its engine description
     * in extraInfo when the engine has one.
     */
    @Override
    public List<TableFieldInfo> getRelatedFields(String fieldId, UserAuthority userAuthority) {
        try {
            // An absent result from the business-model cell yields an empty list, not an error.
            Optional<BusinessModelItemIdsVO> relateIndexAndDimensionById = CellManager.getCell().businessModelCell().getRelateIndexAndDimensionById(fieldId, 65, userAuthority);
            if (relateIndexAndDimensionById.isPresent()) {
                BusinessModelItemIdsVO businessModelItemIdsVO = relateIndexAndDimensionById.get();
                IndexDimensionInfo indexDimensionInfo = new IndexDimensionInfo();
                indexDimensionInfo.setDimension(businessModelItemIdsVO.getDimensionIds());
                indexDimensionInfo.setIndex(businessModelItemIdsVO.getIndexIds());
                // A dimension id is kept only when getAvailablePoints returns at least one point
                // for its single PointNode. A null id list is treated as empty.
                List<TableFieldInfo> dimensions = ListUtils.emptyIfNull(indexDimensionInfo.getDimension()).stream().filter(dimensionId -> userAuthority.getAvailablePoints(Collections.singletonList(PointNode.dimension(dimensionId))).stream().findFirst().isPresent()).map(dimensionId -> {
                    // When the subject constructor cannot build the field, a placeholder from
                    // TableFieldInfo.getExceptionalField is used, so the id still appears in the
                    // result.
                    TableFieldInfo fieldInfo = subjectConstructor.constructFieldInfoFromDimensionId(dimensionId).orElse(TableFieldInfo.getExceptionalField(dimensionId));
                    Optional<FineDimensionDetailVO> dimensionInDetail;
                    try {
                         dimensionInDetail = CellManager.getCell().dimensionCell().getDimensionWithExtraProperty(dimensionId, userAuthority);
                    } catch (FineEngineException e1) {
                        throw new RuntimeException(e1);
                    }
                    if (!dimensionInDetail.isPresent()) {
                        return fieldInfo;
                    }
                    FineDimensionDetailVO fineDimensionDetailVO = dimensionInDetail.get();
                    String description = fineDimensionDetailVO.getDescription();
                    Map<String, Object> fieldProperties = new HashMap<>();
                    fieldProperties.put("description", description);
                    // This replaces the field's extraInfo with a map holding only the description.
                    // A field with no engine detail keeps whatever extraInfo the constructor gave
                    // it.
                    fieldInfo.setExtraInfo(fieldProperties);
                    return fieldInfo;
                }).collect(Collectors.toList());
                // Besides the authority check, the queried field itself is excluded, so a metric
                // is never reported as related to itself.
                List<TableFieldInfo> indexes = ListUtils.emptyIfNull(indexDimensionInfo.getIndex()).stream().filter(indexId -> userAuthority.getAvailablePoints(Collections.singletonList(PointNode.index(indexId))).stream().findFirst().isPresent()).filter(indexId -> !StringUtils.equals(indexId, fieldId)).map(indexId -> {
                    TableFieldInfo fieldInfo = subjectConstructor.constructFieldInfoFromIndexId(indexId).orElse(TableFieldInfo.getExceptionalField(indexId));
                    Optional<FineIndexDetailVO> indexInDetail;
                    try {
                        indexInDetail = CellManager.getCell().indexCell().getIndexWithExtraProperty(indexId, userAuthority);
                    } catch (FineEngineException e1) {
                        throw new RuntimeException(e1);
                    }
                    if (!indexInDetail.isPresent()) {
                        return fieldInfo;
                    }
                    FineIndexDetailVO fineIndexDetailVO = indexInDetail.get();
                    String description = fineIndexDetailVO.getDescription();
                    Map<String, Object> fieldProperties = new HashMap<>();
                    fieldProperties.put("description", description);
                    fieldInfo.setExtraInfo(fieldProperties);
                    return fieldInfo;
                }).collect(Collectors.toList());
                // Dimensions come before indexes in the returned list.
                return Stream.concat(dimensions.stream(), indexes.stream()).collect(Collectors.toList());
            }
            return Collections.emptyList();
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("getRelatedFields error",e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Filters the subject's conversation parameters down to those the user may use with this main
     * field.
     */
    @Override
    public List<ConversationParamDTO> getAuthorizedParams(UserAuthority userAuthority, String mainFieldId) {
        // The related set comes from getRelatedFields, so it excludes mainFieldId itself and any
        // field the user lacks authority for.
        Set<String> relatedIdSet = getRelatedFields(mainFieldId, userAuthority).stream().map(TableFieldInfo::getId).collect(Collectors.toSet());
        List<ConversationParamDTO> params = conversationConfigService.getParams("QA_DATA_CENTER_SUBJECT_ID");
        // The second filter then keeps only parameters with at least one field related to the main
        // field.
        return params.stream().filter(param -> {
                    // A parameter with no fields is dropped. Otherwise every field must be
                    // available to the user as a dimension point, which is checked by comparing
                    // the returned set's size to the request size.
                    if (CollectionUtils.isEmpty(param.getFields())) {
                        return false;
                    }
                    List<PointNode> pointNodes = param.getFields().stream().map(fieldDTO -> PointNode.dimension(fieldDTO.getFieldId())).collect(Collectors.toList());
                    Set<PointNode> availablePoints = userAuthority.getAvailablePoints(pointNodes);
                    return availablePoints.size() == pointNodes.size();
                }).filter(conversationParamDTO -> conversationParamDTO.getFields().stream().anyMatch(fieldDTO -> relatedIdSet.contains(fieldDTO.getFieldId())))
                .collect(Collectors.toList());
    }

    /**
     * Returns the first-level folders, pruned recursively so that only folders containing
     * (directly or below) a preloaded field related to metricId remain. The folder's own indexes
     * and dimensions get their model ids reset against the preload schema.
     */
    @Override
    public SimpleFolderBean getFirstRelatedFolderBean(String metricId, UserAuthority userAuthority) {
        FinePackageService finePackageService = (FinePackageService) StableManager.getContext().getBean(FinePackageService.class);
        int resourceType = 65;
        FieldRelatedFilterBean fieldRelatedFilterBean = new FieldRelatedFilterBean();
        fieldRelatedFilterBean.setResourceId(metricId);
        fieldRelatedFilterBean.setResourceType(resourceType);
        fieldRelatedFilterBean.setUsable(true);
        fieldRelatedFilterBean.setRelated(true);
        // The preload schema is required up front because the model id resets at the end depend on
        // it.
        Optional<SubjectSchemaBean> subjectSchemaBeanOptional = preloadSubjectSchemaCache.get("QA_DATA_CENTER_SUBJECT_ID");
        if (!subjectSchemaBeanOptional.isPresent()) {
            throw new AIPreloadDCNotExistException();
        }
        SubjectSchemaBean subjectSchemaBean = subjectSchemaBeanOptional.get();
        // The ids of the preload nodes visible to this user, which the recursive pruning tests
        // fields against.
        List<PreloadDCNodeDTO> preloadNodes = dcPreloadService.getPreloadNodes(userAuthority);
        Set<String> preloadNodeIdSet = preloadNodes.stream().map(PreloadDCNodeDTO::getId).collect(Collectors.toSet());
        try {
            assert finePackageService != null;
            SimpleFolderBean firstLevelFoldersRelated = dcPackageService.getFilterFirstLevelFolders(userAuthority);
            List<TableFieldInfo> relatedFields = getRelatedFields(metricId, userAuthority);
            Set<String> relatedFieldIds = relatedFields.stream().map(TableFieldInfo::getId).collect(Collectors.toSet());
            // The metric itself is added, because getRelatedFields leaves it out but a folder
            // holding the metric should still count.
            relatedFieldIds.add(metricId);
            Map<String, Boolean> hasPreloadedMarkMap = new HashMap<>();
            // The mark map is shared by the whole walk, so a folder already found relevant is not
            // fetched again.
            resetPreloadedFolder(firstLevelFoldersRelated, metricId, userAuthority, preloadNodeIdSet, hasPreloadedMarkMap, relatedFieldIds);
            // Only the top-level indexes and dimensions are reset here, and they are not filtered
            // by relatedness, unlike in getRelatedFolderBean.
            IndexCollectionResponseBean indexes = firstLevelFoldersRelated.getIndexes();
            if (indexes != null) {
                indexes.getAvailableIndexes().forEach(DCFolderUtils.consumeIndexResetModelId(subjectSchemaBean));
            }
            DimensionCollectionResponseBean dimensions = firstLevelFoldersRelated.getDimensions();
            if (dimensions != null) {
                dimensions.getAvailableDimensions().forEach(DCFolderUtils.consumeDimensionResetModelId(subjectSchemaBean));
            }
            return firstLevelFoldersRelated;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("get related folder bean error",e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Replaces lastFolder's child list with only the children isRelatedPreloadedFolders accepts,
     * and recurses only into those kept children. Dropped subtrees are never visited.
     */
    private void resetPreloadedFolder(SimpleFolderBean lastFolder, String metricId, UserAuthority userAuthority, Set<String> preloadNodeIdSet, Map<String, Boolean> hasPreloadedMarkMap, Set<String> relatedFieldIds) {
        List<SimpleFolderBean> filteredFolders = new ArrayList<>();
        for (SimpleFolderBean folder : lastFolder.getFolders()) {
            if (isRelatedPreloadedFolders(folder, preloadNodeIdSet, metricId, userAuthority, hasPreloadedMarkMap, relatedFieldIds)) {
                filteredFolders.add(folder);
                resetPreloadedFolder(folder, metricId, userAuthority, preloadNodeIdSet, hasPreloadedMarkMap, relatedFieldIds);
            }
        }
        lastFolder.setFolders(filteredFolders);
    }

    /**
     * With a folder id, this fetches that folder's contents filtered to the metric and keeps only
     * related or constant indexes and dimensions. A null folder id delegates to the first-level
     * variant instead.
     */
    @Override
    public SimpleFolderBean getRelatedFolderBean(String metricId, UserAuthority userAuthority, String folderId) {
        if (folderId == null) {
            return getFirstRelatedFolderBean(metricId, userAuthority);
        }
        FinePackageService finePackageService = (FinePackageService) StableManager.getContext().getBean(FinePackageService.class);
        // Builds the same related-and-usable filter for metricId that the first-level variant
        // builds, addressed to folderId.
        FieldRelatedRequestBean fieldRelatedRequestBean = getFieldRelatedRequestBean(metricId, folderId);
        Optional<SubjectSchemaBean> subjectSchemaBeanOptional = preloadSubjectSchemaCache.get("QA_DATA_CENTER_SUBJECT_ID");
        if (!subjectSchemaBeanOptional.isPresent()) {
            throw new AIPreloadDCNotExistException();
        }
        SubjectSchemaBean subjectSchemaBean = subjectSchemaBeanOptional.get();
        try {
            assert finePackageService != null;
            // Every call re-queries the package service and getRelatedFields, so each folder
            // evaluated during pruning costs two service round trips.
            SimpleFolderBean relatedFolderInfo = finePackageService.getRelatedFolderInfo(fieldRelatedRequestBean, userAuthority);
            List<TableFieldInfo> relatedFields = getRelatedFields(metricId, userAuthority);
            Set<String> relatedFieldIds = relatedFields.stream().map(TableFieldInfo::getId).collect(Collectors.toSet());
            relatedFieldIds.add(metricId);
            IndexCollectionResponseBean indexes = relatedFolderInfo.getIndexes();
            if (indexes != null) {
                // Constant entries are kept even when they are unrelated. peek resets model ids
                // only on survivors, and it runs because collect consumes the whole stream.
                List<SimpleIndexResponseBean> indexResponseBeanList = indexes.getAvailableIndexes().stream()
                        .filter(index -> relatedFieldIds.contains(index.getId()) || index.isConstant()).peek(DCFolderUtils.consumeIndexResetModelId(subjectSchemaBean)).collect(Collectors.toList());
                indexes.setAvailableIndexes(indexResponseBeanList);
            }
            DimensionCollectionResponseBean dimensions = relatedFolderInfo.getDimensions();
            if (dimensions != null) {
                List<SimpleDimensionResponseBean> dimensionResponseBeanList = dimensions.getAvailableDimensions().stream().filter(dimension -> relatedFieldIds.contains(dimension.getId()) || dimension.isConstant()).peek(DCFolderUtils.consumeDimensionResetModelId(subjectSchemaBean)).collect(Collectors.toList());
                dimensions.setAvailableDimensions(dimensionResponseBeanList);
            }
            return relatedFolderInfo;
        } catch (FineEngineException e) {
            FineLoggerFactory.getLogger().error("get related folder bean error",e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Wraps a filter on metricId (related and usable, with the same resource type as elsewhere)
     * into a request for the given folder.
     */
    @NotNull
    private static FieldRelatedRequestBean getFieldRelatedRequestBean(String metricId, String folderId) {
        int resourceType = 65;
        FieldRelatedFilterBean fieldRelatedFilterBean = new FieldRelatedFilterBean();
        fieldRelatedFilterBean.setResourceId(metricId);
        fieldRelatedFilterBean.setResourceType(resourceType);
        fieldRelatedFilterBean.setUsable(true);
        fieldRelatedFilterBean.setRelated(true);
        FieldRelatedRequestBean fieldRelatedRequestBean = new FieldRelatedRequestBean();
        fieldRelatedRequestBean.setFieldFilter(fieldRelatedFilterBean);
        fieldRelatedRequestBean.setId(folderId);
        return fieldRelatedRequestBean;
    }

    /**
     * Swaps the config's main metric for the index fieldId and rewrites every metric token that
     * named the old field in the chart descriptions, the queries and the conclusion. The DTO is
     * changed in place and returned.
     */
    @Override
    public AnalysisPlanConfigDTO switchMainField(String fieldId, AnalysisPlanConfigDTO analysisPlanConfigDTO) {
        // A null DTO is returned unchanged, that is, as null.
        if (analysisPlanConfigDTO == null) {
            return analysisPlanConfigDTO;
        }
        // The new field must be both constructible from its index id and present in the preload
        // schema. Either missing case throws ColumnNotFoundException with the raw id.
        Optional<TableFieldInfo> tableFieldInfoOptional = subjectConstructor.constructFieldInfoFromIndexId(fieldId);
        if (!tableFieldInfoOptional.isPresent()) {
            throw new ColumnNotFoundException(fieldId);
        }

        Optional<SubjectSchemaBean> subjectSchemaBeanOptional = preloadSubjectSchemaCache.get("QA_DATA_CENTER_SUBJECT_ID");
        if (!subjectSchemaBeanOptional.isPresent()) {
            throw new AIPreloadDCNotExistException();
        }
        SubjectSchemaBean subjectSchemaBean = subjectSchemaBeanOptional.get();
        Optional<TableFieldDataBean> fieldDataBeanByFieldId = subjectSchemaBean.findFieldDataBeanByFieldId(fieldId);
        if (!fieldDataBeanByFieldId.isPresent()) {
            throw new ColumnNotFoundException(fieldId);
        }
        TableFieldDataBean tableFieldDataBean = fieldDataBeanByFieldId.get();
        String tableId = tableFieldDataBean.getTableId();
        TableFieldInfo field = tableFieldInfoOptional.get();
        TableFieldInfo replacedField = analysisPlanConfigDTO.getField();
        // Keeps any extraInfo the constructed field already has and adds "tableId". A new map is
        // made when none exists.
        Map<String, Object> extraInfo = Optional.ofNullable(field.getExtraInfo()).orElse(new HashMap<>());
        extraInfo.put("tableId", tableId);
        field.setExtraInfo(extraInfo);
        analysisPlanConfigDTO.setField(field);
        // Tokens are matched on the old field's name, which is read before setField replaces it.
        // The conclusion must be non-null when this runs.
        for (AnalysisPlanChartConfigDTO chartConfig : analysisPlanConfigDTO.getChartConfigs()) {
            QuerySentence chartDescription = chartConfig.getChartDescription();
            replaceByFieldToken(chartDescription, field, replacedField.getName(), tableId);
            QuerySentence query = chartConfig.getQuery();
            replaceByFieldToken(query, field, replacedField.getName(), tableId);
        }
        ConclusionDTO conclusion = analysisPlanConfigDTO.getConclusion();
        replaceByFieldToken(conclusion.getContent(), field, replacedField.getName(), tableId);
        return analysisPlanConfigDTO;
    }

    /**
     * Returns one DTO per id, in input order. An id with no index detail yields a DTO with only
     * its id set, and an engine failure aborts the whole call.
     */
    @Override
    public List<FieldDescriptionDTO> getFieldDescriptions(List<String> fieldIds, UserAuthority userAuthority) {
        return fieldIds.stream().map(id -> {
            FieldDescriptionDTO fieldDescriptionDTO = new FieldDescriptionDTO();
            fieldDescriptionDTO.setFieldId(id);
            Optional<FineIndexDetailVO> extraPropertyOrDefault = null;
            try {
                extraPropertyOrDefault = CellManager.getCell().indexCell().getIndexWithExtraProperty(id, userAuthority);
            } catch (FineEngineException e) {
                throw new RuntimeException(e);
            }
            extraPropertyOrDefault.ifPresent(fineIndexDetailVO -> fieldDescriptionDTO.setDescription(fineIndexDetailVO.getDescription()));
            return fieldDescriptionDTO;
        }).collect(Collectors.toList());
    }

    /**
     * Replaces tokens whose table field equals replacedFieldName and whose type is METRIC or
     * METRIC_VALUE with tokens pointing at newField in tableId. A null sentence is ignored.
     */
    private static void replaceByFieldToken(QuerySentence querySentence, TableFieldInfo newField, String replacedFieldName, String tableId) {
        if (querySentence != null) {
            // The loop runs over a copy of the token list so that replaceToken can change the
            // sentence's own list without disturbing the iteration.
            List<QueryToken> tokens = new ArrayList<>(querySentence.getTokens());
            for (QueryToken token : tokens) {
                // A plain metric token is rebuilt from the table id and the new field's name, used
                // for both name arguments.
                if (StringUtils.equals(token.getTableField(), replacedFieldName) && token.getType().equals(WordType.METRIC)) {
                    QueryToken metric = QueryToken.createMetric(tableId, newField.getName(), newField.getName());
                    querySentence.replaceToken(metric, token);
                } else if (StringUtils.equals(token.getTableField(), replacedFieldName) && token.getType().equals(WordType.METRIC_VALUE)) {
                    QueryToken metricValue = QueryToken.createMetric(tableId, newField.getName(), newField.getName());
                    metricValue.setFieldId(newField.getId());
                    metricValue.setType(WordType.METRIC_VALUE);
                    querySentence.replaceToken(metricValue, token);
                }
            }
            // refresh is called once, after all replacements.
            querySentence.refresh();
        }
    }

    /**
     * Decides whether a folder, or any folder beneath it, holds a preloaded field that is related
     * to the metric. The folder is fetched through getRelatedFolderBean, so only related or
     * constant entries are examined.
     */
    private boolean isRelatedPreloadedFolders(SimpleFolderBean folder, Set<String> preloadNodeIdSet, String metricId, UserAuthority userAuthority, Map<String, Boolean> hasPreloadedMarkMap, Set<String> relatedFieldIds) {
        // Only true results are stored in the map. A folder judged false is evaluated again if it
        // is reached a second time.
        Boolean cachedFolderMark = hasPreloadedMarkMap.get(folder.getId());
        if (cachedFolderMark != null) {
            return cachedFolderMark;
        }
        // The children examined below are those of this fetched folder, not those of the tree
        // passed to resetPreloadedFolder.
        SimpleFolderBean relatedFolderBean = getRelatedFolderBean(metricId, userAuthority, folder.getId());
        DimensionCollectionResponseBean dimensions = relatedFolderBean.getDimensions();
        // Both flags start true, so a null dimension or index collection counts as holding no
        // preloaded related field.
        boolean noneDimensionInPreload = true;
        if (dimensions != null) {
            // A dimension counts only when it is both in a preload node (checked with the index
            // flag false) and in the related ids. Constant dimensions that pass the folder filter
            // still need both.
            noneDimensionInPreload = dimensions.getAvailableDimensions().stream().noneMatch(dimension -> dcPackageService.preloadNodeContains(dimension.getId(), preloadNodeIdSet, false) && relatedFieldIds.contains(dimension.getId()));
        }
        IndexCollectionResponseBean indexes = relatedFolderBean.getIndexes();
        boolean noneIndexInPreload = true;
        if (indexes != null) {
            // The same test for indexes, passing true to preloadNodeContains.
            noneIndexInPreload = indexes.getAvailableIndexes().stream().noneMatch(index -> dcPackageService.preloadNodeContains(index.getId(), preloadNodeIdSet, true) && relatedFieldIds.contains(index.getId()));
        }
        // When any qualifying field is found the search stops here. Otherwise the subfolders are
        // searched depth-first, and the first match marks this folder true.
        if (!noneDimensionInPreload || !noneIndexInPreload) {
            hasPreloadedMarkMap.put(relatedFolderBean.getId(), true);
            return true;
        } else {
            for (SimpleFolderBean folderFolder : relatedFolderBean.getFolders()) {
                if (isRelatedPreloadedFolders(folderFolder, preloadNodeIdSet, metricId, userAuthority, hasPreloadedMarkMap, relatedFieldIds)) {
                    hasPreloadedMarkMap.put(relatedFolderBean.getId(), true);
                    return true;
                }
            }
            // No match at this level or in any subfolder, and nothing is cached for it.
            return false;
        }
    }
}
