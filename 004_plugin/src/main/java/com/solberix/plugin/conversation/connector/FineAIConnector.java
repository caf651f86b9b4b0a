/*
 * Client for a remote AI service that turns chat queries into intentions and receives BI subject
 * schemas, reached over HTTP through one shared RestTemplate. Each public operation builds a
 * private request bean and serializes it with ConversationMapper. It sends the bean to a path
 * under the configured host and port, reads the JSON reply into a private response bean and maps
 * the result back to the plugin's own types. Most calls first fetch the service's model version
 * and check it with AIVersionCheckUtil before the real request; detectIntent, cut,
 * getExistSubjectIds and alive take other paths. Every remote operation except cut runs inside
 * AIExceptionHandler.handleConnectorException, with a message naming the failed step.
 */
package com.solberix.plugin.conversation.connector;

import com.alibaba.fastjson2.JSONObject;
import com.solberix.plugin.conversation.bean.common.ComparedSentences;
import com.solberix.plugin.conversation.bean.copilot.AnalysisBreakBean;
import com.solberix.plugin.conversation.bean.copilot.AnomalySerialDataBean;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.bean.session.AIChatSession;
import com.solberix.plugin.conversation.bean.session.AIIntentionBean;
import com.solberix.plugin.conversation.bean.session.AISessionStatusBean;
import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.bean.session.domain.question.DomainQuestionBean;
import com.solberix.plugin.conversation.bean.subject.FieldSymbols;
import com.solberix.plugin.conversation.bean.subject.SubjectLoadBean;
import com.solberix.plugin.conversation.bean.subject.SubjectModelSchemaBean;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldData;
import com.solberix.plugin.conversation.bean.subject.TableFieldDataBean;
import com.solberix.plugin.conversation.bean.subject.TableSchemaBean;
import com.solberix.plugin.conversation.connector.config.ConnectorConfig;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.ConversationParamDTO;
import com.solberix.plugin.conversation.dto.CustomWordsAliasesDTO;
import com.solberix.plugin.conversation.dto.DimensionEnumAliasesDTO;
import com.solberix.plugin.conversation.dto.FieldDataDTO;
import com.solberix.plugin.conversation.dto.PredictionData;
import com.solberix.plugin.conversation.dto.RejectFieldDTO;
import com.solberix.plugin.conversation.dto.TableAliasesDTO;
import com.solberix.plugin.conversation.exception.AIServerError;
import com.solberix.plugin.conversation.exception.AIServerHistoryError;
import com.solberix.plugin.conversation.exception.AIServerHostPortError;
import com.solberix.plugin.conversation.exception.AIServerOpenSessionError;
import com.solberix.plugin.conversation.exception.AIServerResponseError;
import com.solberix.plugin.conversation.exception.AIVersionError;
import com.solberix.plugin.conversation.exception.handler.AIExceptionHandler;
import com.solberix.plugin.conversation.model.ModelUtils;
import com.solberix.plugin.conversation.model.bi.basic.TimeType;
import com.solberix.plugin.conversation.model.intent.DateRange;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.model.intent.IntentionUtils;
import com.solberix.plugin.conversation.model.intent.base.TimeUnitType;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.util.AIVersionCheckUtil;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.utils.RandomUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.third.apache.logging.log4j.util.Strings;
import com.fr.third.springframework.http.HttpEntity;
import com.fr.third.springframework.http.HttpHeaders;
import com.fr.third.springframework.http.HttpMethod;
import com.fr.third.springframework.http.MediaType;
import com.fr.third.springframework.http.ResponseEntity;
import com.fr.third.springframework.http.client.SimpleClientHttpRequestFactory;
import com.fr.third.springframework.web.client.RestTemplate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * AIConnector backed by the HTTP service. One instance is built eagerly in the static INSTANCE
 * field and returned by getInstance. Host and port are read from ConnectorConfig on every call
 * through getBaseUrl, so later config changes apply to later requests without rebuilding the
 * connector.
 */
@AutoBind
public class FineAIConnector implements AIConnector {

    /**
     * Connect timeout in milliseconds: 60 seconds becomes 60000, narrowed to int because the
     * factory setter takes an int.
     */
    private static final int TIMEOUT = (int) TimeUnit.SECONDS.toMillis(60);
    /**
     * Read timeout of 600 seconds, that is 600000 ms, so once connected a request may wait up to
     * ten minutes for the reply.
     */
    private static final int READ_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(600);
    /**
     * Sent as api_key in the intent, intents, load and preload request bodies only; no header
     * carries it.
     */
    public static final String API_KEY = "YOUR_API_KEY";
    /**
     * Held once, but its host and port are read again on each getBaseUrl call.
     */
    private final ConnectorConfig connectorConfig;
    private final AIExceptionHandler aiExceptionHandler;
    /**
     * Single client shared by every request; createRestTemplate returns this instance rather than
     * building a new one.
     */
    private final RestTemplate restTemplate;


    /**
     * Runs during static initialization of INSTANCE, so ConversationContext must already be able
     * to supply an AIExceptionHandler when this class is first loaded.
     */
    public FineAIConnector() {
        connectorConfig = ConnectorConfig.getInstance();
        this.aiExceptionHandler = ConversationContext.getBean(AIExceptionHandler.class);

        // The factory carries both timeouts, so every exchange through restTemplate inherits them.
        SimpleClientHttpRequestFactory simpleClientHttpRequestFactory = new SimpleClientHttpRequestFactory();
        simpleClientHttpRequestFactory.setConnectTimeout(TIMEOUT);
        simpleClientHttpRequestFactory.setReadTimeout(READ_TIMEOUT);
        this.restTemplate = new RestTemplate(simpleClientHttpRequestFactory);
    }

    /**
     * Sends one sentence to the intent endpoint and returns the status and intention the service
     * chose, or null when the reply has no result. Unlike most calls it skips the model version
     * check and goes straight to httpRequest.
     */
    @Override
    @Nullable
    public AIIntentionBean detectIntent(QuerySentence sentenceDTO, String chatSessionId, boolean isolatedConversation, List<DisambiguationBean> disambiguationBeanList) {
        return aiExceptionHandler.handleConnectorException(() -> {
            HttpHeaders headers = createHttpHeader();
            // A fresh UUID goes into the request_uuid header and into both timing log lines, so
            // the log entries of one request can be matched to each other.
            String requestUUID = RandomUtils.getUUID();
            headers.set("request_uuid", requestUUID);

            String url = getUrl("intent");
            long start = System.currentTimeMillis();
            FineLoggerFactory.getLogger().info("request_uuid:{}, start detect intent, timestamp: {}", requestUUID, start);
            IntentRequestBean aiRequestBean = new IntentRequestBean();
            aiRequestBean.setSentence(ConversationSubjectUtil.replaceSubjectIdIfNeed(sentenceDTO));
            aiRequestBean.setSession_id(chatSessionId);
            aiRequestBean.setApi_key(API_KEY);
            // true unless the conversation is isolated, so an isolated question is sent with
            // inherited_state false.
            aiRequestBean.setInherited_state(!isolatedConversation);
            // Each disambiguation bean gets the same subject id rewriting as the sentence; the
            // list is streamed, so it must not be null.
            aiRequestBean.setDisambiguation_body_list(disambiguationBeanList.stream().map(ConversationSubjectUtil::replaceSubjectIdIfNeed).collect(Collectors.toList()));
            String body = httpRequest(url, HttpMethod.POST, new HttpEntity<>(ConversationMapper.write(aiRequestBean), headers));

            // httpCost is a timestamp, not a duration: it marks the end of the HTTP call so the
            // later log line can time the parsing separately.
            long httpCost = System.currentTimeMillis();
            long responseCost = httpCost - start;
            FineLoggerFactory.getLogger().info("request_uuid:{}, intent cost {} ms", requestUUID, responseCost);

            IntentResponse intentResponse = ConversationMapper.read(body, IntentResponse.class);
            // A reply marked unsuccessful becomes AIServerResponseError carrying the service's
            // message, which the surrounding handler then receives.
            if (!intentResponse.isSuccessful()) {
                throw new AIServerResponseError("get intentResponse failed：" + intentResponse.getMessage());
            }
            FineLoggerFactory.getLogger().info("read intent cost {} ms", System.currentTimeMillis() - httpCost);
            return buildStatusIntention(intentResponse.getResult());
        }, "connect detectIntent error");
    }

    /**
     * Batch form of detectIntent: all questions go in one request and each result is mapped with
     * buildStatusIntention, in the order the service returns them. This path does perform the
     * version check, does not read the successful flag and sends no request_uuid.
     */
    @Override
    public List<AIIntentionBean> detectIntents(List<QuerySentence> questions, String chatSessionId) {
        return aiExceptionHandler.handleConnectorException(() -> {
            HttpHeaders headers = createHttpHeader();
            String url = getUrl("intents");
            IntentsRequestBean aiRequestBean = new IntentsRequestBean();
            List<QuerySentence> transferQuestions = questions.stream()
                    .map(ConversationSubjectUtil::replaceSubjectIdIfNeed)
                    .collect(Collectors.toList());
            aiRequestBean.setQuery_list(transferQuestions);
            aiRequestBean.setSession_id(chatSessionId);
            aiRequestBean.setApi_key(API_KEY);
            String body = httpRequestWithVersionCheck(url, HttpMethod.POST, new HttpEntity<>(ConversationMapper.write(aiRequestBean), headers));
            IntentsResponse intentsResponse = ConversationMapper.read(body, IntentsResponse.class);
            // A null entry in results maps to a null element in the returned list rather than
            // being dropped.
            return intentsResponse.getResults().stream()
                    .map(FineAIConnector::buildStatusIntention)
                    .collect(Collectors.toList());
        }, "connect detectIntents error");
    }

    /**
     * Converts the service's status string to IntentionStatus. Example: "intent_pass" gives
     * INTENT_PASS. Any other non-empty status, such as "other", leaves status null but still
     * builds a bean with the parsed intention and model id. A null response yields null, and an
     * empty or missing status throws AIServerResponseError.
     */
    private static AIIntentionBean buildStatusIntention(AIIntentResponse response) {
        if (response == null) {
            return null;
        }
        if (Strings.isEmpty(response.getStatus())) {
            throw new AIServerResponseError("ai intent without status");
        }
        IntentionStatus status = null;
        switch (response.getStatus()) {
            case "intent_rejection":
                status = IntentionStatus.INTENT_REJECTION;
                break;
            case "intent_pass":
                status = IntentionStatus.INTENT_PASS;
                break;
            case "intent_attributionAnalysis":
                status = IntentionStatus.INTENTION_ATTRIBUTION_ANALYSIS;
                break;
            default:
                break;

        }
        // The raw intent object is parsed by IntentionUtils regardless of the status, so a
        // rejection still carries whatever intent the service sent.
        Intention intention = IntentionUtils.getIntention(response.getIntent());

        return AIIntentionBean.builder().status(status).intention(intention).modelId(response.getModel_id()).build();
    }

    /**
     * Pushes one subject's full schema with a PUT to load, after the version check. An
     * unsuccessful reply throws AIServerResponseError; on success the reply body is logged and
     * nothing is returned.
     */
    @Override
    public void load(SubjectLoadBean subjectLoadBean) {
        aiExceptionHandler.handleConnectorException(() -> {
            HttpHeaders headers = createHttpHeader();
            String url = getUrl("load");
            AILoadRequestBean aiLoadRequestBean = new AILoadRequestBean();
            aiLoadRequestBean.setApi_key(API_KEY);
            AISubjectSchema aiSubjectSchema = getAiSubjectSchema(subjectLoadBean.getSubjectSchemaBean().getSubjectId(),
                    subjectLoadBean.getSubjectSchemaBean(),
                    subjectLoadBean.getTableAliasesDTOList(),
                    subjectLoadBean.getCustomWordsAliasesDTOList(),
                    subjectLoadBean.getDimensionEnumAliasesDTOList(),
                    subjectLoadBean.getParamDTOList(),
                    subjectLoadBean.getFieldFuzzyMap());
            aiLoadRequestBean.setData(aiSubjectSchema);
            String requestBody = ConversationMapper.write(aiLoadRequestBean);
            // log only the schema so the api key stays out of the log
            FineLoggerFactory.getLogger().debug("load ai: " + ConversationMapper.write(aiSubjectSchema));
            String body = httpRequestWithVersionCheck(url, HttpMethod.PUT, new HttpEntity<>(requestBody, headers));
            AICommonResponse aiCommonResponse = ConversationMapper.read(body, AICommonResponse.class);
            if (!aiCommonResponse.isSuccessful()) {
                throw new AIServerResponseError("get aiCommonResponse failed");
            }
            FineLoggerFactory.getLogger().info("ai config response {}", body);
            // handleConnectorException takes a value-returning callback, so this void operation
            // returns null.
            return null;
        }, "load schema to ai error");
    }

    /**
     * Same schema building as load, but for many subjects in a single PUT to preload with the list
     * under datas. An empty input list still sends a request carrying an empty list.
     */
    @Override
    public void preLoad(List<SubjectLoadBean> subjectLoadBeanList) {
        aiExceptionHandler.handleConnectorException(() -> {
            List<AISubjectSchema> aiSubjectSchemas = subjectLoadBeanList.stream()
                    .map(subjectLoadBean -> getAiSubjectSchema(subjectLoadBean.getSubjectSchemaBean().getSubjectId(),
                            subjectLoadBean.getSubjectSchemaBean(),
                            subjectLoadBean.getTableAliasesDTOList(),
                            subjectLoadBean.getCustomWordsAliasesDTOList(),
                            subjectLoadBean.getDimensionEnumAliasesDTOList(),
                            subjectLoadBean.getParamDTOList(),
                            subjectLoadBean.getFieldFuzzyMap()))
                    .collect(Collectors.toList());
            AIPreLoadRequestBean aiPreLoadRequestBean = new AIPreLoadRequestBean();
            aiPreLoadRequestBean.setDatas(aiSubjectSchemas);
            aiPreLoadRequestBean.setApi_key(API_KEY);
            String requestBody = ConversationMapper.write(aiPreLoadRequestBean);

            HttpHeaders headers = createHttpHeader();
            String url = getUrl("preload");
            // log only the schemas so the api key stays out of the log
            FineLoggerFactory.getLogger().debug("load ai: " + ConversationMapper.write(aiSubjectSchemas));
            String body = httpRequestWithVersionCheck(url, HttpMethod.PUT, new HttpEntity<>(requestBody, headers));
            AICommonResponse aiCommonResponse = ConversationMapper.read(body, AICommonResponse.class);
            if (!aiCommonResponse.isSuccessful()) {
                throw new AIServerResponseError("get aiCommonResponse failed");
            }
            FineLoggerFactory.getLogger().info("ai config response {}", body);
            return null;
        }, "preload schema to ai error");
    }

    /**
     * Removes preloaded subjects by id with a DELETE whose JSON body lists the ids; no api_key is
     * sent on this call.
     */
    @Override
    public void deletePreloadedSubjects(List<String> subjectIds) {
        aiExceptionHandler.handleConnectorException(() -> {
            AIDeletePreloadedRequestBean requestBean = new AIDeletePreloadedRequestBean();
            requestBean.setSubject_ids(subjectIds);
            String requestBody = ConversationMapper.write(requestBean);

            HttpHeaders headers = createHttpHeader();
            String url = getUrl("preload/delete");
            FineLoggerFactory.getLogger().debug("delete preload subjects: " + requestBody);
            // exchange carries the JSON body on this DELETE; RestTemplate's delete helper has no
            // body parameter.
            String body = httpRequestWithVersionCheck(url, HttpMethod.DELETE, new HttpEntity<>(requestBody, headers));
            AICommonResponse aiCommonResponse = ConversationMapper.read(body, AICommonResponse.class);
            if (!aiCommonResponse.isSuccessful()) {
                throw new AIServerResponseError("get aiCommonResponse failed");
            }
            FineLoggerFactory.getLogger().info("ai config response {}", body);
            return null;
        }, "connect deletePreloadedSubjects error");
    }

    /**
     * Lists the subject ids the service currently holds. This GET skips the version check and
     * reads no successful flag, so it returns whatever subject_ids holds, possibly null.
     */
    @Override
    public List<String> getExistSubjectIds() {
        return aiExceptionHandler.handleConnectorException(() -> {
            HttpHeaders headers = createHttpHeader();
            String url = getUrl("exist/subject");
            String body = httpRequest(url, HttpMethod.GET, new HttpEntity<>(headers));
            AIExistSubjectIdsResponseBean existSubjectIdsResponseBean = ConversationMapper.read(body, AIExistSubjectIdsResponseBean.class);
            return existSubjectIdsResponseBean.getSubject_ids();
        }, "connect getExistSubjectIds error");

    }

    /**
     * Builds the nested payload subject, then models, then tables, then fields, from the schema
     * bean. It attaches table aliases, field aliases, enum aliases, custom words as slangs, and
     * parameters. Alias lookups are keyed by table id and then by field id; missing entries become
     * empty lists rather than nulls.
     */
    @NotNull
    private AISubjectSchema getAiSubjectSchema(String subjectId, SubjectSchemaBean schemaBean,
                                               List<TableAliasesDTO> tableAliasesDTOList,
                                               List<CustomWordsAliasesDTO> customerWordsAliases,
                                               List<DimensionEnumAliasesDTO> dimensionEnumAliasesDTOS,
                                               List<ConversationParamDTO> paramDTOList,
                                               Map<String, Boolean> fieldFuzzyMatchMap) {
        AISubjectSchema aiSubjectSchema = new AISubjectSchema();
        aiSubjectSchema.setSubject_id(subjectId);
        aiSubjectSchema.setSubject_name(schemaBean.getSubjectName());
        List<SubjectModelSchemaBean> models = schemaBean.getModels();

        // Both alias maps are computed once here and reused for every table and field in the loops
        // below.
        List<TableFieldDataBean> allTableFieldDataBeans = schemaBean.findAllFieldDataBeans();
        Map<String, List<String>> tableAliasesMap = getTableAliasMap(tableAliasesDTOList);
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
                List<AIField> aiFields = fields
                        .stream()
                        .map(f -> transferAIField(f.getFieldData(), f.getFieldSymbols(), tableFieldAliasesMap.get(table.getTableId()), String.valueOf(f.getFieldType()),dimensionEnumAliasesDTOS,fieldFuzzyMatchMap))
                        .collect(Collectors.toList());
                tableSchema.setAttributes(aiFields);
                List<String> aliases = tableAliasesMap.get(table.getTableId());
                // Tables without a TableAliasesDTO get an empty list, so the payload carries no
                // null table aliases.
                tableSchema.setAliases(aliases == null ? new ArrayList<>() : aliases);
                tableSchemas.add(tableSchema);
            }
            aiModelSchema.setTable_schemas(tableSchemas);
            aiModelSchemas.add(aiModelSchema);
        }
        aiSubjectSchema.setModel_dict_list(aiModelSchemas);

        // Each custom word pairs its standard sentence with its aliases as one SlangBodyBean.
        List<SlangBodyBean> slangBodyBeans = customerWordsAliases.stream()
                .map(c -> new SlangBodyBean(c.getSentence(), c.getAliases()))
                .collect(Collectors.toList());
        aiSubjectSchema.setSlang_list(slangBodyBeans);

        // Each parameter keeps its key and alias and reduces its fields to model id, table id and
        // field name.
        aiSubjectSchema.setParam_list(paramDTOList.stream().map(p -> {
            AIParamBean aiParamBean = new AIParamBean();
            aiParamBean.setKey(p.getKey());
            aiParamBean.setFields(p.getFields().stream().map(f -> new AISimpleField(f.getModelId(), f.getTableId(), f.getFieldName())).collect(Collectors.toList()));
            aiParamBean.setAlias(p.getAlias());
            return aiParamBean;
        }).collect(Collectors.toList()));
        return aiSubjectSchema;
    }

    /**
     * Builds a map from table id to field id to aliases. For every field bean, the table's inner
     * map is rebuilt from the first TableAliasesDTO with that table id and put again. A table with
     * several fields is therefore overwritten with equal content, and a table with no DTO maps to
     * an empty inner map. If a DTO lists the same field id twice, the later aliases win.
     */
    @NotNull
    private static Map<String, Map<String, List<String>>> getTableFieldsAliases(List<TableFieldDataBean> allTableFieldDataBeans, List<TableAliasesDTO> tableAliasDTO) {
        Map<String, Map<String, List<String>>> tableFieldAliasesMap = new HashMap<>();
        for (TableFieldDataBean tableFieldDataBean : allTableFieldDataBeans) {
            Map<String, List<String>> fieldAliasesMap = new HashMap<>();
            String tableId = tableFieldDataBean.getTableId();

            tableAliasDTO.stream().filter(t -> t.getTableId().equals(tableId))
                    .findFirst()
                    .ifPresent(tableAliasesDTO -> {
                        tableAliasesDTO.getFieldAliases().forEach(fieldAliasesDTO -> {
                            List<String> aliases = fieldAliasesDTO.getAliases();
                            fieldAliasesMap.put(fieldAliasesDTO.getFieldId(), aliases);
                        });
                    });

            tableFieldAliasesMap.put(tableId, fieldAliasesMap);
        }
        return tableFieldAliasesMap;
    }

    /**
     * Maps table id to its aliases. Collectors.toMap throws IllegalStateException when two DTOs
     * share a table id and NullPointerException when an aliases list is null, so each table may
     * appear at most once, with a non-null list.
     */
    @NotNull
    private static Map<String, List<String>> getTableAliasMap(List<TableAliasesDTO> tableAliasDTO) {
        return tableAliasDTO.stream()
                .collect(Collectors.toMap(TableAliasesDTO::getTableId, TableAliasesDTO::getAliases));
    }

    /**
     * Probes the given host and port, not the configured ones. The alive endpoint must answer
     * success, with or without surrounding quotes. Only then is the model version at the same
     * address fetched and checked, before the method returns true.
     */
    @Override
    public boolean alive(String host, String port) {
        return aiExceptionHandler.handleConnectorException(() -> {
            HttpHeaders headers = createHttpHeader();
            // Host and port are joined as given; example: host h and port p give h:p/api/v1/alive.
            String url = String.format("%s:%s/api/v1/alive", host, port);
            RestTemplate restTemplate = createRestTemplate();
            ResponseEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.GET, new HttpEntity<>(headers), String.class);
            String body = responseEntity.getBody();
            // Quotes are stripped, so both a bare success and the JSON string "success" in quotes
            // count; any other body returns false.
            if ("success".equals(body.replaceAll("\"", ""))) {
                String modelVersionUrl = String.format("%s:%s/api/v1/version/model", host, port);
                String modelVersion = getAIVersion(modelVersionUrl);
                AIVersionCheckUtil.checkAIVersion(modelVersion);
                return true;
            }
            return false;
        }, "connect alive error");
    }

    /**
     * Sends the query together with candidate domain questions and their child questions. It
     * returns the domain questions the service picked, each with its mapping questions, in the
     * reply's order. An unsuccessful reply throws AIServerResponseError.
     */
    @Override
    public List<DomainQuestionBean> retrieveQuestions(QuerySentence query, List<DomainQuestionBean> domainQuestions, String chatSessionId) {
        return aiExceptionHandler.handleConnectorException(() -> {
            HttpHeaders headers = createHttpHeader();
            String url = getUrl("retrieve/questions");
            RetrieveQuestionsBean retrieveQuestionsBean = new RetrieveQuestionsBean();
            retrieveQuestionsBean.setQuery(ConversationSubjectUtil.replaceSubjectIdIfNeed(query));
            // Each candidate becomes a domain_question and mapping_questions pair, the same shape
            // the reply uses.
            List<RetrieveDomainQuestionBean> retrieveDomainQuestionBeans = domainQuestions.stream()
                    .map(d -> new RetrieveDomainQuestionBean(d.getDomainQuestion(), d.getChildrenQuestion()))
                    .collect(Collectors.toList());
            retrieveQuestionsBean.setDomain_questions(retrieveDomainQuestionBeans);
            retrieveQuestionsBean.setSession_id(chatSessionId);
            String body = httpRequestWithVersionCheck(url, HttpMethod.POST, new HttpEntity<>(ConversationMapper.write(retrieveQuestionsBean), headers));
            RetrieveQuestionResponse retrieveQuestionResponse = ConversationMapper.read(body, RetrieveQuestionResponse.class);
            if (!retrieveQuestionResponse.isSuccessful()) {
                throw new AIServerResponseError("ai retrieve question error");
            }
            return retrieveQuestionResponse.getRetrieveQuestions().stream()
                    .map(r -> new DomainQuestionBean(r.getDomain_question(), r.getMapping_questions()))
                    .collect(Collectors.toList());
        }, "connect retrieveQuestions error");
    }

    /**
     * Posts the raw query string with the subject id and an optional model id, and returns the
     * reply parsed directly into AnalysisBreakBean. No success flag is checked, and no subject id
     * rewriting applies because the query is plain text.
     */
    @Override
    public AnalysisBreakBean analysisBreak(String query, String subjectId, @Nullable String modelId) {
        return aiExceptionHandler.handleConnectorException(() -> {
            HttpHeaders headers = createHttpHeader();
            String url = getUrl("analysis/break");
            AnalysisBreakRequestBean analysisBreakRequestBean = new AnalysisBreakRequestBean();
            analysisBreakRequestBean.setQuery(query);
            analysisBreakRequestBean.setSubject_id(subjectId);
            analysisBreakRequestBean.setModel_id(modelId);
            String body = httpRequestWithVersionCheck(url, HttpMethod.POST, new HttpEntity<>(ConversationMapper.write(analysisBreakRequestBean), headers));
            return ConversationMapper.read(body, AnalysisBreakBean.class);
        }, "connect analysisBreak error");
    }

    /**
     * Sends the history series under train_data and returns the forecast field of the reply;
     * successful is not checked. The time units in the given DTOs are rewritten in place by
     * getAIFieldDataBean before sending.
     */
    @Override
    public PredictionData predict(List<FieldDataDTO> historyPretrainingData) {
        return aiExceptionHandler.handleConnectorException(() -> {
            HttpHeaders headers = createHttpHeader();
            String url = getUrl("predict");
            FieldDataBean pretrainBean = getAIFieldDataBean(historyPretrainingData);

            String body = httpRequestWithVersionCheck(url, HttpMethod.POST, new HttpEntity<>(ConversationMapper.write(pretrainBean), headers));
            PredictionMessage predictionMessage = ConversationMapper.read(body, PredictionMessage.class);
            return predictionMessage.getForecast();
        }, "connect predict error");
    }

    /**
     * Mutates each DTO's timeUnit instead of copying, so callers see the converted values
     * afterwards. Example: "YEAR_MONTH" becomes TimeUnitType.MONTH.toString() and "YEAR_WEEK"
     * becomes WEEK's text. A name that is not a TimeType constant makes valueOf throw
     * IllegalArgumentException, and a TimeType with no case here keeps its original text.
     */
    @NotNull
    private static FieldDataBean getAIFieldDataBean(List<FieldDataDTO> fieldDataDTOS) {
        // map BI time types onto the time units the AI service understands
        for (FieldDataDTO fieldDataDTO : fieldDataDTOS) {
            String timeUnit = fieldDataDTO.getTimeUnit();
            // Null or empty time units are skipped and sent unchanged.
            if (Strings.isEmpty(timeUnit)) {
                continue;
            }
            TimeType timeType = TimeType.valueOf(timeUnit);
            switch (timeType) {
                case YEAR:
                    fieldDataDTO.setTimeUnit(TimeUnitType.YEAR.toString());
                    break;
                case MONTH:
                case YEAR_MONTH:
                    fieldDataDTO.setTimeUnit(TimeUnitType.MONTH.toString());
                    break;
                case DAY:
                case YEAR_MONTH_DAY:
                    fieldDataDTO.setTimeUnit(TimeUnitType.DAY.toString());
                    break;
                case QUARTER:
                case YEAR_QUARTER:
                    fieldDataDTO.setTimeUnit(TimeUnitType.QUARTER.toString());
                    break;
                case WEEK:
                case YEAR_WEEK:
                    fieldDataDTO.setTimeUnit(TimeUnitType.WEEK.toString());
                    break;
            }
        }
        FieldDataBean fieldDataBean = new FieldDataBean();
        fieldDataBean.setTrain_data(fieldDataDTOS);
        return fieldDataBean;
    }

    /**
     * Asks the cut endpoint to segment the sentence and returns the QuerySentence found under
     * result. Unlike the other operations it is not wrapped in the exception handler and skips the
     * version check, so HTTP and parsing failures reach the caller directly.
     */
    @Override
    public QuerySentence cut(QuerySentence sentenceDTO, List<DisambiguationBean> disambiguationBeanList, String chatSessionId) {
        HttpHeaders headers = createHttpHeader();
        String url = getUrl("cut");

        CutRequestBean cutRequestBean = new CutRequestBean();
        cutRequestBean.setSentence(ConversationSubjectUtil.replaceSubjectIdIfNeed(sentenceDTO));
        // The disambiguation list goes out as given, without the per-bean subject id rewriting
        // that detectIntent applies.
        cutRequestBean.setDisambiguation_list(disambiguationBeanList);
        cutRequestBean.setSession_id(chatSessionId);
        String sentenceStr = ConversationMapper.write(cutRequestBean);

        String body = httpRequest(url, HttpMethod.POST, new HttpEntity<>(sentenceStr, headers));
        // The reply is read with fastjson rather than ConversationMapper; result is taken as text
        // and parsed a second time into QuerySentence.
        JSONObject jsonObject = JSONObject.parseObject(body);
        Boolean successful = jsonObject.getBoolean("successful");
        // A false successful flag throws AIServerError, which carries no message from the reply.
        if (!successful) {
            throw new AIServerError();
        }
        return deserializeQuerySentence(jsonObject.getString("result"));
    }

    /**
     * Parses with ModelUtils.mapper; any failure is logged and rethrown wrapped in a
     * RuntimeException.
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
     * Sends the current intent with subject and model ids to retrieval/data, then rebuilds the
     * intention around the date range and time unit the service returns under historicalIntent.
     * The parsed intention is expected to carry exactly one date range and one time unit, and the
     * display mention and dimension of each are kept. Every other constructor argument is copied
     * from the parsed intention, except the two empty lists and the final flag set to false.
     */
    @Override
    public Intention getHistoryQueryIntent(Object intent, String subjectId, String modelId) {
        return aiExceptionHandler.handleConnectorException(() -> {
            HttpHeaders headers = createHttpHeader();
            String url = getUrl("retrieval/data");
            HistoryCondition historyCondition = new HistoryCondition();
            historyCondition.setIntent(intent);
            historyCondition.setSubject_id(subjectId);
            historyCondition.setModel_id(modelId);
            String body = httpRequestWithVersionCheck(url, HttpMethod.POST, new HttpEntity<>(ConversationMapper.write(historyCondition), headers));
            HistoryConditionResponseBean predictionMessage = ConversationMapper.read(body, HistoryConditionResponseBean.class);
            if (!predictionMessage.isSuccessful()) {
                throw new AIServerHistoryError("get history query intent error");
            }
            Intention intention = IntentionUtils.getIntention(intent);
            List<DateRange> dateRangeList = intention.getDate_range_list();
            List<com.solberix.plugin.conversation.model.intent.TimeUnit> timeUnitList = intention.getTime_unit_list();
            // These checks run only when the JVM has assertions enabled; without them, an empty
            // list fails at get(0) with IndexOutOfBoundsException and extra entries are ignored.
            assert dateRangeList.size() == 1;
            assert timeUnitList.size() == 1;
            DateRange oldDateRange = dateRangeList.get(0);

            // The body is read a second time as raw JSON, because historicalIntent is not a field
            // of HistoryConditionResponseBean.
            JSONObject jsonObject = JSONObject.parseObject(body);
            JSONObject historicalIntent = jsonObject.getJSONObject("historicalIntent");
            if (historicalIntent == null) {
                throw new AIServerHistoryError("get historicalIntent failed");
            }
            // Example: date_range with from_date F and to_date T, plus time_unit "MONTH", gives a
            // DateRange from F to T and a TimeUnit of MONTH. The time_unit text must equal a
            // TimeUnitType constant name, or valueOf throws.
            JSONObject newDateRangeJSON = historicalIntent.getJSONObject("date_range");
            String fromDate = newDateRangeJSON.getString("from_date");
            String toDate = newDateRangeJSON.getString("to_date");

            String timeUnitString = historicalIntent.getString("time_unit");
            TimeUnitType timeUnitType = TimeUnitType.valueOf(timeUnitString);
            com.solberix.plugin.conversation.model.intent.TimeUnit timeUnit = timeUnitList.get(0);

            DateRange dateRange = new DateRange(fromDate, toDate, oldDateRange.getDisplay_mention(), oldDateRange.getDimension());
            // Dimension and display mention come from the old time unit; only the unit type is
            // taken from the reply.
            com.solberix.plugin.conversation.model.intent.TimeUnit newTimeUnit = new com.solberix.plugin.conversation.model.intent.TimeUnit(timeUnitType, timeUnit.getDimension(), Integer.MAX_VALUE, timeUnit.getDisplay_mention());
            return new Intention(intention.getTable(),
                    Collections.singletonList(dateRange),
                    Collections.emptyList(),
                    Collections.singletonList(newTimeUnit),
                    intention.getDimension_list(),
                    intention.getMetric_list(),
                    intention.getDimension_filter_list(),
                    intention.getCalculation_filter_list(),
                    intention.getExpression_list(),
                    intention.getCalculation_list(),
                    intention.getCalculation_condition_filter(),
                    intention.getDate_condition_filter(),
                    intention.getDimension_enum_vs(),
                    intention.getLimit(),
                    intention.getVis_hint(),
                    intention.getUnused_term_list(),
                    Collections.emptyList(),
                    false);
        }, "connect getHistoryQueryIntent error");
    }

    /**
     * Sends the series to anomaly/detect after the same in-place time unit conversion as predict,
     * then turns each field's result into an AnomalySerialDataBean, keeping the reply's order. An
     * unsuccessful reply throws AIServerResponseError.
     */
    @Override
    public List<AnomalySerialDataBean> checkOutliers(List<FieldDataDTO> fieldDataDTOS) {
        return aiExceptionHandler.handleConnectorException(() -> {
            HttpHeaders headers = createHttpHeader();
            String url = getUrl("anomaly/detect");
            FieldDataBean aiFieldDataBean = getAIFieldDataBean(fieldDataDTOS);
            String body = httpRequestWithVersionCheck(url, HttpMethod.POST, new HttpEntity<>(ConversationMapper.write(aiFieldDataBean), headers));
            AIAnomalyResultResponseBean anomalyResultResponseBean = ConversationMapper.read(body, AIAnomalyResultResponseBean.class);
            if (!anomalyResultResponseBean.isSuccessful()) {
                throw new AIServerResponseError("check outliers fail");
            }
            List<AIAnomalyResultBean> anomalyResults = anomalyResultResponseBean.getAnomaly_results();

            List<AnomalySerialDataBean> anomalyResultBeanList = new ArrayList<>();
            for (AIAnomalyResultBean anomalyResult : anomalyResults) {
                // Each inner list of integers describes one interval; getAbnormalIntervalBean
                // receives it with true for rising and false for falling.
                AIAbnormalIntervalBean abnormalInterval = anomalyResult.getAbnormal_interval();
                List<List<Integer>> risingList = abnormalInterval.getRising();
                List<AnomalySerialDataBean.IntervalBean> risingIntervals = risingList
                        .stream()
                        .map(list -> AnomalySerialDataBean.getAbnormalIntervalBean(list, true))
                        .collect(Collectors.toList());
                List<List<Integer>> fallingList = abnormalInterval.getFalling();
                List<AnomalySerialDataBean.IntervalBean> fallingIntervals = fallingList
                        .stream()
                        .map(list -> AnomalySerialDataBean.getAbnormalIntervalBean(list, false))
                        .collect(Collectors.toList());

                AIAbnormalIntervalBean steeplyChangingInterval = anomalyResult.getSteeply_changing_interval();
                List<AnomalySerialDataBean.IntervalBean> steeplyRisingList = steeplyChangingInterval
                        .getRising()
                        .stream()
                        .map(list -> AnomalySerialDataBean.getAbnormalIntervalBean(list, true))
                        .collect(Collectors.toList());
                List<AnomalySerialDataBean.IntervalBean> steeplyFallingList = steeplyChangingInterval
                        .getFalling()
                        .stream()
                        .map(list -> AnomalySerialDataBean.getAbnormalIntervalBean(list, false))
                        .collect(Collectors.toList());

                AnomalySerialDataBean anomalyResultBean = new AnomalySerialDataBean();
                anomalyResultBean.setFieldName(anomalyResult.getFieldName());
                anomalyResultBean.setOutliers(anomalyResult.getOutliers());
                // The merged list holds all rising intervals before all falling ones; the
                // direction of each survives in the flag passed above.
                anomalyResultBean.setAbnormalIntervals(Stream.concat(risingIntervals.stream(),
                                fallingIntervals.stream())
                        .collect(Collectors.toList()));
                // Steeply changing intervals are merged the same way and kept separate from the
                // plain abnormal ones.
                anomalyResultBean.setSteeplyChangingIntervals(Stream.concat(steeplyRisingList.stream(),
                                steeplyFallingList.stream())
                        .collect(Collectors.toList()));
                anomalyResultBeanList.add(anomalyResultBean);
            }
            return anomalyResultBeanList;
        }, "connect checkOutliers error");
    }

    /**
     * Opens a session over several subjects with an initial query and parameter values, and
     * returns a session holding the session id and subject id from the reply.
     */
    @Override
    public AIChatSession openSession(String query, List<String> subjectIds, Map<String, Object> paramValueMap) {
        return aiExceptionHandler.handleConnectorException(() -> {
            HttpHeaders headers = createHttpHeader();
            String url = getUrl("/create/session");

            AIQuerySessionBean aiQuerySessionBean = new AIQuerySessionBean();
            aiQuerySessionBean.setSubject_ids(subjectIds);
            aiQuerySessionBean.setQuery(query);
            aiQuerySessionBean.setParam_values(paramValueMap);
            return getAiChatSession(headers, url, aiQuerySessionBean);
        }, "connect openSession error");

    }

    /**
     * Shared by both openSession overloads: posts the request after the version check and throws
     * AIServerOpenSessionError when successful is false.
     */
    @NotNull
    private AIChatSession getAiChatSession(HttpHeaders headers, String url, AIQuerySessionBean aiQuerySessionBean) {
        String body = httpRequestWithVersionCheck(url, HttpMethod.POST, new HttpEntity<>(ConversationMapper.write(aiQuerySessionBean), headers));
        AISessionResponseBean aiSessionResponseBean = ConversationMapper.read(body, AISessionResponseBean.class);
        if (!aiSessionResponseBean.isSuccessful()) {
            throw new AIServerOpenSessionError();
        }
        AISessionResponseResult results = aiSessionResponseBean.getResults();
        return new AIChatSession(results.getSession_id(), results.getSubject_id());
    }

    /**
     * Single-subject overload: sends an empty query string and a one-element subject list, then
     * reuses getAiChatSession.
     */
    @Override
    public AIChatSession openSession(String subjectId, Map<String, Object> paramValueMap) {
        return aiExceptionHandler.handleConnectorException(() -> {
            HttpHeaders headers = createHttpHeader();
            String url = getUrl("/create/session");
            AIQuerySessionBean aiQuerySessionBean = new AIQuerySessionBean();
            aiQuerySessionBean.setSubject_ids(Collections.singletonList(subjectId));
            aiQuerySessionBean.setQuery("");
            aiQuerySessionBean.setParam_values(paramValueMap);
            return getAiChatSession(headers, url, aiQuerySessionBean);
        }, "connect openSession error");
    }

    /**
     * Closes the session with a DELETE carrying its id. An unsuccessful reply is only logged, so
     * the caller sees no failure from the service's flag, while HTTP and version errors still
     * reach the handler.
     */
    @Override
    public void closeSession(String sessionId) {
        aiExceptionHandler.handleConnectorException(() -> {
            HttpHeaders headers = createHttpHeader();
            String url = getUrl("/close/session");
            AISessionBean aiSessionBean = new AISessionBean();
            aiSessionBean.setSession_id(sessionId);
            String body = httpRequestWithVersionCheck(url, HttpMethod.DELETE, new HttpEntity<>(ConversationMapper.write(aiSessionBean), headers));
            AICommonResponse closeSessionResponse = ConversationMapper.read(body, AICommonResponse.class);
            if (!closeSessionResponse.isSuccessful()) {
                FineLoggerFactory.getLogger().error("close session error: " + closeSessionResponse.getMessage());
            }
            return null;
        }, "connect closeSession error");
    }

    /**
     * Sends the intention with the rejected fields to modify/intent and returns the revised
     * intention parsed by IntentionUtils. The cost log covers the version check, the request and
     * reading the reply, up to the final intention parse.
     */
    @Override
    public Intention modifyIntention(Intention intention, List<RejectFieldDTO> rejectFields) {
        return aiExceptionHandler.handleConnectorException(() -> {
            long start = System.currentTimeMillis();
            HttpHeaders headers = createHttpHeader();
            String url = getUrl("/modify/intent");
            IntentionModifyBean intentionModifyBean = new IntentionModifyBean();
            intentionModifyBean.setIntent(intention);
            intentionModifyBean.setReject_fields(rejectFields);
            String body = httpRequestWithVersionCheck(url, HttpMethod.POST, new HttpEntity<>(ConversationMapper.write(intentionModifyBean), headers));
            ModifyIntentResponse intentResponse = ConversationMapper.read(body, ModifyIntentResponse.class);
            if (!intentResponse.isSuccessful()) {
                throw new AIServerResponseError("get intentResponse failed: " + intentResponse.getMessage());
            }
            FineLoggerFactory.getLogger().info("modify intent cost: " + (System.currentTimeMillis() - start));
            return IntentionUtils.getIntention(intentResponse.getIntent());
        }, "modify intention error");
    }

    /**
     * Fetches the status of one dialog turn, with session id and index placed in the path.
     * Example: session s and index 2 give session/dialog/status/s/2. Only dialog_status is read;
     * the successful flag is ignored.
     */
    @Override
    public AISessionStatusBean getSessionStatus(String sessionId, int index) {
        return aiExceptionHandler.handleConnectorException(() -> {
            HttpHeaders headers = createHttpHeader();
            String url = getUrl("session/dialog/status/" + sessionId + "/" + index);
            String body = httpRequestWithVersionCheck(url, HttpMethod.GET, new HttpEntity<>(headers));
            AISessionStatusResponse statusResponse = ConversationMapper.read(body, AISessionStatusResponse.class);
            return statusResponse.getDialog_status();
        }, "Get session status error");
    }

    /**
     * Asks the service which candidate group matches the sentence and returns the candidate whose
     * id equals the first id in match_question. Example: match_question ["b","a"] returns the
     * candidate with id b. An unsuccessful reply, an empty match list, or an id that matches no
     * candidate gives Optional.empty.
     */
    @Override
    public Optional<ComparedSentences> getSimilarSentence(QuerySentence comparingSentence, List<ComparedSentences> comparedSentences) {
        return aiExceptionHandler.handleConnectorException(() -> {
            HttpHeaders headers = createHttpHeader();
            String url = getUrl("/sentences/compare");
            SimilarRequestBean similarRequestBean = new SimilarRequestBean();
            List<ComparingSentencesBean> comparingSentencesBeanList = comparedSentences
                    .stream()
                    .map(cs -> {
                        ComparingSentencesBean querySentence = new ComparingSentencesBean();
                        querySentence.setSentences(cs.getComparingSentences());
                        querySentence.setId(cs.getId());
                        return querySentence;
                    })
                    .collect(Collectors.toList());
            similarRequestBean.setSentence(ConversationSubjectUtil.replaceSubjectIdIfNeed(comparingSentence));
            similarRequestBean.setCompare_sentences(comparingSentencesBeanList);
            String body = httpRequestWithVersionCheck(url, HttpMethod.POST, new HttpEntity<>(ConversationMapper.write(similarRequestBean), headers));
            // The raw reply is logged at info level on each comparison.
            FineLoggerFactory.getLogger().info("get similar sentence body: " + body);
            SimilarResponseBean similarResponseBean = ConversationMapper.read(body, SimilarResponseBean.class);
            if (!similarResponseBean.isSuccessful()) {
                return Optional.empty();
            }
            List<String> matchQuestions = similarResponseBean.getMatch_question();
            if (matchQuestions.isEmpty()) {
                return Optional.empty();
            }
            String id = matchQuestions.get(0);
            return comparedSentences.stream()
                    .filter(cs -> StringUtils.equals(cs.getId(), id))
                    .findFirst();
        }, "modify intention error");
    }

    /**
     * Fetches the service's version JSON and returns its version field; a missing or empty value
     * throws AIVersionError. It does no wrapping of its own and relies on the handler around its
     * caller.
     */
    private String getAIVersion(String url) {
        HttpHeaders headers = createHttpHeader();
        RestTemplate restTemplate = createRestTemplate();
        ResponseEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.GET, new HttpEntity<>(headers), String.class);
        String body = responseEntity.getBody();
        JSONObject jsonObject = JSONObject.parseObject(body);
        String modelVersion = jsonObject.getString("version");
        if (StringUtils.isEmpty(modelVersion)) {
            throw new AIVersionError("empty modelVersion");
        }
        return modelVersion;
    }

    /**
     * Plain exchange returning the body as text; non-2xx statuses raise RestTemplate's default
     * errors.
     */
    private String httpRequest(String url, HttpMethod httpMethod, HttpEntity<?> entity) {
        RestTemplate restTemplate = createRestTemplate();
        ResponseEntity<String> responseEntity = restTemplate.exchange(url, httpMethod, entity, String.class);
        return responseEntity.getBody();
    }

    /**
     * Costs two round trips per call: a GET of version/model checked by AIVersionCheckUtil, then
     * the real request, which is sent only after the check returns.
     */
    private String httpRequestWithVersionCheck(String url, HttpMethod httpMethod, HttpEntity<?> entity) {
        String modelVersionUrl = getUrl("version/model");
        String modelVersion = getAIVersion(modelVersionUrl);
        AIVersionCheckUtil.checkAIVersion(modelVersion);

        RestTemplate restTemplate = createRestTemplate();
        ResponseEntity<String> responseEntity = restTemplate.exchange(url, httpMethod, entity, String.class);
        return responseEntity.getBody();
    }

    /**
     * Example: getUrl("intent") with host h and port p gives h:p/api/v1/intent.
     */
    private String getUrl(String address) {
        return String.format("%s/%s", getBaseUrl(), address);
    }

    /**
     * Builds one AIField. Enum aliases are the DTOs whose field id equals this field's id, the
     * data type comes from getType, and aliases come from the table's field alias map, or an empty
     * list when the field has none. fuzz_match defaults to true for a field id missing from
     * fieldFuzzyMatchMap.
     */
    private AIField transferAIField(TableFieldData fieldData, FieldSymbols fieldSymbols, Map<String, List<String>> aliasesMap, String fieldType, List<DimensionEnumAliasesDTO> dimensionEnumAliasesDTOS, Map<String, Boolean> fieldFuzzyMatchMap) {
        AIField aiField = new AIField();
        List<EnumAliases> enumAliasesList = dimensionEnumAliasesDTOS.stream()
                .filter(dimensionEnumAliasesDTO -> StringUtils.equals(dimensionEnumAliasesDTO.getFieldId(), fieldData.getField().getId()))
                .map(dimensionEnumAliasesDTO -> {
                    EnumAliases enumAliases = new EnumAliases();
                    enumAliases.setEnum_mention(dimensionEnumAliasesDTO.getDimensionEnum());
                    enumAliases.setAliases(dimensionEnumAliasesDTO.getEnumAliases());
                    return enumAliases;
                }).collect(Collectors.toList());
        aiField.setName(fieldData.getField().getName());
        aiField.setData_type(getType(fieldData.getField().getType()));
        aiField.setField_type(fieldType);
        aiField.setAlias(fieldData.getField().getTransferName());
        // string fields carry their values
        if (fieldData.getField().getType() == 16) {
            List<Object> data = fieldData.getData();
            if (data != null) {
                aiField.setValues(data
                        .stream()
                        .filter(Objects::nonNull)
                        .map(Objects::toString)
                        .collect(Collectors.toList()));
            }
        }
        aiField.setField_symbols(fieldSymbols);
        aiField.setEnum_aliases(enumAliasesList);
        aiField.setFuzz_match(fieldFuzzyMatchMap.getOrDefault(fieldData.getField().getId(), true));
        List<String> aliases = aliasesMap.get(fieldData.getField().getId());
        if (aliases != null) {
            aiField.setAliases(aliases);
        } else {
            aiField.setAliases(new ArrayList<>());
        }
        return aiField;
    }

    /**
     * Maps the numeric field type to the service's type name: 16 gives String, 32 and 97 give
     * Number, 48 gives Date, and any other code falls back to String.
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
     * Returns the shared client built in the constructor, so both timeouts apply to every call
     * made through it.
     */
    private RestTemplate createRestTemplate() {
        return restTemplate;
    }

    /**
     * Builds a new header set for each request with the JSON UTF-8 content type, so detectIntent
     * can add its request_uuid without touching other requests.
     */
    private HttpHeaders createHttpHeader() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        return headers;
    }

    /**
     * Host and port are trimmed and joined with the fixed api/v1 prefix, so host h and port 8080
     * give h:8080/api/v1. A null or empty host or port throws AIServerHostPortError before any
     * request is made.
     */
    private String getBaseUrl() {
        if (Strings.isEmpty(connectorConfig.getHost()) || Strings.isEmpty(connectorConfig.getPort())) {
            throw new AIServerHostPortError();
        }
        return String.format("%s:%s/api/v1", connectorConfig.getHost().trim(), connectorConfig.getPort().trim());
    }

    /**
     * Body for detectIntent.
     */
    @Data
    private static class IntentRequestBean {
        private QuerySentence sentence;
        private String api_key;
        private String session_id;
        private boolean inherited_state;
        private List<DisambiguationBean> disambiguation_body_list;
    }

    /**
     * Body for detectIntents; query_list holds the sentences after subject id rewriting.
     */
    @Data
    private static class IntentsRequestBean {
        private String session_id;
        private String api_key;
        private List<QuerySentence> query_list;
    }

    /**
     * Reply of retrieveQuestions, reusing the request's pair bean for each picked domain question.
     */
    @Data
    private static class RetrieveQuestionResponse {
        private boolean successful;
        private List<RetrieveDomainQuestionBean> retrieveQuestions;
    }

    /**
     * One intent result as the service reports it. intent stays an untyped object until
     * IntentionUtils parses it, and all three fields may be absent.
     */
    @Data
    private static class AIIntentResponse {
        @Nullable
        private Object intent;
        @Nullable
        private String status;
        @Nullable
        private String model_id;
    }

    /**
     * Reply of detectIntent; a null result turns into a null return from buildStatusIntention.
     */
    @Data
    private static class IntentResponse {
        private boolean successful;
        private AIIntentResponse result;
        @Nullable
        private String message;
    }

    /**
     * Reply of detectIntents; only results is read.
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
     * Reply of modifyIntention; intent is parsed by IntentionUtils and message goes into the
     * failure text.
     */
    @Data
    private static class ModifyIntentResponse {
        private boolean successful;
        private Object intent;
        @Nullable
        private String message;
    }

    /**
     * Reply shape shared by load, preLoad, deletePreloadedSubjects and closeSession; only
     * closeSession reads message.
     */
    @Data
    private static class AICommonResponse {
        private boolean successful;
        @Nullable
        private String message;
    }

    /**
     * Reply of getSessionStatus; only dialog_status is read.
     */
    @Data
    private static class AISessionStatusResponse {
        private boolean successful;
        private String message;
        private AISessionStatusBean dialog_status;


    }

    /**
     * Body for load: one subject schema plus the api key.
     */
    @Data
    private static class AILoadRequestBean {
        private String api_key;
        private AISubjectSchema data;
    }

    /**
     * Body for preLoad: several schemas under datas plus the api key.
     */
    @Data
    private static class AIPreLoadRequestBean {
        private String api_key;
        private List<AISubjectSchema> datas;
    }

    @Data
    private static class AIDeletePreloadedRequestBean {
        private List<String> subject_ids;
    }

    @Data
    private static class AIExistSubjectIdsResponseBean {
        private List<String> subject_ids;
    }

    /**
     * Root of the schema payload built by getAiSubjectSchema.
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
     * A custom word: its standard sentence and the aliases sent as slangs.
     */
    @Data
    private static class SlangBodyBean {
        private QuerySentence standard_mention;
        private List<String> slangs;

        public SlangBodyBean(QuerySentence standard_mention, List<String> slangs) {
            this.standard_mention = standard_mention;
            this.slangs = slangs;
        }

        /**
         * Declaring the two-argument constructor removes the implicit no-arg one, so it is written
         * out here.
         */
        public SlangBodyBean() {
        }
    }

    /**
     * One model of the subject with its tables.
     */
    @Data
    private static class AIModelSchema {
        private String model_id;
        private List<TableSchema> table_schemas;

        private final String customer_field = "public";
    }

    /**
     * One table with its aliases and fields; both lists start empty.
     */
    @Data
    private static class TableSchema {
        private String table_name;
        private String table_id;
        private List<String> aliases = new ArrayList<>();
        private List<AIField> attributes = new ArrayList<>();
    }

    /**
     * One field as sent to the service; values may stay null, while transferAIField always sets
     * aliases.
     */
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
     * Aliases for one enum value of a dimension field.
     */
    @Data
    private static class EnumAliases {
        private String enum_mention;
        private List<String> aliases;
    }

    @Data
    private static class ApiKey {
        private String key;
    }

    /**
     * Body for analysisBreak; model_id may be null.
     */
    @Data
    private static class AnalysisBreakRequestBean {
        private String subject_id;
        private String query;
        private String model_id;
    }

    /**
     * Body for retrieveQuestions.
     */
    @Data
    private static class RetrieveQuestionsBean {
        private String session_id;
        private QuerySentence query;
        private List<RetrieveDomainQuestionBean> domain_questions;
    }

    /**
     * Domain question with the questions mapped to it; used in both the request and the reply of
     * retrieveQuestions.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    private static class RetrieveDomainQuestionBean {
        private QuerySentence domain_question;
        private List<QuerySentence> mapping_questions;
    }

    /**
     * Reply of predict; successful is not checked, and only forecast is returned.
     */
    @Data
    private static class PredictionMessage {
        private boolean successful;
        private PredictionData forecast;
    }

    /**
     * Body for getHistoryQueryIntent; intent is sent exactly as the caller passed it.
     */
    @Data
    private static class HistoryCondition {
        private Object intent;
        private String subject_id;
        private String model_id;
    }

    /**
     * Success flag of the retrieval reply; the historical intent itself is read from the raw JSON.
     */
    @Data
    private static class HistoryConditionResponseBean {
        private Object intent;
        private boolean successful;
    }

    /**
     * Body for predict and checkOutliers: the time series under train_data, after time unit
     * conversion.
     */
    @Data
    public static class FieldDataBean {
        private List<FieldDataDTO> train_data;
    }

    /**
     * Reply of checkOutliers.
     */
    @Data
    private static class AIAnomalyResultResponseBean {
        private boolean successful;
        private List<AIAnomalyResultBean> anomaly_results;
    }

    /**
     * Anomaly result for one field: outlier positions plus two interval groups.
     */
    @Data
    private static class AIAnomalyResultBean {
        private String fieldName;
        private List<Integer> outliers;
        private AIAbnormalIntervalBean abnormal_interval;
        private AIAbnormalIntervalBean steeply_changing_interval;
    }

    /**
     * Rising and falling intervals, each given as a list of integers.
     */
    @Data
    private static class AIAbnormalIntervalBean {
        private List<List<Integer>> rising;
        private List<List<Integer>> falling;
    }

    @Data
    private static class AIQuerySessionBean {
        private List<String> subject_ids;
        @Nullable
        private String query;
        Map<String, Object> param_values;
    }

    @Data
    private static class AISessionBean {
        private String session_id;
    }

    /**
     * Reply of openSession; results supplies the session and subject ids.
     */
    @Data
    private static class AISessionResponseBean {
        private boolean successful;
        private AISessionResponseResult results;
        @Nullable
        private String message;
    }

    @Data
    private static class AISessionResponseResult {
        private String subject_id;
        private String session_id;
    }

    /**
     * Body for cut.
     */
    @Data
    private static class CutRequestBean {
        private QuerySentence sentence;
        private List<DisambiguationBean> disambiguation_list;
        private String session_id;
    }

    /**
     * Body for modifyIntention.
     */
    @Data
    private static class IntentionModifyBean {
        private Intention intent;
        private List<RejectFieldDTO> reject_fields;
    }

    /**
     * One parameter with the fields it binds and its aliases.
     */
    @Data
    private static class AIParamBean {
        private String key;
        private List<AISimpleField> fields;
        private List<String> alias;
    }

    /**
     * Field reference inside a parameter, built through the all-args constructor in
     * getAiSubjectSchema.
     */
    @Data
    @AllArgsConstructor
    private static class AISimpleField {
        private String modelId;
        private String tableId;
        private String fieldName;
    }

    @Data
    private static class SessionIdBean {
        private String sessionId;
    }

    /**
     * Body for getSimilarSentence.
     */
    @Data
    private static class SimilarRequestBean {
        private QuerySentence sentence;
        private List<ComparingSentencesBean> compare_sentences;
    }

    /**
     * Reply of getSimilarSentence; match_question holds candidate ids, and only the first one is
     * used.
     */
    @Data
    private static class SimilarResponseBean {
        private boolean successful;
        private List<String> match_question;
    }

    /**
     * One candidate group: its id and the sentences to compare against.
     */
    @Data
    private static class ComparingSentencesBean {
        private String id;
        private List<QuerySentence> sentences;
    }

    /**
     * Declared after TIMEOUT and READ_TIMEOUT, which are not compile-time constants. Static fields
     * initialize in text order, so moving this field above them would build the factory while both
     * timeouts are still 0.
     */
    private static final FineAIConnector INSTANCE = new FineAIConnector();

    /**
     * Returns the eagerly built shared connector.
     */
    public static FineAIConnector getInstance() {
        return INSTANCE;
    }
}
