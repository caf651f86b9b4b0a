/*
 * Sends dashboard question-answering and report-writing requests to a remote AI service and turns
 * its JSON replies into plugin objects. Each public method follows the same path: build a private
 * request bean from its arguments plus an LLMConfigBean made from the caller's config, resolve the
 * endpoint URL, POST the serialized bean, check the reply's success marker, then parse the payload
 * into the return type. All of this runs inside the exception handler's wrapper, with a label
 * naming the call. Methods that take a Locale use the service base URL for that language, and the
 * rest use the configured default language. Nothing is kept between calls except the two final
 * fields.
 */
package com.solberix.plugin.chat.dashboard.connector;

import com.solberix.plugin.chat.dashboard.api.learning.vector.DashboardVectorResult;
import com.solberix.plugin.chat.dashboard.api.searching.query.Highlight;
import com.solberix.plugin.chat.dashboard.api.searching.query.QueryCondition;
import com.solberix.plugin.chat.dashboard.api.searching.query.QueryIntention;
import com.solberix.plugin.chat.dashboard.api.searching.query.QueryMetaResult;
import com.solberix.plugin.chat.dashboard.api.searching.rank.RerankResult;
import com.solberix.plugin.chat.dashboard.bean.ReportUserInputBean;
import com.solberix.plugin.chat.dashboard.bean.report.generate.DashboardChartWidgetMetaInfo;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportOpeningInfoBean;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportOutlineSkillInfoBean;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportOutlineSplitBlockBean;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportSectionPlanBean;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportTaskDataBackgroundBean;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportWidgetConditionResultBean;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportWidgetDataBean;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportWidgetFilterContextBean;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportWritingInstructionsBean;
import com.solberix.plugin.chat.dashboard.bean.report.rewrite.ReportRewriteSectionInfoBean;
import com.solberix.plugin.chat.dashboard.bean.report.rewrite.ReportRewriteSectionResultBean;
import com.solberix.plugin.chat.dashboard.meta.ChartWidgetMetaInfo;
import com.solberix.plugin.chat.dashboard.meta.FilterWidgetMetaInfo;
import com.solberix.plugin.chat.dashboard.meta.SubjectResourceMetaInfo;
import com.solberix.plugin.conversation.connector.bean.ConclusionRequestBean;
import com.solberix.plugin.conversation.connector.bean.DashboardInfo;
import com.solberix.plugin.conversation.connector.bean.LLMConfigBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.AIServerError;
import com.solberix.plugin.conversation.exception.handler.AIExceptionHandler;
import com.solberix.plugin.conversation.i18n.config.ConversationLanguageConfig;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.solberix.plugin.conversation.util.HttpRequestUtil;
import com.solberix.plugin.copilot.CopilotServiceResponse;
import com.solberix.plugin.copilot.CopilotUtils;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;
import com.solberix.plugin.copilot.config.FineAIConfig;
import com.solberix.plugin.copilot.config.FineAIConfigImpl;
import com.fr.json.JSON;
import com.fr.json.JSONFactory;
import com.fr.json.JSONObject;
import com.fr.third.fasterxml.jackson.core.type.TypeReference;
import com.fr.third.org.apache.commons.lang3.StringUtils;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 调用 FineAI 服务完成大屏问答与报告生成相关请求
 */
@AutoBind
public class FineChatDashboardConnector implements ChatDashboardConnector {

    /**
     * Looked up from the conversation context once, when the connector is built. Every public
     * method passes its work to it as a lambda, with a short label that tells the calls apart.
     */
    private final AIExceptionHandler aiExceptionHandler = ConversationContext.getBean(AIExceptionHandler.class);
    /**
     * Shared configuration singleton that maps a locale to the AI service base URL. Both getUrl
     * overloads read it on every request.
     */
    private final FineAIConfig fineAIConfig = FineAIConfigImpl.getInstance();

    /**
     * Asks the service to analyze a free-text query against known terms. Success is judged by
     * CopilotServiceResponse.isError rather than by a status string.
     */
    @Override
    public QueryIntention queryAnalyze(List<String> terms, String query, CopilotLLMConfigBean copilotLLMConfigBean) {
        return aiExceptionHandler.handleConnectorException(() -> {
            String url = getUrl("/chat/dashboard/query/analysis");
            QueryAnalysisRequestBean requestBean = new QueryAnalysisRequestBean(query, terms, new LLMConfigBean(copilotLLMConfigBean));
            String response = HttpRequestUtil.post(url, ConversationMapper.write(requestBean));
            // The reply text must be a JSON object for this cast to hold. The wrapper built from
            // it supplies both the error flag and the payload.
            CopilotServiceResponse copilotServiceResponse = new CopilotServiceResponse((JSONObject) JSONFactory.createJSON(JSON.OBJECT, response));
            if (copilotServiceResponse.isError()) {
                // An error flag becomes AIServerError, which leaves the lambda and reaches the
                // handler along with the label. The payload is then never parsed.
                throw new AIServerError();
            }
            // The payload is mapped onto QueryIntention. The two setters that follow overwrite
            // whatever the reply carried for the query and the original terms with the caller's
            // own values.
            QueryIntention data = copilotServiceResponse.getData(QueryIntention.class);
            data.setQuery(query);
            data.setOriginalTerms(terms);
            return data;
        }, "query analysis error");
    }

    /**
     * Sends the query with every retrieved dashboard candidate and its keyword and vector scores,
     * so the service can reorder them. The payload is parsed directly into RerankResult.
     */
    @Override
    public RerankResult resultRerank(String query, QueryMetaResult queryMetaResult, CopilotLLMConfigBean copilotLLMConfigBean) {
        return aiExceptionHandler.handleConnectorException(() -> {
            String url = getUrl("/chat/dashboard/rerank");
            RerankRequestBean requestBean = new RerankRequestBean();
            requestBean.setQuery(query);
            requestBean.setData(convertRerankRequest(queryMetaResult));
            requestBean.setLlmConfig(new LLMConfigBean(copilotLLMConfigBean));
            String response = HttpRequestUtil.post(url, ConversationMapper.write(requestBean));
            CopilotServiceResponse copilotServiceResponse = new CopilotServiceResponse((JSONObject) JSONFactory.createJSON(JSON.OBJECT, response));
            if (copilotServiceResponse.isError()) {
                throw new AIServerError();
            }
            return copilotServiceResponse.getData(RerankResult.class);
        }, "result rerank error");
    }

    /**
     * Copies each search hit into one RerankItemBean, keeping list order: the BM25 score, the
     * embedding score, the highlight snippets, and the dashboard metadata in the dashboard field.
     * An empty result list gives an empty list, so the service receives an empty data array.
     */
    private List<RerankItemBean> convertRerankRequest(QueryMetaResult queryMetaResult) {
        List<RerankItemBean> rerankItemBeanList = new ArrayList<>();
        for (QueryMetaResult.QueryResult queryResult : queryMetaResult.getQueryResults()) {
            SubjectResourceMetaInfo meta = queryResult.getMeta();
            RerankItemBean rerankItemBean = new RerankItemBean();
            rerankItemBean.setEmbedScore(queryResult.getEmbedScore());
            rerankItemBean.setBm25Score(queryResult.getBm25Score());
            rerankItemBean.setDashboard(meta);
            rerankItemBean.setHighlights(queryResult.getHighlights());
            rerankItemBeanList.add(rerankItemBean);
        }
        return rerankItemBeanList;
    }

    /**
     * Chat-side condition parsing that maps the query onto the dashboard's filter widgets. It is
     * an overload of the report-side parseCondition further down and uses a different handler
     * label.
     */
    @Override
    public List<QueryCondition> parseCondition(String query, List<FilterWidgetMetaInfo> filterWidgets, CopilotLLMConfigBean copilotLLMConfigBean) {
        return aiExceptionHandler.handleConnectorException(() -> {
            String url = getUrl("/chat/dashboard/condition/parse");
            ConditionParseRequestBean requestBean = new ConditionParseRequestBean();
            requestBean.setQuery(query);
            requestBean.setFilterWidgets(filterWidgets);
            requestBean.setLlmConfig(new LLMConfigBean(copilotLLMConfigBean));
            String response = HttpRequestUtil.post(url, ConversationMapper.write(requestBean));
            CopilotServiceResponse copilotServiceResponse = new CopilotServiceResponse((JSONObject) JSONFactory.createJSON(JSON.OBJECT, response));
            if (copilotServiceResponse.isError()) {
                throw new AIServerError();
            }
            // The anonymous TypeReference subclass keeps the generic type List<QueryCondition> at
            // runtime. Parsing with a plain List.class would leave each element as an untyped map.
            return CopilotUtils.parse(copilotServiceResponse.getData(), new TypeReference<List<QueryCondition>>() {
            });
        }, "parse condition error");
    }

    /**
     * Asks for a natural-language conclusion about a dashboard under the given conditions. The
     * payload is parsed into ConclusionResponse and only its conclusion text is returned.
     */
    @Override
    public String conclusion(String query, List<QueryCondition> conditions, DashboardInfo dashboardInfo, CopilotLLMConfigBean copilotLLMConfigBean) {
        return aiExceptionHandler.handleConnectorException(() -> {
            String url = getUrl("/chat/dashboard/conclusion");
            ConclusionRequestBean requestBean = new ConclusionRequestBean();
            requestBean.setQuery(query);
            requestBean.setConditions(conditions);
            requestBean.setDashboardInfo(dashboardInfo);
            requestBean.setLlmConfig(new LLMConfigBean(copilotLLMConfigBean));
            String response = HttpRequestUtil.post(url, ConversationMapper.write(requestBean));
            CopilotServiceResponse copilotServiceResponse = new CopilotServiceResponse((JSONObject) JSONFactory.createJSON(JSON.OBJECT, response));
            if (copilotServiceResponse.isError()) {
                throw new AIServerError();
            }
            return CopilotUtils.parse(copilotServiceResponse.getData(), ConclusionResponse.class).getConclusion();
        }, "result conclusion error");
    }

    /**
     * Requests embeddings for dashboard metadata. Unlike the other calls it sends no LLM config,
     * wraps its items in a data envelope, and checks a status string in the reply instead of using
     * CopilotServiceResponse.
     */
    @Override
    public List<DashboardVectorResult> vectorize(List<SubjectResourceMetaInfo> subjectResourceMetaInfos) {
        return aiExceptionHandler.handleConnectorException(() -> {
            String url = getUrl("/chat/dashboard/embed");

            // Builds one request item per dashboard, in input order, pairing its id with the text
            // produced by toDescription. The embedded text is therefore that description and not
            // the raw metadata fields.
            List<VectorRequestBean> vectorRequestBeans = subjectResourceMetaInfos.stream().map(metaInfo -> {
                return new VectorRequestBean(metaInfo.getId(), metaInfo.toDescription());
            }).collect(Collectors.toList());
            ConnectorDataBean connectorDataBean = new ConnectorDataBean();
            connectorDataBean.setData(vectorRequestBeans);
            String response = HttpRequestUtil.post(url, ConversationMapper.write(connectorDataBean));
            ResponseBean responseBean = ConversationMapper.read(response, ResponseBean.class);
            // StringUtils.equals is null-safe. A reply with no status, or with any value other
            // than exactly "success" (case-sensitive), counts as a failure.
            if (!StringUtils.equals("success", responseBean.getStatus())) {
                throw new AIServerError();
            }
            // The data field arrives as a loosely typed Object, so it is written back to JSON and
            // parsed again into the typed result. Every method below that checks a status string
            // does the same round trip.
            return CopilotUtils.parse(ConversationMapper.write(responseBean.getData()), new TypeReference<List<DashboardVectorResult>>() {
            });
        }, "vectorize error");
    }

    /**
     * Lets the service choose which of the candidate scenarios fits the query, and returns its
     * answer as a string. An empty scenario list still sends a request, with an empty
     * configuration array.
     */
    @Override
    public String matchScenario(List<String> scenarioList, String query, CopilotLLMConfigBean copilotLLMConfigBean) {
        return aiExceptionHandler.handleConnectorException(() -> {
            String url = getUrl("/chat/dashboard/configuration/match");
            ScenarioMatchBean scenarioMatchBean = new ScenarioMatchBean();
            // Each scenario string is wrapped in an object with a single content field, keeping
            // list order.
            scenarioMatchBean.setConfiguration(scenarioList.stream().map(ScenarioMatchContentBean::new).collect(Collectors.toList()));
            scenarioMatchBean.setQuery(query);
            scenarioMatchBean.setLlmConfig(new LLMConfigBean(copilotLLMConfigBean));
            // From here on, request bodies are serialized with CopilotUtils. The chat calls above
            // use ConversationMapper.
            String response = HttpRequestUtil.post(url, CopilotUtils.write(scenarioMatchBean));
            ResponseBean responseBean = ConversationMapper.read(response, ResponseBean.class);
            if (!StringUtils.equals("success", responseBean.getStatus())) {
                throw new AIServerError();
            }
            // A string payload comes through the round trip as plain text. For example, data abc
            // is written back as the quoted JSON string "abc", which parses to abc again.
            return CopilotUtils.parse(ConversationMapper.write(responseBean.getData()), String.class);
        }, "matchScenario error");
    }

    /**
     * Sends the user's report input to the template description endpoint and returns the string
     * payload. The reply is handled the same way as in matchScenario.
     */
    @Override
    public String classifyTemplate(ReportUserInputBean userInputBean, CopilotLLMConfigBean copilotLLMConfigBean) {
        return aiExceptionHandler.handleConnectorException(() -> {
            String url = getUrl("/chat/dashboard/template/description");
            TemplateClassifyBean templateClassifyBean = new TemplateClassifyBean();
            templateClassifyBean.setUserInput(userInputBean);
            templateClassifyBean.setLlmConfig(new LLMConfigBean(copilotLLMConfigBean));
            String response = HttpRequestUtil.post(url, CopilotUtils.write(templateClassifyBean));
            ResponseBean responseBean = ConversationMapper.read(response, ResponseBean.class);
            if (!StringUtils.equals("success", responseBean.getStatus())) {
                throw new AIServerError();
            }
            return CopilotUtils.parse(ConversationMapper.write(responseBean.getData()), String.class);
        }, "classifyTemplate error");
    }

    /**
     * Extracts filter conditions from a report request rather than from a chat query. It checks
     * success through CopilotServiceResponse like the chat calls, but serializes with
     * CopilotUtils.
     */
    @Override
    public List<QueryCondition> parsePromptConditions(ReportUserInputBean reportInput, List<FilterWidgetMetaInfo> filterWidgets, CopilotLLMConfigBean copilotLLMConfigBean) {
        return aiExceptionHandler.handleConnectorException(() -> {
            String url = getUrl("/chat/dashboard/user/prompt/parse");
            PromptParseConditionBean promptParseConditionBean = new PromptParseConditionBean();
            promptParseConditionBean.setUserInput(reportInput);
            promptParseConditionBean.setFilterWidgets(filterWidgets);
            promptParseConditionBean.setLlmConfig(new LLMConfigBean(copilotLLMConfigBean));
            String response = HttpRequestUtil.post(url, CopilotUtils.write(promptParseConditionBean));
            CopilotServiceResponse copilotServiceResponse = new CopilotServiceResponse((JSONObject) JSONFactory.createJSON(JSON.OBJECT, response));
            if (copilotServiceResponse.isError()) {
                throw new AIServerError();
            }
            return CopilotUtils.parse(copilotServiceResponse.getData(), new TypeReference<List<QueryCondition>>() {
            });
        }, "parsePromptConditions error");
    }

    /**
     * First of the report endpoints. All of them sit under /dora/report and are resolved for the
     * caller's locale.
     */
    @Override
    public String generateReportOutline(String query, String userPrompt, List<DashboardChartWidgetMetaInfo> dashboardChartWidgetMetaInfos, CopilotLLMConfigBean copilotLLMConfigBean, Locale locale) {
        return aiExceptionHandler.handleConnectorException(() -> {
            // The locale chooses the service base URL. A null locale falls back to the default
            // language inside getUrl.
            String url = getUrl("/dora/report/outline/generate", locale);
            ReportOutlineGenerateBean reportOutlineGenerateBean = new ReportOutlineGenerateBean();
            reportOutlineGenerateBean.setQuery(query);
            reportOutlineGenerateBean.setUserPrompt(userPrompt);
            reportOutlineGenerateBean.setDashboardChartWidgetMetaInfos(dashboardChartWidgetMetaInfos);
            reportOutlineGenerateBean.setLlmConfig(new LLMConfigBean(copilotLLMConfigBean));
            String response = HttpRequestUtil.post(url, CopilotUtils.write(reportOutlineGenerateBean));
            ResponseBean responseBean = ConversationMapper.read(response, ResponseBean.class);
            if (!StringUtils.equals("success", responseBean.getStatus())) {
                throw new AIServerError();
            }
            // The payload is re-serialized and parsed into ReportOutlineGenerateResultBean, and
            // only its outline text is returned.
            return CopilotUtils.parse(CopilotUtils.write(responseBean.getData()), ReportOutlineGenerateResultBean.class).getOutline();
        }, "generateReportOutline error");
    }

    /**
     * Builds an outline from uploaded report text and the dashboard's chart widgets. Unlike
     * generateReportOutline, it sends no query and returns the whole parsed
     * ReportOutlineSkillInfoBean.
     */
    @Override
    public ReportOutlineSkillInfoBean generateReportOutlineByUploadedReport(String uploadedReport, String userPrompt, List<DashboardChartWidgetMetaInfo> dashboardChartWidgetMetaInfos, CopilotLLMConfigBean copilotLLMConfigBean, Locale locale) {
        return aiExceptionHandler.handleConnectorException(() -> {
            String url = getUrl("/dora/report/upload/outline/generate", locale);
            ReportUploadOutlineGenerateBean reportUploadOutlineGenerateBean = new ReportUploadOutlineGenerateBean();
            reportUploadOutlineGenerateBean.setUserPrompt(userPrompt);
            reportUploadOutlineGenerateBean.setUploadedReport(uploadedReport);
            reportUploadOutlineGenerateBean.setDashboardChartWidgetMetaInfos(dashboardChartWidgetMetaInfos);
            reportUploadOutlineGenerateBean.setLlmConfig(new LLMConfigBean(copilotLLMConfigBean));
            String response = HttpRequestUtil.post(url, CopilotUtils.write(reportUploadOutlineGenerateBean));
            ResponseBean responseBean = ConversationMapper.read(response, ResponseBean.class);
            if (!StringUtils.equals("success", responseBean.getStatus())) {
                throw new AIServerError();
            }
            return CopilotUtils.parse(CopilotUtils.write(responseBean.getData()), ReportOutlineSkillInfoBean.class);
        }, "generateReportOutlineByUploadedReport error");
    }

    /**
     * Sends the outline together with its candidate split blocks and global knowledge, and returns
     * the service's list of Boolean flags as parsed. The length of that list is not compared with
     * splitBlocks here.
     */
    @Override
    public List<Boolean> splitReportOutline(String query, String outline, String globalKnowledge, List<ReportOutlineSplitBlockBean> splitBlocks, CopilotLLMConfigBean copilotLLMConfigBean, Locale locale) {
        return aiExceptionHandler.handleConnectorException(() -> {
            String url = getUrl("/dora/report/outline/split", locale);
            ReportOutlineSplitBean reportOutlineSplitBean = new ReportOutlineSplitBean();
            reportOutlineSplitBean.setQuery(query);
            reportOutlineSplitBean.setOutline(outline);
            reportOutlineSplitBean.setGlobalKnowledge(globalKnowledge);
            reportOutlineSplitBean.setSplitBlocks(splitBlocks);
            reportOutlineSplitBean.setLlmConfig(new LLMConfigBean(copilotLLMConfigBean));
            String response = HttpRequestUtil.post(url, CopilotUtils.write(reportOutlineSplitBean));
            ResponseBean responseBean = ConversationMapper.read(response, ResponseBean.class);
            if (!StringUtils.equals("success", responseBean.getStatus())) {
                throw new AIServerError();
            }
            return CopilotUtils.parse(CopilotUtils.write(responseBean.getData()), new TypeReference<List<Boolean>>() {
            });
        }, "splitReportOutline error");
    }

    /**
     * Requests a plan for one section outline, given the chart widget schemas and the shared
     * global knowledge. The parsed ReportSectionPlanBean is returned whole.
     */
    @Override
    public ReportSectionPlanBean generateSectionPlan(String query, String sectionOutline, List<ChartWidgetMetaInfo> dashboardWidgetSchemas, String globalKnowledge, CopilotLLMConfigBean copilotLLMConfigBean, Locale locale) {
        return aiExceptionHandler.handleConnectorException(() -> {
            String url = getUrl("/dora/report/section/plan/generate", locale);
            ReportSectionPlanGenerateRequestBean requestBean = new ReportSectionPlanGenerateRequestBean();
            requestBean.setQuery(query);
            requestBean.setSectionOutline(sectionOutline);
            requestBean.setDashboardWidgetSchemas(dashboardWidgetSchemas);
            requestBean.setGlobalKnowledge(globalKnowledge);
            requestBean.setLlmConfig(new LLMConfigBean(copilotLLMConfigBean));
            String response = HttpRequestUtil.post(url, CopilotUtils.write(requestBean));
            ResponseBean responseBean = ConversationMapper.read(response, ResponseBean.class);
            if (!StringUtils.equals("success", responseBean.getStatus())) {
                throw new AIServerError();
            }
            return CopilotUtils.parse(CopilotUtils.write(responseBean.getData()), ReportSectionPlanBean.class);
        }, "generateSectionPlan error");
    }

    /**
     * Asks which chart widgets a task needs, passing their schemas and the task description. Only
     * the widget id list from the parsed ReportWidgetSelectResultBean is returned.
     */
    @Override
    public List<String> selectWidgets(String query, String globalKnowledge, List<ChartWidgetMetaInfo> dashboardWidgetSchemas, String taskDescription, CopilotLLMConfigBean copilotLLMConfigBean, Locale locale) {
        return aiExceptionHandler.handleConnectorException(() -> {
            String url = getUrl("/dora/report/widget/select", locale);
            ReportWidgetSelectRequestBean requestBean = new ReportWidgetSelectRequestBean();
            requestBean.setQuery(query);
            requestBean.setGlobalKnowledge(globalKnowledge);
            requestBean.setDashboardWidgetSchemas(dashboardWidgetSchemas);
            requestBean.setTaskDescription(taskDescription);
            requestBean.setLlmConfig(new LLMConfigBean(copilotLLMConfigBean));
            String response = HttpRequestUtil.post(url, CopilotUtils.write(requestBean));
            ResponseBean responseBean = ConversationMapper.read(response, ResponseBean.class);
            if (!StringUtils.equals("success", responseBean.getStatus())) {
                throw new AIServerError();
            }
            return CopilotUtils.parse(CopilotUtils.write(responseBean.getData()), ReportWidgetSelectResultBean.class).getWidgetIds();
        }, "selectWidgets error");
    }

    /**
     * Report-side overload of parseCondition. It adds the earlier tasks' data background, the task
     * description and a string-keyed map of filter contexts, and it returns a single
     * ReportWidgetConditionResultBean instead of a list of conditions.
     */
    @Override
    public ReportWidgetConditionResultBean parseCondition(String query, String globalKnowledge, List<ReportTaskDataBackgroundBean> previousTaskDataBackground, String taskDescription, Map<String, ReportWidgetFilterContextBean> widgetFilterContextMap, CopilotLLMConfigBean copilotLLMConfigBean, Locale locale) {
        return aiExceptionHandler.handleConnectorException(() -> {
            String url = getUrl("/dora/report/condition/parse", locale);
            ReportWidgetConditionParseBean reportWidgetConditionParseBean = new ReportWidgetConditionParseBean();
            reportWidgetConditionParseBean.setQuery(query);
            reportWidgetConditionParseBean.setGlobalKnowledge(globalKnowledge);
            reportWidgetConditionParseBean.setPreviousTaskDataBackground(previousTaskDataBackground);
            reportWidgetConditionParseBean.setTaskDescription(taskDescription);
            reportWidgetConditionParseBean.setWidgetFilterContextMap(widgetFilterContextMap);
            reportWidgetConditionParseBean.setLlmConfig(new LLMConfigBean(copilotLLMConfigBean));
            String response = HttpRequestUtil.post(url, CopilotUtils.write(reportWidgetConditionParseBean));
            ResponseBean responseBean = ConversationMapper.read(response, ResponseBean.class);
            if (!StringUtils.equals("success", responseBean.getStatus())) {
                throw new AIServerError();
            }
            return CopilotUtils.parse(CopilotUtils.write(responseBean.getData()), ReportWidgetConditionResultBean.class);
        }, "parseCondition error");
    }

    /**
     * Posts widget data, the task description, the writing context and the earlier tasks' data
     * background to the code generation endpoint.
     */
    @Override
    public Map<String, Object> generateAndExecuteCode(String query, List<ReportWidgetDataBean> widgetData, String globalKnowledge, List<ReportTaskDataBackgroundBean> previousTaskDataBackground, String taskDescription, String writingContext, CopilotLLMConfigBean copilotLLMConfigBean, Locale locale) {
        return aiExceptionHandler.handleConnectorException(() -> {
            String url = getUrl("/dora/report/code/generate", locale);
            ReportCodeGenerateBean reportCodeGenerateBean = new ReportCodeGenerateBean();
            reportCodeGenerateBean.setQuery(query);
            reportCodeGenerateBean.setGlobalKnowledge(globalKnowledge);
            reportCodeGenerateBean.setPreviousTaskDataBackground(previousTaskDataBackground);
            reportCodeGenerateBean.setTaskDescription(taskDescription);
            reportCodeGenerateBean.setWritingContext(writingContext);
            reportCodeGenerateBean.setWidgetData(widgetData);
            reportCodeGenerateBean.setLlmConfig(new LLMConfigBean(copilotLLMConfigBean));
            String response = HttpRequestUtil.post(url, CopilotUtils.write(reportCodeGenerateBean));
            ResponseBean responseBean = ConversationMapper.read(response, ResponseBean.class);
            if (!StringUtils.equals("success", responseBean.getStatus())) {
                throw new AIServerError();
            }
            // The result is a map with string keys. Nested values stay as the parser's generic
            // maps, lists, strings and numbers, so callers must cast them.
            return CopilotUtils.parse(CopilotUtils.write(responseBean.getData()), new TypeReference<Map<String, Object>>() {
            });
        }, "generateAndExecuteCode error");
    }

    /**
     * Requests the text of one report section from its data background and writing instructions,
     * and returns the string payload.
     */
    @Override
    public String generateSectionReportContent(String query, String globalKnowledge, List<ReportTaskDataBackgroundBean> sectionDataBackground, ReportWritingInstructionsBean writingInstructions, CopilotLLMConfigBean copilotLLMConfigBean, Locale locale) {
        return aiExceptionHandler.handleConnectorException(() -> {
            String url = getUrl("/dora/report/content/generate", locale);
            ReportSectionContentGenerateBean requestBean = new ReportSectionContentGenerateBean();
            requestBean.setQuery(query);
            requestBean.setGlobalKnowledge(globalKnowledge);
            requestBean.setSectionDataBackground(sectionDataBackground);
            requestBean.setWritingInstructions(writingInstructions);
            requestBean.setLlmConfig(new LLMConfigBean(copilotLLMConfigBean));
            String response = HttpRequestUtil.post(url, CopilotUtils.write(requestBean));
            ResponseBean responseBean = ConversationMapper.read(response, ResponseBean.class);
            if (!StringUtils.equals("success", responseBean.getStatus())) {
                throw new AIServerError();
            }
            return CopilotUtils.parse(CopilotUtils.write(responseBean.getData()), String.class);
        }, "generateSectionReportContent error");
    }

    /**
     * Requests the report's opening from the query and the full outline. The parsed
     * ReportOpeningInfoBean is returned whole.
     */
    @Override
    public ReportOpeningInfoBean generateReportOpening(String query, String reportOutline, CopilotLLMConfigBean copilotLLMConfigBean, Locale locale) {
        return aiExceptionHandler.handleConnectorException(() -> {
            String url = getUrl("/dora/report/opening/generate", locale);
            ReportOpeningGenerateBean reportOpeningGenerateBean = new ReportOpeningGenerateBean();
            reportOpeningGenerateBean.setQuery(query);
            reportOpeningGenerateBean.setReportOutline(reportOutline);
            reportOpeningGenerateBean.setLlmConfig(new LLMConfigBean(copilotLLMConfigBean));
            String response = HttpRequestUtil.post(url, CopilotUtils.write(reportOpeningGenerateBean));
            ResponseBean responseBean = ConversationMapper.read(response, ResponseBean.class);
            if (!StringUtils.equals("success", responseBean.getStatus())) {
                throw new AIServerError();
            }
            return CopilotUtils.parse(CopilotUtils.write(responseBean.getData()), ReportOpeningInfoBean.class);
        }, "generateReportOpening error");
    }

    /**
     * Sends report sections to be rewritten against the query and returns the service's rewritten
     * versions.
     */
    @Override
    public List<ReportRewriteSectionResultBean> rewriteSections(String query, List<ReportRewriteSectionInfoBean> sections, CopilotLLMConfigBean copilotLLMConfigBean, Locale locale) {
        return aiExceptionHandler.handleConnectorException(() -> {
            String url = getUrl("/dora/report/rewrite/sections", locale);
            ReportRewriteSectionsRequestBean requestBean = new ReportRewriteSectionsRequestBean();
            requestBean.setQuery(query);
            requestBean.setSections(sections);
            requestBean.setLlmConfig(new LLMConfigBean(copilotLLMConfigBean));
            String response = HttpRequestUtil.post(url, CopilotUtils.write(requestBean));
            ResponseBean responseBean = ConversationMapper.read(response, ResponseBean.class);
            if (!StringUtils.equals("success", responseBean.getStatus())) {
                throw new AIServerError();
            }
            List<ReportRewriteSectionResultBean> rewrittenSections = CopilotUtils.parse(CopilotUtils.write(responseBean.getData()), new TypeReference<List<ReportRewriteSectionResultBean>>() {
            });
            // A null parse result becomes an empty list, so callers can iterate without checking
            // for null. No other method in this class guards its result this way.
            return rewrittenSections == null ? Collections.emptyList() : rewrittenSections;
        }, "rewriteSections error");
    }

    /**
     * Methods without a locale always resolve the FineAI base URL for the configured default
     * language, so they ignore the user's language. The suffix is appended as given, with its own
     * leading slash.
     */
    private String getUrl(String suffix) {
        return String.format("%s%s",
                fineAIConfig.getFineAIUrl(Locale.forLanguageTag(ConversationLanguageConfig.getInstance().getDefaultLanguage())),
                suffix);
    }

    /**
     * Locale-aware variant used by every report endpoint. A null locale takes the same
     * default-language path as the one-argument overload, so getUrl(s, null) and getUrl(s) build
     * the same URL.
     */
    private String getUrl(String suffix, Locale locale) {
        Locale resolvedLocale = locale == null ? Locale.forLanguageTag(ConversationLanguageConfig.getInstance().getDefaultLanguage()) : locale;
        return String.format("%s%s", fineAIConfig.getFineAIUrl(resolvedLocale), suffix);
    }

    /**
     * Request body for query analysis, built through its all-args constructor. Lombok takes the
     * constructor parameters in field declaration order, so queryAnalyze's argument order (query,
     * terms, llmConfig) depends on the order of these fields.
     */
    @Data
    @AllArgsConstructor
    private static class QueryAnalysisRequestBean {
        private String query;
        private List<String> terms;
        private LLMConfigBean llmConfig;
    }

    /**
     * Request body for the chat-side condition parse: the query and the caller's filter widget
     * metadata.
     */
    @Data
    private static class ConditionParseRequestBean {
        private String query;
        private List<FilterWidgetMetaInfo> filterWidgets;
        private LLMConfigBean llmConfig;
    }

    /**
     * Request body for scenario matching. The configuration field holds the candidate scenarios,
     * each wrapped in a content object.
     */
    @Data
    private static class ScenarioMatchBean {
        private String query;
        private List<ScenarioMatchContentBean> configuration;
        private LLMConfigBean llmConfig;
    }

    /**
     * Wraps one scenario string. The one-argument constructor is the mapping function in
     * matchScenario, and the no-args constructor allows an empty instance.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    private static class ScenarioMatchContentBean {
        private String content;
    }

    /**
     * Request body for reranking. The data field holds one item per search hit, in the order
     * convertRerankRequest produced them.
     */
    @Data
    private static class RerankRequestBean {
        private String query;
        private List<RerankItemBean> data;
        private LLMConfigBean llmConfig;
    }

    /**
     * One rerank candidate. The scores are primitive doubles, so an item built without setting
     * them carries 0.0 rather than null.
     */
    @Data
    private static class RerankItemBean {
        private double bm25Score;
        private double embedScore;
        private List<Highlight> highlights;
        private SubjectResourceMetaInfo dashboard;
    }

    /**
     * Request body for template classification: the user's report input plus the LLM config.
     */
    @Data
    private static class TemplateClassifyBean {
        private ReportUserInputBean userInput;
        private LLMConfigBean llmConfig;
    }

    /**
     * Request body for parsing conditions out of a report prompt against the dashboard's filter
     * widgets.
     */
    @Data
    private static class PromptParseConditionBean {
        private ReportUserInputBean userInput;
        private List<FilterWidgetMetaInfo> filterWidgets;
        private LLMConfigBean llmConfig;
    }

    /**
     * Request body for outline splitting. The split blocks travel with the full outline, the query
     * and the global knowledge.
     */
    @Data
    private static class ReportOutlineSplitBean {
        private String query;
        private String outline;
        private String globalKnowledge;
        private List<ReportOutlineSplitBlockBean> splitBlocks;
        private LLMConfigBean llmConfig;
    }

    /**
     * Request body for planning one section: its outline text, the global knowledge and the
     * available chart widget schemas.
     */
    @Data
    private static class ReportSectionPlanGenerateRequestBean {
        private String query;
        private String sectionOutline;
        private String globalKnowledge;
        private List<ChartWidgetMetaInfo> dashboardWidgetSchemas;
        private LLMConfigBean llmConfig;
    }

    /**
     * Request body for widget selection. It carries the same schemas as section planning, plus the
     * task description.
     */
    @Data
    private static class ReportWidgetSelectRequestBean {
        private String query;
        private String globalKnowledge;
        private List<ChartWidgetMetaInfo> dashboardWidgetSchemas;
        private String taskDescription;
        private LLMConfigBean llmConfig;
    }

    /**
     * Reply payload of widget selection. selectWidgets returns only this list.
     */
    @Data
    private static class ReportWidgetSelectResultBean {
        private List<String> widgetIds;
    }

    /**
     * Request body for the report-side condition parse. The map values give each filter context
     * under its string key.
     */
    @Data
    private static class ReportWidgetConditionParseBean {
        private String query;
        private String globalKnowledge;
        private List<ReportTaskDataBackgroundBean> previousTaskDataBackground;
        private String taskDescription;
        private Map<String, ReportWidgetFilterContextBean> widgetFilterContextMap;
        private LLMConfigBean llmConfig;
    }

    /**
     * Request body for the code generation endpoint. The widget data is sent alongside the writing
     * context and the earlier tasks' data background.
     */
    @Data
    private static class ReportCodeGenerateBean {
        private String query;
        private String globalKnowledge;
        private List<ReportTaskDataBackgroundBean> previousTaskDataBackground;
        private String taskDescription;
        private String writingContext;
        private List<ReportWidgetDataBean> widgetData;
        private LLMConfigBean llmConfig;
    }

    /**
     * Request body for writing one section: its data background and the writing instructions
     * object.
     */
    @Data
    private static class ReportSectionContentGenerateBean {
        private String query;
        private String globalKnowledge;
        private List<ReportTaskDataBackgroundBean> sectionDataBackground;
        private ReportWritingInstructionsBean writingInstructions;
        private LLMConfigBean llmConfig;
    }

    /**
     * Request body for the report opening: the query and the outline text only.
     */
    @Data
    private static class ReportOpeningGenerateBean {
        private String query;
        private String reportOutline;
        private LLMConfigBean llmConfig;
    }

    /**
     * Request body for rewriting: the query and the list of sections to rewrite.
     */
    @Data
    private static class ReportRewriteSectionsRequestBean {
        private String query;
        private List<ReportRewriteSectionInfoBean> sections;
        private LLMConfigBean llmConfig;
    }

    /**
     * Pairs a dashboard id with the text to embed. vectorize builds it with the constructor in
     * (id, text) order.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class VectorRequestBean {
        private String id;
        private String text;
    }

    /**
     * Reply payload of the conclusion endpoint. Only its text is passed back to the caller.
     */
    @Data
    private static class ConclusionResponse {
        private String conclusion;
    }

    /**
     * Envelope for the embed request. The item list goes under data, typed as Object so that any
     * list can be wrapped.
     */
    @Data
    private static class ConnectorDataBean {
        private Object data;
    }

    /**
     * Common reply shape of the status-string endpoints. Callers compare status with "success" and
     * then re-serialize data, which stays an untyped Object until it is parsed into each method's
     * return type.
     */
    @Data
    private static class ResponseBean {
        private String status;
        private String statusCode;
        private Object data;
    }

    /**
     * Request body for generating an outline from a query, a user prompt and chart widget
     * metadata.
     */
    @Data
    public static class ReportOutlineGenerateBean {
        private String query;
        private String userPrompt;
        private List<DashboardChartWidgetMetaInfo> dashboardChartWidgetMetaInfos;
        private LLMConfigBean llmConfig;
    }

    /**
     * Request body for generating an outline from uploaded report text. It has no query field.
     */
    @Data
    public static class ReportUploadOutlineGenerateBean {
        private String userPrompt;
        private String uploadedReport;
        private List<DashboardChartWidgetMetaInfo> dashboardChartWidgetMetaInfos;
        private LLMConfigBean llmConfig;
    }

    /**
     * Reply payload of outline generation. generateReportOutline returns only its outline string.
     */
    @Data
    public static class ReportOutlineGenerateResultBean {
        private String outline;
    }
}
