/*
 * Builds a one-level metric decomposition tree for a conversation round. It resolves the session,
 * the focused subject and the history round, then asks the model attribution service how a metric
 * is composed of other metrics, and converts that single composition operation into an expression
 * tree of binary and leaf variables. Start and end values for the root and for each authorized
 * leaf are read from chart preview results. The analyzer scores every leaf, and the tree is
 * flattened into a DTO holding per-child change figures and the operators between children.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.result.BIResult;
import com.solberix.common.exception.FineEngineException;
import com.solberix.dashboard.api.chart.chart.Shared;
import com.solberix.dashboard.api.chart.data.VanDataModelProvider;
import com.solberix.dashboard.api.chart.style.Field;
import com.solberix.dashboard.api.structure.result.preview.table.VanChartPreviewResult;
import com.solberix.data.fusion.api.ModelAttributionService;
import com.solberix.data.fusion.api.burger.bean.ModelElementPublishInfoBean;
import com.solberix.data.fusion.api.burger.bean.attribution.AttributionOperationInfoBean;
import com.solberix.data.fusion.api.burger.bean.attribution.AttributionResponseBean;
import com.solberix.data.fusion.api.burger.bean.attribution.CombinedAttributionOperationInfoBean;
import com.solberix.data.fusion.api.burger.bean.attribution.IndexAttributionInfoBean;
import com.solberix.data.fusion.api.burger.bean.attribution.OperationType;
import com.solberix.data.fusion.api.burger.bean.attribution.SemanticType;
import com.solberix.data.fusion.api.burger.bean.attribution.SingleAttributionOperationInfoBean;
import com.solberix.data.fusion.api.cell.ModelCellManager;
import com.solberix.data.fusion.api.vo.index.FineIndexVO;
import com.solberix.foundation.api.bean.publish.PublishStatus;
import com.solberix.plugin.conversation.attribution.AttributionMetricAndOperator;
import com.solberix.plugin.conversation.attribution.DecompositionAttributionAnalyzer;
import com.solberix.plugin.conversation.bean.attribution.expression.AttributionBinaryVariable;
import com.solberix.plugin.conversation.bean.attribution.expression.AttributionNodeVariable;
import com.solberix.plugin.conversation.bean.attribution.expression.AttributionOperator;
import com.solberix.plugin.conversation.bean.attribution.expression.AttributionVariable;
import com.solberix.plugin.conversation.bean.attribution.expression.result.AttributionMetricResult;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldDataBean;
import com.solberix.plugin.conversation.bean.subject.TableSchemaBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.attribution.AttributionType;
import com.solberix.plugin.conversation.dto.attribution.decomposition.AttributionDecompositionNodeDTO;
import com.solberix.plugin.conversation.dto.attribution.decomposition.DecompositionResult;
import com.solberix.plugin.conversation.exception.session.AISessionNotFocusSubjectException;
import com.solberix.plugin.conversation.model.intent.Calculation;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.model.intent.IntentionUtils;
import com.solberix.plugin.conversation.model.intent.MetricModel;
import com.solberix.plugin.conversation.service.ConversationCalculationService;
import com.solberix.plugin.conversation.service.MetricDecompositionCalculationService;
import com.solberix.plugin.conversation.service.helper.AttributionResultHelper;
import com.solberix.plugin.conversation.session.ConversationSession;
import com.solberix.plugin.conversation.session.ConversationSessionManager;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.service.StableManager;
import com.solberix.utils.CollectionUtils;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 数仓业务逻辑实现
 */
@AutoBind
public class FineDCMetricDecompositionCalculationService implements MetricDecompositionCalculationService {

    /**
     * The three collaborators are resolved from the conversation context once, when the instance
     * is created, and are then shared by all calls.
     */
    private final ConversationSessionManager subjectSessionManager = ConversationContext.getBean(ConversationSessionManager.class);
    /**
     * Runs chart queries: it re-reads a round's results by query id and computes attribution
     * previews for copied intentions.
     */
    private final ConversationCalculationService conversationCalculationService = ConversationContext.getBean(ConversationCalculationService.class);
    /**
     * Scores the leaves of a filled expression tree; its result list is later matched to the
     * flattened expression by position.
     */
    private final DecompositionAttributionAnalyzer decompositionAttributionAnalyzer = ConversationContext.getBean(DecompositionAttributionAnalyzer.class);

    /**
     * Builds the tree for the round's own main metric, driven by the first intention and its first
     * calculation. The root's values come from the session's last preview result or, when none is
     * cached, from the last result of re-running the query id.
     */
    @Override
    public AttributionDecompositionNodeDTO getMainMetricDecompositionAttribution(String queryId, String chatSessionId, UserAuthority userAuthority) {
        // A missing session and a missing focused subject surface as the same exception type.
        ConversationSession conversationSession = subjectSessionManager.getSession(chatSessionId).orElseThrow(AISessionNotFocusSubjectException::new);
        ConversationSubjectSessionInfo subjectSessionInfo = conversationSession.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new);
        ConversationSession.HistoryRound historyRound = conversationSession.getHistoryRoundByQueryId(queryId).orElseThrow(() -> new RuntimeException("history round of " + queryId + " not found"));
        // Only the first intention of the round is used; an empty intention list throws from
        // get(0).
        Intention intention = historyRound.getIntentionList().get(0);
        String modelId = historyRound.getModelId();
        Optional<BIResult> lastPreviewResultOptional = conversationSession.getLastPreviewResult();
        // orElseGet defers the re-query, so it only runs when the session holds no preview; an
        // empty result list yields null, which setStartAndEndValue treats as a non-chart result
        // and leaves the root values unset.
        BIResult biPreviewResult = lastPreviewResultOptional.orElseGet(() -> {
            List<BIResult> resultList = conversationCalculationService.getDataFromQueryId(queryId, chatSessionId, userAuthority);
            return CollectionUtils.isEmpty(resultList) ? null : resultList.get(resultList.size() - 1);
        });
        ConversationSubjectSessionInfo conversationSubjectSessionInfo = conversationSession.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new);
        List<Calculation> calculationList = intention.getCalculation_list();
        if (CollectionUtils.isEmpty(calculationList)) {
            throw new RuntimeException("Intention has no calculation list");
        }
        Calculation calculation = calculationList.get(0);
        // The metric of the first calculation names the root node and supplies the field id
        // resolved below.
        MetricModel parentMetric = calculation.getMetric();
        // 递归处理多层关系
        String fieldId = AttributionResultHelper.getFieldIdByTransferModelId(AttributionResultHelper.getModelId(subjectSessionInfo, historyRound), conversationSubjectSessionInfo, parentMetric);

        AttributionDecompositionNodeDTO parentNodeVariable = buildAttributionDecompositionTree(userAuthority, fieldId, subjectSessionInfo, intention, conversationSession, modelId, biPreviewResult, parentMetric);

        // A null here means the main metric's composition had no operation or more than one.
        if (parentNodeVariable != null) {
            return parentNodeVariable;
        }
        throw new RuntimeException("IndexAttributionInfoBean Operations size must be 1");
    }

    /**
     * Fetches the composition of fieldId and hands it to the full builder only when there is
     * exactly one operation. Both an empty list and, for example, two operations give null, so
     * each caller chooses how to fail.
     */
    @Nullable
    private AttributionDecompositionNodeDTO buildAttributionDecompositionTree(UserAuthority userAuthority, String fieldId, ConversationSubjectSessionInfo subjectSessionInfo, Intention intention, ConversationSession conversationSession, String modelId, BIResult metricBIPreviewResult, MetricModel parentMetric) {
        // 获取主指标的构成关系
        AttributionResponseBean attributionResponseBean = getIndexAttribution(userAuthority, fieldId);
        IndexAttributionInfoBean indexAttribution = attributionResponseBean.getIndexAttribution();
        List<AttributionOperationInfoBean> operations = indexAttribution.getOperations();
        if (CollectionUtils.isNotEmpty(operations) && operations.size() == 1) {
            return buildAttributionDecompositionTree(userAuthority, fieldId, subjectSessionInfo, intention, conversationSession, modelId, metricBIPreviewResult, parentMetric, attributionResponseBean, operations);
        }
        return null;
    }

    /**
     * Builds the root node: it takes the service's metric id, its single child is the converted
     * operation tree, and its start and end values are read from biPreviewResult according to the
     * intention's attribution type. The analyzer then runs on the filled tree, and the result is
     * converted into a DTO labelled with the parent metric's table field and fieldId.
     */
    @NotNull
    private AttributionDecompositionNodeDTO buildAttributionDecompositionTree(UserAuthority userAuthority, String fieldId, ConversationSubjectSessionInfo subjectSessionInfo, Intention intention, ConversationSession conversationSession, String modelId, BIResult biPreviewResult, MetricModel parentMetric, AttributionResponseBean attributionResponseBean, List<AttributionOperationInfoBean> operations) {
        AttributionNodeVariable parentNodeVariable = new AttributionNodeVariable();
        parentNodeVariable.setMetricId(attributionResponseBean.getId());
        SubjectSchemaBean schemaBean = subjectSessionInfo.getSchemaBean();
        // Leaf values are queried during this conversion, before the root's own values are set
        // below.
        AttributionVariable attributionVariable = transferAttributionBinaryVariable(operations.get(0), intention, schemaBean, conversationSession, modelId, userAuthority);
        // The child is linked to the root in both directions before analysis.
        attributionVariable.setParent(parentNodeVariable);
        parentNodeVariable.setChildren(attributionVariable);
        AttributionType attributionType = IntentionUtils.getAttributionType(intention, IntentionStatus.INTENTION_ATTRIBUTION_ANALYSIS);
        setStartAndEndValue(biPreviewResult, parentNodeVariable, attributionType);

        // One result per leaf is expected, in the order flattenExpression yields; the converter
        // checks the counts.
        List<AttributionMetricResult> resultList = decompositionAttributionAnalyzer.analysis(parentNodeVariable);
        return transferAttributionDecompositionNodeDTO(parentNodeVariable, parentMetric.getTable_field(), fieldId, resultList, schemaBean, userAuthority);
    }

    /**
     * Drills into a child metric from an earlier tree, where metricId serves both as the
     * attribution lookup key and as the schema field id. Unlike the main entry point, an empty or
     * multi-operation composition fails at once, before any query runs, and the root's values come
     * from a fresh preview of the round's intention copied with the child metric.
     */
    @Override
    public AttributionDecompositionNodeDTO getMetricDecompositionAttribution(String metricId, String queryId, String chatSessionId, UserAuthority userAuthority) {
        ConversationSession conversationSession = subjectSessionManager.getSession(chatSessionId).orElseThrow(AISessionNotFocusSubjectException::new);
        ConversationSubjectSessionInfo subjectSessionInfo = conversationSession.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new);
        ConversationSession.HistoryRound historyRound = conversationSession.getHistoryRoundByQueryId(queryId).orElseThrow(() -> new RuntimeException("history round of " + queryId + " not found"));
        Intention intention = historyRound.getIntentionList().get(0);
        String modelId = historyRound.getModelId();
        List<Calculation> calculationList = intention.getCalculation_list();
        if (CollectionUtils.isEmpty(calculationList)) {
            throw new RuntimeException("Intention has no calculation list");
        }
        Calculation calculation = calculationList.get(0);
        MetricModel originMetric = calculation.getMetric();
        // 获取子指标的构成关系
        AttributionResponseBean attributionResponseBean = getIndexAttribution(userAuthority, metricId);
        IndexAttributionInfoBean indexAttribution = attributionResponseBean.getIndexAttribution();
        List<AttributionOperationInfoBean> operations = indexAttribution.getOperations();
        if (CollectionUtils.isEmpty(operations) || operations.size() != 1) {
            throw new RuntimeException("IndexAttributionInfoBean Operations size must be 1");
        }
        // The child metric reuses the original metric's aggregation function, so a summed main
        // metric is decomposed with summed sub-metrics.
        MetricModel parentMetricModel = getMetricModel(metricId, subjectSessionInfo, originMetric);
        Intention metricIntention = IntentionUtils.copyIntentWithNewMetric(intention, calculation, parentMetricModel);
        // 执行指标归因分析，计算初始值和结束值
        BIResult attributionAnalysisPreviewResult = conversationCalculationService.getAttributionAnalysisPreviewResult(conversationSession, userAuthority, metricIntention, modelId);

        // The round's original intention, not metricIntention, is passed down, so each leaf below
        // is queried from its own copy of the round's intention.
        return buildAttributionDecompositionTree(userAuthority, metricId, subjectSessionInfo, intention, conversationSession, modelId, attributionAnalysisPreviewResult, parentMetricModel, attributionResponseBean, operations);
    }

    /**
     * Same flow as the main entry point, but driven by a caller-supplied intention: its preview is
     * always computed fresh instead of being taken from the session, and the stored round only
     * supplies the model id and the field id mapping.
     */
    @Override
    public AttributionDecompositionNodeDTO getMainMetricDecompositionAttributionByIntention(String queryId, String chatSessionId, UserAuthority userAuthority, Intention modifyIntention) {
        ConversationSession conversationSession = subjectSessionManager.getSession(chatSessionId).orElseThrow(AISessionNotFocusSubjectException::new);
        ConversationSubjectSessionInfo subjectSessionInfo = conversationSession.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new);
        ConversationSession.HistoryRound historyRound = conversationSession.getHistoryRoundByQueryId(queryId).orElseThrow(() -> new RuntimeException("history round of " + queryId + " not found"));
        String modelId = historyRound.getModelId();
        // 执行指标归因分析，计算初始值和结束值
        BIResult biPreviewResult = conversationCalculationService.getAttributionAnalysisPreviewResult(conversationSession, userAuthority, modifyIntention, modelId);

        ConversationSubjectSessionInfo conversationSubjectSessionInfo = conversationSession.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new);
        List<Calculation> calculationList = modifyIntention.getCalculation_list();
        if (CollectionUtils.isEmpty(calculationList)) {
            throw new RuntimeException("Intention has no calculation list");
        }
        Calculation calculation = calculationList.get(0);
        MetricModel parentMetric = calculation.getMetric();
        // 递归处理多层关系
        String fieldId = AttributionResultHelper.getFieldIdByTransferModelId(AttributionResultHelper.getModelId(subjectSessionInfo, historyRound), conversationSubjectSessionInfo, parentMetric);

        // modifyIntention is passed down, so the sub-metric queries copy it rather than the stored
        // round's intention.
        AttributionDecompositionNodeDTO parentNodeVariable = buildAttributionDecompositionTree(userAuthority, fieldId, subjectSessionInfo, modifyIntention, conversationSession, modelId, biPreviewResult, parentMetric);

        if (parentNodeVariable != null) {
            return parentNodeVariable;
        }
        throw new RuntimeException("IndexAttributionInfoBean Operations size must be 1");
    }

    /**
     * Builds a metric model for a schema field id: name and alias are the field's transfer name,
     * the table is the field's owning table, and the aggregation function is copied from
     * parentMetric. Throws when either the field or its table is absent from the subject schema.
     */
    @NotNull
    private static MetricModel getMetricModel(String metricId, ConversationSubjectSessionInfo subjectSessionInfo, MetricModel parentMetric) {
        SubjectSchemaBean schemaBean = subjectSessionInfo.getSchemaBean();
        Optional<TableFieldDataBean> fieldDataBeanByFieldId = schemaBean.findFieldDataBeanByFieldId(metricId);
        // 构造子指标模型
        if (!fieldDataBeanByFieldId.isPresent()) {
            throw new RuntimeException("Metric not found in subjectSchema, metric id: " + metricId);
        }
        TableFieldDataBean metricTableField = fieldDataBeanByFieldId.get();
        String metricTransferName = metricTableField.getFieldData().getField().getTransferName();
        // The table is looked up by the id held in the field data rather than by metricId itself.
        Optional<TableSchemaBean> tableByFieldId = schemaBean.findTableByFieldId(metricTableField.getFieldData().getField().getId());
        if (!tableByFieldId.isPresent()) {
            throw new RuntimeException("Table not found in subjectSchema, field id: " + metricTableField.getFieldData().getField().getId());
        }
        return new MetricModel(metricTransferName, parentMetric.getAgg_func(), metricTransferName, tableByFieldId.get().getTableName(), false, Collections.emptyList(), Collections.emptyMap());
    }

    /**
     * Converts the analyzed tree into a DTO with one level of children. The expression under the
     * root is flattened into metric and operator pairs, and each pair is zipped with the analyzer
     * result at the same index to fill one child. Children take their schema transfer name when it
     * is found, and the root takes parentMetricName. Every node also gets description, semantic
     * type and expandability from service lookups.
     */
    @NotNull
    private static AttributionDecompositionNodeDTO transferAttributionDecompositionNodeDTO(AttributionNodeVariable parentNodeVariable, String parentMetricName, String parentMetricId, List<AttributionMetricResult> resultList, SubjectSchemaBean schemaBean, UserAuthority userAuthority) {
        List<AttributionMetricAndOperator> attributionMetricAndOperators = AttributionMetricAndOperator.flattenExpression(parentNodeVariable.getChildren(), null, null);

        AttributionDecompositionNodeDTO parentNodeDTO = new AttributionDecompositionNodeDTO();
        parentNodeDTO.setMetricName(parentMetricName);
        parentNodeDTO.setMetricId(parentMetricId);
        Double startValue = parentNodeVariable.getStartValue();
        Double endValue = parentNodeVariable.getEndValue();
        // The root carries no contribution of its own; only the children carry the analyzer's
        // attribution.
        DecompositionResult decompositionResult = calculateDecompositionResult(startValue, endValue, null);
        parentNodeDTO.setDecompositionResult(decompositionResult);

        // Pairs and results are matched by index, so unequal counts would attach contributions to
        // the wrong metrics; the method throws instead.
        if (resultList.size() != attributionMetricAndOperators.size()) {
            throw new RuntimeException("AttributionMetricAndOperator size must be equal to resultList size");
        }
        List<AttributionDecompositionNodeDTO> nodeChildren = new ArrayList<>();
        List<AttributionOperator> attributionOperators = new ArrayList<>();
        for (int i = 0; i < attributionMetricAndOperators.size(); i++) {
            AttributionMetricAndOperator subAttributionMetricAndOperator = attributionMetricAndOperators.get(i);
            AttributionMetricResult attributionMetricResult = resultList.get(i);
            AttributionDecompositionNodeDTO childNodeDTO = new AttributionDecompositionNodeDTO();
            String subMetricId = subAttributionMetricAndOperator.getMetric().getMetricId();
            Optional<TableFieldDataBean> fieldDataBeanByFieldId = schemaBean.findFieldDataBeanByFieldId(subMetricId);
            // A child id that is absent from the schema leaves the metric name unset instead of
            // failing.
            fieldDataBeanByFieldId.ifPresent(tableFieldDataBean -> childNodeDTO.setMetricName(tableFieldDataBean.getFieldData().getField().getTransferName()));
            childNodeDTO.setMetricId(subMetricId);
            // The child's start and end come from the flattened leaf, which carries the values set
            // while the tree was converted.
            DecompositionResult subMetricDecompositionResult = calculateDecompositionResult(subAttributionMetricAndOperator.getMetric().getStartValue(), subAttributionMetricAndOperator.getMetric().getEndValue(), attributionMetricResult.getAttribution());
            childNodeDTO.setDecompositionResult(subMetricDecompositionResult);
            nodeChildren.add(childNodeDTO);
            AttributionOperator operator = subAttributionMetricAndOperator.getOperator();
            attributionOperators.add(operator);
            // Each child costs two service calls, an attribution lookup and an index lookup, and a
            // missing index throws.
            setHasChildrenAndMetricExtraInfo(userAuthority, subMetricId, childNodeDTO);
        }
        parentNodeDTO.setChildren(nodeChildren);
        setHasChildrenAndMetricExtraInfo(userAuthority, parentMetricId, parentNodeDTO);
        // Dropping the first entry leaves n-1 operators for n children; for example, three
        // children give two operators, one for each gap between neighbours.
        if (CollectionUtils.isNotEmpty(attributionOperators)) {
            attributionOperators.remove(0);
        }
        parentNodeDTO.setOperators(attributionOperators);
        return parentNodeDTO;
    }

    /**
     * Fills a node's extra info: the semantic type name when the service provides one, and the
     * index description. hasChildren is true only when the metric's own attribution has at least
     * one operation, which marks a node whose id can be passed to
     * getMetricDecompositionAttribution.
     */
    private static void setHasChildrenAndMetricExtraInfo(UserAuthority userAuthority, String metricId, AttributionDecompositionNodeDTO nodeDTO) {
        AttributionResponseBean indexAttribution = getIndexAttribution(userAuthority, metricId);
        AttributionDecompositionNodeDTO.MetricExtraInfo metricExtraInfo = new AttributionDecompositionNodeDTO.MetricExtraInfo();
        SemanticType semanticType = indexAttribution.getSemanticType();
        if (semanticType != null) {
            metricExtraInfo.setSemanticType(semanticType.name());
        }
        FineIndexVO fineIndexVO = getIndex(metricId).orElseThrow(() -> new RuntimeException("Index not found for id: " + metricId));
        String description = fineIndexVO.getDescription();
        metricExtraInfo.setDescription(description);
        nodeDTO.setMetricExtraInfo(metricExtraInfo);
        nodeDTO.setHasChildren(indexAttribution.getIndexAttribution() != null && CollectionUtils.isNotEmpty(indexAttribution.getIndexAttribution().getOperations()));
    }

    /**
     * Looks the index up through the model cell manager and rethrows the checked engine exception
     * unchecked, so callers need no throws clause.
     */
    private static Optional<FineIndexVO> getIndex(String indexId) {
        try {
            return ModelCellManager.getCell().indexCell().getIndex(indexId);
        } catch (FineEngineException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Derives the figures shown for one node. When either value is null, only the given values are
     * kept, and fluctuation, growth rate and contribution are all null, even if a contribution was
     * passed. Otherwise fluctuation = end - start and growth = fluctuation / start. Example: start
     * 80 and end 100 give fluctuation 20 and growth 0.25, while start 0 and end 5 give fluctuation
     * 5 and a null growth rate.
     */
    @NotNull
    private static DecompositionResult calculateDecompositionResult(@Nullable Double startValue, @Nullable Double endValue, @Nullable Double contribution) {
        if (startValue == null || endValue == null) {
            return new DecompositionResult(startValue, endValue, null, null, null);
        }
        double fluctuation = endValue - startValue;
        Double growthRate = startValue == 0 ? null : fluctuation / startValue;
        return new DecompositionResult(startValue, endValue, fluctuation, growthRate, contribution);
    }

    /**
     * Reads a node's values from a chart preview. Only a VanChartPreviewResult with exactly one
     * domain entry is used, and that entry's values, turned into strings in order, name the fields
     * to look up. For FLUCTUATION the first name gives the start and the second the end. Any other
     * result type, domain count or attribution type sets nothing.
     */
    private static void setStartAndEndValue(BIResult biPreviewResult, AttributionNodeVariable parentNodeVariable, AttributionType attributionType) {
        if (biPreviewResult instanceof VanChartPreviewResult) {
            VanChartPreviewResult vanChartPreviewResult = (VanChartPreviewResult) biPreviewResult;
            Shared shared = vanChartPreviewResult.getShared();
            VanDataModelProvider vanDataModelProvider = shared.getData();
            List<List<Object>> colData = vanDataModelProvider.getColData();
            Map<String, Object[]> domains = vanChartPreviewResult.getDomains();
            if (domains.size() == 1) {
                // The single entry's array is flattened in array order, so the field name
                // positions below follow the domain's order.
                List<String> orderedFieldNames = domains.values().stream().flatMap(Arrays::stream).map(Object::toString).collect(Collectors.toList());
                if (attributionType == AttributionType.FLUCTUATION) {
                    String firstFieldName = orderedFieldNames.get(0);
                    String secondFieldName = orderedFieldNames.get(1);
                    // Arguments go start name first and end name last, with colData between them,
                    // as setStartAndEndValueByDataModel expects.
                    setStartAndEndValueByDataModel(parentNodeVariable, vanDataModelProvider, firstFieldName, colData, secondFieldName);
                } else if (attributionType == AttributionType.SINGLE_DATE) {
                    // SINGLE_DATE 下，索引 3 的字段取作起始值，索引 0 的字段取作结束值
                    String endValueFieldName = orderedFieldNames.get(0);
                    String startValueFieldName = orderedFieldNames.get(3);
                    setStartAndEndValueByDataModel(parentNodeVariable, vanDataModelProvider, startValueFieldName, colData, endValueFieldName);
                }
            }
        }
    }

    /**
     * Finds each named field's column index in the data model's field list and takes the first row
     * of that column. A value is stored only when it is a Double; any other type, or null, leaves
     * that side unset, which later gives null fluctuation and growth.
     */
    private static void setStartAndEndValueByDataModel(AttributionNodeVariable parentNodeVariable, VanDataModelProvider vanDataModelProvider, String startValueFieldName, List<List<Object>> colData, String endValueFieldName) {
        List<Field> fields = vanDataModelProvider.getFields();
        int firstFieldIndex = getFieldIndexByFieldName(fields, startValueFieldName);
        // Only row 0 is read; any later rows in the column are ignored.
        Object startValue = colData.get(firstFieldIndex).get(0);
        if (startValue instanceof Double) {
            parentNodeVariable.setStartValue((Double) startValue);
        }

        int secondFieldIndex = getFieldIndexByFieldName(fields, endValueFieldName);
        Object endValue = colData.get(secondFieldIndex).get(0);
        if (endValue instanceof Double) {
            parentNodeVariable.setEndValue((Double) endValue);
        }
    }

    /**
     * Linear scan returning the index of the first field whose name equals fieldName, compared
     * null-safely by StringUtils.equals, or -1 when nothing matches. With duplicate names the
     * earliest position wins.
     */
    private static int getFieldIndexByFieldName(List<Field> fields, String fieldName) {
        int firstFieldIndex = -1;
        for (int i = 0; i < fields.size(); i++) {
            if (StringUtils.equals(fields.get(i).getName(), fieldName)) {
                firstFieldIndex = i;
                break;
            }
        }
        return firstFieldIndex;
    }

    /**
     * Recursively converts the service's operation tree into expression variables. A combined
     * operation becomes a binary variable whose two sides are converted the same way and linked
     * back to it, with its operation type mapped to an operator. A single operation becomes a leaf
     * carrying the index id, and its values are queried only when the user has auth on it. A
     * combined operation missing a side, or any other subtype, throws.
     */
    @Nullable
    private AttributionVariable transferAttributionBinaryVariable(AttributionOperationInfoBean operation, Intention originIntention, SubjectSchemaBean subjectSchemaBean, ConversationSession conversationSession, String modelId, UserAuthority userAuthority) {
        if (operation instanceof CombinedAttributionOperationInfoBean) {
            CombinedAttributionOperationInfoBean combinedOperation = (CombinedAttributionOperationInfoBean) operation;
            if (combinedOperation.getLeft() != null && combinedOperation.getRight() != null) {
                AttributionBinaryVariable attributionBinaryVariable = new AttributionBinaryVariable();
                AttributionOperationInfoBean attributionOperationInfoBean = combinedOperation.getLeft();
                AttributionVariable leftVariable = transferAttributionBinaryVariable(attributionOperationInfoBean, originIntention, subjectSchemaBean, conversationSession, modelId, userAuthority);
                // A side whose conversion returned null is kept as a null side of the binary
                // variable.
                if (leftVariable != null) {
                    leftVariable.setParent(attributionBinaryVariable);
                }
                AttributionOperationInfoBean rightAttributionOperationInfoBean = combinedOperation.getRight();
                AttributionVariable rightVariable = transferAttributionBinaryVariable(rightAttributionOperationInfoBean, originIntention, subjectSchemaBean, conversationSession, modelId, userAuthority);
                if (rightVariable != null) {
                    rightVariable.setParent(attributionBinaryVariable);
                }
                attributionBinaryVariable.setLeft(leftVariable);
                attributionBinaryVariable.setRight(rightVariable);
                OperationType operationType = combinedOperation.getOperationType();
                AttributionOperator attributionOperator = transferOperator(operationType);
                attributionBinaryVariable.setOperator(attributionOperator);
                return attributionBinaryVariable;
            } else {
                throw new RuntimeException("CombinedAttributionOperationInfoBean left or right is null");
            }
        } else if (operation instanceof SingleAttributionOperationInfoBean) {
            ModelElementPublishInfoBean modelElementPublishInfoBean = ((SingleAttributionOperationInfoBean) operation).getIndex();
            if (modelElementPublishInfoBean == null) {
                throw new RuntimeException("SingleAttributionOperationInfoBean index is null");
            }
            AttributionNodeVariable attributionNodeVariable = new AttributionNodeVariable();
            // The leaf id is the published element's id, which the schema lookup and the analyzer
            // results later refer to.
            attributionNodeVariable.setMetricId(modelElementPublishInfoBean.getId());
            PublishStatus publishStatus = modelElementPublishInfoBean.getPublishStatus();
            if (publishStatus == PublishStatus.NORMAL) {
                return null;
            }
            // Without auth the leaf is still returned, with only its id and no values.
            if (modelElementPublishInfoBean.isHasAuth()) {
                setSubMetricStartValueAndEndValue(originIntention, subjectSchemaBean, conversationSession, modelId, userAuthority, attributionNodeVariable);
            }
            return attributionNodeVariable;
        }
        throw new RuntimeException("Unsupported AttributionOperationInfoBean type: " + operation.getClass().getName());

    }

    /**
     * Computes a leaf's values by running the round's analysis again with the leaf's metric
     * substituted. The field is found by model id and metric id, and if it is absent the leaf
     * keeps no values. The new metric takes the field's transfer name and table plus the original
     * aggregation function, and the preview is read with the copied intention's attribution type.
     */
    private void setSubMetricStartValueAndEndValue(Intention originIntention, SubjectSchemaBean subjectSchemaBean, ConversationSession conversationSession, String modelId, UserAuthority userAuthority, AttributionNodeVariable attributionNodeVariable) {
        // 执行指标归因分析，计算初始值和结束值
        List<Calculation> calculationList = originIntention.getCalculation_list();
        // Every caller has already rejected an empty calculation list on this same intention
        // before get(0) runs.
        Calculation calculation = calculationList.get(0);
        Optional<TableFieldDataBean> fieldDataBeanByFieldId = subjectSchemaBean.findFieldDataBeanByModelIdAndFieldId(modelId, attributionNodeVariable.getMetricId());
        if (!fieldDataBeanByFieldId.isPresent()) {
            return;
        }
        TableFieldDataBean subMetricDataBean = fieldDataBeanByFieldId.get();
        MetricModel originMetric = calculation.getMetric();
        String subMetricTransferName = subMetricDataBean.getFieldData().getField().getTransferName();
        TableSchemaBean tableSchemaBean = subjectSchemaBean.findTableByTableId(subMetricDataBean.getTableId()).orElseThrow(() -> new RuntimeException("Table not found in subjectSchema, table id: " + subMetricDataBean.getTableId()));
        // A table id that is missing from the schema throws rather than skipping the leaf.
        MetricModel subjectMetricModel = new MetricModel(subMetricTransferName, originMetric.getAgg_func(), subMetricTransferName, tableSchemaBean.getTableName(), false, Collections.emptyList(), Collections.emptyMap());
        Intention subMetricIntention = IntentionUtils.copyIntentWithNewMetric(originIntention, calculation, subjectMetricModel);
        // 执行指标归因分析，计算初始值和结束值
        BIResult attributionAnalysisPreviewResult = conversationCalculationService.getAttributionAnalysisPreviewResult(conversationSession, userAuthority, subMetricIntention, modelId);
        AttributionType attributionType = IntentionUtils.getAttributionType(subMetricIntention, IntentionStatus.INTENTION_ATTRIBUTION_ANALYSIS);
        setStartAndEndValue(attributionAnalysisPreviewResult, attributionNodeVariable, attributionType);
    }

    /**
     * Maps the four arithmetic operation types one-to-one onto expression operators; any other
     * value throws.
     */
    @NotNull
    private static AttributionOperator transferOperator(OperationType operationType) {
        AttributionOperator attributionOperator = null;
        switch (operationType) {
            case ADD:
                attributionOperator = AttributionOperator.ADDITION;
                break;
            case SUBTRACT:
                attributionOperator = AttributionOperator.SUBTRACTION;
                break;
            case MULTIPLY:
                attributionOperator = AttributionOperator.MULTIPLY;
                break;
            case DIVIDE:
                attributionOperator = AttributionOperator.DIVIDE;
                break;
            default:
                throw new RuntimeException("Unsupported operation type: " + operationType);
        }
        return attributionOperator;
    }

    /**
     * Fetches how a metric is composed from the model attribution service, found through the
     * stable manager's context, and rethrows engine exceptions unchecked. It serves both tree
     * building and the hasChildren flag.
     */
    private static AttributionResponseBean getIndexAttribution(UserAuthority userAuthority, String fieldId) {
        AttributionResponseBean indexAttribution = null;
        try {
            indexAttribution = ((ModelAttributionService) StableManager.getContext()
                    .getServiceBean(ModelAttributionService.class))
                    .getIndexAttribution(fieldId, userAuthority);
        } catch (FineEngineException e) {
            throw new RuntimeException(e);
        }
        return indexAttribution;
    }

}
