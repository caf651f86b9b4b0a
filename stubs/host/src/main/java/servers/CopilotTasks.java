/*
 * Maps each copilot task name to a reply built without a model, by matching the request's own
 * text. Field names (transferName, else name) are found as case-insensitive substrings of the
 * question, and every field is used when none matches. Those fields feed the suggested questions,
 * the DSL fields, the mentions and the intent tasks. Only report_analysis_generator,
 * analysis_breakdown_generator and the two agent tasks use the answer argument, and only
 * alias_generator and reasoning_model use llmReached. Subjects are chosen by shared characters,
 * and any task not listed gives null.
 */
package servers;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The answer shapes of the FineAI copilot tasks that FineCopilotConnector reads (the "data" of
 * /v1/copilot/{assistant}/execute/{task}), for AgentCoreServer. Each is built from the request:
 * the tables and fields, the question and the subjects sent, and the LLM's answer to the question
 * where a free text is asked for. A task not named here keeps AgentCoreServer's plain answer.
 */
final class CopilotTasks {

    private CopilotTasks() {
    }

    /** The task's data, or null when the task has no shape of its own. */
    static Object data(String task, JSONObject parameters, String question, String answer, boolean llmReached) {
        JSONObject params = parameters == null ? new JSONObject() : parameters;
        switch (task) {
            case "alias_generator":
                return aliases(JSON.parseObject(params.getString("table_aliases_info")), llmReached);
            case "recommend_questions_generator":
                List<String> fields = new ArrayList<>();
                Matcher field = Pattern.compile("字段：([^，；\\n]+)").matcher(String.valueOf(params.getString("table_info")));
                while (field.find()) {
                    fields.add(field.group(1).trim());
                }
                return JSONObject.of("results", JSONObject.of("recommend_questions", questions(fields, null)));
            case "report_analysis_generator":
                String[] sentences = answer.split("(?<=[.。!！?？])\\s*", 2);
                return JSONObject.of("analysis_results", JSONObject.of("conclusion", sentences[0],
                        "recommendation", sentences.length > 1 && !sentences[1].isBlank() ? sentences[1] : sentences[0]));
            case "analysis_breakdown_generator":
                return JSONObject.of("analysis_results", JSONObject.of("data_analysis_approach", answer,
                        "querys", questions(mentioned(params.getJSONArray("tableSchemas"), question), question)));
            case "query_rewrite_generator":
                String current = query(params.getJSONObject("currentQuery"));
                return JSONObject.of("analysis_approach", "Fields named: " + mentioned(tables(params.getJSONObject("subject")), current),
                        "standard_query", current);
            case "intent/recognition":
            case "logic/chain/intent/recognition":
                String sentence = query(params.getJSONObject("curSentence"));
                String intent = intent(sentence);
                JSONArray tasks = new JSONArray(mentioned(params.getJSONArray("modelSchema"), sentence));
                return JSONObject.of("intentType", intent, "message", "rejection".equals(intent) ? "no question" : "",
                        "tasks", tasks, "queryList", JSONArray.of(JSONObject.of("resolvedQuery", sentence, "tasks", tasks)));
            case "nl2dsl":
            case "logic/chain/nl2dsl":
                // The DSL goes back to the AI server's dsl2intent, which reads the sentence itself.
                String asked = query(params.getJSONObject("curSentence"));
                String quoted = query(params.getJSONObject("quotedSentence"));
                List<String> named = mentioned(params.getJSONArray("modelSchema"), asked);
                String completed = quoted.isBlank() || !mentioned(params.getJSONArray("modelSchema"), "").equals(named)
                        ? asked : quoted + " " + asked;
                return JSONObject.of("dsl", JSONObject.of("intent", params.getString("intentType"), "query", completed,
                        "fields", named).toJSONString(), "completedQuery", completed, "fields", named);
            case "schema/link": {
                // The knowledge whose keywords the question names, and the fields it names.
                String linked = query(params.getJSONObject("curSentence"));
                JSONArray knowledges = new JSONArray();
                for (String key : new String[]{"knowledges", "globalKnowledges"}) {
                    JSONArray sent = params.getJSONArray(key);
                    for (int i = 0; sent != null && i < sent.size(); i++) {
                        JSONObject knowledge = sent.getJSONObject(i);
                        for (String keyword : knowledge.getList("keywords", String.class) == null ? List.<String>of()
                                : knowledge.getList("keywords", String.class)) {
                            if (keyword != null && !keyword.isBlank() && linked.contains(keyword)) {
                                knowledges.add(knowledge.getString("id"));
                                break;
                            }
                        }
                    }
                }
                JSONArray mentions = new JSONArray();
                for (String name : mentioned(params.getJSONArray("modelSchema"), linked)) {
                    if (linked.toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT))) {
                        mentions.add(JSONObject.of("mention", name, "attribute", name));
                    }
                }
                return JSONObject.of("knowledges", knowledges, "mentionMaps", mentions);
            }
            case "generate_echarts":
                return JSONObject.of("echartsOption", echarts(params.getString("query"), params.getString("chartRule"),
                        params.getJSONArray("data")));
            case "select/subject":
                return selectSubject(params.getJSONArray("subjectInfos"), query(params.getJSONObject("curSentence")));
            case "chart_interpret/recommend_questions":
                return JSONObject.of("recommend_questions", questions(mentioned(params.getJSONArray("tableSchemas"),
                        params.getString("query")), params.getString("query")));
            case "reasoning_model":
                return String.valueOf(llmReached);
            case "code/agent/need/code":
                // Code is needed only where the results sent hold no rows to conclude from.
                return !String.valueOf(params.get("results")).matches("(?s).*\\{.*\\}.*");
            case "subject_description":
                StringBuilder description = new StringBuilder(params.getString("description") == null
                        ? "" : params.getString("description").trim() + " ");
                description.append(params.getString("subjectName")).append(":");
                JSONArray schemas = params.getJSONArray("tableSchemas");
                for (int i = 0; schemas != null && i < schemas.size(); i++) {
                    description.append(i == 0 ? " " : "; ").append(schemas.getJSONObject(i).getString("tableName"))
                            .append(" (").append(String.join(", ", mentioned(JSONArray.of(schemas.get(i)), null))).append(")");
                }
                return description.toString().trim();
            case "dataframe/agent":
            case "code/agent/exec/code":
                return answer;
            default:
                return null;
        }
    }

    /**
     * Aliases of each table and field, in the order sent: the name's words spaced, and joined; a
     * field name that has no such variant (one word, e.g. a Chinese name) gets its name qualified
     * by its table's, when the LLM of the request could be reached (the generation needs it).
     */
    private static JSONObject aliases(JSONObject tableInfo, boolean llmReached) {
        JSONArray tables = new JSONArray();
        JSONArray sent = tableInfo == null ? null : tableInfo.getJSONArray("tables");
        for (int i = 0; sent != null && i < sent.size(); i++) {
            JSONObject table = sent.getJSONObject(i);
            JSONArray fields = new JSONArray();
            JSONArray sentFields = table.getJSONArray("tableFields");
            for (int j = 0; sentFields != null && j < sentFields.size(); j++) {
                String fieldName = sentFields.getJSONObject(j).getString("fieldName");
                List<String> aliases = variants(fieldName);
                if (aliases.isEmpty() && llmReached && fieldName != null && table.getString("tableName") != null) {
                    aliases.add(table.getString("tableName") + fieldName);
                }
                fields.add(JSONObject.of("field_name", fieldName, "aliases", aliases));
            }
            tables.add(JSONObject.of("aliases", variants(table.getString("tableName")), "fields", fields));
        }
        return JSONObject.of("table_aliases_dic", tables);
    }

    private static List<String> variants(String name) {
        Set<String> variants = new LinkedHashSet<>();
        if (name != null) {
            String spaced = name.replaceAll("([a-z])([A-Z])", "$1 $2").replaceAll("[_\\-.]+", " ").trim();
            variants.add(spaced.toLowerCase(Locale.ROOT));
            variants.add(spaced.replace(" ", ""));
            variants.remove(name);
        }
        return new ArrayList<>(variants);
    }

    /** The fields of the tables sent that the text names; all of them when it names none. */
    private static List<String> mentioned(JSONArray tables, String text) {
        List<String> all = new ArrayList<>();
        List<String> named = new ArrayList<>();
        for (int i = 0; tables != null && i < tables.size(); i++) {
            JSONArray fields = tables.getJSONObject(i).getJSONArray("fields");
            for (int j = 0; fields != null && j < fields.size(); j++) {
                JSONObject field = fields.getJSONObject(j);
                String name = field.getString("transferName") != null ? field.getString("transferName") : field.getString("name");
                if (name != null) {
                    all.add(name);
                    if (text != null && text.toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT))) {
                        named.add(name);
                    }
                }
            }
        }
        return named.isEmpty() ? all : named;
    }

    private static JSONArray tables(JSONObject subject) {
        return subject == null ? null : subject.getJSONArray("tables");
    }

    /** Follow-up questions over the fields, each pairing a field with the next. */
    private static JSONArray questions(List<String> fields, String question) {
        JSONArray questions = new JSONArray();
        for (int i = 0; i < fields.size() && questions.size() < 3; i++) {
            String other = fields.get((i + 1) % fields.size());
            questions.add(question == null || question.isBlank()
                    ? "各" + other + "的" + fields.get(i) + "是多少？"
                    : question + "（按" + fields.get(i) + (other.equals(fields.get(i)) ? "" : "和" + other) + "）");
        }
        return questions;
    }

    /**
     * An ECharts option of the first result sent: its first field on the category axis, one
     * series a further field; a line chart where the chart rule asks for one, else bars.
     */
    private static String echarts(String query, String chartRule, JSONArray data) {
        JSONObject result = data == null || data.isEmpty() ? new JSONObject() : data.getJSONObject(0);
        List<String> names = result.getList("fieldNames", String.class) == null ? List.of() : result.getList("fieldNames", String.class);
        JSONArray columns = result.getJSONArray("fieldData") == null ? new JSONArray() : result.getJSONArray("fieldData");
        String type = String.valueOf(chartRule).toLowerCase(Locale.ROOT).matches("(?s).*(line|折线|趋势).*") ? "line" : "bar";
        JSONArray series = new JSONArray();
        for (int i = 1; i < columns.size(); i++) {
            series.add(JSONObject.of("type", type, "name", i < names.size() ? names.get(i) : "series " + i, "data", columns.get(i)));
        }
        return JSONObject.of("title", JSONObject.of("text", query), "tooltip", new JSONObject(),
                "xAxis", JSONObject.of("type", "category", "data", columns.isEmpty() ? new JSONArray() : columns.get(0)),
                "yAxis", JSONObject.of("type", "value"), "series", series).toJSONString();
    }

    private static String query(JSONObject sentence) {
        return sentence == null || sentence.getString("query") == null ? "" : sentence.getString("query");
    }

    /** The intent a question's words show: a forecast, a look for causes, several asks, or one. */
    private static String intent(String question) {
        String text = question.toLowerCase(Locale.ROOT);
        if (text.isBlank()) {
            return "rejection";
        }
        if (text.matches("(?s).*(预测|forecast|predict).*")) {
            return "forecast";
        }
        if (text.matches("(?s).*(为什么|原因|驱动|why|cause|driver).*")) {
            return "key_driver_analysis";
        }
        if (text.matches("(?s).*(分别|以及|；|;| and also ).*")) {
            return "multi_query";
        }
        return "normal_query";
    }

    /** The subject whose name and table names share the most characters with the question. */
    private static JSONObject selectSubject(JSONArray subjects, String question) {
        JSONObject best = null;
        int bestScore = -1;
        for (int i = 0; subjects != null && i < subjects.size(); i++) {
            JSONObject subject = subjects.getJSONObject(i);
            String words = subject.getString("subjectName") + " " + subject.getJSONArray("tableNames");
            int score = 0;
            for (char c : question.toCharArray()) {
                if (!Character.isWhitespace(c) && words.indexOf(c) >= 0) {
                    score++;
                }
            }
            if (score > bestScore) {
                best = subject;
                bestScore = score;
            }
        }
        return best == null ? JSONObject.of("message", "no subject was sent")
                : JSONObject.of("subjectId", best.getString("subjectId"), "message", best.getString("subjectName"));
    }
}
