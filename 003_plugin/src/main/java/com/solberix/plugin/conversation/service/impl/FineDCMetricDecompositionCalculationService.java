/*
 * Builds a metric decomposition tree for one query round of a conversation session and stores it
 * on that round. Each public entry point finds the round, gets a chart preview for the root
 * metric, and fetches the metric's attribution expression. It then passes these to the tree
 * builder. The builder turns the expression into linked variable nodes, fills leaf start and end
 * values with one preview query per authorised leaf, runs the decomposition analyzer, and converts
 * the result into a DTO whose children pair by index with the analyzer results. Failures inside
 * each entry point's try block are logged, written to session history as the round's error, and
 * rethrown.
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
import com.solberix.plugin.ai.base.model.intent.Calculation;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.intent.IntentionUtils;
import com.solberix.plugin.ai.base.model.intent.MetricModel;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableFieldDataBean;
import com.solberix.plugin.ai.base.schema.TableSchemaBean;
import com.solberix.plugin.conversation.attribution.AttributionMetricAndOperator;
import com.solberix.plugin.conversation.attribution.DecompositionAttributionAnalyzer;
import com.solberix.plugin.conversation.bean.attribution.expression.AttributionBinaryVariable;
import com.solberix.plugin.conversation.bean.attribution.expression.AttributionNodeVariable;
import com.solberix.plugin.conversation.bean.attribution.expression.AttributionOperator;
import com.solberix.plugin.conversation.bean.attribution.expression.AttributionVariable;
import com.solberix.plugin.conversation.bean.attribution.expression.result.AttributionMetricResult;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.attribution.AttributionType;
import com.solberix.plugin.conversation.dto.attribution.decomposition.AttributionDecompositionNodeDTO;
import com.solberix.plugin.conversation.dto.attribution.decomposition.DecompositionResult;
import com.solberix.plugin.conversation.dto.common.ConversationWebErrorInfoDTO;
import com.solberix.plugin.conversation.exception.session.AIQueryHistoryRoundNotFoundException;
import com.solberix.plugin.conversation.exception.session.AISessionNotFocusSubjectException;
import com.solberix.plugin.conversation.service.ConversationCalculationService;
import com.solberix.plugin.conversation.service.ConversationSessionHistoryService;
import com.solberix.plugin.conversation.service.ConversationSessionService;
import com.solberix.plugin.conversation.service.MetricDecompositionCalculationService;
import com.solberix.plugin.conversation.service.helper.AttributionResultHelper;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.ConversationSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.session.history.ConversationHistoryRound;
import com.solberix.plugin.conversation.session.history.ConversationResolvedChart;
import com.solberix.plugin.conversation.util.ConversationErrorUtil;
import com.solberix.service.StableManager;
import com.solberix.utils.CollectionUtils;
import com.fr.log.FineLoggerFactory;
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
 * @Description 指标分解服务
 **/
@AutoBind
public class FineDCMetricDecompositionCalculationService implements MetricDecompositionCalculationService {
    /**
     * The four collaborators are looked up from ConversationContext once, while the instance is
     * constructed, so those beans must already be registered when this service is created.
     */
    private final ConversationCalculationService conversationCalculationService = ConversationContext.getBean(ConversationCalculationService.class);
    private final DecompositionAttributionAnalyzer decompositionAttributionAnalyzer = ConversationContext.getBean(DecompositionAttributionAnalyzer.class);
    private final ConversationSessionHistoryService sessionHistoryService = ConversationContext.getBean(ConversationSessionHistoryService.class);
    private final ConversationSessionService sessionService = ConversationContext.getBean(ConversationSessionService.class);

    /**
     * Decomposes the round's own main metric. The intention, model id and preview all come from
     * the stored round, and a freshly computed preview is used only when the round holds none.
     */
    @Override
    public AttributionDecompositionNodeDTO getMainMetricDecompositionAttribution(String queryId, String chatSessionId, UserAuthority userAuthority) {
        // 根据queryId获取会话历史轮次，如果不存在，抛出异常
        ConversationChatSession conversationSession = sessionService.getConversationChatSession(chatSessionId);
        // The round lookup sits outside the try block, so a missing queryId throws
        // AIQueryHistoryRoundNotFoundException without writing an error into session history.
        ConversationHistoryRound historyRound = conversationSession.getHistoryRoundByQueryId(queryId).orElseThrow(() -> new AIQueryHistoryRoundNotFoundException(queryId));
        try {
            ConversationSubjectSessionInfo subjectSessionInfo = conversationSession.getConversationSubjectInfoBySubjectId(historyRound.getSubjectId());
            // Only the first resolved chart's intention is read; an empty chart list throws
            // IndexOutOfBoundsException, which the catch block records and rethrows.
            Intention intention = historyRound.getResolvedCharts().get(0).getIntention();
            //主指标时的Model，都是原来的
            String modelId = historyRound.getModelId();
            Optional<BIResult> historyPreviewResultOptional = conversationSession.getHistoryRoundBIResult(queryId,null);
            // 优先使用历史轮次中保存的结果，没有时取该queryId计算结果中的最后一个
            BIResult biPreviewResult = historyPreviewResultOptional.orElseGet(() -> {
                // When the list is null or empty, biPreviewResult becomes null.
                // setStartAndEndValue then fails its instanceof check, so the root keeps empty
                // start and end values and its decomposition result has null fluctuation and
                // growth rate.
                List<BIResult> resultList = conversationCalculationService.getDataFromQueryId(queryId, chatSessionId, userAuthority);
                return CollectionUtils.isEmpty(resultList) ? null : resultList.get(resultList.size() - 1);
            });
            List<Calculation> calculationList = intention.getCalculation_list();
            // An empty or missing calculation list becomes a RuntimeException here, so the catch
            // block records it as a round error before any attribution lookup is attempted.
            if (CollectionUtils.isEmpty(calculationList)) {
                throw new RuntimeException("Intention has no calculation list");
            }
            // Only the first calculation drives the decomposition; a metric that is not a
            // MetricModel fails this cast with ClassCastException, which is recorded like any
            // other error.
            Calculation calculation = calculationList.get(0);
            MetricModel parentMetric = (MetricModel) calculation.getMetric();
            // The resolved field id is the key for the attribution lookup, and it also becomes the
            // root node's metric id in the returned DTO.
            String fieldId = AttributionResultHelper.getFieldIdByTransferModelId(AttributionResultHelper.getModelId(subjectSessionInfo, historyRound), subjectSessionInfo, parentMetric);
            AttributionDecompositionNodeDTO parentNodeVariable = buildAttributionDecompositionTree(userAuthority, fieldId, subjectSessionInfo,
                    intention, conversationSession, modelId, biPreviewResult, parentMetric,queryId);
            // A null tree means the attribution had zero or more than one top-level operation; it
            // is reported with the same message that getMetricDecompositionAttribution throws for
            // that case.
            if (parentNodeVariable == null) {
                throw new RuntimeException("IndexAttributionInfoBean Operations size must be 1");
            }
            //保存到session history中
            historyRound.setAttributionDecompositionNodeDTO(parentNodeVariable);
            sessionHistoryService.updateAttributionDecompositionNodeSnapshot(chatSessionId, queryId, parentNodeVariable);
            return parentNodeVariable;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("get main metric decomposition attribution error", e);
            ConversationWebErrorInfoDTO webErrorInfoDTO = ConversationErrorUtil.getWebErrorInfoFromException(e);
            sessionHistoryService.saveSessionContextAndHistoryResultError(conversationSession, queryId, webErrorInfoDTO.getErrorCode(), webErrorInfoDTO.getErrorMessage());
            throw e;
        }
    }


    /**
     * Returns null rather than throwing when the attribution for fieldId does not have exactly one
     * top-level operation; both callers in this class turn that null into an exception.
     */
    @Nullable
    public AttributionDecompositionNodeDTO buildAttributionDecompositionTree(UserAuthority userAuthority, String fieldId, ConversationSubjectSessionInfo subjectSessionInfo,
                                                                             Intention intention, ConversationSession conversationSession, String modelId,
                                                                             BIResult metricBIPreviewResult, MetricModel parentMetric,String queryId) {
        AttributionResponseBean attributionResponseBean = getIndexAttribution(userAuthority, fieldId);
        IndexAttributionInfoBean indexAttribution = attributionResponseBean.getIndexAttribution();
        List<AttributionOperationInfoBean> operations = indexAttribution.getOperations();
        // isNotEmpty also guards a null operations list, so size() is never reached with null.
        if (CollectionUtils.isNotEmpty(operations) && operations.size() == 1) {
            return buildAttributionDecompositionTree(userAuthority, fieldId, subjectSessionInfo, intention, conversationSession, modelId, metricBIPreviewResult, parentMetric, attributionResponseBean, operations,queryId);
        }
        return null;
    }

    /**
     * Builds the root node and hangs the converted expression of the single operation under it. It
     * also fills the root's start and end values from the given preview. The tree, including every
     * leaf's queried values, is complete before analysis runs, and the DTO conversion then pairs
     * the analyzer's results with the flattened tree.
     */
    @NotNull
    private AttributionDecompositionNodeDTO buildAttributionDecompositionTree(UserAuthority userAuthority, String fieldId, ConversationSubjectSessionInfo subjectSessionInfo,
                                                                              Intention intention, ConversationSession conversationSession, String modelId,
                                                                              BIResult biPreviewResult, MetricModel parentMetric, AttributionResponseBean attributionResponseBean,
                                                                              List<AttributionOperationInfoBean> operations,String queryId) {
        AttributionNodeVariable parentNodeVariable = new AttributionNodeVariable();
        //给根节点设置metricId
        parentNodeVariable.setMetricId(attributionResponseBean.getId());
        SubjectSchemaBean schemaBean = subjectSessionInfo.getSchemaBean();
        // Only operations.get(0) is converted; both callers have already ensured the list holds
        // exactly one operation.
        AttributionVariable attributionVariable = transferAttributionBinaryVariable(operations.get(0), intention, schemaBean, conversationSession, modelId, userAuthority,queryId);
        // The child link is where flattenExpression and the analyzer start from the root; the
        // parent link mirrors what the converter sets on every non-null subtree.
        attributionVariable.setParent(parentNodeVariable);
        parentNodeVariable.setChildren(attributionVariable);
        //给根节点的startValue和endValue赋值
        AttributionType attributionType = IntentionUtils.getAttributionType(intention, IntentionStatus.INTENTION_ATTRIBUTION_ANALYSIS);
        setStartAndEndValue(biPreviewResult, parentNodeVariable, attributionType);
        // These results are later paired by position with the flattened expression, and the
        // conversion throws if the two lists differ in length.
        List<AttributionMetricResult> resultList = this.decompositionAttributionAnalyzer.analysis(parentNodeVariable);
        // The root DTO is named after the metric's table_field and identified by fieldId.
        return transferAttributionDecompositionNodeDTO(parentNodeVariable, parentMetric.getTable_field(), fieldId, resultList, schemaBean, userAuthority);
    }

    /**
     * Decomposes a chosen sub-metric of the round. metricId is both the attribution lookup key and
     * a field id in the subject schema. A new preview is computed for a copy of the round's
     * intention in which the first calculation's metric is replaced by this one.
     */
    @Override
    public AttributionDecompositionNodeDTO getMetricDecompositionAttribution(String metricId, String queryId, String chatSessionId, UserAuthority userAuthority) {
        // 根据queryId获取会话历史轮次，如果不存在，抛出异常
        ConversationChatSession conversationSession = sessionService.getConversationChatSession(chatSessionId);
        ConversationHistoryRound historyRound = conversationSession.getHistoryRoundByQueryId(queryId).orElseThrow(() -> new AIQueryHistoryRoundNotFoundException(queryId));
        try {
            ConversationSubjectSessionInfo subjectSessionInfo = conversationSession.getConversationSubjectInfoBySubjectId(historyRound.getSubjectId());
            Intention intention = historyRound.getResolvedCharts().get(0).getIntention();
            String modelId = historyRound.getModelId();
            List<Calculation> calculationList = intention.getCalculation_list();
            if (CollectionUtils.isEmpty(calculationList)) {
                throw new RuntimeException("Intention has no calculation list");
            }
            Calculation calculation = calculationList.get(0);
            MetricModel originMetric = (MetricModel) calculation.getMetric();
            AttributionResponseBean attributionResponseBean = getIndexAttribution(userAuthority, metricId);
            IndexAttributionInfoBean indexAttribution = attributionResponseBean.getIndexAttribution();
            List<AttributionOperationInfoBean> operations = indexAttribution.getOperations();
            // Unlike the main-metric path, a wrong operation count is rejected here, before any
            // preview query is run.
            if (CollectionUtils.isEmpty(operations) || operations.size() != 1) {
                throw new RuntimeException("IndexAttributionInfoBean Operations size must be 1");
            }
            // Throws when metricId is not a field of the subject schema or its table cannot be
            // found; the new model keeps the original metric's aggregation function.
            MetricModel parentMetricModel = getMetricModel(metricId, subjectSessionInfo, originMetric);
            Intention metricIntention = IntentionUtils.copyIntentWithNewMetric(intention, calculation, parentMetricModel);
            // This preview supplies only the root's start and end values; the leaves run their own
            // preview queries while the tree is built.
            BIResult attributionAnalysisPreviewResult = conversationCalculationService.getAttributionAnalysisPreviewResult(conversationSession, userAuthority, metricIntention, modelId,queryId);
            // The original intention is passed on here, not metricIntention, so each sub-metric
            // query is derived from the round's own intention.
            AttributionDecompositionNodeDTO parentNodeVariable = buildAttributionDecompositionTree(userAuthority, metricId, subjectSessionInfo, intention, conversationSession, modelId, attributionAnalysisPreviewResult, parentMetricModel, attributionResponseBean, operations,queryId);
            //保存到session history中
            historyRound.setAttributionDecompositionNodeDTO(parentNodeVariable);
            sessionHistoryService.updateAttributionDecompositionNodeSnapshot(chatSessionId, queryId, parentNodeVariable);
            return parentNodeVariable;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("get metric decomposition attribution error", e);
            ConversationWebErrorInfoDTO webErrorInfoDTO = ConversationErrorUtil.getWebErrorInfoFromException(e);
            sessionHistoryService.saveSessionContextAndHistoryResultError(conversationSession, queryId, webErrorInfoDTO.getErrorCode(), webErrorInfoDTO.getErrorMessage());
            throw e;
        }
    }

    /**
     * Follows the same flow as getMainMetricDecompositionAttribution, but with a caller-supplied
     * intention and a preview that is always recomputed from it, never read from the stored round.
     */
    @Override
    public AttributionDecompositionNodeDTO getMainMetricDecompositionAttributionByIntention(String queryId, String chatSessionId, UserAuthority userAuthority, Intention modifyIntention) {
        ConversationChatSession conversationSession = sessionService.getConversationChatSession(chatSessionId);
        ConversationHistoryRound historyRound = conversationSession.getHistoryRoundByQueryId(queryId).orElseThrow(() -> new AIQueryHistoryRoundNotFoundException(queryId));
        try {
            // Subject info is looked up by queryId here, while the field id below is resolved
            // against the session's focusing subject; each is passed to a different step.
            ConversationSubjectSessionInfo subjectSessionInfo = conversationSession.getConversationSubjectInfoByQueryId(queryId);
            //主指标时的Model，都是原来的
            String modelId = historyRound.getModelId();
            // The preview query runs before the calculation list is validated, so an intention
            // with no calculations still costs one preview query before it fails.
            BIResult biPreviewResult = conversationCalculationService.getAttributionAnalysisPreviewResult(conversationSession, userAuthority, modifyIntention, modelId,queryId);
            // With no focusing subject, AISessionNotFocusSubjectException is thrown and recorded
            // as the round's error.
            ConversationSubjectSessionInfo conversationSubjectSessionInfo = conversationSession.getFocusingSubject().orElseThrow(AISessionNotFocusSubjectException::new);
            List<Calculation> calculationList = modifyIntention.getCalculation_list();
            if (CollectionUtils.isEmpty(calculationList)) {
                throw new RuntimeException("Intention has no calculation list");
            }
            Calculation calculation = calculationList.get(0);
            MetricModel parentMetric = (MetricModel) calculation.getMetric();
            String fieldId = AttributionResultHelper.getFieldIdByTransferModelId(AttributionResultHelper.getModelId(subjectSessionInfo, historyRound), conversationSubjectSessionInfo, parentMetric);
            AttributionDecompositionNodeDTO parentNodeVariable = buildAttributionDecompositionTree(userAuthority, fieldId, subjectSessionInfo, modifyIntention, conversationSession, modelId, biPreviewResult, parentMetric,queryId);
            if (parentNodeVariable == null) {
                throw new RuntimeException("IndexAttributionInfoBean Operations size must be 1");
            }
            //保存到session history中
            historyRound.setAttributionDecompositionNodeDTO(parentNodeVariable);
            sessionHistoryService.updateAttributionDecompositionNodeSnapshot(chatSessionId, queryId, parentNodeVariable);
            return parentNodeVariable;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("get main metric decomposition attribution by intention error", e);
            ConversationWebErrorInfoDTO webErrorInfoDTO = ConversationErrorUtil.getWebErrorInfoFromException(e);
            sessionHistoryService.saveSessionContextAndHistoryResultError(conversationSession, queryId, webErrorInfoDTO.getErrorCode(), webErrorInfoDTO.getErrorMessage());
            throw e;
        }
    }

    /**
     * Builds a MetricModel for the field metricId. Its transfer name fills both name arguments,
     * the table name comes from the table holding the field, and the aggregation function is
     * copied from parentMetric.
     */
    @NotNull
    private static MetricModel getMetricModel(String metricId, ConversationSubjectSessionInfo subjectSessionInfo, MetricModel parentMetric) {
        SubjectSchemaBean schemaBean = subjectSessionInfo.getSchemaBean();
        Optional<TableFieldDataBean> fieldDataBeanByFieldId = schemaBean.findFieldDataBeanByFieldId(metricId);
        if (!fieldDataBeanByFieldId.isPresent()) {
            throw new RuntimeException("Metric not found in subjectSchema, metric id: " + metricId);
        }
        TableFieldDataBean metricTableField = fieldDataBeanByFieldId.get();
        String metricTransferName = metricTableField.getFieldData().getField().getTransferName();

        // The table is found by the id stored on the field data, not by metricId directly.
        Optional<TableSchemaBean> tableByFieldId = schemaBean.findTableByFieldId(metricTableField.getFieldData().getField().getId());
        if (!tableByFieldId.isPresent()) {
            throw new RuntimeException("Table not found in subjectSchema, field id: " + metricTableField.getFieldData().getField().getId());
        }
        return new MetricModel(metricTransferName, parentMetric.getAgg_func(), metricTransferName, tableByFieldId.get().getTableName(), false, Collections.emptyList(), Collections.emptyMap());
    }

    /**
     * Converts the analysed tree into a two-level DTO: the root plus one child per flattened
     * entry, with operators kept between neighbouring children. Only the root gets a children
     * list.
     */
    @NotNull
    private static AttributionDecompositionNodeDTO transferAttributionDecompositionNodeDTO(AttributionNodeVariable parentNodeVariable, String parentMetricName, String parentMetricId,
                                                                                           List<AttributionMetricResult> resultList, SubjectSchemaBean schemaBean, UserAuthority userAuthority) {
        // Flattens the expression below the root into metric and operator pairs; entry i is
        // matched with resultList entry i in the loop below.
        List<AttributionMetricAndOperator> attributionMetricAndOperators = AttributionMetricAndOperator.flattenExpression(parentNodeVariable.getChildren(), null, null);
        AttributionDecompositionNodeDTO parentNodeDTO = new AttributionDecompositionNodeDTO();
        parentNodeDTO.setMetricName(parentMetricName);
        parentNodeDTO.setMetricId(parentMetricId);
        Double startValue = parentNodeVariable.getStartValue();
        Double endValue = parentNodeVariable.getEndValue();
        // The root gets no contribution value; only children carry the analyzer's attribution.
        DecompositionResult decompositionResult = calculateDecompositionResult(startValue, endValue, null);
        parentNodeDTO.setDecompositionResult(decompositionResult);

        // Pairing by index needs both lists to have the same length, so a mismatch aborts the
        // whole conversion.
        if (resultList.size() != attributionMetricAndOperators.size()) {
            throw new RuntimeException("AttributionMetricAndOperator size must be equal to resultList size");
        }

        List<AttributionDecompositionNodeDTO> nodeChildren = new java.util.ArrayList<>();
        List<AttributionOperator> attributionOperators = new java.util.ArrayList<>();
        for (int i = 0; i < attributionMetricAndOperators.size(); i++) {
            AttributionMetricAndOperator subAttributionMetricAndOperator = attributionMetricAndOperators.get(i);
            AttributionMetricResult attributionMetricResult = resultList.get(i);
            AttributionDecompositionNodeDTO childNodeDTO = new AttributionDecompositionNodeDTO();
            String subMetricId = subAttributionMetricAndOperator.getMetric().getMetricId();
            Optional<TableFieldDataBean> fieldDataBeanByFieldId = schemaBean.findFieldDataBeanByFieldId(subMetricId);
            // A sub-metric missing from the schema keeps its id but gets no name.
            fieldDataBeanByFieldId.ifPresent(tableFieldDataBean -> childNodeDTO.setMetricName(tableFieldDataBean.getFieldData().getField().getTransferName()));
            childNodeDTO.setMetricId(subMetricId);
            // Example: a child with start 80.0, end 100.0 and attribution 0.6 gets fluctuation
            // 20.0, growth rate 0.25 and contribution 0.6.
            DecompositionResult subMetricDecompositionResult = calculateDecompositionResult(subAttributionMetricAndOperator.getMetric().getStartValue(),
                    subAttributionMetricAndOperator.getMetric().getEndValue(), attributionMetricResult.getAttribution());
            childNodeDTO.setDecompositionResult(subMetricDecompositionResult);
            nodeChildren.add(childNodeDTO);
            AttributionOperator operator = subAttributionMetricAndOperator.getOperator();
            attributionOperators.add(operator);
            // Each child and the root trigger one attribution lookup and one index lookup here, so
            // three children mean four of each; a child whose index is not found aborts the
            // conversion.
            setHasChildrenAndMetricExtraInfo(userAuthority, subMetricId, childNodeDTO);
        }
        parentNodeDTO.setChildren(nodeChildren);
        setHasChildrenAndMetricExtraInfo(userAuthority, parentMetricId, parentNodeDTO);
        // After the removal the operator list is one shorter than the children list: three
        // children leave two operators, one for each neighbouring pair.
        if (CollectionUtils.isNotEmpty(attributionOperators)) {
            //移除第一个子指标对应的运算符
            attributionOperators.remove(0);
        }
        parentNodeDTO.setOperators(attributionOperators);
        return parentNodeDTO;
    }

    /**
     * Fills the node's semantic type and index description, and sets hasChildren to whether the
     * metric's own attribution has any operations at all.
     */
    private static void setHasChildrenAndMetricExtraInfo(UserAuthority userAuthority, String metricId, AttributionDecompositionNodeDTO nodeDTO) {
        //设置nodeDTO children是否为空
        AttributionResponseBean indexAttribution = getIndexAttribution(userAuthority, metricId);
        AttributionDecompositionNodeDTO.MetricExtraInfo metricExtraInfo = new AttributionDecompositionNodeDTO.MetricExtraInfo();
        SemanticType semanticType = indexAttribution.getSemanticType();
        // A null semantic type leaves that field unset instead of failing.
        if (semanticType != null) {
            metricExtraInfo.setSemanticType(semanticType.name());
        }
        // An unknown index id throws, unlike a missing semantic type.
        FineIndexVO fineIndexVO = getIndex(metricId).orElseThrow(() -> new RuntimeException("Index not found for id: " + metricId));
        String description = fineIndexVO.getDescription();
        metricExtraInfo.setDescription(description);
        nodeDTO.setMetricExtraInfo(metricExtraInfo);
        nodeDTO.setHasChildren(indexAttribution.getIndexAttribution() != null && CollectionUtils.isNotEmpty(indexAttribution.getIndexAttribution().getOperations()));
    }

    /**
     * Converts the checked FineEngineException into an unchecked RuntimeException with the
     * original as its cause; an empty Optional is returned to the caller unchanged.
     */
    private static Optional<FineIndexVO> getIndex(String indexId) {
        try {
            return ModelCellManager.getCell().indexCell().getIndex(indexId);
        } catch (FineEngineException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Example: start 80.0 and end 100.0 give fluctuation 20.0 and growth rate 0.25. A start of 0.0
     * gives a null growth rate. A null start or end gives null fluctuation, growth rate and
     * contribution, even when a contribution was passed.
     */
    @NotNull
    private static DecompositionResult calculateDecompositionResult(@Nullable Double startValue, @Nullable Double endValue, @Nullable Double contribution) {
        if (startValue == null || endValue == null) {
            return new DecompositionResult(startValue, endValue, null, null,null);
        }
        double fluctuation = endValue - startValue;
        Double growthRate = startValue == 0 ? null : fluctuation / startValue;
        return new DecompositionResult(startValue, endValue, fluctuation, growthRate,contribution);
    }

    /**
     * Reads values only from a VanChartPreviewResult whose domains map has exactly one entry; any
     * other result type, a null result or another domain count leaves the node unchanged.
     */
    private static void setStartAndEndValue(BIResult biPreviewResult, AttributionNodeVariable parentNodeVariable, AttributionType attributionType) {
        if (biPreviewResult instanceof VanChartPreviewResult) {
            VanChartPreviewResult vanChartPreviewResult = (VanChartPreviewResult) biPreviewResult;
            Shared shared = vanChartPreviewResult.getShared();
            VanDataModelProvider vanDataModelProvider = shared.getData();
            List<List<Object>> colData = vanDataModelProvider.getColData();
            Map<String, Object[]> domains = vanChartPreviewResult.getDomains();
            if (domains.size() == 1) {
                // The single domain entry's values, turned into strings in their array order, are
                // the field names used to pick data columns.
                List<String> orderedFieldNames = domains.values().stream().flatMap(Arrays::stream).map(Object::toString).collect(Collectors.toList());
                //第一个字段的值作为startValue，第二个字段的值作为endValue
                if (attributionType == AttributionType.FLUCTUATION) {
                    // FLUCTUATION needs at least two names and SINGLE_DATE at least four; fewer
                    // throw IndexOutOfBoundsException.
                    String firstFieldName = orderedFieldNames.get(0);
                    String secondFieldName = orderedFieldNames.get(1);
                    setStartAndEndValueByDataModel(parentNodeVariable, vanDataModelProvider, firstFieldName, colData, secondFieldName);
                } else if (attributionType == AttributionType.SINGLE_DATE) {
                    //第四个字段的值作为startValue，第一个字段的值作为endValue
                    String endValueFieldName = orderedFieldNames.get(0);
                    String startValueFieldName = orderedFieldNames.get(3);
                    setStartAndEndValueByDataModel(parentNodeVariable, vanDataModelProvider, startValueFieldName, colData, endValueFieldName);
                }
            }
        }
    }

    /**
     * Each column of colData lines up with the same index in fields. Only the first row of each
     * column is read, so any further rows are ignored.
     */
    private static void setStartAndEndValueByDataModel(AttributionNodeVariable parentNodeVariable, VanDataModelProvider vanDataModelProvider, String startValueFieldName, List<List<Object>> colData, String endValueFieldName) {
        List<Field> fields = vanDataModelProvider.getFields();
        // A name not found in fields gives -1, and colData.get(-1) then throws
        // IndexOutOfBoundsException.
        int firstFieldIndex = getFieldIndexByFieldName(fields, startValueFieldName);
        Object startValue = colData.get(firstFieldIndex).get(0);
        // Only a Double is stored; an Integer, Long, BigDecimal or null cell leaves the value
        // unset, which later yields null fluctuation and growth rate.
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
     * Scans in order and returns the first index whose name equals fieldName, or -1.
     * StringUtils.equals is null-safe, so a null fieldName matches only a field whose name is
     * null.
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
     * Recursively converts an attribution operation into the expression tree. Combined operations
     * become binary nodes with converted sides and a mapped operator, single operations become
     * leaf nodes, and any other type throws.
     */
    @Nullable
    private AttributionVariable transferAttributionBinaryVariable(AttributionOperationInfoBean operation, Intention originIntention, SubjectSchemaBean subjectSchemaBean,
                                                                  ConversationSession conversationSession, String modelId, UserAuthority userAuthority,String queryId) {
        if (operation instanceof CombinedAttributionOperationInfoBean) {
            CombinedAttributionOperationInfoBean combinedOperation = (CombinedAttributionOperationInfoBean) operation;
            // Null sides in the operation bean itself are rejected, whereas a side that converts
            // to null is kept.
            if (combinedOperation.getLeft() == null || combinedOperation.getRight() == null) {
                throw new RuntimeException("CombinedAttributionOperationInfoBean left or right is null");
            }
            AttributionBinaryVariable attributionBinaryVariable = new AttributionBinaryVariable();
            AttributionOperationInfoBean attributionOperationInfoBean = combinedOperation.getLeft();
            //左右都返回null时，此处只需要接收就行
            AttributionVariable leftVariable = transferAttributionBinaryVariable(attributionOperationInfoBean, originIntention, subjectSchemaBean, conversationSession, modelId, userAuthority,queryId);
            if (leftVariable != null) {
                leftVariable.setParent(attributionBinaryVariable);
            }
            AttributionOperationInfoBean rightAttributionOperationInfoBean = combinedOperation.getRight();
            AttributionVariable rightVariable = transferAttributionBinaryVariable(rightAttributionOperationInfoBean, originIntention, subjectSchemaBean, conversationSession, modelId, userAuthority,queryId);
            if (rightVariable != null) {
                rightVariable.setParent(attributionBinaryVariable);
            }
            attributionBinaryVariable.setLeft(leftVariable);
            attributionBinaryVariable.setRight(rightVariable);
            OperationType operationType = combinedOperation.getOperationType();
            // The operator is mapped only after both sides have been converted, including their
            // preview queries, so an unsupported or null operation type fails after that work is
            // done.
            AttributionOperator attributionOperator = transferOperator(operationType);
            attributionBinaryVariable.setOperator(attributionOperator);
            return attributionBinaryVariable;
        } else if (operation instanceof SingleAttributionOperationInfoBean) {
            ModelElementPublishInfoBean modelElementPublishInfoBean = ((SingleAttributionOperationInfoBean) operation).getIndex();
            if (modelElementPublishInfoBean == null) {
                throw new RuntimeException("SingleAttributionOperationInfoBean index is null");
            }
            AttributionNodeVariable attributionNodeVariable = new AttributionNodeVariable();
            // The metric id is set before the status check, but a leaf whose publish status is
            // NORMAL is dropped and null is returned.
            attributionNodeVariable.setMetricId(modelElementPublishInfoBean.getId());
            if (modelElementPublishInfoBean.getPublishStatus() == PublishStatus.NORMAL) {
                return null;
            }
            //设置startValue和endValue
            if (modelElementPublishInfoBean.isHasAuth()) {
                setSubMetricStartValueAndEndValue(originIntention, subjectSchemaBean, conversationSession, modelId, userAuthority, attributionNodeVariable,queryId);
            }
            return attributionNodeVariable;
        }
        throw new RuntimeException("Unsupported AttributionOperationInfoBean type: " + operation.getClass().getName());
    }

    /**
     * Runs one preview query for a single leaf. It swaps the metric of the round's first
     * calculation for the leaf's field, keeps the original aggregation function, and reads the
     * leaf's start and end values from that preview.
     */
    private void setSubMetricStartValueAndEndValue(Intention originIntention,
                                                   SubjectSchemaBean subjectSchemaBean,
                                                   ConversationSession conversationSession,
                                                   String modelId,
                                                   UserAuthority userAuthority,
                                                   AttributionNodeVariable attributionNodeVariable,String queryId) {
        List<Calculation> calculationList = originIntention.getCalculation_list();
        // The public entry points in this class have already rejected an empty calculation list
        // before the tree is built.
        Calculation calculation = calculationList.get(0);
        // The field must belong to the given model id as well as match the leaf's metric id;
        // otherwise the leaf silently stays without values.
        Optional<TableFieldDataBean> fieldDataBeanByFieldId = subjectSchemaBean.findFieldDataBeanByModelIdAndFieldId(modelId, attributionNodeVariable.getMetricId());
        //找不到字段时直接返回，startValue和endValue保持为空
        if (!fieldDataBeanByFieldId.isPresent()) {
            return;
        }
        TableFieldDataBean subMetricDataBean = fieldDataBeanByFieldId.get();
        MetricModel originMetric = (MetricModel) calculation.getMetric();
        String subMetricTransferName = subMetricDataBean.getFieldData().getField().getTransferName();
        // A found field whose table is missing throws, unlike a missing field, which just returns.
        TableSchemaBean tableSchemaBean = subjectSchemaBean.findTableByTableId(subMetricDataBean.getTableId()).orElseThrow(() -> new RuntimeException("Table not found in subjectSchema, table id: " + subMetricDataBean.getTableId()));
        MetricModel subjectMetricModel = new MetricModel(subMetricTransferName, originMetric.getAgg_func(), subMetricTransferName, tableSchemaBean.getTableName(), false, Collections.emptyList(), Collections.emptyMap());
        Intention subMetricIntention = IntentionUtils.copyIntentWithNewMetric(originIntention, calculation, subjectMetricModel);
        BIResult attributionAnalysisPreviewResult = conversationCalculationService.getAttributionAnalysisPreviewResult(conversationSession, userAuthority, subMetricIntention, modelId,queryId);
        // The attribution type is read from the sub-metric intention that was queried, and it
        // decides which preview columns become the leaf's start and end.
        AttributionType attributionType = IntentionUtils.getAttributionType(subMetricIntention, IntentionStatus.INTENTION_ATTRIBUTION_ANALYSIS);
        setStartAndEndValue(attributionAnalysisPreviewResult, attributionNodeVariable, attributionType);
    }

    /**
     * 将OperationType转换为AttributionOperator
     *
     * @param operationType 操作类型
     * @return 归因操作符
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
     * 获取指定指标的归因结果
     *
     * @param userAuthority 用户权限
     * @param fieldId       字段ID
     * @return 归因响应Bean
     */
    private static AttributionResponseBean getIndexAttribution(UserAuthority userAuthority, String fieldId) {
        AttributionResponseBean indexAttribution = null;
        try {
            indexAttribution = ((ModelAttributionService) StableManager.getContext().getServiceBean(ModelAttributionService.class)).getIndexAttribution(fieldId, userAuthority);
        } catch (FineEngineException e) {
            throw new RuntimeException(e);
        }
        return indexAttribution;
    }
}
