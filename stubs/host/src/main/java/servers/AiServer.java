package servers;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the AI question-parsing server behind the conversation connectors (FineAIConnector,
 * FineConversationConfigService): the /api/v1/... paths (also under /api/v1/eng and
 * /api/v1/taiwan) for alive, model version, model check, sessions, subject schema loading and
 * question parsing (intent, intents, intent recognition, cut, rank subject, modify intent,
 * history retrieval), plus the pre-chat service (POST /prechat) and the knowledge service
 * (POST /knowledge). There is no language model here:
 * a question is parsed by matching its words against the names and aliases of the fields of the
 * subject schema loaded before (and the words that the request's confirmed disambiguations map to
 * them), so the intent is built from the question and that schema (with
 * the time unit and date range the question names on the table's date field). Point
 * the connector at it with the parser host "http://localhost" and this server's port.
 */
public class AiServer {

    /** A time unit that a question names: by/per/each year (quarter, month, week, day), yearly ..., 按年 .... */
    private static final Pattern TIME_UNIT = Pattern.compile(
            "(?i)\\b(?:by|per|each) (?:year|quarter|month|week|day)\\b|\\b(?:yearly|annually|quarterly|monthly|weekly|daily)\\b|按(?:年|季度|月|周|天|日)");

    private static final Pattern PREFIX = Pattern.compile("^/api/v1(/eng|/taiwan)?/+");

    private final HttpServer server;

    /** Subject id to the subject schema the connector loaded. */
    private final Map<String, JSONObject> subjects = new ConcurrentHashMap<>();

    /** Open chat sessions and the subject ids each one works on. */
    private final Map<String, List<String>> sessions = new ConcurrentHashMap<>();

    public AiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/prechat")) {
                Http.json(exchange, 200, preChat(JSON.parseObject(Http.body(exchange))));
                return;
            }
            if (path.startsWith("/knowledge")) {
                knowledge(exchange, JSON.parseObject(Http.body(exchange)));
                return;
            }
            Matcher matcher = PREFIX.matcher(path);
            if (!matcher.find()) {
                Http.json(exchange, 404, JSONObject.of("successful", false, "message", "no such path: " + path));
                return;
            }
            String route = path.substring(matcher.end()).replaceAll("/+$", "");
            String text = Http.body(exchange);
            JSONObject request = text.isBlank() ? new JSONObject() : JSON.parseObject(text);
            Object answer = answer(route, request);
            if (answer == null) {
                Http.json(exchange, 404, JSONObject.of("successful", false, "message", "no such path: " + path));
            } else {
                Http.json(exchange, 200, answer instanceof String ? JSON.toJSONString(answer) : answer);
            }
        } catch (RuntimeException e) {
            Http.json(exchange, 500, JSONObject.of("successful", false, "message", String.valueOf(e.getMessage())));
        }
    }

    /**
     * The knowledge service (POST /knowledge, the url of the knowledge config): there is no
     * knowledge base here, so the one document found restates the question; asked to stream, it
     * sends that text word by word as server-sent events.
     */
    private static void knowledge(HttpExchange exchange, JSONObject request) throws IOException {
        String query = request == null || request.getString("query") == null ? "" : request.getString("query").trim();
        String content = "You asked: " + query;
        if (request != null && request.getBooleanValue("stream")) {
            exchange.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (String word : content.split(" ")) {
                    out.write(("data: " + word + "\n\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            }
            return;
        }
        JSONObject doc = JSONObject.of("id", UUID.nameUUIDFromBytes(query.getBytes(StandardCharsets.UTF_8)).toString(),
                "title", query, "content", content);
        Http.json(exchange, 200, JSONArray.of(doc).toJSONString());
    }

    private Object answer(String route, JSONObject request) {
        switch (route) {
            case "alive":
                return "success";
            case "version/model":
                return JSONObject.of("version", pluginVersion());
            case "check/model":
                return JSONObject.of("successful", checkModel(request));
            case "create/session": {
                String sessionId = request.getString("chat_session_id");
                if (sessionId == null) {
                    return common(false, "no chat_session_id");
                }
                sessions.put(sessionId, strings(request.getJSONArray("subject_ids")));
                return JSONObject.of("successful", true, "session_id", sessionId);
            }
            case "refresh/session": {
                boolean known = sessions.containsKey(request.getString("session_id"));
                if (known) {
                    sessions.put(request.getString("session_id"), strings(request.getJSONArray("subject_ids")));
                }
                return common(known, "no such session");
            }
            case "close/session":
                return common(sessions.remove(request.getString("session_id")) != null, "no such session");
            case "load": {
                JSONObject schema = request.getJSONObject("data");
                subjects.put(schema.getString("subject_id"), schema);
                return common(true, null);
            }
            case "preload": {
                JSONArray schemas = request.getJSONArray("datas");
                for (int i = 0; schemas != null && i < schemas.size(); i++) {
                    subjects.put(schemas.getJSONObject(i).getString("subject_id"), schemas.getJSONObject(i));
                }
                return common(true, null);
            }
            case "preload/delete":
                strings(request.getJSONArray("subject_ids")).forEach(subjects::remove);
                return common(true, null);
            case "exist/subject":
                return JSONObject.of("subject_ids", new ArrayList<>(subjects.keySet()));
            case "intent":
            case "dsl2intent": {
                JSONObject sentence = request.getJSONObject("sentence");
                String subjectId = request.containsKey("subject_id") ? request.getString("subject_id") : request.getString("subjectId");
                // a subject id not loaded here (a run-time subject of the session) is the session's loaded subject
                String sessionId = request.containsKey("session_id") ? request.getString("session_id") : request.getString("sessionId");
                if (!subjects.containsKey(String.valueOf(subjectId)) && sessions.containsKey(String.valueOf(sessionId))) {
                    subjectId = sessions.get(sessionId).stream().filter(subjects::containsKey).findFirst().orElse(subjectId);
                }
                // the confirmed disambiguations: disambiguation_body_list of an intent, disambiguationList of a DSL transfer
                JSONArray confirmed = request.containsKey("disambiguation_body_list") ? request.getJSONArray("disambiguation_body_list")
                        : request.getJSONArray("disambiguationList");
                return JSONObject.of("successful", true,
                        "result", parse(sentence, subjectId, request.getBooleanValue("inherited_state"), request.getString("modelId"),
                                confirmed));
            }
            case "intents": {
                JSONArray results = new JSONArray();
                JSONArray queries = request.getJSONArray("query_list");
                for (int i = 0; queries != null && i < queries.size(); i++) {
                    results.add(parse(queries.getJSONObject(i), request.getString("subject_id"), false, null, null));
                }
                String modelId = results.isEmpty() ? null : results.getJSONObject(0).getString("model_id");
                return JSONObject.of("successful", true, "results", results, "model_id", modelId);
            }
            case "intent/recognition": {
                String query = query(request.getJSONObject("sentence"));
                String status = query.isBlank() ? "intent_rejection" : "intent_pass";
                return JSONObject.of("successful", true, "result", JSONObject.of("status", status));
            }
            case "cut":
                return JSONObject.of("successful", true, "result", cut(request.getJSONObject("sentence"), request.getString("subject_id"),
                        request.getJSONArray("disambiguation_list")).toJSONString());
            case "modify/intent":
                return JSONObject.of("successful", true, "intent", modify(request.getJSONObject("intent"), request.getJSONArray("reject_fields")));
            case "retrieval/data":
                return retrieve(request.getJSONObject("intent"));
            case "rank/subject":
                return rank(request);
            default:
                return null;
        }
    }

    private static JSONObject common(boolean successful, String message) {
        JSONObject answer = JSONObject.of("successful", successful);
        if (!successful) {
            answer.put("message", message);
        }
        return answer;
    }

    /**
     * The model version is the plug-in's own version from its plugin.xml, so the connector's
     * version check compares the plug-in with itself.
     */
    static String pluginVersion() {
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("plugin.xml")) {
            if (in != null) {
                Matcher matcher = Pattern.compile("<version>([^<]+)</version>")
                        .matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                if (matcher.find()) {
                    return matcher.group(1).trim();
                }
            }
        } catch (IOException ignored) {
            // no plugin.xml: no version
        }
        return "";
    }

    /**
     * A model check asks the OpenAI-compatible endpoint named in the request for one answer.
     */
    static boolean checkModel(JSONObject request) {
        String baseUrl = request.getString("base_url");
        if (baseUrl == null || baseUrl.isBlank()) {
            return false;
        }
        String model = request.getString("model_name") != null ? request.getString("model_name") : request.getString("service_name");
        JSONObject body = JSONObject.of("model", model, "messages",
                JSONArray.of(JSONObject.of("role", "user", "content", "ping")));
        try {
            HttpRequest call = HttpRequest.newBuilder(URI.create(baseUrl.replaceAll("/+$", "") + "/chat/completions"))
                    .timeout(Duration.ofSeconds(20))
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + request.getString("api_key"))
                    .POST(HttpRequest.BodyPublishers.ofString(body.toJSONString())).build();
            HttpResponse<String> response = HttpClient.newHttpClient().send(call, HttpResponse.BodyHandlers.ofString());
            return response.statusCode() / 100 == 2 && JSON.parseObject(response.body()).containsKey("choices");
        } catch (IOException | RuntimeException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Parses a question against the subject's schema: each field whose name, alias or one of its
     * aliases the question mentions becomes a metric (number fields, summed, and asked for as a
     * calculation of it) or a dimension.
     * A request that names a model (modelId of a DSL transfer) is parsed against that model alone;
     * the words of the confirmed disambiguations count as aliases of their fields (see confirmed).
     */
    private JSONObject parse(JSONObject sentence, String subjectId, boolean inherited, String onlyModelId, JSONArray disambiguations) {
        String query = query(sentence);
        String lower = query.toLowerCase(Locale.ROOT);
        JSONObject schema = subjectId == null ? null : confirmed(subjects.get(subjectId), disambiguations);
        JSONArray dimensions = new JSONArray();
        JSONArray metrics = new JSONArray();
        JSONArray calculations = new JSONArray();
        String modelId = null;
        String tableName = null;
        JSONArray models = schema == null ? null : schema.getJSONArray("model_dict_list");
        for (int m = 0; models != null && m < models.size(); m++) {
            JSONObject model = models.getJSONObject(m);
            if (onlyModelId != null && !onlyModelId.equals(model.getString("model_id"))) {
                continue;
            }
            JSONArray tables = model.getJSONArray("table_schemas");
            for (int t = 0; tables != null && t < tables.size(); t++) {
                JSONObject table = tables.getJSONObject(t);
                JSONArray fields = table.getJSONArray("attributes");
                for (int f = 0; fields != null && f < fields.size(); f++) {
                    JSONObject field = fields.getJSONObject(f);
                    String mention = mention(lower, field);
                    // a date field that a time unit groups is the time unit's, not a dimension
                    if (mention == null || "Date".equals(field.getString("data_type")) && TIME_UNIT.matcher(query).find()) {
                        continue;
                    }
                    if (modelId == null) {
                        modelId = model.getString("model_id");
                        tableName = table.getString("table_name");
                    }
                    if (!modelId.equals(model.getString("model_id"))) {
                        continue;
                    }
                    JSONObject item = JSONObject.of("model_type", "Number".equals(field.getString("data_type")) ? "Metric" : "Dimension",
                            "table_field", field.getString("name"), "display_mention", mention,
                            "default_table", table.getString("table_name"), "is_similar", false,
                            "similar_list", new JSONArray());
                    item.put("query_terms_map", null);
                    if ("Number".equals(field.getString("data_type"))) {
                        item.put("agg_func", "SUM");
                        metrics.add(item);
                        // the metric is asked for as its plain aggregate (a calculation of no kind)
                        JSONObject calculation = JSONObject.of("model_type", "Calculation", "metric", item,
                                "total_flag", false, "display_mention", mention);
                        calculations.add(calculation);
                    } else {
                        item.put("index", lower.indexOf(mention.toLowerCase(Locale.ROOT)));
                        dimensions.add(item);
                    }
                }
            }
        }
        JSONObject result = new JSONObject();
        boolean found = !dimensions.isEmpty() || !metrics.isEmpty();
        result.put("status", found ? "intent_pass" : "intent_rejection");
        result.put("model_id", modelId);
        result.put("query_list", JSONArray.of(sentence));
        JSONArray intents = new JSONArray();
        if (found) {
            JSONObject intent = new JSONObject();
            // model_type names the intent model kind, as the parser's models are told apart.
            intent.put("model_type", "Intent");
            intent.put("table", JSONObject.of("model_type", "Table", "table_name", tableName));
            for (String list : new String[]{"date_range_list", "date_list", "time_unit_list", "dimension_filter_list",
                    "calculation_filter_list", "expression_list"}) {
                intent.put(list, new JSONArray());
            }
            dates(query, table(models, modelId, tableName), intent);
            intent.put("calculation_list", calculations);
            intent.put("dimension_list", dimensions);
            intent.put("metric_list", metrics);
            intent.put("unused_term_list", new JSONArray());
            intent.put("multiple_turn", inherited);
            intent.put("tokens", sentence == null ? null : sentence.get("tokens"));
            intents.add(intent);
        }
        result.put("intents", intents);
        return result;
    }

    /** The table of that name in that model of a schema's models; null when there is none. */
    private static JSONObject table(JSONArray models, String modelId, String tableName) {
        for (int m = 0; models != null && m < models.size(); m++) {
            JSONArray tables = models.getJSONObject(m).getJSONArray("table_schemas");
            for (int t = 0; modelId.equals(models.getJSONObject(m).getString("model_id")) && tables != null && t < tables.size(); t++) {
                if (tableName.equals(tables.getJSONObject(t).getString("table_name"))) {
                    return tables.getJSONObject(t);
                }
            }
        }
        return null;
    }

    /**
     * The time unit and the date range that a question names, on the table's date field (the one
     * it mentions, else its first), into the intent's time_unit_list and date_range_list: a unit
     * "by month", "monthly", "按月" (year, quarter, month, week, day); a range from the first date
     * it names (2026, 2026-03, 2026-03-15, 2026年3月) to the last, each taken as its whole period (a
     * month or day that does not exist is no date).
     */
    private static void dates(String query, JSONObject table, JSONObject intent) {
        JSONObject dateField = null;
        JSONArray fields = table == null ? null : table.getJSONArray("attributes");
        for (int f = 0; fields != null && f < fields.size(); f++) {
            JSONObject field = fields.getJSONObject(f);
            if ("Date".equals(field.getString("data_type"))
                    && (dateField == null || mention(query.toLowerCase(Locale.ROOT), field) != null)) {
                dateField = field;
            }
        }
        if (dateField == null) {
            return;
        }
        Matcher unit = TIME_UNIT.matcher(query);
        if (unit.find()) {
            String word = unit.group().toLowerCase(Locale.ROOT);
            String[][] units = {{"YEAR", "year", "annual", "年"}, {"QUARTER", "quarter", "季"}, {"MONTH", "month", "月"},
                    {"WEEK", "week", "周"}, {"DAY", "day", "daily", "天", "日"}};
            for (String[] names : units) {
                for (int n = 1; n < names.length; n++) {
                    if (word.contains(names[n]) && intent.getJSONArray("time_unit_list").isEmpty()) {
                        intent.getJSONArray("time_unit_list").add(JSONObject.of("model_type", "TimeUnit", "time_unit", names[0],
                                "dimension", dateDimension(dateField, table, unit.group(), unit.start()),
                                "index", unit.start(), "display_mention", unit.group()));
                    }
                }
            }
        }
        Matcher date = Pattern.compile("((?:19|20)\\d{2})(?:[-/年](\\d{1,2})(?:[-/月](\\d{1,2}))?)?").matcher(query);
        LocalDate from = null;
        LocalDate to = null;
        int start = -1;
        int end = -1;
        while (date.find()) {
            int year = Integer.parseInt(date.group(1));
            LocalDate first;
            try {
                first = date.group(3) != null ? LocalDate.of(year, Integer.parseInt(date.group(2)), Integer.parseInt(date.group(3)))
                        : date.group(2) != null ? LocalDate.of(year, Integer.parseInt(date.group(2)), 1) : LocalDate.of(year, 1, 1);
            } catch (DateTimeException e) {
                // no such day or month: not a date
                continue;
            }
            LocalDate last = date.group(3) != null ? first : date.group(2) != null ? first.plusMonths(1).minusDays(1) : first.plusYears(1).minusDays(1);
            if (from == null) {
                from = first;
                start = date.start();
            }
            to = last;
            end = date.end();
        }
        if (from != null) {
            String mention = query.substring(start, end);
            DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy/MM/dd");
            intent.getJSONArray("date_range_list").add(JSONObject.of("model_type", "DateRange", "from_date", from.format(format),
                    "to_date", to.format(format), "display_mention", mention, "dimension", dateDimension(dateField, table, mention, start),
                    "date_format", "yyyy/MM/dd"));
        }
    }

    private static JSONObject dateDimension(JSONObject field, JSONObject table, String mention, int index) {
        return JSONObject.of("model_type", "Dimension", "table_field", field.getString("name"), "display_mention", mention,
                "default_table", table.getString("table_name"), "is_similar", false, "similar_list", new JSONArray(), "index", index);
    }

    /** The field's name, alias or alias that the question holds, as written in the schema. */
    private static String mention(String lowerQuery, JSONObject field) {
        List<String> names = new ArrayList<>();
        names.add(field.getString("name"));
        names.add(field.getString("alias"));
        names.addAll(strings(field.getJSONArray("aliases")));
        for (String name : names) {
            if (name != null && !name.isBlank() && lowerQuery.contains(name.toLowerCase(Locale.ROOT))) {
                return name;
            }
        }
        return null;
    }

    private static String query(JSONObject sentence) {
        return sentence == null || sentence.getString("query") == null ? "" : sentence.getString("query");
    }

    /**
     * Cuts the question into tokens at the field mentions of the loaded subject: the one the
     * request names (subject_id), else the sentence's own, with the words of the confirmed
     * disambiguations as aliases of their fields; the sentence then belongs to it.
     */
    private JSONObject cut(JSONObject sentence, String subjectId, JSONArray disambiguations) {
        JSONObject result = sentence == null ? new JSONObject() : sentence.clone();
        String query = query(sentence);
        if (subjectId == null && sentence != null) {
            subjectId = sentence.getString("subjectId");
        }
        JSONObject schema = subjectId == null ? null : confirmed(subjects.get(subjectId), disambiguations);
        if (subjectId != null) {
            result.put("subjectId", subjectId);
        }
        Map<String, JSONObject> mentions = new java.util.TreeMap<>((a, b) -> b.length() != a.length() ? b.length() - a.length() : a.compareTo(b));
        for (Object field : SchemaFields.all(schema)) {
            String mention = mention(query.toLowerCase(Locale.ROOT), (JSONObject) field);
            if (mention != null) {
                mentions.putIfAbsent(mention, (JSONObject) field);
            }
        }
        JSONArray tokens = new JSONArray();
        int index = 0;
        while (index < query.length()) {
            String found = null;
            int at = query.length();
            for (String mention : mentions.keySet()) {
                int position = query.toLowerCase(Locale.ROOT).indexOf(mention.toLowerCase(Locale.ROOT), index);
                if (position >= 0 && position < at) {
                    at = position;
                    found = mention;
                }
            }
            if (at > index) {
                tokens.add(token(query.substring(index, at), index));
            }
            if (found == null) {
                break;
            }
            JSONObject field = mentions.get(found);
            JSONObject token = token(query.substring(at, at + found.length()), at);
            token.put("type", "Number".equals(field.getString("data_type")) ? "METRIC" : "DIMENSION");
            token.put("tableField", field.getString("name"));
            token.put("tableId", field.getString("table_id"));
            tokens.add(token);
            // the sentence is of the model of its first field mention
            if (result.getString("modelId") == null) {
                result.put("modelId", field.getString("model_id"));
            }
            index = at + found.length();
        }
        result.put("tokens", tokens);
        return result;
    }

    /**
     * A copy of the subject schema in which the word of each confirmed disambiguation (one not
     * ignored, naming a field and, where it names one, the field's table) is an alias of that field.
     */
    private static JSONObject confirmed(JSONObject schema, JSONArray disambiguations) {
        if (schema == null || disambiguations == null || disambiguations.isEmpty()) {
            return schema;
        }
        JSONObject copy = JSON.parseObject(schema.toJSONString());
        JSONArray models = copy.getJSONArray("model_dict_list");
        for (int m = 0; models != null && m < models.size(); m++) {
            JSONArray tables = models.getJSONObject(m).getJSONArray("table_schemas");
            for (int t = 0; tables != null && t < tables.size(); t++) {
                JSONArray fields = tables.getJSONObject(t).getJSONArray("attributes");
                for (int f = 0; fields != null && f < fields.size(); f++) {
                    JSONObject field = fields.getJSONObject(f);
                    for (int d = 0; d < disambiguations.size(); d++) {
                        JSONObject confirmed = disambiguations.getJSONObject(d);
                        String tableId = confirmed.getString("tableId");
                        if (!confirmed.getBooleanValue("ignored") && confirmed.getString("word") != null
                                && field.getString("name") != null && field.getString("name").equals(confirmed.getString("fieldName"))
                                && (tableId == null || tableId.equals(tables.getJSONObject(t).getString("table_id")))) {
                            if (field.getJSONArray("aliases") == null) {
                                field.put("aliases", new JSONArray());
                            }
                            field.getJSONArray("aliases").add(confirmed.getString("word"));
                        }
                    }
                }
            }
        }
        return copy;
    }

    private static JSONObject token(String text, int start) {
        JSONObject token = JSONObject.of("text", text, "startIndex", start, "endIndex", start + text.length());
        token.put("type", "ORIGIN");
        token.put("editable", true);
        return token;
    }

    /** The intent without the fields the user rejected. */
    private static JSONObject modify(JSONObject intent, JSONArray rejectFields) {
        JSONObject result = intent == null ? new JSONObject() : intent.clone();
        List<String> rejected = new ArrayList<>();
        for (int i = 0; rejectFields != null && i < rejectFields.size(); i++) {
            rejected.add(rejectFields.getJSONObject(i).getString("fieldName"));
        }
        for (String list : new String[]{"dimension_list", "metric_list"}) {
            JSONArray items = result.getJSONArray(list);
            if (items != null) {
                items.removeIf(item -> rejected.contains(((JSONObject) item).getString("table_field")));
            }
        }
        return result;
    }

    /** The history condition: the intent's own date range and time unit. */
    private static JSONObject retrieve(JSONObject intent) {
        JSONArray ranges = intent == null ? null : intent.getJSONArray("date_range_list");
        JSONArray units = intent == null ? null : intent.getJSONArray("time_unit_list");
        if (ranges == null || ranges.isEmpty() || units == null || units.isEmpty()) {
            return JSONObject.of("successful", false, "intent", intent);
        }
        JSONObject range = ranges.getJSONObject(0);
        JSONObject historical = JSONObject.of("date_range",
                JSONObject.of("from_date", range.getString("from_date"), "to_date", range.getString("to_date")),
                "time_unit", units.getJSONObject(0).getString("time_unit"));
        return JSONObject.of("successful", true, "intent", intent, "historicalIntent", historical);
    }

    /** Ranks the loaded subjects by how many of their fields the question mentions. */
    private JSONObject rank(JSONObject request) {
        String query = request.getString("query") == null ? "" : request.getString("query");
        List<Map.Entry<String, Integer>> scores = new ArrayList<>();
        for (Map.Entry<String, JSONObject> subject : subjects.entrySet()) {
            int score = 0;
            for (Object field : SchemaFields.all(subject.getValue())) {
                if (mention(query.toLowerCase(Locale.ROOT), (JSONObject) field) != null) {
                    score++;
                }
            }
            if (score > 0) {
                scores.add(Map.entry(subject.getKey(), score));
            }
        }
        scores.sort((a, b) -> b.getValue() - a.getValue());
        JSONArray ranked = new JSONArray();
        for (Map.Entry<String, Integer> score : scores) {
            JSONObject sentence = JSONObject.of("query", query, "editable", true, "subjectId", score.getKey());
            sentence.put("tokens", JSONArray.of(token(query, 0)));
            ranked.add(sentence);
        }
        JSONObject results = JSONObject.of("session_id", request.getString("session_id"), "rank_results", ranked,
                "subject_ambiguity", new JSONArray());
        return JSONObject.of("successful", true, "results", results);
    }

    /**
     * The pre-chat service: keeps the query type the request names, a data query when it names
     * none.
     */
    private static JSONObject preChat(JSONObject request) {
        String queryType = request.getString("queryType");
        if (queryType == null || queryType.isBlank()) {
            queryType = "DataQuery";
        }
        return JSONObject.of("code", 200, "data", queryType);
    }

    private static List<String> strings(JSONArray array) {
        List<String> values = new ArrayList<>();
        for (int i = 0; array != null && i < array.size(); i++) {
            values.add(array.getString(i));
        }
        return values;
    }

    /** The fields of every table of every model of a subject schema. */
    private static final class SchemaFields {
        static List<Object> all(JSONObject schema) {
            List<Object> fields = new ArrayList<>();
            JSONArray models = schema == null ? null : schema.getJSONArray("model_dict_list");
            for (int m = 0; models != null && m < models.size(); m++) {
                JSONArray tables = models.getJSONObject(m).getJSONArray("table_schemas");
                for (int t = 0; tables != null && t < tables.size(); t++) {
                    JSONArray attributes = tables.getJSONObject(t).getJSONArray("attributes");
                    for (int a = 0; attributes != null && a < attributes.size(); a++) {
                        JSONObject field = attributes.getJSONObject(a).clone();
                        field.put("table_id", tables.getJSONObject(t).getString("table_id"));
                        field.put("model_id", models.getJSONObject(m).getString("model_id"));
                        fields.add(field);
                    }
                }
            }
            return fields;
        }
    }
}
