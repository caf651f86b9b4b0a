package com.solberix.plugin.conversation.dc.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.bean.dc.relation.DCFieldRelation;
import com.solberix.plugin.conversation.bean.dc.relation.RelatedFieldInfo;
import com.solberix.plugin.ai.base.schema.FieldType;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dc.DCAnalysisInfoBuilder;
import com.solberix.plugin.conversation.dc.DCFieldRelationService;
import com.solberix.plugin.conversation.dc.utils.TokenCombinationGenerator;
import com.solberix.plugin.conversation.exception.FieldRelationEmptyException;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.model.sentence.QueryToken;
import com.solberix.plugin.conversation.persist.ConversationPersistenceManager;
import com.solberix.plugin.conversation.persist.SchemaPersistence;
import com.solberix.plugin.conversation.session.cache.ConversationSessionCacheManager;
import com.solberix.plugin.conversation.session.cache.SessionSubjectSchemaCache;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * Field relation builder in data center subject.
 *
 * @see DCAnalysisInfoBuilder
 */
@AutoBind
public class FineDCFieldRelationService implements DCFieldRelationService {

    @SuppressWarnings({"FieldCanBeLocal"})
    private Map<String, DCFieldRelation> fieldRelations = new HashMap<>();
    private final SchemaPersistence subjectSchemaPersistence = (SchemaPersistence) ConversationPersistenceManager.SCHEMA
            .getPersistence();
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    private final SessionSubjectSchemaCache subjectSchemaCache = (SessionSubjectSchemaCache) ConversationSessionCacheManager.SCHEMA
            .getCache();

    /**
     * Builds the field relations from the persisted data center subject schema.
     *
     * @throws RuntimeException If the data center subject schema cannot be found.
     */
    @Override
    public void buildSubjectFieldRelation() {
        SubjectSchemaBean subjectSchemaBean = subjectSchemaPersistence
                .get("QA_DATA_CENTER_SUBJECT_ID")
                .orElse(null);
        // Without the persisted subject there is nothing to build from. The current relations are
        // left as they are, and the caller gets an exception.
        if (subjectSchemaBean == null) {
            throw new RuntimeException("Failed to get dc subject schema. Skip building field relations.");
        }
        buildSubjectFieldRelation(subjectSchemaBean, UserAuthorityUtil.constructAdminAuthority());
    }

    @Override
    public void buildSubjectFieldRelation(SubjectSchemaBean subjectSchemaBean, UserAuthority userAuthority) {
        // The whole map is replaced rather than mutated, so a reader holding the old map still
        // sees a complete set.
        fieldRelations = new DCAnalysisInfoBuilder(subjectSchemaBean).build();
        FineLoggerFactory.getLogger().info("Build field relations successful.");
    }

    /**
     * Sets the field relations.
     *
     * @param fieldRelations relations.
     */
    void setFieldRelations(Map<String, DCFieldRelation> fieldRelations) {
        this.fieldRelations = fieldRelations;
    }

    @Override
    public List<RelatedFieldInfo> determineAnalysisScope(QuerySentence querySentence) {
        return determineAnalysisScope(querySentence, Collections.emptyList());
    }

    /**
     * Determine the final result through the token in the query sentence and its
     * expanded synonym rewriting.
     *
     * @param querySentence the query sentence contains several {@link QueryToken}
     * @param externalTokens external tokens.
     * @return List of matched related field information.
     */
    @Override
    public List<RelatedFieldInfo> determineAnalysisScope(QuerySentence querySentence, List<QueryToken> externalTokens) {
        // An empty map means relations were never built or the subject produced none. This throws
        // rather than returning an empty scope.
        if (fieldRelations.isEmpty()) {
            throw new FieldRelationEmptyException();
        }

        // Copied so that adding external and expanded tokens never changes the sentence's own
        // token list.
        List<QueryToken> tokens = new ArrayList<>(querySentence.getTokens());
        // If external tokens exist.
        tokens.addAll(externalTokens);

        // Using the expanded rewriting synonyms of tokens in the query sentence to supplement the fields matched by
        // rewriting synonyms.
        for (QueryToken token : querySentence.getTokens()) {
            tokens.addAll(token.getExpandedTokens());
        }
        // A token lacking either table id or table field can never match, since matching compares
        // both against a relation's model id and field name.
        List<QueryToken> validTokens = tokens.stream()
                .filter(t -> StringUtils.isNotEmpty(t.getTableField()) && StringUtils.isNotEmpty(t.getTableId()))
                .collect(Collectors.toList());
        List<List<QueryToken>> tokenCombinations = TokenCombinationGenerator.generateCombinations(validTokens, 100);
        List<RelatedFieldInfo> finalRelatedFields = new ArrayList<>();
        // Each combination is scored on its own, and the largest result wins. The strict
        // comparison keeps the earliest combination on ties. If no combination matches anything,
        // an empty list is returned.
        for (List<QueryToken> tokenCombination : tokenCombinations) {
            List<RelatedFieldInfo> analysableFields = getAnalysableFields(tokenCombination);
            // A strategy of maximum intersection: (The greater the number of matched related
            // fields, the more accurate).
            if (analysableFields.size() > finalRelatedFields.size()) {
                finalRelatedFields = analysableFields;
            }
        }
        return finalRelatedFields;
    }

    /**
     * Determine the final result through the given table fields.
     *
     * @param fieldInfos the selected {@link TableFieldInfo} list
     * @return List of matched related field information.
     */
    @Override
    public List<RelatedFieldInfo> determineAnalysisScope(List<TableFieldInfo> fieldInfos) {
        List<RelatedFieldInfo> dimensionFields = new ArrayList<>();
        List<RelatedFieldInfo> indexFields = new ArrayList<>();
        for (TableFieldInfo fieldInfo : fieldInfos) {
            // Matched by field id only, unlike the token path, which matches by model id and field
            // name.
            fieldRelations.values().stream()
                    .filter(dcFieldRelation -> StringUtils.equals(fieldInfo.getId(), dcFieldRelation.getFieldId()))
                    .findFirst()
                    .ifPresent(dcFieldRelation -> addFieldRelationInFields(dimensionFields, indexFields, dcFieldRelation));
        }
        return getAnalysableFields(dimensionFields, indexFields);
    }

    /**
     * Get analysable fields: the fields matched by the tokens are split into dimensions and
     * metrics, then filtered by {@link #getAnalysableFields(List, List)}.
     *
     * @param tokens list of tokens.
     * @return analysable fields.
     */
    @SuppressWarnings("NumericCastThatLosesPrecision")
    private List<RelatedFieldInfo> getAnalysableFields(List<QueryToken> tokens) {
        List<RelatedFieldInfo> dimensionFields = new ArrayList<>();
        List<RelatedFieldInfo> indexFields = new ArrayList<>();
        // Per token, only the first relation matching both model id and field name is used; if
        // several match, HashMap order decides which. A token repeated in the combination adds its
        // field twice.
        tokens.forEach(t -> fieldRelations.values().stream()
                .filter(dcFieldRelation -> StringUtils.equals(dcFieldRelation.getModelId(), t.getTableId())
                && StringUtils.equals(dcFieldRelation.getFieldName(), t.getTableField()))
                .findFirst()
                .ifPresent(fieldRelation -> addFieldRelationInFields(dimensionFields, indexFields, fieldRelation)));
        return getAnalysableFields(dimensionFields, indexFields);
    }


    /**
     * Get analysable fields.
     *
     * <p>
     * The basic strategy follows the following:
     * <p>
     * 1.When there are only dimensions selected: all selected dimensions are used.
     * <p>
     * 2.When there are only metrics selected: all selected metrics are used.
     * <p>
     * 3.Dimensions and metrics exist at the same time, and there is only one metric: find
     * all dimensions related to the metric and match all selected dimension fields.
     * <p>
     * 4.Metrics and dimensions exist at the same time, and there are multiple metrics:
     * find the dimensions related to all metrics and take the intersection of selected
     * dimension fields and all related dimensions.
     * <p>
     * 5.In other cases where multiple metrics and dimensions exist at the same time, the
     * dimension with the highest number of times it appears will be used as the intersection
     * of all metrics, and metrics with no related dimensions will be filtered out.
     *
     * @param dimensionFields dimension fields.
     * @param indexFields     metric fields.
     * @return analysable fields.
     */
    private List<RelatedFieldInfo> getAnalysableFields(List<RelatedFieldInfo> dimensionFields,
                                                       List<RelatedFieldInfo> indexFields) {
        List<RelatedFieldInfo> analysableFields = new ArrayList<>();
        // Branch order matters. One dimension with one metric does not meet strategy three, so it
        // falls to the last branch, as does any case with two or more metrics. With both lists
        // empty, the last branch returns an empty set, since its count map stays empty.
        if (!dimensionFields.isEmpty() && indexFields.isEmpty()) {
            // 1.When there are only dimensions selected: all selected dimensions are used.
            analysableFields.addAll(processOnlyDimensions(dimensionFields));
        } else if (dimensionFields.isEmpty() && !indexFields.isEmpty()) {
            // 2.When there are only metrics selected: all selected metrics are used.
            analysableFields.addAll(processOnlyIndexes(indexFields));
        } else if (dimensionFields.size() > 1 && indexFields.size() == 1) {
            // 3.Dimensions and metrics exist at the same time, and there is only one metric: find
            // all dimensions related to the metric and match all selected dimension fields.
            analysableFields.addAll(processSingleIndexMultiDimensions(indexFields.get(0), dimensionFields));
        } else {
            // 4.Metrics and dimensions exist at the same time, and there are multiple metrics:
            // find the dimensions related to all metrics and take the intersection of selected
            // dimension fields and all related dimensions.
            // 5.In other cases where multiple metrics and dimensions exist at the same time, the
            // dimension with the highest number of times it appears will be used as the intersection
            // of all metrics, and metrics with no related dimensions will be filtered out.
            analysableFields.addAll(processMultiIndiesMultiDimensions(indexFields, dimensionFields));
        }
        return analysableFields;
    }

    /**
     * Add related field info into dimensionFields/indexFields list.
     *
     * @param dimensionFields   dimension fields.
     * @param indexFields       metric fields.
     * @param dcFieldRelation   {@link DCFieldRelation}
     */
    private void addFieldRelationInFields(List<RelatedFieldInfo> dimensionFields, List<RelatedFieldInfo> indexFields,
                                          DCFieldRelation dcFieldRelation) {
        RelatedFieldInfo fieldInfo = new RelatedFieldInfo(dcFieldRelation.getModelId(),
                dcFieldRelation.getFieldId(), dcFieldRelation.getFieldName());
        // Any type other than Metric, including Date, is treated as a dimension.
        if (dcFieldRelation.getType() == FieldType.Metric) {
            indexFields.add(fieldInfo);
        } else {
            dimensionFields.add(fieldInfo);
        }
    }

    /**
     * Determine the final result through the id of the column field.
     *
     * @param metricId the column id in subject.
     * @return List of matched related field information.
     */
    @Override
    public List<RelatedFieldInfo> determineAnalysisScope(String metricId) {
        // Keyed by field id. An unknown id yields an empty list rather than an exception.
        DCFieldRelation dcFieldRelation = fieldRelations.get(metricId);
        if (dcFieldRelation == null) {
            return Collections.emptyList();
        }
        return dcFieldRelation.getRelatedFields();
    }

    /**
     * Collecting into a HashSet drops the selection order.
     */
    private Set<RelatedFieldInfo> processOnlyDimensions(List<RelatedFieldInfo> dimensionFields) {
        // Strategy one:
        //  When there are only dimensions selected: all selected dimensions are used.

        return new HashSet<>(dimensionFields);
    }

    private Set<RelatedFieldInfo> processOnlyIndexes(List<RelatedFieldInfo> indexFields) {
        // Strategy two:
        //  When there are only metrics selected: all selected metrics are used.
        return new HashSet<>(indexFields);
    }

    @SuppressWarnings({"ConstantConditions"})
    private Set<RelatedFieldInfo> processSingleIndexMultiDimensions(RelatedFieldInfo indexField,
                                                                    List<RelatedFieldInfo> dimensionFields) {
        // Strategy three:
        //  Dimensions and metrics exist at the same time, and there is only one metric: find
        // all dimensions related to the metric and match all selected dimension fields.
        String fieldId = indexField.getFieldId();
        // The metric id must be a key in fieldRelations. Unlike strategy four, related fields are
        // not filtered by type here.
        Set<String> relatedFields = fieldRelations.get(fieldId).getRelatedFields().stream()
                .map(RelatedFieldInfo::getFieldId)
                .collect(Collectors.toSet());
        Set<RelatedFieldInfo> allowedFields = dimensionFields.stream()
                .filter(d -> relatedFields.contains(d.getFieldId()))
                .collect(Collectors.toSet());
        // The metric field is always kept.
        allowedFields.add(indexField);
        return allowedFields;
    }

    @SuppressWarnings({"SpellCheckingInspection", "ConstantConditions", "OptionalGetWithoutIsPresent"})
    private Set<RelatedFieldInfo> processMultiIndiesMultiDimensions(List<RelatedFieldInfo> indexFields,
                                                                    List<RelatedFieldInfo> dimensionFields) {
        // Strategy four:
        // Metrics and dimensions exist at the same time, and there are multiple metrics:
        // find the dimensions related to all metrics and take the intersection of selected
        // dimension fields and all related dimensions.
        List<List<RelatedFieldInfo>> relatedDimensions = new ArrayList<>();
        for (RelatedFieldInfo indexField : indexFields) {
            // Every metric id and every related field id must be a key in fieldRelations, or get
            // returns null and the chain throws. Only related fields of type Dimension or Date
            // that were also selected are kept.
            List<RelatedFieldInfo> relatedFields = fieldRelations
                    .get(indexField.getFieldId())
                    .getRelatedFields().stream()
                    .filter(f -> fieldRelations.get(f.getFieldId()).getType() == FieldType.Dimension
                            || fieldRelations.get(f.getFieldId()).getType() == FieldType.Date)
                    .filter(f -> dimensionFields.stream().anyMatch(d -> StringUtils.equals(f.getFieldId(), d.getFieldId())))
                    .collect(Collectors.toList());
            relatedDimensions.add(relatedFields);
        }

        // Merge the dimensions of all metrics into a map for easy search and determine whether
        // there are the same dimensions among all metrics.
        Collection<RelatedFieldInfo> commonDimensions = relatedDimensions.stream()
                .map(list -> list.stream().collect(Collectors.toMap(RelatedFieldInfo::getFieldId, f -> f, (a, b) -> a)))
                .reduce((map1, map2) -> {
                    map1.keySet().retainAll(map2.keySet());
                    map1.values().removeIf(value -> !map2.containsValue(value));
                    return map1;
                })
                .orElse(new HashMap<>())
                .values();

        // Return the same dimensions and metrics in the result.
        if (!commonDimensions.isEmpty()) {
            // This appends into the list passed in. Both callers pass freshly built local lists,
            // so the change is not seen outside this class.
            indexFields.addAll(commonDimensions);
            return new HashSet<>(indexFields);
        }

        // When there are no completely identical dimensions among all metrics, the intersection
        // of metrics will be calculated based on the number of times the dimensions appear, and
        // the common dimension appearing the most times will be used as the intersection of all
        // metrics.
        Map<String, AtomicInteger> relatedDimensionCountMap = new HashMap<>();
        // Counts, for each dimension id, how many metrics list it among their selected related
        // dimensions. Example: A relates to d1, while B and C relate to d2, giving d1=1 and d2=2,
        // so d2 wins.
        relatedDimensions.forEach(list -> list.forEach(f ->
                relatedDimensionCountMap.computeIfAbsent(f.getFieldId(), c -> new AtomicInteger(0)).incrementAndGet()));
        // Picks the dimension related to the most metrics. On a tie the entry met first is kept,
        // so HashMap iteration order decides the winner, not selection order.
        String mostAppearanceDimensionId = relatedDimensionCountMap.entrySet().stream()
                .reduce((entry1, entry2) -> {
                    int value1 = entry1.getValue().get();
                    int value2 = entry2.getValue().get();
                    return value2 > value1 ? entry2 : entry1;
                }).map(Map.Entry::getKey)
                .orElse(null);
        // Null only when no metric relates to any selected dimension. Then all metrics are
        // returned and every dimension is dropped.
        if (mostAppearanceDimensionId == null) {
            return new HashSet<>(indexFields);
        }
        // Take the metrics associated with the most common dimension.
        Set<RelatedFieldInfo> allowedFields = indexFields.stream()
                .filter(i -> fieldRelations.get(i.getFieldId())
                        .getRelatedFields()
                        .stream()
                        .anyMatch(r -> r.getFieldId().equals(mostAppearanceDimensionId)))
                .collect(Collectors.toSet());
        // Adding the most common dimension to the final result list.
        dimensionFields.stream().filter(d -> StringUtils.equals(d.getFieldId(), mostAppearanceDimensionId))
                .findFirst()
                .ifPresent(allowedFields::add);
        return allowedFields;
    }
}
