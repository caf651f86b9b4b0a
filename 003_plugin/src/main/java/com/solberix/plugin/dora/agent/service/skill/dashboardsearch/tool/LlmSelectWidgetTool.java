/*
 * Narrows an already chosen dashboard down to the chart widgets that best answer a user query,
 * acting as an agent tool. call checks its arguments, then selectWidgets either takes a lone
 * algorithm hit directly or sends a system prompt and a data prompt to the session's LLM gateway;
 * parseResult turns the JSON reply into a WidgetDecision. When widgets are chosen, call records
 * them on the DashboardSearchData passed in, then attaches an optional clarifying question and a
 * localized progress message to the same decision object. LLM and parsing failures end in a
 * fallback decision with no widgets rather than a tool failure.
 */
package com.solberix.plugin.dora.agent.service.skill.dashboardsearch.tool;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.solberix.plugin.chat.dashboard.api.searching.rank.RerankResult;
import com.solberix.plugin.chat.dashboard.meta.ChartWidgetMetaInfo;
import com.solberix.plugin.chat.dashboard.meta.FieldMetaInfo;
import com.solberix.plugin.chat.dashboard.meta.SubjectResourceMetaInfo;
import com.solberix.plugin.chat.dashboard.meta.TabWidgetMetaInfo;
import com.solberix.plugin.chat.dashboard.meta.WidgetAssociation;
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
import com.solberix.plugin.dora.agent.service.skill.dashboardsearch.LlmWidgetSelection;
import com.solberix.plugin.dora.i18n.DoraI18nUtils;
import com.solberix.utils.CollectionUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * LLM 组件精筛工具。
 * 在已确定的仪表板内，通过大模型精选最相关的组件
 */
@AutoBind
public class LlmSelectWidgetTool implements Tool {
    /**
     * Minimum confidence the model must report for its widget list to be used; parseResult
     * compares with <, so 0.75 itself passes and 0.74 falls back.
     */
    private static final double CONFIDENCE_THRESHOLD = 0.75;

    /**
     * Returns the same definition for every locale, with two empty maps, so call reads its
     * arguments by key instead of relying on anything declared here.
     */
    @Override
    public ToolDefinition getDefinition(Locale locale) {
        return new ToolDefinition(
                "llmSelectWidget",
                "LLM组件精筛",
                "在已确定的仪表板内，通过大模型精选最相关的组件",
                new HashMap<>(),
                new HashMap<>(),
                ToolAnnotations.builder().build()
        );
    }

    /**
     * A null request or null argument map is treated as an empty map, which then fails the
     * required-argument check below instead of throwing.
     */
    @Override
    public ToolResult call(ToolCallRequest request, SkillContext context) {
        Map<String, Object> args = request != null && request.getArguments() != null
                ? request.getArguments() : Collections.emptyMap();
        String query = args.get("query") instanceof String ? (String) args.get("query") : null;
        Object selectedResult = args.get("selectedResult");
        // Only these two are required: query must be a non-empty String and selectedResult a
        // RerankResult.SelectedResult; anything else yields a failure result rather than a
        // decision.
        if (StringUtils.isEmpty(query) || !(selectedResult instanceof RerankResult.SelectedResult)) {
            return ToolResult.failure("query 或 selectedResult 缺失");
        }
        String userWidgetChoice = args.get("widgetChoice") instanceof String ? (String) args.get("widgetChoice") : null;
        // dashboardSearchData is optional; without it the decision is still returned, but nothing
        // is recorded for later steps.
        DashboardSearchData dashboardSearchData = (DashboardSearchData) args.get("dashboardSearchData");
        RerankResult.SelectedResult topResult = (RerankResult.SelectedResult) selectedResult;
        // selectWidgets always returns a decision; only a non-empty focus list is written back
        // below, so fallback and ask-user results leave any earlier widgetSelection on
        // dashboardSearchData as it was.
        WidgetDecision result = selectWidgets(query, topResult, userWidgetChoice, context);
        // 将精筛结果写入 DashboardSearchData.widgetSelection
        if (dashboardSearchData != null && CollectionUtils.isNotEmpty(result.getFocusWidgetIds())) {
            // The selection is tagged by source: any non-empty widgetChoice marks it as
            // user-driven, otherwise fromLlm is used, and that includes the single-hit case where
            // the model was never called.
            if (StringUtils.isNotEmpty(userWidgetChoice)) {
                dashboardSearchData.setWidgetSelection(LlmWidgetSelection.fromUser(result.getFocusWidgetIds()));
            } else {
                dashboardSearchData.setWidgetSelection(LlmWidgetSelection.fromLlm(result.getFocusWidgetIds()));
            }
            FineLoggerFactory.getLogger().info(
                    "[LlmSelectWidgetTool] WidgetSelection applied, query={}, strategy={}, focusWidgets={}",
                    query, dashboardSearchData.getWidgetSelection(), buildWidgetSummaries(result.getFocusWidgetIds(), topResult));
        }
        // 若需要用户确认，根据仪表板组件构建追问文本
        if (result.isShouldAskUser()) {
            // The question is built from the dashboard's widgets, not from the model's reason, so
            // the user gets a numbered list of widget names to pick from.
            result = result.withDisambiguationQuestion(buildWidgetAmbiguityQuestion(topResult, context));
        }
        // Runs last because the message depends on the final shouldAskUser flag and focus IDs;
        // both with-methods mutate and return the same WidgetDecision instance.
        result = result.withProgressMessage(buildProgressMessage(result, topResult, context));
        // Success is returned even for fallback decisions; callers tell the outcomes apart through
        // the decision's fields.
        return ToolResult.success(result, Collections.emptyList());
    }

    /**
     * LLM 精筛候选上限：传给 LLM 的组件数量上限。
     */
    private static final int MAX_WIDGET_COUNT = 20;

    /**
     * 执行组件精筛：用户未指定组件且算法只命中 1 个组件时直接采用该组件，否则调用 LLM。
     * LLM 调用失败时返回空结果。
     */
    private WidgetDecision selectWidgets(String query, RerankResult.SelectedResult topResult, String userWidgetChoice, SkillContext context) {
        SubjectResourceMetaInfo dashboard = topResult.getDashboard();
        // A dashboard without chart widgets leaves nothing to choose, so no LLM call is made.
        if (dashboard == null || CollectionUtils.isEmpty(dashboard.getChartWidgetInfos())) {
            return WidgetDecision.fallback("仪表板无可筛选组件");
        }
        // 算法命中候选组件 ID（可能为空）
        List<String> algoHitIds = CollectionUtils.ensureNotNull(topResult.getWidgetIds());
        FineLoggerFactory.getLogger().info(
                "[LlmSelectWidgetTool] query={}, dashboard={}, algoHitWidgets={}",
                query, safeMetaName(dashboard), algoHitIds.size());

        // 仅当用户未指定组件且算法只命中 1 个组件时，直接使用该命中组件，跳过 LLM 调用
        if (StringUtils.isEmpty(userWidgetChoice)
                && algoHitIds.size() == 1) {
            // Example: widgetIds [w7] with no widgetChoice returns [w7] at once; with a
            // widgetChoice set, the model is still asked, so it can lock onto the widget the user
            // named.
            String singleId = algoHitIds.get(0);
            FineLoggerFactory.getLogger().info(
                    "[LlmSelectWidgetTool] result=singleHit, widgetId={}, skipped LLM, query={}", singleId, query);
            return WidgetDecision.of(Collections.singletonList(singleId), "算法唯一命中，跳过 LLM 精筛");
        }
        // Session, gateway and config must all be present; the chained null checks stop at a
        // missing agent context or session before the gateway and config are read.
        AgentSession session = context.getAgentContext() == null ? null : context.getAgentContext().getSession();
        DoraLLmGateway llm = session == null ? null : session.getLlmGateway();
        LLMClientConfig config = session == null ? null : session.getLlmConfig();
        if (session == null || llm == null || config == null) {
            return WidgetDecision.fallback("当前会话未配置可用的大模型");
        }
        try {
            // The system message fixes the rules and the JSON reply shape, the user message
            // carries the query and dashboard data, and the call runs with the session user's
            // authority.
            List<DoraLlmMessage> messages = new ArrayList<>();
            messages.add(DoraLlmMessage.builder().role("system").content(buildSystemPrompt()).build());
            messages.add(DoraLlmMessage.builder().role("user").content(buildUserPrompt(query, topResult, userWidgetChoice)).build());
            DoraLLMInvokeResult result = llm.chat(messages, config, session.getUserAuthority());
            // A null result or null content is passed on to parseResult; whether parsing returns
            // null or throws, the outcome is a fallback, because any exception is caught below.
            String content = result == null ? null : result.getContent();
            return parseResult(content, topResult);
        } catch (Exception e) {
            // LLM 调用失败，返回空结果
            FineLoggerFactory.getLogger().error("[LlmSelectWidgetTool] Widget selection failed", e);
            return WidgetDecision.fallback("LLM 组件精筛失败");
        }
    }

    /**
     * Decision order: shouldAskUser wins over everything, then low confidence or a missing
     * focusWidgetIds array falls back, then IDs are checked against the dashboard and an empty
     * result also falls back. Example:
     * {"shouldAskUser":false,"confidence":0.9,"focusWidgetIds":["w1","zz"]} on a dashboard holding
     * only w1 gives of([w1]).
     */
    private WidgetDecision parseResult(String content, RerankResult.SelectedResult topResult) {
        JSONObject parsed = JSONObject.parseObject(content);
        if (parsed == null) {
            return WidgetDecision.fallback("LLM 返回内容无法解析为 JSON");
        }
        // Absent keys read as false and 0, so a reply without confidence falls back unless it asks
        // the user.
        boolean shouldAskUser = parsed.getBooleanValue("shouldAskUser");
        double confidence = parsed.getDoubleValue("confidence");
        String reason = parsed.getString("reason");
        JSONArray focusWidgetIds = parsed.getJSONArray("focusWidgetIds");
        // An ask-user reply is honored even at high confidence, and any focusWidgetIds it lists
        // are dropped.
        if (shouldAskUser) {
            FineLoggerFactory.getLogger().info(
                    "[LlmSelectWidgetTool] result=askUser, confidence={}, reason={}", confidence, abbreviateReason(reason));
            return WidgetDecision.askUser(reason);
        }
        if (confidence < CONFIDENCE_THRESHOLD || focusWidgetIds == null) {
            FineLoggerFactory.getLogger().info(
                    "[LlmSelectWidgetTool] result=fallback, confidence={}, threshold={}, reason={}",
                    confidence, CONFIDENCE_THRESHOLD, abbreviateReason(reason));
            return WidgetDecision.fallback(reason);
        }
        // Each array element is converted to String before it is checked against the dashboard's
        // widget IDs.
        List<String> ids = sanitizeWidgetIds(focusWidgetIds.toJavaList(String.class), topResult);
        if (CollectionUtils.isEmpty(ids)) {
            FineLoggerFactory.getLogger().info(
                    "[LlmSelectWidgetTool] result=fallback, reason=LLM 返回的组件 ID 均无效, raw={}", focusWidgetIds);
            return WidgetDecision.fallback("LLM 返回的组件 ID 均无效");
        }
        FineLoggerFactory.getLogger().info(
                "[LlmSelectWidgetTool] result=selected, focusWidgetIds={}, confidence={}, reason={}",
                ids, confidence, abbreviateReason(reason));
        return WidgetDecision.of(ids, reason);
    }

    /**
     * Fixed rules for the model: respect hard constraints such as year or department, prefer
     * widgets that meet them over total widgets, take whole combinations, ask when a metric
     * appears under different dimensions, and reply only with JSON in the shape parseResult reads.
     */
    private String buildSystemPrompt() {
        return "你是仪表板组件精筛助手。仪表板已确定，你的任务是从该仪表板的组件中选出最能直接回答用户问题的组件。"
                + "必须严格关注时间、部门、指标、对象范围等硬约束，不能因语义相近就忽略年份等关键信息。"
                + "如果同一仪表板里同时存在局部数据和总计/合计数据，优先选择能直接满足约束的组件，不要选总计组件。"
                + "同一组合内的组件在语义上属于同一分析单元，命中其中一个时通常应一并纳入。"
                + "如果多个组件都包含用户查询的指标，但各组件的分析维度不同（例如一个按 分类1 分析、另一个按 分类2 分析），"
                + "且用户问题中没有明确指定需要哪个维度，请返回 shouldAskUser=true，让用户指定所需的分析维度。"
                + "如果无法高置信度判定，请返回 shouldAskUser=true。"
                + "只返回 JSON，不要输出额外解释。"
                + "JSON 格式为：{\"focusWidgetIds\":[\"widget_1\",\"widget_2\"],\"confidence\":0.9,\"reason\":\"...\",\"shouldAskUser\":false}";
    }

    /**
     * Builds the prompt in a fixed order: query, dashboard label, optional instruction for the
     * user's chosen widget, algorithm IDs, capped widget list, dimension-conflict hints, tab
     * pages, combinations, and a closing JSON reminder.
     */
    private String buildUserPrompt(String query, RerankResult.SelectedResult topResult, String userWidgetChoice) {
        SubjectResourceMetaInfo dashboard = topResult.getDashboard();
        // The LinkedHashSet drops duplicate algorithm IDs while keeping their order, both for the
        // ID line and for the hit markers in the widget list.
        Set<String> algorithmWidgetIds = new LinkedHashSet<>(CollectionUtils.ensureNotNull(topResult.getWidgetIds()));
        StringBuilder sb = new StringBuilder();
        sb.append("用户问题：").append(query).append("\n\n");
        sb.append("已确定仪表板：").append(safeMetaName(dashboard)).append("\n\n");
        if (StringUtils.isNotEmpty(userWidgetChoice)) {
            // The user's wording goes to the model unchanged; mapping it to a widget ID is left to
            // the model, which is told to report confidence 1.0 so parseResult accepts the pick.
            sb.append("用户已明确指定选择组件：「").append(userWidgetChoice)
                    .append("」，请直接锁定对应组件，confidence 填 1.0，shouldAskUser 填 false。\n\n");
        }
        if (!algorithmWidgetIds.isEmpty()) {
            sb.append("算法预选组件ID：").append(String.join("、", algorithmWidgetIds)).append("\n\n");
        }
        // 构建 20 个上限的组件列表（传给 LLM 的候选）
        List<ChartWidgetMetaInfo> allWidgets = CollectionUtils.ensureNotNull(dashboard.getChartWidgetInfos());
        List<ChartWidgetMetaInfo> cappedWidgets = buildCappedWidgetList(dashboard, algorithmWidgetIds);
        // The header states the true total when it exceeds the cap, e.g. 25 widgets reads as 25 in
        // all with only the first 20 shown, so the model knows the list is partial.
        if (allWidgets.size() > MAX_WIDGET_COUNT) {
            sb.append("请从以下组件中选出最相关的组件（共 ").append(allWidgets.size())
                    .append(" 个，仅展示前 ").append(MAX_WIDGET_COUNT).append(" 个，算法命中组件优先）：\n\n");
        } else {
            sb.append("请从以下组件中选出最相关的组件：\n\n");
        }
        appendFullWidgetList(sb, cappedWidgets, algorithmWidgetIds);
        // 检测多组件共享同一指标但维度不同的情况，注入提示
        appendDimensionConflicts(sb, cappedWidgets);
        // Tab and combination sections read the whole dashboard, not the capped list, so they can
        // name widgets that did not make it into the list above.
        appendTabWidgetSummaries(sb, dashboard);
        appendCombinationSummaries(sb, dashboard);
        sb.append("\n请只返回 JSON。若无法高置信判断，请返回 shouldAskUser=true。");
        return sb.toString();
    }

    /**
     * 构建传给 LLM 的组件列表（上限 {@value MAX_WIDGET_COUNT}）。
     * 优先级：算法命中组件 > 其余组件（保持原始顺序）。
     */
    private List<ChartWidgetMetaInfo> buildCappedWidgetList(SubjectResourceMetaInfo dashboard,
                                                             Set<String> algorithmWidgetIds) {
        List<ChartWidgetMetaInfo> widgets = CollectionUtils.ensureNotNull(dashboard.getChartWidgetInfos());
        if (widgets.isEmpty()) {
            return Collections.emptyList();
        }
        // 按优先级排序：算法命中组件放前面
        List<ChartWidgetMetaInfo> sorted = new ArrayList<>(widgets);
        // List.sort is stable, so hits only move ahead and each group keeps its original order;
        // Boolean.compare(false, true) is negative, so a hit (negated to false) sorts first.
        // Example: 25 widgets with hits at positions 10 and 24 gives those two, then the first 18
        // non-hits.
        sorted.sort((a, b) -> {
            // A null widget counts as a non-hit instead of breaking the comparison.
            boolean aHit = a != null && algorithmWidgetIds.contains(a.getId());
            boolean bHit = b != null && algorithmWidgetIds.contains(b.getId());
            // 命中的排前（compare 返回负数）
            return Boolean.compare(!aHit, !bHit);
        });
        // 截取前 MAX_WIDGET_COUNT 个
        return sorted.size() > MAX_WIDGET_COUNT ? sorted.subList(0, MAX_WIDGET_COUNT) : sorted;
    }

    /**
     * 向 prompt 输出组件列表（含命中标记）。
     * 每行格式：- {widgetId} | {name} | 指标: ... | 维度: ... | 时间: ... | [算法已命中]
     */
    private void appendFullWidgetList(StringBuilder sb, List<ChartWidgetMetaInfo> cappedWidgets,
                                      Set<String> algorithmWidgetIds) {
        if (cappedWidgets.isEmpty()) {
            return;
        }
        sb.append("组件列表");
        sb.append("：\n");
        for (ChartWidgetMetaInfo widget : cappedWidgets) {
            // Widgets without an ID are left out because the model must answer with IDs that
            // sanitizeWidgetIds can match.
            if (widget == null || StringUtils.isEmpty(widget.getId())) {
                continue;
            }
            List<FieldMetaInfo> fieldMetas = CollectionUtils.ensureNotNull(widget.getFieldMetas());
            // Fields are split by type into metric, dimension and date names; distinct drops
            // repeated names within one widget, and fields without a name are ignored.
            String metrics = fieldMetas.stream()
                    .filter(f -> f.getFieldType() == FieldMetaInfo.FieldType.METRIC
                            && StringUtils.isNotEmpty(f.getFieldName()))
                    .map(FieldMetaInfo::getFieldName).distinct()
                    .collect(Collectors.joining("、"));
            String dimensions = fieldMetas.stream()
                    .filter(f -> f.getFieldType() == FieldMetaInfo.FieldType.DIMENSION
                            && StringUtils.isNotEmpty(f.getFieldName()))
                    .map(FieldMetaInfo::getFieldName).distinct()
                    .collect(Collectors.joining("、"));
            String dates = fieldMetas.stream()
                    .filter(f -> f.getFieldType() == FieldMetaInfo.FieldType.DATE
                            && StringUtils.isNotEmpty(f.getFieldName()))
                    .map(FieldMetaInfo::getFieldName).distinct()
                    .collect(Collectors.joining("、"));
            StringBuilder line = new StringBuilder();
            // Empty groups are left out of the line, e.g. a widget with one metric and one date
            // field becomes "- w1 | Sales | 指标: Revenue | 时间: Day".
            line.append("- ").append(widget.getId()).append(" | ").append(defaultString(widget.getName()));
            if (!StringUtils.isEmpty(metrics)) {
                line.append(" | 指标: ").append(metrics);
            }
            if (!StringUtils.isEmpty(dimensions)) {
                line.append(" | 维度: ").append(dimensions);
            }
            if (!StringUtils.isEmpty(dates)) {
                line.append(" | 时间: ").append(dates);
            }
            // The marker shows the algorithm's preselection beside each widget, which the model is
            // told to favor.
            if (algorithmWidgetIds.contains(widget.getId())) {
                line.append(" | 算法已命中");
            }
            sb.append(line).append("\n");
        }
    }

    /**
     * 检测多组件共享同一指标但维度不同的情况，追加提示到 prompt。
     * 例如：组件A 和 组件B 都有同一指标，但维度分别是「分类1」和「分类2」。
     */
    private void appendDimensionConflicts(StringBuilder sb, List<ChartWidgetMetaInfo> cappedWidgets) {
        // key: 指标名, value: 列表[widgetId, widgetName, dimensionDesc]
        Map<String, List<String[]>> metricToWidgets = new LinkedHashMap<>();
        for (ChartWidgetMetaInfo widget : cappedWidgets) {
            if (widget == null || StringUtils.isEmpty(widget.getId())) {
                continue;
            }
            List<FieldMetaInfo> fieldMetas = CollectionUtils.ensureNotNull(widget.getFieldMetas());
            List<String> metricNames = fieldMetas.stream()
                    .filter(f -> f.getFieldType() == FieldMetaInfo.FieldType.METRIC
                            && StringUtils.isNotEmpty(f.getFieldName()))
                    .map(FieldMetaInfo::getFieldName).distinct()
                    .collect(Collectors.toList());
            // Dimension names are sorted before joining, so widgets listing the same dimensions in
            // a different order compare equal; a widget with no dimensions yields an empty string,
            // which counts as its own distinct value.
            String dimensionDesc = fieldMetas.stream()
                    .filter(f -> f.getFieldType() == FieldMetaInfo.FieldType.DIMENSION
                            && StringUtils.isNotEmpty(f.getFieldName()))
                    .map(FieldMetaInfo::getFieldName).distinct()
                    .sorted()
                    .collect(Collectors.joining("、"));
            // One entry per metric per widget, holding the widget ID, its name and its dimension
            // text.
            for (String metric : metricNames) {
                metricToWidgets.computeIfAbsent(metric, k -> new ArrayList<>())
                        .add(new String[]{widget.getId(), defaultString(widget.getName()), dimensionDesc});
            }
        }
        // 筛选出维度不一致的冲突
        List<String> conflictLines = new ArrayList<>();
        for (Map.Entry<String, List<String[]>> entry : metricToWidgets.entrySet()) {
            List<String[]> widgetInfos = entry.getValue();
            // A metric found in only one widget cannot conflict.
            if (widgetInfos.size() < 2) {
                continue;
            }
            // Example: Revenue in w1 by Region and in w2 by Product gives two distinct values and
            // one conflict line; if both used Region, the metric is skipped.
            long distinctDimensions = widgetInfos.stream().map(w -> w[2]).distinct().count();
            if (distinctDimensions <= 1) {
                continue;
            }
            // An empty dimension text is printed as 无, so a widget without dimensions still shows
            // up in the conflict line.
            String detail = widgetInfos.stream()
                    .map(w -> w[0] + "（" + w[1] + "，维度: " + (w[2].isEmpty() ? "无" : w[2]) + "）")
                    .collect(Collectors.joining("、"));
            conflictLines.add("- 指标「" + entry.getKey() + "」：" + detail);
        }
        if (conflictLines.isEmpty()) {
            return;
        }
        // The log recomputes the conflicting metric names with the same distinct test, so it names
        // exactly the metrics whose lines are appended below.
        FineLoggerFactory.getLogger().info(
                "[LlmSelectWidgetTool] dimensionConflicts detected, count={}, metrics={}",
                conflictLines.size(),
                metricToWidgets.entrySet().stream()
                        .filter(e -> e.getValue().stream().map(w -> w[2]).distinct().count() > 1)
                        .map(Map.Entry::getKey).collect(Collectors.joining("、")));
        sb.append("\n[维度歧义] 以下指标出现在多个组件但分析维度不同，若用户未指定维度，应返回 shouldAskUser=true：\n");
        for (String line : conflictLines) {
            sb.append(line).append("\n");
        }
    }

    /**
     * Writes one line per tab page as "tab widget name / tab name", adding the linked widget IDs
     * when the page has any; a tab widget with no pages adds nothing.
     */
    private void appendTabWidgetSummaries(StringBuilder sb, SubjectResourceMetaInfo dashboard) {
        List<TabWidgetMetaInfo> tabWidgetInfos = CollectionUtils.ensureNotNull(dashboard.getTabWidgetInfos());
        if (CollectionUtils.isEmpty(tabWidgetInfos)) {
            return;
        }
        sb.append("\nTab 组件页签：\n");
        for (TabWidgetMetaInfo tabWidget : tabWidgetInfos) {
            for (TabWidgetMetaInfo.TabInfo tabInfo : CollectionUtils.ensureNotNull(tabWidget.getTabInfoList())) {
                sb.append("- ").append(defaultString(tabWidget.getName()))
                        .append(" / ").append(defaultString(tabInfo.getTabName()));
                if (CollectionUtils.isNotEmpty(tabInfo.getAssociatedWidgetIdList())) {
                    sb.append("（关联组件：")
                            .append(String.join("、", tabInfo.getAssociatedWidgetIdList()))
                            .append("）");
                }
                sb.append("\n");
            }
        }
    }

    /**
     * Lists only COMBINATION associations that name at least one widget, numbered from 1, each
     * member shown as name(id) when the ID belongs to a chart widget and as the bare ID otherwise.
     */
    private void appendCombinationSummaries(StringBuilder sb, SubjectResourceMetaInfo dashboard) {
        List<WidgetAssociation> associations =
                CollectionUtils.ensureNotNull(dashboard.getWidgetAssociationList());
        // 只取 COMBINATION 类型，且组件 ID 列表非空
        List<WidgetAssociation> combinations = associations.stream()
                .filter(a -> a.getAssociationType() == WidgetAssociation.WidgetAssociationType.COMBINATION
                        && CollectionUtils.isNotEmpty(a.getWidgetIds()))
                .collect(Collectors.toList());
        if (combinations.isEmpty()) {
            return;
        }
        // The merge function keeps the first name when chart widgets share an ID; without it
        // Collectors.toMap would throw on the duplicate key.
        Map<String, String> idToName = CollectionUtils.ensureNotNull(dashboard.getChartWidgetInfos())
                .stream()
                .filter(w -> w != null && StringUtils.isNotEmpty(w.getId()))
                .collect(Collectors.toMap(
                        WidgetMetaInfo::getId,
                        w -> defaultString(w.getName()),
                        (a, b) -> a));
        sb.append("\n组件组合（同组内组件属于同一分析单元）：\n");
        for (int i = 0; i < combinations.size(); i++) {
            List<String> parts = combinations.get(i).getWidgetIds().stream()
                    .map(id -> idToName.containsKey(id)
                            ? idToName.get(id) + "(" + id + ")" : id)
                    .collect(Collectors.toList());
            sb.append("- 组合").append(i + 1).append("：").append(String.join("、", parts)).append("\n");
        }
    }

    /**
     * 根据算法命中的候选组件构建追问文本。
     * 优先使用 algoHitIds 中的组件名；若无则展示全量组件。
     */
    private String buildWidgetAmbiguityQuestion(RerankResult.SelectedResult topResult, SkillContext context) {
        Locale locale = AgentLocaleUtils.resolveLocale(context);
        SubjectResourceMetaInfo dashboard = topResult == null ? null : topResult.getDashboard();
        String thisDashboard = DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Dashboard_Search_This_Dashboard");
        // The label falls back from name to title to the localized text for this dashboard, which
        // covers both a missing dashboard and a name and title that are both empty.
        String dashboardName = dashboard == null
                ? thisDashboard
                : StringUtils.isNotEmpty(dashboard.getName()) ? dashboard.getName() : defaultString(dashboard.getTitle());
        if (StringUtils.isEmpty(dashboardName)) {
            dashboardName = thisDashboard;
        }
        Set<String> algoHitIds = new LinkedHashSet<>(CollectionUtils.ensureNotNull(
                topResult == null ? null : topResult.getWidgetIds()));
        // Candidates are the named widgets the algorithm hit, in dashboard order; when none
        // qualify, every named widget is offered, so unnamed widgets are never listed.
        List<ChartWidgetMetaInfo> widgetCandidates = CollectionUtils.ensureNotNull(
                dashboard == null ? null : dashboard.getChartWidgetInfos()).stream()
                .filter(w -> w != null && StringUtils.isNotEmpty(w.getName()) && algoHitIds.contains(w.getId()))
                .collect(Collectors.toList());
        if (widgetCandidates.isEmpty()) {
            widgetCandidates = CollectionUtils.ensureNotNull(
                    dashboard == null ? null : dashboard.getChartWidgetInfos()).stream()
                    .filter(w -> w != null && StringUtils.isNotEmpty(w.getName()))
                    .collect(Collectors.toList());
        }
        // The localized header takes the dashboard label as its argument and is followed by a
        // 1-based list; trim removes the final newline, and with no candidates only the header
        // remains.
        StringBuilder sb = new StringBuilder(
                DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Dashboard_Search_Disambiguation_Widget", dashboardName))
                .append("\n");
        for (int i = 0; i < widgetCandidates.size(); i++) {
            sb.append(i + 1).append(". ").append(widgetCandidates.get(i).getName()).append("\n");
        }
        return sb.toString().trim();
    }

    /**
     * Picks one of three localized messages: waiting on the user, no widget selected, or the
     * resolved widget names joined with 、.
     */
    private String buildProgressMessage(WidgetDecision result, RerankResult.SelectedResult topResult,
            SkillContext context) {
        Locale locale = AgentLocaleUtils.resolveLocale(context);
        if (result.isShouldAskUser()) {
            return DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Dashboard_Search_Widget_Progress_Ask_User");
        }
        if (CollectionUtils.isEmpty(result.getFocusWidgetIds())) {
            return DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Dashboard_Search_Widget_Progress_Noop");
        }
        List<String> names = buildWidgetNames(result.getFocusWidgetIds(), topResult);
        return DoraI18nUtils.getText(locale, "Fine-Plugin-ChatBI_Dora_Dashboard_Search_Widget_Progress_Resolved",
                String.join("、", names));
    }

    /**
     * 将 widgetId 列表转换为用户可读的组件名称列表。
     * 找不到名称时降级展示 ID。
     */
    private List<String> buildWidgetNames(List<String> widgetIds, RerankResult.SelectedResult selectedResult) {
        // Without a dashboard there are no names to look up, so the IDs are returned as they are.
        if (selectedResult == null || selectedResult.getDashboard() == null) {
            return widgetIds;
        }
        Map<String, String> idToName = buildWidgetIdToNameMap(selectedResult);
        // An empty or unknown name falls back to the ID itself, so the output keeps the length and
        // order of widgetIds.
        return widgetIds.stream()
                .map(id -> StringUtils.isNotEmpty(idToName.get(id)) ? idToName.get(id) : id)
                .collect(Collectors.toList());
    }

    /**
     * 构建日志用的摘要：格式为 "widgetId(名称)"。
     */
    private List<String> buildWidgetSummaries(List<String> widgetIds, RerankResult.SelectedResult selectedResult) {
        if (selectedResult == null || selectedResult.getDashboard() == null) {
            return widgetIds;
        }
        Map<String, String> idToName = buildWidgetIdToNameMap(selectedResult);
        return widgetIds.stream()
                .map(id -> {
                    // Unknown IDs log with empty parentheses, e.g. "w9()", unlike
                    // buildWidgetNames, which shows the bare ID.
                    String name = idToName.getOrDefault(id, "");
                    return id + "(" + name + ")";
                })
                .collect(Collectors.toList());
    }

    /**
     * 构建 widgetId → widgetName 的映射表，供 buildWidgetNames 和 buildWidgetSummaries 复用。
     */
    private Map<String, String> buildWidgetIdToNameMap(RerankResult.SelectedResult selectedResult) {
        SubjectResourceMetaInfo dashboard = selectedResult == null ? null : selectedResult.getDashboard();
        if (dashboard == null) {
            return Collections.emptyMap();
        }
        // Null names are stored as empty strings and duplicate IDs keep their first name, so no
        // value in the map is null.
        return CollectionUtils.ensureNotNull(dashboard.getChartWidgetInfos()).stream()
                .filter(w -> w != null && StringUtils.isNotEmpty(w.getId()))
                .collect(Collectors.toMap(
                        WidgetMetaInfo::getId,
                        w -> w.getName() != null ? w.getName() : "",
                        (a, b) -> a));
    }

    /**
     * Keeps only reply IDs that belong to the dashboard's chart widgets, trimming each and
     * dropping repeats while keeping the model's order. Example: [" w1", "w1", "x9"] against
     * widgets w1 and w2 gives [w1].
     */
    private List<String> sanitizeWidgetIds(List<String> focusWidgetIds, RerankResult.SelectedResult topResult) {
        // Any missing input yields an empty list, which parseResult turns into a fallback.
        if (CollectionUtils.isEmpty(focusWidgetIds) || topResult == null || topResult.getDashboard() == null) {
            return Collections.emptyList();
        }
        Set<String> availableIds = CollectionUtils.ensureNotNull(topResult.getDashboard().getChartWidgetInfos())
                .stream()
                .filter(w -> w != null)
                .map(ChartWidgetMetaInfo::getId)
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toSet());
        return focusWidgetIds.stream()
                .filter(StringUtils::isNotEmpty)
                .map(String::trim)
                .filter(availableIds::contains)
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Label for prompts and logs: name, then title, then the localized unnamed text, which is
     * looked up with Locale.CHINA whatever the session locale is.
     */
    private String safeMetaName(SubjectResourceMetaInfo dashboard) {
        String unnamed = DoraI18nUtils.getText(Locale.CHINA, "Fine-Plugin-ChatBI_Dora_Dashboard_Search_Unnamed_Dashboard");
        if (dashboard == null) {
            return unnamed;
        }
        if (!StringUtils.isEmpty(dashboard.getName())) {
            return dashboard.getName();
        }
        if (!StringUtils.isEmpty(dashboard.getTitle())) {
            return dashboard.getTitle();
        }
        return unnamed;
    }

    /**
     * Turns null into an empty string so that concatenation in prompts never prints "null".
     */
    private String defaultString(String value) {
        return value == null ? "" : value;
    }

    /**
     * 截取 reason 前 80 字，防止日志过长影响可读性。
     */
    private String abbreviateReason(String reason) {
        if (StringUtils.isEmpty(reason)) {
            return reason;
        }
        // Example: a 100-character reason logs as its first 80 characters plus "..."; null or
        // empty input is returned as is.
        return reason.length() > 80 ? reason.substring(0, 80) + "..." : reason;
    }

    /**
     * Result handed back inside ToolResult: three fields fixed at construction, plus a question
     * and a progress text filled in later through package-private with-methods that mutate this
     * instance.
     */
    public static class WidgetDecision {
        private final List<String> focusWidgetIds;
        private final String reason;
        private final boolean shouldAskUser;
        /**
         * 需要用户确认时的追问文本。
         */
        private String disambiguationQuestion;
        /**
         * 进度摘要文本。
         */
        private String progressMessage;

        private WidgetDecision(List<String> focusWidgetIds, String reason, boolean shouldAskUser) {
            // focusWidgetIds is never null, so callers can test it for emptiness directly.
            this.focusWidgetIds = focusWidgetIds == null ? Collections.emptyList() : focusWidgetIds;
            this.reason = reason;
            this.shouldAskUser = shouldAskUser;
        }

        public static WidgetDecision of(List<String> focusWidgetIds, String reason) {
            return new WidgetDecision(focusWidgetIds, reason, false);
        }

        /**
         * Ask-user decisions carry no IDs even if the model listed some; they differ from fallback
         * only in the flag, and call relies on the empty list to skip recording a selection.
         */
        public static WidgetDecision askUser(String reason) {
            return new WidgetDecision(Collections.emptyList(), reason, true);
        }

        public static WidgetDecision fallback(String reason) {
            return new WidgetDecision(Collections.emptyList(), reason, false);
        }

        /**
         * Returns this rather than a copy, so the reassignment in call still refers to the same
         * object.
         */
        WidgetDecision withDisambiguationQuestion(String question) {
            this.disambiguationQuestion = question;
            return this;
        }

        WidgetDecision withProgressMessage(String message) {
            this.progressMessage = message;
            return this;
        }

        public List<String> getFocusWidgetIds() {
            return focusWidgetIds;
        }

        public String getReason() {
            return reason;
        }

        public boolean isShouldAskUser() {
            return shouldAskUser;
        }

        public String getDisambiguationQuestion() {
            return disambiguationQuestion;
        }

        public String getProgressMessage() {
            return progressMessage;
        }
    }
}
