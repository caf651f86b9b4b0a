/*
 * Builds "caliber" descriptions for the metrics and calculated measures of a metric set: name,
 * description, tags, creator, times, formula, functions and upstream dependencies.
 * queryMetricCaliber answers for one metric id, and buildFieldCalibers describes each column of a
 * fetched table. Both load the metric set under the caller's authority and preload two detail
 * maps, one from the metric cell and one from the metric-set service, filtered to ids the set
 * actually owns. findMetricCaliberMatches then tries the id as a business metric first and as a
 * calculated measure second, and static converters turn the match into a DTO. Most lookup failures
 * are logged and turned into error results, empty results or null fields rather than rethrown.
 */
package com.solberix.plugin.dora.agent.service.dataquery.tempsubject.metricset;

import com.solberix.api.criterion.visitor.formula.FormulaParserUtils;
import com.solberix.burger.api.request.configuration.tag.TagBean;
import com.solberix.common.api.cell.CellManager;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.service.conf.PublicDataMetricSetService;
import com.solberix.data.fusion.api.burger.bean.caliber.CaliberResponseBean;
import com.solberix.data.fusion.api.burger.bean.model.field.BasicModelFieldBean;
import com.solberix.data.fusion.api.burger.bean.model.field.TableFieldBasicModelFieldBean;
import com.solberix.data.fusion.api.burger.bean.semantic.cafield.DCSemanticCalculateFieldDetailBean;
import com.solberix.data.fusion.api.vo.caliber.ModelCaliberFullVO;
import com.solberix.data.fusion.api.vo.caliber.dimension.FineDimensionCaliberFullVO;
import com.solberix.data.fusion.api.vo.caliber.measure.MeasureCaliberFullVO;
import com.solberix.data.fusion.api.vo.caliber.metric.MetricCaliberFullVO;
import com.solberix.data.fusion.api.vo.dimension.FineDimensionFullVO;
import com.solberix.data.fusion.api.vo.measure.FineMeasureFullVO;
import com.solberix.data.fusion.api.vo.metric.FineMetricFullVO;
import com.solberix.data.fusion.api.vo.metric.SematicMetricDetailVO;
import com.solberix.data.fusion.api.vo.metricset.MetricSetFullVO;
import com.solberix.data.fusion.api.vo.semantic.SemanticFieldFullVO;
import com.solberix.data.fusion.api.vo.tag.TagVO;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.Conditional;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.context.MetricSetCondition;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.service.dataquery.DoraTempSubjectContext;
import com.solberix.plugin.dora.agent.service.dto.dataquery.FetchDataResultDTO;
import com.solberix.plugin.dora.agent.service.dto.dataquery.MetricCaliberResultDTO;
import com.solberix.service.StableManager;
import com.fr.decision.service.DecisionServiceManager;
import com.fr.decision.service.authority.DecisionUserServiceProvider;
import com.fr.decision.webservice.bean.user.UserBean;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.collections4.CollectionUtils;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Holds no per-request state; every method works only on its arguments, and the single instance
 * field is used only to map a chat session's temporary subject to a metric set.
 */
@AutoBind
@Conditional(MetricSetCondition.class)
public class FineMetricSetCaliberService {
    /**
     * Used both as the fieldKind of a business metric caliber and as the dependency type given to
     * parent metrics.
     */
    private static final String FIELD_KIND_METRIC = "metric";
    private static final String FIELD_KIND_CALCULATED_MEASURE = "calculated_measure";

    /**
     * Fetched once from ConversationContext when the instance is created; only
     * resolveFdaMetricSetId reads it.
     */
    private final MetricSetTempSubjectService metricSetTempSubjectService =
            ConversationContext.getBean(MetricSetTempSubjectService.class);

    /**
     * Every failure stage returns MetricCaliberResultDTO.error carrying the original query, so
     * callers get a result object rather than an exception for blank ids, a failed or empty metric
     * set lookup, or an id that matches neither a metric nor a calculated measure.
     */
    public MetricCaliberResultDTO queryMetricCaliber(String query,
                                                     String metricSetId,
                                                     String metricId,
                                                     String userId) {
        FineLoggerFactory.getLogger().info("[DataQueryApi] queryMetricCaliber, query={}, metricSetId={}, metricId={}",
                query, metricSetId, metricId);
        // Trimming first means an id of only spaces fails the blank check, and the trimmed value
        // is what gets looked up and echoed in messages.
        String resolvedMetricSetId = StringUtils.trimToEmpty(metricSetId);
        if (StringUtils.isBlank(resolvedMetricSetId)) {
            return MetricCaliberResultDTO.error(query, "metricSetId is required");
        }
        // Unlike metricSetId, metricId is not trimmed, so surrounding spaces make it miss both the
        // metric and calculated-field id lists.
        if (StringUtils.isBlank(metricId)) {
            return MetricCaliberResultDTO.error(query, "metricId is required; call schema/cut/resolve before querying metric caliber");
        }

        UserAuthority userAuthority = UserAuthorityUtil.constructUserByUserId(userId);
        Optional<MetricSetFullVO> metricSetOptional;
        // Exceptions from the lookup become an error result with the exception message;
        // buildFieldCalibers goes through loadMetricSet instead, which turns the same failure into
        // no calibers at all.
        try {
            metricSetOptional = CellManager.getCell().model()
                    .metricSetCalculateCell()
                    .getAvailableMetricSet(resolvedMetricSetId, userAuthority);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[DataQueryApi] queryMetricCaliber failed, metricSetId={}", resolvedMetricSetId, e);
            return MetricCaliberResultDTO.error(query, e.getMessage());
        }
        if (!metricSetOptional.isPresent()) {
            return MetricCaliberResultDTO.error(query, "Metric set not found or unavailable: " + resolvedMetricSetId);
        }

        MetricSetFullVO metricSet = metricSetOptional.get();
        // Falls back to the id when the set has a blank name, so the DTO never carries a blank set
        // name from here.
        String metricSetName = StringUtils.defaultIfBlank(metricSet.getName(), resolvedMetricSetId);
        // Both loaders receive a one-element list and keep only ids the set lists as metrics or
        // calculated fields; for any other id the maps come back empty and the get calls below
        // pass null details.
        Map<String, SematicMetricDetailVO> metricDetails = loadMetricBusinessDetails(metricSet, Collections.singletonList(metricId));
        Map<String, DCSemanticCalculateFieldDetailBean> calculatedMeasureDetails =
                loadCalculatedMeasureDetails(metricSet, Collections.singletonList(metricId), userAuthority);
        // findMetricCaliberMatches yields at most one entry, so success here carries a single
        // caliber.
        List<MetricCaliberResultDTO.MetricCaliberDTO> matches = findMetricCaliberMatches(
                metricId,
                metricSet,
                resolvedMetricSetId,
                metricSetName,
                metricDetails.get(metricId),
                calculatedMeasureDetails.get(metricId)
        );
        if (CollectionUtils.isEmpty(matches)) {
            return MetricCaliberResultDTO.error(query, "Metric not found in metric set: " + metricId);
        }
        return MetricCaliberResultDTO.success(query, matches);
    }

    /**
     * Columns are matched to field ids by position: header i pairs with fieldIds[i], and columns
     * without an id or without a metric or calculated-measure match are left out while the
     * survivors keep their original index. Example: headers [Region, Sales, Cost] with fieldIds
     * [d1, m1] and m1 a set metric gives one map with columnIndex 1; Cost has no id and is
     * skipped.
     */
    public List<Map<String, Object>> buildFieldCalibers(FetchDataResultDTO.TableResultDTO tableResult,
                                                        ConversationChatSession session,
                                                        String subjectId,
                                                        String modelId,
                                                        String userId,
                                                        UserAuthority userAuthority) {
        if (tableResult == null || CollectionUtils.isEmpty(tableResult.getHeaders())) {
            return Collections.emptyList();
        }
        // A blank result means the subject is not tied to a metric set, and the table simply gets
        // no calibers.
        String metricSetId = resolveFdaMetricSetId(session, subjectId, modelId, userId);
        if (StringUtils.isBlank(metricSetId)) {
            return Collections.emptyList();
        }
        Optional<MetricSetFullVO> metricSetOptional = loadMetricSet(metricSetId, userAuthority);
        if (!metricSetOptional.isPresent()) {
            return Collections.emptyList();
        }
        MetricSetFullVO metricSet = metricSetOptional.get();
        String metricSetName = StringUtils.defaultIfBlank(metricSet.getName(), metricSetId);
        // The full fieldIds list is passed, dimensions and nulls included; each loader filters it
        // down to ids the metric set owns before any remote call.
        Map<String, SematicMetricDetailVO> metricDetails = loadMetricBusinessDetails(metricSet, tableResult.getFieldIds());
        Map<String, DCSemanticCalculateFieldDetailBean> calculatedMeasureDetails =
                loadCalculatedMeasureDetails(metricSet, tableResult.getFieldIds(), userAuthority);

        List<Map<String, Object>> fieldCalibers = new ArrayList<>();
        List<String> headers = tableResult.getHeaders();
        List<String> fieldIds = tableResult.getFieldIds();
        for (int i = 0; i < headers.size(); i++) {
            String header = headers.get(i);
            // Guards against a missing or shorter fieldIds list so headers beyond it get a null id
            // instead of an index error.
            String fieldId = CollectionUtils.isNotEmpty(fieldIds) && i < fieldIds.size() ? fieldIds.get(i) : null;
            MetricCaliberResultDTO.MetricCaliberDTO caliber = resolveResultFieldMetricCaliber(
                    metricSet,
                    metricSetId,
                    metricSetName,
                    fieldId,
                    metricDetails.get(fieldId),
                    calculatedMeasureDetails.get(fieldId)
            );
            // Null means the id is blank or is neither a business metric nor a calculated measure
            // of this set.
            if (caliber == null) {
                continue;
            }
            fieldCalibers.add(toFdaFieldCaliber(i, header, fieldId, caliber));
        }
        return fieldCalibers;
    }

    /**
     * Tries the session-bound temporary subject first, looking up the mapping stored for modelId.
     * If there is no context or no mapping, a temporary subject, or the literal subject id
     * "DORA_METRIC_SET_SUBJECT_ID", treats modelId itself as the metric set id. Any other subject
     * yields null.
     */
    private String resolveFdaMetricSetId(ConversationChatSession session,
                                         String subjectId,
                                         String modelId,
                                         String userId) {
        // The session lookup needs all of session, subjectId and userId; if any is missing, only
        // the fallback below can resolve an id.
        if (session != null && StringUtils.isNotBlank(subjectId) && StringUtils.isNotBlank(userId)) {
            Optional<DoraTempSubjectContext<MetricSetTempSubjectModelMapping>> contextOptional =
                    metricSetTempSubjectService.findContext(session.getChatSessionId(), userId, subjectId);
            if (contextOptional.isPresent()) {
                DoraTempSubjectContext<MetricSetTempSubjectModelMapping> context = contextOptional.get();
                // A context without a mapping for this model does not end the search; control
                // falls through to the fallback checks.
                MetricSetTempSubjectModelMapping mapping = context.findMapping(modelId).orElse(null);
                if (mapping != null) {
                    return mapping.getMetricSetId();
                }
            }
        }
        // Ordinary subjects stop here with null, so their tables never get caliber blocks.
        if (!metricSetTempSubjectService.isTempSubject(subjectId)
                && !StringUtils.equals(subjectId, "DORA_METRIC_SET_SUBJECT_ID")) {
            return null;
        }
        if (StringUtils.isBlank(modelId)) {
            return null;
        }
        // For temporary subjects without a stored mapping, the model id and the metric set id are
        // taken to be the same value.
        return modelId;
    }

    /**
     * Same lookup as in queryMetricCaliber, but any exception is logged and reported as an empty
     * Optional, so the table block silently gets no calibers.
     */
    private Optional<MetricSetFullVO> loadMetricSet(String metricSetId, UserAuthority userAuthority) {
        try {
            return CellManager.getCell().model()
                    .metricSetCalculateCell()
                    .getAvailableMetricSet(metricSetId, userAuthority);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[DataQueryApi] Failed to load metric set caliber for FDA block, metricSetId={}", metricSetId, e);
            return Optional.empty();
        }
    }

    /**
     * Keeps only non-blank requested ids that the set lists in getMetricIds, de-duplicated in
     * request order, and fetches them in one batch call. Example: set metrics [m1, m2] and request
     * [m2, d1, m2, ""] fetch only {m2}. A null reply or an exception both give an empty map, so
     * callers just see null details.
     */
    private Map<String, SematicMetricDetailVO> loadMetricBusinessDetails(MetricSetFullVO metricSet,
                                                                         Collection<String> metricIds) {
        if (metricSet == null || CollectionUtils.isEmpty(metricSet.getMetricIds()) || CollectionUtils.isEmpty(metricIds)) {
            return Collections.emptyMap();
        }
        LinkedHashSet<String> allowedMetricIds = new LinkedHashSet<>(metricSet.getMetricIds());
        LinkedHashSet<String> requestedMetricIds = new LinkedHashSet<>();
        for (String metricId : metricIds) {
            if (StringUtils.isNotBlank(metricId) && allowedMetricIds.contains(metricId)) {
                requestedMetricIds.add(metricId);
            }
        }
        if (requestedMetricIds.isEmpty()) {
            return Collections.emptyMap();
        }
        try {
            Map<String, SematicMetricDetailVO> metricDetails = CellManager.getCell().metricCell().getMetricsInDetail(requestedMetricIds);
            return metricDetails == null ? Collections.emptyMap() : metricDetails;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[DataQueryApi] Failed to load metric details, metricSetId={}", metricSet.getId(), e);
            return Collections.emptyMap();
        }
    }

    /**
     * Makes one service call per field and keeps only ids that the set lists as calculated fields
     * and that resolve to a measure, so calculated dimensions are never fetched. Each failure is
     * logged and skipped, so one bad field does not drop the others, and a null detail is simply
     * not stored.
     */
    private Map<String, DCSemanticCalculateFieldDetailBean> loadCalculatedMeasureDetails(MetricSetFullVO metricSet,
                                                                                         Collection<String> fieldIds,
                                                                                         UserAuthority userAuthority) {
        if (metricSet == null || CollectionUtils.isEmpty(metricSet.getCalcDimMeaFieldIds()) || CollectionUtils.isEmpty(fieldIds)) {
            return Collections.emptyMap();
        }
        LinkedHashSet<String> allowedFieldIds = new LinkedHashSet<>(metricSet.getCalcDimMeaFieldIds());
        Map<String, DCSemanticCalculateFieldDetailBean> details = new LinkedHashMap<>();
        // Copying into a LinkedHashSet means a field id repeated across columns costs one service
        // call, not one per occurrence.
        for (String fieldId : new LinkedHashSet<>(fieldIds)) {
            if (StringUtils.isBlank(fieldId) || !allowedFieldIds.contains(fieldId) || !resolveCalculatedMeasure(metricSet, fieldId).isPresent()) {
                continue;
            }
            try {
                // The service bean is looked up inside the loop, once for each qualifying field.
                PublicDataMetricSetService metricSetService = StableManager.getContext()
                        .getServiceBean(PublicDataMetricSetService.class);
                DCSemanticCalculateFieldDetailBean detail = metricSetService.getMetricSetDimMeaDetailInfo(metricSet.getId(), fieldId, userAuthority);
                if (detail != null) {
                    details.put(fieldId, detail);
                }
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("[DataQueryApi] Failed to load calculated measure detail, metricSetId={}, fieldId={}",
                        metricSet.getId(), fieldId, e);
            }
        }
        return details;
    }

    /**
     * Reduces the match list to its first element, or null when nothing matched, so each table
     * column maps to at most one caliber.
     */
    private MetricCaliberResultDTO.MetricCaliberDTO resolveResultFieldMetricCaliber(MetricSetFullVO metricSet,
                                                                                    String metricSetId,
                                                                                    String metricSetName,
                                                                                    String fieldId,
                                                                                    SematicMetricDetailVO metricDetail,
                                                                                    DCSemanticCalculateFieldDetailBean calculatedMeasureDetail) {
        List<MetricCaliberResultDTO.MetricCaliberDTO> matches = findMetricCaliberMatches(
                fieldId,
                metricSet,
                metricSetId,
                metricSetName,
                metricDetail,
                calculatedMeasureDetail
        );
        if (CollectionUtils.isEmpty(matches)) {
            return null;
        }
        return matches.get(0);
    }

    /**
     * The id is first tried as a business metric, and only when that yields nothing as a
     * calculated measure. An id in both lists is therefore reported as a metric. An id listed as a
     * metric whose getMetric is empty still gets the calculated-measure check. The result is an
     * empty or single-element list.
     */
    private List<MetricCaliberResultDTO.MetricCaliberDTO> findMetricCaliberMatches(String metricId,
                                                                                   MetricSetFullVO metricSet,
                                                                                   String metricSetId,
                                                                                   String metricSetName,
                                                                                   SematicMetricDetailVO metricDetail,
                                                                                   DCSemanticCalculateFieldDetailBean calculatedMeasureDetail) {
        // A blank id, including the null a short fieldIds list yields, ends the search before any
        // lookup.
        if (StringUtils.isBlank(metricId) || metricSet == null) {
            return Collections.emptyList();
        }
        // Checked before calling getMetric, so ids the set does not list as metrics never reach
        // that lookup.
        boolean businessMetric = CollectionUtils.isNotEmpty(metricSet.getMetricIds())
                && metricSet.getMetricIds().contains(metricId);
        Optional<FineMetricFullVO> metric = businessMetric ? metricSet.getMetric(metricId) : Optional.<FineMetricFullVO>empty();
        if (metric.isPresent()) {
            FineMetricFullVO metricVO = metric.get();
            return Collections.singletonList(toMetricCaliberDTO(
                    metricSetId,
                    metricSetName,
                    metricVO,
                    metricDetail,
                    resolveCreatorName(metricVO, metricDetail)
            ));
        }

        // Re-applies the membership and measure-type checks, so a calculated dimension with this
        // id gives no match.
        Optional<FineMeasureFullVO> calculatedMeasure = resolveCalculatedMeasure(metricSet, metricId);
        if (!calculatedMeasure.isPresent()) {
            return Collections.emptyList();
        }
        FineMeasureFullVO measure = calculatedMeasure.get();
        // Unlike the metric branch, the set id here comes from metricSet itself rather than the
        // metricSetId argument.
        return Collections.singletonList(toCalculatedMeasureCaliberDTO(
                metricSet,
                metricSetName,
                measure,
                calculatedMeasureDetail,
                resolveCreatorName(measure, calculatedMeasureDetail)
        ));
    }

    /**
     * Tolerates null arguments: each field falls back to null, an empty list or an empty name. The
     * functions list is copied into a new ArrayList. Edit time comes only from the detail, and
     * create time prefers the detail's value over the metric's.
     */
    static MetricCaliberResultDTO.MetricCaliberDTO toMetricCaliberDTO(String metricSetId,
                                                                     String metricSetName,
                                                                     FineMetricFullVO metric,
                                                                     SematicMetricDetailVO metricDetail,
                                                                     String creatorName) {
        MetricCaliberFullVO modelField = metric != null ? metric.getModelField() : null;
        List<String> functions = modelField != null && modelField.getFunctions() != null
                ? new ArrayList<>(modelField.getFunctions()) : Collections.emptyList();
        return MetricCaliberResultDTO.MetricCaliberDTO.builder()
                .metricSetId(metricSetId)
                .metricSetName(metricSetName)
                .metricId(metric != null ? metric.getId() : null)
                .metricName(resolveMetricName(metric))
                .fieldKind(FIELD_KIND_METRIC)
                .description(metricDetail != null ? metricDetail.getDescription() : null)
                .tags(resolveTagNames(metricDetail))
                .creatorName(creatorName)
                .createTime(resolveCreateTime(metric, metricDetail))
                .editTime(normalizeTime(metricDetail != null ? metricDetail.getEditTime() : 0L))
                .caliberName(modelField != null ? modelField.getName() : null)
                .formula(modelField != null ? modelField.getFormula() : null)
                .aggregate(modelField != null ? modelField.isAggregate() : null)
                .functions(functions)
                .dependencies(buildMetricDependencies(modelField))
                .build();
    }

    /**
     * Mirrors toMetricCaliberDTO for calculated measures, with three differences. Edit time is
     * always null. The formula has field ids swapped for display names where the detail lists
     * them. Dependencies come from the generic parentFields map, with each entry typed one by one.
     */
    static MetricCaliberResultDTO.MetricCaliberDTO toCalculatedMeasureCaliberDTO(MetricSetFullVO metricSet,
                                                                                String metricSetName,
                                                                                FineMeasureFullVO measure,
                                                                                DCSemanticCalculateFieldDetailBean detail,
                                                                                String creatorName) {
        ModelCaliberFullVO modelField = measure != null ? measure.getModelField() : null;
        List<String> functions = modelField != null && modelField.getFunctions() != null
                ? new ArrayList<>(modelField.getFunctions()) : Collections.emptyList();
        return MetricCaliberResultDTO.MetricCaliberDTO.builder()
                .metricSetId(metricSet != null ? metricSet.getId() : null)
                .metricSetName(metricSetName)
                .metricId(measure != null ? measure.getId() : null)
                .metricName(resolveCalculatedMeasureName(measure))
                .fieldKind(FIELD_KIND_CALCULATED_MEASURE)
                .description(detail != null ? detail.getDescription() : null)
                .tags(resolveTagNames(detail))
                .creatorName(creatorName)
                .createTime(resolveCreateTime(measure, detail))
                .editTime(null)
                .caliberName(modelField != null ? modelField.getName() : null)
                .formula(resolveCalculatedMeasureFormula(modelField, detail))
                .aggregate(modelField != null ? modelField.isAggregate() : null)
                .functions(functions)
                .dependencies(buildCalculatedMeasureDependencies(modelField, metricSet))
                .build();
    }

    /**
     * Builds a field-id to display-name map from the detail's model field list, skipping null,
     * inactive, id-less or unnamed fields. It passes the formula, the id set and that lookup to
     * FormulaParserUtils.replaceBracketsToString. A blank formula, a missing field list or an
     * empty map returns the formula unchanged.
     */
    private static String resolveCalculatedMeasureFormula(ModelCaliberFullVO modelField,
                                                          DCSemanticCalculateFieldDetailBean detail) {
        String formula = modelField != null ? modelField.getFormula() : null;
        CaliberResponseBean detailModelField = detail != null ? detail.getModelField() : null;
        if (StringUtils.isBlank(formula) || detailModelField == null || CollectionUtils.isEmpty(detailModelField.getFields())) {
            return formula;
        }
        Map<String, String> fieldNames = new LinkedHashMap<>();
        for (BasicModelFieldBean field : detailModelField.getFields()) {
            // Called before the null check on field, which is fine because resolveFormulaFieldName
            // returns null for a null field and the entry is then skipped.
            String fieldName = resolveFormulaFieldName(field);
            if (field == null || field.isInactive() || StringUtils.isBlank(field.getId()) || StringUtils.isBlank(fieldName)) {
                continue;
            }
            // A later field with the same id overwrites the earlier one, so the last active entry
            // wins.
            fieldNames.put(field.getId(), fieldName);
        }
        if (fieldNames.isEmpty()) {
            return formula;
        }
        return FormulaParserUtils.replaceBracketsToString(formula, fieldNames.keySet(), fieldNames::get);
    }

    /**
     * For table fields a non-blank transfer name takes precedence over the plain name; every other
     * field type uses getName.
     */
    private static String resolveFormulaFieldName(BasicModelFieldBean field) {
        if (field instanceof TableFieldBasicModelFieldBean) {
            String transferName = ((TableFieldBasicModelFieldBean) field).getTransferName();
            if (StringUtils.isNotBlank(transferName)) {
                return transferName;
            }
        }
        return field != null ? field.getName() : null;
    }

    /**
     * Falls back from the metric's own name to its model field's name, and to the metric id only
     * when there is no model field. Example: name "" with model field "GMV" gives "GMV"; name ""
     * with no model field gives the id. A null metric gives "", not null.
     */
    private static String resolveMetricName(FineMetricFullVO metric) {
        if (metric == null) {
            return "";
        }
        MetricCaliberFullVO modelField = metric.getModelField();
        // If the model field exists but its name is blank, that blank name is returned as-is
        // rather than falling further back to the id.
        return StringUtils.defaultIfBlank(metric.getName(), modelField != null ? modelField.getName() : metric.getId());
    }

    private static String resolveCalculatedMeasureName(FineMeasureFullVO measure) {
        if (measure == null) {
            return "";
        }
        ModelCaliberFullVO modelField = measure.getModelField();
        return StringUtils.defaultIfBlank(measure.getName(), modelField != null ? modelField.getName() : measure.getId());
    }

    /**
     * Returns non-blank tag names once each in first-seen order, so [A, "", A, B] becomes [A, B];
     * a null detail or no tags gives an empty list.
     */
    private static List<String> resolveTagNames(SematicMetricDetailVO metricDetail) {
        if (metricDetail == null || CollectionUtils.isEmpty(metricDetail.getTags())) {
            return Collections.emptyList();
        }
        LinkedHashSet<String> tagNames = new LinkedHashSet<>();
        for (TagVO tag : metricDetail.getTags()) {
            if (tag != null && StringUtils.isNotBlank(tag.getName())) {
                tagNames.add(tag.getName());
            }
        }
        return new ArrayList<>(tagNames);
    }

    /**
     * Same filtering and de-duplication as the overload above, applied to the metric-set service's
     * TagBean list.
     */
    private static List<String> resolveTagNames(DCSemanticCalculateFieldDetailBean detail) {
        if (detail == null || CollectionUtils.isEmpty(detail.getTags())) {
            return Collections.emptyList();
        }
        LinkedHashSet<String> tagNames = new LinkedHashSet<>();
        for (TagBean tag : detail.getTags()) {
            if (tag != null && StringUtils.isNotBlank(tag.getName())) {
                tagNames.add(tag.getName());
            }
        }
        return new ArrayList<>(tagNames);
    }

    /**
     * The detail's create time wins when positive; otherwise the metric's own time is used, and a
     * result that is still zero or negative becomes null.
     */
    private static Long resolveCreateTime(FineMetricFullVO metric, SematicMetricDetailVO metricDetail) {
        long createTime = metricDetail != null ? metricDetail.getCreateTime() : 0L;
        if (createTime <= 0 && metric != null) {
            createTime = metric.getCreateTime();
        }
        return normalizeTime(createTime);
    }

    private static Long resolveCreateTime(FineMeasureFullVO measure, DCSemanticCalculateFieldDetailBean detail) {
        long createTime = detail != null ? detail.getCreateTime() : 0L;
        if (createTime <= 0 && measure != null) {
            createTime = measure.getCreateTime();
        }
        return normalizeTime(createTime);
    }

    /**
     * Treats zero and negative epoch values as "unknown", so they are serialised as null.
     */
    private static Long normalizeTime(long time) {
        return time > 0 ? time : null;
    }

    /**
     * Takes the creator id from the detail when non-blank, else from the metric, and resolves it
     * to a real name through the user service.
     */
    private String resolveCreatorName(FineMetricFullVO metric, SematicMetricDetailVO metricDetail) {
        String creatorId = metricDetail != null ? metricDetail.getCreator() : null;
        if (StringUtils.isBlank(creatorId) && metric != null) {
            creatorId = metric.getCreator();
        }
        return resolveCreatorName(creatorId);
    }

    /**
     * The calculated-field detail already carries a creator object, so its trimmed name is used
     * directly without a user lookup. Only when that is missing or blank is the measure's creator
     * id resolved.
     */
    private String resolveCreatorName(FineMeasureFullVO measure, DCSemanticCalculateFieldDetailBean detail) {
        String creatorName = detail != null && detail.getCreator() != null
                ? StringUtils.trimToNull(detail.getCreator().getName()) : null;
        if (creatorName != null) {
            return creatorName;
        }
        return resolveCreatorName(measure != null ? measure.getCreator() : null);
    }

    /**
     * Looks the id up through the decision platform's user service and returns the trimmed real
     * name. A blank id, an unknown user, a blank real name or any exception gives null. The
     * exception is logged at info level, without the id or the stack trace.
     */
    private String resolveCreatorName(String creatorId) {
        if (StringUtils.isBlank(creatorId)) {
            return null;
        }
        try {
            DecisionUserServiceProvider<?, ?, ?> userServiceProvider =
                    (DecisionUserServiceProvider<?, ?, ?>) DecisionServiceManager.getInstance()
                            .getService(DecisionUserServiceProvider.class);
            UserBean user = userServiceProvider.getUser(creatorId);
            return user == null ? null : StringUtils.trimToNull(user.getRealName());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().info("[DataQueryApi] Failed to resolve metric creator display name");
            return null;
        }
    }

    /**
     * Package-visible so other code can share the rule: the id must be listed in the set's
     * calculated field ids and its field must be a FineMeasureFullVO. A calculated dimension or an
     * unlisted id gives an empty result.
     */
    static Optional<FineMeasureFullVO> resolveCalculatedMeasure(MetricSetFullVO metricSet, String fieldId) {
        if (metricSet == null || StringUtils.isBlank(fieldId)
                || CollectionUtils.isEmpty(metricSet.getCalcDimMeaFieldIds())
                || !metricSet.getCalcDimMeaFieldIds().contains(fieldId)) {
            return Optional.empty();
        }
        SemanticFieldFullVO field = metricSet.getCalcDimMeaField(fieldId).orElse(null);
        return field instanceof FineMeasureFullVO ? Optional.of((FineMeasureFullVO) field) : Optional.empty();
    }

    /**
     * Dependencies are listed in a fixed order, first parent metrics, then dimensions, then
     * measures, each group in the order its map iterates.
     */
    private static List<MetricCaliberResultDTO.DependencyDTO> buildMetricDependencies(MetricCaliberFullVO modelField) {
        if (modelField == null) {
            return Collections.emptyList();
        }
        List<MetricCaliberResultDTO.DependencyDTO> dependencies = new ArrayList<>();
        appendDependencies(dependencies, modelField.getParentMetricMap(), FIELD_KIND_METRIC);
        appendDependencies(dependencies, modelField.getParentDimensionMap(), "dimension");
        appendDependencies(dependencies, modelField.getParentMeasureMap(), "measure");
        return dependencies;
    }

    /**
     * Uses the single parentFields map, so the type of each dependency must be worked out per
     * entry rather than taken from which map it sits in.
     */
    private static List<MetricCaliberResultDTO.DependencyDTO> buildCalculatedMeasureDependencies(ModelCaliberFullVO modelField,
                                                                                                 MetricSetFullVO metricSet) {
        if (modelField == null || modelField.getParentFields() == null) {
            return Collections.emptyList();
        }
        List<MetricCaliberResultDTO.DependencyDTO> dependencies = new ArrayList<>();
        for (Map.Entry<String, ModelCaliberFullVO> entry : modelField.getParentFields().entrySet()) {
            appendDependency(dependencies, entry.getKey(), entry.getValue(), resolveDependencyType(entry.getKey(), entry.getValue(), metricSet));
        }
        return dependencies;
    }

    /**
     * The first matching rule wins. The caliber's class is checked first, as metric, dimension or
     * measure. Otherwise the id is looked up among the set's calculated fields and typed as
     * dimension or measure. Anything still unknown, including a null caliber not found in the set,
     * is reported as "field".
     */
    private static String resolveDependencyType(String fieldId,
                                                ModelCaliberFullVO dependency,
                                                MetricSetFullVO metricSet) {
        if (dependency instanceof MetricCaliberFullVO) {
            return FIELD_KIND_METRIC;
        }
        if (dependency instanceof FineDimensionCaliberFullVO) {
            return "dimension";
        }
        if (dependency instanceof MeasureCaliberFullVO) {
            return "measure";
        }
        if (metricSet != null && CollectionUtils.isNotEmpty(metricSet.getCalcDimMeaFieldIds())
                && metricSet.getCalcDimMeaFieldIds().contains(fieldId)) {
            SemanticFieldFullVO field = metricSet.getCalcDimMeaField(fieldId).orElse(null);
            if (field instanceof FineDimensionFullVO) {
                return "dimension";
            }
            if (field instanceof FineMeasureFullVO) {
                return "measure";
            }
        }
        return "field";
    }

    private static void appendDependencies(List<MetricCaliberResultDTO.DependencyDTO> dependencies,
                                           Map<String, ? extends ModelCaliberFullVO> parentMap,
                                           String type) {
        // Null or empty parent maps add nothing, so a metric with no parents gets an empty
        // dependency list.
        if (parentMap == null || parentMap.isEmpty()) {
            return;
        }
        for (Map.Entry<String, ? extends ModelCaliberFullVO> entry : parentMap.entrySet()) {
            appendDependency(dependencies, entry.getKey(), entry.getValue(), type);
        }
    }

    /**
     * A null caliber still produces an entry, named by its id, with null formula and aggregate
     * flag, so a dependency is never dropped for missing details.
     */
    private static void appendDependency(List<MetricCaliberResultDTO.DependencyDTO> dependencies,
                                         String fieldId,
                                         ModelCaliberFullVO dependency,
                                         String type) {
        dependencies.add(MetricCaliberResultDTO.DependencyDTO.builder()
                .id(fieldId)
                .name(dependency != null ? dependency.getName() : fieldId)
                .type(type)
                .formula(dependency != null ? dependency.getFormula() : null)
                .aggregate(dependency != null ? dependency.isAggregate() : null)
                .build());
    }

    /**
     * Flattens a caliber into an insertion-ordered map for a table block, adding the column
     * position and header it belongs to. When the column's field id is blank, the caliber's metric
     * id is used instead.
     */
    private Map<String, Object> toFdaFieldCaliber(int columnIndex,
                                                  String header,
                                                  String fieldId,
                                                  MetricCaliberResultDTO.MetricCaliberDTO caliber) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("columnIndex", columnIndex);
        result.put("header", header);
        result.put("fieldId", StringUtils.defaultIfBlank(fieldId, caliber.getMetricId()));
        result.put("metricSetId", caliber.getMetricSetId());
        result.put("metricSetName", caliber.getMetricSetName());
        result.put("metricId", caliber.getMetricId());
        result.put("metricName", caliber.getMetricName());
        result.put("fieldKind", caliber.getFieldKind());
        result.put("description", caliber.getDescription());
        result.put("tags", caliber.getTags());
        result.put("creatorName", caliber.getCreatorName());
        result.put("createTime", caliber.getCreateTime());
        result.put("editTime", caliber.getEditTime());
        result.put("caliberName", caliber.getCaliberName());
        result.put("formula", caliber.getFormula());
        result.put("aggregate", caliber.getAggregate());
        result.put("functions", caliber.getFunctions());
        result.put("dependencies", caliber.getDependencies());
        return result;
    }
}
