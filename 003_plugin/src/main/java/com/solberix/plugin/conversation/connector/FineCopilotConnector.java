/*
 * Sends the plugin's AI requests to a remote AI service and turns the replies into plugin beans.
 * Most methods fill a parameter map or a private request bean and call copilotService.execute with
 * an assistant or task name, the LLM settings and a base URL from fineAIConfig; they then parse
 * the reply data with fastjson or ModelUtils. Prediction, anomaly detection, question retrieval
 * and sentence comparison instead POST JSON straight to ai-core-suite endpoints through
 * HttpRequestUtil, inside aiExceptionHandler wrappers. The only state kept between calls is the
 * per-subject alias progress record in aliasConfigProgressCache, which
 * getTableFieldAliasesSegmentLoop writes as it works.
 */
package com.solberix.plugin.conversation.connector;

import com.alibaba.fastjson2.JSONException;
import com.alibaba.fastjson2.JSONObject;
import com.fasterxml.jackson.core.type.TypeReference;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.connector.utils.CopilotStatusChecker;
import com.solberix.plugin.ai.base.model.ModelUtils;
import com.solberix.plugin.ai.base.model.bi.basic.TimeType;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.intent.base.TimeUnitType;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.schema.SubjectModelSchemaBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.business.BusinessRuleBean;
import com.solberix.plugin.conversation.bean.chat.AIDSLResponseBean;
import com.solberix.plugin.conversation.bean.chat.AIIntentClassifyResponseBean;
import com.solberix.plugin.conversation.bean.chat.AIQuotedContentBean;
import com.solberix.plugin.conversation.bean.chat.IntentionType;
import com.solberix.plugin.conversation.bean.common.ComparedSentences;
import com.solberix.plugin.conversation.bean.copilot.AliasConfigProgressBean;
import com.solberix.plugin.conversation.bean.copilot.AnalysisBreakBean;
import com.solberix.plugin.conversation.bean.copilot.AnomalySerialDataBean;
import com.solberix.plugin.conversation.bean.copilot.ChartDataBean;
import com.solberix.plugin.conversation.bean.copilot.CopilotSubjectInfoBean;
import com.solberix.plugin.conversation.bean.copilot.FieldAliasesBean;
import com.solberix.plugin.conversation.bean.copilot.KnowledgeBean;
import com.solberix.plugin.conversation.bean.copilot.SchemaLinkResponse;
import com.solberix.plugin.conversation.bean.copilot.SlangListBean;
import com.solberix.plugin.conversation.bean.copilot.SubjectInfo;
import com.solberix.plugin.conversation.bean.copilot.SubjectSelectResponseBean;
import com.solberix.plugin.conversation.bean.copilot.TableDetailBean;
import com.solberix.plugin.conversation.bean.copilot.TableFieldAliasesBean;
import com.solberix.plugin.conversation.bean.outlier.OutlierFieldDataBean;
import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.bean.session.domain.question.DomainQuestionBean;
import com.solberix.plugin.conversation.connector.bean.CodeAgentConclusionKnowledgeRequestBean;
import com.solberix.plugin.conversation.connector.config.AliasConfigProgressCache;
import com.solberix.plugin.conversation.connector.utils.ConnectorUtils;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.AnalysisSummaryDTO;
import com.solberix.plugin.conversation.dto.CustomWordsAliasesDTO;
import com.solberix.plugin.conversation.dto.FieldDataDTO;
import com.solberix.plugin.conversation.dto.PredictionData;
import com.solberix.plugin.conversation.exception.AIInvalidFormatError;
import com.solberix.plugin.conversation.exception.AIServerError;
import com.solberix.plugin.conversation.exception.AIServerResponseError;
import com.solberix.plugin.conversation.exception.ai.AIFineAIConnectError;
import com.solberix.plugin.conversation.exception.ai.AILLMConnectError;
import com.solberix.plugin.conversation.exception.ai.AIOutlierCheckError;
import com.solberix.plugin.conversation.exception.ai.AIPredictError;
import com.solberix.plugin.conversation.exception.copilot.CopilotReasoningLLMUnableToConnectException;
import com.solberix.plugin.conversation.exception.handler.AIExceptionHandler;
import com.solberix.plugin.conversation.i18n.impl.ConversationLocaleMarkCenter;
import com.solberix.plugin.conversation.i18n.impl.FineAIOpsBaseUrlMark;
import com.solberix.plugin.conversation.i18n.utils.ConversationI18nUtils;
import com.solberix.plugin.conversation.repository.BusinessRuleRepo;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.skywalking.apm.toolkit.trace.Trace;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@AutoBind
public class FineCopilotConnector implements CopilotConnector {

    /**
     * Progress records are keyed by subject id. getTableFieldAliasesSegmentLoop keeps putting the
     * same AliasConfigProgressBean back after each step, so anyone reading the cache during a long
     * run sees the table now in work and the success and failure lists so far.
     */
    private final AliasConfigProgressCache aliasConfigProgressCache = ConversationContext.getBean(AliasConfigProgressCache.class);

    private final CopilotConfig copilotConfig = CopilotConfig.getInstance();

    /**
     * The static instance is built when the class is initialised, and that runs every instance
     * field initialiser. ConversationContext.getBean must therefore be able to supply the cache,
     * exception handler and rule repository by the time this class is first touched.
     */
    private static final FineCopilotConnector INSTANCE = new FineCopilotConnector();

    /**
     * Wraps the lambdas of testAlive, testReasoningLLMAlive, predict, retrieveQuestions,
     * schemaLinkByKnowledge, checkOutliers and getSimilarSentence, each with its own fallback
     * message string.
     */
    private final AIExceptionHandler aiExceptionHandler = ConversationContext.getBean(AIExceptionHandler.class);
    /**
     * Source of every base URL used here: the default URL, a per-locale URL, or a per-locale URL
     * for a given cloud URL bean.
     */
    private final FineAIConfig fineAIConfig = FineAIConfigImpl.getInstance();
    private final BusinessRuleRepo businessRuleRepo = ConversationContext.getBean(BusinessRuleRepo.class);
    private final CopilotService copilotService = CopilotService.getInstance();

    /**
     * Generates aliases for all tables in one request and writes them onto the passed beans in
     * place; the same list is returned. The service sees only table and field names, never the
     * existing aliases. A reply that cannot be parsed makes fastjson throw, and that exception is
     * not caught here.
     */
    @Override
    public List<TableFieldAliasesBean> getTableFieldAliases(List<TableFieldAliasesBean> tableFieldAliasesBeans, UserAuthority userAuthority, CopilotLLMConfigBean copilotLLMConfigBean) {
        // Each input table becomes a TableNameBean that carries only field names. Duplicate field
        // names are sent as given; the segment loop is the variant that removes duplicates.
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
        String tableInfo = CopilotUtils.write(tableInfoBean);
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("table_aliases_info", tableInfo);

        // The app id is the cloud maintenance id, or an empty string when that id is null or
        // empty. Every execute call that takes an app id in this class builds it the same way.
        String cloudOperationMaintenanceId = MarketConfig.getInstance().getCloudOperationMaintenanceId();
        String appId = Strings.isEmpty(cloudOperationMaintenanceId) ? "" : cloudOperationMaintenanceId;
        // The fixed Chinese text is the user message that asks for aliases. The table list itself
        // goes in the table_aliases_info parameter, and the URL is chosen by the user's language.
        CopilotServiceResponse request = copilotService.execute("aliases_assistant", "alias_generator",
                copilotLLMConfigBean, parameters, appId, userAuthority.getUserId(), "", "", "", "请帮我生成同义词", fineAIConfig.getFineAIUrl(ConversationI18nUtils.getLanguage(userAuthority.getUserId())));
        String data = request.getData();
        FineLoggerFactory.getLogger().info("Copilot 自动生成同义词: " + data);
        // The reply must be a JSON object whose table_aliases_dic key holds a list of tables, each
        // with table_name, aliases and fields entries.
        AITableAliasesDictionaryBean aiTableAliasesDictionaryBeans = JSONObject.parseObject(data, AITableAliasesDictionaryBean.class);

        // 填入表和字段的同义词
        List<AITableAliasesBean> tableAliasesBeanList = aiTableAliasesDictionaryBeans.getTable_aliases_dic();
        // Tables and fields are matched by name. Tables missing from the reply are left as they
        // are, and fields missing from a listed table get an empty list.
        Map<String, AITableAliasesBean> aiTableAliasesBeanMap = new HashMap<>();
        // If the reply lists the same table name twice, the later entry overwrites the earlier one
        // in this map.
        for (AITableAliasesBean aiTableAliasesBean : tableAliasesBeanList) {
            aiTableAliasesBeanMap.put(aiTableAliasesBean.getTable_name(), aiTableAliasesBean);
        }
        for (TableFieldAliasesBean tableFieldAliasesBean : tableFieldAliasesBeans) {
            AITableAliasesBean aiTableFieldAliasesBean = aiTableAliasesBeanMap.get(tableFieldAliasesBean.getName());
            if (aiTableFieldAliasesBean == null) {
                continue;
            }
            // Table aliases are set here, but clearTableNameAliases below overwrites them, so the
            // returned beans end up with empty table aliases.
            tableFieldAliasesBean.setTableAliases(aiTableFieldAliasesBean.getAliases());
            Map<String, List<String>> aiFieldAliasesBeanMap = new HashMap<>();
            // Field names are matched exactly. For a field listed twice in the reply, the later
            // alias list wins.
            for (AIFieldAliasesBean aiFieldAliasesBean : aiTableFieldAliasesBean.getFields()) {
                aiFieldAliasesBeanMap.put(aiFieldAliasesBean.getField_name(), aiFieldAliasesBean.getAliases());
            }
            for (FieldAliasesBean fieldAliasesBean : tableFieldAliasesBean.getTableFields()) {
                // Each field the reply leaves out gets its own new empty list rather than a shared
                // one. A field named twice in the input gets the same alias list both times,
                // because the lookup is by name.
                fieldAliasesBean.setFieldAliases(aiFieldAliasesBeanMap.getOrDefault(fieldAliasesBean.getFieldName(), new ArrayList<>()));
            }
        }
        clearTableNameAliases(tableFieldAliasesBeans);
        return tableFieldAliasesBeans;
    }

    /**
     * Replaces every table's aliases with Collections.emptyList(), which is immutable. Code that
     * later adds to the table aliases of a returned bean would get an
     * UnsupportedOperationException unless it sets a new list first.
     */
    private static void clearTableNameAliases(List<TableFieldAliasesBean> tableFieldAliasesBeans) {
        tableFieldAliasesBeans.forEach(tableFieldAliasesBean -> tableFieldAliasesBean.setTableAliases(Collections.emptyList()));
    }

    /**
     * Highest number of fields sent to the alias generator in one request by
     * getTableFieldAliasesSegmentLoop.
     */
    private static final int EPOCH_FIELD_NUM = 30;

    /**
     * Generates aliases one table at a time, and splits each table's fields into rounds so that no
     * single request grows too large. It records progress under subjectId in the cache and writes
     * aliases onto the passed beans in place. A table that fails is recorded as failed and
     * skipped; only a version mismatch stops the whole run. The returned list is the input list.
     */
    @Override
    public List<TableFieldAliasesBean> getTableFieldAliasesSegmentLoop(String subjectId, List<TableFieldAliasesBean> tableFieldAliasesBeans, UserAuthority userAuthority, CopilotLLMConfigBean copilotLLMConfigBean, @Nullable AICloudUrlBean aiCloudUrlBean) {
        String cloudOperationMaintenanceId = MarketConfig.getInstance().getCloudOperationMaintenanceId();
        String appId = Strings.isEmpty(cloudOperationMaintenanceId) ? "" : cloudOperationMaintenanceId;
        // The progress bean starts with the table count as its total, an empty current-table name
        // and empty success and failure lists. It is put into the cache before the first table so
        // that a reader sees a run has started.
        AliasConfigProgressBean aliasConfigProgressBean = new AliasConfigProgressBean(subjectId, tableFieldAliasesBeans.size(), "", new ArrayList<>(), new ArrayList<>());
        aliasConfigProgressCache.putAliasConfigProgressCache(subjectId, aliasConfigProgressBean);
        // A null cloud URL bean falls back to the configured one. The result is used to pick the
        // service URL for every request in this run.
        AICloudUrlBean cloudUrlBean = aiCloudUrlBean == null ? copilotConfig.getAICloudUrlBean() : aiCloudUrlBean;
        for (TableFieldAliasesBean tableFieldAliasesBean : tableFieldAliasesBeans) {
            try {
                // The current table name is published before any request for that table is sent,
                // so the cache shows which table is in work even while a call hangs.
                aliasConfigProgressBean.setCurrentTableName(tableFieldAliasesBean.getName());
                aliasConfigProgressCache.putAliasConfigProgressCache(subjectId, aliasConfigProgressBean);
                int tableFieldSize = tableFieldAliasesBean.getTableFields().size();
                // Fields are sent in rounds of EPOCH_FIELD_NUM. The round count is size / 30 rounded
                // up. With 65 fields that gives 3 rounds covering [0,30), [30,60) and [60,65). With
                // exactly 60 fields it gives 2 rounds, and with 0 fields none.
                int epoch = (tableFieldSize + EPOCH_FIELD_NUM - 1) / EPOCH_FIELD_NUM; // 分 epoch 轮进行，表内字段的同义词生成
                for (int i = 0; i < epoch; i++) {
                    int currentFieldStart = i * EPOCH_FIELD_NUM;
                    int currentFieldEnd = Math.min((i + 1) * EPOCH_FIELD_NUM, tableFieldSize);
                    TableNameBean tableNameBean = new TableNameBean();
                    tableNameBean.setTableName(tableFieldAliasesBean.getName());
                    // Although named for table names, this set holds the field names already put
                    // into this round. A name repeated inside one round is sent only once, yet
                    // both copies later get the same aliases through the lookup by name. A repeat
                    // that falls in another round is sent again.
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
                    // Each request carries only the current table, which is why the reply is read
                    // from its first entry below.
                    tableInfoBean.setTables(Collections.singletonList(tableNameBean));
                    String tableInfo = CopilotUtils.write(tableInfoBean);
                    Map<String, Object> parameters = new HashMap<>();
                    parameters.put("table_aliases_info", tableInfo);
                    AITableAliasesDictionaryBean aiTableAliasesDictionaryBeans = null;
                    // Up to ten attempts per round. The counter drops on every pass, whether the
                    // parse failed or not.
                    int times = 10;
                    // The loop stops as soon as a parse gives a non-null bean. A reply that parses
                    // to null, such as null data, also counts as a failed attempt, even though
                    // nothing is logged for it.
                    while (aiTableAliasesDictionaryBeans == null && times > 0) {
                        try {
                            CopilotServiceResponse request = copilotService.execute("aliases_assistant", "alias_generator",
                                    copilotLLMConfigBean, parameters, appId, userAuthority.getUserId(), "", "", "", "请帮我生成同义词", fineAIConfig.getFineAIUrl(ConversationI18nUtils.getLanguage(userAuthority.getUserId()), cloudUrlBean));
                            String data = request.getData();
                            FineLoggerFactory.getLogger().info("epoch:" + i + "/" + epoch + " Copilot 自动生成同义词: " + data);
                            aiTableAliasesDictionaryBeans = JSONObject.parseObject(data, AITableAliasesDictionaryBean.class);
                        } catch (JSONException e) {
                            FineLoggerFactory.getLogger().error("aliases config failed in epoch " + i + "/" + epoch + " retrying times :" + times);
                        }
                        times--;
                    }
                    // Reached when all ten attempts failed to parse. The error is caught by the
                    // per-table catch, so the table is marked failed and the run goes on to the
                    // next table.
                    if (aiTableAliasesDictionaryBeans == null) {
                        throw new CopilotServerError("copilot auto aliases config failed");
                    }
                    List<AITableAliasesBean> tableAliasesBeanList = aiTableAliasesDictionaryBeans.getTable_aliases_dic();
                    // The first entry is used whatever table name it carries. An empty
                    // table_aliases_dic list makes get(0) throw, and that too marks the table
                    // failed.
                    AITableAliasesBean aiTableFieldAliasesBean = tableAliasesBeanList.get(0);
                    // Set again in each round, so after the loop the table aliases come from the
                    // last round; clearTableNameAliases empties them at the end anyway.
                    tableFieldAliasesBean.setTableAliases(aiTableFieldAliasesBean.getAliases());
                    Map<String, List<String>> aiFieldAliasesBeanMap = new HashMap<>();
                    for (AIFieldAliasesBean aiFieldAliasesBean : aiTableFieldAliasesBean.getFields()) {
                        aiFieldAliasesBeanMap.put(aiFieldAliasesBean.getField_name(), aiFieldAliasesBean.getAliases());
                    }
                    List<FieldAliasesBean> tableFields = tableFieldAliasesBean.getTableFields();
                    // Only fields inside this round's range [start, end) are written, which leaves
                    // earlier rounds' results in place. For example, the third round of a 65-field
                    // table writes fields 60 to 64 only.
                    for (int n = currentFieldStart; n < currentFieldEnd; n++) {
                        FieldAliasesBean fieldAliasesBean = tableFields.get(n);
                        fieldAliasesBean.setFieldAliases(aiFieldAliasesBeanMap.getOrDefault(fieldAliasesBean.getFieldName(), new ArrayList<>()));
                    }
                }
                // A table is counted as a success only after every one of its rounds has finished.
                aliasConfigProgressBean.getCurrentSuccessTableNames().add(tableFieldAliasesBean.getName());
            } catch (CopilotVersionMismatchException e) {
                throw e;
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("failed to auto config alias for table : " + tableFieldAliasesBean.getName(), e);
                aliasConfigProgressBean.getCurrentFailedTableNames().add(tableFieldAliasesBean.getName());
            }
            // Progress is stored after every table, whether it succeeded or failed.
            aliasConfigProgressCache.putAliasConfigProgressCache(subjectId, aliasConfigProgressBean);
        }

        clearTableNameAliases(tableFieldAliasesBeans);
        return tableFieldAliasesBeans;
    }

    @Override
    public List<String> getRecommendList(List<TableFieldAliasesBean> tableFieldAliasesBeans, UserAuthority userAuthority, CopilotLLMConfigBean copilotLLMConfigBean) {
        StringBuilder tableInfo = new StringBuilder();
        tableFieldAliasesBeans.forEach(tableFieldAliasesBean -> {
            // Each table writes a labelled name line, then a labelled line of table aliases joined
            // by "、" only when it has aliases. Each field writes a labelled field entry, and a
            // labelled alias list followed by a line break only when its alias list is not empty.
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
        // This assistant gets the tables as formatted text under table_info, not as the JSON that
        // the alias calls send.
        parameters.put("table_info", tableInfo.toString());
        String cloudOperationMaintenanceId = MarketConfig.getInstance().getCloudOperationMaintenanceId();
        String appId = Strings.isEmpty(cloudOperationMaintenanceId) ? "" : cloudOperationMaintenanceId;
        CopilotServiceResponse request = copilotService.execute("recommend_questions_assistant",
                "recommend_questions_generator", copilotLLMConfigBean, parameters, appId,
                userAuthority.getUserId(), "", "", "", "请帮我生成推荐问题", fineAIConfig.getFineAIUrl(ConversationI18nUtils.getLanguage(userAuthority.getUserId())));
        String data = request.getData();
        JSONObject results = JSONObject.parseObject(data);
        // The questions are read from results.recommend_questions in the reply. Each element is
        // converted to String.
        List<String> recommendList = results.getJSONObject("results").getList("recommend_questions", String.class);
        FineLoggerFactory.getLogger().info("Copilot 推荐问题: " + data);
        // 解析data中的推荐问题字段并返回
        return recommendList;
    }

    @Override
    public @Nullable AnalysisSummaryDTO analysisSummary(String analysisInfo, UserAuthority userAuthority, CopilotLLMConfigBean copilotLLMConfigBean) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("analysis_info", analysisInfo);
        String cloudOperationMaintenanceId = MarketConfig.getInstance().getCloudOperationMaintenanceId();
        String appId = Strings.isEmpty(cloudOperationMaintenanceId) ? "" : cloudOperationMaintenanceId;
        CopilotServiceResponse request = copilotService.execute("report_analysis_assistant",
                "report_analysis_generator", copilotLLMConfigBean, parameters, appId,
                userAuthority.getUserId(), "", "", "", "请给出结论和建议", fineAIConfig.getFineAIUrl(ConversationI18nUtils.getLanguage(userAuthority.getUserId())));
        String data = request.getData();
        try {
            JSONObject results = JSONObject.parseObject(data);

            // fastjson gives null for null data, and this check turns that into a null result,
            // matching the @Nullable return.
            if (results == null) {
                return null;
            }

            FineLoggerFactory.getLogger().info("Copilot 分析生成报告: " + data);
            AnalysisSummaryDTO analysisSummaryDTO = new AnalysisSummaryDTO();
            // Both values come from the nested analysis_results object; the reply's conclusion
            // field fills the DTO's summarize property.
            analysisSummaryDTO.setRecommendation(results.getJSONObject("analysis_results").getString("recommendation"));
            analysisSummaryDTO.setSummarize(results.getJSONObject("analysis_results").getString("conclusion"));
            return analysisSummaryDTO;
        } catch (JSONException e) {
            throw new AIInvalidFormatError();
        }
    }

    @Override
    @Trace
    public AnalysisBreakBean analysisBreakDown(SubjectSchemaBean subjectSchemaBean, String query, String subjectId, @Nullable String modelId, UserAuthority userAuthority, CopilotLLMConfigBean copilotLLMConfigBean, Map<String, Boolean> fuzzMatchMap) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("tableSchemas", ConnectorUtils.getAITablesParams(subjectSchemaBean, fuzzMatchMap));
        String cloudOperationMaintenanceId = MarketConfig.getInstance().getCloudOperationMaintenanceId();
        String appId = Strings.isEmpty(cloudOperationMaintenanceId) ? "" : cloudOperationMaintenanceId;
        CopilotServiceResponse response = copilotService.execute("query_analysis_assistant", "analysis_breakdown_generator",
                copilotLLMConfigBean, parameters, appId, userAuthority.getUserId(), "", "", "", query, fineAIConfig.getFineAIUrl(ConversationI18nUtils.getLanguage(userAuthority.getUserId())));
        String data = response.getData();
        FineLoggerFactory.getLogger().info("Copilot 思路拆解: " + data);

        // The reply must hold an analysis_results object with data_analysis_approach and querys
        // lists. These are copied unchanged into the returned bean.
        AIAnalysisBreakBeanDict analysisBreakBeanDict = JSONObject.parseObject(data, AIAnalysisBreakBeanDict.class);
        AnalysisBreakBean analysisBreakBean = new AnalysisBreakBean();
        analysisBreakBean.setAnalysis(analysisBreakBeanDict.getAnalysis_results().getData_analysis_approach());
        analysisBreakBean.setQuestions(analysisBreakBeanDict.getAnalysis_results().getQuerys());

        return analysisBreakBean;
    }
    @Override
    @Trace
    public String queryRewrite(SubjectSchemaBean subjectSchemaBean, QuerySentence querySentence, String subjectId, @Nullable String modelId, UserAuthority userAuthority, CopilotLLMConfigBean copilotLLMConfigBean, @Nullable QuerySentence lastRoundQuery, List<CustomWordsAliasesDTO> customerWordsAliases, Map<String, Boolean> fuzzMatchMap) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("currentQuery", querySentence);
        // lastRoundQuery may be null; the entry is still put into the map with a null value.
        parameters.put("previousQuery", lastRoundQuery);

        parameters.put("subject", getSubjectInfoBean(subjectSchemaBean, modelId, customerWordsAliases, fuzzMatchMap));

        String cloudOperationMaintenanceId = MarketConfig.getInstance().getCloudOperationMaintenanceId();
        String appId = Strings.isEmpty(cloudOperationMaintenanceId) ? "" : cloudOperationMaintenanceId;

        // The user message is empty here; everything the assistant needs is in parameters.
        CopilotServiceResponse response = copilotService.execute("query_rewrite_assistant", "query_rewrite_generator",
                copilotLLMConfigBean, parameters, appId, userAuthority.getUserId(), "", "", "", "", fineAIConfig.getFineAIUrl(ConversationI18nUtils.getLanguage(userAuthority.getUserId())));
        // The status code is checked before the data is read, so a failed call raises an error
        // instead of reaching the parser.
        checkStatusCode(response);
        String data = response.getData();
        FineLoggerFactory.getLogger().info("Query rewrite response:" + data);
        // Strips a leading and a trailing triple backtick one at a time. For example,
        // "```{\"standard_query\":\"q\"}```" becomes "{\"standard_query\":\"q\"}". Data with no
        // fence passes through unchanged.
        if (data.startsWith("```")) {
            data = data.substring(3);
        }
        if (data.endsWith("```")) {
            data = data.substring(0, data.length() - 3);
        }
        try {
            AIQueryRewriteBean queryRewriteBean = JSONObject.parseObject(data, AIQueryRewriteBean.class);
            FineLoggerFactory.getLogger().info(String.format("Query rewrite原问题：%s \n分析思路:%s \n标准问题：%s", querySentence.getQuery(), queryRewriteBean.getAnalysis_approach(), queryRewriteBean.getStandard_query()));
            return queryRewriteBean.getStandard_query();
        } catch (JSONException e) {
            throw new CopilotJsonResponseException(data);
        }
    }

    @Override
    public AIIntentClassifyResponseBean intentionClassify(QuerySentence currentSentence, @Nullable QuerySentence quotedSentence, SubjectModelSchemaBean subjectModelSchemaBean, CopilotLLMConfigBean copilotLLMConfigBean, List<BusinessRuleBean> currentSubjectBusinessRuleBeanList, List<BusinessRuleBean> globalBusinessRuleBeanList, Locale language, Map<String, Boolean> fuzzMathMap) {
        IntentionTypeRequestBean intentionTypeRequestBean = new IntentionTypeRequestBean();
        intentionTypeRequestBean.setQuotedSentence(quotedSentence);
        intentionTypeRequestBean.setCurSentence(currentSentence);
        // Each business rule is turned into a KnowledgeBean. Subject rules and global rules go in
        // separate lists, so the service can tell them apart.
        intentionTypeRequestBean.setKnowledges(currentSubjectBusinessRuleBeanList.stream().map(KnowledgeBean::of).collect(Collectors.toList()));
        intentionTypeRequestBean.setGlobalKnowledges(globalBusinessRuleBeanList.stream().map(KnowledgeBean::of).collect(Collectors.toList()));
        List<TableDetailBean> tableDetailBeans = ConnectorUtils.getAITablesParams(subjectModelSchemaBean, fuzzMathMap);
        intentionTypeRequestBean.setModelSchema(tableDetailBeans);

        try {
            // The request bean is turned into a map through its Lombok getters, so the map keys
            // are the bean's property names. The slangs property is never set here.
            Map<String, Object> params = ModelUtils.mapper.convertValue(intentionTypeRequestBean, new TypeReference<Map<String, Object>>() {
            });
            CopilotRequestBean copilotRequestBean = new CopilotRequestBean();
            copilotRequestBean.setParameters(params);
            copilotRequestBean.setLlmConfig(getLlmConfig(copilotLLMConfigBean, copilotConfig.getAICloudUrlBean()));
            // This execute overload takes the whole request bean and a URL chosen by the given
            // locale, not by the user's language setting.
            CopilotServiceResponse response = copilotService.execute("intelligent", "intent/recognition", copilotRequestBean,
                    fineAIConfig.getFineAIUrl(language));
            checkStatusCode(response);
            Object data = response.getData();
            // The data is turned back into a string before ModelUtils parses it into the result
            // bean.
            return ModelUtils.read(data.toString(), AIIntentClassifyResponseBean.class);
        } catch (RuntimeException e) {
            throw e;
        }
    }

    @Override
    public AIIntentClassifyResponseBean intentionRecognition(QuerySentence currentSentence, @Nullable QuerySentence quotedSentence,
                                                             SubjectModelSchemaBean subjectModelSchemaBean,
                                                             CopilotLLMConfigBean copilotLLMConfigBean,
                                                             List<BusinessRuleBean> currentSubjectBusinessRuleBeanList, List<BusinessRuleBean> globalBusinessRuleBeanList,
                                                             Locale language, Map<String, Boolean> fuzzMathMap,
                                                             List<KnowledgeBean> matchedKnowledgeBeans) {

        IntentionTypeRequestBean intentionTypeRequestBean = new IntentionTypeRequestBean();
        intentionTypeRequestBean.setQuotedSentence(quotedSentence);
        intentionTypeRequestBean.setCurSentence(currentSentence);
        // Subject rules come first, then the matched knowledge. A null matchedKnowledgeBeans adds
        // nothing, and an empty one has the same effect.
        intentionTypeRequestBean.setKnowledges(Stream.concat(currentSubjectBusinessRuleBeanList.stream().map(KnowledgeBean::of),
                matchedKnowledgeBeans == null ? Stream.empty() : matchedKnowledgeBeans.stream()).collect(Collectors.toList()));
        intentionTypeRequestBean.setGlobalKnowledges(globalBusinessRuleBeanList.stream().map(KnowledgeBean::of).collect(Collectors.toList()));
        List<TableDetailBean> tableDetailBeans = ConnectorUtils.getAITablesParams(subjectModelSchemaBean, fuzzMathMap);
        intentionTypeRequestBean.setModelSchema(tableDetailBeans);

        try {
            Map<String, Object> params = ModelUtils.mapper.convertValue(intentionTypeRequestBean, new TypeReference<Map<String, Object>>() {
            });
            CopilotRequestBean copilotRequestBean = new CopilotRequestBean();
            copilotRequestBean.setParameters(params);
            copilotRequestBean.setLlmConfig(getLlmConfig(copilotLLMConfigBean, copilotConfig.getAICloudUrlBean()));
            CopilotServiceResponse response = copilotService.execute("intelligent", "logic/chain/intent/recognition", copilotRequestBean,
                    fineAIConfig.getFineAIUrl(language));
            checkStatusCode(response);
            Object data = response.getData();
            return ModelUtils.read(data.toString(), AIIntentClassifyResponseBean.class);
        } catch (RuntimeException e) {
            throw e;
        }
    }

    @Override
    public AIDSLResponseBean queryToDSL(QuerySentence currentSentence, AIQuotedContentBean aiQuotedContentBean, List<String> tasks, SubjectModelSchemaBean subjectModelSchemaBean, CopilotLLMConfigBean copilotLLMConfigBean, List<BusinessRuleBean> currentSubjectBusinessRuleBeanList, List<BusinessRuleBean> globalBusinessRuleBeanList,
                                        IntentionType intentionType, Locale language, Map<String, Boolean> fuzzMatchMap) {
        return logicChainQueryToDSL(currentSentence, aiQuotedContentBean, tasks, subjectModelSchemaBean, copilotLLMConfigBean,
                currentSubjectBusinessRuleBeanList, globalBusinessRuleBeanList, intentionType, language, fuzzMatchMap, null, null);
    }

    @Override
    public AIDSLResponseBean logicChainQueryToDSL(QuerySentence currentSentence, AIQuotedContentBean aiQuotedContentBean, List<String> tasks, SubjectModelSchemaBean subjectModelSchemaBean, CopilotLLMConfigBean copilotLLMConfigBean, List<BusinessRuleBean> currentSubjectBusinessRuleBeanList, List<BusinessRuleBean> globalBusinessRuleBeanList, IntentionType intentionType, Locale language, Map<String, Boolean> fuzzMatchMap, List<DisambiguationBean> disambiguationBeans, List<KnowledgeBean> matchedKnowledgeBeans) {
        // aiQuotedContentBean must not be null, although the quoted sentence, results and
        // conclusion inside it may be.
        QuerySentence quotedSentence = aiQuotedContentBean.getQuotedSentence();
        NL2DSLRequestBean nl2DSLRequestBean = new NL2DSLRequestBean();
        nl2DSLRequestBean.setQuotedSentence(quotedSentence);
        nl2DSLRequestBean.setCurSentence(currentSentence);
        // The intent type is sent as its string value, so intentionType must not be null.
        nl2DSLRequestBean.setIntentType(intentionType.getValue());
        nl2DSLRequestBean.setTasks(tasks);
        nl2DSLRequestBean.setKnowledges(Stream.concat(currentSubjectBusinessRuleBeanList.stream().map(KnowledgeBean::of),
                matchedKnowledgeBeans == null ? Stream.empty() : matchedKnowledgeBeans.stream()).collect(Collectors.toList()));
        nl2DSLRequestBean.setGlobalKnowledges(globalBusinessRuleBeanList.stream().map(KnowledgeBean::of).collect(Collectors.toList()));
        List<TableDetailBean> tableDetailBeans = ConnectorUtils.getAITablesParams(subjectModelSchemaBean, fuzzMatchMap);
        nl2DSLRequestBean.setModelSchema(tableDetailBeans);
        nl2DSLRequestBean.setQuotedResults(aiQuotedContentBean.getQuotedResults());
        nl2DSLRequestBean.setQuotedConclusion(aiQuotedContentBean.getQuotedConclusion());
        Map<String, Object> params = ModelUtils.mapper.convertValue(nl2DSLRequestBean, new TypeReference<Map<String, Object>>() {
        });
        // The disambiguation list is added after the bean-to-map conversion, so it enters the map
        // as the original list object.
        if (disambiguationBeans != null) {
            params.put("disambiguationList", disambiguationBeans);
        }
        CopilotRequestBean copilotRequestBean = new CopilotRequestBean();
        copilotRequestBean.setParameters(params);
        copilotRequestBean.setLlmConfig(getLlmConfig(copilotLLMConfigBean, copilotConfig.getAICloudUrlBean()));
        // The choice turns on null only. An empty disambiguation list still selects
        // logic/chain/nl2dsl and sends an empty disambiguationList.
        String task = disambiguationBeans == null ? "nl2dsl" : "logic/chain/nl2dsl";
        CopilotServiceResponse response = copilotService.execute("intelligent", task, copilotRequestBean,
                fineAIConfig.getFineAIUrl(language));
        checkStatusCode(response);
        FineLoggerFactory.getLogger().info("[CopilotConnector]queryToDSL response: " + response.getData());
        // dsl and completedQuery must be strings or absent in the reply data. A value of any other
        // type makes the cast throw ClassCastException.
        String dsl = (String) response.getDataValue("dsl");
        String completedQuery = (String) response.getDataValue("completedQuery");
        AIDSLResponseBean aidslResponseBean = new AIDSLResponseBean();
        aidslResponseBean.setDsl(dsl);
        aidslResponseBean.setCompletedQuery(completedQuery);
        // fields must be present as a JSON array. Each element is turned into a string, so numbers
        // or nested objects come back as their text form.
        JSONArray fields = (JSONArray) response.getDataValue("fields");
        List<String> fieldStrList = fields.toUnmodifiableList()
                .stream()
                .map(Object::toString)
                .collect(Collectors.toList());
        aidslResponseBean.setFields(fieldStrList);
        return aidslResponseBean;
    }

    /**
     * Treats a missing or empty status code as a server error. Any other code is handed to
     * CopilotStatusChecker.checkCode, which decides what to do with it.
     */
    private static void checkStatusCode(CopilotServiceResponse response) {
        String statusCode = response.getStatusCode();
        if (StringUtils.isEmpty(statusCode)) {
            throw new AIServerError();
        }
        CopilotStatusChecker.checkCode(statusCode);
    }

    @Override
    public SubjectSelectResponseBean copilotSelectSubject(QuerySentence question, List<SubjectInfo> subjectInfoList, List<BusinessRuleBean> globalBusinessRuleBeanList, CopilotLLMConfigBean copilotLLMConfigBean, Locale language) {
        SelectSubjectRequestBean selectSubjectRequestBean = new SelectSubjectRequestBean();
        selectSubjectRequestBean.setSubjectInfos(subjectInfoList);
        selectSubjectRequestBean.setCurSentence(question);
        selectSubjectRequestBean.setGlobalKnowledges(globalBusinessRuleBeanList.stream().map(KnowledgeBean::of).collect(Collectors.toList()));

        Map<String, Object> params = ModelUtils.mapper.convertValue(selectSubjectRequestBean, new TypeReference<Map<String, Object>>() {
        });
        CopilotRequestBean copilotRequestBean = new CopilotRequestBean();
        copilotRequestBean.setParameters(params);
        copilotRequestBean.setLlmConfig(getLlmConfig(copilotLLMConfigBean, copilotConfig.getAICloudUrlBean()));
        CopilotServiceResponse response = copilotService.execute("intelligent", "select/subject", copilotRequestBean,
                fineAIConfig.getFineAIUrl(language));
        checkStatusCode(response);

        return JSONObject.parseObject(response.getData(), SubjectSelectResponseBean.class);
    }

    @Override
    public String getCodeAgentConclusion(QuerySentence curSentence, List<ChartDataBean> results,
                                         List<Intention> intentions, CopilotLLMConfigBean llmConfigBean, Locale language) {
        CopilotRequestBean copilotRequestBean = buildCopilotRequestBean(curSentence, results, intentions, llmConfigBean, null);

        CopilotServiceResponse response = copilotService.execute("intelligent", "dataframe/agent", copilotRequestBean,
                fineAIConfig.getFineAIUrl(language));
        checkStatusCode(response);
        FineLoggerFactory.getLogger().info("[CopilotConnector] code agent conclusion response: " + response.getData());

        return response.getData();
    }

    @Override
    public boolean needCallAgent(QuerySentence curSentence, List<ChartDataBean> results, List<Intention> intentions,
                                 CopilotLLMConfigBean llmConfigBean, List<KnowledgeBean> knowledgeBeans, Locale language) {
        CopilotRequestBean copilotRequestBean = buildCopilotRequestBean(curSentence, results, intentions, llmConfigBean, knowledgeBeans);

        CopilotServiceResponse response = copilotService.execute("intelligent", "code/agent/need/code", copilotRequestBean,
                fineAIConfig.getFineAIUrl(language));
        checkStatusCode(response);
        return Boolean.parseBoolean(response.getData());
    }

    @NotNull
    private CopilotRequestBean buildCopilotRequestBean(QuerySentence curSentence,
                                                       List<ChartDataBean> results,
                                                       List<Intention> intentions,
                                                       CopilotLLMConfigBean llmConfigBean,
                                                       List<KnowledgeBean> knowledgeBeans) {
        CodeAgentConclusionKnowledgeRequestBean codeAgentConclusionRequestBean = CodeAgentConclusionKnowledgeRequestBean.create(curSentence, results, intentions, knowledgeBeans);
        CopilotRequestBean copilotRequestBean = new CopilotRequestBean();
        copilotRequestBean.setParameters(ModelUtils.mapper.convertValue(codeAgentConclusionRequestBean, new TypeReference<Map<String, Object>>() {
        }));
        copilotRequestBean.setLlmConfig(getLlmConfig(llmConfigBean, copilotConfig.getAICloudUrlBean()));
        return copilotRequestBean;
    }

    /**
     * Pairs each custom word's query text with its aliases as slang entries. It sends them with
     * the tables for the given model, or with no model filter when modelId is null.
     */
    private static CopilotSubjectInfoBean getSubjectInfoBean(SubjectSchemaBean subjectSchemaBean, String modelId, List<CustomWordsAliasesDTO> customerWordsAliases, Map<String, Boolean> fuzzMatchMap) {
        List<CopilotSubjectInfoBean.SlangInfoBean> slangs = customerWordsAliases
                .stream()
                .map((wordsAliases) -> new CopilotSubjectInfoBean.SlangInfoBean(wordsAliases.getSentence().getQuery(), wordsAliases.getAliases()))
                .collect(Collectors.toList());
        List<TableDetailBean> tableDetailBeans = ConnectorUtils.getAITablesParams(subjectSchemaBean, modelId, fuzzMatchMap);
        return new CopilotSubjectInfoBean(tableDetailBeans, slangs);
    }

    @Override
    public List<String> recommendInterpretQuestions(UserAuthority userAuthority, CopilotLLMConfigBean copilotLLMConfigBean, SubjectSchemaBean subjectSchemaBean, @Nullable String modelId, String query, String interpretResult, Map<String, Boolean> fuzzMatchMap) {
        AICloudUrlBean aiCloudUrlBean = copilotConfig.getAICloudUrlBean();
        CopilotRequestBean copilotRequestBean = new CopilotRequestBean();
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("query", query);
        parameters.put("llmContent", interpretResult);
        parameters.put("tableSchemas", ConnectorUtils.getAITablesParams(subjectSchemaBean, modelId, fuzzMatchMap));
        copilotRequestBean.setParameters(parameters);
        CopilotRequestBean.CopilotLLMConfigRequestBean llmConfig = getLlmConfig(copilotLLMConfigBean, aiCloudUrlBean);
        copilotRequestBean.setLlmConfig(llmConfig);
        CopilotServiceResponse response = copilotService.execute("chart_interpret", "chart_interpret/recommend_questions", copilotRequestBean,
                fineAIConfig.getFineAIUrl(ConversationI18nUtils.getLanguage(userAuthority.getUserId())));
        checkStatusCode(response);
        String data = response.getData();
        InterpretRecommendQuestions recommendQuestions = JSONObject.parseObject(data, InterpretRecommendQuestions.class);
        return recommendQuestions.getRecommend_questions();
    }

    @Override
    public boolean alive() {
        try {
            return this.copilotService.alive(fineAIConfig.getFineAIUrl());
        } catch (Exception e) {
            return false;
        }
    }


    @Override
    public boolean testAlive(UserAuthority userAuthority, CopilotLLMConfigBean copilotLLMConfigBean, @Nullable AICloudUrlBean aiCloudUrlBean) {
        return aiExceptionHandler.handleConnectorException(() -> {
            boolean shouldUseOpsPath = FineAIConfigImpl.getInstance().shouldUseOpsPath();
            // A cloud URL bean counts as usable only with a non-null host and a port other than
            // zero. The ops path setting alone is also enough to run the test.
            if ((aiCloudUrlBean != null && aiCloudUrlBean.getHost() != null && aiCloudUrlBean.getPort() != 0) || shouldUseOpsPath) {
                Locale language = ConversationI18nUtils.getLanguage(userAuthority.getUserId());
                // With the ops path, the default service URL is probed. Otherwise the localised
                // URL pattern is filled with the trimmed host and the port.
                String testUrl = shouldUseOpsPath ? fineAIConfig.getFineAIUrl() :
                        String.format(Objects.requireNonNull(ConversationLocaleMarkCenter.getMark(FineAIOpsBaseUrlMark.class).getValueWithLocale(language)),
                                aiCloudUrlBean.getHost().trim(), aiCloudUrlBean.getPort());
                if (this.copilotService.alive(testUrl)) {
                    try {
                        // A random subject id keeps the test's progress record apart from any real
                        // run's. The cloud URL bean is passed on, so the alias request goes to the
                        // same target; a null bean falls back to the configured one inside the
                        // loop.
                        List<TableFieldAliasesBean> tableFieldAliasesSegmentLoop =
                                this.getTableFieldAliasesSegmentLoop(UUID.randomUUID().toString(),
                                        Collections.singletonList(new TableFieldAliasesBean("商品明细", Collections.emptyList(),
                                                Collections.singletonList(new FieldAliasesBean("商品编码", new ArrayList<>())))),
                                        userAuthority, copilotLLMConfigBean, aiCloudUrlBean);
                        for (TableFieldAliasesBean tableFieldAliasesBean : tableFieldAliasesSegmentLoop) {
                            List<FieldAliasesBean> tableFields = tableFieldAliasesBean.getTableFields();
                            for (FieldAliasesBean tableField : tableFields) {
                                // The segment loop catches per-table failures itself, so a failed
                                // request shows up here as a field still holding its original
                                // empty list. This check turns that into a failed test.
                                if (CollectionUtils.isEmpty(tableField.getFieldAliases())) {
                                    throw new RuntimeException("table field is empty when testing");
                                }
                            }
                        }
                        return true;
                    } catch (CopilotVersionMismatchException e) {
                        throw e;
                    } catch (Exception e) {
                        FineLoggerFactory.getLogger().error("test alive error", e);
                        throw new AILLMConnectError();
                    }
                } else {
                    // The service did not answer the liveness probe, so the LLM was never tried.
                    throw new AIFineAIConnectError();
                }
            }
            // Nothing to test against, so false is returned without contacting anything.
            return false;
        }, "test alive error");
    }


    @Override
    public boolean testReasoningLLMAlive(UserAuthority userAuthority, CopilotLLMConfigBean copilotLLMConfigBean, AICloudUrlBean aiCloudUrlBean) {
        if ((aiCloudUrlBean != null && aiCloudUrlBean.getHost() != null && aiCloudUrlBean.getPort() != 0) || FineAIConfigImpl.getInstance().shouldUseOpsPath()) {
            return aiExceptionHandler.handleConnectorException(() -> {
                if (this.copilotService.alive(fineAIConfig.getFineAIUrl())) {
                    try {
                        CopilotRequestBean copilotRequestBean = new CopilotRequestBean();
                        CopilotRequestBean.CopilotLLMConfigRequestBean copilotLLMConfigRequestBean = new CopilotRequestBean.CopilotLLMConfigRequestBean();
                        // Fills the same settings as getLlmConfig: streaming off, cloud type, key,
                        // model name and a copy of params.
                        copilotLLMConfigRequestBean.setStream(false);
                        copilotLLMConfigRequestBean.setType(copilotLLMConfigBean.getCloudType());
                        copilotLLMConfigRequestBean.setApiKey(copilotLLMConfigBean.getApiKey());
                        copilotLLMConfigRequestBean.setModelName(copilotLLMConfigBean.getModelName());
                        copilotLLMConfigRequestBean.setParams(copilotLLMConfigBean.getParams().entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
                        copilotRequestBean.setLlmConfig(copilotLLMConfigRequestBean);
                        CopilotServiceResponse response = this.copilotService.execute("alive", "reasoning_model", copilotRequestBean, fineAIConfig.getFineAIUrl(ConversationI18nUtils.getLanguage(userAuthority.getUserId())));
                        // Only the exact data "true" passes; any other text or null fails the
                        // test.
                        if (!StringUtils.equals(response.getData(), "true")) {
                            throw new CopilotReasoningLLMUnableToConnectException();
                        }
                        return true;
                    } catch (Exception e) {
                        FineLoggerFactory.getLogger().error("test reasoning llm alive error", e);
                        throw new CopilotReasoningLLMUnableToConnectException();
                    }
                } else {
                    throw new CopilotReasoningLLMUnableToConnectException();
                }
            }, "test llm alive error");
        } else {
            return false;
        }
    }


    @Override
    public String generateSubjectDesc(CopilotLLMConfigBean copilotLLMConfigBean, SubjectSchemaBean subjectSchemaBean, String originDesc, Map<String, Boolean> fuzzMatchMap) {
        AICloudUrlBean aiCloudUrlBean = copilotConfig.getAICloudUrlBean();
        CopilotRequestBean copilotRequestBean = new CopilotRequestBean();
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("subjectName", subjectSchemaBean.getSubjectName());
        parameters.put("description", originDesc);
        parameters.put("tableSchemas", ConnectorUtils.getAITablesParams(subjectSchemaBean, fuzzMatchMap));
        copilotRequestBean.setParameters(parameters);
        copilotRequestBean.setLlmConfig(getLlmConfig(copilotLLMConfigBean, aiCloudUrlBean));
        CopilotServiceResponse response = copilotService.execute("subject_description", "subject_description", copilotRequestBean,
                fineAIConfig.getFineAIUrl());
        return response.getData();
    }

    @Override
    @Trace
    public PredictionData predict(List<com.solberix.plugin.conversation.dto.FieldDataDTO> historyPretrainingData) {
        return aiExceptionHandler.handleConnectorException(() -> {
            String url = this.getAICoreSuiteUrl("predict");
            // The time units of the passed DTOs are rewritten in place before sending, so callers
            // see the converted values afterwards.
            FieldDataBean pretrainBean = getAIFieldDataBean(historyPretrainingData);
            String body = HttpRequestUtil.post(url, ConversationMapper.write(pretrainBean));
            PredictionMessage predictionMessage = ConversationMapper.read(body, PredictionMessage.class);
            if (!predictionMessage.isSuccessful()) {
                throw new AIPredictError("ai predict error");
            }
            return predictionMessage.getForecast();
        }, "connect predict error");
    }

    @Override
    public List<DomainQuestionBean> retrieveQuestions(QuerySentence query, List<DomainQuestionBean> domainQuestions, String chatSessionId, String subjectId) {
        return aiExceptionHandler.handleConnectorException(() -> {
            long start = System.currentTimeMillis();
            String url = this.getAICoreSuiteUrl("retrieve/questions");
            RetrieveQuestionsBean retrieveQuestionsBean = new RetrieveQuestionsBean();
            // The query is sent after ConversationSubjectUtil.replaceSubjectIdIfNeed processes it,
            // and the subject id in its standard form, as the service expects for both.
            retrieveQuestionsBean.setQuery(ConversationSubjectUtil.replaceSubjectIdIfNeed(query));
            List<RetrieveDomainQuestionBean> retrieveDomainQuestionBeans = domainQuestions.stream().map((domainQuestion) -> new RetrieveDomainQuestionBean(domainQuestion.getDomainQuestion(), domainQuestion.getChildrenQuestion())).collect(Collectors.toList());
            retrieveQuestionsBean.setDomain_questions(retrieveDomainQuestionBeans);
            retrieveQuestionsBean.setSession_id(chatSessionId);
            retrieveQuestionsBean.setSubject_id(ConversationSubjectUtil.getStandardSubjectId(subjectId));
            String body = HttpRequestUtil.post(url, ConversationMapper.write(retrieveQuestionsBean));
            FineLoggerFactory.getLogger().info("retrieve questions took " + (System.currentTimeMillis() - start) + " ms");
            RetrieveQuestionResponse retrieveQuestionResponse = ConversationMapper.read(body, RetrieveQuestionResponse.class);
            if (!retrieveQuestionResponse.isSuccessful()) {
                throw new AIServerResponseError("ai retrieve question error");
            }
            // Each returned domain question keeps its mapping questions as the children of the new
            // bean.
            return retrieveQuestionResponse.getRetrieveQuestions().stream().map((retrieveQuestion) -> new DomainQuestionBean(retrieveQuestion.getDomain_question(), retrieveQuestion.getMapping_questions())).collect(Collectors.toList());
        }, "connect retrieveQuestions error");
    }

    @Override
    public String generateEchartsOption(CopilotLLMConfigBean llmConfigBean, String query, String chartRule, List<ChartDataBean> data, Locale language) {
        CopilotRequestBean copilotRequestBean = new CopilotRequestBean();
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("query", query);
        parameters.put("chartRule", chartRule == null ? "" : chartRule);
        parameters.put("data", data);
        copilotRequestBean.setParameters(parameters);
        copilotRequestBean.setLlmConfig(getLlmConfig(llmConfigBean, copilotConfig.getAICloudUrlBean()));
        CopilotServiceResponse response = copilotService.execute("fine_agent", "generate_echarts",
                copilotRequestBean, fineAIConfig.getFineAIUrl(language));
        checkStatusCode(response);
        String echartsOption = (String) response.getDataValue("echartsOption");
        return echartsOption == null ? "" : echartsOption;
    }

    @Override
    public SchemaLinkResponse schemaLinkByKnowledge(QuerySentence currentSentence, QuerySentence quotedSentence,
                                                    SubjectModelSchemaBean modelSchema,
                                                    List<KnowledgeBean> globalKnowledges,
                                                    CopilotLLMConfigBean copilotLLMConfigBean, List<KnowledgeBean> knowledgeBeans,
                                                    Locale language, Map<String, Boolean> fuzzMatchMap) {

        return aiExceptionHandler.handleConnectorException(() -> {
            SchemaLinkRequestBean schemaLinkRequestBean = new SchemaLinkRequestBean();
            schemaLinkRequestBean.setCurSentence(currentSentence);
            schemaLinkRequestBean.setQuotedSentence(quotedSentence);
            List<TableDetailBean> tableDetailBeans = ConnectorUtils.getAITablesParams(modelSchema, fuzzMatchMap);
            schemaLinkRequestBean.setModelSchema(tableDetailBeans);
            schemaLinkRequestBean.setGlobalKnowledges(globalKnowledges);
            schemaLinkRequestBean.setKnowledges(knowledgeBeans);
            CopilotRequestBean copilotRequestBean = new CopilotRequestBean();
            copilotRequestBean.setParameters(ModelUtils.mapper.convertValue(schemaLinkRequestBean, new TypeReference<Map<String, Object>>() {
            }));
            copilotRequestBean.setLlmConfig(getLlmConfig(copilotLLMConfigBean, copilotConfig.getAICloudUrlBean()));

            CopilotServiceResponse response = copilotService.execute("intelligent", "/schema/link", copilotRequestBean,
                    fineAIConfig.getFineAIUrl(language));
            checkStatusCode(response);

            return response.getData(SchemaLinkResponse.class);
        }, "connect schemaLinkByKnowledge error");
    }


    @Override
    public String getCodeExecResult(String code, QuerySentence curSentence,
                                    List<ChartDataBean> results, List<Intention> intentions,
                                    CopilotLLMConfigBean llmConfigBean, Locale language) {

        CopilotRequestBean copilotRequestBean = buildCopilotRequestBean(curSentence, results, intentions, llmConfigBean, null);
        // Added after the bean conversion, so it is the only parameter not produced from
        // CodeAgentConclusionKnowledgeRequestBean.
        copilotRequestBean.getParameters().put("code", code);

        CopilotServiceResponse response = copilotService.execute("intelligent", "/code/agent/exec/code",
                copilotRequestBean, fineAIConfig.getFineAIUrl(language));
        String statusCode = response.getStatusCode();
        // Data is returned only when the response is not flagged as an error and carries a status
        // code; checkStatusCode is not used here.
        if (!response.isError() && !StringUtils.isEmpty(statusCode)) {
            return response.getData();
        }
        return "";
    }


    @Override
    public List<AnomalySerialDataBean> checkOutliers(List<OutlierFieldDataBean> outlierFieldDataBeans) {
        return aiExceptionHandler.handleConnectorException(() -> {
            String url = this.getAICoreSuiteUrl("anomaly/detect");
            FieldDataBean aiFieldDataBean = getAIOutlierCheckFieldDataBean(outlierFieldDataBeans);
            String body = HttpRequestUtil.post(url, ConversationMapper.write(aiFieldDataBean));
            AIAnomalyResultResponseBean anomalyResultResponseBean = ConversationMapper.read(body, AIAnomalyResultResponseBean.class);
            if (!anomalyResultResponseBean.isSuccessful()) {
                throw new AIOutlierCheckError("check outliers fail");
            }
            List<AIAnomalyResultBean> anomalyResults = anomalyResultResponseBean.getAnomaly_results();
            List<AnomalySerialDataBean> anomalyResultBeanList = new ArrayList<>();
            for (AIAnomalyResultBean anomalyResult : anomalyResults) {
                // Each interval is a list of integers handed to
                // AnomalySerialDataBean.getAbnormalIntervalBean; the boolean says whether it came
                // from the rising list (true) or the falling list (false).
                AIAbnormalIntervalBean abnormalInterval = anomalyResult.getAbnormal_interval();
                List<List<Integer>> risingList = abnormalInterval.getRising();
                List<AnomalySerialDataBean.IntervalBean> risingIntervals = risingList.stream().map((list) -> {
                    return AnomalySerialDataBean.getAbnormalIntervalBean(list, true);
                }).collect(Collectors.toList());
                List<List<Integer>> fallingList = abnormalInterval.getFalling();
                List<AnomalySerialDataBean.IntervalBean> fallingIntervals = fallingList.stream().map((list) -> {
                    return AnomalySerialDataBean.getAbnormalIntervalBean(list, false);
                }).collect(Collectors.toList());
                AIAbnormalIntervalBean steeplyChangingInterval = anomalyResult.getSteeply_changing_interval();
                List<AnomalySerialDataBean.IntervalBean> steeplyRisingList = steeplyChangingInterval.getRising().stream().map((list) -> {
                    return AnomalySerialDataBean.getAbnormalIntervalBean(list, true);
                }).collect(Collectors.toList());
                List<AnomalySerialDataBean.IntervalBean> steeplyFallingList = steeplyChangingInterval.getFalling().stream().map((list) -> {
                    return AnomalySerialDataBean.getAbnormalIntervalBean(list, false);
                }).collect(Collectors.toList());
                AnomalySerialDataBean anomalyResultBean = new AnomalySerialDataBean();
                anomalyResultBean.setFieldName(anomalyResult.getFieldName());
                anomalyResultBean.setOutliers(anomalyResult.getOutliers());
                // In both merged lists the rising intervals come first, then the falling ones, so
                // the order in the reply is kept within each direction.
                anomalyResultBean.setAbnormalIntervals(Stream.concat(risingIntervals.stream(), fallingIntervals.stream()).collect(Collectors.toList()));
                anomalyResultBean.setSteeplyChangingIntervals(Stream.concat(steeplyRisingList.stream(), steeplyFallingList.stream()).collect(Collectors.toList()));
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
            String url = this.getAICoreSuiteUrl("/sentences/compare");
            SimilarRequestBean similarRequestBean = new SimilarRequestBean();
            // Each candidate is sent as its id plus its list of sentences; the id links the reply
            // back to the candidate.
            List<ComparingSentencesBean> comparingSentencesBeanList = comparedSentences.stream().map((comparedSentence) -> {
                ComparingSentencesBean querySentence = new ComparingSentencesBean();
                querySentence.setSentences(comparedSentence.getComparingSentences());
                querySentence.setId(comparedSentence.getId());
                return querySentence;
            }).collect(Collectors.toList());
            similarRequestBean.setSentence(ConversationSubjectUtil.replaceSubjectIdIfNeed(comparingSentence));
            similarRequestBean.setCompare_sentences(comparingSentencesBeanList);
            String body = HttpRequestUtil.post(url, ConversationMapper.write(similarRequestBean));
            FineLoggerFactory.getLogger().info("get similar sentence body: " + body + ", cost " + (System.currentTimeMillis() - startTime) + " ms");
            SimilarResponseBean similarResponseBean = ConversationMapper.read(body, SimilarResponseBean.class);
            if (!similarResponseBean.isSuccessful()) {
                return Optional.empty();
            }
            List<String> matchQuestions = similarResponseBean.getMatch_question();
            if (matchQuestions.isEmpty()) {
                return Optional.empty();
            }
            // Only the first match is used. When several candidates share that id, the first one
            // in the input list is returned.
            String id = matchQuestions.get(0);
            return comparedSentences.stream().filter((comparedSentence) -> StringUtils.equals(comparedSentence.getId(), id)).findFirst();
        }, "modify intention error");
    }


    /**
     * Builds an ai-core-suite endpoint URL from the default base URL. For example, "predict" gives
     * the base URL followed by "/ai-core-suite/predict".
     */
    public String getAICoreSuiteUrl(String address) {
        return String.format("%s/ai-core-suite/%s", fineAIConfig.getFineAIUrl(), address);
    }

    /**
     * Turns the stored LLM settings into the request form, always with streaming off. The cloud
     * URL bean argument is not read.
     */
    private CopilotRequestBean.CopilotLLMConfigRequestBean getLlmConfig(
            CopilotLLMConfigBean copilotLLMConfigBean, AICloudUrlBean aiCloudUrlBean) {
        CopilotRequestBean.CopilotLLMConfigRequestBean copilotLLMConfigRequestBean = new CopilotRequestBean.CopilotLLMConfigRequestBean();
        copilotLLMConfigRequestBean.setStream(false);
        copilotLLMConfigRequestBean.setType(copilotLLMConfigBean.getCloudType());
        copilotLLMConfigRequestBean.setApiKey(copilotLLMConfigBean.getApiKey());
        copilotLLMConfigRequestBean.setModelName(copilotLLMConfigBean.getModelName());
        // The params map is copied into a new map. Collectors.toMap throws on null values, so
        // every entry in params must have a non-null value.
        copilotLLMConfigRequestBean.setParams(copilotLLMConfigBean.getParams().entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
        return copilotLLMConfigRequestBean;
    }

    @NotNull
    private static FieldDataBean getAIFieldDataBean(List<com.solberix.plugin.conversation.dto.FieldDataDTO> fieldDataDTOS) {
        for (FieldDataDTO fieldDataDTO : fieldDataDTOS) {
            String timeUnit = fieldDataDTO.getTimeUnit();
            if (Strings.isEmpty(timeUnit)) {
                continue;
            }
            // The unit must be the exact name of a TimeType constant; any other text makes valueOf
            // throw IllegalArgumentException.
            TimeType timeType = TimeType.valueOf(timeUnit);
            // Year-qualified units fold into their base unit; for example, YEAR_MONTH becomes
            // MONTH and YEAR_WEEK becomes WEEK. TimeType values not listed here keep their
            // original text.
            switch (timeType) {
                case DAY:
                case YEAR_MONTH_DAY:
                    fieldDataDTO.setTimeUnit(TimeUnitType.DAY.toString());
                    break;
                case MONTH:
                case YEAR_MONTH:
                    fieldDataDTO.setTimeUnit(TimeUnitType.MONTH.toString());
                    break;
                case WEEK:
                case YEAR_WEEK:
                    fieldDataDTO.setTimeUnit(TimeUnitType.WEEK.toString());
                    break;
                case QUARTER:
                case YEAR_QUARTER:
                    fieldDataDTO.setTimeUnit(TimeUnitType.QUARTER.toString());
                    break;
                case YEAR:
                    fieldDataDTO.setTimeUnit(TimeUnitType.YEAR.toString());
                    break;
            }
        }
        FieldDataBean fieldDataBean = new FieldDataBean();
        fieldDataBean.setTrain_data(fieldDataDTOS);
        return fieldDataBean;
    }

    @NotNull
    private static FieldDataBean getAIOutlierCheckFieldDataBean(List<OutlierFieldDataBean> outlierFieldDataBeans) {
        List<com.solberix.plugin.conversation.dto.FieldDataDTO> fieldDataDTOS = new ArrayList<>();
        for (OutlierFieldDataBean outlierFieldDataBean : outlierFieldDataBeans) {
            FieldDataDTO outlierFieldDataDTO = new FieldDataDTO();
            outlierFieldDataDTO.setFieldName(outlierFieldDataBean.getFieldName());
            outlierFieldDataDTO.setData(outlierFieldDataBean.getData());
            outlierFieldDataDTO.setTimeUnit(outlierFieldDataBean.getTimeUnit());
            outlierFieldDataDTO.setFieldType(outlierFieldDataBean.getFieldType());
            fieldDataDTOS.add(outlierFieldDataDTO);
        }
        FieldDataBean fieldDataBean = new FieldDataBean();
        fieldDataBean.setTrain_data(fieldDataDTOS);
        return fieldDataBean;
    }

    /**
     * Field entry in the alias and recommendation requests; only the name is sent.
     */
    @Data
    private static class TableFieldNameBean {
        private String fieldName;
    }

    /**
     * The field list starts as an empty ArrayList so that callers can add to it right away.
     */
    @Data
    private static class TableNameBean {
        private String tableName;
        private List<TableFieldNameBean> tableFields = new ArrayList<>();
    }

    /**
     * Top-level object serialised into the table_aliases_info parameter.
     */
    @Data
    private static class TableInfoBean {
        private List<TableNameBean> tables;
    }

    /**
     * Returns the instance built when the class was initialised; no new instance is created per
     * call.
     */
    public static FineCopilotConnector getInstance() {
        return INSTANCE;
    }

    /**
     * Alias generator reply; the snake_case property names match the JSON keys that fastjson
     * binds.
     */
    @Data
    private static class AITableAliasesDictionaryBean {
        private List<AITableAliasesBean> table_aliases_dic;
    }

    /**
     * One table in the alias reply: its name, its table aliases and its field alias entries.
     */
    @Data
    private static class AITableAliasesBean {
        private String table_name;
        private List<String> aliases;
        private List<AIFieldAliasesBean> fields;
    }

    /**
     * One field in the alias reply, matched to input fields by exact name.
     */
    @Data
    private static class AIFieldAliasesBean {
        private String field_name;
        private List<String> aliases;
    }

    /**
     * Query rewrite reply; only standard_query is returned, and analysis_approach is only logged.
     */
    @Data
    private static class AIQueryRewriteBean {
        private String analysis_approach;
        private String standard_query;
    }

    /**
     * Wrapper for the analysis_results object of the breakdown reply.
     */
    @Data
    private static class AIAnalysisBreakBeanDict {
        private AIAnalysisBreakBean analysis_results;
    }

    /**
     * Reply of the chart interpretation follow-up task.
     */
    @Data
    private static class InterpretRecommendQuestions {
        private List<String> recommend_questions;
    }

    /**
     * The approach steps and sub-questions copied into AnalysisBreakBean.
     */
    @Data
    private static class AIAnalysisBreakBean {
        private List<String> data_analysis_approach;
        private List<String> querys;
    }

    /**
     * Body posted to retrieve/questions; property names are the JSON keys sent.
     */
    @Data
    private static class RetrieveQuestionsBean {
        private String session_id;
        private QuerySentence query;
        private String subject_id;
        private List<RetrieveDomainQuestionBean> domain_questions;
    }

    /**
     * Used both in the retrieval request and to read matched questions from its reply.
     */
    @AllArgsConstructor
    @NoArgsConstructor
    @Data
    private static class RetrieveDomainQuestionBean {
        private QuerySentence domain_question;
        private List<QuerySentence> mapping_questions;
    }

    /**
     * Predict reply; forecast is returned only when successful is true.
     */
    @Data
    private static class PredictionMessage {
        private boolean successful;
        private PredictionData forecast;
    }

    /**
     * Body for both the predict and anomaly detection endpoints, which take the series under
     * train_data.
     */
    @Data
    public static class FieldDataBean {
        private List<com.solberix.plugin.conversation.dto.FieldDataDTO> train_data;
    }

    /**
     * Anomaly detection reply; results are read only when successful is true.
     */
    @Data
    private static class AIAnomalyResultResponseBean {
        private boolean successful;
        private List<AIAnomalyResultBean> anomaly_results;
    }

    /**
     * Per-field anomaly result with outlier positions and two groups of intervals.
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

    /**
     * Body posted to sentence comparison: the sentence plus the candidate groups.
     */
    @Data
    private static class SimilarRequestBean {
        private QuerySentence sentence;
        private List<ComparingSentencesBean> compare_sentences;
    }

    /**
     * One candidate group; its id is what the reply's match list refers to.
     */
    @Data
    private static class ComparingSentencesBean {
        private String id;
        private List<QuerySentence> sentences;
    }

    /**
     * Retrieval reply; retrieveQuestions is mapped only when successful is true.
     */
    @Data
    private static class RetrieveQuestionResponse {
        private boolean successful;
        private List<RetrieveDomainQuestionBean> retrieveQuestions;
    }

    /**
     * Comparison reply listing matched candidate ids, best match first as read by
     * getSimilarSentence.
     */
    @Data
    private static class SimilarResponseBean {
        private boolean successful;
        private List<String> match_question;
    }

    /**
     * Converted into the parameter map for the nl2dsl tasks; the property names become the map
     * keys.
     */
    @Data
    private static class NL2DSLRequestBean {

        private QuerySentence quotedSentence;
        private List<ChartDataBean> quotedResults;
        private String quotedConclusion;
        private QuerySentence curSentence;
        private List<TableDetailBean> modelSchema;
        private List<String> tasks;
        private List<KnowledgeBean> knowledges;
        private List<KnowledgeBean> globalKnowledges;
        private String intentType;
    }

    /**
     * Converted into the parameter map for both intent recognition tasks.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    private static class IntentionTypeRequestBean {

        private QuerySentence quotedSentence;
        private QuerySentence curSentence;
        private List<SlangListBean> slangs;
        private List<TableDetailBean> modelSchema;
        private List<KnowledgeBean> knowledges;
        private List<KnowledgeBean> globalKnowledges;
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    private static class QueryDecompositionBean {
        private List<TableDetailBean> modelSchema;
        private List<SlangListBean> slangs;
        private QuerySentence sentence;
    }

    @Data
    private static class LLMAliveRequestBean {
        private String api_key;
        private String base_url;
        private String service_name;
        private String model_name;
    }

    @Data
    private static class LLMAliveResponseBean {
        private boolean successful;
    }

    /**
     * Converted into the parameter map for select/subject.
     */
    @Data
    private static class SelectSubjectRequestBean {
        private List<SubjectInfo> subjectInfos;
        private QuerySentence curSentence;
        private List<KnowledgeBean> globalKnowledges;
    }

    /**
     * Converted into the parameter map for /schema/link.
     */
    @Data
    private static class SchemaLinkRequestBean {
        private QuerySentence curSentence;
        private QuerySentence quotedSentence;
        private List<TableDetailBean> modelSchema;
        private List<KnowledgeBean> globalKnowledges;
        private List<KnowledgeBean> knowledges;
    }

    @Data
    private static class SchemaLinkResponseBean {
        private String status;
        private String statusCode;
        private SchemaLinkResponse data;
    }
}
