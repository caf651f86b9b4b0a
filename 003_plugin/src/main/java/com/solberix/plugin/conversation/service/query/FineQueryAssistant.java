/*
 * Builds chat answers from parsed intentions and serves data from earlier conversation rounds, as
 * the QueryAssistant implementation. Each intention is turned into a resolved chart through
 * ConversationCalculationService, and attribution is added when there is exactly one intention.
 * Quote handling counts how many times rounds have been chained and compares that count with the
 * configured maximum. History lookups find a round's stored or recomputed BIResult and convert it
 * into per-column AIPreResultBeans, flagging group-by columns and their tables. Questions and
 * knowledge descriptions are segmented through AIConnector.cut, with knowledge descriptions done
 * in parallel on a pool shared by every instance; DC subjects also get rejected-field checks and
 * analysis-scope resolution.
 */
package com.solberix.plugin.conversation.service.query;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.result.BIResult;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.bean.widget.dimension.WidgetDimensionBean;
import com.solberix.dashboard.api.bean.widget.field.WidgetBeanField;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.api.widget.helper.manager.executors.utils.GroupIdParseHelper;
import com.solberix.dashboard.utils.MeasureUtils;
import com.solberix.foundation.utils.ServiceFieldIdUtils;
import com.solberix.plugin.ai.base.model.intent.DimensionModel;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.intent.IntentionUtils;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.model.sentence.QueryToken;
import com.solberix.plugin.ai.base.schema.SubjectModelSchemaBean;
import com.solberix.plugin.ai.base.schema.TableSchemaBean;
import com.solberix.plugin.conversation.bean.ChartResolutionParams;
import com.solberix.plugin.conversation.bean.QuotedInfoBean;
import com.solberix.plugin.conversation.bean.chat.AIIntentionBean;
import com.solberix.plugin.conversation.bean.chat.AIQuotedContentBean;
import com.solberix.plugin.conversation.bean.copilot.ChartDataBean;
import com.solberix.plugin.conversation.bean.copilot.KnowledgeBean;
import com.solberix.plugin.conversation.bean.dc.relation.RelatedFieldInfo;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.bean.preload.PreloadFieldConfigBean;
import com.solberix.plugin.conversation.bean.session.AIPreResultBean;
import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.connector.AIConnector;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dc.DCFieldRelationService;
import com.solberix.plugin.conversation.dc.DCManageService;
import com.solberix.plugin.conversation.dto.RejectFieldDTO;
import com.solberix.plugin.conversation.dto.attribution.AttributionResult;
import com.solberix.plugin.conversation.dto.chat.AIChatResultDTO;
import com.solberix.plugin.conversation.dto.chat.AIResolvedChartDTO;
import com.solberix.plugin.conversation.dto.chat.ChatSessionInfoDTO;
import com.solberix.plugin.conversation.dto.chat.QuotedContentDTO;
import com.solberix.plugin.conversation.dto.chat.QuotedInfoDTO;
import com.solberix.plugin.conversation.dto.chat.SubjectOptionDTO;
import com.solberix.plugin.conversation.exception.ColumnNotFoundException;
import com.solberix.plugin.conversation.exception.session.AIQueryHistoryRoundNotFoundException;
import com.solberix.plugin.conversation.i18n.utils.ConversationI18nUtils;
import com.solberix.plugin.conversation.repository.PreloadFieldConfigRepo;
import com.solberix.plugin.conversation.service.ChartTypeService;
import com.solberix.plugin.conversation.service.ConversationCalculationService;
import com.solberix.plugin.conversation.service.ConversationSessionService;
import com.solberix.plugin.conversation.service.helper.AttributionResultHelper;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.ConversationSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.session.history.ConversationHistoryRound;
import com.solberix.plugin.conversation.session.history.ConversationResolvedChart;
import com.solberix.plugin.conversation.thread.ConversationThreadPool;
import com.solberix.plugin.conversation.thread.ConversationThreadPoolManager;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.type.QuotedStatusType;
import com.solberix.plugin.conversation.type.ResponseStrategy;
import com.solberix.plugin.conversation.type.WordType;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.copilot.CopilotConfig;
import com.solberix.utils.CollectionUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.collections4.ListUtils;
import org.jetbrains.annotations.Nullable;

@AutoBind
public class FineQueryAssistant implements QueryAssistant {

    /**
     * Collaborators are fetched from ConversationContext once, when the instance is constructed,
     * and are then reused by every call on that instance.
     */
    private final AIConnector aiConnector = ConversationContext.getBean(AIConnector.class);

    private final ConversationCalculationService conversationCalculationService = ConversationContext.getBean(ConversationCalculationService.class);

    private final ConversationSessionService sessionService = ConversationContext.getBean(ConversationSessionService.class);

    private final PreloadFieldConfigRepo preloadFieldConfigRepo = ConversationContext.getBean(PreloadFieldConfigRepo.class);

    private final DCManageService dcManageService = ConversationContext.getBean(DCManageService.class);

    private final DCFieldRelationService fieldRelationService = ConversationContext.getBean(DCFieldRelationService.class);

    private final ChartTypeService chartTypeService = ConversationContext.getBean(ChartTypeService.class);

    /**
     * Static, so every instance shares this pool; cutKnowledgeDescription submits one task per
     * knowledge bean to its executor.
     */
    private static final ConversationThreadPool cutExecutorConversationTreadPool = ConversationThreadPoolManager.CUT_EXECUTOR.getConversationTreadPool();

    @Override
    public AIChatResultDTO buildSingleChatResultDTO(ChatResultBuilder builder) {
        // Status and model id are read once and shared by every intention's chart resolution
        // below.
        IntentionStatus status = builder.getIntentionBean().getStatus();
        String modelId = builder.getIntentionBean().getModelId();
        List<AIResolvedChartDTO> resolvedCharts = new ArrayList<>();
        // emptyIfNull makes a null intention list produce no charts rather than fail, leaving
        // resolvedCharts empty.
        for (Intention intent : ListUtils.emptyIfNull(builder.getIntentionBean().getIntentions())) {
            // The chart type is chosen separately for each intention from the subject schema, the
            // requested chart type string and the round's status.
            ChartType chartType = chartTypeService.getChartType(builder.getSubjectSessionInfo().getSchemaBean(), builder.getChartTypeStr(), status, intent);
            ChartResolutionParams params = ChartResolutionParams.builder().status(status).intention(intent)
                    .conversationSession(builder.getConversationSession()).subjectSessionInfo(builder.getSubjectSessionInfo())
                    .modelId(modelId).transferredQuestion(builder.getTransferredQuestion()).chartType(chartType)
                    .userAuthority(builder.getUserAuthority()).query(builder.getQuery()).aiFunction(builder.getAiFunction())
                    .quotedInfo(builder.getQuotedInfo()).locale(ConversationI18nUtils.getLanguage(builder.getUserAuthority().getUserId())).build();
            // The locale passed in params is looked up from the user id, so each chart is resolved
            // in that user's language.
            AIResolvedChartDTO aiResolvedChartDTO = conversationCalculationService.getAiResolvedChartDTO(params);
            // The parsed query is cleared on every resolved chart, so the returned DTO does not
            // carry it.
            aiResolvedChartDTO.setParsedQuery(null);
            resolvedCharts.add(aiResolvedChartDTO);
        }
        AttributionResult attributionResult = null;
        // Attribution is only built when there is exactly one intention; resolvedCharts.get(0) is
        // then the chart made from that intention. With zero or several intentions attribution
        // stays null.
        if (builder.getIntentionBean().getIntentions() != null && builder.getIntentionBean().getIntentions().size() == 1) {
            attributionResult = AttributionResultHelper.buildAttributionResult(builder.getConversationSession(), builder.getSubjectSessionInfo(), builder.getUserAuthority(),
                    builder.getIntentionBean().getIntentions().get(0), status, resolvedCharts.get(0), modelId);
        }
        return new AIChatResultDTO(builder.getQueryId(), builder.getAnalysisBreak(), resolvedCharts, null, builder.getRecommendQuestions(),
                builder.getRecommendCardQuestions(), builder.getSubjectOptionDTOList(), attributionResult, false, builder.getSessionInfo(), builder.getQuotedInfo());
    }

    @Override
    public AIChatResultDTO buildMultiChartsChatResultDTO(List<AIResolvedChartDTO> charts, String queryId, ChatSessionInfoDTO sessionInfo, QuotedInfoDTO quotedInfo, List<SubjectOptionDTO> subjectOptionDTOList) {

        // A multi-chart result carries only the charts, session info, quoted info and subject
        // options; analysis break, recommendations and attribution are left null.
        return new AIChatResultDTO(queryId, null, charts, null, null,
                null, subjectOptionDTOList, null, false, sessionInfo, quotedInfo);
    }

    @Override
    public QuotedInfoDTO buildUpdatedQuotedInfo(ConversationChatSession conversationSession,
                                                QuotedContentDTO quotedContentDTO,
                                                QuerySentence completedQuery) {
        QuotedInfoDTO quotedInfoDTO = new QuotedInfoDTO();
        String quotedQueryId = quotedContentDTO.getQueryId();
        // The quoted round must exist in this session; otherwise
        // AIQueryHistoryRoundNotFoundException is thrown with the quoted query id.
        ConversationHistoryRound quotedHistoryRound = conversationSession.getHistoryRoundByQueryId(quotedQueryId).<AIQueryHistoryRoundNotFoundException>orElseThrow(() -> new AIQueryHistoryRoundNotFoundException(quotedQueryId));
        QuotedInfoBean historyQuotedInfo = quotedHistoryRound.getQuotedInfo();
        // The limit is read from CopilotConfig on every call, so a configuration change applies to
        // the next quote.
        int maxTurnRounds = CopilotConfig.getInstance().getMaxTurnRounds();

        QuerySentence quotedTargetQuery;
        // With a chart id, the target comes from that chart's quoted info; the round-level quoted
        // info is used only when no chart id is given.
        if (StringUtils.isNotEmpty(quotedContentDTO.getChartId())) {
            // 指定了被引用的图表
            int chartIndex = quotedHistoryRound.getResolvedChartIndexById(quotedContentDTO.getChartId());
            quotedTargetQuery = quotedHistoryRound.getResolvedCharts().get(chartIndex).getQuotedInfo().getQuotedQuery();
        } else {
            // 未指定图表，使用历史轮次的引用信息
            quotedTargetQuery = quotedHistoryRound.getQuotedInfo().getQuotedQuery();
        }
        quotedInfoDTO.setQuotedTargetQuery(quotedTargetQuery);
        // The new quote is one step deeper than the round it quotes.
        quotedInfoDTO.setQuotedRound(historyQuotedInfo.getQuotedRound() + 1);
        // Quoting stays enabled while the new depth is below the limit. With maxTurnRounds 3:
        // quoted round 0 gives depth 1, enabled (0 < 2); quoted round 1 gives depth 2, enabled (1
        // < 2); quoted round 2 gives depth 3, disabled (2 < 2 fails) with EXCEED_MAX_ROUNDS.
        boolean isUnderMaxTurnRounds = historyQuotedInfo.getQuotedRound() < maxTurnRounds - 1;
        quotedInfoDTO.setQuotedEnable(isUnderMaxTurnRounds);
        // This turn's completed query becomes the quoted query, which a later quote of this round
        // will use as its target.
        quotedInfoDTO.setQuotedQuery(completedQuery);
        quotedInfoDTO.setQuotedTargetQueryId(quotedHistoryRound.getQueryId());
        quotedInfoDTO.setQuotedStatusType(isUnderMaxTurnRounds ? QuotedStatusType.NORMAL : QuotedStatusType.EXCEED_MAX_ROUNDS);
        return quotedInfoDTO;
    }

    @Override
    public List<AIPreResultBean> getLastRoundResult(ConversationSession session, UserAuthority userAuthority) {
        // An empty session gives a null round, and getAiPreResultBeans then returns null.
        ConversationHistoryRound historyRound = session.getLastRound().orElse(null);
        return getAiPreResultBeans(session, userAuthority, historyRound);
    }

    @Override
    public List<AIPreResultBean> getHistoryRoundResultByQueryId(ConversationSession session, UserAuthority userAuthority, String queryId) {
        // An unknown query id gives a null round, and the result is then null.
        ConversationHistoryRound historyRound = session.getHistoryRoundByQueryId(queryId).orElse(null);
        return getAiPreResultBeans(session, userAuthority, historyRound);
    }

    @Override
    public List<AIPreResultBean> getHistoryRoundResult(BIResult data, WidgetBean widgetBean, Intention intention, String subjectId, QuerySentence querySentence, String chatSessionId, UserAuthority userAuthority) {
        // The caller supplies the data and widget directly, so no history round is looked up here.
        return getHistoryRoundResultInternal(data, widgetBean, intention, subjectId, querySentence, chatSessionId, userAuthority);
    }

    @Override
    public Map<String, Boolean> getFuzzMatchMap(String subjectId) {
        List<PreloadFieldConfigBean> fieldsPreloadConfig = preloadFieldConfigRepo.getBySubjectId(subjectId);
        // Every configured field id maps to true, and a null config gives an empty immutable map.
        // A field id that appears twice makes Collectors.toMap throw IllegalStateException.
        return fieldsPreloadConfig == null ? Collections.emptyMap() : fieldsPreloadConfig.stream().collect(Collectors.toMap(PreloadFieldConfigBean::getFieldId, t -> true));
    }


    @Override
    public void reuseChartIds(AIChatResultDTO aiChatResultDTO, List<ConversationResolvedChart> historyCharts) {
        // Charts are paired by position, over the overlap only. Any extra new charts keep their
        // own ids.
        for (int i = 0; i < Math.min(historyCharts.size(), aiChatResultDTO.getResolvedCharts().size()); i++) {
            String chartId = historyCharts.get(i).getChartId();
            aiChatResultDTO.getResolvedCharts().get(i).setChartId(chartId);
        }
    }

    @Override
    public void resetBySwitchQuerySentence(String subjectId, Object historyRoundObj, QuerySentence querySentence, AIChatResultDTO aiChatResultDTO) {
        // instanceof is false for null, so a null round also throws IllegalArgumentException here.
        if (!(historyRoundObj instanceof ConversationHistoryRound)) {
            throw new IllegalArgumentException("historyRound must be ConversationHistoryRound");
        }
        ConversationHistoryRound historyRound = (ConversationHistoryRound) historyRoundObj;
        // The round's earlier chart ids are copied onto the new charts before these replace them.
        reuseChartIds(aiChatResultDTO, historyRound.getResolvedCharts());
        // The new charts replace the round's charts only after they have taken over the old ids,
        // so ids stay stable across the switch.
        historyRound.setResolvedCharts(aiChatResultDTO.getResolvedCharts());
        historyRound.setSubjectId(subjectId);
        // get(0) requires at least one resolved chart; an empty list throws
        // IndexOutOfBoundsException after the round has already been updated.
        AIResolvedChartDTO aiResolvedChartDTO = aiChatResultDTO.getResolvedCharts().get(0);
        // The first chart's transferred question takes precedence over the passed sentence, and
        // the round's model id follows whichever sentence is chosen.
        querySentence = aiResolvedChartDTO.getTransferredQuestion() == null ? querySentence : aiResolvedChartDTO.getTransferredQuestion();
        historyRound.setOriginQuery(querySentence);
        historyRound.setModelId(querySentence.getModelId());
    }

    @Override
    public String concatAnalysis(List<String> analysis) {
        // Items are numbered from 1 and joined by a newline plus a space: ["a","b"] becomes "1.
        // a\n 2. b". An empty list gives an empty string.
        return IntStream.range(0, analysis.size())
                .mapToObj(i -> (i + 1) + ". " + analysis.get(i))
                .collect(Collectors.joining("\n "));
    }

    @Override
    public boolean isLastRoundQuery(String queryId, ConversationSession session) {
        // This is compared with the current round, not the last finished round. No current round
        // gives false, and StringUtils.equals treats two nulls as equal.
        return session.getCurrentRound().map(round -> StringUtils.equals(round.getQueryId(), queryId)).orElse(false);
    }

    @Nullable
    private List<AIPreResultBean> getAiPreResultBeans(ConversationSession session, UserAuthority userAuthority, ConversationHistoryRound historyRound) {
        // Null is returned when there is no round, the round has no charts, or the round was a
        // rejected intent.
        if (historyRound != null && !CollectionUtils.isEmpty(historyRound.getResolvedCharts()) && historyRound.getIntentionStatus() != IntentionStatus.INTENT_REJECTION) {
            // Only the round's last chart is used to build the result.
            ConversationResolvedChart conversationResolvedChart = historyRound.getResolvedCharts().get(historyRound.getResolvedCharts().size() - 1);
            QuerySentence query = historyRound.getOriginQuery();
            // A stored result for the round (null chart id) is preferred. Otherwise the round is
            // recomputed and its last result is taken to match the last chart; an empty
            // recomputation gives null, which the internal method turns into a null return.
            BIResult biResult = session.getHistoryRoundBIResult(historyRound.getQueryId(), null).orElseGet(() -> {
                List<BIResult> resultList = conversationCalculationService
                        .getDataFromQueryId(historyRound.getQueryId(), session.getChatSessionId(), userAuthority);
                return CollectionUtils.isEmpty(resultList) ? null : resultList.get(resultList.size() - 1);
            });
            return getHistoryRoundResultInternal(biResult, conversationResolvedChart.getWidgetBean(), conversationResolvedChart.getIntention(), historyRound.getSubjectId(), query, session.getChatSessionId(), userAuthority);
        }
        return null;
    }

    private List<AIPreResultBean> getHistoryRoundResultInternal(BIResult data, WidgetBean widgetBean, Intention intention, String subjectId, QuerySentence querySentence, String chatSessionId, UserAuthority userAuthority) {
        // The whole body is guarded, so any failure (missing session data, unsupported widget,
        // table not found) is logged and turned into a null return instead of propagating.
        try {
            if (data == null) {
                return null;
            }
            // These are the intention's sub-query group-by dimensions; columns whose schema name
            // matches one of them are flagged as group-by below.
            List<DimensionModel> groupByDimension = IntentionUtils.getSubQueryGroupByDimension(intention);
            ConversationChatSession conversationSession = sessionService.getConversationChatSession(chatSessionId);
            ConversationSubjectSessionInfo subjectSessionInfo = conversationSession.getConversationSubjectInfoBySubjectId(subjectId);
            String tableId = null;
            // For a DC subject the table id is fixed by matching the intention's first table name
            // with a schema model name, and that model id is then used for every group-by column.
            // With no match it stays null and each column falls back to getTableIdByFieldId.
            if (ConversationSubjectUtil.isDCSubjectId(subjectSessionInfo.getSubjectId())) {
                List<String> tableNames = IntentionUtils.getTableNames(intention);
                if (CollectionUtils.isNotEmpty(tableNames)) {
                    tableId = subjectSessionInfo.getSchemaBean().getModels().stream().filter(m -> StringUtils.equals(m.getModelName(), tableNames.get(0))).findFirst().map(SubjectModelSchemaBean::getModelId).orElse(null);
                }
            }
            List<AIPreResultBean> aiPreResultBeans = new ArrayList<>();
            ChartDataBean chartDataBean;
            // BIGROUP results are rebuilt from the intention and query; other result types are
            // read from the data and widget in the user's language.
            if (data.getResultType() == BIResult.ResultType.BIGROUP) {
                chartDataBean = conversationCalculationService.getChartDataBean(intention, querySentence, userAuthority, conversationSession, subjectSessionInfo);
            } else {
                chartDataBean = conversationCalculationService.getChartDataBean(data, widgetBean, ConversationI18nUtils.getLanguage(userAuthority.getUserId()));
            }
            if (chartDataBean == null) {
                return null;
            }

            // fieldNames, fieldIds, dIds and fieldData are used as parallel lists indexed by i,
            // and the size of fieldNames drives the loop.
            for (int i = 0; i < chartDataBean.getFieldNames().size(); i++) {
                AIPreResultBean resultBean = new AIPreResultBean();
                String fieldId = chartDataBean.getFieldIds().get(i);
                // This runs for every column, group-by or not, so a widget that is not a
                // TableWidgetBean makes the whole call return null through the catch.
                String fieldIdByDid = getFieldIdByDId(widgetBean, chartDataBean.getDIds().get(i));
                String transferName = chartDataBean.getFieldNames().get(i);
                // The group-by match uses the schema's field name when the field id is found, and
                // otherwise falls back to the chart's display name; the display name is still what
                // is stored as tableField.
                String fieldName = subjectSessionInfo.getSchemaBean().findFieldDataBeanByFieldId(fieldId).map(f -> f.getFieldData().getField().getName()).orElse(chartDataBean.getFieldNames().get(i));
                resultBean.setGroupBy(groupByDimension.stream().anyMatch(d -> StringUtils.equals(fieldName, d.getTable_field())));
                if (resultBean.isGroupBy()) {
                    // Only group-by columns get a table id; other columns get an empty string
                    // rather than null.
                    resultBean.setTableId(tableId != null ? tableId : getTableIdByFieldId(subjectSessionInfo, fieldId, fieldIdByDid));
                } else {
                    resultBean.setTableId("");
                }
                resultBean.setTableField(transferName);
                resultBean.setValues(chartDataBean.getFieldData().get(i));
                aiPreResultBeans.add(resultBean);
            }
            return aiPreResultBeans;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("get last round result error,", e);
            return null;
        }
    }

    private String getTableIdByFieldId(ConversationSubjectSessionInfo subjectSessionInfo, String fieldId, String fieldIdByDid) {
        // New count fields carry their table name inside the id, so no schema lookup is needed for
        // them.
        if (MeasureUtils.isNewCountField(fieldId)) {
            return ServiceFieldIdUtils.getFineTableNameFromFineFieldId(fieldId);
        }
        // Every field id of every model and table in the subject schema is collected to build the
        // GroupIdParseHelper that resolves fieldId below.
        Set<String> subjectFields = subjectSessionInfo.getSchemaBean().getModels().stream()
                .flatMap(m -> m.getTables().stream()).flatMap(t -> t.getFields().stream())
                .map(f -> f.getFieldData().getField().getId()).collect(Collectors.toSet());
        GroupIdParseHelper parseHelper = new GroupIdParseHelper(subjectFields);
        String finalFieldId = parseHelper.getFieldId(fieldId);
        // Lookup order: the resolved fieldId in the schema, then the dId-derived id (read directly
        // if it is a new target name, otherwise resolved through the same helper). If neither is
        // found, a RuntimeException names both ids.
        Optional<TableSchemaBean> tableByFieldId = subjectSessionInfo.getSchemaBean().findTableByFieldId(finalFieldId);
        if (tableByFieldId.isPresent()) {
            return tableByFieldId.get().getTableId();
        }
        if (MeasureUtils.isNewTargetName(fieldIdByDid)) {
            return ServiceFieldIdUtils.getFineTableNameFromFineFieldId(fieldIdByDid);
        }
        String finalFieldIdByDid = parseHelper.getFieldId(fieldIdByDid);
        return subjectSessionInfo.getSchemaBean().findTableByFieldId(finalFieldIdByDid).map(TableSchemaBean::getTableId)
                .orElseThrow(() -> new RuntimeException("table not found for fieldId:" + finalFieldId + " or " + finalFieldIdByDid));
    }

    private String getFieldIdByDId(WidgetBean widgetBean, String dId) {
        if (!(widgetBean instanceof TableWidgetBean)) {
            throw new IllegalArgumentException("The widget type is not supported");
        }
        TableWidgetBean tableWidgetBean = (TableWidgetBean) widgetBean;
        // Dimensions are keyed by dId. The dimension's field id is matched against the widget's
        // new fields, and the first target id is returned if there is one, otherwise the new
        // field's own id.
        WidgetDimensionBean widgetDimensionBean = tableWidgetBean.getDimensions().get(dId);
        if (widgetDimensionBean != null) {
            String fieldId = widgetDimensionBean.getFieldId();
            for (WidgetBeanField newField : tableWidgetBean.getNewFields()) {
                if (StringUtils.equals(newField.getId(), fieldId)) {
                    return CollectionUtils.isNotEmpty(newField.getTargetIds()) ? newField.getTargetIds().get(0) : newField.getId();
                }
            }
        }
        // An unknown dId, or a dimension whose field is not among the new fields, is logged and
        // gives null, which later lookups then receive.
        FineLoggerFactory.getLogger().error("get fieldId by dId error,dId:" + dId);
        return null;
    }

    //判断是否有字段可以匹配上
    @Override
    public boolean nonMatchWord(QuerySentence question) {
        // True when no token has any of the five field-like types; an empty token list also gives
        // true.
        return question.getTokens().stream().noneMatch(queryToken ->
                queryToken.getType() == WordType.METRIC || queryToken.getType() == WordType.DIMENSION
                        || queryToken.getType() == WordType.DIMENSION_ENUM || queryToken.getType() == WordType.TABLE_NAME
                        || queryToken.getType() == WordType.DATE_DIMENSION
        );
    }

    @Nullable
    @Override
    public AIChatResultDTO checkRefuseIntention(String queryId, QuerySentence querySentence, AIFunction aiFunction, Locale language) {
        // Only INTENT_REJECTION produces a refusal result; any other status returns null so the
        // caller continues.
        IntentionStatus intentionStatus = aiConnector.detectIntentStatus(querySentence, aiFunction, language);
        if (IntentionStatus.INTENT_REJECTION == intentionStatus) {
            return AIChatResultDTO.buildRefuseAiChatResultDTO(queryId, null);
        }
        // 未拒答
        return null;
    }

    @Override
    public QuerySentence cutIfNeeded(QuerySentence question, ConversationChatSession session,
                                     String focusSubjectId, AIFunction aiFunction) {
        // A fresh set is passed, so only the session's own disambiguation beans are used in the
        // cut.
        return cutIfNeeded(question, session, focusSubjectId, aiFunction, new HashSet<>());
    }

    @Override
    public QuerySentence cutIfNeeded(QuerySentence question, ConversationChatSession session,
                                     String focusSubjectId, AIFunction aiFunction,
                                     Set<DisambiguationBean> disambiguationBeans) {
        // The question is cut again when any token is still ORIGIN or its subject differs from the
        // focus subject. The session's beans are added into the caller's set, which is therefore
        // changed, and duplicates are merged according to DisambiguationBean equality.
        if (question.getTokens().stream().anyMatch(t -> WordType.ORIGIN == t.getType()) ||
                !StringUtils.equals(focusSubjectId, question.getSubjectId())) {
            disambiguationBeans.addAll(session.getDisambiguationBeans());
            question = aiConnector.cut(question, new ArrayList<>(disambiguationBeans),
                    session.getChatSessionId(), focusSubjectId, aiFunction);
        }
        // If the focusing subject is a DC subject, the question's subject id is replaced with it
        // even when no cut happened; otherwise the subject id is left as it is.
        if (session.getFocusingSubject().map(subject -> ConversationSubjectUtil.isDCSubjectId(subject.getSubjectId())).orElse(false)) {
            question.setSubjectId(session.getFocusingSubject().get().getSubjectId());
        }
        return question;
    }

    @Override
    public void cutKnowledgeDescription(ConversationChatSession conversationChatSession,
                                        String subjectId, List<KnowledgeBean> knowledgeBeanList) {
        // Null or empty lists return at once, without submitting any tasks.
        if (CollectionUtils.isEmpty(knowledgeBeanList)) {
            return;
        }

        // The same disambiguation list and session id are read by all tasks at the same time.
        List<DisambiguationBean> disambiguationBeans = conversationChatSession.getDisambiguationBeans();
        String chatSessionId = conversationChatSession.getChatSessionId();

        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (KnowledgeBean knowledgeBean : knowledgeBeanList) {
            // One task per knowledge bean; a bean with a null description is skipped, and each cut
            // result is written back into its bean in place.
            CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
                QuerySentence originalDescription = knowledgeBean.getDescription();
                if (originalDescription == null) {
                    return;
                }
                QuerySentence cutDescription = aiConnector.cut(
                        originalDescription,
                        disambiguationBeans,
                        chatSessionId,
                        subjectId,
                        AIFunction.CONVERSATION,
                        false
                );
                knowledgeBean.setDescription(cutDescription);
            }, cutExecutorConversationTreadPool.getExecutor());
            futures.add(future);
        }
        // join blocks until every task has finished; if any task fails, join throws a
        // CompletionException.
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
    }

    @Override
    public void filterDCSchemaFields(QuerySentence question, Object statusIntentionObj,
                                     UserAuthority userAuthority, String chatSessionId) {
        // Only DC subjects are checked, and only when the service is present. Intentions are
        // checked in order, and the first one with rejected fields throws ColumnNotFoundException
        // listing their names separated by commas.
        if (dcManageService != null && ConversationSubjectUtil.isDCSubjectId(question.getSubjectId())) {
            // The catch wraps every exception, including that ColumnNotFoundException and a
            // ClassCastException from the cast, in a RuntimeException.
            try {
                AIIntentionBean statusIntention = (AIIntentionBean) statusIntentionObj;
                List<Intention> intents = ListUtils.emptyIfNull(statusIntention.getIntentions());
                for (int i = 0; i < intents.size(); i++) {
                    List<RejectFieldDTO> rejectFieldDTOS = dcManageService.filterRejectField(intents.get(i), statusIntention.getModelId(), userAuthority);
                    if (CollectionUtils.isNotEmpty(rejectFieldDTOS)) {
                        String fieldNames = rejectFieldDTOS.stream().map(RejectFieldDTO::getFieldName).collect(Collectors.joining(", "));
                        throw new ColumnNotFoundException(fieldNames);
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public AIQuotedContentBean buildAIQuotedContentBean(ConversationChatSession conversationSession,
                                                        QuotedContentDTO quotedContent) {
        AIQuotedContentBean aiQuotedContentBean = new AIQuotedContentBean();
        // A null quotedContent returns an empty bean, with no round lookup.
        if (quotedContent != null) {
            ConversationHistoryRound quotedHistoryRound = conversationSession.getHistoryRoundByQueryId(quotedContent.getQueryId()).<AIQueryHistoryRoundNotFoundException>orElseThrow(() -> new AIQueryHistoryRoundNotFoundException(quotedContent.getQueryId()));
            QuerySentence quotedSentence;
            List<ChartDataBean> quotedChartDataBeans;
            // With a chart id, only that chart's sentence and data are used, and an unknown chart
            // id throws RuntimeException; without one, the round's quoted query and the data of
            // all its charts are used.
            if (StringUtils.isNotEmpty(quotedContent.getChartId())) {
                // 指定图表信息
                ConversationResolvedChart quotedResolvedChart = quotedHistoryRound.getResolvedCharts().stream().filter(chart -> StringUtils.equals(chart.getChartId(), quotedContent.getChartId())).findFirst().orElseThrow(() -> new RuntimeException("quoted chart not found, chart id: " + quotedContent.getChartId()));
                quotedSentence = quotedResolvedChart.getQuotedInfo().getQuotedQuery();
                quotedChartDataBeans = Collections.singletonList(getSingleChartDataBean(conversationSession, quotedContent.getQueryId(), quotedContent.getChartId()));
            } else {
                quotedSentence = quotedHistoryRound.getQuotedInfo().getQuotedQuery();
                quotedChartDataBeans = getChartDataBeansByQueryId(conversationSession, quotedContent.getQueryId());
            }
            aiQuotedContentBean.setQuotedSentence(quotedSentence);
            aiQuotedContentBean.setQuotedResults(quotedChartDataBeans);
            // The conclusion text is taken only when the round has a conclusion; otherwise it is
            // null.
            String quotedConclusion = quotedHistoryRound.getConclusion() != null ? quotedHistoryRound.getConclusion().getContent().getQuery() : null;
            aiQuotedContentBean.setQuotedConclusion(quotedConclusion);
            if (CollectionUtils.isNotEmpty(quotedHistoryRound.getDisambiguationBeans())) {
                // A new list is built, so the bean does not share the round's own disambiguation
                // list.
                aiQuotedContentBean.setQuotedDisambiguationBeans(new ArrayList<>(quotedHistoryRound.getDisambiguationBeans()));
            }
        }
        return aiQuotedContentBean;
    }

    @Override
    public boolean useLLMBasedQuery(ResponseStrategy responseStrategy, Locale language, String conversationMode) {
        // Locale.US always uses the LLM, whatever the strategy; Locale.ENGLISH or other English
        // locales do not match here. Outside US, LLM strategy gives true, GRAMMAR gives false, and
        // any other strategy depends on the mode being "smart".
        if (Locale.US.equals(language) || responseStrategy == ResponseStrategy.LLM) {
            // 英文或指定LLM策略时走大模型
            return true;
        } else if (responseStrategy == ResponseStrategy.GRAMMAR) {
            // 语法策略不走大模型
            return false;
        }

        // 其余情况由conversation_mode决定
        return com.fr.stable.StringUtils.equals(conversationMode, "smart");
    }

    @Override
    public boolean isCodeAgentEnabled() {
        return CopilotConfig.getInstance().getLlmEnableBean().isCodeAgentEnabled();
    }

    /**
     * 获取指定问题下所有图表的图数据
     */
    private List<ChartDataBean> getChartDataBeansByQueryId(ConversationChatSession session, String queryId) {
        // A missing round or a round with no charts gives an empty list; otherwise there is one
        // entry per chart, in chart order.
        List<ChartDataBean> chartDataBeans = new ArrayList<>();
        session.getHistoryRoundByQueryId(queryId)
                .map(ConversationHistoryRound::getResolvedCharts)
                .filter(CollectionUtils::isNotEmpty)
                .ifPresent(resolvedCharts -> resolvedCharts.stream()
                        .map(ConversationResolvedChart::getChartId)
                        .map(id -> getSingleChartDataBean(session, queryId, id))
                        .forEach(chartDataBeans::add));
        return chartDataBeans;
    }

    /**
     * 根据图表id获取图数据
     */
    private ChartDataBean getSingleChartDataBean(ConversationChatSession session, String queryId, String chartId) {
        // A missing round throws here, before any chart lookup.
        ConversationHistoryRound historyRound = session.getHistoryRoundByQueryId(queryId)
                .<AIQueryHistoryRoundNotFoundException>orElseThrow(() ->
                        new AIQueryHistoryRoundNotFoundException(queryId));

        // The chart is looked up three times by id; an unknown id makes widget, intention and
        // transferred question all null.
        WidgetBean widgetBean = historyRound.getChartById(chartId).map(ConversationResolvedChart::getWidgetBean)
                .orElse(null);
        Intention intention = historyRound.getChartById(chartId).map(ConversationResolvedChart::getIntention)
                .orElse(null);
        QuerySentence transferredQuestion = historyRound.getChartById(chartId)
                .map(ConversationResolvedChart::getTransferredQuestion).orElse(null);

        // A stored result for this chart is preferred. Otherwise the round is recomputed and the
        // result at the chart's index is taken, which assumes the recomputed list follows the
        // order of resolved charts.
        BIResult biResult = session.getHistoryRoundBIResult(queryId, chartId).orElseGet(() -> {
            List<BIResult> resultList = conversationCalculationService
                    .getDataFromQueryId(queryId, session.getChatSessionId(), UserAuthorityUtil.constructUserByUserId(session.getUserId()));
            int chartIndex = historyRound.getResolvedChartIndexById(chartId);
            return CollectionUtils.isEmpty(resultList) ? null : resultList.get(chartIndex);
        });

        // A null or non-BIGROUP result is read from the data and widget; a BIGROUP result is
        // rebuilt from the intention and the transferred question, for a user built from the
        // session's user id.
        return (biResult == null || biResult.getResultType() != BIResult.ResultType.BIGROUP)
                ? conversationCalculationService.getChartDataBean(
                biResult, widgetBean, ConversationI18nUtils.getLanguage(session.getUserId()))
                : conversationCalculationService.getChartDataBean(intention, transferredQuestion,
                UserAuthorityUtil.constructUserByUserId(session.getUserId()), session,
                session.getConversationSubjectInfoBySubjectId(historyRound.getSubjectId()));
    }

    @Override
    public List<RelatedFieldInfo> determineAnalysisScope(QuerySentence sentenceDTO, List<AIPreResultBean> historyRoundResult, Locale language) {
        // Non-DC subjects get null. Without history, the scope comes from the sentence alone.
        if (!ConversationSubjectUtil.isDCSubjectId(sentenceDTO.getSubjectId())) {
            return null;
        }
        if (historyRoundResult == null) {
            return fieldRelationService.determineAnalysisScope(sentenceDTO);
        }
        // The intent is detected with AIFunction.CONVERSATION whatever function the caller is
        // serving.
        IntentionStatus intentionStatus = aiConnector.detectIntentStatus(sentenceDTO, AIFunction.CONVERSATION, language);
        if (intentionStatus == IntentionStatus.INTENT_SUB_QUERY) {
            // For a sub-query, every group-by column of the previous round becomes a field token
            // of its table id and column name, so the scope is resolved around those fields; any
            // other status falls back to the sentence alone.
            List<QueryToken> queryTokens = historyRoundResult.stream().filter(AIPreResultBean::isGroupBy).map(f -> QueryToken.createField(f.getTableId(), f.getTableField(), null, null)).collect(Collectors.toList());
            return fieldRelationService.determineAnalysisScope(sentenceDTO, queryTokens);
        }
        return fieldRelationService.determineAnalysisScope(sentenceDTO);
    }
}
