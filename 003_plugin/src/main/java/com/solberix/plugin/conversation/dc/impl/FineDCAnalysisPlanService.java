/*
 * Turns configured data-center analysis plans into recommendation cards and into chart answers.
 * recommendAnalysisPlanCards matches the metrics of recognized intentions against each trigger's
 * main field and collects that plan's non-empty trigger questions into one card. analysisPlan
 * picks a plan, either from precomputed cluster matches or by similarity search over triggers with
 * dimension and date tokens removed. It then rewrites each chart query of the plan with the user's
 * dimension values, dates and dimensions, runs intent detection and chart calculation, and fills
 * metric and dimension placeholders in the conclusions. All collaborators are fetched from
 * ConversationContext when the object is constructed, so they must already be registered by then.
 */
package com.solberix.plugin.conversation.dc.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.intent.MetricModel;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.model.sentence.QueryToken;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.conversation.bean.ChartResolutionParams;
import com.solberix.plugin.conversation.bean.chat.AIIntentionBean;
import com.solberix.plugin.conversation.bean.common.ComparedSentences;
import com.solberix.plugin.conversation.bean.config.analysis.AnalysisPlanChartConfigBean;
import com.solberix.plugin.conversation.bean.config.analysis.AnalysisPlanConfigBean;
import com.solberix.plugin.conversation.bean.dc.relation.RelatedFieldInfo;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.bean.session.config.analysis.AnalysisPlanTriggersBean;
import com.solberix.plugin.conversation.connector.AIConnector;
import com.solberix.plugin.conversation.connector.CopilotConnector;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.Conditional;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.context.DCCondition;
import com.solberix.plugin.conversation.dc.DCAnalysisPlanService;
import com.solberix.plugin.conversation.dc.DCFieldRelationService;
import com.solberix.plugin.conversation.dc.DCManageService;
import com.solberix.plugin.conversation.dto.card.CardType;
import com.solberix.plugin.conversation.dto.card.RecommendCardDTO;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.dto.chat.AIResolvedChartDTO;
import com.solberix.plugin.conversation.dto.common.ConclusionDTO;
import com.solberix.plugin.conversation.i18n.utils.ConversationI18nUtils;
import com.solberix.plugin.conversation.repository.AnalysisPlanConfigRepo;
import com.solberix.plugin.conversation.service.ChartTypeService;
import com.solberix.plugin.conversation.service.ConversationCalculationService;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.ConversationSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.type.WordType;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.utils.CollectionUtils;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@AutoBind
@Conditional(DCCondition.class)
public class FineDCAnalysisPlanService implements DCAnalysisPlanService {
    // 数据中心智能问答独有部分，自定义分析卡片

    private final CopilotConnector copilotConnector = ConversationContext.getBean(CopilotConnector.class);

    /**
     * Used both to re-cut question sentences and to detect intents for each chart query of a plan.
     */
    private final AIConnector aiConnector = ConversationContext.getBean(AIConnector.class);

    /**
     * Builds the final chart DTO from the parameters assembled in
     * getResolvedChartFromAnalysisPlan.
     */
    private final ConversationCalculationService conversationCalculationService = ConversationContext.getBean(ConversationCalculationService.class);

    /**
     * Supplies current metric and dimension values for conclusion placeholders;
     * recommendAnalysisPlanCards returns early when it is null.
     */
    private final DCManageService dcManageService = ConversationContext.getBean(DCManageService.class);
    /**
     * Gives the related-field scope passed to intent detection, only for data-center subjects.
     */
    private final DCFieldRelationService fieldRelationService = ConversationContext.getBean(DCFieldRelationService.class);

    /**
     * Looked up by trigger config id; plans whose id has no stored config are skipped rather than
     * failing.
     */
    private final AnalysisPlanConfigRepo analysisPlanConfigRepo = ConversationContext.getBean(AnalysisPlanConfigRepo.class);

    /**
     * Picks a chart type only when a chart config asks for automatic chart choice.
     */
    private final ChartTypeService chartTypeService = ConversationContext.getBean(ChartTypeService.class);

    /**
     * Icon slot set on every analysis-plan card this class adds.
     */
    public static final int ANALYSIS_PLAN_ICON_INDEX = 3;

    @Override
    public void recommendAnalysisPlanCards(QuerySentence question, AIIntentionBean statusIntention, List<AnalysisPlanTriggersBean> analysisPlanTriggersBeanList, List<RecommendCardDTO> recommendCardDTOS) {
        // Cards are only produced for data-center subjects and only when the manage service was
        // available in the context.
        if (dcManageService == null || !ConversationSubjectUtil.isDCSubjectId(question.getSubjectId())) {
            return;
        }
        // fast fail
        List<Intention> intentions = statusIntention.getIntentions();
        if (CollectionUtils.isEmpty(intentions)) {
            return;
        }
        List<QuerySentence> querySentences = new ArrayList<>();
        // Nested over intentions, triggers and metrics: a plan's triggers are appended once per
        // matching metric, so if two intentions both carry a metric that matches the same main
        // field, that plan's triggers appear twice in the card; nothing removes duplicates.
        for (Intention intent : intentions) {
            List<MetricModel> metricList = intent.getMetric_list();
            for (AnalysisPlanTriggersBean analysisPlanTriggersBean : analysisPlanTriggersBeanList) {
                for (MetricModel metricModel : metricList) {
                    String fieldName = metricModel.getTable_field();
                    TableFieldInfo mainField = analysisPlanTriggersBean.getMainField();
                    // A trigger without a main field never matches; the comparison is between the
                    // main field's name and the metric's table field.
                    if (mainField != null && StringUtils.equals(mainField.getName(), fieldName)) {
                        // The repository config, not the trigger bean, supplies the questions
                        // shown on the card.
                        Optional<AnalysisPlanConfigBean> analysisPlanConfigBeanOptional = analysisPlanConfigRepo.findById(analysisPlanTriggersBean.getConfigId());
                        if (analysisPlanConfigBeanOptional.isPresent()) {
                            AnalysisPlanConfigBean analysisPlanConfigBean = analysisPlanConfigBeanOptional.get();
                            // add the analysis plan
                            List<QuerySentence> triggers = analysisPlanConfigBean.getTriggers();
                            for (QuerySentence trigger : triggers) {
                                if (StringUtils.isNotEmpty(trigger.getQuery())) {
                                    // to avoid the case where the query is empty or configured improperly
                                    querySentences.add(trigger);
                                }
                            }
                        }
                    }
                }
            }
        }
        // At most one card is appended to the caller's list, holding every collected question;
        // with no matching trigger the list is left untouched.
        if (!querySentences.isEmpty()) {
            RecommendCardDTO recommendCardDTO = new RecommendCardDTO();
            recommendCardDTO.setType(CardType.ANALYSIS_PLAN);
            recommendCardDTO.setIconIndex(ANALYSIS_PLAN_ICON_INDEX);
            recommendCardDTO.setQuestionList(querySentences);
            recommendCardDTOS.add(recommendCardDTO);
        }
    }

    /**
     * Returns the caller's aiResolvedDTO unchanged unless a plan is both matched and found in the
     * repository, in which case the plan's charts and conclusion replace it.
     */
    @Override
    public AIChatResultDTO analysisPlan(String queryId, QuerySentence question, UserAuthority userAuthority, boolean noneInAnalysisPlans,
                                        List<Optional<ComparedSentences>> analysisPlanOptionalList, List<AnalysisPlanTriggersBean> analysisPlanTriggersBeanList, AIChatResultDTO aiResolvedDTO, ConversationChatSession conversationSession) {
        // take the first similar sentence already found among the clusters
        Optional<ComparedSentences> similarSentenceOptional = Optional.empty();
        // When the caller says no plan matched, the precomputed cluster results are ignored and
        // only the trigger search below can find a plan.
        if (!noneInAnalysisPlans) {
            // Takes the first present match in list order, so earlier clusters win over later
            // ones.
            Optional<Optional<ComparedSentences>> optionalComparedSentences = analysisPlanOptionalList.stream().filter(Optional::isPresent).findFirst();
            if (optionalComparedSentences.isPresent()) {
                similarSentenceOptional = optionalComparedSentences.get();
            }
        }

        // The question is re-cut against the focused subject's raw id here, while
        // findAnalysisPlanSentence re-cuts against the standardized id of the same subject.
        String subjectId = conversationSession.getFocusingSubject().map(ConversationSubjectSessionInfo::getSubjectId).orElse(null);
        if (subjectId != null) {
            question = cutIfNeeded(question, conversationSession, subjectId);
        }
        // we can not find the similar sentence within the cluster;
        if (!similarSentenceOptional.isPresent()) {
            // search the triggers of all analysis plans
            similarSentenceOptional = findAnalysisPlanSentence(question, conversationSession, analysisPlanTriggersBeanList);
        }

        // The matched sentence's id is a plan config id, set in findAnalysisPlanSentence from each
        // trigger bean.
        if (similarSentenceOptional.isPresent()) {
            ComparedSentences comparedSentences = similarSentenceOptional.get();
            String configId = comparedSentences.getId();
            // A match whose id is not among the given trigger beans stops the request with a
            // RuntimeException instead of falling back to the previous result.
            AnalysisPlanTriggersBean analysisPlanTriggersBean = analysisPlanTriggersBeanList.stream()
                    .filter(plan -> plan.getConfigId().equals(configId))
                    .findFirst()
                    .orElseThrow(() -> new RuntimeException("unexpected analysis plan configId"));

            // If the config was removed from the repository after matching, the original result is
            // returned.
            Optional<AnalysisPlanConfigBean> analysisPlanConfigBean = analysisPlanConfigRepo.findById(analysisPlanTriggersBean.getConfigId());
            if (analysisPlanConfigBean.isPresent()) {
                aiResolvedDTO = getAnalysisPlanChatResult(question, queryId, analysisPlanConfigBean.get(), conversationSession, userAuthority);
            }
        }
        return aiResolvedDTO;
    }

    /**
     * Builds one candidate group per trigger bean, identified by its config id and holding that
     * bean's triggers with dimension, enum, date-range and time-unit tokens stripped. The question
     * is stripped the same way, and the copilot connector chooses the most similar group, so the
     * returned id tells which plan matched. An empty or null bean list returns empty without
     * calling the connector.
     */
    @Override
    public Optional<ComparedSentences> findAnalysisPlanSentence(QuerySentence question, ConversationChatSession conversationSession, List<AnalysisPlanTriggersBean> planConfigBeans) {
        if (CollectionUtils.isEmpty(planConfigBeans)) {
            return Optional.empty();
        }
        String subjectId = conversationSession.getFocusingSubject().map(ConversationSubjectSessionInfo::getSubjectId).orElse(null);
        if (subjectId != null) {
            // Unlike analysisPlan, the subject id is standardized before the re-cut check, so a
            // question already cut for the raw id may be cut again here.
            question = cutIfNeeded(question, conversationSession, ConversationSubjectUtil.getStandardSubjectId(subjectId));
        }


        List<ComparedSentences> comparedSentencesList = new ArrayList<>();
        for (AnalysisPlanTriggersBean planConfigBean : planConfigBeans) {
            List<QuerySentence> extractedTriggers = new ArrayList<>();
            List<QuerySentence> triggers = planConfigBean.getTriggers();

            ComparedSentences comparedSentences = new ComparedSentences();
            comparedSentences.setId(planConfigBean.getConfigId());
            comparedSentences.setComparingSentences(extractedTriggers);

            for (QuerySentence trigger : triggers) {
                QuerySentence extractedSentence = extractAnalysisPlanSentence(trigger);
                extractedTriggers.add(extractedSentence);
            }
            comparedSentencesList.add(comparedSentences);
        }
        return copilotConnector.getSimilarSentence(extractAnalysisPlanSentence(question), comparedSentencesList);
    }

    @NotNull
    private static QuerySentence extractAnalysisPlanSentence(QuerySentence querySentence) {
        List<QueryToken> extractedTokenList = querySentence.getTokens().stream().filter(queryToken ->
                !(queryToken.getType().equals(WordType.DIMENSION) ||
                        queryToken.getType().equals(WordType.DIMENSION_ENUM) ||
                        queryToken.getType().equals(WordType.DATE_RANGE) ||
                        queryToken.getType().equals(WordType.TIMEUNIT)
                )).collect(Collectors.toList());

        return QuerySentence.createSentenceFromTokens(extractedTokenList);
    }

    @NotNull
    private AIChatResultDTO getAnalysisPlanChatResult(QuerySentence question, String queryId, AnalysisPlanConfigBean analysisPlanConfig, ConversationChatSession conversationSession, UserAuthority userAuthority) {
        List<AnalysisPlanChartConfigBean> chartConfigs = analysisPlanConfig.getChartConfigs();
        List<AIResolvedChartDTO> chartResultDTOs = new ArrayList<>();
        for (AnalysisPlanChartConfigBean chartConfig : chartConfigs) {
            AIResolvedChartDTO aiResolvedChartDTO = getResolvedChartFromAnalysisPlan(question, conversationSession, chartConfig, userAuthority);
            // A chart with no query, no detected intent, or no calculated result is dropped
            // without affecting the other charts.
            if (aiResolvedChartDTO == null) {
                continue;
            }
            // 标记为分析方案结果
            aiResolvedChartDTO.setStatus(IntentionStatus.INTENT_ANALYSIS_PLAN);
            chartResultDTOs.add(aiResolvedChartDTO);
        }
        QuerySentence conclusionContent = analysisPlanConfig.getConclusionContent();
        // 替换结论中的指标值和维度值
        setValueInConclusion(userAuthority, conclusionContent);
        ConclusionDTO conclusionDTO = new ConclusionDTO();
        conclusionDTO.setTitle(analysisPlanConfig.getConclusionTitle());
        conclusionDTO.setContent(conclusionContent);
        return new AIChatResultDTO(queryId, null, chartResultDTOs, conclusionDTO, Collections.emptyList(),
                Collections.emptyList(), Collections.emptyList(), null, false, null, null);
    }

    @Nullable
    private AIResolvedChartDTO getResolvedChartFromAnalysisPlan(QuerySentence question, ConversationChatSession conversationSession, AnalysisPlanChartConfigBean chartConfig, UserAuthority userAuthority) {
        QuerySentence chartQuery = chartConfig.getQuery();
        if (chartQuery == null) {
            return null;
        }
        // we change the analysis plan query into the true legal query
        replaceOrAddTokenFromQuestion(question, chartQuery);
        // Null for non-data-center chart queries; detectIntent then receives no related-field
        // scope.
        List<RelatedFieldInfo> relatedFieldInfos = determineAnalysisScope(chartQuery);
        // 请求意图识别接口
        AIIntentionBean aiIntentionBean = aiConnector.detectIntent(chartQuery, conversationSession.getSessionId(),
                true, conversationSession.getDisambiguationBeans(), "QA_DATA_CENTER_SUBJECT_ID",
                relatedFieldInfos, ConversationI18nUtils.getLanguage(userAuthority.getUserId()));
        if (aiIntentionBean == null) {
            return null;
        }
        ConversationSubjectSessionInfo subjectSessionInfo = conversationSession.getConversationSubjectInfoByFocusSubject();
        // Only the first intention is used. A null or empty intention list gives a null intention.
        Intention intention = CollectionUtils.isEmpty(aiIntentionBean.getIntentions()) ? null : aiIntentionBean.getIntentions().get(0);

        ChartType chartType;
        // An automatic chart config lets the chart-type service decide from the focused schema,
        // the detection status and the first intention; otherwise the stored name must exactly
        // match a ChartType constant or valueOf throws IllegalArgumentException.
        if (chartConfig.isAutoChart()) {
            chartType = chartTypeService.getChartType(subjectSessionInfo.getSchemaBean(),
                    aiIntentionBean.getStatus(), intention);
        } else {
            chartType = ChartType.valueOf(chartConfig.getChartType());
        }

        // The per-chart conclusion is used only when enabled, and only then are its placeholders
        // filled.
        QuerySentence conclusionContent = chartConfig.isConclusionEnabled() ? chartConfig.getConclusionContent() : null;
        if (conclusionContent != null) {
            setValueInConclusion(userAuthority, conclusionContent);
        }

        // transferredQuestion is the merged chart query that was sent to intent detection, while
        // query keeps the user's own text.
        ChartResolutionParams params = ChartResolutionParams.builder()
                .status(aiIntentionBean.getStatus())
                .intention(intention)
                .conversationSession(conversationSession)
                .subjectSessionInfo(subjectSessionInfo)
                .modelId(aiIntentionBean.getModelId())
                .transferredQuestion(chartQuery)
                .chartDescription(chartConfig.getChartDescription())
                .chartConclusionContent(conclusionContent)
                .chartType(chartType)
                .userAuthority(userAuthority)
                .query(question.getQuery())
                .locale(ConversationI18nUtils.getLanguage(userAuthority.getUserId()))
                .build();
        return conversationCalculationService.getAiResolvedChartDTO(params);
    }

    /**
     * Merges the user's tokens into a chart query. A dimension value replaces chart values on the
     * same table field, a date range or time unit replaces chart tokens of the same type, and a
     * bare dimension is always added at the front. For example, if the question has region North
     * and the chart query has region South, South becomes North; if the chart query has no region
     * value, North is inserted at the top.
     */
    private static void replaceOrAddTokenFromQuestion(QuerySentence question, QuerySentence chartQuery) {
        for (QueryToken questionToken : question.getTokens()) {
            // replace the dimension values in the chartQuery which are under the same column
            if (questionToken.getType().equals(WordType.DIMENSION_ENUM)) {
                // we replace the origin
                List<QueryToken> tokens = new ArrayList<>(chartQuery.getTokens());
                // Tracks whether any chart token took the question's value; if none did, the value
                // is inserted instead, so the question's value always ends up in the chart query.
                boolean replaced = false;
                // Iterates a copy because replaceToken changes the chart query's own token list
                // during the loop.
                for (QueryToken chartToken : tokens) {
                    // Replacement also requires both sentences to belong to data-center subjects;
                    // otherwise the value is never replaced and is added at the top instead.
                    if (chartToken.getType().equals(WordType.DIMENSION_ENUM) && StringUtils.equals(chartToken.getTableField(), questionToken.getTableField()) &&
                            ConversationSubjectUtil.isDCSubjectId(chartQuery.getSubjectId()) &&
                            ConversationSubjectUtil.isDCSubjectId(question.getSubjectId())
                    ) {
                        chartQuery.replaceToken(questionToken, chartToken);
                        replaced = true;
                    }
                }
                if (!replaced) {
                    // top insertion
                    chartQuery.addTokenToTop(questionToken);
                }
                // refresh
                chartQuery.refresh();
            }
            if (questionToken.getType().equals(WordType.DATE_RANGE) || questionToken.getType().equals(WordType.TIMEUNIT)) {
                List<QueryToken> tokens = new ArrayList<>(chartQuery.getTokens());
                boolean replaced = false;
                for (QueryToken token : tokens) {
                    // Matches on type alone, so every date-range (or time-unit) token in the chart
                    // query takes the question's value, whatever field it was on.
                    if (token.getType().equals(questionToken.getType())) {
                        chartQuery.replaceToken(questionToken, token);
                        replaced = true;
                    }
                }
                if (!replaced) {
                    // top insertion
                    chartQuery.addTokenToTop(questionToken);
                }
                chartQuery.refresh();
            }
            // Dimensions are added without checking the chart query, so a dimension already there
            // appears twice.
            if (questionToken.getType().equals(WordType.DIMENSION)) {
                chartQuery.addTokenToTop(questionToken);
                chartQuery.refresh();
            }
        }
        // Final refresh after all merges, also covering questions with none of the three handled
        // token types.
        chartQuery.refresh();
    }

    /**
     * Replaces placeholder tokens in the given sentence with live values. A metric value becomes a
     * number token with two decimals, rounded half-up. A dimension value becomes a dimension-enum
     * token holding the first value returned for that field. Placeholders whose lookup yields
     * nothing, or whose first dimension value is null, stay as they were.
     */
    private void setValueInConclusion(UserAuthority userAuthority, QuerySentence conclusionContent) {
        // Iterates a copy because replaceToken edits the sentence's token list.
        List<QueryToken> tokens = new ArrayList<>(conclusionContent.getTokens());
        for (QueryToken token : tokens) {
            if (Objects.equals(token.getType(), WordType.METRIC_VALUE)) {
                String fieldId = token.getFieldId();
                Optional<Double> metricValueFromIndexId = dcManageService.getMetricValueFromIndexId(fieldId, userAuthority);
                if (metricValueFromIndexId.isPresent()) {
                    Double value = metricValueFromIndexId.get();
                    // BigDecimal(double) keeps the exact binary value, so 1234.5678 shows as
                    // 1234.57 but 2.675, stored slightly below 2.675, shows as 2.67.
                    String showValue = new BigDecimal(value).setScale(2, RoundingMode.HALF_UP).toString();
                    QueryToken number = QueryToken.createNumber(showValue);
                    conclusionContent.replaceToken(number, token);
                }
            } else if (Objects.equals(token.getType(), WordType.DIMENSION_VALUE)) {
                String fieldId = token.getFieldId();
                Optional<List<Object>> dimensionValueFromDimensionId = dcManageService.getDimensionValueFromDimensionId(fieldId, userAuthority);
                if (dimensionValueFromDimensionId.isPresent()) {
                    List<Object> objects = dimensionValueFromDimensionId.get();
                    // Only the first returned dimension value is used, so a field with several
                    // values shows just one.
                    Object value = objects.get(0);
                    if (value != null) {
                        String valueStr = value.toString();
                        QueryToken dimensionEnum = QueryToken.createDimensionEnum(token.getTableId(), token.getTableField(), valueStr, token.getFieldId());
                        conclusionContent.replaceToken(dimensionEnum, token);
                    }
                }
            }
        }
        conclusionContent.refresh();
    }

    /**
     * Returns the same sentence when it is already cut for the focused subject; otherwise returns
     * the connector's newly cut sentence, which callers must use in place of the old one.
     */
    private QuerySentence cutIfNeeded(QuerySentence originSentenceDTO, ConversationSession conversationSession, String focusSubjectId) {
        if (originSentenceDTO.getTokens().stream().anyMatch(t -> WordType.ORIGIN == t.getType())
                || !StringUtils.equals(focusSubjectId, originSentenceDTO.getSubjectId())) {
            //未切词 或者主题发生变化时需要重新切词
            originSentenceDTO = aiConnector.cut(originSentenceDTO, conversationSession.getDisambiguationBeans(), conversationSession.getChatSessionId(), focusSubjectId);
        }
        return originSentenceDTO;
    }

    /**
     * Scope is only computed for data-center sentences; null tells intent detection that no
     * related-field scope applies.
     */
    private List<RelatedFieldInfo> determineAnalysisScope(QuerySentence sentenceDTO) {
        if (!ConversationSubjectUtil.isDCSubjectId(sentenceDTO.getSubjectId())) {
            return null;
        }
        return fieldRelationService.determineAnalysisScope(sentenceDTO);
    }
}
