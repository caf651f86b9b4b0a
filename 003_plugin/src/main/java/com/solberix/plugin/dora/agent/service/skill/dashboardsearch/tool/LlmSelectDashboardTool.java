/*
 * Uses the session's LLM to pick one dashboard when reranking leaves several candidates. call
 * reads a DashboardSearchData object and an optional dashboardChoice string from the arguments.
 * select sends a system prompt and a user prompt; the user prompt lists each candidate's metadata,
 * matched widget names and top highlight snippets. parseDecision turns the JSON reply into a
 * DashboardDecision that selects, asks the user or does nothing. call then adds a numbered
 * question when asking the user, and a localized progress message in every case. The decision
 * leaves the search data untouched; applyDecision must be called separately to reorder candidates
 * and rebuild the primary and candidate results.
 */
package com.solberix.plugin.dora.agent.service.skill.dashboardsearch.tool;

import com.alibaba.fastjson2.JSONObject;
import com.solberix.plugin.chat.dashboard.api.searching.query.QueryMetaResult;
import com.solberix.plugin.chat.dashboard.api.searching.rank.RerankResult;
import com.solberix.plugin.chat.dashboard.meta.SubjectResourceMetaInfo;
import com.solberix.plugin.chat.dashboard.meta.WidgetMetaInfo;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.dora.agent.base.LLMClientConfig;
import com.solberix.plugin.dora.agent.core.i18n.AgentLocaleUtils;
import com.solberix.plugin.dora.agent.core.llm.DoraLLMInvokeResult;
import com.solberix.plugin.dora.agent.core.llm.DoraLLmGateway;
import com.solberix.plugin.dora.agent.core.llm.DoraLlmMessage;
import com.solberix.plugin.dora.agent.core.session.AgentSession;
import com.solberix.plugin.dora.agent.core.session.SkillContext;
import com.solberix.plugin.dora.agent.core.tool.Tool;
import com.solberix.plugin.dora.agent.core.tool.ToolAnnotations;
import com.solberix.plugin.dora.agent.core.tool.ToolCallRequest;
import com.solberix.plugin.dora.agent.core.tool.ToolDefinition;
import com.solberix.plugin.dora.agent.core.tool.ToolResult;
import com.solberix.plugin.dora.agent.service.skill.dashboardsearch.DashboardSearchData;
import com.solberix.plugin.dora.agent.service.skill.dashboardsearch.DashboardSearchResultHelper;
import com.solberix.plugin.dora.i18n.DoraI18nUtils;
import com.solberix.utils.CollectionUtils;
import com.solberix.utils.StringUtils;
import com.fr.log.FineLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 使用 LLM 从多个候选仪表板中做最终判别。
 */
@AutoBind
public class LlmSelectDashboardTool implements Tool {
    /**
     * Lowest confidence the LLM may report for a selection to be accepted: a valid index with 0.79
     * becomes a noop, while 0.8 is accepted.
     */
    private static final double CONFIDENCE_THRESHOLD = 0.8D;
    /**
     * Limits only the list shown in the user-facing question; the LLM prompt still receives every
     * candidate.
     */
    private static final int MAX_DISAMBIGUATION_CANDIDATES = 5;

    @Override
    public ToolDefinition getDefinition(Locale locale) {
        return new ToolDefinition(
                "llmSelectDashboard",
                "LLM仪表板判别",
                "基于仪表板级元数据，通过大模型从候选中锁定最匹配的仪表板",
                new HashMap<>(),
                new HashMap<>(),
                ToolAnnotations.builder().build()
        );
    }

    @Override
    public ToolResult call(ToolCallRequest request, SkillContext context) {
        // A null request or null argument map becomes an empty map, so it ends in the failure
        // result below instead of throwing.
        Map<String, Object> args = request == null || request.getArguments() == null
                ? Collections.<String, Object>emptyMap()
                : request.getArguments();
        Object value = args.get("dashboardSearchData");
        if (!(value instanceof DashboardSearchData)) {
            return ToolResult.failure("dashboardSearchData 缺失");
        }
        // A non-string or absent choice becomes null, and the prompt then carries no
        // forced-selection instruction.
        String userDashboardChoice = args.get("dashboardChoice") instanceof String
                ? (String) args.get("dashboardChoice")
                : null;
        DashboardSearchData retrieveData = (DashboardSearchData) value;
        LlmSelectDashboardTool.DashboardDecision decision = select(retrieveData, userDashboardChoice, context);
        // askUser only comes out of parseDecision, which runs only after select has confirmed a
        // selected list of at least two entries, so getSelected() is non-null here.
        if (decision.isShouldAskUser()) {
            decision = decision.withDisambiguationQuestion(
                    buildDashboardAmbiguityQuestion(retrieveData.getRerankResult().getSelected(), context));
        }
        // Every outcome, including failure noops, gets a progress message so the caller always has
        // text to show.
        decision = decision.withProgressMessage(buildProgressMessage(decision, context));
        return ToolResult.success(decision, Collections.emptyList());
    }

    /**
     * The LLM is consulted only when the selected list has two or more entries; zero or one entry
     * returns a noop. A missing session, gateway or config also returns a noop. Any exception
     * while building prompts, chatting or parsing is caught and becomes a noop, so call never
     * propagates it.
     */
    private LlmSelectDashboardTool.DashboardDecision select(DashboardSearchData retrieveData, String userDashboardChoice, SkillContext context) {
        if (retrieveData != null && retrieveData.getRerankResult() != null
                && !CollectionUtils.isEmpty(retrieveData.getRerankResult().getSelected())
                && retrieveData.getRerankResult().getSelected().size() > 1) {
            AgentSession session = context.getAgentContext() == null ? null : context.getAgentContext().getSession();
            DoraLLmGateway llm = session == null ? null : session.getLlmGateway();
            LLMClientConfig config = session == null ? null : session.getLlmConfig();
            if (session == null || llm == null || config == null) {
                return LlmSelectDashboardTool.DashboardDecision.noop("当前会话未配置可用的大模型");
            }

            List<RerankResult.SelectedResult> candidates = retrieveData.getRerankResult().getSelected();
            // Indexes query results by dashboard id so each candidate can be paired with its
            // highlight snippets in the prompt.
            Map<String, QueryMetaResult.QueryResult> queryResultMap = buildQueryResultMap(retrieveData.getMetaResult());
            try {
                List<DoraLlmMessage> messages = new ArrayList<DoraLlmMessage>();
                messages.add(DoraLlmMessage.builder().role("system").content(buildSystemPrompt()).build());
                messages.add(DoraLlmMessage.builder().role("user").content(buildUserPrompt(retrieveData.getQuery(), candidates, userDashboardChoice, queryResultMap)).build());
                DoraLLMInvokeResult result = llm.chat(messages, config, session.getUserAuthority());
                String content = result == null ? null : result.getContent();
                // The logged response is cut to its first 200 characters plus "..." to keep log
                // lines short.
                FineLoggerFactory.getLogger().info(
                        "[LlmSelectDashboardTool] query={}, candidates={}, response={}",
                        retrieveData.getQuery(),
                        candidates.size(),
                        content == null ? null : content.length() > 200 ? content.substring(0, 200) + "..." : content
                );
                return parseDecision(content, candidates);
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("[LlmSelectDashboardTool] Dashboard selection failed", e);
                return LlmSelectDashboardTool.DashboardDecision.noop("LLM 判别失败");
            }
        }
        return LlmSelectDashboardTool.DashboardDecision.noop("候选结果不足，无需二次判别");
    }

    /**
     * Missing numeric or boolean fields read as 0 or false, so a reply without selectedIndex ends
     * as a noop. shouldAskUser is checked first and wins even when a valid index is given. The
     * LLM's index is 1-based: selectedIndex 2, confidence 0.9 and three candidates give select(1,
     * ...). An index of 0 or 4, or a confidence of 0.7, gives a noop that keeps the reason and
     * confidence.
     */
    private LlmSelectDashboardTool.DashboardDecision parseDecision(String content, List<RerankResult.SelectedResult> candidates) {
        JSONObject parsed = JSONObject.parseObject(content);
        if (parsed == null) return LlmSelectDashboardTool.DashboardDecision.noop("LLM 返回内容无法解析为 JSON");
        int selectedIndex = parsed.getIntValue("selectedIndex");
        double confidence = parsed.getDoubleValue("confidence");
        String reason = parsed.getString("reason");
        boolean shouldAskUser = parsed.getBooleanValue("shouldAskUser");

        if (shouldAskUser) {
            FineLoggerFactory.getLogger().info(
                    "[LlmSelectDashboardTool] decision=askUser, confidence={}, reason={}",
                    confidence,
                    reason
            );
            return LlmSelectDashboardTool.DashboardDecision.askUser(reason, confidence);
        }
        if (selectedIndex < 1 || selectedIndex > candidates.size() || confidence < CONFIDENCE_THRESHOLD) {
            FineLoggerFactory.getLogger().info(
                    "[LlmSelectDashboardTool] decision=noop, selectedIndex={}, confidence={}, threshold={}, reason={}",
                    selectedIndex,
                    confidence,
                    CONFIDENCE_THRESHOLD,
                    reason
            );
            return LlmSelectDashboardTool.DashboardDecision.noop(reason, confidence);
        }
        RerankResult.SelectedResult selected = candidates.get(selectedIndex - 1);
        // The name falls back to the title, then to the Chinese unnamed label, which
        // buildProgressMessage later swaps for the user's locale.
        String selectedName = safeMetaName(selected == null ? null : selected.getDashboard());
        FineLoggerFactory.getLogger().info(
                "[LlmSelectDashboardTool] decision=select, selectedIndex={}, selectedName={}, confidence={}, reason={}",
                selectedIndex,
                selectedName,
                confidence,
                reason
        );
        return LlmSelectDashboardTool.DashboardDecision.select(selectedIndex - 1, selectedName, reason, confidence);
    }

    /**
     * The JSON keys named here must match those parseDecision reads; the example shows a 1-based
     * index and a confidence on the same scale as CONFIDENCE_THRESHOLD.
     */
    private String buildSystemPrompt() {
        return "你是仪表板检索结果校准助手。你的任务是从多个候选仪表板中，选出最可能真正回答用户问题的一个。"
                + "重点关注时间、部门、指标、对象范围等硬约束，不能因语义相近就忽略年份等关键信息。"
                + "如果无法高置信度判定，请返回 shouldAskUser=true。"
                + "只返回 JSON，不要输出额外解释。"
                + "JSON 格式为：{\"selectedIndex\":1,\"confidence\":0.92,\"reason\":\"...\",\"shouldAskUser\":false}";
    }

    /**
     * The prompt lists the query first, then an optional forced-choice instruction, then
     * candidates numbered from 1 in list order. That numbering is what parseDecision maps back by
     * subtracting 1. The forced-choice text asks for confidence 1.0, which clears the 0.8
     * threshold.
     */
    private String buildUserPrompt(String query,
                                   List<RerankResult.SelectedResult> candidates,
                                   String userDashboardChoice,
                                   Map<String, QueryMetaResult.QueryResult> queryResultMap) {
        StringBuilder sb = new StringBuilder();
        sb.append("用户问题：").append(query).append("\n\n");
        if (StringUtils.isNotEmpty(userDashboardChoice)) {
            sb.append("用户已明确指定选择：「").append(userDashboardChoice)
                    .append("」，请直接锁定对应的候选仪表板，confidence 填 1.0，shouldAskUser 填 false。\n\n");
        }
        sb.append("请基于每个候选仪表板的名称、路径、标签等元数据，判断哪个候选最符合用户问题。\n");
        sb.append("候选列表如下：\n\n");
        for (int i = 0; i < candidates.size(); i++) {
            sb.append("候选 ").append(i + 1).append("：\n");
            RerankResult.SelectedResult candidate = candidates.get(i);
            // Candidates without a dashboard or id get no query result, so their summary has no
            // highlight line.
            String dashboardId = candidate != null && candidate.getDashboard() != null ? candidate.getDashboard().getId() : null;
            QueryMetaResult.QueryResult queryResult = dashboardId != null ? queryResultMap.get(dashboardId) : null;
            sb.append(buildCandidateSummary(i + 1, candidate, queryResult));
            sb.append("\n");
        }
        sb.append("请只返回 JSON。若无法高置信判断，请返回 shouldAskUser=true。");
        return sb.toString();
    }

    /**
     * The number and name lines are always written. Title and resource type appear only when
     * metadata exists. Path, tags, hit widgets and highlights appear only when non-empty, so the
     * LLM sees no blank labels for them.
     */
    private String buildCandidateSummary(int index, RerankResult.SelectedResult selectedResult, QueryMetaResult.QueryResult queryResult) {
        SubjectResourceMetaInfo meta = selectedResult == null ? null : selectedResult.getDashboard();
        StringBuilder sb = new StringBuilder();
        sb.append("编号：").append(index).append("\n");
        sb.append("资源名称：").append(safeMetaName(meta)).append("\n");
        if (meta != null) {
            sb.append("目录名称：").append(defaultString(meta.getTitle())).append("\n");
            sb.append("资源类型：").append(meta.getResourceType()).append("\n");
            if (CollectionUtils.isNotEmpty(meta.getPathList())) {
                sb.append("目录路径：").append(String.join("/", meta.getPathList())).append("\n");
            }
            if (CollectionUtils.isNotEmpty(meta.getTags())) {
                sb.append("标签：").append(String.join("、", meta.getTags())).append("\n");
            }
        }
        String algoHitNames = buildAlgoHitWidgetNames(selectedResult);
        if (algoHitNames != null) {
            sb.append("算法命中组件摘要：").append(algoHitNames).append("\n");
        }
        String highlightSummary = buildHighlightSummary(queryResult);
        if (highlightSummary != null) {
            sb.append("算法命中片段（供核验）：").append(highlightSummary).append("\n");
        }
        return sb.toString();
    }

    /**
     * Results without meta or with an empty id are skipped; if two results share an id, the later
     * one overwrites the earlier.
     */
    private Map<String, QueryMetaResult.QueryResult> buildQueryResultMap(QueryMetaResult metaResult) {
        if (metaResult == null || CollectionUtils.isEmpty(metaResult.getQueryResults())) {
            return Collections.emptyMap();
        }
        Map<String, QueryMetaResult.QueryResult> map = new HashMap<String, QueryMetaResult.QueryResult>();
        for (QueryMetaResult.QueryResult result : metaResult.getQueryResults()) {
            if (result.getMeta() != null && StringUtils.isNotEmpty(result.getMeta().getId())) {
                map.put(result.getMeta().getId(), result);
            }
        }
        return map;
    }

    /**
     * Drops highlights with an empty field or value, sorts the rest by score from high to low with
     * a null score counted as 0, and keeps at most five. Returns null when nothing survives, so
     * the caller omits the line.
     */
    private String buildHighlightSummary(QueryMetaResult.QueryResult queryResult) {
        if (queryResult == null || CollectionUtils.isEmpty(queryResult.getHighlights())) return null;
        List<String> parts = queryResult.getHighlights().stream()
                .filter(h -> StringUtils.isNotEmpty(h.getField()) && StringUtils.isNotEmpty(h.getValue()))
                .sorted((a, b) -> Double.compare(b.getScore() == null ? 0 : b.getScore(), a.getScore() == null ? 0 : a.getScore()))
                .limit(5)
                .map(h -> "字段「" + h.getField() + "」命中「" + h.getValue() + "」")
                .collect(Collectors.toList());
        return parts.isEmpty() ? null : String.join("、", parts);
    }

    /**
     * Meant for a resolved decision: the 0-based selectedIndex is handed to the reorder helper.
     * Primary and candidate results are then rebuilt from the reordered list, in that order,
     * because candidate building takes the new primary. The rerank result must have a non-empty
     * selected list, since entry 0 is read for the log.
     */
    public static void applyDecision(LlmSelectDashboardTool.DashboardDecision decision, DashboardSearchData retrieveData) {
        DashboardSearchResultHelper.reorderSelectedResults(retrieveData.getRerankResult(), decision.getSelectedIndex());
        retrieveData.setPrimaryResult(DashboardSearchResultHelper.buildPrimaryResult(retrieveData.getRerankResult()));
        retrieveData.setCandidates(DashboardSearchResultHelper.buildCandidateResults(retrieveData.getRerankResult(), retrieveData.getPrimaryResult()));
        RerankResult.SelectedResult top = retrieveData.getRerankResult().getSelected().get(0);
        String dashboardId = top.getDashboard() != null ? top.getDashboard().getId() : null;
        FineLoggerFactory.getLogger().info(
                "[LlmSelectDashboardTool] Decision applied, query={}, dashboardId={}, dashboardName={}, confidence={}",
                retrieveData.getQuery(),
                dashboardId,
                decision.getSelectedName(),
                decision.getConfidence()
        );
    }

    /**
     * Lists at most five candidates, numbered from 1. Each name falls back to the title and then
     * to the localized unnamed label, with the path appended in full-width brackets. The final
     * trim removes the trailing newline.
     */
    private String buildDashboardAmbiguityQuestion(List<RerankResult.SelectedResult> candidates, SkillContext context) {
        Locale locale = AgentLocaleUtils.resolveLocale(context);
        List<RerankResult.SelectedResult> capped = candidates.size() > MAX_DISAMBIGUATION_CANDIDATES ?  candidates.subList(0, MAX_DISAMBIGUATION_CANDIDATES) : candidates;
        String unnamed = DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Dashboard_Search_Unnamed_Dashboard");
        StringBuilder sb = new StringBuilder(
                DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Dashboard_Search_Disambiguation_Dashboard")).append("\n");
        for (int i = 0; i < capped.size(); i++) {
            SubjectResourceMetaInfo meta = capped.get(i) == null ? null : capped.get(i).getDashboard();
            String name = meta == null ? unnamed
                    : (StringUtils.isNotEmpty(meta.getName()) ? meta.getName() : defaultString(meta.getTitle()));
            if (StringUtils.isEmpty(name)) name = unnamed;
            sb.append(i + 1).append(". ").append(name);
            if (meta != null && CollectionUtils.isNotEmpty(meta.getPathList())) {
                sb.append("（").append(String.join("/", meta.getPathList())).append("）");
            }
            sb.append("\n");
        }
        return sb.toString().trim();
    }

    private String buildProgressMessage(LlmSelectDashboardTool.DashboardDecision decision, SkillContext context) {
        Locale locale = AgentLocaleUtils.resolveLocale(context);
        // Precedence is ask-user, then resolved, then noop; a noop reason such as an LLM failure
        // is not shown to the user.
        if (decision.isShouldAskUser()) {
            return DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Dashboard_Search_Progress_Ask_User");
        }
        if (decision.isResolved()) {
            String name = decision.getSelectedName();
            // safeMetaName always yields the Chinese unnamed label, so a match means the dashboard
            // had neither name nor title. The label is then replaced with the one for the user's
            // locale.
            if (safeMetaName(null).equals(name)) {
                name = DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Dashboard_Search_Unnamed_Dashboard");
            }
            return DoraI18nUtils.getText(locale,
                    "Fine-Plugin-ChatBI_Dora_Dashboard_Search_Progress_Resolved", name);
        }
        return DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Dashboard_Search_Progress_Noop");
    }

    /**
     * Maps the candidate's hit widget ids to chart widget names. Widgets lacking an id or name are
     * excluded, and a duplicate id keeps its first name. Ids with no known name are dropped and
     * repeated names are shown once; with no names left the result is null.
     */
    private String buildAlgoHitWidgetNames(RerankResult.SelectedResult selectedResult) {
        if (selectedResult == null || CollectionUtils.isEmpty(selectedResult.getWidgetIds())) return null;
        SubjectResourceMetaInfo meta = selectedResult.getDashboard();
        if (meta == null) return null;
        Map<String, String> idToName = CollectionUtils.ensureNotNull(meta.getChartWidgetInfos()).stream()
                .filter(w -> StringUtils.isNotEmpty(w.getId()) && StringUtils.isNotEmpty(w.getName()))
                .collect(Collectors.toMap(WidgetMetaInfo::getId, WidgetMetaInfo::getName, (a, b) -> a));
        List<String> names = selectedResult.getWidgetIds().stream()
                .map(idToName::get).filter(StringUtils::isNotEmpty).distinct().collect(Collectors.toList());
        return names.isEmpty() ? null : String.join("、", names);
    }

    private String safeMetaName(SubjectResourceMetaInfo meta) {
        // The Chinese locale is fixed here so names match the Chinese prompt, and so
        // buildProgressMessage can recognise this exact string.
        String unnamed = DoraI18nUtils.getText(java.util.Locale.CHINA,
                "Fine-Plugin-ChatBI_Dora_Dashboard_Search_Unnamed_Dashboard");
        if (meta == null) return unnamed;
        if (!StringUtils.isEmpty(meta.getName())) return meta.getName();
        if (!StringUtils.isEmpty(meta.getTitle())) return meta.getTitle();
        return unnamed;
    }

    private String defaultString(String value) {
        return value == null ? "" : value;
    }

    /**
     * Holds one of three outcomes: resolved with a 0-based index and name, ask-user, or noop. The
     * index is -1 and the name null unless resolved. The question and progress message are set
     * after construction by call, through the with methods, which mutate this instance and return
     * it.
     */
    public static class DashboardDecision {
        private final boolean resolved;
        private final boolean shouldAskUser;
        private final int selectedIndex;
        private final String selectedName;
        private final String reason;
        private final double confidence;
        private String disambiguationQuestion;
        private String progressMessage;

        private DashboardDecision(boolean resolved, boolean shouldAskUser, int selectedIndex,
                                   String selectedName, String reason, double confidence) {
            this.resolved = resolved;
            this.shouldAskUser = shouldAskUser;
            this.selectedIndex = selectedIndex;
            this.selectedName = selectedName;
            this.reason = reason;
            this.confidence = confidence;
        }

        public static LlmSelectDashboardTool.DashboardDecision select(int selectedIndex, String selectedName, String reason, double confidence) {
            return new LlmSelectDashboardTool.DashboardDecision(true, false, selectedIndex, selectedName, reason, confidence);
        }

        public static LlmSelectDashboardTool.DashboardDecision askUser(String reason, double confidence) {
            return new LlmSelectDashboardTool.DashboardDecision(false, true, -1, null, reason, confidence);
        }

        /**
         * Used when the LLM gave no usable answer, so confidence is 0.0.
         */
        public static LlmSelectDashboardTool.DashboardDecision noop(String reason) {
            return new LlmSelectDashboardTool.DashboardDecision(false, false, -1, null, reason, 0.0D);
        }

        /**
         * Keeps the LLM's reported confidence when the answer was parsed but rejected.
         */
        public static LlmSelectDashboardTool.DashboardDecision noop(String reason, double confidence) {
            return new LlmSelectDashboardTool.DashboardDecision(false, false, -1, null, reason, confidence);
        }

        /**
         * Package-private and mutating: it returns the same instance, not a copy.
         */
        LlmSelectDashboardTool.DashboardDecision withDisambiguationQuestion(String question) {
            this.disambiguationQuestion = question;
            return this;
        }

        LlmSelectDashboardTool.DashboardDecision withProgressMessage(String message) {
            this.progressMessage = message;
            return this;
        }

        public boolean isResolved() { return resolved; }
        public boolean isShouldAskUser() { return shouldAskUser; }
        public int getSelectedIndex() { return selectedIndex; }
        public String getSelectedName() { return selectedName; }
        public String getReason() { return reason; }
        public double getConfidence() { return confidence; }
        public String getDisambiguationQuestion() { return disambiguationQuestion; }
        public String getProgressMessage() { return progressMessage; }
    }
}
