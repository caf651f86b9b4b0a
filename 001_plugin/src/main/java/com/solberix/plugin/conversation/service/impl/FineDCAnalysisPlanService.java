/*
 * Recommends and runs the stored analysis plans that belong to data-center subjects.
 * recommendAnalysisPlanCards matches intention metrics against each trigger bean's main field and
 * gathers the stored trigger queries into one recommend card. analysisPlan chooses a plan, either
 * from comparisons the caller already made or through findAnalysisPlanSentence, which strips
 * dimension and time tokens and asks the copilot connector for the closest trigger. It then loads
 * the plan config and builds a chat result with one chart per chart config plus a conclusion.
 * Chart queries take in the question's dimension and time tokens before intent detection, and
 * conclusion templates get live metric and dimension values.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.bean.chat.AIIntentionBean;
import com.solberix.plugin.conversation.bean.common.ComparedSentences;
import com.solberix.plugin.conversation.bean.config.analysis.AnalysisPlanChartConfigBean;
import com.solberix.plugin.conversation.bean.config.analysis.AnalysisPlanConfigBean;
import com.solberix.plugin.conversation.bean.dc.relation.RelatedFieldInfo;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.bean.session.config.analysis.AnalysisPlanTriggersBean;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.conversation.connector.AIConnector;
import com.solberix.plugin.conversation.connector.CopilotConnector;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.Conditional;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.context.DCCondition;
import com.solberix.plugin.conversation.dc.DCFieldRelationService;
import com.solberix.plugin.conversation.dc.DCManageService;
import com.solberix.plugin.conversation.dto.card.CardType;
import com.solberix.plugin.conversation.dto.card.RecommendCardDTO;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.dto.chat.AIResolvedChartDTO;
import com.solberix.plugin.conversation.dto.common.ConclusionDTO;
import com.solberix.plugin.conversation.i18n.utils.ConversationI18nUtils;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.intent.MetricModel;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.model.sentence.QueryToken;
import com.solberix.plugin.conversation.repository.AnalysisPlanConfigRepo;
import com.solberix.plugin.conversation.service.ConversationCalculationService;
import com.solberix.plugin.conversation.service.DCAnalysisPlanService;
import com.solberix.plugin.conversation.session.ConversationSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.type.WordType;
import com.solberix.plugin.conversation.util.ChartTypeUtil;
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
    /**
     * Icon index put on every analysis-plan recommend card.
     */
    public static final int ANALYSIS_PLAN_ICON_INDEX = 3;
    /**
     * Collaborators are looked up once from ConversationContext when the instance is built;
     * recommendAnalysisPlanCards treats a null dcManageService as the data-center feature being
     * absent.
     */
    private final CopilotConnector copilotConnector = ConversationContext.getBean(CopilotConnector.class);
    private final AIConnector aiConnector = ConversationContext.getBean(AIConnector.class);
    private final ConversationCalculationService conversationCalculationService = ConversationContext.getBean(ConversationCalculationService.class);
    private final DCManageService dcManageService = ConversationContext.getBean(DCManageService.class);
    private final DCFieldRelationService fieldRelationService = ConversationContext.getBean(DCFieldRelationService.class);
    private final AnalysisPlanConfigRepo analysisPlanConfigRepo = ConversationContext.getBean(AnalysisPlanConfigRepo.class);

    /**
     * Adds at most one ANALYSIS_PLAN card to recommendCardDTOS and never clears it. The loops run
     * over each intention, each trigger bean and each metric, so a config whose main field matches
     * two metrics or two intentions adds its triggers once per match, with no deduplication.
     */
    @Override
    public void recommendAnalysisPlanCards(QuerySentence question, AIIntentionBean statusIntention, List<AnalysisPlanTriggersBean> analysisPlanTriggersBeanList, List<RecommendCardDTO> recommendCardDTOS) {
        // Only questions on a data-center subject can get analysis-plan cards.
        if (dcManageService == null || !ConversationSubjectUtil.isDCSubjectId(question.getSubjectId())) {
            return;
        }
        List<Intention> intentions = statusIntention.getIntentions();
        // No intentions means no metrics to match, so nothing is added.
        if (CollectionUtils.isEmpty(intentions)) {
            return;
        }
        List<QuerySentence> querySentences = new ArrayList<>();
        for (Intention intent : intentions) {
            List<MetricModel> metricList = intent.getMetric_list();
            for (AnalysisPlanTriggersBean analysisPlanTriggersBean : analysisPlanTriggersBeanList) {
                for (MetricModel metricModel : metricList) {
                    String fieldName = metricModel.getTable_field();
                    TableFieldInfo mainField = analysisPlanTriggersBean.getMainField();
                    // A match needs a non-null main field whose name equals the metric's table
                    // field exactly.
                    if (mainField != null && StringUtils.equals(mainField.getName(), fieldName)) {
                        // The full config is read from the repository for each match; a config id
                        // with no stored config is skipped without error.
                        Optional<AnalysisPlanConfigBean> analysisPlanConfigBeanOptional = analysisPlanConfigRepo.findById(analysisPlanTriggersBean.getConfigId());
                        if (analysisPlanConfigBeanOptional.isPresent()) {
                            AnalysisPlanConfigBean analysisPlanConfigBean = analysisPlanConfigBeanOptional.get();
                            for (QuerySentence trigger : analysisPlanConfigBean.getTriggers()) {
                                // Triggers with a null or empty query are not offered as
                                // questions.
                                if (StringUtils.isNotEmpty(trigger.getQuery())) {
                                    querySentences.add(trigger);
                                }
                            }
                        }
                    }
                }
            }
        }
        // The card is created only if at least one trigger was collected; its questions keep
        // intention, trigger-bean, metric and trigger order.
        if (!querySentences.isEmpty()) {
            RecommendCardDTO recommendCardDTO = new RecommendCardDTO();
            recommendCardDTO.setType(CardType.ANALYSIS_PLAN);
            recommendCardDTO.setIconIndex(ANALYSIS_PLAN_ICON_INDEX);
            recommendCardDTO.setQuestionList(querySentences);
            recommendCardDTOS.add(recommendCardDTO);
        }
    }

    /**
     * Returns the aiResolvedDTO passed in unchanged when no plan matches or its config is missing;
     * otherwise it returns a new result built from the matched plan.
     */
    @Override
    public AIChatResultDTO analysisPlan(String queryId,
                                        QuerySentence question,
                                        String chatSessionId,
                                        UserAuthority userAuthority,
                                        boolean noneInAnalysisPlans,
                                        List<Optional<ComparedSentences>> analysisPlanOptionalList,
                                        List<AnalysisPlanTriggersBean> analysisPlanTriggersBeanList,
                                        AIChatResultDTO aiResolvedDTO,
                                        ConversationSession conversationSession) {
        Optional<ComparedSentences> similarSentenceOptional = Optional.empty();
        // The first present comparison in analysisPlanOptionalList wins, e.g. [empty, A, B] yields
        // A; the list is ignored when noneInAnalysisPlans is true.
        if (!noneInAnalysisPlans) {
            Optional<Optional<ComparedSentences>> optionalComparedSentences = analysisPlanOptionalList
                    .stream()
                    .filter(Optional::isPresent)
                    .findFirst();
            if (optionalComparedSentences.isPresent()) {
                similarSentenceOptional = optionalComparedSentences.get();
            }
        }

        // When a subject is in focus, the question may be re-cut for it, and that cut question is
        // what chart queries later copy tokens from.
        String subjectId = conversationSession.getFocusingSubject()
                .map(ConversationSubjectSessionInfo::getSubjectId)
                .orElse(null);
        if (subjectId != null) {
            question = cutIfNeeded(question, chatSessionId, conversationSession, subjectId);
        }
        // The similarity search runs only as a fallback when the caller's comparisons gave
        // nothing.
        if (!similarSentenceOptional.isPresent()) {
            similarSentenceOptional = findAnalysisPlanSentence(question, chatSessionId, conversationSession, analysisPlanTriggersBeanList);
        }
        if (similarSentenceOptional.isPresent()) {
            ComparedSentences comparedSentences = similarSentenceOptional.get();
            String configId = comparedSentences.getId();
            // The matched id must belong to one of analysisPlanTriggersBeanList's beans; an id
            // from elsewhere makes this throw a RuntimeException.
            AnalysisPlanTriggersBean analysisPlanTriggersBean = analysisPlanTriggersBeanList.stream()
                    .filter(plan -> plan.getConfigId().equals(configId))
                    .findFirst()
                    .orElseThrow(() -> new RuntimeException("unexpected analysis plan configId"));
            Optional<AnalysisPlanConfigBean> analysisPlanConfigBean = analysisPlanConfigRepo.findById(analysisPlanTriggersBean.getConfigId());
            if (analysisPlanConfigBean.isPresent()) {
                // Only this branch replaces aiResolvedDTO.
                aiResolvedDTO = getAnalysisPlanChatResult(question, chatSessionId, queryId, analysisPlanConfigBean.get(), conversationSession, userAuthority);
            }
        }
        return aiResolvedDTO;
    }

    /**
     * Returns empty for a null or empty trigger list; otherwise the copilot connector's answer,
     * whose id is a trigger bean's config id.
     */
    @Override
    public Optional<ComparedSentences> findAnalysisPlanSentence(QuerySentence question,
                                                                String chatSessionId,
                                                                ConversationSession conversationSession,
                                                                List<AnalysisPlanTriggersBean> planConfigBeans) {
        if (CollectionUtils.isEmpty(planConfigBeans)) {
            return Optional.empty();
        }
        String subjectId = conversationSession.getFocusingSubject()
                .map(ConversationSubjectSessionInfo::getSubjectId)
                .orElse(null);
        if (subjectId != null) {
            // Here the cut uses the standard form of the focused subject id.
            question = cutIfNeeded(question, chatSessionId, conversationSession, ConversationSubjectUtil.getStandardSubjectId(subjectId));
        }
        List<ComparedSentences> comparedSentencesList = new ArrayList<>();
        // Each trigger bean becomes one candidate, carrying its config id and its triggers after
        // token stripping.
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
        // The question is stripped the same way as the triggers, so a question and a trigger that
        // differ only in dimension, dimension enum, date range or time unit tokens compare as the
        // same token list.
        return copilotConnector.getSimilarSentence(extractAnalysisPlanSentence(question), comparedSentencesList);
    }

    /**
     * Drops dimension, dimension enum, date range and time unit tokens so sentences are compared by their remaining tokens.
     */
    @NotNull
    private static QuerySentence extractAnalysisPlanSentence(QuerySentence querySentence) {
        List<QueryToken> extractedTokenList = querySentence.getTokens().stream()
                .filter(queryToken -> !queryToken.getType().equals(WordType.DIMENSION) &&
                        !queryToken.getType().equals(WordType.DIMENSION_ENUM) &&
                        !queryToken.getType().equals(WordType.DATE_RANGE) &&
                        !queryToken.getType().equals(WordType.TIMEUNIT))
                .collect(Collectors.toList());
        return QuerySentence.createSentenceFromTokens(extractedTokenList);
    }

    @NotNull
    private AIChatResultDTO getAnalysisPlanChatResult(QuerySentence question, String chatSessionId, String queryId, AnalysisPlanConfigBean analysisPlanConfig, ConversationSession conversationSession, UserAuthority userAuthority) {
        // Charts come out in chart-config order; configs with no query or failed intent detection
        // are dropped, not reported.
        List<AnalysisPlanChartConfigBean> chartConfigs = analysisPlanConfig.getChartConfigs();
        List<AIResolvedChartDTO> chartResultDTOs = new ArrayList<>();
        for (AnalysisPlanChartConfigBean chartConfig : chartConfigs) {
            AIResolvedChartDTO aiResolvedChartDTO = getResolvedChartFromAnalysisPlan(question, chatSessionId, conversationSession, chartConfig, userAuthority);
            if (aiResolvedChartDTO == null) {
                continue;
            }
            // Each kept chart is marked as coming from an analysis plan.
            aiResolvedChartDTO.setStatus(IntentionStatus.INTENT_ANALYSIS_PLAN);
            chartResultDTOs.add(aiResolvedChartDTO);
        }
        QuerySentence conclusionContent = analysisPlanConfig.getConclusionContent();
        // The plan-level conclusion sentence is filled in place with live values before it is set
        // on the ConclusionDTO.
        setValueInConclusion(userAuthority, conclusionContent);
        ConclusionDTO conclusionDTO = new ConclusionDTO();
        conclusionDTO.setTitle(analysisPlanConfig.getConclusionTitle());
        conclusionDTO.setContent(conclusionContent);
        // The result has the plan's charts and conclusion, while its other lists are empty and its
        // flag is false.
        return new AIChatResultDTO(queryId,
                null,
                chartResultDTOs,
                conclusionDTO,
                Collections.emptyList(),
                Collections.emptyList(),
                Collections.emptyList(),
                null, false, Collections.emptyList());
    }

    /**
     * Returns null when the chart config has no query or the AI connector finds no intention bean.
     */
    @Nullable
    private AIResolvedChartDTO getResolvedChartFromAnalysisPlan(QuerySentence question, String chatSessionId, ConversationSession conversationSession, AnalysisPlanChartConfigBean chartConfig, UserAuthority userAuthority) {
        QuerySentence chartQuery = chartConfig.getQuery();
        if (chartQuery == null) {
            return null;
        }
        // The question's tokens are merged into chartQuery in place before the scope is worked
        // out, so the scope reflects the question's dimensions and filters.
        replaceOrAddTokenFromQuestion(question, chartQuery);
        List<RelatedFieldInfo> relatedFieldInfos = determineAnalysisScope(chartQuery);
        // For non-data-center chart queries relatedFieldInfos is null; the reply language comes
        // from the user's authority.
        AIIntentionBean aiIntentionBean = aiConnector.detectIntent(chartQuery, chatSessionId, true, conversationSession.getDisambiguationBeans(), "QA_DATA_CENTER_SUBJECT_ID", relatedFieldInfos, ConversationI18nUtils.getLanguageFromUserAuthority(userAuthority));
        if (aiIntentionBean == null) {
            return null;
        }
        // Only the first intention is used; with none, null is passed on.
        Intention intention = CollectionUtils.isEmpty(aiIntentionBean.getIntentions()) ? null : aiIntentionBean.getIntentions().get(0);
        ChartType chartType;
        // With autoChart the type follows the detected status and intention; otherwise the stored
        // name must match a ChartType constant exactly, or valueOf throws
        // IllegalArgumentException.
        if (chartConfig.isAutoChart()) {
            chartType = ChartTypeUtil.getChartType(aiIntentionBean.getStatus(), intention);
        } else {
            chartType = ChartType.valueOf(chartConfig.getChartType());
        }
        // A chart conclusion is filled only when it is enabled and present.
        QuerySentence conclusionContent = chartConfig.isConclusionEnabled() ? chartConfig.getConclusionContent() : null;
        if (conclusionContent != null) {
            setValueInConclusion(userAuthority, conclusionContent);
        }
        return conversationCalculationService.getAiResolvedChartDTO(
                aiIntentionBean.getStatus(),
                intention,
                conversationSession,
                aiIntentionBean.getModelId(),
                chartQuery,
                chartConfig.getChartDescription(),
                conclusionContent,
                null,
                chartType,
                userAuthority,
                question.getQuery(),
                false);
    }

    /**
     * Carries the question's dimension enum, date range, time unit and dimension tokens over into the chart query,
     * replacing matching tokens or adding them at the top.
     */
    private static void replaceOrAddTokenFromQuestion(QuerySentence question, QuerySentence chartQuery) {
        // Tokens are merged in the question's order, so later tokens added at the top end up ahead
        // of earlier ones.
        for (QueryToken questionToken : question.getTokens()) {
            if (questionToken.getType().equals(WordType.DIMENSION_ENUM)) {
                // Iterates over a copy so the replaceToken calls can change chartQuery's own token
                // list during the loop.
                List<QueryToken> tokens = new ArrayList<>(chartQuery.getTokens());
                boolean replaced = false;
                for (QueryToken chartToken : tokens) {
                    if (chartToken.getType().equals(WordType.DIMENSION_ENUM)) {
                        // An enum replaces a chart enum only on the same table field with both
                        // sentences on data-center subjects, e.g. question region=East over chart
                        // region=West gives East, while a chart holding only product=A keeps it
                        // and gets East added at the top.
                        if (StringUtils.equals(chartToken.getTableField(), questionToken.getTableField())
                                && ConversationSubjectUtil.isDCSubjectId(chartQuery.getSubjectId())
                                && ConversationSubjectUtil.isDCSubjectId(question.getSubjectId())) {
                            // Argument order is new token first, then the token it replaces, as in
                            // the other replaceToken calls here.
                            chartQuery.replaceToken(questionToken, chartToken);
                            replaced = true;
                        }
                    }
                }
                if (!replaced) {
                    chartQuery.addTokenToTop(questionToken);
                }
                chartQuery.refresh();
            }
            if (questionToken.getType().equals(WordType.DATE_RANGE) ||
                    questionToken.getType().equals(WordType.TIMEUNIT)) {
                List<QueryToken> tokens = new ArrayList<>(chartQuery.getTokens());
                boolean replaced = false;
                for (QueryToken token : tokens) {
                    // Date range and time unit tokens match on type alone, so every chart token of
                    // that type is replaced, e.g. the question's last month replaces the chart's
                    // this year.
                    if (token.getType().equals(questionToken.getType())) {
                        chartQuery.replaceToken(questionToken, token);
                        replaced = true;
                    }
                }
                if (!replaced) {
                    chartQuery.addTokenToTop(questionToken);
                }
                chartQuery.refresh();
            }
            // Dimensions are always added, never replaced, so the chart query keeps its own
            // dimensions next to the question's.
            if (questionToken.getType().equals(WordType.DIMENSION)) {
                chartQuery.addTokenToTop(questionToken);
                chartQuery.refresh();
            }
        }
        // A final refresh runs even when no token was merged.
        chartQuery.refresh();
    }

    /**
     * Fills a conclusion template in place, turning metric-value tokens into numbers and
     * dimension-value tokens into dimension enums; tokens whose lookup finds nothing stay as they
     * are.
     */
    private void setValueInConclusion(UserAuthority userAuthority, QuerySentence conclusionContent) {
        // Iterates over a copy because replaceToken changes the sentence being walked.
        List<QueryToken> tokens = new ArrayList<>(conclusionContent.getTokens());
        for (QueryToken token : tokens) {
            if (Objects.equals(token.getType(), WordType.METRIC_VALUE)) {
                String fieldId = token.getFieldId();
                // The metric is read by the token's field id under the user's authority, so values
                // follow the user's data permissions.
                Optional<Double> metricValueFromIndexId = dcManageService.getMetricValueFromIndexId(fieldId, userAuthority);
                if (metricValueFromIndexId.isPresent()) {
                    Double value = metricValueFromIndexId.get();
                    // Rounds to two decimals half-up from the exact binary value of the double,
                    // e.g. 1234.5 gives "1234.50" and 2.345 gives "2.34"; NaN or infinity makes
                    // the BigDecimal constructor throw NumberFormatException.
                    String showValue = new BigDecimal(value)
                            .setScale(2, RoundingMode.HALF_UP)
                            .toString();
                    QueryToken number = QueryToken.createNumber(showValue);
                    conclusionContent.replaceToken(number, token);
                }
            } else if (Objects.equals(token.getType(), WordType.DIMENSION_VALUE)) {
                String fieldId = token.getFieldId();
                // Only the first value of the dimension is shown, so the returned list must hold
                // at least one element, since get(0) is called on it directly.
                Optional<List<Object>> dimensionValueFromDimensionId = dcManageService.getDimensionValueFromDimensionId(fieldId, userAuthority);
                if (dimensionValueFromDimensionId.isPresent()) {
                    List<Object> objects = dimensionValueFromDimensionId.get();
                    Object value = objects.get(0);
                    // A null first value leaves the dimension-value token in place.
                    if (value != null) {
                        String valueStr = value.toString();
                        QueryToken dimensionEnum = QueryToken.createDimensionEnum(token.getTableId(), token.getTableField(), valueStr, token.getFieldId());
                        conclusionContent.replaceToken(dimensionEnum, token);
                    }
                }
            }
        }
        // One refresh after all replacements makes the sentence reflect its new tokens.
        conclusionContent.refresh();
    }

    /**
     * Re-cuts the sentence through the AI connector when it still holds ORIGIN tokens or was cut
     * for a subject other than the focused one; otherwise the same sentence is returned.
     */
    private QuerySentence cutIfNeeded(QuerySentence originSentenceDTO, String chatSessionId,
                                      ConversationSession conversationSession, String focusSubjectId) {
        if (originSentenceDTO.getTokens().stream().anyMatch(t -> WordType.ORIGIN == t.getType())
                || !StringUtils.equals(focusSubjectId, originSentenceDTO.getSubjectId())) {
            originSentenceDTO = aiConnector.cut(originSentenceDTO, conversationSession.getDisambiguationBeans(),
                    chatSessionId, focusSubjectId);
        }
        return originSentenceDTO;
    }

    /**
     * Returns null for sentences that are not on a data-center subject, and that null goes
     * straight to detectIntent as the related-field list.
     */
    private List<RelatedFieldInfo> determineAnalysisScope(QuerySentence sentenceDTO) {
        if (!ConversationSubjectUtil.isDCSubjectId(sentenceDTO.getSubjectId())) {
            return null;
        }
        return fieldRelationService.determineAnalysisScope(sentenceDTO);
    }
}
