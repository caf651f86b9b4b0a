/*
 * Turns table, field and subject schema data into request parameters for a remote assistant
 * service, sends them through CopilotService, and parses the text reply into aliases, recommended
 * questions, analysis summaries, question breakdowns or rewritten queries. Each request method
 * builds a parameter map, resolves an app id from MarketConfig, and calls execute with an
 * assistant name and a generator name. It then binds the reply through fastjson into the private
 * nested beans at the bottom. The alias methods write results back into the caller's own
 * TableFieldAliasesBean objects and return that same list. The batched variant also publishes
 * progress to AliasConfigProgressCache under the subject id as it goes. The liveness checks reuse
 * the batched alias path or a reasoning-model ping, and turn failures into cloud-level or
 * model-level exceptions.
 */
package com.solberix.plugin.conversation.connector;

import com.alibaba.fastjson2.JSONException;
import com.alibaba.fastjson2.JSONObject;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.bean.copilot.AliasConfigProgressBean;
import com.solberix.plugin.conversation.bean.copilot.AnalysisBreakBean;
import com.solberix.plugin.conversation.bean.copilot.FieldAliasesBean;
import com.solberix.plugin.conversation.bean.copilot.TableFieldAliasesBean;
import com.solberix.plugin.conversation.bean.subject.SubjectModelSchemaBean;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldDataBean;
import com.solberix.plugin.conversation.bean.subject.TableSchemaBean;
import com.solberix.plugin.conversation.connector.config.AliasConfigProgressCache;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.AnalysisSummaryDTO;
import com.solberix.plugin.conversation.dto.CustomWordsAliasesDTO;
import com.solberix.plugin.conversation.exception.AIInvalidFormatError;
import com.solberix.plugin.conversation.exception.CopilotServerError;
import com.solberix.plugin.conversation.exception.copilot.AIPrivateCloudUnableToConnectException;
import com.solberix.plugin.conversation.exception.copilot.AIPublicCloudUnableToConnectException;
import com.solberix.plugin.conversation.exception.copilot.CopilotJsonResponseException;
import com.solberix.plugin.conversation.exception.copilot.CopilotPrivateLLMUnableToConnectException;
import com.solberix.plugin.conversation.exception.copilot.CopilotPublicLLMUnableToConnectException;
import com.solberix.plugin.conversation.exception.copilot.CopilotReasoningLLMUnableToConnectException;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.model.sentence.QueryToken;
import com.solberix.plugin.conversation.type.WordType;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.solberix.plugin.copilot.CopilotConfig;
import com.solberix.plugin.copilot.CopilotLLMEnableCheckUtil;
import com.solberix.plugin.copilot.CopilotService;
import com.solberix.plugin.copilot.CopilotServiceResponse;
import com.solberix.plugin.copilot.CopilotUtils;
import com.solberix.plugin.copilot.bean.AICloudUrlBean;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;
import com.solberix.plugin.copilot.bean.CopilotRequestBean;
import com.solberix.utils.CollectionUtils;
import com.fr.config.MarketConfig;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.third.apache.logging.log4j.util.Strings;
import lombok.Data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

/**
 * Its fields hold no per-request state; the only shared mutable state the methods touch is the
 * progress bean kept in AliasConfigProgressCache.
 */
@AutoBind
public class FineCopilotConnector implements CopilotConnector {

    /**
     * Resolved from ConversationContext whenever an instance is built. INSTANCE is created during
     * class initialization, so the context must already supply this bean the first time this class
     * is initialized.
     */
    private final AliasConfigProgressCache aliasConfigProgressCache = ConversationContext.getBean(AliasConfigProgressCache.class);

    private final CopilotConfig copilotConfig = CopilotConfig.getInstance();

    /**
     * Created eagerly in static initialization, which runs the instance field initializers,
     * including the CopilotConfig and CopilotService lookups.
     */
    private static final FineCopilotConnector INSTANCE = new FineCopilotConnector();

    private final CopilotService copilotService = CopilotService.getInstance();


    @Override
    public List<TableFieldAliasesBean> getTableFieldAliases(List<TableFieldAliasesBean> tableFieldAliasesBeans, UserAuthority userAuthority, CopilotLLMConfigBean copilotLLMConfigBean) {
        // Builds the request payload with one TableNameBean per input table, carrying only the
        // table name and field names; aliases the caller already holds are not sent.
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
        // CopilotUtils.write serializes the whole payload, and the result becomes the single
        // table_aliases_info parameter.
        String tableInfo = CopilotUtils.write(tableInfoBean);
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("table_aliases_info", tableInfo);
        // The app id is the configured cloud operation maintenance id, or "" when that is null or
        // empty; every request method resolves it the same way on each call.
        String cloudOperationMaintenanceId = MarketConfig.getInstance().getCloudOperationMaintenanceId();
        String appId = Strings.isEmpty(cloudOperationMaintenanceId) ? "" : cloudOperationMaintenanceId;
        // All tables go out in a single request; the reply data is logged and then bound to
        // AITableAliasesDictionaryBean through its table_aliases_dic key.
        CopilotServiceResponse request = copilotService.execute("aliases_assistant", "alias_generator", copilotLLMConfigBean, parameters,
                appId, userAuthority.getUserId(), "", "", "", "请帮我生成同义词", copilotConfig.getAICloudUrlBean());
        String data = request.getData();
        FineLoggerFactory.getLogger().info("Copilot 自动生成同义词: " + data);
        AITableAliasesDictionaryBean aiTableAliasesDictionaryBeans = JSONObject.parseObject(data, AITableAliasesDictionaryBean.class);
        List<AITableAliasesBean> tableAliasesBeanList = aiTableAliasesDictionaryBeans.getTable_aliases_dic();
        // Replies are paired with the request by table name and field name. A table the reply
        // does not mention is left as it was; a field the reply does not mention gets an empty list.
        Map<String, AITableAliasesBean> aiTableAliasesBeanMap = new HashMap<>();
        // If the reply names the same table twice, the later entry replaces the earlier one in the
        // map.
        for (AITableAliasesBean aiTableAliasesBean : tableAliasesBeanList) {
            aiTableAliasesBeanMap.put(aiTableAliasesBean.getTable_name(), aiTableAliasesBean);
        }
        for (TableFieldAliasesBean tableFieldAliasesBean : tableFieldAliasesBeans) {
            AITableAliasesBean aiTableFieldAliasesBean = aiTableAliasesBeanMap.get(tableFieldAliasesBean.getName());
            if (aiTableFieldAliasesBean == null) {
                continue;
            }
            tableFieldAliasesBean.setTableAliases(aiTableFieldAliasesBean.getAliases());
            Map<String, List<String>> aiFieldAliasesMap = new HashMap<>();
            // Field names are keyed the same way, so a repeated field name in the reply keeps its
            // last alias list.
            for (AIFieldAliasesBean aiFieldAliasesBean : aiTableFieldAliasesBean.getFields()) {
                aiFieldAliasesMap.put(aiFieldAliasesBean.getField_name(), aiFieldAliasesBean.getAliases());
            }
            for (FieldAliasesBean fieldAliasesBean : tableFieldAliasesBean.getTableFields()) {
                fieldAliasesBean.setFieldAliases(aiFieldAliasesMap.getOrDefault(fieldAliasesBean.getFieldName(), new ArrayList<>()));
            }
        }
        // Runs after the merge, so every returned table has an empty table alias list, including
        // tables whose aliases were just taken from the reply; only field aliases reach the
        // caller.
        clearTableNameAliases(tableFieldAliasesBeans);
        return tableFieldAliasesBeans;
    }

    /**
     * Replaces each table's alias list with Collections.emptyList(), which is immutable, so adding
     * to getTableAliases() on these beans afterwards throws UnsupportedOperationException.
     */
    private static void clearTableNameAliases(List<TableFieldAliasesBean> tableFieldAliasesBeans) {
        tableFieldAliasesBeans.forEach(tableFieldAliasesBean -> {
            tableFieldAliasesBean.setTableAliases(Collections.emptyList());
        });
    }

    /**
     * Handles tables one at a time and splits each table's fields into batches, so a failing table
     * is recorded and skipped instead of ending the whole run. Progress goes into the cache under
     * subjectId before the first table, when each table starts and after each table ends. Every
     * one of these puts stores the same AliasConfigProgressBean, which is changed in place. A
     * non-null aiCloudUrlBean overrides the configured URL, and testAlive uses this to probe the
     * endpoint it is given.
     */
    @Override
    public List<TableFieldAliasesBean> getTableFieldAliasesSegmentLoop(String subjectId, List<TableFieldAliasesBean> tableFieldAliasesBeans, UserAuthority userAuthority, CopilotLLMConfigBean copilotLLMConfigBean, @Nullable AICloudUrlBean aiCloudUrlBean) {
        String cloudOperationMaintenanceId = MarketConfig.getInstance().getCloudOperationMaintenanceId();
        String appId = Strings.isEmpty(cloudOperationMaintenanceId) ? "" : cloudOperationMaintenanceId;
        AliasConfigProgressBean aliasConfigProgressBean = new AliasConfigProgressBean(subjectId, tableFieldAliasesBeans.size(), "", new ArrayList<>(), new ArrayList<>());
        aliasConfigProgressCache.putAliasConfigProgressCache(subjectId, aliasConfigProgressBean);
        final int epochNum = 30;
        AICloudUrlBean cloudUrlBean = aiCloudUrlBean == null ? copilotConfig.getAICloudUrlBean() : aiCloudUrlBean;
        for (TableFieldAliasesBean tableFieldAliasesBean : tableFieldAliasesBeans) {
            // Any exception inside a table lands in the catch below and marks that table failed:
            // an exhausted retry, a reply with no table entry, or a service error. Batches already
            // finished for that table keep the aliases written to their fields.
            try {
                aliasConfigProgressBean.setCurrentTableName(tableFieldAliasesBean.getName());
                aliasConfigProgressCache.putAliasConfigProgressCache(subjectId, aliasConfigProgressBean);
                int tableFieldSize = tableFieldAliasesBean.getTableFields().size();
                // Fields go out in batches of 30, and the batch count is size / 30 rounded up. 45
                // fields give 2 batches, [0,30) and [30,45). 60 fields give 2 batches. A table with
                // 0 fields sends no request.
                int epoch = (tableFieldSize + epochNum - 1) / epochNum;
                for (int i = 0; i < epoch; i++) {
                    int currentFieldStart = i * epochNum;
                    int currentFieldEnd = Math.min(((i + 1) * epochNum), tableFieldSize);
                    TableNameBean tableNameBean = new TableNameBean();
                    tableNameBean.setTableName(tableFieldAliasesBean.getName());
                    // Holds the field names already added to this batch, so a name repeated inside
                    // one batch is sent once; the same name in a later batch is sent again with
                    // that batch.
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
                    // Each request carries exactly one table, which is why the reply's first table
                    // entry is used below without matching it by name.
                    tableInfoBean.setTables(Collections.singletonList(tableNameBean));
                    String tableInfo = CopilotUtils.write(tableInfoBean);
                    Map<String, Object> parameters = new HashMap<>();
                    parameters.put("table_aliases_info", tableInfo);
                    AITableAliasesDictionaryBean aiTableAliasesDictionaryBeans = null;
                    // 返回结果解析失败时重试，最多10次
                    int times = 10;
                    // The loop stops at the first reply that parses to a non-null bean, or after
                    // 10 attempts. Only JSONException is retried; any other exception from execute
                    // leaves the loop at once and fails the table. A reply that parses to null
                    // also stays in the loop. Example: 10 unparsable replies count times down from
                    // 10 to 0, the bean is still null, and CopilotServerError is thrown.
                    while (aiTableAliasesDictionaryBeans == null && times > 0) {
                        try {
                            CopilotServiceResponse request = copilotService.execute("aliases_assistant", "alias_generator", copilotLLMConfigBean, parameters,
                                    appId, userAuthority.getUserId(), "", "", "", "请帮我生成同义词", cloudUrlBean);
                            String data = request.getData();
                            FineLoggerFactory.getLogger().info("epoch:" + i + "/" + epoch + " Copilot 自动生成同义词: " + data);
                            aiTableAliasesDictionaryBeans = JSONObject.parseObject(data, AITableAliasesDictionaryBean.class);
                        } catch (JSONException jsonException) {
                            FineLoggerFactory.getLogger().error("aliases config failed in epoch " + i + "/" + epoch + " retrying times :" + times);
                        }
                        times--;
                    }
                    if (aiTableAliasesDictionaryBeans == null) {
                        throw new CopilotServerError("copilot auto aliases config failed");
                    }
                    List<AITableAliasesBean> tableAliasesBeanList = aiTableAliasesDictionaryBeans.getTable_aliases_dic();
                    // An empty table_aliases_dic throws IndexOutOfBoundsException here, which the
                    // outer catch records as a failed table.
                    AITableAliasesBean aiTableFieldAliasesBean = tableAliasesBeanList.get(0);
                    // Set again on every batch, so the table holds the aliases from its last batch
                    // until clearTableNameAliases empties them at the end.
                    tableFieldAliasesBean.setTableAliases(aiTableFieldAliasesBean.getAliases());
                    Map<String, List<String>> aiFieldAliasesBeanMap = new HashMap<>();
                    for (AIFieldAliasesBean aiFieldAliasesBean : aiTableFieldAliasesBean.getFields()) {
                        aiFieldAliasesBeanMap.put(aiFieldAliasesBean.getField_name(), aiFieldAliasesBean.getAliases());
                    }
                    List<FieldAliasesBean> tableFields = tableFieldAliasesBean.getTableFields();
                    // Writes back only to the fields in this batch's range. Fields that share a
                    // name receive the same list instance from the reply, and a name the reply
                    // omits gets a new empty list.
                    for (int n = currentFieldStart; n < currentFieldEnd; n++) {
                        FieldAliasesBean fieldAliasesBean = tableFields.get(n);
                        fieldAliasesBean.setFieldAliases(aiFieldAliasesBeanMap.getOrDefault(fieldAliasesBean.getFieldName(), new ArrayList<>()));
                    }
                }
                // Reached only when every batch of the table succeeded; a table with no fields
                // counts as a success without any request.
                aliasConfigProgressBean.getCurrentSuccessTableNames().add(tableFieldAliasesBean.getName());
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("failed to auto config alias for table : " + tableFieldAliasesBean.getName(), e);
                aliasConfigProgressBean.getCurrentFailedTableNames().add(tableFieldAliasesBean.getName());
            }
            aliasConfigProgressCache.putAliasConfigProgressCache(subjectId, aliasConfigProgressBean);
        }
        clearTableNameAliases(tableFieldAliasesBeans);
        return tableFieldAliasesBeans;
    }

    /**
     * Flattens tables, table aliases and field aliases into one text block and returns the reply's
     * results.recommend_questions list as parsed. Example: table orders with aliases [a, b] and
     * field id with alias [x] yields "表名：orders;\n表别名：a、b;\n字段：id，字段别名：x；\n". A field with no
     * aliases writes only its name and a comma with no line break, so the next field continues on
     * the same line.
     */
    @Override
    public List<String> getRecommendList(List<TableFieldAliasesBean> tableFieldAliasesBeans, UserAuthority userAuthority, CopilotLLMConfigBean copilotLLMConfigBean) {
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
        parameters.put("table_info", tableInfo.toString());
        String cloudOperationMaintenanceId = MarketConfig.getInstance().getCloudOperationMaintenanceId();
        String appId = Strings.isEmpty(cloudOperationMaintenanceId) ? "" : cloudOperationMaintenanceId;
        CopilotServiceResponse request = copilotService.execute("recommend_questions_assistant", "recommend_questions_generator", copilotLLMConfigBean, parameters,
                appId, userAuthority.getUserId(), "", "", "", "请帮我生成推荐问题", this.copilotConfig.getAICloudUrlBean());
        String data = request.getData();
        JSONObject results = JSONObject.parseObject(data);
        // The raw reply is logged only after this parse succeeds, so a reply without a results
        // object is not logged by this method.
        List<String> recommendList = results.getJSONObject("results").getList("recommend_questions", String.class);
        FineLoggerFactory.getLogger().info("Copilot 推荐问题: " + data);
        return recommendList;
    }

    /**
     * Returns null when the reply parses to null, and only a fastjson parse failure becomes
     * AIInvalidFormatError. Both the recommendation and the conclusion are read from the
     * analysis_results object, and the conclusion is stored as the summary.
     */
    @Override
    @Nullable
    public AnalysisSummaryDTO analysisSummary(String analysisInfo, UserAuthority userAuthority, CopilotLLMConfigBean copilotLLMConfigBean) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("analysis_info", analysisInfo);
        String cloudOperationMaintenanceId = MarketConfig.getInstance().getCloudOperationMaintenanceId();
        String appId = Strings.isEmpty(cloudOperationMaintenanceId) ? "" : cloudOperationMaintenanceId;
        CopilotServiceResponse request = copilotService.execute("report_analysis_assistant", "report_analysis_generator", copilotLLMConfigBean, parameters,
                appId, userAuthority.getUserId(), "", "", "", "请给出结论和建议", this.copilotConfig.getAICloudUrlBean());
        String data = request.getData();
        try {
            JSONObject results = JSONObject.parseObject(data);
            if (results == null) {
                return null;
            }
            FineLoggerFactory.getLogger().info("Copilot 分析生成报告: " + data);
            AnalysisSummaryDTO analysisSummaryDTO = new AnalysisSummaryDTO();
            analysisSummaryDTO.setRecommendation(results.getJSONObject("analysis_results").getString("recommendation"));
            analysisSummaryDTO.setSummarize(results.getJSONObject("analysis_results").getString("conclusion"));
            return analysisSummaryDTO;
        } catch (JSONException e) {
            throw new AIInvalidFormatError();
        }
    }

    /**
     * The table info is the serialized form of every table in every model, each field under its
     * transfer name. The user query is sent as the question text instead of a fixed prompt. The
     * reply's analysis_results.data_analysis_approach becomes the analysis, and its querys list
     * becomes the questions.
     */
    @Override
    public AnalysisBreakBean analysisBreakDown(SubjectSchemaBean subjectSchemaBean, String query, String subjectId, @Nullable String modelId, UserAuthority userAuthority, CopilotLLMConfigBean copilotLLMConfigBean) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("table_info", getTableInfo(subjectSchemaBean));
        String cloudOperationMaintenanceId = MarketConfig.getInstance().getCloudOperationMaintenanceId();
        String appId = Strings.isEmpty(cloudOperationMaintenanceId) ? "" : cloudOperationMaintenanceId;
        CopilotServiceResponse response = copilotService.execute("query_analysis_assistant", "analysis_breakdown_generator", copilotLLMConfigBean, parameters,
                appId, userAuthority.getUserId(), "", "", "", query, this.copilotConfig.getAICloudUrlBean());
        String data = response.getData();
        FineLoggerFactory.getLogger().info("Copilot 思路拆解: " + data);
        AIAnalysisBreakBeanDict analysisBreakBeanDict = JSONObject.parseObject(data, AIAnalysisBreakBeanDict.class);
        AnalysisBreakBean analysisBreakBean = new AnalysisBreakBean();
        analysisBreakBean.setAnalysis(analysisBreakBeanDict.getAnalysis_results().getData_analysis_approach());
        analysisBreakBean.setQuestions(analysisBreakBeanDict.getAnalysis_results().getQuerys());
        return analysisBreakBean;
    }

    /**
     * Sends the plain-text table listing from getSubjectTableInfo as the parameter and the map
     * built by getRewriteQuery as the question text. Only standard_query from the reply is
     * returned; analysis_approach is only logged.
     */
    @Override
    public String queryRewrite(SubjectSchemaBean subjectSchemaBean, QuerySentence querySentence, String subjectId,
                               @Nullable String modelId, UserAuthority userAuthority, CopilotLLMConfigBean copilotLLMConfigBean,
                               @Nullable String lastRoundQuery, List<CustomWordsAliasesDTO> customerWordsAliases) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("table_info", getSubjectTableInfo(subjectSchemaBean, modelId));
        String cloudOperationMaintenanceId = MarketConfig.getInstance().getCloudOperationMaintenanceId();
        String appId = Strings.isEmpty(cloudOperationMaintenanceId) ? "" : cloudOperationMaintenanceId;
        CopilotServiceResponse response = copilotService.execute("query_rewrite_assistant", "query_rewrite_generator", copilotLLMConfigBean, parameters,
                appId, userAuthority.getUserId(), "", "", "", getRewriteQuery(querySentence, lastRoundQuery, customerWordsAliases),
                this.copilotConfig.getAICloudUrlBean());
        String data = response.getData();
        FineLoggerFactory.getLogger().info("Query rewrite response:" + data);
        // When the reply is wrapped in triple backticks, exactly three characters are cut from the
        // start and three from the end, and the rest goes to the parser.
        if (data.startsWith("```")) {
            data = data.substring(3);
        }
        if (data.endsWith("```")) {
            data = data.substring(0, data.length() - 3);
        }
        try {
            AIQueryRewriteBean queryRewriteBean = JSONObject.parseObject(data, AIQueryRewriteBean.class);
            FineLoggerFactory.getLogger().info(String.format("Query rewrite原问题：%s \n分析思路:%s \n标准问题：%s",
                    querySentence.getQuery(), queryRewriteBean.getAnalysis_approach(), queryRewriteBean.getStandard_query()));
            return queryRewriteBean.getStandard_query();
        } catch (JSONException e) {
            throw new CopilotJsonResponseException(data);
        }
    }

    /**
     * Used by analysisBreakDown. Puts the tables of all models into one flat list, so a table name
     * used in two models appears twice. Field names come from getTransferName, unlike
     * getModelTableInfo, which uses getName.
     */
    private String getTableInfo(SubjectSchemaBean subjectSchemaBean) {
        List<TableNameBean> tableNameBeans = subjectSchemaBean.getModels().stream().flatMap(m -> m.getTables().stream()).map(tableSchemaBean -> {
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

    /**
     * With a modelId, only the matching model is listed, and an id that no model has throws
     * RuntimeException. With null, the listings of every model are joined with a newline.
     */
    private String getSubjectTableInfo(SubjectSchemaBean subjectSchemaBean, @Nullable String modelId) {
        if (modelId != null) {
            SubjectModelSchemaBean modelSchemaBean = subjectSchemaBean.getModels().stream().filter(m -> modelId.equals(m.getModelId())).findFirst()
                    .orElseThrow(() -> new RuntimeException("Can't find modelId: " + modelId + " in subject schema"));
            return getModelTableInfo(modelSchemaBean);
        } else {
            return subjectSchemaBean.getModels().stream().map(this::getModelTableInfo).collect(Collectors.joining("\n"));
        }
    }

    /**
     * Produces one header line of table names joined by commas, then one "name<TAB>type" line for
     * each field of every table. A table named public_fields is left out of the header, but its
     * fields are still listed. Example: orders with field id of type A, and public_fields with
     * field dt of type B, give "表名：orders\nid\tA\ndt\tB\n". A field with no type gets nothing
     * after the tab.
     */
    private String getModelTableInfo(SubjectModelSchemaBean modelSchemaBean) {
        StringBuilder sb = new StringBuilder();
        List<TableSchemaBean> tables = modelSchemaBean.getTables();
        String modelName = tables.stream().map(TableSchemaBean::getTableName)
                .filter(n -> !StringUtils.equals("public_fields", n))
                .collect(Collectors.joining(","));
        sb.append("表名：").append(modelName).append("\n");
        for (TableSchemaBean table : tables) {
            for (TableFieldDataBean field : table.getFields()) {
                String fieldName = field.getFieldData().getField().getName();
                String fieldType = field.getFieldType() == null ? "" : field.getFieldType().name();
                String fieldInfo = String.format("%s\t%s", fieldName, fieldType);
                sb.append(fieldInfo).append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Serializes, through ConversationMapper, a map of the previous question ("" when null or
     * empty), the current question, and a reference section made of three maps built from the
     * tokens and custom words.
     */
    private String getRewriteQuery(QuerySentence querySentence, String lastRoundQuery, List<CustomWordsAliasesDTO> customerWordsAliases) {
        Map<String, Object> rewriteQuery = new HashMap<>();
        rewriteQuery.put("上一轮问题", StringUtils.isEmpty(lastRoundQuery) ? "" : lastRoundQuery);
        rewriteQuery.put("当前问题", querySentence.getQuery());
        Map<String, String> dimensionEnum = new HashMap<>();
        Map<String, String> fieldAliases = new HashMap<>();
        for (QueryToken token : querySentence.getTokens()) {
            // Only enum tokens with a non-null fuzzy match text are recorded. The key is the fuzzy
            // text, or the token text when the fuzzy text is empty, and the value is the token
            // text. Example: text A with fuzzy text B adds B to A; text A with fuzzy text "" adds
            // A to A.
            if (token.getType() == WordType.DIMENSION_ENUM && token.getFuzzMatchText() != null) {
                dimensionEnum.put(StringUtils.isEmpty(token.getFuzzMatchText()) ? token.getText() : token.getFuzzMatchText(), token.getText());
            }
            // Dimension, metric and date tokens are recorded only when their text differs from
            // their table field, keyed by that field; a later token for the same field overwrites
            // an earlier one.
            if ((token.getType() == WordType.DIMENSION || token.getType() == WordType.METRIC || token.getType() == WordType.DATE_DIMENSION)
                    && !Objects.equals(token.getText(), token.getTableField())) {
                fieldAliases.put(token.getTableField(), token.getText());
            }
            // Parameter tokens share the enum map and map their text to itself, possibly
            // overwriting an enum entry with the same key.
            if (token.getType() == WordType.PARAMETER) {
                dimensionEnum.put(token.getText(), token.getText());
            }
        }
        // Each custom word's query maps to its aliases joined by commas; Collectors.toMap throws
        // IllegalStateException if two entries share the same query.
        Map<String, String> slang = customerWordsAliases.stream().collect(Collectors.toMap(c -> c.getSentence().getQuery(), c -> String.join(",", c.getAliases())));
        Map<String, Object> referenceDocument = new HashMap<>();
        referenceDocument.put("枚举值简称", dimensionEnum);
        referenceDocument.put("字段别名", fieldAliases);
        referenceDocument.put("行业俚语", slang);
        rewriteQuery.put("参考文档", referenceDocument);
        return ConversationMapper.write(rewriteQuery);
    }

    /**
     * Unlike the alias and summary methods, this builds a CopilotRequestBean directly. It carries
     * the parameters and a non-streaming model config with the API key, the model name and a copy
     * of the configured params. The config type is public or private, as decided by
     * CopilotLLMEnableCheckUtil.isPublic on the configured cloud URL. The reply's
     * recommend_questions list is returned.
     */
    @Override
    public List<String> recommendInterpretQuestions(UserAuthority userAuthority, CopilotLLMConfigBean copilotLLMConfigBean, SubjectSchemaBean subjectSchemaBean,
                                                    @Nullable String modelId, String query, String interpretResult) {
        AICloudUrlBean aiCloudUrlBean = copilotConfig.getAICloudUrlBean();
        CopilotRequestBean copilotRequestBean = new CopilotRequestBean();
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("query", query);
        parameters.put("llmContent", interpretResult);
        parameters.put("modelSchema", CopilotFormatHelper.getSubjectTableInfo(subjectSchemaBean, modelId));
        copilotRequestBean.setParameters(parameters);
        CopilotRequestBean.CopilotLLMConfigRequestBean copilotLLMConfigRequestBean = new CopilotRequestBean.CopilotLLMConfigRequestBean();
        copilotLLMConfigRequestBean.setStream(false);
        copilotLLMConfigRequestBean.setType(CopilotLLMEnableCheckUtil.isPublic(aiCloudUrlBean) ? "public" : "private");
        copilotLLMConfigRequestBean.setApiKey(copilotLLMConfigBean.getApiKey());
        copilotLLMConfigRequestBean.setModelName(copilotLLMConfigBean.getModelName());
        // Collectors.toMap copies the params into a new map and throws NullPointerException if any
        // param value is null.
        copilotLLMConfigRequestBean.setParams(copilotLLMConfigBean.getParams().entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
        copilotRequestBean.setLlmConfig(copilotLLMConfigRequestBean);
        CopilotServiceResponse response = copilotService.execute("chart_interpret", "chart_interpret/recommend_questions", copilotRequestBean, aiCloudUrlBean);
        String data = response.getData();
        InterpretRecommendQuestions recommendQuestions = JSONObject.parseObject(data, InterpretRecommendQuestions.class);
        return recommendQuestions.getRecommend_questions();
    }

    /**
     * Any exception from the service check is reported as false instead of being thrown.
     */
    @Override
    public boolean alive() {
        try {
            return copilotService.alive(copilotConfig.getAICloudUrlBean());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns false only for a missing URL, missing cloud type or host, or port 0; every other
     * failure is thrown. When the cloud endpoint answers, a one-table, one-field alias run through
     * getTableFieldAliasesSegmentLoop, under a new random subject id, tests the model. That loop
     * records per-table errors instead of throwing them. A failed run therefore shows up here as a
     * field whose alias list is still empty, which the check below turns into an exception and
     * then into the private or public model exception.
     */
    @Override
    public boolean testAlive(UserAuthority userAuthority, CopilotLLMConfigBean copilotLLMConfigBean, @Nullable AICloudUrlBean aiCloudUrlBean) {
        if (aiCloudUrlBean == null || aiCloudUrlBean.getCloudType() == null || aiCloudUrlBean.getHost() == null || aiCloudUrlBean.getPort() == 0) {
            return false;
        }
        if (copilotService.alive(aiCloudUrlBean)) {
            try {
                List<TableFieldAliasesBean> tableFieldAliasesSegmentLoop =
                        getTableFieldAliasesSegmentLoop(
                                UUID.randomUUID().toString(),
                                Collections.singletonList(new TableFieldAliasesBean("商品明细", Collections.emptyList(), Collections.singletonList(new FieldAliasesBean("商品编码", new ArrayList<>())))),
                                userAuthority,
                                copilotLLMConfigBean,
                                aiCloudUrlBean
                        );
                for (TableFieldAliasesBean tableFieldAliasesBean : tableFieldAliasesSegmentLoop) {
                    List<FieldAliasesBean> tableFields = tableFieldAliasesBean.getTableFields();
                    for (FieldAliasesBean tableField : tableFields) {
                        if (CollectionUtils.isEmpty(tableField.getFieldAliases())) {
                            throw new RuntimeException("table field is empty when testing");
                        }
                    }
                }
                return true;
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("test alive error", e);
                // Only a cloud type equal to "private" picks the private exception; any other
                // value is treated as public.
                if (StringUtils.equals(aiCloudUrlBean.getCloudType(), "private")) {
                    throw new CopilotPrivateLLMUnableToConnectException();
                } else {
                    throw new CopilotPublicLLMUnableToConnectException();
                }
            }
        } else {
            if (StringUtils.equals(aiCloudUrlBean.getCloudType(), "private")) {
                throw new AIPrivateCloudUnableToConnectException();
            } else {
                throw new AIPublicCloudUnableToConnectException();
            }
        }
    }

    /**
     * Uses the same pre-checks and cloud-level exceptions as testAlive, but tests the model with a
     * single alive/reasoning_model request. The request's config is built the same way as in
     * recommendInterpretQuestions.
     */
    @Override
    public boolean testReasoningLLMAlive(UserAuthority userAuthority, CopilotLLMConfigBean copilotLLMConfigBean, AICloudUrlBean aiCloudUrlBean) {
        if (aiCloudUrlBean == null || aiCloudUrlBean.getCloudType() == null || aiCloudUrlBean.getHost() == null || aiCloudUrlBean.getPort() == 0) {
            return false;
        }
        if (copilotService.alive(aiCloudUrlBean)) {
            try {
                CopilotRequestBean copilotRequestBean = new CopilotRequestBean();
                CopilotRequestBean.CopilotLLMConfigRequestBean copilotLLMConfigRequestBean = new CopilotRequestBean.CopilotLLMConfigRequestBean();
                copilotLLMConfigRequestBean.setStream(false);
                copilotLLMConfigRequestBean.setType(CopilotLLMEnableCheckUtil.isPublic(aiCloudUrlBean) ? "public" : "private");
                copilotLLMConfigRequestBean.setApiKey(copilotLLMConfigBean.getApiKey());
                copilotLLMConfigRequestBean.setModelName(copilotLLMConfigBean.getModelName());
                copilotLLMConfigRequestBean.setParams(copilotLLMConfigBean.getParams().entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
                copilotRequestBean.setLlmConfig(copilotLLMConfigRequestBean);
                CopilotServiceResponse response = copilotService.execute("alive", "reasoning_model",
                        copilotRequestBean,
                        aiCloudUrlBean
                );
                // The reply data must equal "true". A different reply is thrown here, caught by
                // the catch below, logged, and thrown again as the same exception type.
                if (!StringUtils.equals(response.getData(), "true")) {
                    throw new CopilotReasoningLLMUnableToConnectException();
                }
                return true;
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("test reasoning llm alive error", e);
                throw new CopilotReasoningLLMUnableToConnectException();
            }
        } else {
            if (StringUtils.equals(aiCloudUrlBean.getCloudType(), "private")) {
                throw new AIPrivateCloudUnableToConnectException();
            } else {
                throw new AIPublicCloudUnableToConnectException();
            }
        }
    }

    /**
     * One field entry of the request payload, built by the alias methods and getTableInfo.
     */
    @Data
    private static class TableFieldNameBean {
        private String fieldName;
    }

    /**
     * tableFields starts as an empty list, so the builders add fields without setting it first.
     */
    @Data
    private static class TableNameBean {
        private String tableName;
        private List<TableFieldNameBean> tableFields = new ArrayList<>();
    }

    /**
     * Root of the payload passed to CopilotUtils.write.
     */
    @Data
    private static class TableInfoBean {
        private List<TableNameBean> tables;
    }

    /**
     * Returns the instance created during static initialization, the same object on every call.
     */
    public static FineCopilotConnector getInstance() {
        return INSTANCE;
    }

    /**
     * The reply beans below keep snake_case field names because fastjson binds reply keys such as
     * table_aliases_dic and field_name by matching property names.
     */
    @Data
    private static class AITableAliasesDictionaryBean {
        private List<AITableAliasesBean> table_aliases_dic;
    }

    /**
     * One table in the alias reply: its table aliases and a list of per-field aliases.
     */
    @Data
    private static class AITableAliasesBean {
        private String table_name;
        private List<String> aliases;
        private List<AIFieldAliasesBean> fields;
    }

    /**
     * One field in the alias reply; aliases becomes that field's alias list, or the table's when
     * matched by name.
     */
    @Data
    private static class AIFieldAliasesBean {
        private String field_name;
        private List<String> aliases;
    }

    /**
     * Reply of queryRewrite; only standard_query is returned, and analysis_approach is only
     * logged.
     */
    @Data
    private static class AIQueryRewriteBean {
        private String analysis_approach;
        private String standard_query;
    }

    /**
     * Wrapper for the analysis_results object in the analysisBreakDown reply.
     */
    @Data
    private static class AIAnalysisBreakBeanDict {
        private AIAnalysisBreakBean analysis_results;
    }

    /**
     * Reply of recommendInterpretQuestions, whose list is returned as parsed.
     */
    @Data
    private static class InterpretRecommendQuestions {
        private List<String> recommend_questions;
    }

    /**
     * data_analysis_approach becomes the analysis steps and querys becomes the sub-questions of
     * AnalysisBreakBean.
     */
    @Data
    private static class AIAnalysisBreakBean {
        private List<String> data_analysis_approach;
        private List<String> querys;
    }
}
