/*
 * Answers the FineAI paths from memory for one run of the process. Threads, runs, memories,
 * templates and uploads sit in maps that are lost when the server stops. The reply text of a run
 * or task is either one plain chat completion from the LLM config the request carries, or the
 * message restated.
 */
package servers;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the agent core server (the FineAI service) behind FineAgentCoreBridgeConnector and
 * FineAISkillProvider, and for the FineAI tasks that CopilotService, FineCopilotStreamConnector
 * and FineChatDashboardConnector send to the same base URL. It answers threads and their
 * messages, runs streamed over SSE (open, join, cancel, list events), thread history, message
 * append, artifacts, user memories, scheduled-push execute and job submit, PPTX template parse
 * and its assets, the BI address test, the anomaly check and forecast of the chat's charts
 * (/v1/ai-core-suite/anomaly/detect, /predict), the LLM connection check stream, the LLM model list, the skill list, the custom skill library and staged skills (SkillLibrary),
 * the resource library's conversions and working copies (ResourceLibrary), copilot tasks
 * (/v1/copilot/{assistant}/execute/{task}, plain or streamed, /v1/alive) and the dashboard search
 * tasks (/v1/chat/dashboard/query/analysis, embed, rerank, condition/parse, conclusion, and those of
 * DashboardTasks: the dashboard streams and the /v1/dora/report/... steps), and the IM channel
 * connections and deliveries and the relayed Teams/Telegram webhooks (ImChannels, /im/...). A run or
 * task answers the user's message through the LLM config it carries (an OpenAI-compatible base
 * URL), and restates the message when it carries none or the LLM can't be reached; a run's answer
 * is kept in the thread, with a Markdown artifact of it, and a run asked for a skill by name ("a
 * skill named X") also leaves the skill archive X.skill, which POST
 * /v1/agent/threads/{thread}/artifacts/{path}/install puts into the custom skill library. Point the plug-in at it with the JVM
 * property FINE_DORA_AI_URL=http://localhost:PORT/v1.
 */
public class AgentCoreServer {

    private final HttpServer server;

    private final Map<String, ThreadState> threads = new ConcurrentHashMap<>();

    /** The memory of each user with each agent, keyed "user/agent". */
    private final Map<String, JSONObject> memories = new ConcurrentHashMap<>();

    /** PPTX template revisions (hash of the file) to their files by path inside the template. */
    private final Map<String, Map<String, byte[]>> templates = new ConcurrentHashMap<>();

    /** Files uploaded to each thread or agent ("threads/{id}", "agents/{id}"), by file name. */
    private final Map<String, Map<String, byte[]>> uploads = new ConcurrentHashMap<>();

    /** Skill names that the program has handed over in agent configs, with their descriptions. */
    private final Map<String, String> skills = new ConcurrentHashMap<>();

    /** The custom skill library and the threads' staged skills (/api/skills/custom, /api/skills/staging). */
    /** Resource library conversions and working copies (/v1/agent/internal/library/...). */
    private final ResourceLibrary library = new ResourceLibrary();

    /** The IM channel connections and deliveries (/im/channels/...). */
    private final ImChannels imChannels = new ImChannels();

    private final SkillLibrary skillLibrary = new SkillLibrary(id -> {
        ThreadState thread = threads.get(id);
        return thread == null ? null : thread.artifacts;
    });

    public AgentCoreServer(int port) throws IOException {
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

    private static final class ThreadState {
        final String id;
        final List<JSONObject> messages = new CopyOnWriteArrayList<>();
        final Map<String, Run> runs = new ConcurrentHashMap<>();
        final Map<String, String> artifacts = new LinkedHashMap<>();
        /** The thread's artifacts that are files of bytes (skill archives), by path. */
        final Map<String, byte[]> archives = new ConcurrentHashMap<>();
        volatile String checkpointId = UUID.randomUUID().toString();

        ThreadState(String id) {
            this.id = id;
        }
    }

    private static final class Run {
        final String id = UUID.randomUUID().toString();
        final List<JSONObject> events = new CopyOnWriteArrayList<>();
        volatile boolean cancelled;
        volatile boolean detached;
        volatile boolean done;
    }

    private ThreadState thread(String id) {
        return threads.computeIfAbsent(id, ThreadState::new);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // The locale forms of the base URL (/v1/eng, /v1/taiwan) reach the same paths.
            // The dashboard connectors join their paths with a second slash ("{base}//chat/...").
            // The bridge puts its /api/ paths straight onto the base URL, which may end with /v1.
            String path = exchange.getRequestURI().getRawPath().replaceAll("/{2,}", "/").replaceAll("/+$", "")
                    .replaceFirst("^/v1/(eng|taiwan)(?=/)", "/v1").replaceFirst("^/v1(?=/api/)", "");
            String[] parts = path.split("/");
            String method = exchange.getRequestMethod();
            if (path.matches("/api/(threads|agents)/[^/]+/uploads(/.*)?")) {
                uploads(exchange, method, parts);
            } else if (path.startsWith("/api/threads/")) {
                api(exchange, parts);
            } else if (path.contains("/api/skills/")) {
                skillLibrary.handle(exchange, method, path.substring(path.indexOf("/api/skills/") + "/api/skills/".length()));
            } else if (path.endsWith("/api/skills")) {
                JSONArray list = new JSONArray();
                skills.forEach((name, description) -> list.add(JSONObject.of("name", name, "description", description,
                        "category", "public", "enabled", true)));
                Http.json(exchange, 200, JSONObject.of("skills", list));
            } else if (path.startsWith("/im/")) {
                imChannels.handle(exchange, method, path);
            } else if (path.startsWith("/v1/agent/internal/library/")) {
                library.handle(exchange, path.substring("/v1/agent/internal/library/".length()));
            } else if (path.startsWith("/v1/agent/threads/") && parts.length > 4) {
                agentThread(exchange, method, parts);
            } else if (path.equals("/v1/agent/llm/test/stream")) {
                llmTest(exchange, JSON.parseObject(Http.body(exchange)));
            } else if (path.equals("/v1/agent/llm/models")) {
                Http.json(exchange, 200, data(models(JSON.parseObject(Http.body(exchange)).getJSONObject("llm_config"))));
            } else if (path.equals("/v1/agent/scheduled-push/execute")) {
                Http.json(exchange, 200, data(scheduledPush(JSON.parseObject(Http.body(exchange)))));
            } else if (path.equals("/v1/agent/scheduled-push/jobs")) {
                JSONObject request = JSON.parseObject(Http.body(exchange));
                String jobId = UUID.randomUUID().toString();
                Http.json(exchange, 200, data(JSONObject.of("jobId", jobId,
                        "executionId", request.getString("execution_id"),
                        "status", "RUNNING", "submittedAt", System.currentTimeMillis())));
                server.getExecutor().execute(() -> scheduledPushJob(jobId, request));
            } else if (path.equals("/v1/agent/solberix/address/test")) {
                Http.json(exchange, 200, data(addressTest(JSON.parseObject(Http.body(exchange)))));
            } else if (path.startsWith("/v1/agent/memories/")) {
                Http.json(exchange, 200, data(memory(parts, query(exchange).get("userId"), Http.body(exchange))));
            } else if (path.startsWith("/v1/agent/agents/") && path.endsWith("/pptx/template/parse")) {
                Http.json(exchange, 200, data(parsePptx(exchange)));
            } else if (path.startsWith("/v1/agent/agents/") && path.contains("/pptx/template-assets/") && path.endsWith("/asset")) {
                Map<String, byte[]> assets = templates.get(parts[parts.length - 2]);
                byte[] asset = assets == null ? null : assets.get(query(exchange).get("path"));
                if (asset == null) {
                    Http.json(exchange, 404, JSONObject.of("detail", "asset not found"));
                    return;
                }
                exchange.sendResponseHeaders(200, asset.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(asset);
                }
            } else if (path.startsWith("/v1/chat/dashboard/") && dashboard(exchange, path.substring("/v1/chat/dashboard/".length()))) {
                return;
            } else if (path.startsWith("/v1/dora/report/") && dashboard(exchange, path.substring("/v1/dora/report/".length()))) {
                return;
            } else if (path.equals("/v1/version")) {
                // CopilotService checks it before each task: the plug-in's own version, as AiServer answers.
                Http.json(exchange, 200, JSONObject.of("version", AiServer.pluginVersion()));
            } else if (path.equals("/v1/alive")) {
                byte[] alive = "alive".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, alive.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(alive);
                }
            } else if (path.startsWith("/v1/copilot/") && path.contains("/execute/")) {
                String assistant = parts[3];
                String task = path.substring(path.indexOf("/execute/") + "/execute/".length());
                String accept = exchange.getRequestHeaders().getFirst("Accept");
                boolean stream = accept != null && accept.contains("text/event-stream");
                JSONObject answer = copilot(assistant, task, JSON.parseObject(Http.body(exchange)), stream);
                if (stream && answer.get("data") instanceof JSONObject
                        && answer.getJSONObject("data").getString("answer") != null) {
                    streamCopilot(exchange, answer.getJSONObject("data").getString("answer"));
                } else {
                    Http.json(exchange, 200, answer);
                }
            } else if (path.equals("/v1/ai-core-suite/anomaly/detect")) {
                Http.json(exchange, 200, anomalies(JSON.parseObject(Http.body(exchange)).getJSONArray("train_data")));
            } else if (path.equals("/v1/ai-core-suite/predict")) {
                Http.json(exchange, 200, forecast(JSON.parseObject(Http.body(exchange)).getJSONArray("train_data")));
            } else if (path.equals("/v1/ai-core-suite/sentences/compare")) {
                Http.json(exchange, 200, similar(JSON.parseObject(Http.body(exchange))));
            } else {
                Http.json(exchange, 404, JSONObject.of("detail", "no such path: " + path));
            }
        } catch (RuntimeException e) {
            Http.json(exchange, 500, JSONObject.of("detail", String.valueOf(e.getMessage())));
        }
    }

    private static JSONObject data(Object data) {
        return JSONObject.of("data", data);
    }

    /** The numbers of a column of train data (null for a cell that is none). */
    private static List<Double> numbers(JSONObject column) {
        List<Double> values = new ArrayList<>();
        JSONArray data = column.getJSONArray("data");
        for (int i = 0; data != null && i < data.size(); i++) {
            values.add(data.get(i) == null ? null : Double.valueOf(String.valueOf(data.get(i))));
        }
        return values;
    }

    /**
     * The anomaly check of each metric column of the train data: a point more than two standard
     * deviations from the column's mean is an outlier; no rising, falling or steep interval is
     * detected.
     */
    private static JSONObject anomalies(JSONArray trainData) {
        JSONArray results = new JSONArray();
        for (int f = 0; trainData != null && f < trainData.size(); f++) {
            JSONObject column = trainData.getJSONObject(f);
            if (!"Metric".equals(column.getString("fieldType"))) {
                continue;
            }
            List<Double> values = numbers(column);
            double[] present = values.stream().filter(v -> v != null).mapToDouble(Double::doubleValue).toArray();
            double mean = Arrays.stream(present).average().orElse(0);
            double deviation = Math.sqrt(Arrays.stream(present).map(v -> (v - mean) * (v - mean)).average().orElse(0));
            JSONArray outliers = new JSONArray();
            for (int i = 0; i < values.size(); i++) {
                if (values.get(i) != null && deviation > 0 && Math.abs(values.get(i) - mean) > 2 * deviation) {
                    outliers.add(i);
                }
            }
            JSONObject none = JSONObject.of("rising", new JSONArray(), "falling", new JSONArray());
            results.add(JSONObject.of("fieldName", column.getString("fieldName"), "outliers", outliers,
                    "abnormal_interval", none, "steeply_changing_interval", none.clone()));
        }
        return JSONObject.of("successful", true, "anomaly_results", results);
    }

    /**
     * The analysis plans' trigger look-up (/v1/ai-core-suite/sentences/compare): the ids of the
     * compared sets that hold a sentence like the asked one, the likest first; two sentences are
     * alike when the words they share are at least three quarters of all their words.
     */
    private static JSONObject similar(JSONObject request) {
        Set<String> asked = LlmServer.words(Objects.toString(request.getJSONObject("sentence").getString("query"), ""));
        Map<String, Double> scores = new LinkedHashMap<>();
        for (Object set : request.getJSONArray("compare_sentences")) {
            for (Object sentence : ((JSONObject) set).getJSONArray("sentences")) {
                Set<String> compared = LlmServer.words(Objects.toString(((JSONObject) sentence).getString("query"), ""));
                Set<String> all = new LinkedHashSet<>(asked);
                all.addAll(compared);
                double score = all.isEmpty() ? 0 : compared.stream().filter(asked::contains).count() / (double) all.size();
                if (score >= 0.75) {
                    scores.merge(((JSONObject) set).getString("id"), score, Math::max);
                }
            }
        }
        List<String> ids = new ArrayList<>(scores.keySet());
        ids.sort((a, b) -> Double.compare(scores.get(b), scores.get(a)));
        return JSONObject.of("successful", true, "match_question", ids);
    }

    /**
     * The forecast of train data of a date column (epoch milliseconds, a time unit) and a metric
     * column: as many further periods as the history holds, each one time unit after the last
     * date, valued on the metric's least-squares linear trend over the periods; the points are rows
     * of the date (epoch milliseconds, as text) and the value.
     */
    private static JSONObject forecast(JSONArray trainData) {
        JSONObject date = null;
        JSONObject metric = null;
        for (int f = 0; trainData != null && f < trainData.size(); f++) {
            JSONObject column = trainData.getJSONObject(f);
            if ("Date".equals(column.getString("fieldType"))) {
                date = column;
            } else if ("Metric".equals(column.getString("fieldType"))) {
                metric = column;
            }
        }
        List<Double> dates = date == null ? new ArrayList<>() : numbers(date);
        List<Double> values = metric == null ? new ArrayList<>() : numbers(metric);
        if (dates.isEmpty() || values.size() != dates.size() || values.contains(null) || dates.contains(null)) {
            return JSONObject.of("successful", false);
        }
        int n = values.size();
        double meanX = (n - 1) / 2.0;
        double meanY = values.stream().mapToDouble(Double::doubleValue).average().orElse(0);
        double covariance = 0;
        double variance = 0;
        for (int i = 0; i < n; i++) {
            covariance += (i - meanX) * (values.get(i) - meanY);
            variance += (i - meanX) * (i - meanX);
        }
        double slope = variance == 0 ? 0 : covariance / variance;
        java.time.ZonedDateTime last = Instant.ofEpochMilli(dates.get(n - 1).longValue()).atZone(java.time.ZoneId.systemDefault());
        String unit = date.getString("timeUnit") == null ? "DAY" : date.getString("timeUnit");
        JSONArray points = new JSONArray();
        for (int k = 1; k <= n; k++) {
            java.time.ZonedDateTime next = "YEAR".equals(unit) ? last.plusYears(k) : "QUARTER".equals(unit) ? last.plusMonths(3L * k)
                    : "MONTH".equals(unit) ? last.plusMonths(k) : "WEEK".equals(unit) ? last.plusWeeks(k) : last.plusDays(k);
            points.add(JSONArray.of(String.valueOf(next.toInstant().toEpochMilli()), meanY + slope * (n - 1 + k - meanX)));
        }
        JSONArray fields = JSONArray.of(JSONObject.of("fieldName", date.getString("fieldName"), "fieldType", "Date"),
                JSONObject.of("fieldName", metric.getString("fieldName"), "fieldType", "Metric"));
        return JSONObject.of("successful", true, "forecast", JSONObject.of("fields", fields, "points", points));
    }

    /** /api/threads/{thread}/runs/stream, /runs/{run}/join, /runs/{run}/cancel, /suggestions. */
    private void api(HttpExchange exchange, String[] parts) throws IOException {
        ThreadState thread = thread(parts[3]);
        String last = parts[parts.length - 1];
        if ("suggestions".equals(last)) {
            Http.body(exchange);
            String question = lastText(thread, "human");
            JSONArray suggestions = new JSONArray();
            if (!question.isEmpty()) {
                suggestions.add("More detail on: " + question);
                suggestions.add("What follows from: " + question);
            }
            Http.json(exchange, 200, data(JSONObject.of("suggestions", suggestions)));
            return;
        }
        if ("stream".equals(last)) {
            runStream(exchange, thread, JSON.parseObject(Http.body(exchange)));
            return;
        }
        Run run = parts.length > 5 ? thread.runs.get(parts[5]) : null;
        if (run == null) {
            Http.json(exchange, 404, JSONObject.of("detail", "run not found"));
            return;
        }
        if ("cancel".equals(last)) {
            run.cancelled = true;
            Http.json(exchange, 202, JSONObject.of("run_id", run.id, "status", "interrupted"));
            return;
        }
        String lastEventId = exchange.getRequestHeaders().getFirst("Last-Event-ID");
        long after = lastEventId == null ? 0 : Long.parseLong(lastEventId.trim());
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            int index = 0;
            while (true) {
                boolean finished = run.done;
                for (; index < run.events.size(); index++) {
                    JSONObject event = run.events.get(index);
                    if (event.getLongValue("seq") > after) {
                        write(out, event);
                    }
                }
                if (finished) {
                    break;
                }
                pause(50);
            }
        }
    }

    /** Runs the agent on the user's message and streams the run as it goes. */
    private void runStream(HttpExchange exchange, ThreadState thread, JSONObject request) throws IOException {
        Run run = new Run();
        thread.runs.put(run.id, run);
        JSONObject agent = request.getJSONObject("agent_config");
        remember(agent);
        String question = "";
        JSONArray input = request.getJSONObject("input") == null ? null : request.getJSONObject("input").getJSONArray("messages");
        for (int i = 0; input != null && i < input.size(); i++) {
            JSONObject message = input.getJSONObject(i);
            JSONObject human = JSONObject.of("id", UUID.randomUUID().toString(), "type", "human",
                    "content", message.get("content"));
            if (message.containsKey("additional_kwargs")) {
                human.put("additional_kwargs", message.get("additional_kwargs"));
            }
            thread.messages.add(human);
            question = text(message.get("content"));
        }
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.getResponseHeaders().set("Content-Location", "/threads/" + thread.id + "/runs/" + run.id);
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        try {
            emit(out, run, "metadata", JSONObject.of("run_id", run.id, "thread_id", thread.id));
            String answer = answer(agent == null ? null : agent.getJSONObject("llm_config"),
                    agent == null ? null : agent.getString("name"), question);
            String aiId = "run-" + run.id;
            StringBuilder said = new StringBuilder();
            for (String word : answer.split("(?<= )")) {
                if (run.cancelled) {
                    break;
                }
                said.append(word);
                emit(out, run, "messages", JSONArray.of(JSONObject.of("type", "AIMessageChunk", "id", aiId, "content", word),
                        JSONObject.of("run_id", run.id, "thread_id", thread.id)));
                pause(20);
            }
            thread.messages.add(JSONObject.of("id", aiId, "type", "ai", "content", said.toString()));
            String artifact = "/mnt/user-data/outputs/answer-" + run.id + ".md";
            synchronized (thread.artifacts) {
                thread.artifacts.put(artifact, "# " + question + "\n\n" + said + "\n");
            }
            Matcher skill = Pattern.compile("(?i)\\bskill (?:named|called) ([a-z0-9][\\w-]*)").matcher(question);
            if (skill.find()) {
                thread.archives.put("/mnt/user-data/outputs/" + skill.group(1) + ".skill", skillArchive(skill.group(1), question, said.toString()));
            }
            thread.checkpointId = UUID.randomUUID().toString();
            emit(out, run, "values", JSONObject.of("messages", new JSONArray(thread.messages), "artifacts", artifacts(thread)));
            // Usage counts whitespace-separated words as tokens, unlike the tokenizer counts an
            // LLM provider reports, so the totals are only rough sizes. For example, "What sold
            // best in 2023?" counts 5.
            int in = words(question);
            int outTokens = words(said.toString());
            JSONObject usage = JSONObject.of("input_tokens", in, "output_tokens", outTokens, "total_tokens", in + outTokens);
            emit(out, run, "end", JSONObject.of("run_id", run.id, "status", run.cancelled ? "interrupted" : "success",
                    "usage", usage));
        } finally {
            run.done = true;
            try {
                out.close();
            } catch (IOException e) {
                run.detached = true;
            }
        }
    }

    private void remember(JSONObject agent) {
        JSONArray names = agent == null ? null : agent.getJSONArray("skills");
        for (int i = 0; names != null && i < names.size(); i++) {
            Object skill = names.get(i);
            String name = skill instanceof JSONObject ? ((JSONObject) skill).getString("name") : String.valueOf(skill);
            if (name != null && !name.isBlank()) {
                skills.putIfAbsent(name, "Skill " + name + " of agent " + agent.getString("name"));
            }
        }
    }

    /** The agent's answer: the LLM's reply when the run names a reachable LLM, else the message restated. */
    static String answer(JSONObject llmConfig, String agentName, String question) {
        JSONObject reply = llmConfig == null ? null : chat(llmConfig, question);
        String content = null;
        if (reply != null && reply.getJSONArray("choices") != null && !reply.getJSONArray("choices").isEmpty()) {
            JSONObject message = reply.getJSONArray("choices").getJSONObject(0).getJSONObject("message");
            content = message == null ? null : message.getString("content");
        }
        if (content != null && !content.isBlank()) {
            return content;
        }
        return (agentName == null ? "The agent" : agentName) + " received: " + question.trim();
    }

    /**
     * One chat completion from the OpenAI-compatible endpoint of an LLM config; null when it can't
     * be had. An Azure config ("use" names AzureChatOpenAI) takes the deployment path and api-version.
     */
    static JSONObject chat(JSONObject llmConfig, String question) {
        String baseUrl = llmConfig.getString("base_url");
        if (baseUrl == null || baseUrl.isBlank()) {
            return null;
        }
        String base = baseUrl.replaceAll("/+$", "");
        String model = llmConfig.getString("model");
        boolean azure = String.valueOf(llmConfig.getString("use")).contains("Azure");
        String url = azure ? base + "/openai/deployments/" + model + "/chat/completions?api-version="
                + (llmConfig.getString("api_version") == null ? "" : llmConfig.getString("api_version"))
                : base + "/chat/completions";
        JSONObject body = JSONObject.of("model", model, "messages",
                JSONArray.of(JSONObject.of("role", "user", "content", question)));
        try {
            HttpRequest.Builder call = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toJSONString()));
            if (azure) {
                call.header("api-key", String.valueOf(llmConfig.getString("api_key")));
            } else {
                call.header("Authorization", "Bearer " + llmConfig.getString("api_key"));
            }
            HttpResponse<String> response = HttpClient.newHttpClient().send(call.build(), HttpResponse.BodyHandlers.ofString());
            JSONObject answer = response.statusCode() / 100 == 2 ? JSON.parseObject(response.body()) : null;
            return answer == null ? JSONObject.of("status", response.statusCode(), "error", response.body()) : answer;
        } catch (IOException | RuntimeException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /** /v1/agent/threads/{thread}[/history|/messages|/messages/append|/runs/{run}/events|/runs/cancel|/artifacts/...]. */
    private void agentThread(HttpExchange exchange, String method, String[] parts) throws IOException {
        if ("non-empty".equals(parts[4])) {
            JSONArray ids = JSON.parseObject(Http.body(exchange)).getJSONArray("thread_ids");
            JSONArray found = new JSONArray();
            for (int i = 0; ids != null && i < ids.size(); i++) {
                ThreadState thread = threads.get(ids.getString(i));
                if (thread != null && !thread.messages.isEmpty()) {
                    found.add(thread.id);
                }
            }
            Http.json(exchange, 200, data(JSONObject.of("thread_ids", found)));
            return;
        }
        String threadId = parts[4];
        String rest = parts.length > 5 ? String.join("/", Arrays.copyOfRange(parts, 5, parts.length)) : "";
        if (rest.isEmpty()) {
            if ("DELETE".equals(method)) {
                boolean deleted = threads.remove(threadId) != null;
                Http.json(exchange, 200, data(JSONObject.of("threadId", threadId, "deleted", deleted)));
            } else {
                ThreadState thread = thread(threadId);
                Http.json(exchange, 200, data(JSONObject.of("thread_id", threadId, "checkpoints", JSONArray.of(checkpoint(thread, true)))));
            }
            return;
        }
        ThreadState thread = thread(threadId);
        if (rest.equals("history")) {
            String query = exchange.getRequestURI().getQuery();
            boolean withMessages = query == null || !query.contains("include_messages=false");
            Http.json(exchange, 200, data(JSONObject.of("thread_id", threadId, "checkpoint", checkpoint(thread, withMessages))));
        } else if (rest.equals("messages")) {
            Http.json(exchange, 200, data(messages(thread, query(exchange))));
        } else if (rest.equals("messages/append")) {
            JSONArray messages = JSON.parseObject(Http.body(exchange)).getJSONArray("messages");
            for (int i = 0; messages != null && i < messages.size(); i++) {
                JSONObject message = messages.getJSONObject(i).clone();
                message.putIfAbsent("id", UUID.randomUUID().toString());
                thread.messages.add(message);
            }
            thread.checkpointId = UUID.randomUUID().toString();
            Http.json(exchange, 200, data(JSONObject.of("thread_id", threadId, "checkpoint_id", thread.checkpointId,
                    "appended", messages != null && !messages.isEmpty())));
        } else if (rest.equals("runs/cancel")) {
            Http.body(exchange);
            int cancelled = 0;
            for (Run run : thread.runs.values()) {
                if (!run.done) {
                    run.cancelled = true;
                    cancelled++;
                }
            }
            Http.json(exchange, 200, data(JSONObject.of("thread_id", threadId, "cancelled", cancelled)));
        } else if (rest.startsWith("runs/") && rest.endsWith("/events")) {
            Run run = thread.runs.get(parts[6]);
            if (run == null) {
                Http.json(exchange, 404, JSONObject.of("detail", "run not found"));
                return;
            }
            Http.json(exchange, 200, data(JSONObject.of("events", new JSONArray(run.events))));
        } else if (rest.startsWith("artifacts/") && rest.endsWith("/save")) {
            String path = artifactPath(rest.substring("artifacts".length(), rest.length() - "/save".length()));
            JSONObject body = JSON.parseObject(Http.body(exchange));
            synchronized (thread.artifacts) {
                thread.artifacts.put(path, body.getString("content"));
            }
            String contentType = body.getString("content_type") == null ? "text/markdown" : body.getString("content_type");
            Http.json(exchange, 200, JSONObject.of("path", path, "content_type", contentType,
                    "file_name", path.substring(path.lastIndexOf('/') + 1)));
        } else if (rest.startsWith("artifacts/") && rest.endsWith("/install")) {
            // A skill archive of the thread installed into the custom skill library.
            String path = artifactPath(rest.substring("artifacts".length(), rest.length() - "/install".length()));
            byte[] archive = thread.archives.get(path);
            if (archive == null) {
                Http.json(exchange, 404, JSONObject.of("detail", "no skill archive in the thread: " + path));
                return;
            }
            skillLibrary.install(exchange, archive, JSON.parseObject(Http.body(exchange)));
        } else if (rest.startsWith("artifacts/")) {
            artifact(exchange, thread, artifactPath(rest.substring("artifacts".length())));
        } else {
            Http.json(exchange, 404, JSONObject.of("detail", "no such path: " + rest));
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int at = pair.indexOf('=');
                if (at > 0) {
                    values.put(pair.substring(0, at), URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    /** The thread's messages as numbered message events, paged by limit and before/after seq. */
    private static JSONObject messages(ThreadState thread, Map<String, String> query) {
        int limit = Integer.parseInt(query.getOrDefault("limit", "50"));
        long before = Long.parseLong(query.getOrDefault("before_seq", String.valueOf(Long.MAX_VALUE)));
        long after = Long.parseLong(query.getOrDefault("after_seq", "0"));
        List<JSONObject> page = new ArrayList<>();
        for (int i = 0; i < thread.messages.size(); i++) {
            long seq = i + 1L;
            if (seq > after && seq < before) {
                page.add(JSONObject.of("seq", seq, "category", "message", "content", thread.messages.get(i)));
            }
        }
        boolean more = page.size() > limit;
        List<JSONObject> kept = query.containsKey("after_seq") ? page.subList(0, Math.min(limit, page.size()))
                : page.subList(Math.max(0, page.size() - limit), page.size());
        return JSONObject.of("data", new JSONArray(kept), "has_more", more);
    }

    private static JSONObject checkpoint(ThreadState thread, boolean withMessages) {
        JSONObject values = JSONObject.of("artifacts", artifacts(thread));
        values.put("messages", withMessages ? new JSONArray(thread.messages) : new JSONArray());
        JSONObject checkpoint = JSONObject.of("values", values, "checkpoint_id", thread.checkpointId,
                "ts", Instant.now().toString(), "metadata", new JSONObject());
        checkpoint.put("pending_writes", new JSONArray());
        return checkpoint;
    }

    private static JSONArray artifacts(ThreadState thread) {
        synchronized (thread.artifacts) {
            JSONArray paths = new JSONArray(new ArrayList<>(thread.artifacts.keySet()));
            paths.addAll(thread.archives.keySet());
            return paths;
        }
    }

    /**
     * The skill a run was asked to make, packed as a skill archive: a zip of the folder {name}
     * with its SKILL.md, named and described by the request, the run's answer its instructions.
     */
    private static byte[] skillArchive(String name, String question, String answer) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name + "/SKILL.md"));
            zip.write(("---\nname: " + name + "\ndescription: " + question.replaceAll("\\s+", " ").trim() + "\n---\n\n" + answer + "\n")
                    .getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    /** An artifact path as the thread keeps it: one leading slash, decoded. */
    private static String artifactPath(String rawPath) {
        return "/" + URLDecoder.decode(rawPath, StandardCharsets.UTF_8).replaceAll("^/+", "");
    }

    /** An artifact of the thread: its content, as a download when asked. */
    private static void artifact(HttpExchange exchange, ThreadState thread, String path) throws IOException {
        String content;
        synchronized (thread.artifacts) {
            content = thread.artifacts.get(path);
        }
        byte[] archive = thread.archives.get(path);
        if (content == null && archive == null) {
            Http.json(exchange, 404, JSONObject.of("detail", "artifact not found: " + path));
            return;
        }
        byte[] bytes = archive != null ? archive : content.getBytes(StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getQuery();
        exchange.getResponseHeaders().set("Content-Type", archive != null ? "application/zip" : "text/markdown; charset=utf-8");
        if (query != null && query.contains("download=true")) {
            exchange.getResponseHeaders().set("Content-Disposition",
                    "attachment; filename=\"" + path.substring(path.lastIndexOf('/') + 1) + "\"");
        }
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Runs a submitted scheduled-push job after its submission is answered, then posts how it ended
     * to the request's callback URL with the callback's token in the header the receiver checks. A
     * callback the receiver does not take (e.g. it has not stored the job id yet) is posted again,
     * up to five times, a second apart.
     */
    private void scheduledPushJob(String jobId, JSONObject request) {
        JSONObject result = scheduledPush(request);
        JSONObject callback = request.getJSONObject("callback");
        if (callback == null || callback.getString("url") == null) {
            return;
        }
        String status = "FAILURE".equals(result.getString("query_status")) ? "FAILURE"
                : result.getBooleanValue("matched") ? "SUCCESS" : "SKIPPED";
        JSONObject payload = JSONObject.of("jobId", jobId, "executionId", request.getString("execution_id"),
                "status", status, "errorMessage", result.getString("error_message"), "result", result);
        HttpRequest call = HttpRequest.newBuilder(URI.create(callback.getString("url"))).timeout(Duration.ofSeconds(30))
                .header("Content-Type", "application/json")
                .header("X-Dora-Scheduled-Push-Callback-Token", String.valueOf(callback.getString("token")))
                .POST(HttpRequest.BodyPublishers.ofString(payload.toJSONString())).build();
        try {
            for (int attempt = 0; attempt < 5; attempt++) {
                try {
                    if (HttpClient.newHttpClient().send(call, HttpResponse.BodyHandlers.discarding()).statusCode() / 100 == 2) {
                        return;
                    }
                } catch (IOException e) {
                    // the receiver is not reachable: posted again below
                }
                Thread.sleep(1000);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Runs the scheduled task's agent request in its source thread and hands the answer to each
     * target thread; a task with a condition is sent only when its answer mentions the condition.
     */
    private JSONObject scheduledPush(JSONObject request) {
        JSONObject agentRequest = request.getJSONObject("agent_request");
        String message = agentRequest == null ? null : agentRequest.getString("message");
        if (message == null || message.isBlank()) {
            message = request.getString("task_prompt");
        }
        JSONObject result = JSONObject.of("task_id", request.getString("task_id"), "execution_id", request.getString("execution_id"));
        if (message == null || message.isBlank()) {
            result.put("query_status", "FAILURE");
            result.put("reply_status", "DESCRIPTION_NOT_CLEAR");
            result.put("error_message", "the task has no prompt");
            return result;
        }
        JSONObject agent = agentRequest == null ? null : agentRequest.getJSONObject("agent_config");
        String sourceThreadId = agentRequest != null && agentRequest.getString("thread_id") != null
                ? agentRequest.getString("thread_id") : UUID.randomUUID().toString();
        ThreadState source = thread(sourceThreadId);
        String answer = answer(agent == null ? null : agent.getJSONObject("llm_config"), agent == null ? null : agent.getString("name"), message);
        JSONObject human = JSONObject.of("id", UUID.randomUUID().toString(), "type", "human", "content", message);
        JSONObject ai = JSONObject.of("id", UUID.randomUUID().toString(), "type", "ai", "content", answer);
        source.messages.add(human);
        source.messages.add(ai);
        String condition = request.getString("condition_prompt");
        boolean matched = !request.getBooleanValue("condition_enabled") || condition == null
                || answer.toLowerCase().contains(condition.trim().toLowerCase());
        result.put("source_thread_id", sourceThreadId);
        result.put("source_run_id", UUID.randomUUID().toString());
        result.put("query_status", "SUCCESS");
        result.put("reply_status", "SUCCESS");
        result.put("matched", matched);
        result.put("content", answer);
        int in = words(message);
        int out = words(answer);
        result.put("usage", JSONObject.of("input_tokens", in, "output_tokens", out, "total_tokens", in + out));
        JSONArray targets = new JSONArray();
        JSONArray asked = request.getJSONArray("targets");
        for (int i = 0; asked != null && i < asked.size(); i++) {
            JSONObject target = asked.getJSONObject(i);
            JSONObject sent = JSONObject.of("target_id", target.getString("target_id"), "thread_id", target.getString("thread_id"));
            if (matched && target.getString("thread_id") != null) {
                ThreadState into = thread(target.getString("thread_id"));
                into.messages.add(human.clone());
                into.messages.add(ai.clone());
                into.checkpointId = UUID.randomUUID().toString();
                sent.put("checkpoint_id", into.checkpointId);
                sent.put("cloned_message_count", 2);
            }
            sent.put("send_status", matched ? "SUCCESS" : "SKIPPED");
            sent.put("cloned_artifact_count", 0);
            sent.put("artifacts", new JSONArray());
            sent.put("content", answer);
            targets.add(sent);
        }
        result.put("targets", targets);
        return result;
    }

    /**
     * A copilot task of the same FineAI service (CopilotService, FineCopilotConnector share its
     * base URL): the question, or the parameters when there is none, answered by the LLM config the
     * request carries, restated when there is no reachable LLM. A task asked for as a stream
     * (FineCopilotStreamConnector) answers that text alone, which the stream carries.
     */
    private static JSONObject copilot(String assistant, String task, JSONObject request, boolean stream) {
        String question = request.getString("question");
        JSONObject parameters = request.getJSONObject("parameters");
        if ((question == null || question.isBlank()) && task.endsWith("reasoning_model")) {
            question = "Are you there?";
        }
        if ((question == null || question.isBlank()) && parameters != null && parameters.getString("query") != null) {
            question = parameters.getString("query") + results(parameters.getJSONArray("queryResults"));
        } else if ((question == null || question.isBlank()) && parameters != null) {
            question = parameters.toJSONString();
        }
        if (question == null || question.isBlank()) {
            return JSONObject.of("status", "error", "message", "task " + task + " of " + assistant + " has no question");
        }
        if (parameters != null && parameters.getString("analysis_info") != null) {
            question = question + "\n" + parameters.getString("analysis_info");
        }
        // CopilotService's task call carries the LLM config inside the parameters.
        JSONObject llm = request.getJSONObject("llm_config") != null ? request.getJSONObject("llm_config")
                : request.getJSONObject("llmConfig") != null ? request.getJSONObject("llmConfig")
                : parameters == null ? null : parameters.getJSONObject("llm_config");
        JSONObject llmConfig = null;
        if (llm != null) {
            JSONObject params = llm.getJSONObject("params");
            llmConfig = JSONObject.of("api_key", llm.getString("apiKey") != null ? llm.getString("apiKey") : llm.getString("api_key"),
                    "model", llm.getString("modelName") != null ? llm.getString("modelName") : llm.getString("model_name"),
                    "base_url", params == null ? null : params.getString("endPoint"));
        }
        String answer = answer(llmConfig, assistant, question);
        String shaped = task.replaceFirst("^/+", "");
        Object data = stream ? null : CopilotTasks.data(shaped, parameters, request.getString("question"), answer,
                ("reasoning_model".equals(shaped) || "alias_generator".equals(shaped)) && llmConfig != null && chat(llmConfig, question) != null);
        // FineCopilotConnector's checkStatusCode takes "0000" as success.
        return JSONObject.of("status", "success", "statusCode", "0000", "data", data != null ? data
                : JSONObject.of("assistant", assistant, "task", task, "answer", answer, "match", parameters != null && !parameters.isEmpty()));
    }

    /**
     * Whether the BI web address sent can be reached from here; this service takes the plug-in's
     * version as its own, so versions always match.
     */
    private static JSONObject addressTest(JSONObject request) {
        long start = System.currentTimeMillis();
        String version = request.getString("plugin_version");
        JSONObject result = JSONObject.of("plugin_version", version, "fine_ai_version", version, "version_matched", true);
        try {
            HttpRequest call = HttpRequest.newBuilder(URI.create(request.getString("address"))).timeout(Duration.ofSeconds(10)).GET().build();
            HttpResponse<Void> response = HttpClient.newHttpClient().send(call, HttpResponse.BodyHandlers.discarding());
            result.put("success", response.statusCode() < 500);
            if (response.statusCode() >= 500) {
                result.put("error_message", "status " + response.statusCode());
                result.put("failure_type", "FINEAI_TO_BI_WEB_CONNECTION_FAILED");
            }
        } catch (IOException | RuntimeException e) {
            result.put("success", false);
            result.put("error_message", String.valueOf(e.getMessage()));
            result.put("failure_type", "FINEAI_TO_BI_WEB_CONNECTION_FAILED");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            result.put("success", false);
        }
        result.put("latency_ms", (int) (System.currentTimeMillis() - start));
        return result;
    }

    /**
     * A user's memory with an agent (/v1/agent/memories/agents/{agent}[/facts[/{id}[/delete]]|
     * /summaries|/clear]?userId=...) and the clearing of all of a user's memories
     * (/v1/agent/memories/clear?userId=...).
     */
    private JSONObject memory(String[] parts, String userId, String body) {
        String now = Instant.now().toString();
        if (parts.length == 5 && "clear".equals(parts[4])) {
            int agents = 0;
            int facts = 0;
            for (String key : new ArrayList<>(memories.keySet())) {
                if (key.startsWith(userId + "/")) {
                    facts += memories.remove(key).getJSONArray("facts").size();
                    agents++;
                }
            }
            return JSONObject.of("clearedAgentCount", agents, "clearedFactCount", facts, "lastUpdated", now);
        }
        String key = userId + "/" + parts[5];
        String action = parts.length > 6 ? parts[6] : "";
        if ("clear".equals(action)) {
            JSONObject removed = memories.remove(key);
            return JSONObject.of("clearedAgentCount", removed == null ? 0 : 1,
                    "clearedFactCount", removed == null ? 0 : removed.getJSONArray("facts").size(), "lastUpdated", now);
        }
        JSONObject memory = memories.computeIfAbsent(key, k -> JSONObject.of("version", "1.0", "lastUpdated", now,
                "user", new JSONObject(), "history", new JSONObject(), "facts", new JSONArray()));
        JSONObject request = body == null || body.isBlank() ? new JSONObject() : JSON.parseObject(body);
        JSONArray facts = memory.getJSONArray("facts");
        synchronized (memory) {
            if ("facts".equals(action) && parts.length == 7) {
                facts.add(JSONObject.of("id", UUID.randomUUID().toString(), "content", request.getString("content"),
                        "category", request.getString("category"), "confidence", request.getDouble("confidence"),
                        "createdAt", now, "source", "manual", "readonly", false));
            } else if ("facts".equals(action)) {
                String factId = parts[7];
                boolean delete = parts.length > 8 && "delete".equals(parts[8]);
                facts.removeIf(fact -> delete && factId.equals(((JSONObject) fact).getString("id")));
                for (int i = 0; !delete && i < facts.size(); i++) {
                    JSONObject fact = facts.getJSONObject(i);
                    if (factId.equals(fact.getString("id"))) {
                        for (String field : new String[]{"content", "category", "confidence"}) {
                            if (request.get(field) != null) {
                                fact.put(field, request.get(field));
                            }
                        }
                    }
                }
            } else if ("summaries".equals(action)) {
                memory.getJSONObject("user").putAll(request.getJSONObject("user") == null ? new JSONObject() : request.getJSONObject("user"));
                memory.getJSONObject("history").putAll(request.getJSONObject("history") == null ? new JSONObject() : request.getJSONObject("history"));
            }
            if (!action.isEmpty()) {
                memory.put("lastUpdated", now);
            }
            return memory.clone();
        }
    }

    /**
     * The dashboard search tasks of the FineAI service (FineChatDashboardConnector): query
     * analysis, embedding, rerank, condition parse and conclusion, worked out from the query and
     * the dashboards sent. False for a task not served here.
     */
    private static boolean dashboard(HttpExchange exchange, String task) throws IOException {
        JSONObject request;
        Object data;
        switch (task) {
            case "query/analysis": {
                request = JSON.parseObject(Http.body(exchange));
                String query = request.getString("query") == null ? "" : request.getString("query");
                List<String> given = strings(request.getJSONArray("terms"));
                JSONArray terms = new JSONArray();
                List<String> tokens = terms(query.toLowerCase());
                for (String token : tokens) {
                    terms.add(JSONObject.of("term", token, "weight", given.contains(token) ? 1.0f : 0.5f));
                }
                data = JSONObject.of("query", query, "originalTerms", given, "terms", terms, "tokens", tokens,
                        "embeddings", embedding(query));
                break;
            }
            case "embed": {
                request = JSON.parseObject(Http.body(exchange));
                JSONArray vectors = new JSONArray();
                JSONArray items = request.getJSONArray("data");
                for (int i = 0; items != null && i < items.size(); i++) {
                    vectors.add(JSONObject.of("id", items.getJSONObject(i).getString("id"),
                            "embedding", embedding(items.getJSONObject(i).getString("text"))));
                }
                data = vectors;
                break;
            }
            case "rerank": {
                request = JSON.parseObject(Http.body(exchange));
                String query = String.valueOf(request.getString("query")).toLowerCase();
                List<JSONObject> items = new ArrayList<>();
                JSONArray candidates = request.getJSONArray("data");
                for (int i = 0; candidates != null && i < candidates.size(); i++) {
                    JSONObject item = candidates.getJSONObject(i);
                    if (item.getDoubleValue("embedScore") + item.getDoubleValue("bm25Score") > 0) {
                        items.add(item);
                    }
                }
                items.sort((a, b) -> Double.compare(b.getDoubleValue("embedScore") + b.getDoubleValue("bm25Score"),
                        a.getDoubleValue("embedScore") + a.getDoubleValue("bm25Score")));
                JSONArray selected = new JSONArray();
                for (JSONObject item : items) {
                    JSONObject board = item.getJSONObject("dashboard");
                    JSONArray charts = board == null ? null : board.getJSONArray("chartWidgetInfos");
                    List<String> named = new ArrayList<>();
                    List<String> all = new ArrayList<>();
                    for (int c = 0; charts != null && c < charts.size(); c++) {
                        JSONObject chart = charts.getJSONObject(c);
                        all.add(chart.getString("id"));
                        if (chart.getString("name") != null && query.contains(chart.getString("name").toLowerCase())) {
                            named.add(chart.getString("id"));
                        }
                    }
                    selected.add(JSONObject.of("dashboard", board, "widgetIds", named.isEmpty() ? all : named));
                }
                data = JSONObject.of("selected", selected, "similar", new JSONArray());
                break;
            }
            case "condition/parse": {
                request = JSON.parseObject(Http.body(exchange));
                String query = String.valueOf(request.getString("query")).toLowerCase();
                JSONArray conditions = new JSONArray();
                JSONArray widgets = request.getJSONArray("filterWidgets");
                for (int i = 0; widgets != null && i < widgets.size(); i++) {
                    JSONObject widget = widgets.getJSONObject(i);
                    List<String> mentioned = new ArrayList<>();
                    for (String value : strings(widget.getJSONArray("values"))) {
                        if (value != null && !value.isBlank() && query.contains(value.toLowerCase())) {
                            mentioned.add(value);
                        }
                    }
                    if (!mentioned.isEmpty()) {
                        JSONObject condition = JSONObject.of("conditionName", widget.getString("name"), "range", false);
                        condition.put("normalValue", mentioned);
                        condition.put("rangeValue", new JSONArray());
                        conditions.add(condition);
                    }
                }
                data = conditions.toJSONString();
                break;
            }
            case "conclusion": {
                request = JSON.parseObject(Http.body(exchange));
                JSONObject info = request.getJSONObject("dashboardInfo");
                JSONObject board = info == null ? null : info.getJSONObject("dashboard");
                StringBuilder conclusion = new StringBuilder("For \"").append(request.getString("query")).append('"');
                if (board != null) {
                    conclusion.append(", see ").append(board.getString("title") != null ? board.getString("title") : board.getString("name"));
                }
                JSONArray conditions = request.getJSONArray("conditions");
                for (int i = 0; conditions != null && i < conditions.size(); i++) {
                    JSONObject condition = conditions.getJSONObject(i);
                    conclusion.append(i == 0 ? " filtered by " : ", ").append(condition.getString("conditionName"))
                            .append(" = ").append(strings(condition.getJSONArray("normalValue")));
                }
                data = JSONObject.of("conclusion", conclusion.append('.').toString()).toJSONString();
                break;
            }
            default:
                request = JSON.parseObject(Http.body(exchange));
                String streamed = DashboardTasks.stream(task, request);
                if (streamed != null) {
                    streamCopilot(exchange, streamed);
                    return true;
                }
                data = DashboardTasks.data(task, request);
                if (data == null) {
                    Http.json(exchange, 404, JSONObject.of("detail", "no such dashboard task: " + task));
                    return true;
                }
        }
        Http.json(exchange, 200, JSONObject.of("status", "success", "data", data));
        return true;
    }

    /** A hashed bag-of-words vector of the text, of unit length. */
    private static Float[] embedding(String text) {
        // Unlike a learned embedding model, each word is hashed into one of 64 slots, so only
        // shared words bring two texts together. Texts with no word in common score zero, and
        // unrelated words may land in the same slot.
        float[] vector = new float[64];
        for (String word : terms(text == null ? "" : text.toLowerCase())) {
            vector[Math.floorMod(word.hashCode(), vector.length)] += 1;
        }
        double norm = 0;
        for (float value : vector) {
            norm += value * value;
        }
        Float[] unit = new Float[vector.length];
        for (int i = 0; i < vector.length; i++) {
            unit[i] = norm == 0 ? 0f : (float) (vector[i] / Math.sqrt(norm));
        }
        return unit;
    }

    private static List<String> terms(String text) {
        List<String> words = new ArrayList<>();
        for (String word : text.split("[\\s\\p{Punct}，。？！、]+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }

    private static List<String> strings(JSONArray array) {
        List<String> values = new ArrayList<>();
        for (int i = 0; array != null && i < array.size(); i++) {
            values.add(array.getString(i));
        }
        return values;
    }

    /**
     * Reads an uploaded PPTX template (the "file" part of the multipart form): its slides, each
     * with the texts and pictures it holds, kept as a revision named by the file's hash.
     */
    private JSONObject parsePptx(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        Map<String, byte[]> form = multipart(exchange.getRequestBody().readAllBytes(), boundary);
        byte[] file = form.get("file");
        if (file == null) {
            throw new IllegalArgumentException("no file part");
        }
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                entries.put(entry.getName(), zip.readAllBytes());
            }
        }
        String revisionId;
        try {
            revisionId = String.format("%032x", new BigInteger(1,
                    MessageDigest.getInstance("MD5").digest(file))).substring(0, 12);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        templates.put(revisionId, entries);
        JSONArray slides = new JSONArray();
        // Slides are read as slide1.xml, slide2.xml and so on until a number is missing. The PPTX
        // format instead orders slides as presentation.xml lists them. A deck whose file numbers
        // skip one loses the slides after the gap, and reordered slides come out in file-name
        // order.
        for (int n = 1; entries.containsKey("ppt/slides/slide" + n + ".xml"); n++) {
            String xml = new String(entries.get("ppt/slides/slide" + n + ".xml"), StandardCharsets.UTF_8);
            byte[] rels = entries.get("ppt/slides/_rels/slide" + n + ".xml.rels");
            JSONArray components = new JSONArray();
            // Texts are cut out by pattern, not by an XML parser, so escaped characters such as
            // &amp; come through as written. The separate runs of one paragraph also come out as
            // separate text components.
            Matcher texts = Pattern.compile("<a:t>([^<]*)</a:t>").matcher(xml);
            while (texts.find()) {
                components.add(JSONObject.of("type", "text", "text", texts.group(1)));
            }
            Matcher media = Pattern.compile("Target=\"\\.\\./media/([^\"]+)\"")
                    .matcher(rels == null ? "" : new String(rels, StandardCharsets.UTF_8));
            while (media.find()) {
                // Pictures are served as preview assets of the revision.
                String preview = "assets/previews/" + media.group(1);
                entries.put(preview, entries.get("ppt/media/" + media.group(1)));
                components.add(JSONObject.of("type", "image", "image_info", JSONObject.of("path", preview)));
            }
            slides.add(JSONObject.of("index", n, "components", components));
        }
        String fileName = form.containsKey("file.name") ? new String(form.get("file.name"), StandardCharsets.UTF_8) : null;
        JSONObject asset = JSONObject.of("revisionId", revisionId, "fileHash", revisionId, "fileName", fileName);
        if (form.containsKey("template_id")) {
            asset.put("templateId", new String(form.get("template_id"), StandardCharsets.UTF_8));
        }
        if (form.containsKey("template_name")) {
            asset.put("templateName", new String(form.get("template_name"), StandardCharsets.UTF_8));
        }
        return JSONObject.of("templateAsset", asset, "manifest", JSONObject.of("slides", slides, "slide_count", slides.size()));
    }

    /**
     * /api/threads/{thread}/uploads and /api/agents/{agent}/uploads: POST stores the "files" part
     * of the multipart form, GET .../list lists the stored files, DELETE .../{name} removes one.
     */
    private void uploads(HttpExchange exchange, String method, String[] parts) throws IOException {
        Map<String, byte[]> files = uploads.computeIfAbsent(parts[2] + "/" + parts[3], key -> new ConcurrentHashMap<>());
        if ("POST".equals(method)) {
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            Map<String, byte[]> form = multipart(exchange.getRequestBody().readAllBytes(),
                    contentType.substring(contentType.indexOf("boundary=") + "boundary=".length()));
            JSONArray stored = new JSONArray();
            if (form.containsKey("files.name")) {
                String name = new String(form.get("files.name"), StandardCharsets.UTF_8);
                files.put(name, form.get("files"));
                stored.add(uploadItem(name, form.get("files")));
            }
            Http.json(exchange, 200, JSONObject.of("success", !stored.isEmpty(), "files", stored,
                    "message", stored.size() + " file(s) uploaded"));
        } else if ("DELETE".equals(method) && parts.length > 5) {
            String name = URLDecoder.decode(parts[5], StandardCharsets.UTF_8);
            Http.json(exchange, files.remove(name) == null ? 404 : 200, JSONObject.of("filename", name));
        } else {
            JSONArray list = new JSONArray();
            files.forEach((name, bytes) -> list.add(uploadItem(name, bytes)));
            Http.json(exchange, 200, JSONObject.of("files", list));
        }
    }

    private static JSONObject uploadItem(String name, byte[] bytes) {
        return JSONObject.of("filename", name, "size", String.valueOf(bytes.length),
                "path", "/mnt/user-data/uploads/" + name, "virtual_path", "/mnt/user-data/uploads/" + name,
                "status", "uploaded");
    }

    /** The parts of a multipart form by name; a file part's name also gives "{name}.name". */
    static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile(" name=\"([^\"]*)\"").matcher(headers);
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                parts.put(name.group(1), Arrays.copyOfRange(body, headersEnd + 4, next - 2));
                if (fileName.find()) {
                    parts.put(name.group(1) + ".name", fileName.group(1).getBytes(StandardCharsets.UTF_8));
                }
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** What the query results sent hold: their fields and row counts (data is a column a field). */
    private static String results(JSONArray queryResults) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; queryResults != null && i < queryResults.size(); i++) {
            JSONObject result = queryResults.getJSONObject(i);
            JSONArray columns = result.getJSONArray("data");
            int rows = columns == null || columns.isEmpty() ? 0 : columns.getJSONArray(0).size();
            text.append(i == 0 ? " (" : "; ").append(rows).append(" rows of ")
                    .append(strings(result.getJSONArray("fields")));
        }
        return text.length() == 0 ? "" : text.append(')').toString();
    }

    /**
     * A streamed copilot answer (FineCopilotStreamConnector): one JSON line a word, each a success
     * envelope around a delta, the last with finish_reason "stop".
     */
    private static void streamCopilot(HttpExchange exchange, String answer) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            String[] words = answer.split("(?<= )");
            for (int i = 0; i < words.length; i++) {
                JSONObject data = JSONObject.of("delta", JSONObject.of("content", words[i]));
                data.put("finish_reason", i == words.length - 1 ? "stop" : null);
                out.write((JSONObject.of("status", "success", "data", data).toJSONString() + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        }
    }

    /** The model list of the OpenAI-compatible endpoint named in the LLM config. */
    private static JSONObject models(JSONObject llmConfig) {
        String baseUrl = llmConfig == null ? null : llmConfig.getString("base_url");
        if (baseUrl == null || baseUrl.isBlank()) {
            return JSONObject.of("success", false, "errorMessage", "no base_url");
        }
        try {
            HttpRequest call = HttpRequest.newBuilder(URI.create(baseUrl.replaceAll("/+$", "") + "/models"))
                    .timeout(Duration.ofSeconds(20)).header("Authorization", "Bearer " + llmConfig.getString("api_key")).GET().build();
            HttpResponse<String> response = HttpClient.newHttpClient().send(call, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() / 100 != 2) {
                return JSONObject.of("success", false, "errorMessage", "status " + response.statusCode());
            }
            JSONArray data = JSON.parseObject(response.body()).getJSONArray("data");
            JSONArray models = new JSONArray();
            for (int i = 0; data != null && i < data.size(); i++) {
                models.add(data.getJSONObject(i).getString("id"));
            }
            return JSONObject.of("success", true, "models", models);
        } catch (IOException | RuntimeException e) {
            return JSONObject.of("success", false, "errorMessage", String.valueOf(e.getMessage()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return JSONObject.of("success", false, "errorMessage", "interrupted");
        }
    }

    /** The LLM connection check: asks the LLM once and reports the stage, then the outcome. */
    private void llmTest(HttpExchange exchange, JSONObject request) throws IOException {
        JSONObject llmConfig = request.getJSONObject("llm_config");
        String stage = request.getString("stage") == null ? "BASIC_CONNECTIVITY" : request.getString("stage");
        String question = "Connection check of " + (llmConfig == null ? "no model" : llmConfig.getString("model"));
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            Run run = new Run();
            long start = System.currentTimeMillis();
            JSONObject preview = JSONObject.of("messages", JSONArray.of(JSONObject.of("role", "user", "content", question)),
                    "stream", false);
            emit(out, run, "stage", JSONObject.of("stage", stage, "status", "running", "request_preview", preview));
            JSONObject reply = llmConfig == null ? null : chat(llmConfig, question);
            boolean success = reply != null && reply.containsKey("choices");
            JSONObject outcome = JSONObject.of("stage", stage, "status", success ? "passed" : "failed", "success", success,
                    "latency_ms", (int) (System.currentTimeMillis() - start), "request_preview", preview);
            outcome.put("response_preview", reply);
            if (!success) {
                outcome.put("failure_type", reply == null ? "FINEAI_TO_LLM_CONNECTION_FAILED"
                        : reply.getIntValue("status") == 401 ? "LLM_AUTHENTICATION_FAILED"
                        : reply.getIntValue("status") == 404 ? "LLM_MODEL_NOT_FOUND" : "LLM_PROVIDER_UNAVAILABLE");
                outcome.put("failure_stage", stage);
            }
            emit(out, run, "stage", outcome);
            emit(out, run, "finished", outcome);
        }
    }

    /**
     * Keeps the event in the run and sends it; a run whose caller went away goes on to its end
     * (the bridge asks on_disconnect=continue), so a later join replays it.
     */
    private static void emit(OutputStream out, Run run, String event, Object data) {
        JSONObject record = JSONObject.of("seq", run.events.size() + 1L, "event", event, "data", data);
        run.events.add(record);
        if (!run.detached) {
            try {
                write(out, record);
            } catch (IOException e) {
                run.detached = true;
            }
        }
    }

    private static void write(OutputStream out, JSONObject record) throws IOException {
        String frame = "event: " + record.getString("event") + "\nid: " + record.getLongValue("seq")
                + "\ndata: " + JSON.toJSONString(record.get("data")) + "\n\n";
        out.write(frame.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static String lastText(ThreadState thread, String type) {
        for (int i = thread.messages.size() - 1; i >= 0; i--) {
            if (type.equals(thread.messages.get(i).getString("type"))) {
                return text(thread.messages.get(i).get("content"));
            }
        }
        return "";
    }

    private static String text(Object content) {
        if (content instanceof JSONArray) {
            StringBuilder text = new StringBuilder();
            for (Object part : (JSONArray) content) {
                if (part instanceof JSONObject && ((JSONObject) part).containsKey("text")) {
                    text.append(((JSONObject) part).getString("text"));
                }
            }
            return text.toString();
        }
        return content == null ? "" : String.valueOf(content);
    }

    private static int words(String text) {
        return text.isBlank() ? 0 : text.trim().split("\\s+").length;
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
