/*
 * Implements the data-query API in four stages: it fetches datasource schemas in batch, cuts a
 * natural-language query into tokens for each model, resolves field disambiguation, and executes a
 * pre-generated DSL into charts, tables, SQL and a markdown block. Each public entry point that
 * works on a subject first builds a user authority from the user id and asks the source resolver
 * for a runtime context. From that context it takes a runtime subject id, an AI subject id and the
 * chat session. AI connector calls use the AI subject id, and sentences are re-tagged with the
 * runtime subject id before they are used further. Calls that can hit a missing parser go through
 * executeWithBiCatalogParserReload, which reloads the session schema once and retries. Execution
 * flattens intentions into work items, computes each chart, logs its SQL by query id, and builds
 * FDA blocks in which table data is capped at MAX_FDA_BLOCK_ROWS rows.
 */
package com.solberix.plugin.dora.agent.service.dataquery;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.result.BIResult;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.api.structure.result.preview.detail.DetailPreviewResult;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.model.sentence.QueryToken;
import com.solberix.plugin.ai.base.schema.SubjectModelSchemaBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableFieldDataBean;
import com.solberix.plugin.ai.base.utils.QuerySentenceUtil;
import com.solberix.plugin.conversation.bean.ChartResolutionParams;
import com.solberix.plugin.conversation.bean.chat.AIIntentionBean;
import com.solberix.plugin.conversation.bean.chat.IntentionType;
import com.solberix.plugin.conversation.bean.copilot.ChartDataBean;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.connector.AIConnector;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.chat.AIResolvedChartDTO;
import com.solberix.plugin.conversation.dto.chat.QuotedInfoDTO;
import com.solberix.plugin.conversation.exception.ParserNotFoundException;
import com.solberix.plugin.conversation.persist.ConversationPersistenceManager;
import com.solberix.plugin.conversation.persist.SchemaPersistence;
import com.solberix.plugin.conversation.service.ConversationCalculationService;
import com.solberix.plugin.conversation.service.query.QueryAssistant;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.session.cache.ConversationSessionCacheManager;
import com.solberix.plugin.conversation.session.cache.SessionSubjectSchemaCache;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.type.WordType;
import com.solberix.plugin.conversation.util.ChartTypeUtil;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.bean.log.QuerySqlLogBean;
import com.solberix.plugin.dora.agent.repository.QuerySqlLogRepo;
import com.solberix.plugin.dora.agent.service.dataquery.tempsubject.bicatalog.SolbeRixCatalogSemanticSchemaResolver;
import com.solberix.plugin.dora.agent.service.dataquery.tempsubject.metricset.FineMetricSetCaliberService;
import com.solberix.plugin.dora.agent.service.dto.dataquery.DataQueryParams;
import com.solberix.plugin.dora.agent.service.dto.dataquery.ExecuteResultDTO;
import com.solberix.plugin.dora.agent.service.dto.dataquery.FetchDataResultDTO;
import com.solberix.plugin.dora.agent.service.dto.dataquery.MetricCaliberResultDTO;
import com.solberix.plugin.dora.agent.service.dto.dataquery.QueryCutResultDTO;
import com.solberix.plugin.dora.agent.service.dto.dataquery.QueryResolveResultDTO;
import com.solberix.plugin.dora.agent.service.dto.dataquery.SchemaBatchResultDTO;
import com.solberix.plugin.dora.agent.service.dto.dataquery.SelectedDatasourceDTO;
import com.solberix.plugin.dora.i18n.DoraI18nUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.collections4.CollectionUtils;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * FineDataQuery API 服务实现：batch_schema / cut / resolve / execute。
 */
@AutoBind
public class FineDataQueryApiService implements DataQueryApiService {

    /**
     * Collaborators are looked up from the conversation context once, when the instance is
     * constructed, and are then reused by every call on this instance.
     */
    private final AIConnector aiConnector = ConversationContext.getBean(AIConnector.class);
    private final QueryAssistant queryAssistant = ConversationContext.getBean(QueryAssistant.class);
    private final ConversationCalculationService calculationService = ConversationContext.getBean(ConversationCalculationService.class);
    private final QuerySqlLogRepo querySqlLogRepo = ConversationContext.getBean(QuerySqlLogRepo.class);
    private final DataQuerySourceResolver sourceResolver = ConversationContext.getBean(DataQuerySourceResolver.class);
    private final FineDataQueryDatasourceSchemaService datasourceSchemaService = ConversationContext.getBean(FineDataQueryDatasourceSchemaService.class);
    private final SolbeRixCatalogSemanticSchemaResolver biCatalogSchemaResolver = ConversationContext.getBean(SolbeRixCatalogSemanticSchemaResolver.class);
    /**
     * Looked up with getBeanIfPresent, so this may be null; queryMetricCaliber and doFetchData
     * both check for null before using it.
     */
    private final FineMetricSetCaliberService metricSetCaliberService = ConversationContext.getBeanIfPresent(FineMetricSetCaliberService.class);
    /**
     * Static, so every instance shares one schema cache and one persistence store;
     * getSubjectSchema reads through the cache and loads from persistence on a miss.
     */
    private static final SessionSubjectSchemaCache sessionSubjectSchemaCache = (SessionSubjectSchemaCache) ConversationSessionCacheManager.SCHEMA.getCache();
    private static final SchemaPersistence subjectSchemaPersistence = (SchemaPersistence) ConversationPersistenceManager.SCHEMA.getPersistence();
    /**
     * Row cap for the table data in a single FDA block; for example, 350 rows give
     * returnedRowCount 200, rowCount 350 and truncated true.
     */
    private static final int MAX_FDA_BLOCK_ROWS = 200;

    @Override
    public SchemaBatchResultDTO batchSchema(List<String> datasourceIds,
                                            List<SelectedDatasourceDTO> selectedDatasources,
                                            String sessionId,
                                            String userId) {
        // A null selected list is logged as count 0; all work is delegated to the datasource
        // schema service with the arguments unchanged.
        FineLoggerFactory.getLogger().info("[DataQueryApi] batchSchema, datasourceIds={}, selectedDatasourceCount={}",
                datasourceIds,
                selectedDatasources == null ? 0 : selectedDatasources.size());
        return datasourceSchemaService.batchSchema(datasourceIds, selectedDatasources, sessionId, userId);
    }

    @Override
    public MetricCaliberResultDTO queryMetricCaliber(String query,
                                                     String metricSetId,
                                                     String metricId,
                                                     String sessionId,
                                                     String userId,
                                                     Locale locale) {
        // When the optional caliber service is absent, an error DTO carrying the query is returned
        // instead of an exception being thrown.
        if (metricSetCaliberService == null) {
            return MetricCaliberResultDTO.error(query, "MetricSet capability is unavailable");
        }
        return metricSetCaliberService.queryMetricCaliber(query, metricSetId, metricId, userId);
    }

    @Override
    public QueryCutResultDTO cutQuery(String query, String subjectId, String sessionId, String userId) {
        FineLoggerFactory.getLogger().info("[DataQueryApi] cutQuery, query={}, subjectId={}", query, subjectId);

        UserAuthority userAuthority = UserAuthorityUtil.constructUserByUserId(userId);
        // The caller's subjectId is replaced by the runtime subject id, so the rest of the method
        // and the returned DTO use the resolved id.
        DataQueryRuntimeContext sourceContext = sourceResolver.resolveRuntimeContext(subjectId, sessionId, userId, userAuthority);
        subjectId = sourceContext.getRuntimeSubjectId();
        String aiSubjectId = sourceContext.getAiSubjectId();
        ConversationChatSession session = sourceContext.getSession();
        // Effectively final copy, because the lambda below cannot capture the reassigned
        // parameter.
        String schemaSubjectId = subjectId;
        // The catalog schema takes precedence; orElseGet runs the session and cache lookup only
        // when the resolver returns an empty Optional.
        SubjectSchemaBean schemaBean = biCatalogSchemaResolver.resolve(sourceContext, userAuthority)
                .orElseGet(() -> getSubjectSchema(session, schemaSubjectId));
        // A missing schema, or one with no models, yields a result with an empty model list rather
        // than an error.
        if (schemaBean == null || CollectionUtils.isEmpty(schemaBean.getModels())) {
            return QueryCutResultDTO.builder()
                    .subjectId(subjectId)
                    .query(query)
                    .modelResults(Collections.emptyList())
                    .build();
        }

        List<QueryCutResultDTO.ModelCutResultDTO> modelResults = new ArrayList<>();
        // Each model is cut on its own; a null model or one with a blank id is skipped with no
        // entry, and a failing cut is logged and recorded as an entry with errorMessage, so one
        // bad model does not stop the rest.
        for (SubjectModelSchemaBean modelSchemaBean : schemaBean.getModels()) {
            if (modelSchemaBean == null || StringUtils.isBlank(modelSchemaBean.getModelId())) {
                continue;
            }
            try {
                // A fresh sentence is built for every model, tagged with the AI subject id and
                // this model's id, and marked not editable.
                QuerySentence question = QuerySentence.createSimpleSentence(query);
                question.setSubjectId(aiSubjectId);
                question.setModelId(modelSchemaBean.getModelId());
                question.setEditable(false);
                // The cut uses an empty disambiguation list; on ParserNotFoundException the
                // session schema is reloaded and the cut is tried once more.
                QuerySentence sentence = executeWithBiCatalogParserReload(sourceContext, userAuthority, () ->
                        aiConnector.cut(question, Collections.emptyList(), session.getChatSessionId(), aiSubjectId, AIFunction.CONVERSATION));
                // The cut result is re-tagged with the runtime subject id before it is converted,
                // so callers see the id they passed in after resolution.
                sentence.setSubjectId(subjectId);
                modelResults.add(QueryCutResultDTO.ModelCutResultDTO.builder()
                        .modelId(modelSchemaBean.getModelId())
                        .modelName(modelSchemaBean.getModelName())
                        .resolvedQuery(toResolvedQueryDTO(sentence, schemaBean))
                        .build());
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("[DataQueryApi] cutQuery failed, subjectId={}, modelId={}",
                        subjectId, modelSchemaBean.getModelId(), e);
                modelResults.add(QueryCutResultDTO.ModelCutResultDTO.builder()
                        .modelId(modelSchemaBean.getModelId())
                        .modelName(modelSchemaBean.getModelName())
                        .errorMessage(e.getMessage())
                        .build());
            }
        }

        return QueryCutResultDTO.builder()
                .subjectId(subjectId)
                .query(query)
                .modelResults(modelResults)
                .build();
    }

    @Override
    public QueryResolveResultDTO resolveQuery(String query, String subjectId, String modelId,
                                              List<DataQueryParams.PreResolvedChoice> preResolvedChoices,
                                              String sessionId, String userId, Locale locale) {
        FineLoggerFactory.getLogger().info("[DataQueryApi] resolveQuery, query={}, subjectId={}, modelId={}, sessionId={}",
                query, subjectId, modelId, sessionId);

        UserAuthority userAuthority = UserAuthorityUtil.constructUserByUserId(userId);
        DataQueryRuntimeContext sourceContext = sourceResolver.resolveRuntimeContext(subjectId, sessionId, userId, userAuthority);
        // As in cutQuery, the caller's subjectId is replaced by the runtime id from the resolved
        // context.
        subjectId = sourceContext.getRuntimeSubjectId();
        String aiSubjectId = sourceContext.getAiSubjectId();
        ConversationChatSession session = sourceContext.getSession();
        ConversationSubjectSessionInfo subjectInfo = session.getConversationSubjectInfoBySubjectId(subjectId);
        // Unlike cutQuery, the session fallback is computed beforehand and passed to orElse; a
        // null subjectInfo leaves schema null.
        SubjectSchemaBean schema = biCatalogSchemaResolver.resolve(sourceContext, userAuthority)
                .orElse(subjectInfo != null ? subjectInfo.getSchemaBean() : null);

        // Build initial disambiguation from pre-resolved choices if any
        List<DisambiguationBean> preResolvedDisambiguationBeans = DataQueryDisambiguationHelper.buildDisambiguationFromChoices(
                preResolvedChoices, schema, subjectId, modelId);

        // Model and subject ids are set only when non-empty, so blank arguments leave the
        // sentence's own values in place.
        QuerySentence question = QuerySentence.createSimpleSentence(query);
        if (StringUtils.isNotEmpty(modelId)) {
            question.setModelId(modelId);
        }
        if (StringUtils.isNotEmpty(subjectId)) {
            question.setSubjectId(subjectId);
        }
        question.setEditable(false);

        // Effectively final copy for use inside the lambda below.
        String cutSubjectId = subjectId;
        // Pre-resolved disambiguation is handed to the cut as a set; for catalog sources
        // forceSemanticSchema is true, so cutIfNeeded takes the AI-subject path even when both
        // subject ids match.
        QuerySentence sentence = executeWithBiCatalogParserReload(sourceContext, userAuthority, () ->
                cutIfNeeded(question, session, cutSubjectId, aiSubjectId, new HashSet<>(preResolvedDisambiguationBeans),
                        biCatalogSchemaResolver.isBiCatalog(sourceContext)));
        // The model id chosen by the cut wins when non-empty; for example, a null modelId argument
        // and a cut that picks model "m1" give a result reporting "m1".
        String resolvedModelId = modelId;
        if (StringUtils.isNotEmpty(sentence.getModelId())) {
            resolvedModelId = sentence.getModelId();
        }

        // Extract disambiguation after cut
        List<DisambiguationBean> disambiguationBeans = preResolvedDisambiguationBeans;
        // The list extracted from the cut sentence, with the session's stored disambiguations as
        // context, takes the place of the pre-resolved list; with no schema the list is empty.
        disambiguationBeans = schema != null ? QuerySentenceUtil.extractDisambiguationList(sentence, schema, locale,
                session.getDisambiguationBeans()) : Collections.emptyList();

        // Apply pre-resolved choices back to extracted disambiguation
        if (CollectionUtils.isNotEmpty(preResolvedChoices) && CollectionUtils.isNotEmpty(disambiguationBeans)) {
            // Caller choices are applied in place to the extracted beans, so words the caller
            // already settled are marked before the unresolved check.
            DataQueryDisambiguationHelper.applyPreResolvedChoices(disambiguationBeans, preResolvedChoices);
        }

        // This flag decides whether buildResolveResult returns a resolved query or a pending
        // question.
        boolean needsUserInput = DataQueryDisambiguationHelper.hasUnresolvedDisambiguation(disambiguationBeans);

        return buildResolveResult(sentence, disambiguationBeans, needsUserInput, resolvedModelId,
                schema, locale);
    }

    @Override
    public ExecuteResultDTO execute(String query, String subjectId, String modelId,
                                    DataQueryParams.ResolvedQueryParam resolvedQuery,
                                    String sessionId, String userId, String queryId, Locale locale) {
        FineLoggerFactory.getLogger().info("[DataQueryApi] execute, query={}, subjectId={}, modelId={}, sessionId={}",
                query, subjectId, modelId, sessionId);

        UserAuthority userAuthority = UserAuthorityUtil.constructUserByUserId(userId);
        DataQueryRuntimeContext sourceContext = sourceResolver.resolveRuntimeContext(subjectId, sessionId, userId, userAuthority);
        // The caller's subjectId is replaced by the runtime id; modelId is used as given.
        subjectId = sourceContext.getRuntimeSubjectId();
        String aiSubjectId = sourceContext.getAiSubjectId();
        ConversationChatSession session = sourceContext.getSession();

        // Reconstruct QuerySentence from ResolvedQueryParam
        QuerySentence sentence = reconstructSentence(resolvedQuery);
        // The runtime subject id and the caller's model id override whatever reconstructSentence
        // left on the sentence.
        sentence.setSubjectId(subjectId);
        sentence.setModelId(modelId);

        // Execution requires a pre-generated DSL in the resolved payload.
        String dsl = resolvedQuery != null ? resolvedQuery.getDsl() : null;
        // Execution here always uses the NORMAL_QUERY intention type, which is also echoed in the
        // result.
        IntentionType intentionType = IntentionType.NORMAL_QUERY;
        List<AIIntentionBean> intentionBeans = Collections.emptyList();

        // Without a DSL in resolvedQuery the call throws before any data is fetched, so callers
        // must place a generated DSL in resolvedQuery.dsl.
        if (resolvedQuery != null && StringUtils.isNotEmpty(resolvedQuery.getDsl())) {
            FineLoggerFactory.getLogger().info("[DataQueryApi] execute DSL mode, subjectId={}, modelId={}", subjectId, modelId);
            if (StringUtils.isNotEmpty(dsl)) {
                // A clone tagged with the AI subject id goes to the connector, so the
                // runtime-tagged sentence later passed to doFetchData is unchanged.
                QuerySentence aiSentence = toAiSubjectSentence(sentence, aiSubjectId);
                // The DSL is turned into a single intention bean, with one parser-reload retry; a
                // null bean gives an empty list, which doFetchData reports as a message rather
                // than an error.
                AIIntentionBean bean = executeWithBiCatalogParserReload(sourceContext, userAuthority, () ->
                        aiConnector.transferDSL2Intention(
                        aiSentence, session.getChatSessionId(),
                        AIFunction.CONVERSATION, aiSubjectId, modelId, dsl, intentionType,
                        null, locale, Collections.emptyList(), true));
                intentionBeans = bean != null ? Collections.singletonList(bean) : Collections.emptyList();
            }
        } else {
            throw new RuntimeException("DSL absent, please generate dsl first.");
        }

        // Step: doFetchData - execute data fetch
        FetchDataResultDTO fetchResult = doFetchData(intentionBeans, sentence, intentionType,
                query, session, subjectId, modelId, userAuthority, userId, queryId, locale);

        // sql is the first collected statement, and completedQuery simply echoes the incoming
        // query text.
        return ExecuteResultDTO.builder()
                .intentionType(intentionType.name())
                .dsl(dsl)
                .completedQuery(query)
                .intentions(intentionBeans)
                .tables(fetchResult.getTables())
                .sql(fetchResult.getSql())
                .sqlList(fetchResult.getSqlList())
                .message(fetchResult.getMessage())
                .fdaBlockMarkdown(fetchResult.getFdaBlockMarkdown())
                .build();
    }

    /**
     * 执行数据查询并返回结果。
     */
    private FetchDataResultDTO doFetchData(List<AIIntentionBean> intentionBeans,
                                           QuerySentence resolvedQuery,
                                           IntentionType intentionType,
                                           String completedQuery,
                                           ConversationChatSession session,
                                           String subjectId,
                                           String modelId,
                                           UserAuthority userAuthority,
                                           String userId,
                                           String queryId,
                                           Locale locale) {
        // Empty input returns empty charts and tables with a message; nothing is computed and no
        // SQL log is written.
        if (CollectionUtils.isEmpty(intentionBeans)) {
            return FetchDataResultDTO.builder()
                    .charts(Collections.emptyList())
                    .tables(Collections.emptyList())
                    .message("No intention beans available for data fetch")
                    .build();
        }

        ConversationSubjectSessionInfo subjectSessionInfo = session.getConversationSubjectInfoBySubjectId(subjectId);
        // Quoted info comes from the intention type, defaulting to NORMAL_QUERY when null, and the
        // resolved sentence.
        QuotedInfoDTO quotedInfo = QuotedInfoDTO.buildOriginQuotedInfoByIntentionType(
                intentionType != null ? intentionType : IntentionType.NORMAL_QUERY, resolvedQuery);
        // Query text prefers the completed query, then the resolved sentence's query, then "".
        String query = completedQuery != null ? completedQuery : (resolvedQuery != null ? resolvedQuery.getQuery() : "");

        // All intentions of all beans are flattened into work items; if every bean is null or has
        // no intentions, a message result is returned.
        List<IntentWorkItem> workItems = collectIntentWorkItems(intentionBeans, resolvedQuery);
        if (CollectionUtils.isEmpty(workItems)) {
            return FetchDataResultDTO.builder()
                    .charts(Collections.emptyList())
                    .tables(Collections.emptyList())
                    .message("No intent work items to process")
                    .build();
        }

        List<FetchDataResultDTO.ChartDTO> charts = new ArrayList<>();
        List<FetchDataResultDTO.TableResultDTO> tables = new ArrayList<>();
        List<String> sqlList = new ArrayList<>();
        List<String> fdaBlocks = new ArrayList<>();
        // One-based counter used only to number default titles of items whose query is blank.
        int index = 1;

        // For each item, in order: chart type, item query and transfer sentence, chart
        // computation, SQL log, chart summary, table, calibers, FDA block, then last SQL. The
        // table must be built before the calibers and the block, because both read it.
        for (IntentWorkItem item : workItems) {
            IntentionStatus status = item.intentionBean.getStatus();
            // Chart type comes from the bean's status and this intention, with null as the first
            // argument.
            ChartType chartType = ChartTypeUtil.getChartType(null, status, item.intention);
            String itemQuery = resolveItemQuery(item.querySentence, query);
            QuerySentence transferQuestion = buildTransferQuestion(item.querySentence, resolvedQuery, itemQuery);
            ChartResolutionParams chartParams = ChartResolutionParams.builder()
                    .status(status)
                    .intention(item.intention)
                    .conversationSession(session)
                    .subjectSessionInfo(subjectSessionInfo)
                    .modelId(modelId)
                    .transferredQuestion(transferQuestion)
                    .chartType(chartType)
                    .userAuthority(userAuthority)
                    .query(itemQuery)
                    .aiFunction(AIFunction.CONVERSATION)
                    .quotedInfo(quotedInfo)
                    .build();

            // The chart is computed from the assembled params, and predictability is judged on the
            // same params and chart.
            AIResolvedChartDTO chartDTO = calculationService.getBasicAiResolvedChartDTO(chartParams);
            boolean predictable = calculationService.isPredictable(chartParams, chartDTO);

            // Each item writes its own log rows under the same queryId; nothing is written when
            // queryId is null.
            persistQuerySqlLog(queryId, chartDTO.getSqlList(), chartDTO.getIsDirectDatasource());

            charts.add(FetchDataResultDTO.ChartDTO.builder()
                    .chartId(chartDTO.getChartId())
                    .widgetType(chartType != null ? chartType.name() : null)
                    .predictable(predictable)
                    .build());

            // The table may be null; it is then left out of tables but still passed to the caliber
            // service and to the FDA block builder.
            FetchDataResultDTO.TableResultDTO tableResult = buildTableResult(chartDTO, locale, userAuthority,
                    session, subjectSessionInfo);
            if (tableResult != null) {
                tables.add(tableResult);
            }

            // Calibers are empty when the optional caliber service is absent.
            List<Map<String, Object>> fieldCalibers = metricSetCaliberService == null ? Collections.emptyList() :
                    metricSetCaliberService.buildFieldCalibers(tableResult, session, subjectId, modelId, userId, userAuthority);
            // The title is the item's query text or a localized default with the index; for
            // example, the third item with a blank query gets a title built with 3.
            String fdaBlock = buildFdaBlock(chartDTO, resolveTitle(item.querySentence, index, locale), chartType,
                    tableResult, fieldCalibers);
            if (StringUtils.isNotEmpty(fdaBlock)) {
                fdaBlocks.add(fdaBlock);
            }

            // Only the last SQL of each chart is collected here, while the SQL log above records
            // all of them.
            String sql = resolveSql(chartDTO);
            if (sql != null) {
                sqlList.add(sql);
            }
            index++;
        }

        // Both sql and sqlList are null when no chart produced SQL; otherwise sql is the first
        // item's statement.
        return FetchDataResultDTO.builder()
                .charts(charts)
                .tables(tables)
                .sql(sqlList.isEmpty() ? null : sqlList.get(0))
                .sqlList(sqlList.isEmpty() ? null : sqlList)
                .message("Data fetched successfully")
                .fdaBlockMarkdown(buildFdaBlockMarkdown(query, fdaBlocks, locale))
                .build();
    }

    /**
     * 构建 TableResultDTO：从 AIResolvedChartDTO 提取表格数据。
     */
    private FetchDataResultDTO.TableResultDTO buildTableResult(AIResolvedChartDTO chartDTO,
                                                                Locale locale,
                                                                UserAuthority userAuthority,
                                                                ConversationChatSession session,
                                                                ConversationSubjectSessionInfo subjectSessionInfo) {
        // Without origin data or a widget there is nothing to tabulate, and the item gets no
        // table.
        if (chartDTO == null || chartDTO.getOriginData() == null || chartDTO.getWidgetBean() == null) {
            return null;
        }
        WidgetBean widgetBean = chartDTO.getWidgetBean();
        BIResult biResult = chartDTO.getOriginData();

        // For DetailPreviewResult, reload all pages on a cloned widget so the original widget keeps its paging.
        if (biResult instanceof DetailPreviewResult) {
            // A null reload keeps the first-page result.
            BIResult allPageResult = loadAllDetailPreviewResult(chartDTO, userAuthority, session, subjectSessionInfo);
            if (allPageResult != null) {
                biResult = allPageResult;
            }
        }

        // A null locale falls back to Locale.CHINA for formatting the chart data.
        ChartDataBean chartData = calculationService.getChartDataBean(biResult, widgetBean, locale != null ? locale : Locale.CHINA);
        // For grouped results, the chart data is recomputed from the original intention and
        // transferred question, replacing the data built from biResult.
        if (chartDTO.getOriginData().getResultType() == BIResult.ResultType.BIGROUP) {
            com.solberix.plugin.ai.base.model.intent.Intention intention = chartDTO.getOriginIntention();
            QuerySentence querySentence = chartDTO.getTransferredQuestion();
            chartData = calculationService.getChartDataBean(intention, querySentence, userAuthority, session, subjectSessionInfo);
        }

        // A result with no field names yields no table.
        if (chartData == null || CollectionUtils.isEmpty(chartData.getFieldNames())) {
            return null;
        }

        List<String> headers = chartData.getFieldNames();
        List<String> fieldIds = chartData.getFieldIds();
        List<List<Object>> cols = chartData.getFieldData();
        // Field data is column-major; the transposed rows determine totalRows, which equals the
        // first column's length.
        List<List<Object>> rows = transposeToRows(cols);

        return FetchDataResultDTO.TableResultDTO.builder()
                .headers(headers)
                .fieldIds(fieldIds)
                .rows(rows)
                .totalRows(rows.size())
                .build();
    }

    private BIResult loadAllDetailPreviewResult(AIResolvedChartDTO chartDTO,
                                                UserAuthority userAuthority,
                                                ConversationChatSession session,
                                                ConversationSubjectSessionInfo subjectSessionInfo) {
        // Any origin data that is not a detail preview, or any widget that is not a table widget,
        // is returned unchanged.
        if (!(chartDTO.getOriginData() instanceof DetailPreviewResult)
                || !(chartDTO.getWidgetBean() instanceof TableWidgetBean)) {
            return chartDTO.getOriginData();
        }

        DetailPreviewResult detailPreviewResult = (DetailPreviewResult) chartDTO.getOriginData();
        // A preview with no next page already holds every row, so no reload is needed.
        if (!detailPreviewResult.isHasNext()) {
            return detailPreviewResult;
        }

        try {
            // The widget is cloned so the original keeps its paging; the clone's page is set to -1
            // and, when table style settings exist, its total rows to the preview's row count, and
            // the preview is then recomputed with the transferred question's query.
            TableWidgetBean allPageWidget = (TableWidgetBean) chartDTO.getWidgetBean().clone();
            allPageWidget.setPage(-1);
            if (allPageWidget.getSettings() != null && allPageWidget.getSettings().getTableStyle() != null) {
                allPageWidget.getSettings().getTableStyle().setTotalRows(detailPreviewResult.getRow());
            }
            return calculationService.getPreviewResult(
                    session, subjectSessionInfo, userAuthority,
                    chartDTO.getTransferredQuestion().getQuery(),
                    allPageWidget);
        } catch (Exception e) {
            // Any failure is logged with the widget id and falls back to the first-page result.
            FineLoggerFactory.getLogger().error("Load all detail preview result failed, widgetId={}",
                    chartDTO.getWidgetBean().getWid(), e);
            return detailPreviewResult;
        }
    }

    /**
     * Transpose columnar field data to row-based format.
     *
     * @param cols column-oriented data: cols.get(colIndex) = list of values for that column
     * @return row-oriented data: rows[rowIndex][colIndex]
     */
    private List<List<Object>> transposeToRows(List<List<Object>> cols) {
        List<List<Object>> rows = new ArrayList<>();
        // The row count comes from the first column, so a null or empty first column gives no rows
        // even if other columns hold values.
        if (CollectionUtils.isEmpty(cols) || CollectionUtils.isEmpty(cols.get(0))) {
            return rows;
        }
        int rowCount = cols.get(0).size();
        for (int r = 0; r < rowCount; r++) {
            List<Object> row = new ArrayList<>();
            for (List<Object> col : cols) {
                // Shorter columns are padded with null and longer ones cut; for example,
                // [[a,b,c],[x]] becomes [[a,x],[b,null],[c,null]].
                row.add(r < col.size() ? col.get(r) : null);
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * Work item pairing an Intention with its corresponding QuerySentence from AIIntentionBean.
     */
    private static class IntentWorkItem {
        /**
         * The owning bean is kept so each item can read its status when the chart type and params
         * are built.
         */
        final AIIntentionBean intentionBean;
        final Intention intention;
        final QuerySentence querySentence;

        IntentWorkItem(AIIntentionBean intentionBean, Intention intention, QuerySentence querySentence) {
            this.intentionBean = intentionBean;
            this.intention = intention;
            this.querySentence = querySentence;
        }
    }

    /**
     * Collect all intents from all AIIntentionBeans and pair them with corresponding QuerySentences.
     * When queryList is available, each index maps 1:1 to intentions; otherwise fall back to resolvedQuery.
     */
    private List<IntentWorkItem> collectIntentWorkItems(List<AIIntentionBean> intentionBeans, QuerySentence fallback) {
        List<IntentWorkItem> workItems = new ArrayList<>();
        for (AIIntentionBean bean : intentionBeans) {
            // Null beans and beans without intentions add no items.
            if (bean == null || CollectionUtils.isEmpty(bean.getIntentions())) {
                continue;
            }
            List<QuerySentence> queryList = bean.getQueryList();
            int size = bean.getIntentions().size();
            for (int i = 0; i < size; i++) {
                // Intentions pair with queryList entries by position; for example, 3 intentions
                // and 2 queries give the third item the fallback sentence.
                QuerySentence qs = (CollectionUtils.isNotEmpty(queryList) && i < queryList.size())
                        ? queryList.get(i) : fallback;
                workItems.add(new IntentWorkItem(bean, bean.getIntentions().get(i), qs));
            }
        }
        return workItems;
    }

    /**
     * Resolve the query string for a single intent work item.
     */
    private String resolveItemQuery(QuerySentence qs, String fallback) {
        // A null or empty item query falls back to the shared query, and a null fallback becomes
        // "".
        if (qs != null && qs.getQuery() != null && !qs.getQuery().isEmpty()) {
            return qs.getQuery();
        }
        return fallback != null ? fallback : "";
    }

    /**
     * Build the transferred QuerySentence for a single intent work item.
     */
    private QuerySentence buildTransferQuestion(QuerySentence qs, QuerySentence resolvedQuery, String query) {
        // The transfer sentence clones the item sentence, else the resolved sentence, else creates
        // a simple one; the query is then overwritten so it always carries the item's query.
        QuerySentence transfer = qs != null ? qs.clone()
                : (resolvedQuery != null ? resolvedQuery.clone() : QuerySentence.createSimpleSentence(query));
        transfer.setQuery(query);
        return transfer;
    }

    private String resolveSql(AIResolvedChartDTO chartDTO) {
        if (chartDTO == null || CollectionUtils.isEmpty(chartDTO.getSqlList())) {
            return null;
        }
        // The last statement of a non-empty list is taken as the chart's SQL.
        return chartDTO.getSqlList().get(chartDTO.getSqlList().size() - 1);
    }

    private String resolveTitle(QuerySentence querySentence, int index, Locale locale) {
        if (querySentence != null && StringUtils.isNotEmpty(querySentence.getQuery())) {
            return querySentence.getQuery();
        }
        // The default title is a localized text built with the one-based item index.
        return DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Data_Query_Result_Default_Title", index);
    }

    private String buildFdaBlockMarkdown(String query, List<String> fdaBlocks, Locale locale) {
        if (CollectionUtils.isEmpty(fdaBlocks)) {
            return null;
        }
        StringBuilder markdown = new StringBuilder();
        // The localized prefix includes the query, followed by a blank line; blocks are joined by
        // blank lines with no trailing separator.
        markdown.append(DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Data_Query_Fda_Block_Markdown_Prefix", query))
                .append("\n\n");
        for (int i = 0; i < fdaBlocks.size(); i++) {
            markdown.append(fdaBlocks.get(i));
            if (i < fdaBlocks.size() - 1) {
                markdown.append("\n\n");
            }
        }
        return markdown.toString();
    }

    private String buildFdaBlock(AIResolvedChartDTO chartDTO, String name, ChartType chartType,
                                 FetchDataResultDTO.TableResultDTO tableResult,
                                 List<Map<String, Object>> fieldCalibers) {
        if (chartDTO == null) {
            return null;
        }
        String chartId = chartDTO.getChartId();
        // The name is URL-encoded as UTF-8 because it sits in the start marker's query-string-like
        // header; a null name encodes to "".
        String encodedName = urlEncode(name);
        Map<String, Object> body = new HashMap<>();
        body.put("intention", chartDTO.getIntention());
        if (CollectionUtils.isNotEmpty(fieldCalibers)) {
            body.put("fieldCalibers", fieldCalibers);
        }
        // Only table chart types carry capped table data; every other type carries the chart DTO's
        // data as-is.
        if (isTableType(chartType)) {
            body.put("resultType", "TABLE");
            body.put("data", buildFdaTableData(tableResult, fieldCalibers));
        } else {
            body.put("resultType", "CHART");
            body.put("data", chartDTO.getData());
        }
        String bodyJson = ConversationMapper.write(body);
        // Output shape: a start marker with id and name, the JSON body on one line, and an end
        // marker repeating the chart id.
        return "<<<FDA_BLOCK_START:dorawidget?id=" + chartId + "&name=" + encodedName + ">>>\n"
                + bodyJson + "\n<<<FDA_BLOCK_END:" + chartId + ">>>";
    }

    private Map<String, Object> buildFdaTableData(FetchDataResultDTO.TableResultDTO tableResult,
                                                  List<Map<String, Object>> fieldCalibers) {
        if (tableResult == null) {
            // A null table puts null under "data" for a table-type block.
            return null;
        }

        List<List<Object>> rows = tableResult.getRows();
        int totalRows = tableResult.getTotalRows();
        boolean truncated = rows != null && rows.size() > MAX_FDA_BLOCK_ROWS;
        // subList is a view over the first MAX_FDA_BLOCK_ROWS rows; smaller or null row lists are
        // used as they are.
        List<List<Object>> limitedRows = truncated ? rows.subList(0, MAX_FDA_BLOCK_ROWS) : rows;

        Map<String, Object> tableData = new HashMap<>();
        tableData.put("headers", tableResult.getHeaders());
        if (CollectionUtils.isNotEmpty(tableResult.getFieldIds())) {
            tableData.put("fieldIds", tableResult.getFieldIds());
        }
        tableData.put("rows", limitedRows);
        // rowCount reports the full row count, while returnedRowCount reports how many rows are
        // actually included, 0 when rows is null.
        tableData.put("rowCount", totalRows);
        tableData.put("returnedRowCount", limitedRows == null ? 0 : limitedRows.size());
        tableData.put("truncated", truncated);
        if (CollectionUtils.isNotEmpty(fieldCalibers)) {
            tableData.put("fieldCalibers", fieldCalibers);
        }
        return tableData;
    }

    private boolean isTableType(ChartType chartType) {
        // Only group and detail tables are treated as tables; a null chart type counts as a chart.
        return chartType == ChartType.GROUP_TABLE || chartType == ChartType.DETAIL_TABLE;
    }

    private String urlEncode(String value) {
        try {
            // UTF-8 is a charset every Java platform supports, so the raw-value fallback below is
            // not expected to run.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value == null ? "" : value;
        }
    }

    /**
     * Build QueryResolveResultDTO from QuerySentence (disambiguation result).
     */
    private QueryResolveResultDTO buildResolveResult(QuerySentence sentence,
                                                     List<DisambiguationBean> disambiguationBeans,
                                                     boolean needsUserInput,
                                                     String modelId,
                                                     SubjectSchemaBean schemaBean,
                                                     Locale locale) {
        QueryResolveResultDTO.ResolvedQueryDTO resolvedQuery = null;
        // The resolved query is included only when the sentence exists and no user input is
        // pending.
        if (sentence != null && !needsUserInput) {
            resolvedQuery = toResolvedQueryDTO(sentence, schemaBean);
        }

        List<QueryResolveResultDTO.DisambiguationDTO> disambiguationDTOs = disambiguationBeans.stream()
                .map(DataQueryDisambiguationHelper::toDisambiguationDTO)
                .collect(Collectors.toList());

        QueryResolveResultDTO.PendingDisambiguationDTO pendingDisambiguation = null;
        if (needsUserInput) {
            // The pending question targets the first bean with an empty field name, with no
            // options; if no bean matches, pendingDisambiguation stays null even though
            // needsUserInput is true.
            DisambiguationBean unresolved = disambiguationBeans.stream()
                    .filter(b -> StringUtils.isEmpty(b.getFieldName()))
                    .findFirst()
                    .orElse(null);
            if (unresolved != null) {
                pendingDisambiguation = QueryResolveResultDTO.PendingDisambiguationDTO.builder()
                        .word(unresolved.getWord())
                        .question(DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Data_Query_Disambiguation_Question_Word",
                                unresolved.getWord()))
                        .options(Collections.emptyList())
                        .build();
            }
        }

        // matchedKnowledge is always an empty list in this result.
        return QueryResolveResultDTO.builder()
                .resolvedQuery(resolvedQuery)
                .disambiguation(disambiguationDTOs)
                .matchedKnowledge(Collections.emptyList())
                .needsUserInput(needsUserInput)
                .pendingDisambiguation(pendingDisambiguation)
                .modelId(modelId)
                .build();
    }

    /**
     * Convert QuerySentence to ResolvedQueryDTO.
     */
    private QueryResolveResultDTO.ResolvedQueryDTO toResolvedQueryDTO(QuerySentence sentence,
                                                                      SubjectSchemaBean schemaBean) {
        if (sentence == null) {
            return null;
        }
        List<String> tokens = new ArrayList<>();
        List<QueryResolveResultDTO.LinkedFieldDTO> linkedFields = new ArrayList<>();
        StringBuilder normalizedQuery = new StringBuilder();

        // The normalized query concatenates token pieces with no separator; for example, UNK
        // "total " followed by METRIC "rev" whose transfer name is "Revenue" gives "total
        // Revenue".
        if (sentence.getTokens() != null) {
            for (QueryToken token : sentence.getTokens()) {
                if (token == null) {
                    continue;
                }
                tokens.add(token.getText());
                // Unknown tokens only contribute their text and are not linked to a field
                if (token.getType() == WordType.UNK) {
                    normalizedQuery.append(token.getText());
                    continue;
                }
                // Without a schema, or when no field matches the table id and field name, the
                // token's raw table field is used as the name.
                Optional<TableFieldDataBean> fieldDataBean = schemaBean != null
                        ? schemaBean.findFieldDataBeanByTableIdAndFieldName(token.getTableId(), token.getTableField())
                        : Optional.empty();
                String fieldName = fieldDataBean.isPresent()
                        ? fieldDataBean.get().getFieldData().getField().getTransferName()
                        : token.getTableField();
                if (token.getType() == WordType.DIMENSION
                        || token.getType() == WordType.METRIC
                        || token.getType() == WordType.DATE_DIMENSION) {
                    normalizedQuery.append(fieldName);
                } else if (token.getType() == WordType.DIMENSION_ENUM) {
                    normalizedQuery.append(StringUtils.isEmpty(token.getDimensionEnum())
                            ? token.getText() : token.getDimensionEnum());
                } else {
                    normalizedQuery.append(token.getText());
                }

                String tokenText = token.getText();
                if (token.getType() == WordType.DIMENSION_ENUM) {
                    tokenText = StringUtils.isEmpty(token.getDimensionEnum())
                            ? token.getText() : token.getDimensionEnum();
                }
                // Every linked field has a fixed confidence of 1.0, and tableName carries the
                // token's table id.
                linkedFields.add(QueryResolveResultDTO.LinkedFieldDTO.builder()
                        .token(tokenText)
                        .fieldName(fieldName)
                        .tableName(token.getTableId())
                        .wordType(token.getType() != null ? token.getType().name() : null)
                        .confidence(1.0)
                        .build());
            }
        }

        return QueryResolveResultDTO.ResolvedQueryDTO.builder()
                .originalText(sentence.getQuery())
                .tokens(tokens)
                .normalizedQuery(normalizedQuery.toString())
                .linkedFields(linkedFields)
                .build();
    }

    /**
     * Reconstruct QuerySentence from ResolvedQueryParam.
     */
    private QuerySentence reconstructSentence(DataQueryParams.ResolvedQueryParam resolvedQuery) {
        // A null payload gives an empty sentence; it still fails later in execute, which requires
        // a DSL.
        if (resolvedQuery == null) {
            return QuerySentence.createSimpleSentence("");
        }
        List<String> tokenTexts = resolvedQuery.getTokens();
        List<DataQueryParams.LinkedFieldParam> linkedFields = resolvedQuery.getLinkedFields();

        // With no tokens, the sentence is built from the original text alone, or from "" when that
        // is null.
        if (tokenTexts == null || tokenTexts.isEmpty()) {
            // No tokens - use originalText directly
            String originalText = resolvedQuery.getOriginalText();
            return QuerySentence.createSimpleSentence(originalText != null ? originalText : "");
        }

        // Reconstruct tokens, match with linkedFields by token text
        List<DataQueryParams.LinkedFieldParam> remainingFields = linkedFields != null
                ? new ArrayList<>(linkedFields) : new ArrayList<>();

        List<QueryToken> tokens = new ArrayList<>();
        for (String text : tokenTexts) {
            // Find matching linkedField
            DataQueryParams.LinkedFieldParam matched = null;
            for (Iterator<DataQueryParams.LinkedFieldParam> it = remainingFields.iterator(); it.hasNext(); ) {
                DataQueryParams.LinkedFieldParam field = it.next();
                if (text.equals(field.getToken())) {
                    matched = field;
                    it.remove();
                    break;
                }
            }
            if (matched != null) {
                // DIMENSION is the default when wordType is empty or not a WordType constant name.
                WordType wordType = WordType.DIMENSION;
                if (StringUtils.isNotEmpty(matched.getWordType())) {
                    try {
                        wordType = WordType.valueOf(matched.getWordType());
                    } catch (IllegalArgumentException e) {
                        // Use default
                    }
                }
                tokens.add(QueryToken.createField(matched.getTableName(), matched.getFieldName(), wordType, text));
            } else {
                tokens.add(QueryToken.createUNK(text));
            }
        }

        return QuerySentence.createSentenceFromTokens(tokens);
    }

    /**
     * Cuts the question against the AI subject when needed, then restores the runtime subject id.
     */
    private QuerySentence cutIfNeeded(QuerySentence question,
                                      ConversationChatSession session,
                                      String runtimeSubjectId,
                                      String aiSubjectId,
                                      Set<DisambiguationBean> disambiguationBeans,
                                      boolean forceSemanticSchema) {
        // When both subject ids match and the source is not a catalog, the query assistant's own
        // cut logic is used with the runtime id.
        if (StringUtils.equals(runtimeSubjectId, aiSubjectId) && !forceSemanticSchema) {
            return queryAssistant.cutIfNeeded(question, session, runtimeSubjectId, AIFunction.CONVERSATION, disambiguationBeans);
        }
        // On the other path the cut runs when there are no tokens, any token is ORIGIN, or the
        // sentence is not already tagged with the AI subject.
        boolean shouldCut = CollectionUtils.isEmpty(question.getTokens())
                || question.getTokens().stream().anyMatch(t -> WordType.ORIGIN == t.getType());
        if (shouldCut || !StringUtils.equals(aiSubjectId, question.getSubjectId())) {
            // Caller disambiguation is merged with the session's; the set drops entries that are
            // equal under the beans' equals.
            Set<DisambiguationBean> mergedDisambiguationBeans = new HashSet<>();
            if (disambiguationBeans != null) {
                mergedDisambiguationBeans.addAll(disambiguationBeans);
            }
            mergedDisambiguationBeans.addAll(session.getDisambiguationBeans());
            question.setSubjectId(aiSubjectId);
            question = aiConnector.cut(question, new ArrayList<>(mergedDisambiguationBeans),
                    session.getChatSessionId(), aiSubjectId, AIFunction.CONVERSATION);
        }
        // The result is always re-tagged with the runtime subject id on this path.
        question.setSubjectId(runtimeSubjectId);
        return question;
    }

    <T> T executeWithBiCatalogParserReload(DataQueryRuntimeContext sourceContext,
                                           UserAuthority userAuthority,
                                           Supplier<T> action) {
        // The action is retried only on ParserNotFoundException and only if the reload reports
        // success; otherwise the original exception is rethrown, and a second failure propagates
        // unchanged.
        try {
            return action.get();
        } catch (ParserNotFoundException e) {
            if (!biCatalogSchemaResolver.reloadSessionSchema(sourceContext, userAuthority)) {
                throw e;
            }
            return action.get();
        }
    }

    private QuerySentence toAiSubjectSentence(QuerySentence sentence, String aiSubjectId) {
        // A null sentence becomes an empty simple sentence; the clone keeps the caller's sentence
        // untagged.
        QuerySentence aiSentence = sentence == null ? QuerySentence.createSimpleSentence("") : sentence.clone();
        aiSentence.setSubjectId(aiSubjectId);
        return aiSentence;
    }

    private SubjectSchemaBean getSubjectSchema(ConversationChatSession session, String subjectId) {
        // A null subject info returns null directly; the shared cache, loaded from persistence on
        // a miss, is consulted only when the session lookup throws.
        try {
            ConversationSubjectSessionInfo subjectInfo = session.getConversationSubjectInfoBySubjectId(subjectId);
            return subjectInfo != null ? subjectInfo.getSchemaBean() : null;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().info("[DataQueryApi] Subject schema not found in session, subjectId={}", subjectId);
        }
        return sessionSubjectSchemaCache.getSessionCache(subjectId, key -> subjectSchemaPersistence.get(subjectId).orElse(null));
    }

    private void persistQuerySqlLog(String queryId, List<String> sqlList, Boolean isDirectDatasource) {
        // Without a query id there is nothing to attach rows to, so no log is written.
        if (queryId == null) {
            return;
        }
        try {
            List<QuerySqlLogBean> beans = new ArrayList<>();
            // Direct datasource queries with SQL get one row per statement, each stamped
            // separately; all other cases get a single row with empty SQL content and the flag as
            // given, which may be null.
            if (Boolean.TRUE.equals(isDirectDatasource) && CollectionUtils.isNotEmpty(sqlList)) {
                for (String sql : sqlList) {
                    long now = System.currentTimeMillis();
                    QuerySqlLogBean bean = new QuerySqlLogBean();
                    bean.setQueryId(queryId);
                    bean.setSqlContent(sql);
                    bean.setIsDirectDatasource(isDirectDatasource);
                    bean.setCreatedAt(now);
                    beans.add(bean);
                }
            } else {
                QuerySqlLogBean bean = new QuerySqlLogBean();
                bean.setQueryId(queryId);
                bean.setSqlContent("");
                bean.setIsDirectDatasource(isDirectDatasource);
                bean.setCreatedAt(System.currentTimeMillis());
                beans.add(bean);
            }
            // Save failures are logged and swallowed, so a logging error never stops the data
            // fetch.
            querySqlLogRepo.batchSave(beans);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Persist query sql log failed, queryId={}", queryId, e);
        }
    }
}
