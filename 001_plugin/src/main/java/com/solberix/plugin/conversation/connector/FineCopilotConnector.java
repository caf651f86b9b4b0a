/*
 * Sends work to an AI service and turns its replies into the plugin's beans. The language-model
 * tasks (aliases, recommended questions, summaries, breakdowns, query rewrite, intent, DSL,
 * decomposition, interpretation, subject description) go through CopilotService.execute with an
 * assistant and generator name, a parameter map and a model config. The replies are read from
 * getData() and parsed with fastjson2. The analytics tasks (predict, question retrieval, outlier
 * detection, sentence comparison) instead post JSON with HttpRequestUtil to paths under
 * getAICoreSuiteUrl, inside AIExceptionHandler.handleConnectorException. The private nested beans
 * carry the exact JSON key names that go out and come back. Batched alias generation writes its
 * progress into the shared AliasConfigProgressCache under the subject id after each step.
 */
package com.solberix.plugin.conversation.connector;

import com.alibaba.fastjson2.JSONException;
import com.alibaba.fastjson2.JSONObject;
import com.fasterxml.jackson.core.type.TypeReference;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.bean.chat.AIDSLResponseBean;
import com.solberix.plugin.conversation.bean.chat.IntentionType;
import com.solberix.plugin.conversation.bean.common.ComparedSentences;
import com.solberix.plugin.conversation.bean.copilot.AliasConfigProgressBean;
import com.solberix.plugin.conversation.bean.copilot.AnalysisBreakBean;
import com.solberix.plugin.conversation.bean.copilot.AnomalySerialDataBean;
import com.solberix.plugin.conversation.bean.copilot.ChartDataBean;
import com.solberix.plugin.conversation.bean.copilot.CopilotSubjectInfoBean;
import com.solberix.plugin.conversation.bean.copilot.FieldAliasesBean;
import com.solberix.plugin.conversation.bean.copilot.FieldInfoBean;
import com.solberix.plugin.conversation.bean.copilot.SlangListBean;
import com.solberix.plugin.conversation.bean.copilot.TableDetailBean;
import com.solberix.plugin.conversation.bean.copilot.TableFieldAliasesBean;
import com.solberix.plugin.conversation.bean.session.domain.question.DomainQuestionBean;
import com.solberix.plugin.conversation.bean.subject.SubjectModelSchemaBean;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldDataBean;
import com.solberix.plugin.conversation.bean.subject.TableSchemaBean;
import com.solberix.plugin.conversation.connector.config.AliasConfigProgressCache;
import com.solberix.plugin.conversation.connector.utils.ConnectorUtils;
import com.solberix.plugin.conversation.connector.utils.CopilotStatusChecker;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.context.NotOpsCondition;
import com.solberix.plugin.conversation.dto.AnalysisSummaryDTO;
import com.solberix.plugin.conversation.dto.CustomWordsAliasesDTO;
import com.solberix.plugin.conversation.dto.FieldDataDTO;
import com.solberix.plugin.conversation.dto.PredictionData;
import com.solberix.plugin.conversation.exception.AIInvalidFormatError;
import com.solberix.plugin.conversation.exception.AIServerError;
import com.solberix.plugin.conversation.exception.AIServerResponseError;
import com.solberix.plugin.conversation.exception.copilot.AIPrivateCloudUnableToConnectException;
import com.solberix.plugin.conversation.exception.copilot.CopilotPrivateLLMUnableToConnectException;
import com.solberix.plugin.conversation.exception.copilot.CopilotReasoningLLMUnableToConnectException;
import com.solberix.plugin.conversation.exception.handler.AIExceptionHandler;
import com.solberix.plugin.conversation.i18n.utils.ConversationI18nUtils;
import com.solberix.plugin.conversation.model.ModelUtils;
import com.solberix.plugin.conversation.model.bi.basic.TimeType;
import com.solberix.plugin.conversation.model.intent.base.TimeUnitType;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.plugin.conversation.util.HttpRequestUtil;
import com.solberix.plugin.copilot.CopilotConfig;
import com.solberix.plugin.copilot.CopilotService;
import com.solberix.plugin.copilot.CopilotServiceResponse;
import com.solberix.plugin.copilot.CopilotUtils;
import com.solberix.plugin.copilot.bean.AICloudUrlBean;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;
import com.solberix.plugin.copilot.bean.CopilotRequestBean;
import com.solberix.plugin.copilot.config.FineAIConfig;
import com.solberix.plugin.copilot.config.FineAIConfigImpl;
import com.solberix.plugin.copilot.exception.CopilotJsonResponseException;
import com.solberix.plugin.copilot.exception.CopilotServerError;
import com.solberix.plugin.copilot.exception.CopilotVersionMismatchException;
import com.solberix.utils.CollectionUtils;
import com.fr.config.MarketConfig;
import com.fr.json.JSONArray;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.third.apache.logging.log4j.util.Strings;
import com.fr.third.org.apache.commons.collections4.ListUtils;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.skywalking.apm.toolkit.trace.Trace;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 通过{@link CopilotService}构造Copilot请求
 */

@AutoBind
public class FineCopilotConnector implements CopilotConnector {
    /**
     * Fetched from ConversationContext when an instance is built. getTableFieldAliasesSegmentLoop
     * re-puts one AliasConfigProgressBean here under the subject id each time its state changes.
     */
    private final AliasConfigProgressCache aliasConfigProgressCache = ConversationContext.getBean(AliasConfigProgressCache.class);
    /**
     * Supplies the default AICloudUrlBean, used whenever a caller gives none and by every
     * getLlmConfig call site.
     */
    private final CopilotConfig copilotConfig = CopilotConfig.getInstance();

    /**
     * Built during class initialisation, so the getBean calls in the field initialisers run as
     * soon as this class is first used.
     */
    private static final FineCopilotConnector INSTANCE = new FineCopilotConnector();

    /**
     * Wraps each direct HTTP call below (predict, retrieveQuestions, checkOutliers,
     * getSimilarSentence) together with a message naming the failed call.
     */
    private final AIExceptionHandler aiExceptionHandler = ConversationContext.getBean(AIExceptionHandler.class);

    /**
     * Gives the AI service base URL, either plain, for a locale, or for a locale plus a cloud URL
     * bean. Every request in this class builds its target from it.
     */
    private final FineAIConfig fineAIConfig = FineAIConfigImpl.getInstance();
    private final CopilotService copilotService = CopilotService.getInstance();

    /**
     * 自动为字段配置别名
     *
     * @param tableFieldAliasesBeans 输入自定义的表和字段信息
     * @param userAuthority          用户权限
     * @param copilotLLMConfigBean   配置信息
     * @return 配别名之后的表和字段信息
     */
    @Override
    public List<TableFieldAliasesBean> getTableFieldAliases(List<TableFieldAliasesBean> tableFieldAliasesBeans,
                                                            UserAuthority userAuthority,
                                                            CopilotLLMConfigBean copilotLLMConfigBean) {
        // Each input table becomes a bare name plus field names. Existing aliases are not sent,
        // and repeated field names are not removed here, unlike the batched variant.
        List<TableNameBean> tableNameBeans = tableFieldAliasesBeans.stream().map(tableFieldAliasesBean -> {
            TableNameBean tableNameBean = new TableNameBean();
            tableNameBean.setTableName(tableFieldAliasesBean.getName());
            for (FieldAliasesBean tableField : tableFieldAliasesBean.getTableFields()) {
                TableFieldNameBean tableFieldNameBean = new TableFieldNameBean();
                tableFieldNameBean.setFieldName(tableField.getFieldName());
                tableNameBean.getTableFields().add(tableFieldNameBean);
            }
            return tableNameBean;
        }).collect(Collectors.toList());
        TableInfoBean tableInfoBean = new TableInfoBean();
        tableInfoBean.setTables(tableNameBeans);

        // The name-only tree is serialised to a JSON string and passed as the single parameter
        // "table_aliases_info".
        String tableInfo = CopilotUtils.write(tableInfoBean);
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("table_aliases_info", tableInfo);
        String cloudOperationMaintenanceId = MarketConfig.getInstance().getCloudOperationMaintenanceId();
        // A null or empty maintenance id becomes the empty string, so execute never receives null
        // for the app id.
        String appId = Strings.isEmpty(cloudOperationMaintenanceId) ? StringUtils.EMPTY : cloudOperationMaintenanceId;
        // Sends all tables in one call with no retry. The user's language chooses the service URL.
        CopilotServiceResponse request = copilotService.execute("aliases_assistant", "alias_generator",
                copilotLLMConfigBean,
                parameters, appId, userAuthority.getUserId(), StringUtils.EMPTY, StringUtils.EMPTY, StringUtils.EMPTY,
                "请帮我生成同义词",
                fineAIConfig.getFineAIUrl(ConversationI18nUtils.getLanguageFromUserAuthority(userAuthority)));
        String data = request.getData();
        FineLoggerFactory.getLogger().info("Copilot 自动生成同义词: " + data);
        // Unlike the batched variant, a reply that is not valid JSON is not retried here and
        // reaches the caller as a fastjson2 JSONException.
        AITableAliasesDictionaryBean aiTableAliasesDictionaryBeans = JSONObject.parseObject(data,
                AITableAliasesDictionaryBean.class);
        List<AITableAliasesBean> tableAliasesBeanList = aiTableAliasesDictionaryBeans.getTable_aliases_dic();
        // The reply is matched to the input by table_name and field_name. A table the reply does
        // not mention is left as it was; a field the reply does not mention gets an empty list.
        Map<String, AITableAliasesBean> aiTableAliasesBeanMap = new HashMap<>();
        // If the reply names the same table twice, the later entry replaces the earlier one in
        // this map.
        for (AITableAliasesBean aiTableAliasesBean : tableAliasesBeanList) {
            aiTableAliasesBeanMap.put(aiTableAliasesBean.getTable_name(), aiTableAliasesBean);
        }
        for (TableFieldAliasesBean tableFieldAliasesBean : tableFieldAliasesBeans) {
            AITableAliasesBean aiTableFieldAliasesBean = aiTableAliasesBeanMap.get(tableFieldAliasesBean.getName());
            if (aiTableFieldAliasesBean == null) {
                continue;
            }
            // These table aliases are only temporary: clearTableNameAliases overwrites them before
            // returning.
            tableFieldAliasesBean.setTableAliases(aiTableFieldAliasesBean.getAliases());
            Map<String, List<String>> aiFieldAliasesMap = new HashMap<>();
            for (AIFieldAliasesBean aiFieldAliasesBean : aiTableFieldAliasesBean.getFields()) {
                aiFieldAliasesMap.put(aiFieldAliasesBean.getField_name(), aiFieldAliasesBean.getAliases());
            }
            for (FieldAliasesBean fieldAliasesBean : tableFieldAliasesBean.getTableFields()) {
                // Each unmatched field gets its own new empty list. The input beans are changed in
                // place and are the same objects that are returned.
                fieldAliasesBean.setFieldAliases(aiFieldAliasesMap.getOrDefault(fieldAliasesBean.getFieldName(), new ArrayList<>()));
            }
        }
        // After this, only field aliases survive. Every table's alias list is empty whatever the
        // model returned.
        clearTableNameAliases(tableFieldAliasesBeans);
        return tableFieldAliasesBeans;
    }

    /**
     * Replaces every table alias list with Collections.emptyList(), which is immutable, so a
     * caller that later adds to it gets UnsupportedOperationException.
     */
    private static void clearTableNameAliases(List<TableFieldAliasesBean> tableFieldAliasesBeans) {
        tableFieldAliasesBeans.forEach(tableFieldAliasesBean -> tableFieldAliasesBean.setTableAliases(Collections.emptyList()));
    }

    /**
     * 按表逐一生成别名，每张表的字段按每批至多30个分批构造请求
     */
    @Override
    public List<TableFieldAliasesBean> getTableFieldAliasesSegmentLoop(String subjectId,
                                                                        List<TableFieldAliasesBean> tableFieldAliasesBeans, UserAuthority userAuthority,
                                                                        CopilotLLMConfigBean copilotLLMConfigBean, @Nullable AICloudUrlBean aiCloudUrlBean) {
        String cloudOperationMaintenanceId = MarketConfig.getInstance().getCloudOperationMaintenanceId();
        String appId = Strings.isEmpty(cloudOperationMaintenanceId) ? StringUtils.EMPTY : cloudOperationMaintenanceId;
        // The progress bean starts with the subject id, the table count, an empty current table
        // name and two empty lists. It is cached before any request, so the cache shows the total
        // from the start.
        AliasConfigProgressBean aliasConfigProgressBean = new AliasConfigProgressBean(subjectId,
                tableFieldAliasesBeans.size(), StringUtils.EMPTY, new ArrayList<>(), new ArrayList<>());
        aliasConfigProgressCache.putAliasConfigProgressCache(subjectId, aliasConfigProgressBean);
        // Batch size: at most 30 field names go into one request.
        int epochNum = 30;
        // A cloud URL bean from the caller wins. Otherwise the configured one is used for every
        // request of this run.
        AICloudUrlBean cloudUrlBean = (aiCloudUrlBean == null) ? copilotConfig.getAICloudUrlBean() : aiCloudUrlBean;
        for (TableFieldAliasesBean tableFieldAliasesBean : tableFieldAliasesBeans) {
            try {
                // The table being worked on is recorded and re-cached before its first request.
                aliasConfigProgressBean.setCurrentTableName(tableFieldAliasesBean.getName());
                aliasConfigProgressCache.putAliasConfigProgressCache(subjectId, aliasConfigProgressBean);
                int tableFieldSize = tableFieldAliasesBean.getTableFields().size();
                // Example: 65 fields give 3 passes, over [0,30), [30,60) and [60,65); 60 fields
                // give 2 and 0 fields none.
                int epoch = (tableFieldSize + epochNum - 1) / epochNum;
                for (int i = 0; i < epoch; i++) {
                    int currentFieldStart = i * epochNum;
                    int currentFieldEnd = Math.min((i + 1) * epochNum, tableFieldSize);
                    TableNameBean tableNameBean = new TableNameBean();
                    tableNameBean.setTableName(tableFieldAliasesBean.getName());

                    // Despite its name, this set holds field names. It removes repeats only within
                    // one batch, so a name repeated across batches is sent again. Every copy in
                    // the batch still gets aliases, because the lookup below goes by name.
                    Set<String> tableNameSet = new HashSet<>();
                    for (int n = currentFieldStart; n < currentFieldEnd; n++) {
                        String fieldName = tableFieldAliasesBean.getTableFields().get(n).getFieldName();
                        if (!tableNameSet.contains(fieldName)) {
                            TableFieldNameBean tableFieldNameBean = new TableFieldNameBean();
                            tableFieldNameBean.setFieldName(fieldName);
                            tableNameBean.getTableFields().add(tableFieldNameBean);
                            tableNameSet.add(fieldName);
                        }
                    }

                    TableInfoBean tableInfoBean = new TableInfoBean();
                    // Exactly one table goes into each request, which is why the reply's first
                    // entry is taken as that table below.
                    tableInfoBean.setTables(Collections.singletonList(tableNameBean));
                    String tableInfo = CopilotUtils.write(tableInfoBean);
                    Map<String, Object> parameters = new HashMap<>();
                    parameters.put("table_aliases_info", tableInfo);
                    AITableAliasesDictionaryBean aiTableAliasesDictionaryBeans = null;
                    // Up to 10 attempts per batch. Only a JSONException from parsing is caught and
                    // retried; any other exception leaves the loop at once and goes to the
                    // per-table catch.
                    int times = 10;
                    // A parse that returns null also leads to another attempt, since the loop runs
                    // until a bean is obtained or attempts run out.
                    while (aiTableAliasesDictionaryBeans == null && times > 0) {
                        try {
                            CopilotServiceResponse request = copilotService.execute("aliases_assistant",
                                    "alias_generator",
                                    copilotLLMConfigBean,
                                    parameters, appId, userAuthority.getUserId(), StringUtils.EMPTY, StringUtils.EMPTY, StringUtils.EMPTY,
                                    "请帮我生成同义词",
                                    fineAIConfig.getFineAIUrl(ConversationI18nUtils.getLanguageFromUserAuthority(userAuthority),
                                            cloudUrlBean));

                            String data = request.getData();
                            FineLoggerFactory.getLogger().info("epoch:" + i + "/" + epoch + " Copilot 自动生成同义词: " + data);
                            aiTableAliasesDictionaryBeans = JSONObject.parseObject(data,
                                    AITableAliasesDictionaryBean.class);
                        } catch (JSONException e) {
                            FineLoggerFactory.getLogger().error("aliases config failed in epoch " + i + "/" + epoch + " retrying times :" + times);
                        }
                        // The counter drops after every attempt, failed or not. With 10 attempts
                        // the last one runs when times is 1.
                        times--;
                    }
                    if (aiTableAliasesDictionaryBeans == null) {
                        // Ten failed parses end this table's processing by throwing here.
                        throw new CopilotServerError("copilot auto aliases config failed");
                    }
                    List<AITableAliasesBean> tableAliasesBeanList = aiTableAliasesDictionaryBeans.getTable_aliases_dic();

                    // Assumes the reply's list is non-empty. On an empty list get(0) throws
                    // IndexOutOfBoundsException, which the per-table catch records as a failed
                    // table.
                    AITableAliasesBean aiTableFieldAliasesBean = tableAliasesBeanList.get(0);
                    // Overwritten by each batch and cleared for all tables at the end, so its
                    // value never reaches the caller.
                    tableFieldAliasesBean.setTableAliases(aiTableFieldAliasesBean.getAliases());

                    Map<String, List<String>> aiFieldAliasesBeanMap = new HashMap<>();
                    for (AIFieldAliasesBean aiFieldAliasesBean : aiTableFieldAliasesBean.getFields()) {
                        aiFieldAliasesBeanMap.put(aiFieldAliasesBean.getField_name(), aiFieldAliasesBean.getAliases());
                    }
                    List<FieldAliasesBean> tableFields = tableFieldAliasesBean.getTableFields();
                    // Only the fields in the current batch window are updated. If a later batch
                    // fails, fields from earlier batches keep their new aliases even though the
                    // table is then listed as failed.
                    for (int n = currentFieldStart; n < currentFieldEnd; n++) {
                        FieldAliasesBean fieldAliasesBean = tableFields.get(n);
                        // A field the reply leaves out gets a new empty list. An alias list
                        // already on the field is replaced either way.
                        fieldAliasesBean.setFieldAliases(aiFieldAliasesBeanMap.getOrDefault(fieldAliasesBean.getFieldName(),
                                new ArrayList<>()));
                    }
                }
                // A table counts as succeeded only after every batch has finished without an
                // exception.
                aliasConfigProgressBean.getCurrentSuccessTableNames().add(tableFieldAliasesBean.getName());
            } catch (CopilotVersionMismatchException e) {
                // A version mismatch stops the whole run. Later tables are not tried, and the
                // cache keeps the state last put for the current table.
                throw e;
            } catch (Exception e) {
                // Any other failure is logged and the table is marked failed. The loop goes on
                // with the next table.
                FineLoggerFactory.getLogger().error("failed to auto config alias for table : " + tableFieldAliasesBean.getName(), e);
                aliasConfigProgressBean.getCurrentFailedTableNames().add(tableFieldAliasesBean.getName());
            }
            // The cache is re-put after every table, whether it succeeded or failed.
            aliasConfigProgressCache.putAliasConfigProgressCache(subjectId, aliasConfigProgressBean);
        }
        // As in getTableFieldAliases, only field aliases survive. The caller's list is returned
        // after being changed in place.
        clearTableNameAliases(tableFieldAliasesBeans);
        return tableFieldAliasesBeans;
    }

    @Override
    public List<String> getRecommendList(List<TableFieldAliasesBean> tableFieldAliasesBeans,
                                         UserAuthority userAuthority, CopilotLLMConfigBean copilotLLMConfigBean) {
        // Builds a plain-text description rather than JSON. For example, table T with alias A and
        // field F with aliases X, Y gives "表名：T;\n表别名：A;\n字段：F，字段别名：X、Y；\n". A field without
        // aliases ends at "，" with no line break, so the next field follows on the same line.
        StringBuilder tableInfo = new StringBuilder();
        tableFieldAliasesBeans.forEach(tableFieldAliasesBean -> {
            tableInfo.append("表名：").append(tableFieldAliasesBean.getName()).append(";\n");
            if (CollectionUtils.isNotEmpty(tableFieldAliasesBean.getTableAliases())) {
                tableInfo.append("表别名：");
                String tableAlias = String.join("、", tableFieldAliasesBean.getTableAliases());
                tableInfo.append(tableAlias).append(";\n");
            }
            tableFieldAliasesBean.getTableFields().forEach(fieldAliasesBean -> {
                tableInfo.append("字段：").append(fieldAliasesBean.getFieldName()).append("，");
                List<String> fieldAliases = fieldAliasesBean.getFieldAliases();
                if (CollectionUtils.isNotEmpty(fieldAliases)) {
                    String fieldAlias = String.join("、", fieldAliases);
                    tableInfo.append("字段别名：").append(fieldAlias).append("；\n");
                }
            });
        });
        Map<String, Object> parameters = new HashMap<>();
        // The text is sent under the key "table_info", and a fixed prompt asks for recommended
        // questions.
        parameters.put("table_info", tableInfo.toString());
        String cloudOperationMaintenanceId = MarketConfig.getInstance().getCloudOperationMaintenanceId();
        String appId = Strings.isEmpty(cloudOperationMaintenanceId) ? StringUtils.EMPTY : cloudOperationMaintenanceId;
        CopilotServiceResponse request = copilotService.execute("recommend_questions_assistant",
                "recommend_questions_generator", copilotLLMConfigBean,
                parameters, appId, userAuthority.getUserId(), StringUtils.EMPTY, StringUtils.EMPTY, StringUtils.EMPTY,
                "请帮我生成推荐问题",
                fineAIConfig.getFineAIUrl(ConversationI18nUtils.getLanguageFromUserAuthority(userAuthority)));

        String data = request.getData();
        // The reply must be a JSON object with a "results" object holding a "recommend_questions"
        // string array.
        JSONObject results = JSONObject.parseObject(data);
        List<String> recommendList = results.getJSONObject("results").getList("recommend_questions", String.class);
        // Logged only after parsing succeeds, so a reply that fails to parse is never logged here.
        FineLoggerFactory.getLogger().info("Copilot 推荐问题: " + data);
        return recommendList;
    }

    @Nullable
    @Override
    public AnalysisSummaryDTO analysisSummary(String analysisInfo, UserAuthority userAuthority,
                                              CopilotLLMConfigBean copilotLLMConfigBean) {
        Map<String, Object> parameters = new HashMap<>();
        // The caller's analysis text is passed through unchanged as "analysis_info".
        parameters.put("analysis_info", analysisInfo);
        String cloudOperationMaintenanceId = MarketConfig.getInstance().getCloudOperationMaintenanceId();
        String appId = Strings.isEmpty(cloudOperationMaintenanceId) ? StringUtils.EMPTY : cloudOperationMaintenanceId;
        CopilotServiceResponse request = copilotService.execute("report_analysis_assistant",
                "report_analysis_generator", copilotLLMConfigBean,
                parameters, appId, userAuthority.getUserId(), StringUtils.EMPTY, StringUtils.EMPTY, StringUtils.EMPTY,
                "请给出结论和建议",
                fineAIConfig.getFineAIUrl(ConversationI18nUtils.getLanguageFromUserAuthority(userAuthority)));
        String data = request.getData();
        try {
            JSONObject results = JSONObject.parseObject(data);
            // Returns null when fastjson2 yields no object for the data, which is why the method
            // is marked @Nullable.
            if (results == null) {
                return null;
            }
            FineLoggerFactory.getLogger().info("Copilot 分析生成报告: " + data);
            AnalysisSummaryDTO analysisSummaryDTO = new AnalysisSummaryDTO();
            // The reply must hold an "analysis_results" object. Its "conclusion" becomes the
            // summary and its "recommendation" the recommendation.
            analysisSummaryDTO.setRecommendation(results.getJSONObject("analysis_results").getString("recommendation"));
            analysisSummaryDTO.setSummarize(results.getJSONObject("analysis_results").getString("conclusion"));
            return analysisSummaryDTO;
        } catch (JSONException e) {
            // Only fastjson2 parse errors become AIInvalidFormatError. Other runtime failures,
            // such as a missing "analysis_results", propagate unchanged.
            throw new AIInvalidFormatError();
        }
    }

    @Override
    @Trace
    public AnalysisBreakBean analysisBreakDown(SubjectSchemaBean subjectSchemaBean, String query, String subjectId,
                                               @Nullable String modelId, UserAuthority userAuthority,
                                               CopilotLLMConfigBean copilotLLMConfigBean) {
        Map<String, Object> parameters = new HashMap<>();
        // The table list comes from every model of the subject (see getTableInfo). The user's
        // query is sent as the chat message, not as a parameter.
        parameters.put("table_info", getTableInfo(subjectSchemaBean));
        String cloudOperationMaintenanceId = MarketConfig.getInstance().getCloudOperationMaintenanceId();
        String appId = Strings.isEmpty(cloudOperationMaintenanceId) ? StringUtils.EMPTY : cloudOperationMaintenanceId;
        CopilotServiceResponse response = copilotService.execute("query_analysis_assistant",
                "analysis_breakdown_generator", copilotLLMConfigBean, parameters, appId,
                userAuthority.getUserId(), StringUtils.EMPTY, StringUtils.EMPTY, StringUtils.EMPTY, query,
                fineAIConfig.getFineAIUrl(ConversationI18nUtils.getLanguageFromUserAuthority(userAuthority)));
        String data = response.getData();
        FineLoggerFactory.getLogger().info("Copilot 思路拆解: " + data);
        // The reply's "analysis_results" supplies data_analysis_approach as the analysis steps and
        // querys as the follow-up questions.
        AIAnalysisBreakBeanDict analysisBreakBeanDict = JSONObject.parseObject(data, AIAnalysisBreakBeanDict.class);
        AnalysisBreakBean analysisBreakBean = new AnalysisBreakBean();
        analysisBreakBean.setAnalysis(analysisBreakBeanDict.getAnalysis_results().getData_analysis_approach());
        analysisBreakBean.setQuestions(analysisBreakBeanDict.getAnalysis_results().getQuerys());
        return analysisBreakBean;
    }

    @Override
    @Trace
    public String queryRewrite(SubjectSchemaBean subjectSchemaBean, QuerySentence querySentence,
                               String subjectId, @Nullable String modelId,
                               UserAuthority userAuthority,
                               CopilotLLMConfigBean copilotLLMConfigBean,
                               @Nullable QuerySentence lastRoundQuery,
                               List<CustomWordsAliasesDTO> customerWordsAliases) {
        // 执行标准化: 增加自定义别名属性
        Map<String, Object> parameters = new HashMap<>();
        // Both QuerySentence objects are put in the parameter map as objects. previousQuery may be
        // null when there is no earlier round.
        parameters.put("currentQuery", querySentence);
        parameters.put("previousQuery", lastRoundQuery);
        // Limited to the given model's tables when modelId is non-empty; otherwise all models are
        // used.
        parameters.put("subject", getSubjectInfoBean(subjectSchemaBean, modelId, customerWordsAliases));
        String cloudOperationMaintenanceId = MarketConfig.getInstance().getCloudOperationMaintenanceId();
        String appId = Strings.isEmpty(cloudOperationMaintenanceId) ? StringUtils.EMPTY : cloudOperationMaintenanceId;
        CopilotServiceResponse response = copilotService.execute("query_rewrite_assistant",
                "query_rewrite_generator", copilotLLMConfigBean, parameters, appId,
                userAuthority.getUserId(), StringUtils.EMPTY, StringUtils.EMPTY, StringUtils.EMPTY, StringUtils.EMPTY,
                fineAIConfig.getFineAIUrl(ConversationI18nUtils.getLanguageFromUserAuthority(userAuthority)));

        // A failed or coded error response throws here, before any data is read.
        checkStatusCode(response);
        String data = response.getData();
        FineLoggerFactory.getLogger().info("Query rewrite response:" + data);
        // 去掉返回内容两端的```
        if (data.startsWith("```")) {
            data = data.substring(3);
        }
        if (data.endsWith("```")) {
            data = data.substring(0, data.length() - 3);
        }
        try {
            // Only the standard_query is returned. analysis_approach is used for the log line
            // alone.
            AIQueryRewriteBean queryRewriteBean = JSONObject.parseObject(data, AIQueryRewriteBean.class);
            FineLoggerFactory.getLogger().info(String.format("Query rewrite原问题：%s \n分析思路:%s \n标准问题：%s",
                    querySentence.getQuery(),
                    queryRewriteBean.getAnalysis_approach(),
                    queryRewriteBean.getStandard_query()));
            return queryRewriteBean.getStandard_query();
        } catch (JSONException e) {
            // The exception carries the data after the backticks were stripped, not the raw reply.
            throw new CopilotJsonResponseException(data);
        }


    }

    @Override
    public IntentionType getIntentionType(QuerySentence lastRoundQuery, QuerySentence currentSentence,
                                          SubjectModelSchemaBean subjectModelSchemaBean,
                                          CopilotLLMConfigBean copilotLLMConfigBean,
                                          List<CustomWordsAliasesDTO> customerWordsAliases, Locale language,
                                          Map<String, Boolean> fuzzMathMap) {
        // 意图计算
        IntentionTypeRequestBean intentionTypeRequestBean = new IntentionTypeRequestBean();
        // The previous sentence may be null for a first question. It is still put into the request
        // map by the Jackson conversion below.
        intentionTypeRequestBean.setPreSentence(lastRoundQuery);
        intentionTypeRequestBean.setCurSentence(currentSentence);
        List<SlangListBean> slangListBeans = getSlangListBeans(customerWordsAliases);
        intentionTypeRequestBean.setSlangs(slangListBeans);
        List<TableDetailBean> tableDetailBeans = getTableDetailBeans(subjectModelSchemaBean, fuzzMathMap);
        intentionTypeRequestBean.setModelSchema(tableDetailBeans);
        try {
            // Jackson converts the bean into a map keyed by its property names (preSentence,
            // curSentence, slangs, modelSchema), which becomes the request parameters.
            Map<String, Object> params = ModelUtils.mapper.convertValue(intentionTypeRequestBean,
                    new TypeReference<Map<String, Object>>() {
                    });
            CopilotRequestBean copilotRequestBean = new CopilotRequestBean();
            copilotRequestBean.setParameters(params);
            // The model config is always non-streaming. It is copied from the caller's bean by
            // getLlmConfig.
            copilotRequestBean.setLlmConfig(getLlmConfig(copilotLLMConfigBean, copilotConfig.getAICloudUrlBean()));

            // Uses the newer intelligent endpoint with a full CopilotRequestBean. The URL comes
            // from the given locale, not from a user authority.
            CopilotServiceResponse response =
                    copilotService.execute("intelligent", "intent/recognition",
                            copilotRequestBean, fineAIConfig.getFineAIUrl(language));

            checkStatusCode(response);
            Object data = response.getData();
            JSONObject jsonObject = JSONObject.parseObject(data.toString());
            // The reply must be a JSON object whose "intentType" string IntentionType.fromValue
            // accepts.
            return IntentionType.fromValue( jsonObject.getString("intentType"));
        } catch (RuntimeException e) {
            throw e;
        }

    }


    @Override
    public AIDSLResponseBean queryToDSL(QuerySentence lastRoundQuery, QuerySentence currentSentence,
                                        SubjectModelSchemaBean subjectModelSchemaBean, CopilotLLMConfigBean copilotLLMConfigBean,
                                        List<CustomWordsAliasesDTO> customerWordsAliases, IntentionType intentionType,
                                        ChartDataBean lastRoundQueryData, Locale language, Map<String, Boolean> fuzzMatchMap) {
        NL2DSLRequestBean nl2DSLRequestBean = new NL2DSLRequestBean();
        nl2DSLRequestBean.setPreSentence(lastRoundQuery);
        nl2DSLRequestBean.setCurSentence(currentSentence);
        // intentionType must not be null, because its value is read here.
        nl2DSLRequestBean.setIntentType(intentionType.getValue());
        List<SlangListBean> slangListBeans = getSlangListBeans(customerWordsAliases);
        nl2DSLRequestBean.setSlangs(slangListBeans);
        List<TableDetailBean> tableDetailBeans = getTableDetailBeans(subjectModelSchemaBean, fuzzMatchMap);
        nl2DSLRequestBean.setModelSchema(tableDetailBeans);
        // The previous round's chart data is sent as it is; the Jackson conversion below turns it
        // into nested map entries.
        nl2DSLRequestBean.setLastRoundQueryData(lastRoundQueryData);
        Map<String, Object> params = ModelUtils.mapper.convertValue(nl2DSLRequestBean, new TypeReference<Map<String, Object>>() {
        });
        CopilotRequestBean copilotRequestBean = new CopilotRequestBean();
        copilotRequestBean.setParameters(params);
        copilotRequestBean.setLlmConfig(getLlmConfig(copilotLLMConfigBean, copilotConfig.getAICloudUrlBean()));

        CopilotServiceResponse response = copilotService.execute("intelligent", "nl2dsl",
                copilotRequestBean, fineAIConfig.getFineAIUrl(language));

        checkStatusCode(response);
        FineLoggerFactory.getLogger().info("[CopilotConnector]queryToDSL response: " + response.getData());
        // getDataValue reads keys of the reply data. dsl and completedQuery are cast to String, so
        // a value of another type throws ClassCastException.
        String dsl = (String) response.getDataValue("dsl");
        String completedQuery = (String) response.getDataValue("completedQuery");
        AIDSLResponseBean aidslResponseBean = new AIDSLResponseBean();
        aidslResponseBean.setDsl(dsl);
        aidslResponseBean.setCompletedQuery(completedQuery);
        // "fields" must be a com.fr.json.JSONArray. Each element becomes a string through
        // toString.
        JSONArray fields = (JSONArray) response.getDataValue("fields");
        List<String> fieldStrList = fields.toUnmodifiableList().stream().map(Object::toString).collect(Collectors.toList());
        aidslResponseBean.setFields(fieldStrList);
        return aidslResponseBean;
    }

    /**
     * Used by every intelligent-endpoint call and by recommendInterpretQuestions.
     */
    private static void checkStatusCode(CopilotServiceResponse response) {
        String statusCode = response.getStatusCode();
        // An error flag or an empty or null status code both give AIServerError. Only a present
        // code is passed on to CopilotStatusChecker.checkCode.
        if (response.isError() || StringUtils.isEmpty(statusCode)) {
            throw new AIServerError();
        }
        CopilotStatusChecker.checkCode(statusCode);
    }

    @NotNull
    private static List<TableDetailBean> getTableDetailBeans(SubjectModelSchemaBean subjectModelSchemaBean,
                                                             Map<String, Boolean> fuzzMatchMap) {
        // One TableDetailBean per table, kept in the model's table order.
        List<TableDetailBean> tableDetailBeans = new ArrayList<>();
        for (TableSchemaBean table : subjectModelSchemaBean.getTables()) {
            TableDetailBean tableDetailBean = transferTableDetailBean(table, fuzzMatchMap);
            tableDetailBeans.add(tableDetailBean);
        }

        return tableDetailBeans;
    }

    @NotNull
    private static TableDetailBean transferTableDetailBean(TableSchemaBean table, Map<String, Boolean> fuzzMatchMap) {
        String tableName = table.getTableName();
        List<FieldInfoBean> fieldInfoBeans = new ArrayList<>();
        for (TableFieldDataBean field : table.getFields()) {
            // A field without a type is sent with an empty type string; otherwise with the enum
            // constant's name.
            String fieldType = field.getFieldType() == null ? StringUtils.EMPTY : field.getFieldType().name();
            FieldInfoBean fieldInfoBean = new FieldInfoBean();
            fieldInfoBean.setId(field.getFieldData().getField().getId());
            fieldInfoBean.setName(field.getFieldData().getField().getName());
            fieldInfoBean.setType(fieldType);
            // The fuzzy-match flag is looked up by field id and is false for any id missing from
            // the map.
            fieldInfoBean.setFuzzMatch(fuzzMatchMap.getOrDefault(field.getFieldData().getField().getId(), false));
            fieldInfoBean.setTransferName(field.getFieldData().getField().getTransferName());
            // Sample values become the enum list, with repeats removed in first-seen order; for
            // example [a, b, a] gives [a, b]. Null data gives an empty list.
            List<Object> filterData = ListUtils.emptyIfNull(field.getFieldData().getData()).stream().distinct().collect(Collectors.toList());
            fieldInfoBean.setEnums(filterData);
            fieldInfoBeans.add(fieldInfoBean);
        }

        return new TableDetailBean(tableName, fieldInfoBeans);
    }

    @Override
    public List<String> decomposeQuery(QuerySentence currentSentence, SubjectModelSchemaBean subjectModelSchemaBean,
                                       List<CustomWordsAliasesDTO> customerWordsAliases,
                                       CopilotLLMConfigBean copilotLLMConfigBean,
                                       Locale language, Map<String, Boolean> fuzzMatchMap) {
        // Unlike intent and DSL requests, decomposition sends only the current sentence, with no
        // previous round.
        QueryDecompositionBean queryDecompositionBean = new QueryDecompositionBean();
        queryDecompositionBean.setSentence(currentSentence);
        List<SlangListBean> slangListBeans = getSlangListBeans(customerWordsAliases);
        queryDecompositionBean.setSlangs(slangListBeans);
        queryDecompositionBean.setModelSchema(getTableDetailBeans(subjectModelSchemaBean, fuzzMatchMap));

        Map<String, Object> params = ModelUtils.mapper.convertValue(queryDecompositionBean, new TypeReference<Map<String, Object>>() {
        });
        CopilotRequestBean copilotRequestBean = new CopilotRequestBean();
        copilotRequestBean.setParameters(params);
        copilotRequestBean.setLlmConfig(getLlmConfig(copilotLLMConfigBean, copilotConfig.getAICloudUrlBean()));

        CopilotServiceResponse response = copilotService.execute("intelligent", "query/decomposition",
                copilotRequestBean, fineAIConfig.getFineAIUrl(language));

        checkStatusCode(response);
        FineLoggerFactory.getLogger().info("[CopilotConnector]decomposeQuery response: " + response.getData());
        // The reply must be a JSON object whose "queries" array holds the sub-questions, returned
        // in reply order.
        return JSONObject.parseObject(response.getData()).getList("queries", String.class);
    }


    @NotNull
    private static List<SlangListBean> getSlangListBeans(List<CustomWordsAliasesDTO> customerWordsAliases) {
        // One slang entry per custom-word DTO, holding its aliases and its sentence object.
        return customerWordsAliases.stream().map(a -> new SlangListBean(a.getAliases(), a.getSentence())).collect(Collectors.toList());
    }

    private String getTableInfo(SubjectSchemaBean subjectSchemaBean) {
        // Flattens the tables of all models, with no model filter. Field names are the transfer
        // names, not the display names, and the result is serialised with CopilotUtils.write.
        List<TableNameBean> tableNameBeans = subjectSchemaBean.getModels().stream().flatMap(m -> m.getTables().stream())
                .map((tableSchemaBean) -> {
                    TableNameBean tableNameBean = new TableNameBean();
                    tableNameBean.setTableName(tableSchemaBean.getTableName());
                    for (TableFieldDataBean tableField : tableSchemaBean.getFields()) {
                        TableFieldNameBean tableFieldNameBean = new TableFieldNameBean();
                        tableFieldNameBean.setFieldName(tableField.getFieldData().getField().getTransferName());
                        tableNameBean.getTableFields().add(tableFieldNameBean);
                    }
                    return tableNameBean;
                }).collect(Collectors.toList());
        TableInfoBean tableInfoBean = new TableInfoBean();
        tableInfoBean.setTables(tableNameBeans);

        return CopilotUtils.write(tableInfoBean);
    }

    private static CopilotSubjectInfoBean getSubjectInfoBean(SubjectSchemaBean subjectSchemaBean,
                                                             String modelId,
                                                             List<CustomWordsAliasesDTO> customerWordsAliases) {
        // Each slang holds the query text of the DTO's sentence plus its aliases, unlike
        // getSlangListBeans, which sends the whole sentence.
        List<CopilotSubjectInfoBean.SlangInfoBean> slangs =
                customerWordsAliases.stream()
                        .map(a -> new CopilotSubjectInfoBean.SlangInfoBean(a.getSentence().getQuery(), a.getAliases()))
                        .collect(Collectors.toList());
        String subjectName = subjectSchemaBean.getSubjectName();
        List<CopilotSubjectInfoBean.TableInfoBean> tableInfoBeans = new ArrayList<>();
        // An empty or null modelId keeps every model. Otherwise only models whose id equals
        // modelId contribute tables, so an unknown id gives an empty table list.
        List<TableSchemaBean> tableSchemaBeans = subjectSchemaBean.getModels().stream()
                .filter(m -> StringUtils.isEmpty(modelId) || StringUtils.equals(m.getModelId(), modelId))
                .flatMap(m -> m.getTables().stream()).collect(Collectors.toList());
        for (TableSchemaBean tableSchemaBean : tableSchemaBeans) {
            String tableName = tableSchemaBean.getTableName();
            List<CopilotSubjectInfoBean.ColumnInfoBean> columnInfoBeans = new ArrayList<>();
            for (TableFieldDataBean field : tableSchemaBean.getFields()) {
                // Columns are sent by transfer name, with the type enum's name, or an empty string
                // when the type is absent.
                String fieldName = field.getFieldData().getField().getTransferName();
                String fieldType = field.getFieldType() == null ? StringUtils.EMPTY : field.getFieldType().name();
                columnInfoBeans.add(new CopilotSubjectInfoBean.ColumnInfoBean(fieldName, fieldType));
            }
            tableInfoBeans.add(new CopilotSubjectInfoBean.TableInfoBean(tableName, columnInfoBeans));
        }
        return new CopilotSubjectInfoBean(subjectName, tableInfoBeans, slangs);
    }

    @Override
    public List<String> recommendInterpretQuestions(UserAuthority userAuthority,
                                                    CopilotLLMConfigBean copilotLLMConfigBean,
                                                    SubjectSchemaBean subjectSchemaBean,
                                                    @Nullable String modelId, String query, String interpretResult) {
        AICloudUrlBean aiCloudUrlBean = copilotConfig.getAICloudUrlBean();
        CopilotRequestBean copilotRequestBean = new CopilotRequestBean();
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("query", query);
        // The earlier interpretation text goes in as "llmContent", next to the original query.
        parameters.put("llmContent", interpretResult);
        // The schema text comes from CopilotFormatHelper and is limited to modelId in the way that
        // helper decides.
        parameters.put("modelSchema", CopilotFormatHelper.getSubjectTableInfo(subjectSchemaBean, modelId));
        copilotRequestBean.setParameters(parameters);
        CopilotRequestBean.CopilotLLMConfigRequestBean llmConfig = getLlmConfig(copilotLLMConfigBean, aiCloudUrlBean);
        copilotRequestBean.setLlmConfig(llmConfig);
        CopilotServiceResponse response = copilotService.execute("chart_interpret",
                "chart_interpret/recommend_questions", copilotRequestBean,
                fineAIConfig.getFineAIUrl(ConversationI18nUtils.getLanguageFromUserAuthority(userAuthority)));
        checkStatusCode(response);
        String data = response.getData();
        // The reply must parse to an object with a "recommend_questions" array, which is returned
        // as it is.
        InterpretRecommendQuestions recommendQuestions = JSONObject.parseObject(data, InterpretRecommendQuestions.class);
        return recommendQuestions.getRecommend_questions();
    }

    @Override
    public boolean alive() {
        // Any exception from the check counts as not alive, so this method never throws. It uses
        // the base URL without a locale.
        try {
            return copilotService.alive(fineAIConfig.getFineAIUrl());
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean testAlive(UserAuthority userAuthority, CopilotLLMConfigBean copilotLLMConfigBean, @Nullable AICloudUrlBean aiCloudUrlBean) {
        // Returns false without any request only when the cloud URL bean is missing, has no host
        // or has port 0, and NotOpsCondition matches as well. In every other case the service is
        // probed.
        if ((aiCloudUrlBean == null || aiCloudUrlBean.getHost() == null || aiCloudUrlBean.getPort() == 0)
                && new NotOpsCondition().matches()) {
            return false;
        }
        if (copilotService.alive(fineAIConfig.getFineAIUrl())) {
            try {
                // Runs a real alias generation for one sample table with one field, under a random
                // subject id, so a progress entry is written to the cache under that id.
                List<TableFieldAliasesBean> tableFieldAliasesSegmentLoop =
                        getTableFieldAliasesSegmentLoop(UUID.randomUUID().toString(),
                                Collections.singletonList(new TableFieldAliasesBean("商品明细",
                                        Collections.emptyList(),
                                        Collections.singletonList(new FieldAliasesBean("商品编码", new ArrayList<>())))),
                                userAuthority,
                                copilotLLMConfigBean, aiCloudUrlBean);
                for (TableFieldAliasesBean tableFieldAliasesBean : tableFieldAliasesSegmentLoop) {
                    List<FieldAliasesBean> tableFields = tableFieldAliasesBean.getTableFields();
                    for (FieldAliasesBean tableField : tableFields) {
                        // The batched loop swallows per-table failures. The only sign of a failed
                        // call is the sample field still holding its initial empty alias list,
                        // which is turned into an exception here.
                        if (CollectionUtils.isEmpty(tableField.getFieldAliases())) {
                            throw new RuntimeException("table field is empty when testing");
                        }
                    }
                }
                return true;
            } catch (CopilotVersionMismatchException e) {
                // A version mismatch reaches the caller unchanged. Every other failure, including
                // the empty-alias check, becomes CopilotPrivateLLMUnableToConnectException.
                throw e;
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("test alive error", e);
                throw new CopilotPrivateLLMUnableToConnectException();
            }
        } else {
            // An unreachable service gives the same exception as a failed model test.
            throw new CopilotPrivateLLMUnableToConnectException();
        }
    }

    @Override
    public boolean testReasoningLLMAlive(UserAuthority userAuthority,
                                         CopilotLLMConfigBean copilotLLMConfigBean,
                                         AICloudUrlBean aiCloudUrlBean) {
        // Same early-return rule as testAlive: false only for an incomplete cloud URL bean when
        // NotOpsCondition matches.
        if ((aiCloudUrlBean == null || aiCloudUrlBean.getHost() == null || aiCloudUrlBean.getPort() == 0)
                && new NotOpsCondition().matches()) {
            return false;
        }
        if (copilotService.alive(fineAIConfig.getFineAIUrl())) {
            try {
                CopilotRequestBean copilotRequestBean = new CopilotRequestBean();
                // Builds the same non-streaming model config that getLlmConfig produces, directly
                // from the caller's bean.
                CopilotRequestBean.CopilotLLMConfigRequestBean copilotLLMConfigRequestBean =
                        new CopilotRequestBean.CopilotLLMConfigRequestBean();
                copilotLLMConfigRequestBean.setStream(false);
                copilotLLMConfigRequestBean.setType(copilotLLMConfigBean.getCloudType());
                copilotLLMConfigRequestBean.setApiKey(copilotLLMConfigBean.getApiKey());
                copilotLLMConfigRequestBean.setModelName(copilotLLMConfigBean.getModelName());
                copilotLLMConfigRequestBean.setParams(copilotLLMConfigBean.getParams().entrySet().stream()
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
                copilotRequestBean.setLlmConfig(copilotLLMConfigRequestBean);
                CopilotServiceResponse response = copilotService.execute("alive",
                        "reasoning_model", copilotRequestBean,
                        fineAIConfig.getFineAIUrl(ConversationI18nUtils.getLanguageFromUserAuthority(userAuthority)));
                // Success requires the data to equal the string "true" exactly. Any other text, or
                // null, counts as failure.
                if (StringUtils.equals(response.getData(), "true")) {
                    return true;
                } else {
                    // This throw is caught by the catch below, logged there and replaced by a new
                    // exception of the same type.
                    throw new CopilotReasoningLLMUnableToConnectException();
                }
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("test reasoning llm alive error", e);
                throw new CopilotReasoningLLMUnableToConnectException();
            }
        } else {
            // Unlike testAlive, an unreachable service is reported as the private cloud being
            // unreachable rather than the model.
            throw new AIPrivateCloudUnableToConnectException();
        }
    }

    @Override
    public String generateSubjectDesc(CopilotLLMConfigBean copilotLLMConfigBean, SubjectSchemaBean subjectSchemaBean,
                                      String originDesc) {
        AICloudUrlBean aiCloudUrlBean = copilotConfig.getAICloudUrlBean();
        CopilotRequestBean copilotRequestBean = new CopilotRequestBean();
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("subjectName", subjectSchemaBean.getSubjectName());
        parameters.put("description", originDesc);
        // The table parameter is built by ConnectorUtils.getAITablesParams from the whole subject
        // schema.
        parameters.put("tables", ConnectorUtils.getAITablesParams(subjectSchemaBean));
        copilotRequestBean.setParameters(parameters);
        copilotRequestBean.setLlmConfig(getLlmConfig(copilotLLMConfigBean, aiCloudUrlBean));
        // The base URL is used without a locale. The raw reply data is returned with no status
        // check or parsing.
        CopilotServiceResponse response = copilotService.execute("subject_description", "subject_description",
                copilotRequestBean, fineAIConfig.getFineAIUrl());
        return response.getData();
    }

    @Override
    @Trace
    public PredictionData predict(List<FieldDataDTO> historyPretrainingData) {
        // The lambda's result is returned through the exception handler, which is also given the
        // message "connect predict error".
        return aiExceptionHandler.handleConnectorException(() -> {
            String url = getAICoreSuiteUrl("predict");
            // Builds the body from the DTOs, whose time units are rewritten in place first (see
            // getAIFieldDataBean).
            FieldDataBean pretrainBean = getAIFieldDataBean(historyPretrainingData);
            String body = HttpRequestUtil.post(url, ConversationMapper.write(pretrainBean));
            PredictionMessage predictionMessage = ConversationMapper.read(body, PredictionMessage.class);
            // Only the forecast is returned from the reply.
            return predictionMessage.getForecast();
        }, "connect predict error");
    }

    @Override
    public List<DomainQuestionBean> retrieveQuestions(QuerySentence query, List<DomainQuestionBean> domainQuestions,
                                                      String chatSessionId, String subjectId) {
        return aiExceptionHandler.handleConnectorException(() -> {
            // The logged duration covers building the request and the HTTP post, but not reading
            // the reply.
            long start = System.currentTimeMillis();
            String url = getAICoreSuiteUrl("retrieve/questions");
            RetrieveQuestionsBean retrieveQuestionsBean = new RetrieveQuestionsBean();
            retrieveQuestionsBean.setQuery(ConversationSubjectUtil.replaceSubjectIdIfNeed(query));
            List<RetrieveDomainQuestionBean> retrieveDomainQuestionBeans = domainQuestions.stream()
                    .map(d -> new RetrieveDomainQuestionBean(d.getDomainQuestion(), d.getChildrenQuestion()))
                    .collect(Collectors.toList());
            // Each domain question is sent with its child questions under the snake_case keys the
            // service reads.
            retrieveQuestionsBean.setDomain_questions(retrieveDomainQuestionBeans);
            retrieveQuestionsBean.setSession_id(chatSessionId);
            retrieveQuestionsBean.setSubject_id(ConversationSubjectUtil.getStandardSubjectId(subjectId));
            String body = HttpRequestUtil.post(url, ConversationMapper.write(retrieveQuestionsBean));
            FineLoggerFactory.getLogger().info("retrieve questions took " + (System.currentTimeMillis() - start) + " ms");
            RetrieveQuestionResponse retrieveQuestionResponse = ConversationMapper.read(body, RetrieveQuestionResponse.class);
            // A reply marked unsuccessful becomes AIServerResponseError inside the handler's
            // lambda.
            if (!retrieveQuestionResponse.isSuccessful()) {
                throw new AIServerResponseError("ai retrieve question error");
            }
            // Maps each returned pair back, with domain_question as the domain question and
            // mapping_questions as its children, in reply order.
            return retrieveQuestionResponse.getRetrieveQuestions().stream()
                    .map(r -> new DomainQuestionBean(r.getDomain_question(), r.getMapping_questions()))
                    .collect(Collectors.toList());
        }, "connect retrieveQuestions error");
    }

    @Override
    public List<AnomalySerialDataBean> checkOutliers(List<FieldDataDTO> fieldDataDTOS) {
        return aiExceptionHandler.handleConnectorException(() -> {
            // The same training-data body as predict, with time units normalised in place, is sent
            // to the anomaly detection path.
            String url = getAICoreSuiteUrl("anomaly/detect");
            FieldDataBean aiFieldDataBean = getAIFieldDataBean(fieldDataDTOS);
            String body = HttpRequestUtil.post(url, ConversationMapper.write(aiFieldDataBean));
            AIAnomalyResultResponseBean anomalyResultResponseBean = ConversationMapper.read(body, AIAnomalyResultResponseBean.class);
            // An unsuccessful reply throws inside the handler's lambda, so no partial results are
            // returned.
            if (!anomalyResultResponseBean.isSuccessful()) {
                throw new AIServerResponseError("check outliers fail");
            }
            List<AIAnomalyResultBean> anomalyResults = anomalyResultResponseBean.getAnomaly_results();
            List<AnomalySerialDataBean> anomalyResultBeanList = new ArrayList<>();
            for (AIAnomalyResultBean anomalyResult : anomalyResults) {
                AIAbnormalIntervalBean abnormalInterval = anomalyResult.getAbnormal_interval();
                // Each inner list is converted by AnomalySerialDataBean.getAbnormalIntervalBean
                // with the flag true for rising and false for falling.
                List<List<Integer>> risingList = abnormalInterval.getRising();
                List<AnomalySerialDataBean.IntervalBean> risingIntervals = risingList.stream()
                        .map(list -> AnomalySerialDataBean.getAbnormalIntervalBean(list, true))
                        .collect(Collectors.toList());
                List<List<Integer>> fallingList = abnormalInterval.getFalling();
                List<AnomalySerialDataBean.IntervalBean> fallingIntervals = fallingList.stream()
                        .map(list -> AnomalySerialDataBean.getAbnormalIntervalBean(list, false))
                        .collect(Collectors.toList());

                AIAbnormalIntervalBean steeplyChangingInterval = anomalyResult.getSteeply_changing_interval();
                List<AnomalySerialDataBean.IntervalBean> steeplyRisingList = steeplyChangingInterval
                        .getRising().stream()
                        .map(list -> AnomalySerialDataBean.getAbnormalIntervalBean(list, true))
                        .collect(Collectors.toList());
                List<AnomalySerialDataBean.IntervalBean> steeplyFallingList = steeplyChangingInterval
                        .getFalling().stream()
                        .map(list -> AnomalySerialDataBean.getAbnormalIntervalBean(list, false))
                        .collect(Collectors.toList());

                AnomalySerialDataBean anomalyResultBean = new AnomalySerialDataBean();
                anomalyResultBean.setFieldName(anomalyResult.getFieldName());
                anomalyResultBean.setOutliers(anomalyResult.getOutliers());
                // Rising intervals come first, then falling ones. For example, rising [[2, 4]] and
                // falling [[7, 9]] give two interval beans in that order.
                anomalyResultBean.setAbnormalIntervals(
                        Stream.concat(
                                risingIntervals.stream(), fallingIntervals.stream()
                        ).collect(Collectors.toList())
                );
                // Steep-change intervals are combined in the same order, rising before falling,
                // into their own list.
                anomalyResultBean.setSteeplyChangingIntervals(
                        Stream.concat(
                                steeplyRisingList.stream(), steeplyFallingList.stream()
                        ).collect(Collectors.toList())
                );
                // One result bean per field result, in reply order, with the field name and the
                // outlier list copied unchanged.
                anomalyResultBeanList.add(anomalyResultBean);
            }
            return anomalyResultBeanList;
        }, "connect checkOutliers error");
    }

    @Override
    @Trace
    public Optional<ComparedSentences> getSimilarSentence(QuerySentence comparingSentence, List<ComparedSentences> comparedSentences) {
        return aiExceptionHandler.handleConnectorException(() -> {
            long startTime = System.currentTimeMillis();
            String url = getAICoreSuiteUrl("/sentences/compare");
            SimilarRequestBean similarRequestBean = new SimilarRequestBean();
            // Each candidate is sent as its id with its list of comparing sentences, so the reply
            // can name a match by id.
            List<ComparingSentencesBean> comparingSentencesBeanList = comparedSentences.stream().map(cs -> {
                ComparingSentencesBean querySentence = new ComparingSentencesBean();
                querySentence.setSentences(cs.getComparingSentences());
                querySentence.setId(cs.getId());
                return querySentence;
            }).collect(Collectors.toList());
            similarRequestBean.setSentence(ConversationSubjectUtil.replaceSubjectIdIfNeed(comparingSentence));
            similarRequestBean.setCompare_sentences(comparingSentencesBeanList);
            String body = HttpRequestUtil.post(url, ConversationMapper.write(similarRequestBean));
            FineLoggerFactory.getLogger().info("get similar sentence body: " + body
                    + ", cost " + (System.currentTimeMillis() - startTime) + " ms");
            SimilarResponseBean similarResponseBean = ConversationMapper.read(body, SimilarResponseBean.class);
            // An unsuccessful reply gives an empty Optional, not an exception.
            if (!similarResponseBean.isSuccessful()) {
                return Optional.empty();
            }
            List<String> matchQuestions = similarResponseBean.getMatch_question();
            if (matchQuestions.isEmpty()) {
                return Optional.empty();
            }
            // Only the first matched id is used. It is looked up among the caller's candidates by
            // id, so an id not among them also gives an empty Optional.
            String id = matchQuestions.get(0);
            return comparedSentences.stream().filter(cs -> StringUtils.equals(cs.getId(), id)).findFirst();
        }, "modify intention error");
    }

    public String getAICoreSuiteUrl(String address) {
        // The service base URL without a locale, then "/ai-core-suite/", then the address. With
        // base B, "predict" gives "B/ai-core-suite/predict".
        return String.format("%s/ai-core-suite/%s", fineAIConfig.getFineAIUrl(), address);
    }

    /**
     * Copies the caller's cloud type, API key, model name and params into a non-streaming request
     * config. The params are copied into a new map.
     */
    private CopilotRequestBean.CopilotLLMConfigRequestBean getLlmConfig(CopilotLLMConfigBean copilotLLMConfigBean,
                                                                        AICloudUrlBean aiCloudUrlBean) {
        CopilotRequestBean.CopilotLLMConfigRequestBean copilotLLMConfigRequestBean = new CopilotRequestBean.CopilotLLMConfigRequestBean();
        copilotLLMConfigRequestBean.setStream(false);
        copilotLLMConfigRequestBean.setType(copilotLLMConfigBean.getCloudType());
        copilotLLMConfigRequestBean.setApiKey(copilotLLMConfigBean.getApiKey());
        copilotLLMConfigRequestBean.setModelName(copilotLLMConfigBean.getModelName());
        // Collectors.toMap throws NullPointerException for a null value, so every params entry
        // must have a non-null value.
        copilotLLMConfigRequestBean.setParams(copilotLLMConfigBean.getParams().entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
        return copilotLLMConfigRequestBean;
    }

    @NotNull
    private static FieldDataBean getAIFieldDataBean(List<FieldDataDTO> fieldDataDTOS) {
        // Changes the caller's DTOs in place. A null or empty time unit is left alone, and a value
        // that is not a TimeType constant name makes valueOf throw IllegalArgumentException.
        for (FieldDataDTO fieldDataDTO : fieldDataDTOS) {
            String timeUnit = fieldDataDTO.getTimeUnit();
            if (Strings.isEmpty(timeUnit)) {
                continue;
            }
            TimeType timeType = TimeType.valueOf(timeUnit);
            // Collapses paired time types to one unit. For example, YEAR_MONTH and MONTH both
            // become MONTH, and YEAR_WEEK becomes WEEK. Any other TimeType keeps its original
            // text.
            switch (timeType) {
                case YEAR:
                    fieldDataDTO.setTimeUnit(TimeUnitType.YEAR.toString());
                    break;
                case YEAR_MONTH:
                case MONTH:
                    fieldDataDTO.setTimeUnit(TimeUnitType.MONTH.toString());
                    break;
                case DAY:
                case YEAR_MONTH_DAY:
                    fieldDataDTO.setTimeUnit(TimeUnitType.DAY.toString());
                    break;
                case WEEK:
                case YEAR_WEEK:
                    fieldDataDTO.setTimeUnit(TimeUnitType.WEEK.toString());
                    break;
                case QUARTER:
                case YEAR_QUARTER:
                    fieldDataDTO.setTimeUnit(TimeUnitType.QUARTER.toString());
                    break;
                default:
                    break;
            }
        }
        FieldDataBean fieldDataBean = new FieldDataBean();
        // The changed DTO list itself, not a copy, becomes the "train_data" body.
        fieldDataBean.setTrain_data(fieldDataDTOS);
        return fieldDataBean;
    }

    @lombok.Data
    private static class TableFieldNameBean {
        private String fieldName;
    }

    @lombok.Data
    private static class TableNameBean {
        private String tableName;
        private List<TableFieldNameBean> tableFields = new ArrayList<>();
    }

    @lombok.Data
    private static class TableInfoBean {
        private List<TableNameBean> tables;
    }


    /**
     * Returns the single static instance created when the class was initialised.
     */
    public static FineCopilotConnector getInstance() {
        return INSTANCE;
    }

    @lombok.Data
    private static class AITableAliasesDictionaryBean {
        private List<AITableAliasesBean> table_aliases_dic;
    }

    @lombok.Data
    private static class AITableAliasesBean {
        private String table_name;
        private List<String> aliases;
        private List<AIFieldAliasesBean> fields;
    }

    @lombok.Data
    private static class AIFieldAliasesBean {
        private String field_name;
        private List<String> aliases;
    }

    @lombok.Data
    private static class AIQueryRewriteBean {
        private String analysis_approach;
        private String standard_query;
    }

    @lombok.Data
    private static class AIAnalysisBreakBeanDict {
        private AIAnalysisBreakBean analysis_results;
    }

    @lombok.Data
    private static class InterpretRecommendQuestions {
        private List<String> recommend_questions;
    }

    @lombok.Data
    private static class AIAnalysisBreakBean {
        private List<String> data_analysis_approach;
        private List<String> querys;
    }

    @lombok.Data
    private static class RetrieveQuestionsBean {
        private String session_id;
        private QuerySentence query;
        private String subject_id;
        private List<RetrieveDomainQuestionBean> domain_questions;
    }

    @lombok.Data
    @AllArgsConstructor
    @NoArgsConstructor
    private static class RetrieveDomainQuestionBean {
        private QuerySentence domain_question;
        private List<QuerySentence> mapping_questions;
    }


    @lombok.Data
    private static class PredictionMessage {
        private boolean successful;
        private PredictionData forecast;
    }

    @lombok.Data
    public static class FieldDataBean {
        private List<FieldDataDTO> train_data;
    }

    @lombok.Data
    private static class AIAnomalyResultResponseBean {
        private boolean successful;
        private List<AIAnomalyResultBean> anomaly_results;
    }

    @lombok.Data
    private static class AIAnomalyResultBean {
        private String fieldName;
        private List<Integer> outliers;
        private AIAbnormalIntervalBean abnormal_interval;
        private AIAbnormalIntervalBean steeply_changing_interval;
    }

    @lombok.Data
    private static class AIAbnormalIntervalBean {
        private List<List<Integer>> rising;
        private List<List<Integer>> falling;
    }

    @lombok.Data
    private static class SimilarRequestBean {
        private QuerySentence sentence;
        private List<ComparingSentencesBean> compare_sentences;
    }

    @lombok.Data
    private static class ComparingSentencesBean {
        private String id;
        private List<QuerySentence> sentences;
    }

    @lombok.Data
    private static class RetrieveQuestionResponse {
        private boolean successful;
        private List<RetrieveDomainQuestionBean> retrieveQuestions;

    }

    @lombok.Data
    private static class SimilarResponseBean {
        private boolean successful;
        private List<String> match_question;
    }

    @Data
    private static class NL2DSLRequestBean {
        private QuerySentence preSentence;
        private QuerySentence curSentence;
        private List<SlangListBean> slangs;
        private List<TableDetailBean> modelSchema;
        private String intentType;
        private ChartDataBean lastRoundQueryData;

    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    private static class IntentionTypeRequestBean {
        private QuerySentence preSentence;
        private QuerySentence curSentence;
        private List<SlangListBean> slangs;
        private List<TableDetailBean> modelSchema;
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    private static class QueryDecompositionBean {
        private List<TableDetailBean> modelSchema;
        private List<SlangListBean> slangs;
        private QuerySentence sentence;
    }
}
