/*
 * Connects the conversation plugin to a remote AI service over HTTP. Each public method fills a
 * private request bean, serializes it with ConversationMapper and sends it through HttpRequestUtil
 * to a URL built from ConnectorAddressHelper's base URL plus an endpoint suffix. It then turns the
 * parsed response into domain types such as AIIntentionBean, Intention, QuerySentence or
 * AIRankSubjectResult. Nearly every call runs inside AIExceptionHandler.handleConnectorException,
 * and a response whose successful flag is false becomes an exception before any result is used.
 * Subject schemas are pushed with load or preLoad, and sessions are opened, refreshed and closed
 * by id, the same id that intent, cut and ranking calls pass on. Shorter overloads only supply
 * defaults such as AIFunction.CONVERSATION and delegate to the fullest variant.
 */
package com.solberix.plugin.conversation.connector;

import com.alibaba.fastjson2.JSONObject;
import com.solberix.plugin.conversation.bean.chat.AIIntentionBean;
import com.solberix.plugin.conversation.bean.chat.IntentionType;
import com.solberix.plugin.conversation.bean.dc.relation.RelatedFieldInfo;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.bean.monitor.record.SubjectUserCountBean;
import com.solberix.plugin.conversation.bean.session.AIChatSession;
import com.solberix.plugin.conversation.bean.session.AIPreResultBean;
import com.solberix.plugin.conversation.bean.session.AIRankSubjectResult;
import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.bean.session.SubjectWordAmbiguity;
import com.solberix.plugin.ai.base.schema.FieldSymbols;
import com.solberix.plugin.ai.base.schema.SubjectLoadBean;
import com.solberix.plugin.ai.base.schema.SubjectModelSchemaBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableFieldData;
import com.solberix.plugin.ai.base.schema.TableFieldDataBean;
import com.solberix.plugin.ai.base.schema.TableSchemaBean;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.ConversationParamDTO;
import com.solberix.plugin.conversation.dto.CustomWordsAliasesDTO;
import com.solberix.plugin.conversation.dto.DimensionEnumAliasesDTO;
import com.solberix.plugin.conversation.dto.RejectFieldDTO;
import com.solberix.plugin.conversation.dto.TableAliasesDTO;
import com.solberix.plugin.conversation.exception.AIServerError;
import com.solberix.plugin.conversation.exception.AIServerHistoryError;
import com.solberix.plugin.conversation.exception.AIServerOpenSessionError;
import com.solberix.plugin.conversation.exception.AIServerResponseError;
import com.solberix.plugin.conversation.exception.AIVersionError;
import com.solberix.plugin.conversation.exception.OpenSessionWithoutSubjectIdError;
import com.solberix.plugin.conversation.exception.handler.AIExceptionHandler;
import com.solberix.plugin.conversation.exception.session.AIRefreshSessionFailedException;
import com.solberix.plugin.conversation.model.ModelUtils;
import com.solberix.plugin.ai.base.model.intent.DateRange;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.intent.IntentionUtils;
import com.solberix.plugin.ai.base.model.intent.TimeUnit;
import com.solberix.plugin.ai.base.model.intent.base.TimeUnitType;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.util.AIVersionCheckUtil;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.plugin.conversation.util.HttpRequestUtil;
import com.solberix.plugin.copilot.CopilotConfig;
import com.solberix.utils.RandomUtils;
import com.fr.i18n.LanguageConfig;
import com.fr.log.FineLoggerFactory;
import com.fr.security.ipcheck.IPWhiteListChecker;
import com.fr.stable.StringUtils;
import com.fr.third.apache.logging.log4j.util.Strings;
import com.fr.third.org.apache.commons.collections4.CollectionUtils;
import com.fr.third.org.apache.commons.collections4.ListUtils;
import com.fr.third.springframework.http.HttpHeaders;
import com.fr.third.springframework.http.MediaType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import org.apache.skywalking.apm.toolkit.trace.Trace;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@AutoBind
public class FineAIConnector implements AIConnector {

    /**
     * Fetched from ConversationContext when the instance is built, so the context must already
     * hold an AIExceptionHandler bean at that moment. Every wrapped call hands its work and an
     * error message to this handler.
     */
    private final AIExceptionHandler aiExceptionHandler = ConversationContext.getBean(AIExceptionHandler.class);
    /**
     * Supplies the base URL for every endpoint except the two alive checks, which build theirs
     * from the caller's host, port or address; see the getUrl overloads.
     */
    private final ConnectorAddressHelper connectorAddressHelper = ConversationContext.getBean(ConnectorAddressHelper.class);
    /**
     * Sent as the api_key of the intent, intents, load, preload and DSL-to-intent requests; the
     * other requests carry no key.
     */
    public static final String API_KEY = "YOUR_API_KEY";

    /**
     * Defaults to no previous-round results, a non-subquery request and the CONVERSATION function.
     */
    @Override
    public @Nullable AIIntentionBean detectIntent(QuerySentence sentenceDTO, String chatSessionId, boolean isolatedConversation,
                                                  List<DisambiguationBean> disambiguationBeanList, String subjectId, @Nullable List<RelatedFieldInfo> relatedFieldInfos, Locale language) {
        return detectIntent(sentenceDTO, chatSessionId, isolatedConversation, disambiguationBeanList, subjectId, relatedFieldInfos, null, false, AIFunction.CONVERSATION, language);
    }

    /**
     * Same defaults as above, but with the caller's AIFunction, which takes part in choosing the
     * service address through getUrl.
     */
    @Override
    public @Nullable AIIntentionBean detectIntent(QuerySentence sentenceDTO, String chatSessionId, boolean isolatedConversation,
                                                  List<DisambiguationBean> disambiguationBeanList, String subjectId, @Nullable List<RelatedFieldInfo> relatedFieldInfos, AIFunction aiFunction, Locale language) {
        return detectIntent(sentenceDTO, chatSessionId, isolatedConversation, disambiguationBeanList, subjectId, relatedFieldInfos, null, false, aiFunction, language);
    }

    /**
     * Keeps the previous-round results and subquery flag but fixes the function to CONVERSATION.
     */
    @Override
    public AIIntentionBean detectIntent(QuerySentence sentenceDTO, String chatSessionId, boolean isolatedConversation,
                                        List<DisambiguationBean> disambiguationBeanList, String subjectId, @Nullable List<RelatedFieldInfo> relatedFieldInfos, @Nullable List<AIPreResultBean> preResultBeans, boolean isSubquery, Locale language) {
        return detectIntent(sentenceDTO, chatSessionId, isolatedConversation, disambiguationBeanList, subjectId, relatedFieldInfos, preResultBeans, isSubquery, AIFunction.CONVERSATION, language);
    }

    /**
     * Sends one question to the intent endpoint and returns the parsed status and intentions.
     * disambiguationBeanList must not be null, because it is streamed unconditionally, while
     * relatedFieldInfos and preResultBeans may be null and are then sent as null rather than as
     * empty lists. A false successful flag becomes an AIServerResponseError carrying the server's
     * message; anything thrown inside the lambda goes to the exception handler with the message
     * given at the end.
     */
    @Trace
    @Override
    public AIIntentionBean detectIntent(QuerySentence sentenceDTO, String chatSessionId, boolean isolatedConversation,
                                        List<DisambiguationBean> disambiguationBeanList, String subjectId,
                                        @Nullable List<RelatedFieldInfo> relatedFieldInfos, @Nullable List<AIPreResultBean> preResultBeans,
                                        boolean isSubquery, AIFunction aiFunction, Locale language) {
        return aiExceptionHandler.handleConnectorException(() -> {
            HttpHeaders headers = createHttpHeader();
            // The random id appears in the start and cost log lines, so the entries of one call
            // can be matched up.
            String requestUUID = RandomUtils.getUUID();
            headers.set("request_uuid", requestUUID);
            // The session id, function and language are all handed to ConnectorAddressHelper to
            // pick the base URL, and the endpoint is that base plus /intent.
            String url = getUrl("intent", chatSessionId, aiFunction, language);
            long start = System.currentTimeMillis();
            FineLoggerFactory.getLogger().info("request_uuid:{}, start detect intent, timestamp: {}", requestUUID, start);

            // Logs the previous results as one comma-joined string of their log forms, or the word
            // null when no list was given.
            FineLoggerFactory.getLogger().info("last round result:[" + (preResultBeans == null ? null : preResultBeans.stream()
                    .map(AIPreResultBean::toLogString).collect(Collectors.joining(","))) + "], isSubQuery: " + isSubquery);
            FineLoggerFactory.getLogger().info("relatedFieldInfos:{}", ConversationMapper.write(relatedFieldInfos));
            IntentRequestBean aiRequestBean = new IntentRequestBean();
            // The subject id passes through getStandardSubjectId and the sentence through
            // replaceSubjectIdIfNeed, the same standardization the schema upload applies to
            // subject ids.
            aiRequestBean.setSubject_id(ConversationSubjectUtil.getStandardSubjectId(subjectId));
            aiRequestBean.setSentence(ConversationSubjectUtil.replaceSubjectIdIfNeed(sentenceDTO));
            aiRequestBean.setSession_id(chatSessionId);
            aiRequestBean.setApi_key(API_KEY);
            // The server flag is the inverse of isolation: an isolated question (true) is sent
            // with inherited_state false, and a normal follow-up (false) is sent with
            // inherited_state true.
            aiRequestBean.setInherited_state(!isolatedConversation);
            // Null for every locale except US, so only US requests carry LLM settings.
            aiRequestBean.setLlm_config(getLLMConfigBeanForRequest(language));
            // Each disambiguation choice is rewritten the same way as the sentence before sending.
            aiRequestBean.setDisambiguation_body_list(disambiguationBeanList.stream()
                    .map(ConversationSubjectUtil::replaceSubjectIdIfNeed).collect(Collectors.toList()));
            aiRequestBean.setAnalyzable_fields(getAnalyzableFields(relatedFieldInfos));
            // Each previous-round result keeps its table id, field, group-by flag and values, in
            // that positional order, inside an AIPreStatusBean.
            aiRequestBean.setPre_status(preResultBeans == null ? null : preResultBeans.stream().map(r ->
                    new AIPreStatusBean(r.getTableId(), r.getTableField(), r.isGroupBy(), r.getValues())).collect(Collectors.toList()));
            aiRequestBean.setSub_query(isSubquery);
            String body = HttpRequestUtil.post(url, ConversationMapper.write(aiRequestBean));
            long httpCost = System.currentTimeMillis();
            // responseCost spans from start, taken before the request bean was built, to the
            // return of the POST; the later read figure covers parsing and the success check.
            final long responseCost = httpCost - start;
            FineLoggerFactory.getLogger().info("request_uuid:{}, intent cost {} ms", requestUUID, responseCost);
            IntentResponse intentResponse = ConversationMapper.read(body, IntentResponse.class);
            if (!intentResponse.isSuccessful()) {
                throw new AIServerResponseError("get intentResponse failed：" + intentResponse.getMessage());
            }
            FineLoggerFactory.getLogger().info("read intent cost {} ms ", System.currentTimeMillis() - httpCost);
            // A missing result field yields a null AIIntentionBean, as buildStatusIntention
            // returns null for null input.
            return buildStatusIntention(intentResponse.getResult());
        }, "connect detectIntent error");
    }

    /**
     * Turns each related field into its name plus its model id; the model id fills
     * AnalysableField's table_id slot. A null list stays null.
     */
    private static @Nullable List<AnalysableField> getAnalyzableFields(@Nullable List<RelatedFieldInfo> relatedFieldInfos) {
        return relatedFieldInfos == null ? null : relatedFieldInfos.stream().map(f ->
                new AnalysableField(f.getFieldName(), f.getModelId())).collect(Collectors.toList());
    }

    /**
     * Batch form of detectIntent: all questions go in one POST to the intents endpoint with one
     * subject and session, and relatedFieldInfosList, when given, carries a list of field lists.
     */
    @Override
    public List<AIIntentionBean> detectIntents(List<QuerySentence> questions, String chatSessionId, String subjectId,
                                               @Nullable List<List<RelatedFieldInfo>> relatedFieldInfosList, Locale language) {
        return aiExceptionHandler.handleConnectorException(() -> {
            String url = getUrl("intents", chatSessionId, AIFunction.CONVERSATION, language);
            IntentsRequestBean aiRequestBean = new IntentsRequestBean();
            // Unlike detectIntent, this request has no isolation flag, no previous-round state and
            // no disambiguation list.
            List<QuerySentence> transferQuestions = questions.stream().map(ConversationSubjectUtil::replaceSubjectIdIfNeed).collect(Collectors.toList());
            aiRequestBean.setQuery_list(transferQuestions);
            aiRequestBean.setSession_id(chatSessionId);
            aiRequestBean.setSubject_id(ConversationSubjectUtil.getStandardSubjectId(subjectId));
            aiRequestBean.setApi_key(API_KEY);
            aiRequestBean.setLlm_config(getLLMConfigBeanForRequest(language));
            aiRequestBean.setAnalyzable_fields_list(relatedFieldInfosList == null ? null : relatedFieldInfosList.stream().map(fs ->
                    fs.stream().map(f -> new AnalysableField(f.getFieldName(), f.getModelId())).collect(Collectors.toList())).collect(Collectors.toList()));
            String body = HttpRequestUtil.post(url, ConversationMapper.write(aiRequestBean));
            final IntentsResponse intentsResponse = ConversationMapper.read(body, IntentsResponse.class);
            if (!intentsResponse.isSuccessful()) {
                throw new AIServerResponseError("get intentsResponse failed：" + intentsResponse.getMessage());
            }
            // Results keep the order of the server's results list, each mapped through
            // buildStatusIntention, so a null entry becomes a null element of the returned list.
            return intentsResponse.getResults().stream().map(FineAIConnector::buildStatusIntention).collect(Collectors.toList());
        }, "connect detectIntents error");
    }

    /**
     * Uses the CONVERSATION function and the locale currently held by LanguageConfig.
     */
    @Override
    public IntentionStatus detectIntentStatus(QuerySentence querySentence) {
        return detectIntentStatus(querySentence, AIFunction.CONVERSATION, LanguageConfig.getInstance().getLocale());
    }

    /**
     * Asks only for a status classification of the sentence, with no session and no subject: the
     * URL is resolved without a session id and the body holds just the sentence. It reuses
     * IntentResponse, keeps only result.status, and raises AIServerResponseError when the call
     * fails or when the result or its status is missing.
     */
    @Override
    public IntentionStatus detectIntentStatus(QuerySentence querySentence, AIFunction aiFunction, Locale language) {
        return aiExceptionHandler.handleConnectorException(() -> {
            String url = getUrl("intent/recognition", aiFunction, language);
            QuerySentenceBean querySentenceBean = new QuerySentenceBean();
            querySentenceBean.setSentence(querySentence);
            String resp = HttpRequestUtil.post(url, ConversationMapper.write(querySentenceBean));
            IntentResponse intentResponse = ConversationMapper.read(resp, IntentResponse.class);
            if (!intentResponse.isSuccessful()) {
                throw new AIServerResponseError("get intent status failed：" + intentResponse.getMessage());
            }
            String status = intentResponse.getResult() == null ? null : intentResponse.getResult().getStatus();
            if (status == null) {
                throw new AIServerResponseError("get intent status failed: status is null");
            }
            // The status text is mapped by IntentionStatus.fromStatusString, which defines how
            // unknown strings are handled.
            return IntentionStatus.fromStatusString(status);
        }, "detect intent status error");
    }

    /**
     * Converts one raw intent result into an AIIntentionBean. A null response returns null, while
     * a present response with a null or empty status is rejected with AIServerResponseError. A
     * null intents list counts as empty, so a response with a status but no intents yields a bean
     * with an empty intentions list; each raw intent object is typed by
     * IntentionUtils.getIntention. Model id and query list are copied as they are, nulls included.
     */
    private static AIIntentionBean buildStatusIntention(AIIntentResponse response) {
        if (response == null) {
            return null;
        }
        if (Strings.isEmpty(response.getStatus())) {
            throw new AIServerResponseError("ai intent without status");
        }
        final IntentionStatus status = IntentionStatus.fromStatusString(response.getStatus());
        final List<Intention> intentions = ListUtils.emptyIfNull(response.getIntents()).stream().map(IntentionUtils::getIntention)
                .collect(Collectors.toList());
        return AIIntentionBean.builder().status(status).intentions(intentions).
                modelId(response.getModel_id()).queryList(response.getQuery_list()).build();
    }

    /**
     * Uploads under the CONVERSATION function; see the four-argument form.
     */
    @Override
    public void load(SubjectLoadBean subjectLoadBean, List<CustomWordsAliasesDTO> globalCustomWordsAliases, String chatSessionId) {
        load(subjectLoadBean, globalCustomWordsAliases, chatSessionId, AIFunction.CONVERSATION);
    }

    /**
     * Uploads one subject's schema, aliases, parameters and fuzzy-match flags for the given
     * session with an HTTP PUT. The lambda returns null only because the exception handler expects
     * a value. The global custom words are sent after the subject's own in its slang list.
     */
    @Override
    public void load(SubjectLoadBean subjectLoadBean, List<CustomWordsAliasesDTO> globalCustomWordsAliases, String chatSessionId, AIFunction aiFunction) {
        aiExceptionHandler.handleConnectorException(() -> {
            String url = getUrl("load", chatSessionId, aiFunction);
            AILoadRequestBean aiLoadRequestBean = new AILoadRequestBean();
            aiLoadRequestBean.setApi_key(API_KEY);
            // The subject id comes from the schema bean and is standardized inside
            // getAiSubjectSchema.
            AISubjectSchema aiSubjectSchema = getAiSubjectSchema(subjectLoadBean.getSubjectSchemaBean().getSubjectId(), subjectLoadBean.getSubjectSchemaBean(), subjectLoadBean.getTableAliasesDTOList(),
                    ListUtils.union(subjectLoadBean.getCustomWordsAliasesDTOList(), globalCustomWordsAliases), subjectLoadBean.getDimensionEnumAliasesDTOList(), subjectLoadBean.getParamDTOList(), subjectLoadBean.getFieldFuzzyMap());
            aiLoadRequestBean.setData(aiSubjectSchema);
            String requestBody = ConversationMapper.write(aiLoadRequestBean);
            FineLoggerFactory.getLogger().debug("load ai: " + requestBody);
            // Schema uploads use PUT. The full request body is logged only at debug level, and the
            // server's answer at info level once the successful flag is true.
            String body = HttpRequestUtil.put(url, requestBody);
            AICommonResponse aiCommonResponse = ConversationMapper.read(body, AICommonResponse.class);
            if (!aiCommonResponse.isSuccessful()) {
                throw new AIServerResponseError("get aiCommonResponse failed");
            }
            FineLoggerFactory.getLogger().info("ai config response {}", body);
            return null;
        }, "load schema to ai error");

    }

    /**
     * Uploads several subjects in one PUT to the preload endpoint, without a session id and always
     * under the CONVERSATION function. Each subject is built exactly as in load, so with three
     * subjects and two global custom words, every subject's slang list ends with those same two
     * words.
     */
    @Override
    public void preLoad(List<SubjectLoadBean> subjectLoadBeanList, List<CustomWordsAliasesDTO> globalCustomWordsAliases) {
        aiExceptionHandler.handleConnectorException(() -> {
            List<AISubjectSchema> aiSubjectSchemas = subjectLoadBeanList.stream().map(subjectLoadBean -> getAiSubjectSchema(subjectLoadBean.getSubjectSchemaBean().getSubjectId(), subjectLoadBean.getSubjectSchemaBean(),
                    subjectLoadBean.getTableAliasesDTOList(), ListUtils.union(subjectLoadBean.getCustomWordsAliasesDTOList(), globalCustomWordsAliases), subjectLoadBean.getDimensionEnumAliasesDTOList(), subjectLoadBean.getParamDTOList(), subjectLoadBean.getFieldFuzzyMap())).collect(Collectors.toList());
            AIPreLoadRequestBean aiPreLoadRequestBean = new AIPreLoadRequestBean();
            aiPreLoadRequestBean.setDatas(aiSubjectSchemas);
            aiPreLoadRequestBean.setApi_key(API_KEY);
            String requestBody = ConversationMapper.write(aiPreLoadRequestBean);

            // The URL is resolved after the body is serialized; no session id takes part in it.
            String url = getUrl("preload", AIFunction.CONVERSATION);
            FineLoggerFactory.getLogger().debug("load ai: " + requestBody);
            String body = HttpRequestUtil.put(url, requestBody);

            AICommonResponse aiCommonResponse = ConversationMapper.read(body, AICommonResponse.class);
            if (!aiCommonResponse.isSuccessful()) {
                throw new AIServerResponseError("get aiCommonResponse failed");
            }
            FineLoggerFactory.getLogger().info("ai config response {}", body);
            return null;
        }, "preload schema to ai error");
    }

    /**
     * Removes preloaded subjects with a DELETE request that carries a JSON body. The ids are sent
     * as given, without getStandardSubjectId.
     */
    @Override
    public void deletePreloadedSubjects(List<String> subjectIds) {
        aiExceptionHandler.handleConnectorException(() -> {
            AIDeletePreloadedRequestBean requestBean = new AIDeletePreloadedRequestBean();
            requestBean.setSubject_ids(subjectIds);
            String requestBody = ConversationMapper.write(requestBean);

            String url = getUrl("preload/delete", AIFunction.CONVERSATION);
            FineLoggerFactory.getLogger().debug("delete preload subjects: " + requestBody);
            // A false successful flag raises AIServerResponseError, which the handler receives
            // with the delete message.
            String body = HttpRequestUtil.delete(url, requestBody);
            AICommonResponse aiCommonResponse = ConversationMapper.read(body, AICommonResponse.class);
            if (!aiCommonResponse.isSuccessful()) {
                throw new AIServerResponseError("get aiCommonResponse failed");
            }
            FineLoggerFactory.getLogger().info("ai config response {}", body);
            return null;
        }, "connect deletePreloadedSubjects error");
    }

    /**
     * CONVERSATION default.
     */
    @Override
    public List<String> getExistSubjectIds() {
        return getExistSubjectIds(AIFunction.CONVERSATION);
    }

    /**
     * Fetches the ids of subjects the service reports as present, resolving the URL without a
     * session id.
     */
    @Override
    public List<String> getExistSubjectIds(AIFunction aiFunction) {
        return aiExceptionHandler.handleConnectorException(() -> {
            String url = getUrl("exist/subject", aiFunction);
            String body = HttpRequestUtil.get(url);
            AIExistSubjectIdsResponseBean existSubjectIdsResponseBean = ConversationMapper.read(body, AIExistSubjectIdsResponseBean.class);
            // No successful flag is checked here: whatever subject_ids the body holds, null
            // included, is returned.
            return existSubjectIdsResponseBean.getSubject_ids();
        }, "connect getExistSubjectIds error");
    }

    /**
     * Flattens a subject into the nested upload form of subject, models, tables and fields. Table
     * aliases are looked up by table id and field aliases by table id and then field id. Custom
     * words become slang entries, and each parameter keeps its key, alias list and the model,
     * table and field-name triples it binds to. The subjectId argument is what is sent as the
     * subject id.
     */
    private @NotNull AISubjectSchema getAiSubjectSchema(String subjectId, SubjectSchemaBean schemaBean, List<TableAliasesDTO> tableAliasesDTOList,
                                                        List<CustomWordsAliasesDTO> customerWordsAliases, List<DimensionEnumAliasesDTO> dimensionEnumAliasesDTOS,
                                                        List<ConversationParamDTO> paramDTOList, Map<String, Boolean> fieldFuzzyMatchMap) {
        AISubjectSchema aiSubjectSchema = new AISubjectSchema();
        // Standardized the same way as the subject ids in the intent, cut and session calls.
        aiSubjectSchema.setSubject_id(ConversationSubjectUtil.getStandardSubjectId(subjectId));
        aiSubjectSchema.setSubject_name(schemaBean.getSubjectName());
        List<SubjectModelSchemaBean> models = schemaBean.getModels();
        List<TableFieldDataBean> allTableFieldDataBeans = schemaBean.findAllFieldDataBeans();
        Map<String, List<String>> tableAliasesMap = getTableAliasMap(tableAliasesDTOList);
        // Built from the subject's full field list, so every table that owns at least one field
        // gets an entry, possibly an empty map.
        Map<String, Map<String, List<String>>> tableFieldAliasesMap = getTableFieldsAliases(allTableFieldDataBeans, tableAliasesDTOList);
        List<AIModelSchema> aiModelSchemas = new ArrayList<>();
        for (SubjectModelSchemaBean model : models) {
            AIModelSchema aiModelSchema = new AIModelSchema();
            aiModelSchema.setModel_id(model.getModelId());
            List<TableSchema> tableSchemas = new ArrayList<>();
            List<TableSchemaBean> tables = model.getTables();
            for (TableSchemaBean table : tables) {
                TableSchema tableSchema = new TableSchema();
                tableSchema.setTable_id(table.getTableId());
                tableSchema.setTable_name(table.getTableName());
                List<TableFieldDataBean> fields = table.getFields();
                // Each field is converted with its table's field-alias map, its field type as text
                // and the subject-wide enum-alias and fuzzy-match data; transferAIField narrows
                // those down to the field's own id.
                List<AIField> aiFields = fields.stream().map(f -> transferAIField(f.getFieldData(), f.getFieldSymbols(),
                        tableFieldAliasesMap.get(table.getTableId()), String.valueOf(f.getFieldType()), dimensionEnumAliasesDTOS, fieldFuzzyMatchMap)).collect(Collectors.toList());
                tableSchema.setAttributes(aiFields);
                List<String> aliases = tableAliasesMap.get(table.getTableId());
                // A table with no alias entry gets an empty list rather than null.
                tableSchema.setAliases(aliases == null ? new ArrayList<>() : aliases);
                tableSchemas.add(tableSchema);
            }
            aiModelSchema.setTable_schemas(tableSchemas);
            aiModelSchemas.add(aiModelSchema);
        }
        aiSubjectSchema.setModel_dict_list(aiModelSchemas);
        // Each custom word becomes one SlangBodyBean whose standard mention is the word's sentence
        // and whose slangs are its aliases.
        List<SlangBodyBean> slangBodyBeans = customerWordsAliases.stream().map(c -> new SlangBodyBean(c.getSentence(), c.getAliases())).collect(Collectors.toList());
        aiSubjectSchema.setSlang_list(slangBodyBeans);
        // Each parameter's fields are reduced to model id, table id and field name, in that
        // positional order.
        aiSubjectSchema.setParam_list(paramDTOList.stream().map(p -> {
            AIParamBean aiParamBean = new AIParamBean();
            aiParamBean.setKey(p.getKey());
            aiParamBean.setFields(p.getFields().stream().map(f -> new AISimpleField(f.getModelId(), f.getTableId(), f.getFieldName()))
                    .collect(Collectors.toList()));
            aiParamBean.setAlias(p.getAlias());
            return aiParamBean;
        }).collect(Collectors.toList()));
        return aiSubjectSchema;
    }

    /**
     * Builds table id to a map of field id to aliases. The loop runs per field, so a table with n
     * fields is rebuilt n times with the same content and the last build is kept. Only the first
     * TableAliasesDTO with a matching table id is used, and a table without one maps to an empty
     * inner map. Example: fields a and b of table T, with a DTO for T listing a with [x], give {T:
     * {a: [x]}}.
     */
    @NotNull
    private static Map<String, Map<String, List<String>>> getTableFieldsAliases(List<TableFieldDataBean> allTableFieldDataBeans, List<TableAliasesDTO> tableAliasDTO) {
        Map<String, Map<String, List<String>>> tableFieldAliasesMap = new HashMap<>();
        for (TableFieldDataBean tableFieldDataBean : allTableFieldDataBeans) {
            Map<String, List<String>> fieldAliasesMap = new HashMap<>();
            String tableId = tableFieldDataBean.getTableId();
            tableAliasDTO.stream().filter(t -> t.getTableId().equals(tableId))
                    .findFirst()
                    .ifPresent(tableAliasesDTO ->
                            tableAliasesDTO.getFieldAliases().forEach(fieldAliasesDTO -> {
                                List<String> aliases = fieldAliasesDTO.getAliases();
                                // When a DTO lists the same field id twice, the later aliases
                                // replace the earlier ones.
                                fieldAliasesMap.put(fieldAliasesDTO.getFieldId(), aliases);
                            }));
            tableFieldAliasesMap.put(tableId, fieldAliasesMap);
        }
        return tableFieldAliasesMap;
    }

    /**
     * Maps table id to its alias list with Collectors.toMap, which throws IllegalStateException
     * when two DTOs share a table id and NullPointerException when an alias list is null.
     */
    @NotNull
    private static Map<String, List<String>> getTableAliasMap(List<TableAliasesDTO> tableAliasDTO) {
        return tableAliasDTO.stream().collect(Collectors.toMap(TableAliasesDTO::getTableId, TableAliasesDTO::getAliases));
    }

    /**
     * 获取AI Alive, 同时验证modelVersion, 检查AI服务版本
     *
     * @return AI连接是否存活
     */
    @Override
    public boolean alive(String host, String port) {
        // Checks the service at the given host and port directly, without ConnectorAddressHelper.
        // The handler's result is cast to boolean, so the lambda's true or false is the answer.
        return (boolean) aiExceptionHandler.handleConnectorException(() -> {
            // Host and port are joined verbatim with a colon and the alive path, so any scheme
            // must already be part of host.
            String url = String.format("%s:%s/api/v1/alive", host, port);
            // The URL is checked against the IP white list before any request is made.
            IPWhiteListChecker.checkUrl(url);
            String body = HttpRequestUtil.get(url);
            // Quotes are removed first, so both a bare success and a JSON string "success" count
            // as alive; any other body returns false without a version check.
            if ("success".equals(body.replaceAll("\"", ""))) {
                String modelVersionUrl = String.format("%s:%s/api/v1/version/model", host, port);
                String modelVersion = getAIVersion(modelVersionUrl);
                // Only a live service has its version read from the version/model endpoint and
                // passed to AIVersionCheckUtil; an empty version raises AIVersionError inside
                // getAIVersion.
                AIVersionCheckUtil.checkAIVersion(modelVersion);
                return true;
            } else {
                return false;
            }
        }, "connect alive error");
    }

    /**
     * Address-based liveness probe with no white-list check, no version check and no exception
     * handler: any failure is logged and reported as false.
     */
    @Override
    public boolean alive(String address) {
        try {
            String url = String.format("%s/api/v1/alive", address);
            String body = HttpRequestUtil.get(url);
            return StringUtils.equals("success", body.replaceAll("\"", ""));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("connect alive error", e);
            return false;
        }
    }

    /**
     * CONVERSATION default, then no fixed range.
     */
    @Override
    public QuerySentence cut(QuerySentence sentenceDTO, List<DisambiguationBean> disambiguationBeanList,
                             String chatSessionId, String subjectId) {
       return cut(sentenceDTO, disambiguationBeanList, chatSessionId, subjectId, AIFunction.CONVERSATION);
    }

    @Override
    public QuerySentence cut(QuerySentence sentenceDTO, List<DisambiguationBean> disambiguationBeanList, String chatSessionId, String subjectId, AIFunction aiFunction) {
        return cut(sentenceDTO, disambiguationBeanList, chatSessionId, subjectId, aiFunction, false);
    }

    /**
     * Segments the sentence through the session's cut endpoint. This method is not wrapped by the
     * exception handler, so HTTP and parsing failures reach the caller directly. The response is
     * read with fastjson2 rather than ConversationMapper.
     */
    @Override
    @Trace
    public QuerySentence cut(QuerySentence sentenceDTO, List<DisambiguationBean> disambiguationBeanList, String chatSessionId, String subjectId, AIFunction aiFunction, boolean isFixedRange) {
        // The URL uses the session id but no language.
        String url = getUrl("cut", chatSessionId, aiFunction);

        CutRequestBean cutRequestBean = new CutRequestBean();
        cutRequestBean.setSentence(ConversationSubjectUtil.replaceSubjectIdIfNeed(sentenceDTO));
        cutRequestBean.setSubject_id(ConversationSubjectUtil.getStandardSubjectId(subjectId));
        // The disambiguation list is sent as given, not rewritten entry by entry as detectIntent
        // does.
        cutRequestBean.setDisambiguation_list(disambiguationBeanList);
        cutRequestBean.setSession_id(chatSessionId);
        cutRequestBean.setFixed_range(isFixedRange);

        String sentenceStr = ConversationMapper.write(cutRequestBean);
        String body = HttpRequestUtil.post(url, sentenceStr);

        JSONObject jsonObject = JSONObject.parseObject(body);
        Boolean successful = jsonObject.getBoolean("successful");
        // Boolean.TRUE.equals treats a missing field (null) the same as false, so both raise
        // AIServerError.
        if (!Boolean.TRUE.equals(successful)) {
            throw new AIServerError();
        }
        // fastjson2's getString yields the result value's JSON text, which ModelUtils.mapper then
        // parses again into a QuerySentence.
        return deserializeQuerySentence(jsonObject.getString("result"));
    }

    /**
     * Any failure of ModelUtils.mapper is logged and rethrown wrapped in a RuntimeException, so
     * parse errors reach callers of cut unchecked.
     */
    @Nullable
    private QuerySentence deserializeQuerySentence(String sentence) {
        try {
            return ModelUtils.mapper.readValue(sentence, QuerySentence.class);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("deserializeQuerySentence error: ", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * CONVERSATION default.
     */
    @Override
    public Intention getHistoryQueryIntent(Object intent, String subjectId, String modelId) {
       return getHistoryQueryIntent(intent, subjectId, modelId, AIFunction.CONVERSATION);
    }

    /**
     * Asks the retrieval/data endpoint for a history form of a single-date-range intent and
     * rebuilds the intent with the server's dates and time unit. A false successful flag or a
     * missing historicalIntent object raises AIServerHistoryError.
     */
    @Override
    public Intention getHistoryQueryIntent(Object intent, String subjectId, String modelId, AIFunction aiFunction) {
        return aiExceptionHandler.handleConnectorException(() -> {
            String url = getUrl("retrieval/data", aiFunction);

            HistoryCondition historyCondition = new HistoryCondition();
            historyCondition.setIntent(intent);
            historyCondition.setSubject_id(ConversationSubjectUtil.getStandardSubjectId(subjectId));
            historyCondition.setModel_id(modelId);

            // The URL uses no session id; the body carries the raw intent with the standardized
            // subject id and the model id.
            String body = HttpRequestUtil.post(url, ConversationMapper.write(historyCondition));
            HistoryConditionResponseBean predictionMessage = ConversationMapper.read(body, HistoryConditionResponseBean.class);
            if (!predictionMessage.isSuccessful()) {
                throw new AIServerHistoryError("get history query intent error");
            }
            // The local copy is parsed from the caller's intent, not from the intent held in the
            // response bean.
            Intention intention = IntentionUtils.getIntention(intent);

            List<DateRange> dateRangeList = intention.getDate_range_list();
            List<TimeUnit> timeUnitList = intention.getTime_unit_list();
            // The intent must hold exactly one date range and one time unit. The asserts check
            // this only when assertions are enabled; otherwise get(0) on an empty list throws.
            assert dateRangeList.size() == 1;
            assert timeUnitList.size() == 1;
            DateRange oldDateRange = dateRangeList.get(0);

            // The same body is parsed a second time as a plain JSON object, because
            // historicalIntent is not a field of HistoryConditionResponseBean.
            JSONObject jsonObject = JSONObject.parseObject(body);
            JSONObject historicalIntent = jsonObject.getJSONObject("historicalIntent");
            if (historicalIntent == null) {
                throw new AIServerHistoryError("get historicalIntent failed");
            }
            JSONObject newDateRangeJSON = historicalIntent.getJSONObject("date_range");

            String fromDate = newDateRangeJSON.getString("from_date");
            String toDate = newDateRangeJSON.getString("to_date");
            final String timeUnitString = historicalIntent.getString("time_unit");
            // time_unit must be an exact TimeUnitType constant name: valueOf throws
            // IllegalArgumentException for other text and NullPointerException when the key is
            // absent.
            final TimeUnitType timeUnitType = TimeUnitType.valueOf(timeUnitString);
            final TimeUnit timeUnit = timeUnitList.get(0);

            // The new range keeps the old range's display mention and dimension but takes
            // from_date and to_date from the server; the last two constructor arguments are null.
            DateRange dateRange = new DateRange(fromDate, toDate, oldDateRange.getDisplay_mention(), oldDateRange.getDimension(), null, null);
            // The time unit keeps its dimension and display mention, takes the server's unit type,
            // and gets Integer.MAX_VALUE as its third argument.
            final TimeUnit newTimeUnit = new TimeUnit(timeUnitType, timeUnit.getDimension(), Integer.MAX_VALUE, timeUnit.getDisplay_mention());
            // All other components are copied from the parsed intention, except that the third and
            // the second-to-last list arguments become empty lists and the boolean argument is
            // false.
            return new Intention(intention.getTable(), Collections.singletonList(dateRange), Collections.emptyList(),
                    Collections.singletonList(newTimeUnit), intention.getDimension_list(),
                    intention.getMetric_list(), intention.getDimension_filter_list(),
                    intention.getCalculation_filter_list(),
                    intention.getExpression_list(), intention.getCalculation_list(),
                    intention.getCalculation_condition_filter(),
                    intention.getDate_condition_filter(), intention.getDimension_enum_vs(),
                    intention.getLimit(), intention.getDate_filter_expression_list(), intention.getVis_hint(), intention.getUnused_term_list(), Collections.emptyList(),
                    false, intention.getTokens());
        }, "connect getHistoryQueryIntent error");
    }

    /**
     * CONVERSATION default.
     */
    @Override
    public void openSession(List<String> subjectIds, Map<String, Object> paramValueMap, String chatSessionId) {
        openSession(subjectIds, paramValueMap, chatSessionId, AIFunction.CONVERSATION);
    }

    /**
     * Creates a server session for the given subjects and parameter values under chatSessionId.
     */
    @Override
    public void openSession(List<String> subjectIds, Map<String, Object> paramValueMap, String chatSessionId, AIFunction aiFunction) {
        aiExceptionHandler.handleConnectorException(() -> {
            String url = getUrl("/create/session", chatSessionId, aiFunction);
            // A null or empty subject list raises OpenSessionWithoutSubjectIdError inside the
            // handler, after the URL is built but before any request is sent.
            if (CollectionUtils.isEmpty(subjectIds)) {
                throw new OpenSessionWithoutSubjectIdError();
            }
            AIQuerySessionBean aiQuerySessionBean = new AIQuerySessionBean();
            aiQuerySessionBean.setSubject_ids(subjectIds);
            aiQuerySessionBean.setParam_values(paramValueMap);
            aiQuerySessionBean.setChat_session_id(chatSessionId);
            return getAiChatSession(url, aiQuerySessionBean, aiFunction);
        }, "connect openSession error");
    }

    /**
     * Shared by the session-opening path: the model version is checked first, then the session
     * request is posted.
     */
    @NotNull
    private AIChatSession getAiChatSession(String url, AIQuerySessionBean aiQuerySessionBean, AIFunction aiFunction) {
        checkAIVersion(aiFunction);
        String body = HttpRequestUtil.post(url, ConversationMapper.write(aiQuerySessionBean));
        AISessionResponseBean aiSessionResponseBean = ConversationMapper.read(body, AISessionResponseBean.class);

        if (!aiSessionResponseBean.isSuccessful()) {
            throw new AIServerOpenSessionError();
        }
        // Only a successful response yields an AIChatSession, made from the session id the server
        // returns; otherwise AIServerOpenSessionError is raised.
        return new AIChatSession(aiSessionResponseBean.getSession_id());
    }

    /**
     * Replaces the subject list of an existing session, always under the CONVERSATION function.
     */
    @Override
    public void refreshSession(String sessionId, List<String> subjectIds) {
        aiExceptionHandler.handleConnectorException(() -> {
            String url = getUrl("/refresh/session", sessionId, AIFunction.CONVERSATION);
            AIRefreshSessionBean refreshSessionBean = new AIRefreshSessionBean();
            refreshSessionBean.setSubject_ids(subjectIds);
            refreshSessionBean.setSession_id(sessionId);
            // The model version is checked before the POST, as when opening a session.
            checkAIVersion(AIFunction.CONVERSATION);
            String body = HttpRequestUtil.post(url, ConversationMapper.write(refreshSessionBean));
            AICommonResponse closeSessionResponse = ConversationMapper.read(body, AICommonResponse.class);
            // On failure the server's message is logged and AIRefreshSessionFailedException is
            // raised.
            if (!closeSessionResponse.isSuccessful()) {
                FineLoggerFactory.getLogger().error("refresh session error: " + closeSessionResponse.getMessage());
                throw new AIRefreshSessionFailedException();
            }
            return null;
        }, "refresh session error");
    }

    @Override
    public void closeSession(String chatSessionId) {
        closeSession(chatSessionId, AIFunction.CONVERSATION);
    }

    /**
     * Ends a session with a DELETE request carrying the session id in its body.
     */
    @Override
    public void closeSession(String chatSessionId, AIFunction aiFunction) {
        aiExceptionHandler.handleConnectorException(() -> {
            String url = getUrl("/close/session", chatSessionId, aiFunction);
            AISessionBean aiSessionBean = new AISessionBean();
            aiSessionBean.setSession_id(chatSessionId);

            String body = HttpRequestUtil.delete(url, ConversationMapper.write(aiSessionBean));
            AICommonResponse closeSessionResponse = ConversationMapper.read(body, AICommonResponse.class);
            // A false successful flag is only logged, so the server's answer alone never makes
            // closing fail; HTTP or parse errors still go to the exception handler.
            if (!closeSessionResponse.isSuccessful()) {
                FineLoggerFactory.getLogger().error("close session error: " + closeSessionResponse.getMessage());
            }
            return null;
        }, "connect closeSession error");
    }

    /**
     * CONVERSATION default.
     */
    @Override
    public Intention modifyIntention(Intention intention, List<RejectFieldDTO> rejectFields, String chatSessionId) {
        return modifyIntention(intention, rejectFields, chatSessionId, AIFunction.CONVERSATION);
    }

    /**
     * Sends an intention plus the fields to reject and returns the adjusted intention.
     */
    @Override
    public Intention modifyIntention(Intention intention, List<RejectFieldDTO> rejectFields, String chatSessionId, AIFunction aiFunction) {
        return aiExceptionHandler.handleConnectorException(() -> {
            long start = System.currentTimeMillis();
            // Resolved without a session id, so only the function takes part in choosing the
            // address.
            String url = getUrl("/modify/intent", aiFunction);
            IntentionModifyBean intentionModifyBean = new IntentionModifyBean();
            intentionModifyBean.setIntent(intention);
            intentionModifyBean.setReject_fields(rejectFields);

            String body = HttpRequestUtil.post(url, ConversationMapper.write(intentionModifyBean));
            ModifyIntentResponse intentResponse = ConversationMapper.read(body, ModifyIntentResponse.class);
            if (!intentResponse.isSuccessful()) {
                throw new AIServerResponseError("get intentResponse failed: " + intentResponse.getMessage());
            }
            FineLoggerFactory.getLogger().info("modify intent cost: " + (System.currentTimeMillis() - start));
            // The elapsed milliseconds are logged only after a successful response; the raw intent
            // is typed by IntentionUtils.getIntention.
            return IntentionUtils.getIntention(intentResponse.getIntent());
        }, "modify intention error");
    }

    /**
     * Defaults to no disambiguation entries.
     */
    @Override
    public AIIntentionBean transferDSL2Intention(QuerySentence querySentence, String chatSessionId, AIFunction aiFunction,
                                                 @NotNull String subjectId, String modelId, String dsl, IntentionType intentionType,
                                                 @Nullable List<RelatedFieldInfo> relatedFieldInfos, Locale language) {
        return transferDSL2Intention(querySentence, chatSessionId, aiFunction, subjectId, modelId, dsl, intentionType, relatedFieldInfos, language, Collections.emptyList());
    }

    /**
     * Defaults the fixed-range flag to false.
     */
    @Override
    public AIIntentionBean transferDSL2Intention(QuerySentence querySentence, String chatSessionId, AIFunction aiFunction, @NotNull String subjectId, String modelId, String dsl, IntentionType intentionType,
                                                 @Nullable List<RelatedFieldInfo> relatedFieldInfos, Locale language, List<DisambiguationBean> disambiguationBeans) {
        return transferDSL2Intention(querySentence, chatSessionId, aiFunction, subjectId, modelId, dsl, intentionType, relatedFieldInfos, language, disambiguationBeans, false);
    }

    /**
     * Asks the session's service to turn a DSL string into an intention of the given type. A
     * failed response raises AIServerError with the server's message; a successful one goes
     * through buildStatusIntention, so a missing result gives null.
     */
    @Override
    public AIIntentionBean transferDSL2Intention(QuerySentence querySentence, String chatSessionId, AIFunction aiFunction, @NotNull String subjectId, String modelId, String dsl, IntentionType intentionType,
                                                 @Nullable List<RelatedFieldInfo> relatedFieldInfos, Locale language, List<DisambiguationBean> disambiguationBeans, boolean isFixedRange) {
        return aiExceptionHandler.handleConnectorException(() -> {
            final DSL2IntentRequestBean dsl2IntentRequestBean = new DSL2IntentRequestBean();
            dsl2IntentRequestBean.setSentence(querySentence);
            dsl2IntentRequestBean.setSessionId(chatSessionId);
            dsl2IntentRequestBean.setDsl(dsl);
            // The sentence and subject id are sent as given, without the replaceSubjectIdIfNeed
            // and getStandardSubjectId steps used by detectIntent.
            dsl2IntentRequestBean.setSubjectId(subjectId);
            dsl2IntentRequestBean.setModelId(modelId);
            dsl2IntentRequestBean.setDisambiguationList(disambiguationBeans);
            dsl2IntentRequestBean.setFixedRange(isFixedRange);
            dsl2IntentRequestBean.setApiKey(API_KEY);
            // intentionType must not be null, since its getValue text is what is sent.
            dsl2IntentRequestBean.setIntentType(intentionType.getValue());
            dsl2IntentRequestBean.setAnalyzableFields(getAnalyzableFields(relatedFieldInfos));
            // No LLM config is attached here, though the language still takes part in resolving
            // the base URL.
            String url = getUrl("/dsl2intent", chatSessionId, aiFunction, language);
            final String rankResultBody = HttpRequestUtil.post(url, ConversationMapper.write(dsl2IntentRequestBean));
            final IntentResponse dsl2IntentResponseBean = ConversationMapper.read(rankResultBody, IntentResponse.class);
            if (!dsl2IntentResponseBean.isSuccessful()) {
                throw new AIServerError("dsl2intent failed: " + dsl2IntentResponseBean.getMessage());
            }
            return buildStatusIntention(dsl2IntentResponseBean.getResult());
        }, "transferDSL2Intention error");
    }

    /**
     * Ranks candidate subjects for a question against the CONVERSATION address of the session. A
     * false successful flag raises AIServerError.
     */
    @Trace
    @Override
    public AIRankSubjectResult rankSubject(QuerySentence query, List<SubjectWordAmbiguity> userDisambiguationList,
                                           String chatSessionId, List<String> subjectIds,
                                           List<SubjectUserCountBean> subjectChatCountList, Locale language) {
        return aiExceptionHandler.handleConnectorException(() -> {
            String url = getUrl("/rank/subject", chatSessionId, AIFunction.CONVERSATION, language);
            RankSubjectRequestBean rankSubjectRequestBean = new RankSubjectRequestBean();
            // Only the question text is sent, not the whole QuerySentence.
            rankSubjectRequestBean.setQuery(query.getQuery());
            rankSubjectRequestBean.setSubject_disambiguation_list(userDisambiguationList);
            rankSubjectRequestBean.setSession_id(chatSessionId);
            // Each usage record becomes a SubjectCount of subject id and count.
            rankSubjectRequestBean.setSubject_count_list(subjectChatCountList.stream().map(s ->
                    new SubjectCount(s.getSubjectId(), s.getCount())).collect(Collectors.toList()));

            final String rankResultBody = HttpRequestUtil.post(url, ConversationMapper.write(rankSubjectRequestBean));
            final RankSubjectResponseBean rankSubjectResponseBean = ConversationMapper.read(rankResultBody, RankSubjectResponseBean.class);
            if (!rankSubjectResponseBean.isSuccessful()) {
                throw new AIServerError();
            }
            AIRankSubjectResult aiRankSubjectResult = new AIRankSubjectResult();
            // The ranked sentences and remaining ambiguities are copied from the response's
            // results into the returned AIRankSubjectResult.
            aiRankSubjectResult.setRankedSentences(rankSubjectResponseBean.getResults().getRank_results());
            aiRankSubjectResult.setAmbiguities(rankSubjectResponseBean.getResults().getSubject_ambiguity());
            return aiRankSubjectResult;
        }, "rank subject error");
    }


    /**
     * 获取AI服务版本信息
     *
     * @param url 获取AI版本的url
     * @return AI服务版本号
     */
    private String getAIVersion(String url) {
        // The body must be a JSON object with a version field; fastjson2's getString gives null
        // when the field is absent.
        String body = HttpRequestUtil.get(url);
        JSONObject jsonObject = JSONObject.parseObject(body);
        String modelVersion = jsonObject.getString("version");
        if (StringUtils.isEmpty(modelVersion)) {
            throw new AIVersionError("empty modelVersion");
        }
        return modelVersion;
    }

    /**
     * 验证AI版本是否兼容
     *
     * @param aiFunction the ai function
     */
    private void checkAIVersion(AIFunction aiFunction) {
        // Uses the function's base URL without a session id.
        String modelVersionUrl = getUrl("version/model", aiFunction);
        String modelVersion = getAIVersion(modelVersionUrl);
        AIVersionCheckUtil.checkAIVersion(modelVersion);
    }

    /**
     * The four getUrl overloads differ only in whether a session id and a language reach
     * ConnectorAddressHelper.getBaseUrl, with null meaning no session. Each joins base and suffix
     * with one slash, so suffix intent becomes the base plus /intent.
     */
    private String getUrl(String suffix, AIFunction aiFunction) {
        return String.format("%s/%s", connectorAddressHelper.getBaseUrl(null, aiFunction), suffix);
    }

    private String getUrl(String suffix, @Nullable String chatSessionId, AIFunction aiFunction) {
        return String.format("%s/%s", connectorAddressHelper.getBaseUrl(chatSessionId, aiFunction), suffix);
    }

    private String getUrl(String suffix, AIFunction aiFunction, Locale language) {
        return String.format("%s/%s", connectorAddressHelper.getBaseUrl(null, aiFunction, language), suffix);
    }

    private String getUrl(String suffix, @Nullable String chatSessionId, AIFunction aiFunction, Locale language) {
        return String.format("%s/%s", connectorAddressHelper.getBaseUrl(chatSessionId, aiFunction, language), suffix);
    }

    /**
     * Builds one AIField from a field's data and the subject-wide lookup data. aliasesMap must not
     * be null, because get is called on it directly.
     */
    private AIField transferAIField(TableFieldData fieldData, FieldSymbols fieldSymbols,
                                    Map<String, List<String>> aliasesMap, String fieldType,
                                    List<DimensionEnumAliasesDTO> dimensionEnumAliasesDTOS, Map<String, Boolean> fieldFuzzyMatchMap) {
        AIField aiField = new AIField();
        // Enum aliases are taken from the subject-wide list by exact field id, so aliases defined
        // for other fields never reach this one.
        List<EnumAliases> enumAliasesList = dimensionEnumAliasesDTOS.stream().filter(dimensionEnumAliasesDTO -> StringUtils.equals(
                dimensionEnumAliasesDTO.getFieldId(), fieldData.getField().getId())).map(dimensionEnumAliasesDTO -> {
            EnumAliases enumAliases = new EnumAliases();
            enumAliases.setEnum_mention(dimensionEnumAliasesDTO.getDimensionEnum());
            enumAliases.setAliases(dimensionEnumAliasesDTO.getEnumAliases());
            return enumAliases;
        }).collect(Collectors.toList());
        aiField.setName(fieldData.getField().getName());
        aiField.setData_type(getType(fieldData.getField().getType()));
        aiField.setField_type(fieldType);
        // alias holds the field's transfer name, apart from the aliases list set below.
        aiField.setAlias(fieldData.getField().getTransferName());
        // only string fields carry their enumerated values
        if (fieldData.getField().getType() == 16) {
            List<Object> data = fieldData.getData();
            if (data != null) {
                // Null values are dropped and the rest turned into text, so data [East, null, 3]
                // gives values [East, 3]. Other type codes, or null data, leave values null.
                aiField.setValues(data.stream().filter(Objects::nonNull).map(Objects::toString).collect(Collectors.toList()));
            }
        }
        aiField.setField_symbols(fieldSymbols);
        aiField.setEnum_aliases(enumAliasesList);
        // Fuzzy matching defaults to false when the map has no entry for the field id.
        aiField.setFuzz_match(fieldFuzzyMatchMap.getOrDefault(fieldData.getField().getId(), false));
        // A missing alias list becomes an empty list, so aliases is never null after this method.
        List<String> aliases = aliasesMap.get(fieldData.getField().getId());
        if (aliases != null) {
            aiField.setAliases(aliases);
        } else {
            aiField.setAliases(new ArrayList<>());
        }
        return aiField;
    }

    /**
     * Maps a field type code to the service's data type name: 16 gives String, 32 and 97 give
     * Number, 48 gives Date, and every other code falls back to String, so 64 also gives String.
     */
    private String getType(int type) {
        switch (type) {
            case 16:
                return "String";
            case 32:
            case 97:
                return "Number";
            case 48:
                return "Date";
            default:
                return "String";
        }
    }


    /**
     * Gives a JSON UTF-8 content type; detectIntent adds its request_uuid to the returned headers.
     */
    private HttpHeaders createHttpHeader() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        return headers;
    }

    /**
     * Returns null for other locales. A non-string deploymentName or endPoint param throws
     * ClassCastException.
     */
    private LLMConfigBean getLLMConfigBeanForRequest(Locale language) {
        // 目前只有美版有llmBean配置
        if (Locale.US.equals(language)) {
            final LLMConfigBean bean = new LLMConfigBean();
            bean.setApi_key(CopilotConfig.getInstance().getLLMApiKey());
            // service_name takes the configured model name, while model_name takes the
            // deploymentName param and base_url the endPoint param.
            bean.setService_name(CopilotConfig.getInstance().getLLMModelName());
            bean.setModel_name(CopilotConfig.getInstance().getLLMParams().get("deploymentName"));
            bean.setBase_url(CopilotConfig.getInstance().getLLMParams().get("endPoint"));
            return bean;
        }
        return null;
    }

    /**
     * Body of the single-question intent request; pre_status, analyzable_fields and llm_config
     * stay null when detectIntent has no data for them.
     */
    @Data
    private static class IntentRequestBean {
        private QuerySentence sentence;
        private String api_key;
        private String session_id;
        private boolean inherited_state;
        private String subject_id;
        private List<AnalysableField> analyzable_fields;
        private List<DisambiguationBean> disambiguation_body_list;
        private List<AIPreStatusBean> pre_status;
        private boolean sub_query;
        private LLMConfigBean llm_config;
    }

    /**
     * Body of the DSL-to-intent request, filled by transferDSL2Intention.
     */
    @Data
    private static class DSL2IntentRequestBean {
        private String dsl;
        private String apiKey;
        private String sessionId;
        private QuerySentence sentence;
        private String subjectId;
        private String modelId;
        private List<DisambiguationBean> disambiguationList;
        private boolean fixedRange;
        private String intentType;
        private List<AnalysableField> analyzableFields;
    }

    /**
     * One previous-round result in detectIntent's pre_status, built positionally from
     * AIPreResultBean.
     */
    @AllArgsConstructor
    @Data
    private static class AIPreStatusBean {
        private String table_id;
        private String table_field;
        private boolean group_by_flag;
        private List<Object> values;
    }

    /**
     * Body of the batch intent request sent by detectIntents.
     */
    @Data
    private static class IntentsRequestBean {
        private String session_id;
        private String api_key;
        private String subject_id;
        private List<QuerySentence> query_list;
        private List<List<AnalysableField>> analyzable_fields_list;
        private LLMConfigBean llm_config;
    }

    /**
     * One intent result. Raw intents are typed later by IntentionUtils, and any field may be
     * absent.
     */
    @Data
    private static class AIIntentResponse {
        @Nullable
        private List<Object> intents;
        @Nullable
        private String status;
        @Nullable
        private List<QuerySentence> query_list;
        @Nullable
        private String model_id;
    }

    @Data
    private static class DSL2IntentResponse {
        private boolean successful;

        @Nullable
        private Object intent;
    }

    /**
     * Response of the intent, intent/recognition and dsl2intent calls; result is null when the
     * server sends none.
     */
    @Data
    private static class IntentResponse {
        private boolean successful;
        private AIIntentResponse result;
        @Nullable
        private String message;
    }

    /**
     * Response of the batch intent call read by detectIntents.
     */
    @Data
    private static class IntentsResponse {
        private boolean successful;
        private List<AIIntentResponse> results;
        private String model_id;
        @Nullable
        private String message;
    }

    /**
     * Response of modify/intent; intent is typed by IntentionUtils.getIntention.
     */
    @Data
    private static class ModifyIntentResponse {
        private boolean successful;
        private Object intent;
        @Nullable
        private String message;
    }

    /**
     * Success flag and message shared by the load, preload, delete, refresh and close calls.
     */
    @Data
    private static class AICommonResponse {
        private boolean successful;
        @Nullable
        private String message;
    }

    /**
     * PUT body of load: the api key plus one subject schema.
     */
    @Data
    private static class AILoadRequestBean {
        private String api_key;
        private AISubjectSchema data;
    }

    /**
     * PUT body of preLoad: the api key plus every subject schema.
     */
    @Data
    private static class AIPreLoadRequestBean {
        private String api_key;
        private List<AISubjectSchema> datas;
    }

    /**
     * DELETE body listing the subject ids to drop from the preload.
     */
    @Data
    private static class AIDeletePreloadedRequestBean {
        private List<String> subject_ids;
    }

    /**
     * Response of the existing-subjects query.
     */
    @Data
    private static class AIExistSubjectIdsResponseBean {
        private List<String> subject_ids;
    }

    /**
     * Top of the uploaded subject form, filled by getAiSubjectSchema.
     */
    @Data
    private static class AISubjectSchema {
        private String subject_id;
        private String subject_name;
        private List<AIModelSchema> model_dict_list;
        private List<SlangBodyBean> slang_list;
        private List<AIParamBean> param_list;
    }

    /**
     * One custom word: its standard sentence and the alternative wordings for it.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    private static class SlangBodyBean {
        private QuerySentence standard_mention;
        private List<String> slangs;
    }

    @NoArgsConstructor
    @Data
    private static class AIModelSchema {
        private String model_id;
        private List<TableSchema> table_schemas;
        /**
         * Final with an initializer, so every AIModelSchema carries the value public, and Lombok
         * makes a getter but no setter for it.
         */
        @Getter
        private final String customer_field = "public";
    }

    /**
     * Table part of the upload; both lists start empty rather than null.
     */
    @NoArgsConstructor
    @Data
    private static class TableSchema {
        private String table_name;
        private String table_id;
        private List<String> aliases = new ArrayList<>();
        private List<AIField> attributes = new ArrayList<>();
    }

    /**
     * Field part of the upload; values is filled only for type code 16.
     */
    @NoArgsConstructor
    @Data
    private static class AIField {
        private String name;
        private String data_type;
        private String alias;
        private String field_type;
        private FieldSymbols field_symbols;
        private boolean fuzz_match;
        @Nullable
        private List<String> values;
        @Nullable
        private List<String> aliases;
        private List<EnumAliases> enum_aliases;
    }

    /**
     * Aliases for one enumerated value of a dimension field.
     */
    @Data
    private static class EnumAliases {
        private String enum_mention;
        private List<String> aliases;
    }

    /**
     * Body of retrieval/data: the raw intent plus the standardized subject id and the model id.
     */
    @NoArgsConstructor
    @Data
    private static class HistoryCondition {
        private Object intent;
        private String subject_id;
        private String model_id;
    }

    /**
     * Typed view of the retrieval response; its historicalIntent part is read separately as JSON.
     */
    @Data
    private static class HistoryConditionResponseBean {
        private Object intent;
        private boolean successful;
    }

    /**
     * Body of create/session; param_values holds the caller's parameter values as given.
     */
    @NoArgsConstructor
    @Data
    private static class AIQuerySessionBean {
        private List<String> subject_ids;
        Map<String, Object> param_values;
        private String chat_session_id;
    }

    /**
     * Body of refresh/session: the session id and its new subject list.
     */
    @NoArgsConstructor
    @Data
    private static class AIRefreshSessionBean {
        private String session_id;
        private List<String> subject_ids;
    }

    /**
     * Body of close/session, holding only the session id.
     */
    @NoArgsConstructor
    @Data
    private static class AISessionBean {
        private String session_id;
    }

    /**
     * Response of create/session; session_id becomes the AIChatSession id.
     */
    @Data
    private static class AISessionResponseBean {
        private boolean successful;
        private String session_id;
        @Nullable
        private String message;
    }

    /**
     * Body of the cut request; fixed_range carries the caller's isFixedRange flag.
     */
    @Data
    private static class CutRequestBean {
        private QuerySentence sentence;
        private List<DisambiguationBean> disambiguation_list;
        private String session_id;
        private String subject_id;
        private boolean fixed_range;
    }

    /**
     * Body of modify/intent: the intention and the fields to reject.
     */
    @NoArgsConstructor
    @Data
    private static class IntentionModifyBean {
        private Intention intent;
        private List<RejectFieldDTO> reject_fields;
    }

    /**
     * One subject parameter in the upload: key, bound fields and alias list.
     */
    @NoArgsConstructor
    @Data
    private static class AIParamBean {
        private String key;
        private List<AISimpleField> fields;
        private List<String> alias;
    }

    /**
     * One field bound to a parameter, built positionally as model id, table id and field name.
     */
    @AllArgsConstructor
    @Data
    private static class AISimpleField {
        private String modelId;
        private String tableId;
        private String fieldName;
    }

    /**
     * Body of the subject ranking request; both lists start empty, and rankSubject replaces them
     * with the caller's data.
     */
    @NoArgsConstructor
    @Data
    private static class RankSubjectRequestBean {
        private String session_id;
        private String query;
        private List<SubjectCount> subject_count_list = new ArrayList<>();
        private List<SubjectWordAmbiguity> subject_disambiguation_list = new ArrayList<>();
    }

    /**
     * Response of rank/subject; results holds the ranked sentences and ambiguities.
     */
    @NoArgsConstructor
    @Data
    private static class RankSubjectResponseBean {
        private boolean successful;
        private RankSubjectResults results;
    }

    /**
     * Ranking payload whose rank_results and subject_ambiguity are copied into
     * AIRankSubjectResult.
     */
    @NoArgsConstructor
    @Data
    private static class RankSubjectResults {
        private String session_id;
        private List<QuerySentence> rank_results;
        private List<SubjectWordAmbiguity> subject_ambiguity;
    }

    /**
     * Chat count of one subject, built by rankSubject with the two-argument constructor.
     */
    @Data
    private static class SubjectCount {

        private String subjectId;
        private long count;

        public SubjectCount(String subjectId, long count) {
            this.subjectId = subjectId;
            this.count = count;
        }

        public SubjectCount() {
        }

    }

    /**
     * Body of intent/recognition, holding only the sentence.
     */
    @Data
    private static class QuerySentenceBean {
        private QuerySentence sentence;
    }

    /**
     * Field reference sent with intent requests, built positionally as field name and then the
     * model id in the table_id slot.
     */
    @AllArgsConstructor
    @Data
    private static class AnalysableField {
        private String field_name;
        private String table_id;
    }

    /**
     * LLM settings sent only for the US locale, filled from CopilotConfig.
     */
    @NoArgsConstructor
    @Data
    private static class LLMConfigBean {
        private String api_key;
        private String model_name;
        private String service_name;
        private String base_url;
    }

    /**
     * Created during class initialization, which runs the instance field initializers and so calls
     * ConversationContext.getBean; the context must be able to supply both beans by then.
     */
    private static final FineAIConnector INSTANCE = new FineAIConnector();

    /**
     * Always returns the same instance created at class initialization.
     */
    public static FineAIConnector getInstance() {
        return INSTANCE;
    }
}
