/*
 * Exposes a staged data-query API over the conversation engine. batchSchema exports per-model
 * table and field schemas with sample values. rankSubjects and cutQuery use the AI connector to
 * rank subjects and to split a question into field-linked tokens, resolveQuery adds knowledge and
 * disambiguation, and execute turns the resolved question into intentions and fetched data. Every
 * staged call first obtains a ConversationChatSession from the shared session manager by
 * sessionId, building and registering one when absent, so later calls with the same id reuse the
 * subjects and schema loaded earlier. In execute, each intention becomes a work item that is
 * calculated into a chart, logged as SQL, converted to a row table and rendered as an FDA block,
 * and the blocks are joined into one markdown answer.
 */
package com.solberix.plugin.dora.agent.service.dataquery;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.result.BIDetailCell;
import com.solberix.common.api.result.BIFieldDataResult;
import com.solberix.common.api.result.BIResult;
import com.solberix.common.api.vo.table.field.FieldVO;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.api.structure.result.preview.detail.DetailPreviewResult;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.model.sentence.QueryToken;
import com.solberix.plugin.ai.base.schema.SubjectModelSchemaBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableFieldDataBean;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.ai.base.schema.TableSchemaBean;
import com.solberix.plugin.ai.base.utils.QuerySentenceUtil;
import com.solberix.plugin.conversation.bean.ChartResolutionParams;
import com.solberix.plugin.conversation.bean.chat.AIDSLResponseBean;
import com.solberix.plugin.conversation.bean.chat.AIIntentClassifyResponseBean;
import com.solberix.plugin.conversation.bean.chat.AIIntentionBean;
import com.solberix.plugin.conversation.bean.chat.AIQuotedContentBean;
import com.solberix.plugin.conversation.bean.chat.IntentionType;
import com.solberix.plugin.conversation.bean.copilot.ChartDataBean;
import com.solberix.plugin.conversation.bean.copilot.KnowledgeBean;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.bean.session.AIRankSubjectResult;
import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.connector.AIConnector;
import com.solberix.plugin.conversation.connector.CopilotConnector;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.chat.AIResolvedChartDTO;
import com.solberix.plugin.conversation.dto.chat.QuotedInfoDTO;
import com.solberix.plugin.conversation.persist.ConversationPersistenceManager;
import com.solberix.plugin.conversation.persist.SchemaPersistence;
import com.solberix.plugin.conversation.service.ConversationCalculationService;
import com.solberix.plugin.conversation.service.ConversationSessionHistoryService;
import com.solberix.plugin.conversation.service.query.QueryAssistant;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.session.builder.FineConversationSubjectSessionBuilder;
import com.solberix.plugin.conversation.session.cache.ConversationSessionCacheManager;
import com.solberix.plugin.conversation.session.cache.SessionSubjectSchemaCache;
import com.solberix.plugin.conversation.session.manager.ConversationChatSessionManager;
import com.solberix.plugin.conversation.session.manager.SessionManagerFactory;
import com.solberix.plugin.conversation.type.BusinessType;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.type.WordType;
import com.solberix.plugin.conversation.util.BIAdaptUtils;
import com.solberix.plugin.conversation.util.BIFieldDataAdapter;
import com.solberix.plugin.conversation.util.ChartTypeUtil;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.copilot.CopilotConfig;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;
import com.solberix.plugin.dora.agent.bean.DatasourceBean;
import com.solberix.plugin.dora.agent.bean.config.AnalysisSubjectConfig;
import com.solberix.plugin.dora.agent.bean.datacenter.DataCenterNodeBean;
import com.solberix.plugin.dora.agent.bean.enums.FieldType;
import com.solberix.plugin.dora.agent.bean.log.QuerySqlLogBean;
import com.solberix.plugin.dora.agent.repository.QuerySqlLogRepo;
import com.solberix.plugin.dora.agent.service.conversation.tool.SchemaAdapter;
import com.solberix.plugin.dora.agent.service.datacenter.DataCenterService;
import com.solberix.plugin.dora.agent.service.dto.dataquery.DataQueryParams;
import com.solberix.plugin.dora.agent.service.dto.dataquery.ExecuteResultDTO;
import com.solberix.plugin.dora.agent.service.dto.dataquery.FetchDataResultDTO;
import com.solberix.plugin.dora.agent.service.dto.dataquery.HistoryPersistResultDTO;
import com.solberix.plugin.dora.agent.service.dto.dataquery.NL2IntentResultDTO;
import com.solberix.plugin.dora.agent.service.dto.dataquery.QueryCutResultDTO;
import com.solberix.plugin.dora.agent.service.dto.dataquery.QueryResolveResultDTO;
import com.solberix.plugin.dora.agent.service.dto.dataquery.SchemaBatchResultDTO;
import com.solberix.plugin.dora.agent.service.dto.dataquery.SubjectRankResultDTO;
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
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * 数据查询API服务
 */
@AutoBind
public class FineDataQueryApiService implements DataQueryApiService {
    /**
     * Collaborators are looked up from ConversationContext when an instance is built, so the
     * context must already hold these beans before this service is created.
     */
    private final DataCenterService dataCenterService = ConversationContext.getBean(DataCenterService.class);
    private final AIConnector aiConnector = ConversationContext.getBean(AIConnector.class);
    private final CopilotConnector copilotConnector = ConversationContext.getBean(CopilotConnector.class);
    private final QueryAssistant queryAssistant = ConversationContext.getBean(QueryAssistant.class);
    private final ConversationCalculationService calculationService = ConversationContext.getBean(ConversationCalculationService.class);
    private final ConversationSessionHistoryService historyService = ConversationContext.getBean(ConversationSessionHistoryService.class);
    private final QuerySqlLogRepo querySqlLogRepo = ConversationContext.getBean(QuerySqlLogRepo.class);

    /**
     * Shared by all instances. The cache is filled on demand by a loader that reads the subject
     * schema from this persistence, and both toDatasourceSchemaDTO and getSubjectSchema go through
     * it.
     */
    private static final SessionSubjectSchemaCache sessionSubjectSchemaCache = (SessionSubjectSchemaCache) ConversationSessionCacheManager.SCHEMA.getCache();
    private static final SchemaPersistence subjectSchemaPersistence = (SchemaPersistence) ConversationPersistenceManager.SCHEMA.getPersistence();
    /**
     * Upper bound on the rows embedded in one FDA block; the full row count is still reported
     * beside the shortened list (see buildFdaTableData).
     */
    private static final int MAX_FDA_BLOCK_ROWS = 200;

    /**
     * Builds one DatasourceSchemaDTO per model of each requested data-center node, resolved under
     * the given user's authority. Ids whose node lookup returns null are skipped silently, so the
     * result can be shorter than the input, and a node with two models yields two entries. Null or
     * empty input returns an empty list without building a user or touching the data center.
     */
    @Override
    public SchemaBatchResultDTO batchSchema(List<String> datasourceIds, String userId) {
        FineLoggerFactory.getLogger().info("[DataQueryApi] batchSchema, datasourceIds={}", datasourceIds);
        if (CollectionUtils.isEmpty(datasourceIds)) {
            return SchemaBatchResultDTO.builder().datasources(Collections.emptyList()).build();
        }
        // Built once and reused for every datasource, so field filtering and sample reads all use
        // the same user's rights.
        UserAuthority userAuthority = UserAuthorityUtil.constructUserByUserId(userId);
        List<SchemaBatchResultDTO.DatasourceSchemaDTO> datasourceDTOs = new ArrayList<>();
        for (String dsId : datasourceIds) {
            DataCenterNodeBean nodeBean = dataCenterService.getById(dsId);
            if (nodeBean != null) {
                // The node's source id becomes the subject id for which toDatasourceSchemaDTO
                // resolves and loads the schema.
                AnalysisSubjectConfig subjectConfig = AnalysisSubjectConfig.builder()
                        .subjectId(nodeBean.getSourceId())
                        .subjectName(nodeBean.getNodeName())
                        .build();
                DatasourceBean datasourceBean = DatasourceBean.builder()
                        .name(nodeBean.getNodeName())
                        .config(subjectConfig)
                        .createdBy(nodeBean.getCreatorId())
                        .build();
                if (datasourceBean == null) {
                    FineLoggerFactory.getLogger().info("[DataQueryApi] Datasource not found: {}", dsId);
                    continue;
                }
                // addAll is used because one datasource expands to one entry per model in its
                // subject schema.
                datasourceDTOs.addAll(toDatasourceSchemaDTO(datasourceBean, userAuthority));
            }
        }
        return SchemaBatchResultDTO.builder().datasources(datasourceDTOs).build();
    }

    /**
     * Asks the AI connector to rank the candidate subjects for the question and turns the returned
     * order into scores. Only position counts: the first ranked sentence scores 1.0, the second
     * 0.9 and the fourth 0.7, each step lowering the score by 0.1. Subject names come from the
     * candidate list, and the id itself is used when no candidate matches.
     */
    @Override
    public SubjectRankResultDTO rankSubjects(String query, List<DataQueryParams.SubjectCandidate> subjects, String sessionId, String locale) {
        FineLoggerFactory.getLogger().info("[DataQueryApi] rankSubjects, query={}, sessionId={}", query, sessionId);
        // This overload only builds a session when none exists under sessionId; an existing
        // session is reused as is, even if its subjects differ from the candidates.
        ConversationChatSession session = getOrCreateSession(sessionId, subjects);
        QuerySentence question = QuerySentence.createSimpleSentence(query);
        // Null candidates give an empty id list, which is then what the connector ranks over.
        List<String> subjectIds = subjects != null
                ? subjects.stream().map(DataQueryParams.SubjectCandidate::getSubjectId).collect(Collectors.toList())
                : Collections.emptyList();
        AIRankSubjectResult rankResult = aiConnector.rankSubject(
                question,
                Collections.emptyList(),
                session.getChatSessionId(),
                subjectIds,
                Collections.emptyList(),
                parseLocale(locale));

        List<SubjectRankResultDTO.SubjectRanking> rankings = new ArrayList<>();
        // A null result or a null sentence list yields an empty ranking rather than an error.
        if (rankResult != null && rankResult.getRankedSentences() != null) {
            // Ranking order is the order of the connector's sentence list; the loop index alone
            // drives the score.
            for (int i = 0; i < rankResult.getRankedSentences().size(); i++) {
                QuerySentence ranked = rankResult.getRankedSentences().get(i);
                String subjectId = ranked.getSubjectId();
                String subjectName = findSubjectName(subjects, subjectId);
                // For example, i = 2 gives 1.0 - 0.2 = 0.8.
                double score = 1.0 - (i * 0.1);
                rankings.add(SubjectRankResultDTO.SubjectRanking.builder()
                        .subjectId(subjectId)
                        .subjectName(subjectName)
                        .score(score)
                        .reason(buildRankReason(ranked))
                        .build());
            }
        }
        return SubjectRankResultDTO.builder().rankings(rankings).build();
    }

    /**
     * Splits the question into tokens once per model of the subject, so a subject with three
     * models produces three ModelCutResultDTO entries. The schema comes from the session, with a
     * fallback to the schema cache. A missing schema, or one without models, returns the query
     * with an empty result list.
     */
    @Override
    public QueryCutResultDTO cutQuery(String query, String subjectId, String sessionId, String userId) {
        FineLoggerFactory.getLogger().info("[DataQueryApi] cutQuery, query={}, subjectId={}", query, subjectId);
        ConversationChatSession session = getOrCreateSession(sessionId, subjectId, UserAuthorityUtil.constructUserByUserId(userId));
        SubjectSchemaBean schemaBean = getSubjectSchema(session, subjectId);
        if (schemaBean == null || CollectionUtils.isEmpty(schemaBean.getModels())) {
            return QueryCutResultDTO.builder()
                    .subjectId(subjectId)
                    .query(query)
                    .modelResults(Collections.emptyList())
                    .build();
        }
        List<QueryCutResultDTO.ModelCutResultDTO> modelResults = new ArrayList<>();
        for (SubjectModelSchemaBean modelSchemaBean : schemaBean.getModels()) {
            // Models without an id cannot be targeted by the cut call, so they produce no entry at
            // all.
            if (modelSchemaBean == null || StringUtils.isBlank(modelSchemaBean.getModelId())) {
                continue;
            }
            // Each model is cut inside its own try block, so a failing model is reported through
            // errorMessage while the others still return tokens.
            try {
                // A fresh sentence is built per model because the subject and model ids are
                // written onto it before the cut.
                QuerySentence question = QuerySentence.createSimpleSentence(query);
                question.setSubjectId(subjectId);
                question.setModelId(modelSchemaBean.getModelId());
                question.setEditable(false);
                QuerySentence sentence = aiConnector.cut(
                        question,
                        Collections.emptyList(),
                        session.getChatSessionId(),
                        subjectId,
                        AIFunction.CONVERSATION);
                // The subject schema is passed so that linked fields are shown with their aliases
                // (see toResolvedQueryDTO).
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

    /**
     * Prepares a question for execution. It cuts the question into tokens with any pre-resolved
     * choices applied, collects the knowledge marked FORCE, and works out which words still need
     * the user to choose a field. The model id in the result is the one the cut set, if any,
     * otherwise the model id passed in. When needsUserInput is true, the resolved tokens are
     * withheld and the first unresolved word is returned as a pending question (see
     * buildResolveResult).
     */
    @Override
    public QueryResolveResultDTO resolveQuery(
            String query,
            String subjectId,
            String modelId,
            List<DataQueryParams.KnowledgeParam> knowledge,
            List<DataQueryParams.PreResolvedChoice> preResolvedChoices,
            boolean skipDisambiguation,
            String sessionId,
            String userId,
            Locale locale) {
        FineLoggerFactory.getLogger().info("[DataQueryApi] resolveQuery, query={}, subjectId={}, modelId={}, skipDisambiguation={}, sessionId={}",
                query, subjectId, modelId, skipDisambiguation, sessionId);
        ConversationChatSession session = getOrCreateSession(sessionId, subjectId, UserAuthorityUtil.constructUserByUserId(userId));
        ConversationSubjectSessionInfo subjectInfo = session.getConversationSubjectInfoBySubjectId(subjectId);
        // The schema is null when the session holds no info for this subject; later steps then
        // skip schema-based disambiguation.
        SubjectSchemaBean schema = subjectInfo != null ? subjectInfo.getSchemaBean() : null;
        // Caller choices are turned into disambiguation beans first, so the cut can use them as
        // mappings that are already decided.
        List<DisambiguationBean> preResolvedDisambiguationBeans = DataQueryDisambiguationHelper.buildDisambiguationFromChoices(
                preResolvedChoices,
                schema,
                subjectId,
                modelId);

        QuerySentence question = QuerySentence.createSimpleSentence(query);
        if (StringUtils.isNotEmpty(modelId)) {
            question.setModelId(modelId);
        }
        if (StringUtils.isNotEmpty(subjectId)) {
            question.setSubjectId(subjectId);
        }
        question.setEditable(false);
        QuerySentence sentence = queryAssistant.cutIfNeeded(
                question, session, subjectId, AIFunction.CONVERSATION,
                new HashSet<>(preResolvedDisambiguationBeans));
        // The model id carried by the cut sentence wins. For example, a cut that sets model "m2"
        // overrides a null or different modelId argument.
        String resolvedModelId = modelId;
        if (StringUtils.isNotEmpty(sentence.getModelId())) {
            resolvedModelId = sentence.getModelId();
        }

        List<KnowledgeBean> knowledgeBeans = convertKnowledge(knowledge);
        // Relies on convertKnowledge keeping one bean per parameter in the same order, so index i
        // names the same item in both lists. With null knowledge the bean list is empty and the
        // range never calls knowledge.get. Only FORCE items are put into the matched knowledge
        // returned here.
        List<KnowledgeBean> forceKnowledge = IntStream.range(0, knowledgeBeans.size())
                .filter(i -> "FORCE".equalsIgnoreCase(knowledge.get(i).getEffectRule()))
                .mapToObj(knowledgeBeans::get)
                .collect(Collectors.toList());
        List<KnowledgeBean> matchedKnowledgeList = new ArrayList<>(forceKnowledge);
        // With skipDisambiguation, the caller's pre-resolved beans are returned unchanged and no
        // new ambiguity is searched for.
        List<DisambiguationBean> disambiguationBeans = preResolvedDisambiguationBeans;
        if (!skipDisambiguation) {
            // Without a schema there is nothing to map words against, so no disambiguation is
            // produced.
            disambiguationBeans = schema != null
                    ? QuerySentenceUtil.extractDisambiguationList(sentence, schema, locale,
                            session.getDisambiguationBeans())
                    : Collections.emptyList();
            // Choices the caller has already made are written into the freshly extracted beans, so
            // those words do not count as unresolved.
            if (CollectionUtils.isNotEmpty(preResolvedChoices) && CollectionUtils.isNotEmpty(disambiguationBeans)) {
                DataQueryDisambiguationHelper.applyPreResolvedChoices(disambiguationBeans, preResolvedChoices);
            }
        }
        // Skipping disambiguation always means no user input is requested, whatever the beans
        // hold.
        boolean needsUserInput = !skipDisambiguation
                && DataQueryDisambiguationHelper.hasUnresolvedDisambiguation(disambiguationBeans);

        return buildResolveResult(sentence, disambiguationBeans, matchedKnowledgeList,
                knowledge, needsUserInput, resolvedModelId, schema, locale);
    }

    /**
     * Runs a resolved question to data in one of two modes. When the resolved query carries a DSL,
     * that DSL is converted straight to an intention as a NORMAL_QUERY and no language-model step
     * runs. Otherwise the question first goes through intention recognition and DSL generation in
     * doNl2IntentInternal. Both modes finish in doFetchData, whose tables, SQL, message and FDA
     * markdown are copied into the result.
     */
    @Override
    public ExecuteResultDTO execute(
            String query,
            String subjectId,
            String modelId,
            DataQueryParams.ResolvedQueryParam resolvedQuery,
            List<DataQueryParams.DisambiguationParam> disambiguation,
            List<DataQueryParams.MatchedKnowledgeParam> matchedKnowledge,
            String sessionId,
            String userId,
            String queryId,
            Locale locale) {
        FineLoggerFactory.getLogger().info("[DataQueryApi] execute, query={}, subjectId={}, modelId={}, sessionId={}",
                query, subjectId, modelId, sessionId);

        UserAuthority userAuthority = UserAuthorityUtil.constructUserByUserId(userId);
        ConversationChatSession session = getOrCreateSession(sessionId, subjectId, userAuthority);
        ConversationSubjectSessionInfo subjectInfo = session.getConversationSubjectInfoBySubjectId(subjectId);
        SubjectSchemaBean schema = subjectInfo != null ? subjectInfo.getSchemaBean() : null;

        // Falls back to the first model when modelId is empty or not found in the schema; the
        // result is null only when the schema is null or has no models.
        SubjectModelSchemaBean modelSchema = findModelSchema(schema, modelId);
        // Per-subject fuzzy-match switches, passed to the copilot calls on the language-model
        // path.
        Map<String, Boolean> fuzzMatchMap = queryAssistant.getFuzzMatchMap(subjectId);

        String resolvedModelId = modelSchema != null ? modelSchema.getModelId() : modelId;
        // Rebuilds the token sentence from the caller's tokens and linked fields. Subject and
        // model are set afterwards because reconstructSentence does not set them.
        QuerySentence sentence = reconstructSentence(resolvedQuery);
        sentence.setSubjectId(subjectId);
        sentence.setModelId(resolvedModelId);

        // DSL mode: the caller's DSL is used directly as the query plan, and the intention type is
        // fixed to NORMAL_QUERY.
        if (resolvedQuery != null && StringUtils.isNotEmpty(resolvedQuery.getDsl())) {
            FineLoggerFactory.getLogger().info("[DataQueryApi] execute DSL mode, subjectId={}, modelId={}", subjectId, resolvedModelId);
            String dsl = resolvedQuery.getDsl();
            IntentionType intentionType = IntentionType.NORMAL_QUERY;
            List<AIIntentionBean> intentionBeans = Collections.emptyList();
            if (StringUtils.isNotEmpty(dsl)) {
                AIIntentionBean bean = aiConnector.transferDSL2Intention(
                        sentence,
                        session.getChatSessionId(),
                        AIFunction.CONVERSATION,
                        subjectId,
                        resolvedModelId,
                        dsl,
                        intentionType,
                        null,
                        locale,
                        Collections.emptyList(),
                        true);
                // A null conversion leaves an empty list, which makes doFetchData return its "No
                // intention beans" message instead of data.
                intentionBeans = bean != null ? Collections.singletonList(bean) : Collections.emptyList();
            }
            FetchDataResultDTO fetchResult = doFetchData(
                    intentionBeans, sentence, intentionType,
                    query, session, subjectId, resolvedModelId, userAuthority, queryId, locale);
            // In DSL mode the completed query is the caller's original text, since no model step
            // rewrites it.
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

        // Language-model path: classification and DSL generation read the copilot LLM settings and
        // the matched knowledge supplied by the caller.
        CopilotLLMConfigBean copilotConfig = CopilotConfig.getInstance().getCopilotLLMConfigBean();
        List<KnowledgeBean> knowledgeBeans = convertMatchedKnowledge(matchedKnowledge);
        List<DisambiguationBean> disambiguationBeans = convertDisambiguation(disambiguation);
        // A new, empty quoted-content bean is passed, so this call supplies no quoted sentence to
        // the copilot steps.
        AIQuotedContentBean aiQuotedContent = new AIQuotedContentBean();
        NL2IntentInternalResult intentResult = doNl2IntentInternal(
                sentence, aiQuotedContent, modelSchema, copilotConfig,
                fuzzMatchMap, knowledgeBeans, disambiguationBeans, subjectId, session, locale, query);
        // The sentence returned by doNl2IntentInternal may have been re-cut, so that sentence, not
        // the rebuilt one, is used for fetching.
        FetchDataResultDTO fetchResult = doFetchData(
                intentResult.intentionBeans, intentResult.resolvedSentence, intentResult.intentionType,
                intentResult.completedQuery, session, subjectId, resolvedModelId, userAuthority, queryId, locale);
        return ExecuteResultDTO.builder()
                .intentionType(intentResult.intentionType != null ? intentResult.intentionType.name() : null)
                .dsl(intentResult.dsl)
                .completedQuery(intentResult.completedQuery)
                .intentions(intentResult.intentionBeans)
                .tables(fetchResult.getTables())
                .sql(fetchResult.getSql())
                .sqlList(fetchResult.getSqlList())
                .message(fetchResult.getMessage())
                .fdaBlockMarkdown(fetchResult.getFdaBlockMarkdown())
                .build();
    }

    /**
     * Returns a newly generated random UUID as the history id; of the arguments, only sessionId
     * and query are read, for the log line.
     */
    @Override
    public HistoryPersistResultDTO persistHistory(
            String subjectId,
            String query,
            String dsl,
            String intentionType,
            List<Map<String, Object>> disambiguation,
            Map<String, Object> fetchResult,
            String sessionId) {
        FineLoggerFactory.getLogger().info("[DataQueryApi] persistHistory, sessionId={}, query={}", sessionId, query);
        String historyId = UUID.randomUUID().toString();
        return HistoryPersistResultDTO.builder().historyId(historyId).build();
    }

    /**
     * Turns up to 10 non-null values into strings, in the set's iteration order, so samples taken
     * from a HashSet follow no fixed order. Null or empty input gives an empty list.
     */
    private static List<String> extractSampleValues(Set<Object> data) {
        if (data == null || data.isEmpty()) {
            return new ArrayList<>();
        }
        List<String> samples = new ArrayList<>();
        for (Object val : data) {
            if (val == null) {
                continue;
            }
            samples.add(val.toString());
            // Stops once 10 samples are held; for example, a set of 11 values yields 10.
            if (samples.size() >= 10) {
                break;
            }
        }
        return samples;
    }

    /**
     * Exports the schema of one datasource as one DTO per model. Only fields the user may see are
     * kept, and each field gets up to ten distinct sample values. Any exception while loading or
     * walking the schema is logged and the models built so far are returned, so a failure part way
     * through yields a partial list rather than an error.
     */
    private List<SchemaBatchResultDTO.DatasourceSchemaDTO> toDatasourceSchemaDTO(DatasourceBean ds, UserAuthority userAuthority) {
        String subjectId = SchemaAdapter.resolveSubjectId(ds);
        List<SchemaBatchResultDTO.DatasourceSchemaDTO> models = new ArrayList<>();
        try {
            // Reads the session cache; on a miss the loader fetches the schema from persistence,
            // and an absent schema becomes null.
            SubjectSchemaBean subjectSchema = sessionSubjectSchemaCache.getSessionCache(subjectId, key -> subjectSchemaPersistence.get(subjectId).orElse(null));
            // Fields the user may not see are dropped before anything is exported.
            subjectSchema = BIAdaptUtils.filterAuthorizedFields(subjectSchema, userAuthority);
            if (subjectSchema != null && subjectSchema.getModels() != null) {
                for (SubjectModelSchemaBean model : subjectSchema.getModels()) {
                    if (model.getTables() == null) {
                        continue;
                    }
                    List<SchemaBatchResultDTO.TableDTO> tableDTOs = new ArrayList<>();
                    for (TableSchemaBean table : model.getTables()) {
                        // The public_fields table is left out of the export.
                        if (table == null || "public_fields".equals(table.getTableId())) {
                            continue;
                        }
                        List<SchemaBatchResultDTO.FieldDTO> fieldDTOs = new ArrayList<>();
                        // Fetched once per table; its rows are shared by all fields of that table
                        // through sampledRows.
                        BIFieldDataResult authorizedTableFields = BIFieldDataAdapter.getAdapter().getAuthorizedTableFields(table.getTableId(), userAuthority);
                        // Holds the rows already pulled from authorizedTableFields, so each field
                        // can re-read them from the start without advancing the iterator again.
                        List<List<BIDetailCell>> sampledRows = new ArrayList<>();
                        for (TableFieldDataBean field : table.getFields()) {
                            if (field == null || field.getFieldData() == null || field.getFieldData().getField() == null) {
                                continue;
                            }
                            TableFieldInfo fieldInfo = field.getFieldData().getField();
                            FieldType doraFieldType = FieldType.fromTableFieldType(field.getFieldType());
                            Map<String, Object> extra = fieldInfo.getExtraInfo();
                            // Column position of this field in the authorized result, matched by
                            // field id. The value is -1 when the field is not in that result, and
                            // then no samples are read.
                            int targetIndex = IntStream.range(0, authorizedTableFields.getFields().size())
                                    .filter(i -> Objects.equals(fieldInfo.getId(), ((FieldVO) authorizedTableFields.getFields().get(i)).getId()))
                                    .findFirst()
                                    .orElse(-1);
                            Set<Object> dataSet = new HashSet<>();
                            if (targetIndex != -1) {
                                int rowIndex = 0;
                                // Walks the cached rows first and pulls new rows only past the end
                                // of the cache. For example, if field A needs 12 rows to collect
                                // its values, 12 rows are fetched; field B then reads rows 0 to 11
                                // from the cache and fetches row 12 onward only if it needs more.
                                // The loop ends when rows run out or the set holds more than 10
                                // values, which extractSampleValues then caps at 10.
                                while ((rowIndex < sampledRows.size() || authorizedTableFields.hasNext()) && dataSet.size() <= 10) {
                                    if (rowIndex == sampledRows.size()) {
                                        sampledRows.add(authorizedTableFields.next());
                                    }
                                    List<BIDetailCell> rowCells = sampledRows.get(rowIndex++);
                                    dataSet.add(rowCells.get(targetIndex).getData());
                                }
                            }
                            fieldDTOs.add(SchemaBatchResultDTO.FieldDTO.builder()
                                    .id(fieldInfo.getId())
                                    .fieldName(fieldInfo.getName())
                                    .fieldAlias(fieldInfo.getTransferName())
                                    .fieldType(doraFieldType.name())
                                    .description("")
                                    .comment(extra != null ? (String) extra.getOrDefault("comment", "") : "")
                                    .sampleValues(extractSampleValues(dataSet))
                                    .build());
                        }

                        tableDTOs.add(SchemaBatchResultDTO.TableDTO.builder()
                                .tableId(table.getTableId())
                                .tableName(table.getTableName())
                                .tableAlias("")
                                .description("")
                                .fields(fieldDTOs)
                                .build());
                    }

                    // Every model gets its own entry carrying the same datasource id, name and
                    // subject id, told apart by modelId.
                    models.add(SchemaBatchResultDTO.DatasourceSchemaDTO.builder()
                            .id(ds.getId())
                            .name(ds.getName())
                            .description(ds.getDescription())
                            .subjectId(subjectId)
                            .modelId(model.getModelId())
                            .tables(tableDTOs)
                            .build());
                }
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[DataQueryApi] Failed to load subject schema for {}", subjectId, e);
        }
        return models;
    }

    /**
     * Turns a natural-language question into intentions in three calls. The copilot first
     * classifies the intent and splits it into tasks, then generates a DSL from those tasks plus
     * the knowledge and disambiguation, and finally the AI connector converts that DSL into one
     * intention bean. A null classification falls back to NORMAL_QUERY with no tasks. A null DSL
     * response gives an empty DSL, no intentions and the original query as the completed query.
     */
    private NL2IntentInternalResult doNl2IntentInternal(
            QuerySentence sentence,
            AIQuotedContentBean aiQuotedContent,
            SubjectModelSchemaBean modelSchema,
            CopilotLLMConfigBean copilotConfig,
            Map<String, Boolean> fuzzMatchMap,
            List<KnowledgeBean> knowledgeBeans,
            List<DisambiguationBean> disambiguationBeans,
            String subjectId,
            ConversationChatSession session,
            Locale locale,
            String originalQuery) {
        AIIntentClassifyResponseBean classifyResult = copilotConnector.intentionRecognition(
                sentence,
                aiQuotedContent.getQuotedSentence(),
                modelSchema,
                copilotConfig,
                Collections.emptyList(),
                new ArrayList<>(),
                locale,
                fuzzMatchMap,
                knowledgeBeans);
        IntentionType intentionType = classifyResult != null
                ? classifyResult.getIntentType()
                : IntentionType.NORMAL_QUERY;
        List<String> tasks = classifyResult != null
                ? classifyResult.getTasks()
                : Collections.emptyList();
        AIDSLResponseBean dslResult = copilotConnector.logicChainQueryToDSL(
                sentence,
                aiQuotedContent,
                tasks,
                modelSchema,
                copilotConfig,
                Collections.emptyList(),
                new ArrayList<>(),
                intentionType,
                locale,
                fuzzMatchMap,
                disambiguationBeans,
                knowledgeBeans);
        String dsl = dslResult != null ? dslResult.getDsl() : "";
        List<AIIntentionBean> intentions = Collections.emptyList();
        // The conversion needs the model id, so it runs only when a model schema was found.
        if (dslResult != null && modelSchema != null) {
            // The sentence is cut here when needed, before it is handed to the DSL conversion, and
            // this possibly re-cut sentence is the one the result carries.
            sentence = queryAssistant.cutIfNeeded(sentence, session, subjectId, AIFunction.CONVERSATION);
            AIIntentionBean intentionBean = aiConnector.transferDSL2Intention(
                    sentence,
                    session.getChatSessionId(),
                    AIFunction.CONVERSATION,
                    subjectId,
                    modelSchema.getModelId(),
                    dsl,
                    intentionType,
                    null,
                    locale,
                    disambiguationBeans,
                    true);
            if (intentionBean != null) {
                intentions = Collections.singletonList(intentionBean);
            }
        }
        // The model may return a rewritten question; when that rewrite is empty, the caller's text
        // is kept.
        String completedQuery = dslResult != null && StringUtils.isNotEmpty(dslResult.getCompletedQuery())
                ? dslResult.getCompletedQuery()
                : originalQuery;
        return new NL2IntentInternalResult(intentionType, dsl, completedQuery, intentions, sentence);
    }

    private NL2IntentResultDTO toNl2IntentResultDTO(NL2IntentInternalResult internal) {
        return NL2IntentResultDTO.builder()
                .intentionType(internal.intentionType != null ? internal.intentionType.name() : null)
                .dsl(internal.dsl)
                .completedQuery(internal.completedQuery)
                .intentions(internal.intentionBeans)
                .build();
    }

    private List<NL2IntentResultDTO.IntentionDTO> toIntentionDTOList(List<AIIntentionBean> intentionBeans) {
        if (CollectionUtils.isEmpty(intentionBeans)) {
            return Collections.emptyList();
        }
        return intentionBeans.stream()
                .map(this::toIntentionDTO)
                .collect(Collectors.toList());
    }

    /**
     * Calculates data for every intention and assembles the response. For each work item, a chart
     * is computed, its SQL is logged under queryId, a row table and an FDA block are built, and
     * the chart's last SQL is collected. sql holds the first collected statement and sqlList holds
     * all of them; both are null when none was produced. An empty bean list, or beans without
     * intentions, return a message with empty charts and tables instead.
     */
    private FetchDataResultDTO doFetchData(
            List<AIIntentionBean> intentionBeans,
            QuerySentence resolvedQuery,
            IntentionType intentionType,
            String completedQuery,
            ConversationChatSession session,
            String subjectId,
            String modelId,
            UserAuthority userAuthority,
            String queryId,
            Locale locale) {
        if (CollectionUtils.isEmpty(intentionBeans)) {
            return FetchDataResultDTO.builder()
                    .charts(Collections.emptyList())
                    .tables(Collections.emptyList())
                    .message("No intention beans available for data fetch")
                    .build();
        }
        ConversationSubjectSessionInfo subjectSessionInfo = session.getConversationSubjectInfoBySubjectId(subjectId);
        // Quoted info is derived once from the resolved query and shared by every work item; a
        // null intention type is treated as NORMAL_QUERY.
        QuotedInfoDTO quotedInfo = QuotedInfoDTO.buildOriginQuotedInfoByIntentionType(
                intentionType != null ? intentionType : IntentionType.NORMAL_QUERY,
                resolvedQuery);
        // Query text used for titles and markdown: the completed query first, then the sentence's
        // own text, then an empty string.
        String query = completedQuery != null ? completedQuery : (resolvedQuery != null ? resolvedQuery.getQuery() : "");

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
        // Counts work items from 1, so the default title of the first item is numbered 1.
        int index = 1;

        for (IntentWorkItem item : workItems) {
            IntentionStatus status = item.intentionBean.getStatus();
            // The chart type is picked from the bean status and the intention, and it later
            // decides whether the FDA block carries a table or chart data.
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
            AIResolvedChartDTO chartDTO = calculationService.getBasicAiResolvedChartDTO(chartParams);
            // Predictability is judged from the same parameters plus the chart just computed.
            boolean predictable = calculationService.isPredictable(chartParams, chartDTO);
            // Logged before the table is built, so the SQL record is already written even if a
            // later step for this item throws.
            persistQuerySqlLog(queryId, chartDTO.getSqlList(), chartDTO.getIsDirectDatasource());

            charts.add(FetchDataResultDTO.ChartDTO.builder()
                    .chartId(chartDTO.getChartId())
                    .widgetType(chartType != null ? chartType.name() : null)
                    .predictable(predictable)
                    .build());

            // Null when the chart has no data or no field names; the FDA block is still written,
            // with null table data for table charts.
            FetchDataResultDTO.TableResultDTO tableResult = buildTableResult(chartDTO, locale, userAuthority, session, subjectSessionInfo);
            if (tableResult != null) {
                tables.add(tableResult);
            }

            // The title is the item's own query text, or a localized default numbered by index.
            String fdaBlock = buildFdaBlock(chartDTO, resolveTitle(item.querySentence, index, locale), chartType, tableResult);
            if (StringUtils.isNotEmpty(fdaBlock)) {
                fdaBlocks.add(fdaBlock);
            }

            String sql = resolveSql(chartDTO);
            if (sql != null) {
                sqlList.add(sql);
            }
            index++;
        }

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
     * Converts a chart's result into a table of headers and rows. A detail preview with further
     * pages is first reloaded in full. A grouped result (BIGROUP) is recalculated from the chart's
     * intention and transferred question instead of from the result object. Returns null when the
     * chart, its data or its widget is missing, or when no field names come back.
     */
    private FetchDataResultDTO.TableResultDTO buildTableResult(
            AIResolvedChartDTO chartDTO,
            Locale locale,
            UserAuthority userAuthority,
            ConversationChatSession session,
            ConversationSubjectSessionInfo subjectSessionInfo) {
        if (chartDTO == null || chartDTO.getOriginData() == null || chartDTO.getWidgetBean() == null) {
            return null;
        }

        WidgetBean widgetBean = chartDTO.getWidgetBean();
        BIResult biResult = chartDTO.getOriginData();
        if (biResult instanceof DetailPreviewResult) {
            BIResult allPageResult = loadAllDetailPreviewResult(chartDTO, userAuthority, session, subjectSessionInfo);
            if (allPageResult != null) {
                biResult = allPageResult;
            }
        }

        // Locale.CHINA is used when no locale is given.
        ChartDataBean chartData = calculationService.getChartDataBean(biResult, widgetBean, locale != null ? locale : Locale.CHINA);
        // The type check reads the chart's original data, not the reloaded detail result.
        if (chartDTO.getOriginData().getResultType() == BIResult.ResultType.BIGROUP) {
            Intention intention = chartDTO.getOriginIntention();
            QuerySentence querySentence = chartDTO.getTransferredQuestion();
            chartData = calculationService.getChartDataBean(intention, querySentence, userAuthority, session, subjectSessionInfo);
        }
        if (chartData == null || CollectionUtils.isEmpty(chartData.getFieldNames())) {
            return null;
        }

        List<String> headers = chartData.getFieldNames();
        List<List<Object>> cols = chartData.getFieldData();
        // Chart data is column-major; it is turned into rows so that each list holds one record.
        List<List<Object>> rows = transposeToRows(cols);
        return FetchDataResultDTO.TableResultDTO.builder()
                .headers(headers)
                .rows(rows)
                .totalRows(rows.size())
                .build();
    }

    /**
     * Returns every row of a paged detail table by running the preview again on an all-page
     * widget. A result that is not a detail preview of a table widget, or that has no further
     * page, is returned as it is. Any failure is logged and the first page is returned, so the
     * caller always gets a result.
     */
    private BIResult loadAllDetailPreviewResult(
            AIResolvedChartDTO chartDTO,
            UserAuthority userAuthority,
            ConversationChatSession session,
            ConversationSubjectSessionInfo subjectSessionInfo) {
        if (!(chartDTO.getOriginData() instanceof DetailPreviewResult) || !(chartDTO.getWidgetBean() instanceof TableWidgetBean)) {
            return chartDTO.getOriginData();
        }

        DetailPreviewResult detailPreviewResult = (DetailPreviewResult) chartDTO.getOriginData();
        if (!detailPreviewResult.isHasNext()) {
            return detailPreviewResult;
        }

        try {
            // Page and total-row settings are changed on the object returned by clone(), not
            // through the chart's own widget reference.
            TableWidgetBean allPageWidget = (TableWidgetBean) chartDTO.getWidgetBean().clone();
            allPageWidget.setPage(-1);
            if (allPageWidget.getSettings() != null && allPageWidget.getSettings().getTableStyle() != null) {
                // Total rows are set to the first page's reported row count, and only when the
                // table style exists.
                allPageWidget.getSettings().getTableStyle().setTotalRows(detailPreviewResult.getRow());
            }
            return calculationService.getPreviewResult(
                    session,
                    subjectSessionInfo,
                    userAuthority,
                    chartDTO.getTransferredQuestion().getQuery(),
                    allPageWidget);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Load all detail preview result failed, widgetId={}",
                    chartDTO.getWidgetBean().getWid(), e);
            return detailPreviewResult;
        }
    }

    /**
     * Turns column lists into row lists, taking the row count from the first column. Shorter
     * columns are padded with null and entries beyond that count are dropped: columns [a, b, c]
     * and [1, 2] give rows [a, 1], [b, 2], [c, null]. An empty list, or an empty first column,
     * gives no rows.
     */
    private List<List<Object>> transposeToRows(List<List<Object>> cols) {
        List<List<Object>> rows = new ArrayList<>();
        if (CollectionUtils.isEmpty(cols) || CollectionUtils.isEmpty(cols.get(0))) {
            return rows;
        }
        int rowCount = cols.get(0).size();
        for (int r = 0; r < rowCount; r++) {
            List<Object> row = new ArrayList<>();
            for (List<Object> col : cols) {
                row.add(r < col.size() ? col.get(r) : null);
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * Flattens the beans into one work item per intention, pairing intention i with query sentence
     * i of the same bean. When the bean's query list is empty or shorter, the fallback sentence is
     * used; three intentions with two queries give the third item the fallback. Null beans and
     * beans without intentions add nothing.
     */
    private List<IntentWorkItem> collectIntentWorkItems(List<AIIntentionBean> intentionBeans, QuerySentence fallback) {
        List<IntentWorkItem> workItems = new ArrayList<>();
        for (AIIntentionBean bean : intentionBeans) {
            if (bean == null || CollectionUtils.isEmpty(bean.getIntentions())) {
                continue;
            }
            List<QuerySentence> queryList = bean.getQueryList();
            int size = bean.getIntentions().size();
            for (int i = 0; i < size; i++) {
                QuerySentence qs = CollectionUtils.isNotEmpty(queryList) && i < queryList.size()
                        ? queryList.get(i) : fallback;
                workItems.add(new IntentWorkItem(bean, bean.getIntentions().get(i), qs));
            }
        }
        return workItems;
    }

    /**
     * Returns the item's own text when it is non-empty, else the fallback, else an empty string,
     * so the result is never null.
     */
    private String resolveItemQuery(QuerySentence qs, String fallback) {
        if (qs != null && qs.getQuery() != null && !qs.getQuery().isEmpty()) {
            return qs.getQuery();
        }
        return fallback != null ? fallback : "";
    }

    /**
     * Prefers the item sentence, then the resolved sentence, cloning either one. A plain sentence
     * is built only when both are null. The query text is then set on the result so it matches the
     * item's query.
     */
    private QuerySentence buildTransferQuestion(QuerySentence qs, QuerySentence resolvedQuery, String query) {
        QuerySentence transfer = qs != null ? qs.clone()
                : (resolvedQuery != null ? resolvedQuery.clone() : QuerySentence.createSimpleSentence(query));
        transfer.setQuery(query);
        return transfer;
    }

    /**
     * The chart's last SQL statement is taken as its representative; the result is null when the
     * chart has none.
     */
    private String resolveSql(AIResolvedChartDTO chartDTO) {
        if (chartDTO == null || CollectionUtils.isEmpty(chartDTO.getSqlList())) {
            return null;
        }
        return chartDTO.getSqlList().get(chartDTO.getSqlList().size() - 1);
    }

    /**
     * Used as the FDA block name; index fills in the default title when the sentence has no text.
     */
    private String resolveTitle(QuerySentence querySentence, int index, Locale locale) {
        if (querySentence != null && StringUtils.isNotEmpty(querySentence.getQuery())) {
            return querySentence.getQuery();
        }
        return DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Data_Query_Result_Default_Title", index);
    }

    /**
     * Joins the blocks after a localized prefix that embeds the query, with one blank line between
     * parts and none after the last. Returns null when there are no blocks, which leaves
     * fdaBlockMarkdown null.
     */
    private String buildFdaBlockMarkdown(String query, List<String> fdaBlocks, Locale locale) {
        if (CollectionUtils.isEmpty(fdaBlocks)) {
            return null;
        }
        StringBuilder markdown = new StringBuilder();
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

    /**
     * Wraps one chart as an FDA block: a start marker carrying the chart id and URL-encoded name,
     * a JSON body, and an end marker with the same chart id. Table charts put the capped row table
     * in data under resultType TABLE; every other type puts the chart's own data under CHART.
     * Returns null for a null chart, and doFetchData then skips it.
     */
    private String buildFdaBlock(AIResolvedChartDTO chartDTO, String name, ChartType chartType, FetchDataResultDTO.TableResultDTO tableResult) {
        if (chartDTO == null) {
            return null;
        }
        String chartId = chartDTO.getChartId();
        // Encoding keeps characters such as & and = in the title from breaking the id and name
        // parameters of the marker; for example, "a & b" becomes "a+%26+b".
        String encodedName = urlEncode(name);
        Map<String, Object> body = new HashMap<>();
        body.put("intention", chartDTO.getIntention());
        if (isTableType(chartType)) {
            body.put("resultType", "TABLE");
            body.put("data", buildFdaTableData(tableResult));
        } else {
            body.put("resultType", "CHART");
            body.put("data", chartDTO.getData());
        }
        String bodyJson = ConversationMapper.write(body);
        return "<<<FDA_BLOCK_START:dorawidget?id=" + chartId + "&name=" + encodedName + ">>>\n"
                + bodyJson + "\n"
                + "<<<FDA_BLOCK_END:" + chartId + ">>>";
    }

    /**
     * Caps rows at MAX_FDA_BLOCK_ROWS while still reporting the full count. For example, 350 rows
     * give rowCount 350, returnedRowCount 200 and truncated true, while 120 rows give 120, 120 and
     * false. Null input returns null.
     */
    private Map<String, Object> buildFdaTableData(FetchDataResultDTO.TableResultDTO tableResult) {
        if (tableResult == null) {
            return null;
        }
        List<List<Object>> rows = tableResult.getRows();
        int totalRows = tableResult.getTotalRows();
        boolean truncated = rows != null && rows.size() > MAX_FDA_BLOCK_ROWS;
        // subList returns a view over the first 200 rows of the same list, and the body is
        // serialized to JSON right after in buildFdaBlock.
        List<List<Object>> limitedRows = truncated ? rows.subList(0, MAX_FDA_BLOCK_ROWS) : rows;
        Map<String, Object> tableData = new HashMap<>();
        tableData.put("headers", tableResult.getHeaders());
        tableData.put("rows", limitedRows);
        tableData.put("rowCount", totalRows);
        tableData.put("returnedRowCount", limitedRows != null ? limitedRows.size() : 0);
        tableData.put("truncated", truncated);
        return tableData;
    }

    /**
     * Only the two table chart types get table data in the FDA block; every other type, including
     * null, is treated as a chart.
     */
    private boolean isTableType(ChartType chartType) {
        return chartType == ChartType.GROUP_TABLE || chartType == ChartType.DETAIL_TABLE;
    }

    /**
     * UTF-8 is a charset every Java runtime must support, so the fallback to the raw value only
     * covers the checked exception. Null becomes an empty string, and spaces become "+".
     */
    private String urlEncode(String value) {
        try {
            return URLEncoder.encode(value != null ? value : "", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value != null ? value : "";
        }
    }

    /**
     * Maps each knowledge parameter to one bean, in input order, which resolveQuery relies on when
     * it picks FORCE items by index. A business type name that is not a BusinessType constant
     * becomes BUSINESS, and a null name leaves the type unset. A null description becomes an empty
     * sentence.
     */
    private List<KnowledgeBean> convertKnowledge(List<DataQueryParams.KnowledgeParam> knowledge) {
        if (CollectionUtils.isEmpty(knowledge)) {
            return Collections.emptyList();
        }
        List<KnowledgeBean> result = new ArrayList<>();
        for (DataQueryParams.KnowledgeParam param : knowledge) {
            KnowledgeBean bean = new KnowledgeBean();
            bean.setId("FORCE".equalsIgnoreCase(param.getEffectRule()) ? "FORCE" : param.getId());
            bean.setDescription(QuerySentence.createSimpleSentence(
                    param.getDescription() != null ? param.getDescription() : ""));
            if (param.getBusinessType() != null) {
                try {
                    bean.setBusinessType(BusinessType.valueOf(param.getBusinessType()));
                } catch (IllegalArgumentException e) {
                    bean.setBusinessType(BusinessType.BUSINESS);
                }
            }
            if ("FORCE".equalsIgnoreCase(param.getEffectRule())) {
                bean.setId(param.getId());
            }
            result.add(bean);
        }
        return result;
    }

    /**
     * Uses the same mapping as convertKnowledge for knowledge the caller has already matched,
     * keeping each id as given.
     */
    private List<KnowledgeBean> convertMatchedKnowledge(List<DataQueryParams.MatchedKnowledgeParam> matchedKnowledge) {
        if (CollectionUtils.isEmpty(matchedKnowledge)) {
            return Collections.emptyList();
        }
        List<KnowledgeBean> result = new ArrayList<>();
        for (DataQueryParams.MatchedKnowledgeParam param : matchedKnowledge) {
            KnowledgeBean bean = new KnowledgeBean();
            bean.setId(param.getId());
            bean.setDescription(QuerySentence.createSimpleSentence(
                    param.getDescription() != null ? param.getDescription() : ""));
            if (param.getBusinessType() != null) {
                try {
                    bean.setBusinessType(BusinessType.valueOf(param.getBusinessType()));
                } catch (IllegalArgumentException e) {
                    bean.setBusinessType(BusinessType.BUSINESS);
                }
            }
            result.add(bean);
        }
        return result;
    }

    private List<DisambiguationBean> convertDisambiguation(List<DataQueryParams.DisambiguationParam> disambiguation) {
        return Collections.emptyList();
    }

    /**
     * Rebuilds a token sentence from caller-supplied token texts and linked fields. Each token
     * text takes the first linked field whose token equals it, and that field is removed so it is
     * used only once. For example, tokens "sales" and "sales" with two linked "sales" entries pair
     * in order, while a third "sales" becomes UNK. With no tokens, the original text is used as a
     * plain sentence; a null input gives an empty sentence.
     */
    private QuerySentence reconstructSentence(DataQueryParams.ResolvedQueryParam resolvedQuery) {
        if (resolvedQuery == null) {
            return QuerySentence.createSimpleSentence("");
        }
        List<String> tokenTexts = resolvedQuery.getTokens();
        List<DataQueryParams.LinkedFieldParam> linkedFields = resolvedQuery.getLinkedFields();
        if (tokenTexts == null || tokenTexts.isEmpty()) {
            String originalText = resolvedQuery.getOriginalText();
            return QuerySentence.createSimpleSentence(originalText != null ? originalText : "");
        }
        List<DataQueryParams.LinkedFieldParam> remainingFields = linkedFields != null
                ? new ArrayList<>(linkedFields)
                : new ArrayList<>();
        List<QueryToken> tokens = new ArrayList<>();
        for (String text : tokenTexts) {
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
                // An unset or unknown word type name falls back to DIMENSION.
                WordType wordType = WordType.DIMENSION;
                if (StringUtils.isNotEmpty(matched.getWordType())) {
                    try {
                        wordType = WordType.valueOf(matched.getWordType());
                    } catch (IllegalArgumentException ignored) {
                        // default
                    }
                }
                tokens.add(QueryToken.createField(
                        matched.getTableName(), matched.getFieldName(), wordType, text));
            } else {
                tokens.add(QueryToken.createUNK(text));
            }
        }
        return QuerySentence.createSentenceFromTokens(tokens);
    }

    /**
     * Builds the caller-facing view of a cut sentence: raw token texts, a normalized query, and
     * one linked field per non-UNK token. Token texts are joined with no separator. Dimensions,
     * metrics and date dimensions are replaced by the field's transfer name from the schema,
     * falling back to the token's field name; enum tokens use their enum value when it is set. For
     * example, UNK "top" plus METRIC "amt" with alias "Amount" gives "topAmount". Confidence is
     * fixed at 1.0.
     */
    private QueryResolveResultDTO.ResolvedQueryDTO toResolvedQueryDTO(QuerySentence sentence, SubjectSchemaBean schemaBean) {
        if (sentence == null) {
            return null;
        }
        List<String> tokens = new ArrayList<>();
        List<QueryResolveResultDTO.LinkedFieldDTO> linkedFields = new ArrayList<>();
        StringBuilder normalizedQuery = new StringBuilder();
        if (sentence.getTokens() != null) {
            for (QueryToken token : sentence.getTokens()) {
                if (token == null) {
                    continue;
                }
                tokens.add(token.getText());
                if (token.getType() == WordType.UNK) {
                    normalizedQuery.append(token.getText());
                    continue;
                }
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
                linkedFields.add(QueryResolveResultDTO.LinkedFieldDTO.builder()
                        .token(token.getText())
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
     * Packs the resolution output for the caller. The resolved query is filled in only when no
     * user input is needed. While input is pending, pendingDisambiguation names the first bean
     * whose field name is still empty, with a localized question and no options. Knowledge without
     * a business type is reported as BUSINESS.
     */
    private QueryResolveResultDTO buildResolveResult(
            QuerySentence sentence,
            List<DisambiguationBean> disambiguationBeans,
            List<KnowledgeBean> matchedKnowledgeList,
            List<DataQueryParams.KnowledgeParam> originalKnowledge,
            boolean needsUserInput,
            String modelId,
            SubjectSchemaBean schemaBean,
            Locale locale) {
        QueryResolveResultDTO.ResolvedQueryDTO resolvedQuery = null;
        if (sentence != null && !needsUserInput) {
            resolvedQuery = toResolvedQueryDTO(sentence, schemaBean);
        }
        // Every disambiguation bean is reported, whether resolved or not.
        List<QueryResolveResultDTO.DisambiguationDTO> disambiguationDTOs = disambiguationBeans.stream()
                .map(DataQueryDisambiguationHelper::toDisambiguationDTO)
                .collect(Collectors.toList());
        List<QueryResolveResultDTO.MatchedKnowledgeDTO> knowledgeDTOs = matchedKnowledgeList.stream()
                .map(k -> QueryResolveResultDTO.MatchedKnowledgeDTO.builder()
                        .id(k.getId())
                        .description(k.getDescription() != null ? k.getDescription().getQuery() : "")
                        .businessType(k.getBusinessType() != null ? k.getBusinessType().name() : "BUSINESS")
                        .build())
                .collect(Collectors.toList());

        QueryResolveResultDTO.PendingDisambiguationDTO pendingDisambiguation = null;
        if (needsUserInput) {
            DisambiguationBean unresolved = disambiguationBeans.stream()
                    .filter(b -> StringUtils.isEmpty(b.getFieldName()))
                    .findFirst()
                    .orElse(null);
            if (unresolved != null) {
                pendingDisambiguation = QueryResolveResultDTO.PendingDisambiguationDTO.builder()
                        .word(unresolved.getWord())
                        .question(DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Data_Query_Disambiguation_Question_Word", unresolved.getWord()))
                        .options(Collections.emptyList())
                        .build();
            }
        }
        return QueryResolveResultDTO.builder()
                .resolvedQuery(resolvedQuery)
                .disambiguation(disambiguationDTOs)
                .matchedKnowledge(knowledgeDTOs)
                .needsUserInput(needsUserInput)
                .pendingDisambiguation(pendingDisambiguation)
                .modelId(modelId)
                .build();
    }

    private NL2IntentResultDTO.IntentionDTO toIntentionDTO(AIIntentionBean bean) {
        return NL2IntentResultDTO.IntentionDTO.builder()
                .id(bean.getModelId())
                .type(bean.getStatus() != null ? bean.getStatus().name() : null)
                .build();
    }

    /**
     * Picks the model with the given id, else the first model; the result is null only when the
     * schema is null or its model list is empty.
     */
    private SubjectModelSchemaBean findModelSchema(SubjectSchemaBean schemaBean, String modelId) {
        if (schemaBean == null || CollectionUtils.isEmpty(schemaBean.getModels())) {
            return null;
        }
        if (StringUtils.isNotEmpty(modelId)) {
            return schemaBean.getModels().stream()
                    .filter(m -> StringUtils.equals(m.getModelId(), modelId))
                    .findFirst()
                    .orElse(schemaBean.getModels().get(0));
        }
        return schemaBean.getModels().get(0);
    }

    /**
     * Returns the candidate's name for the id, or the id itself when there are no candidates or
     * none matches.
     */
    private String findSubjectName(List<DataQueryParams.SubjectCandidate> subjects, String subjectId) {
        if (subjects == null) {
            return subjectId;
        }
        for (DataQueryParams.SubjectCandidate s : subjects) {
            if (subjectId.equals(s.getSubjectId())) {
                return s.getSubjectName();
            }
        }
        return subjectId;
    }

    /**
     * Summarizes how many tokens were linked to something other than UNK, e.g. "Matched 3/5
     * tokens"; returns an empty string for a null sentence or a null token list.
     */
    private String buildRankReason(QuerySentence sentence) {
        if (sentence != null && sentence.getTokens() != null) {
            long matchedCount = sentence.getTokens().stream()
                    .filter(t -> t.getType() != WordType.UNK)
                    .count();
            return "Matched " + matchedCount + "/" + sentence.getTokens().size() + " tokens";
        }
        return "";
    }

    /**
     * Returns the session stored under sessionId if it already covers subjectId. A missing session
     * is built for this one subject and registered. An existing session without the subject is
     * replaced by a new one-subject session registered under the same id, so subjects loaded
     * earlier under that id are not in the returned session. A null authority is replaced by admin
     * authority before building.
     */
    private ConversationChatSession getOrCreateSession(String sessionId, String subjectId, UserAuthority userAuthority) {
        if (userAuthority == null) {
            userAuthority = UserAuthorityUtil.constructAdminAuthority();
        }
        ConversationChatSessionManager sessionManager = SessionManagerFactory.getSessionManager(ConversationChatSessionManager.class);
        // Effectively final copy needed by the lambda, because userAuthority may be reassigned
        // above.
        UserAuthority finalUserAuthority = userAuthority;
        ConversationChatSession conversationChatSession = sessionManager.getSession(sessionId).orElseGet(() -> {
            List<String> newSubjectIds = Collections.singletonList(subjectId);
            ConversationChatSession newSession = new FineConversationSubjectSessionBuilder(newSubjectIds, finalUserAuthority, sessionId).buildSession();
            sessionManager.putSession(newSession);
            return newSession;
        });
        if (!conversationChatSession.getAvailableSubjectIds().contains(subjectId)) {
            List<String> subjectIds = Collections.singletonList(subjectId);
            ConversationChatSession session = new FineConversationSubjectSessionBuilder(subjectIds, userAuthority, sessionId).buildSession();
            sessionManager.putSession(session);
            return session;
        }
        return conversationChatSession;
    }

    /**
     * Ranking overload: when no session exists, it builds one over all candidate subject ids with
     * a null authority. An existing session is reused without checking its subjects.
     */
    private ConversationChatSession getOrCreateSession(String sessionId, List<DataQueryParams.SubjectCandidate> subjects) {
        ConversationChatSessionManager sessionManager = SessionManagerFactory.getSessionManager(ConversationChatSessionManager.class);
        return sessionManager.getSession(sessionId).orElseGet(() -> {
            List<String> subjectIds = subjects != null
                    ? subjects.stream().map(DataQueryParams.SubjectCandidate::getSubjectId).collect(Collectors.toList())
                    : Collections.emptyList();
            ConversationChatSession session = new FineConversationSubjectSessionBuilder(subjectIds, null, sessionId).buildSession();
            sessionManager.putSession(session);
            return session;
        });
    }

    /**
     * Reads the schema from the session's subject info. Only when that lookup throws does it fall
     * back to the cache, which loads from persistence on a miss; a lookup that returns null info
     * gives null without the fallback.
     */
    private SubjectSchemaBean getSubjectSchema(ConversationChatSession session, String subjectId) {
        try {
            ConversationSubjectSessionInfo subjectInfo = session.getConversationSubjectInfoBySubjectId(subjectId);
            return subjectInfo != null ? subjectInfo.getSchemaBean() : null;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().info("[DataQueryApi] Subject schema not found in session, subjectId={}", subjectId);
            return sessionSubjectSchemaCache.getSessionCache(subjectId, key -> subjectSchemaPersistence.get(subjectId).orElse(null));
        }
    }

    /**
     * Accepts underscore or hyphen forms: "en_US" becomes the tag "en-US". Empty input, and any
     * exception, give Locale.CHINA.
     */
    private Locale parseLocale(String locale) {
        if (StringUtils.isEmpty(locale)) {
            return Locale.CHINA;
        }
        try {
            return Locale.forLanguageTag(locale.replace('_', '-'));
        } catch (Exception e) {
            return Locale.CHINA;
        }
    }

    /**
     * Records a chart's SQL against queryId. A direct datasource with SQL gets one row per
     * statement; any other case gets a single row with empty SQL content. A null queryId writes
     * nothing. Save errors are logged and not rethrown, so fetching continues.
     */
    private void persistQuerySqlLog(String queryId, List<String> sqlList, Boolean isDirectDatasource) {
        if (queryId == null) {
            return;
        }
        try {
            List<QuerySqlLogBean> beans = new ArrayList<>();
            if (isDirectDatasource && CollectionUtils.isNotEmpty(sqlList)) {
                for (String sql : sqlList) {
                    // The timestamp is read once per statement, so rows of one batch can differ by
                    // a few milliseconds.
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
            querySqlLogRepo.batchSave(beans);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Persist query sql log failed, queryId={}", queryId, e);
        }
    }

    /**
     * Carries the outputs of doNl2IntentInternal back to execute; resolvedSentence is the sentence
     * after any re-cut.
     */
    private static class NL2IntentInternalResult {
        final IntentionType intentionType;
        final String dsl;
        final String completedQuery;
        final List<AIIntentionBean> intentionBeans;
        final QuerySentence resolvedSentence;

        NL2IntentInternalResult(IntentionType intentionType, String dsl, String completedQuery,
                                 List<AIIntentionBean> intentionBeans, QuerySentence resolvedSentence) {
            this.intentionType = intentionType;
            this.dsl = dsl;
            this.completedQuery = completedQuery;
            this.intentionBeans = intentionBeans;
            this.resolvedSentence = resolvedSentence;
        }
    }

    /**
     * One intention to calculate, together with its owning bean, whose status picks the chart
     * type, and the query sentence paired with it.
     */
    private static class IntentWorkItem {
        final AIIntentionBean intentionBean;
        final Intention intention;
        final QuerySentence querySentence;

        IntentWorkItem(AIIntentionBean intentionBean, Intention intention, QuerySentence querySentence) {
            this.intentionBean = intentionBean;
            this.intention = intention;
            this.querySentence = querySentence;
        }
    }
}
