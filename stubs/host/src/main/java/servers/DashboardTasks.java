/*
 * Answers the dashboard and report tasks through two entry points: stream for text sent as a
 * stream, and data for a single JSON reply. Each returns null for a task it does not handle.
 * Outline, scenario, widget and condition answers come from substring and character-overlap
 * matching against the widgets, filters and configurations in the request, with no model involved,
 * and the first widget is used when no widget is named. Only generate/report, content/generate,
 * opening/generate and rewrite/sections call AgentCoreServer.answer, passing the request's
 * llmConfig reshaped into api_key, model and base_url.
 */
package servers;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The chat dashboard and dashboard report tasks of the FineAI service, for AgentCoreServer:
 * scenario match, template description, prompt conditions (/v1/chat/dashboard/...), the streamed
 * outline, report and widget transcription, and the report steps (/v1/dora/report/...: outline,
 * uploaded outline, outline split, section plan, widget select, condition parse, code, content,
 * opening, section rewrite) that FineChatDashboardConnector and FineChatDashboardStreamConnector
 * send. Each answer is built from the request: the dashboards, widgets, filters and texts sent;
 * free text comes from the LLM config sent, or is put together from the request when there is no
 * reachable LLM.
 */
final class DashboardTasks {

    private DashboardTasks() {
    }

    /** The text a streamed task sends, or null when the task isn't a stream of this kind. */
    static String stream(String task, JSONObject request) {
        JSONObject transcript = request.getJSONObject("dashboardTranscript");
        switch (task) {
            case "generate/outline":
                return outline(prompt(request.getJSONObject("userInput")), charts(transcript == null ? null
                        : transcript.getJSONArray("chartWidgetInfos")));
            case "generate/report":
                String outline = request.getString("outline") == null ? "" : request.getString("outline");
                return AgentCoreServer.answer(llm(request), "Report", "Write the report of this outline:\n" + outline
                        + "\nfrom these charts: " + charts(transcript == null ? null : transcript.getJSONArray("chartWidgetInfos")));
            case "transcribe":
                StringBuilder text = new StringBuilder();
                for (String chart : charts(request.getJSONArray("chartWidgetInfos"))) {
                    text.append("- ").append(chart).append('\n');
                }
                return text.toString();
            default:
                return null;
        }
    }

    /** The data of a task answered as one JSON reply, or null when the task isn't one of these. */
    static Object data(String task, JSONObject request) {
        String query = request.getString("query") == null ? "" : request.getString("query");
        switch (task) {
            case "configuration/match": {
                String best = "";
                int bestScore = -1;
                JSONArray configurations = request.getJSONArray("configuration");
                for (int i = 0; configurations != null && i < configurations.size(); i++) {
                    Object item = configurations.get(i);
                    String scenario = item instanceof JSONObject ? firstText((JSONObject) item) : String.valueOf(item);
                    int score = overlap(query, scenario);
                    if (score > bestScore) {
                        best = scenario;
                        bestScore = score;
                    }
                }
                return best;
            }
            case "template/description": {
                JSONObject input = request.getJSONObject("userInput");
                JSONObject template = input == null ? null : input.getJSONObject("template");
                return template == null ? prompt(input)
                        : join(template.getString("templateName"), template.getString("templateInsight"), prompt(input));
            }
            case "user/prompt/parse":
                return conditions(prompt(request.getJSONObject("userInput")), request.getJSONArray("filterWidgets"));
            case "outline/generate": {
                List<String> charts = new ArrayList<>();
                JSONArray dashboards = request.getJSONArray("dashboardChartWidgetMetaInfos");
                for (int i = 0; dashboards != null && i < dashboards.size(); i++) {
                    charts.addAll(charts(dashboards.getJSONObject(i).getJSONArray("chartWidgetMetaInfos")));
                }
                return JSONObject.of("outline", outline(join(query, request.getString("userPrompt")), charts));
            }
            case "upload/outline/generate": {
                String report = request.getString("uploadedReport") == null ? "" : request.getString("uploadedReport");
                StringBuilder outline = new StringBuilder();
                Matcher heading = Pattern.compile("(?m)^#{1,6} .*$").matcher(report);
                while (heading.find()) {
                    outline.append(heading.group()).append('\n');
                }
                String first = report.strip().isEmpty() ? "Report" : report.strip().split("\\R", 2)[0].replaceFirst("^#+\\s*", "");
                return JSONObject.of("outline", outline.length() == 0 ? "# " + first + "\n" : outline.toString(),
                        "skillName", first, "skillDescription", join("Writes reports shaped like: " + first, request.getString("userPrompt")));
            }
            case "outline/split": {
                JSONArray blocks = request.getJSONArray("splitBlocks");
                int top = Integer.MAX_VALUE;
                for (int i = 0; blocks != null && i < blocks.size(); i++) {
                    int level = blocks.getJSONObject(i).getIntValue("headingLevel");
                    if (level > 0) {
                        top = Math.min(top, level);
                    }
                }
                JSONArray splits = new JSONArray();
                for (int i = 0; blocks != null && i < blocks.size(); i++) {
                    splits.add(blocks.getJSONObject(i).getIntValue("headingLevel") == top);
                }
                return splits;
            }
            case "section/plan/generate": {
                JSONArray tasks = new JSONArray();
                for (Object id : selected(join(query, request.getString("sectionOutline")), request.getJSONArray("dashboardWidgetSchemas"))) {
                    tasks.add(JSONObject.of("taskType", "DATA", "taskId", "task-" + (tasks.size() + 1),
                            "description", "Data of widget " + id + " for: " + request.getString("sectionOutline"),
                            "dependTaskIds", new JSONArray()));
                }
                return JSONObject.of("sectionTasks", tasks, "writingInstructions",
                        JSONObject.of("instructions", JSONObject.of("outline", request.getString("sectionOutline"), "query", query)));
            }
            case "widget/select":
                return JSONObject.of("widgetIds", selected(join(query, request.getString("taskDescription")),
                        request.getJSONArray("dashboardWidgetSchemas")));
            case "condition/parse": {
                String text = join(query, request.getString("taskDescription"));
                JSONObject conditions = new JSONObject();
                JSONObject contexts = request.getJSONObject("widgetFilterContextMap");
                for (Map.Entry<String, Object> context : contexts == null ? List.<Map.Entry<String, Object>>of() : contexts.entrySet()) {
                    JSONObject filters = ((JSONObject) context.getValue()).getJSONObject("filterWidgetInfoMap");
                    JSONArray widgets = new JSONArray();
                    for (Object filter : filters == null ? List.of() : filters.values()) {
                        JSONObject meta = ((JSONObject) filter).getJSONObject("filterWidgetMetaInfo");
                        if (meta != null) {
                            widgets.add(meta);
                        }
                    }
                    JSONArray parsed = conditions(text, widgets);
                    conditions.put(context.getKey(), parsed.isEmpty() ? new JSONArray() : JSONArray.of(parsed));
                }
                return JSONObject.of("widgetConditions", conditions);
            }
            case "code/generate": {
                JSONObject result = new JSONObject();
                JSONArray widgets = request.getJSONArray("widgetData");
                for (int i = 0; widgets != null && i < widgets.size(); i++) {
                    JSONObject widget = widgets.getJSONObject(i);
                    JSONObject data = widget.getJSONObject("widgetData");
                    result.put(String.valueOf(widget.getString("widgetName")), JSONObject.of("widgetId", widget.getString("widgetId"),
                            "conditions", widget.get("conditions"), "data", data));
                }
                result.put("taskDescription", request.getString("taskDescription"));
                return result;
            }
            case "content/generate":
                return AgentCoreServer.answer(llm(request), "Report", join(query,
                        "Write this section from: " + request.getJSONArray("sectionDataBackground")));
            case "opening/generate": {
                String outline = request.getString("reportOutline") == null ? "" : request.getString("reportOutline");
                Matcher heading = Pattern.compile("(?m)^#+\\s*(.+)$").matcher(outline);
                String name = heading.find() ? heading.group(1).trim() : query.isBlank() ? "Report" : query;
                return JSONObject.of("reportName", name, "openingText",
                        AgentCoreServer.answer(llm(request), name, join(query, "Write the opening of the report: " + outline)));
            }
            case "rewrite/sections": {
                JSONArray rewritten = new JSONArray();
                JSONArray sections = request.getJSONArray("sections");
                for (int i = 0; sections != null && i < sections.size(); i++) {
                    JSONObject section = sections.getJSONObject(i);
                    rewritten.add(JSONObject.of("sectionIndex", section.getInteger("sectionIndex"), "sectionReport",
                            AgentCoreServer.answer(llm(request), "Rewrite", join(query, section.getString("sectionReport")))));
                }
                return rewritten;
            }
            default:
                return null;
        }
    }

    /** The LLM config sent (LLMConfigBean) as AgentCoreServer's chat takes it. */
    private static JSONObject llm(JSONObject request) {
        JSONObject bean = request.getJSONObject("llmConfig");
        if (bean == null) {
            return null;
        }
        JSONObject params = bean.getJSONObject("params");
        return JSONObject.of("api_key", bean.getString("apiKey"), "model", bean.getString("modelName"),
                "base_url", params == null ? null : params.getString("endPoint"));
    }

    private static String prompt(JSONObject userInput) {
        return userInput == null || userInput.getString("userPrompt") == null ? "" : userInput.getString("userPrompt");
    }

    /** An outline in Markdown: the request as title, one section a chart. */
    private static String outline(String title, List<String> charts) {
        StringBuilder outline = new StringBuilder("# ").append(title.isBlank() ? "Report" : title).append('\n');
        for (int i = 0; i < charts.size(); i++) {
            outline.append("## ").append(i + 1).append(". ").append(charts.get(i)).append('\n');
        }
        return outline.toString();
    }

    /** Each chart widget as "name (type): comment, fields ...". */
    private static List<String> charts(JSONArray widgets) {
        List<String> charts = new ArrayList<>();
        for (int i = 0; widgets != null && i < widgets.size(); i++) {
            JSONObject widget = widgets.getJSONObject(i);
            StringBuilder chart = new StringBuilder(String.valueOf(widget.getString("name")));
            if (widget.getString("chartType") != null) {
                chart.append(" (").append(widget.getString("chartType")).append(')');
            }
            if (widget.getString("comment") != null && !widget.getString("comment").isBlank()) {
                chart.append(": ").append(widget.getString("comment"));
            }
            List<String> fields = fieldNames(widget);
            if (!fields.isEmpty()) {
                chart.append(", fields ").append(String.join(", ", fields));
            }
            charts.add(chart.toString());
        }
        return charts;
    }

    private static List<String> fieldNames(JSONObject widget) {
        List<String> names = new ArrayList<>();
        JSONArray metas = widget.getJSONArray("fieldMetas");
        for (int i = 0; metas != null && i < metas.size(); i++) {
            names.add(metas.getJSONObject(i).getString("fieldName"));
        }
        JSONArray plain = widget.getJSONArray("fieldNames");
        for (int i = 0; plain != null && i < plain.size(); i++) {
            names.add(plain.getString(i));
        }
        return names;
    }

    /** The ids of the widgets whose name or fields the text names; the first widget when none is named. */
    private static JSONArray selected(String text, JSONArray widgets) {
        JSONArray ids = new JSONArray();
        for (int i = 0; widgets != null && i < widgets.size(); i++) {
            JSONObject widget = widgets.getJSONObject(i);
            List<String> names = fieldNames(widget);
            names.add(widget.getString("name"));
            for (String name : names) {
                if (name != null && !name.isBlank() && text.contains(name)) {
                    ids.add(widget.getString("id"));
                    break;
                }
            }
        }
        if (ids.isEmpty() && widgets != null && !widgets.isEmpty()) {
            ids.add(widgets.getJSONObject(0).getString("id"));
        }
        return ids;
    }

    /**
     * The conditions the text sets on the filter widgets: the widget's values that the text names,
     * or, for a range widget, the first two numbers or dates in the text.
     */
    private static JSONArray conditions(String text, JSONArray filterWidgets) {
        JSONArray conditions = new JSONArray();
        for (int i = 0; filterWidgets != null && i < filterWidgets.size(); i++) {
            JSONObject widget = filterWidgets.getJSONObject(i);
            String name = widget.getString("name");
            if (widget.getBooleanValue("range")) {
                Matcher bound = Pattern.compile("\\d{4}-\\d{2}-\\d{2}|\\d+(\\.\\d+)?").matcher(text);
                List<String> bounds = new ArrayList<>();
                while (bound.find() && bounds.size() < 2) {
                    bounds.add(bound.group());
                }
                if (bounds.size() == 2) {
                    conditions.add(JSONObject.of("conditionName", name, "range", true, "rangeValue", bounds,
                            "normalValue", new JSONArray()));
                }
                continue;
            }
            JSONArray named = new JSONArray();
            JSONArray values = widget.getJSONArray("values");
            for (int v = 0; values != null && v < values.size(); v++) {
                String value = values.getString(v);
                if (value != null && !value.isBlank() && text.contains(value)) {
                    named.add(value);
                }
            }
            if (!named.isEmpty()) {
                conditions.add(JSONObject.of("conditionName", name, "range", false, "normalValue", named,
                        "rangeValue", new JSONArray()));
            }
        }
        return conditions;
    }

    private static String firstText(JSONObject item) {
        for (Object value : item.values()) {
            if (value instanceof String) {
                return (String) value;
            }
        }
        return item.toJSONString();
    }

    private static int overlap(String query, String text) {
        int score = 0;
        for (char c : query.toCharArray()) {
            if (!Character.isWhitespace(c) && text.indexOf(c) >= 0) {
                score++;
            }
        }
        return score;
    }

    private static String join(String... parts) {
        StringBuilder text = new StringBuilder();
        for (String part : parts) {
            if (part != null && !part.isBlank()) {
                text.append(text.length() == 0 ? "" : "\n").append(part.trim());
            }
        }
        return text.toString();
    }
}
