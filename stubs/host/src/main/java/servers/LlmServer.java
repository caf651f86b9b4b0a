package servers;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Stand-in for an OpenAI-compatible LLM endpoint: POST /v1/chat/completions (plain, or streamed as
 * server-sent events when the request says "stream": true) and GET /v1/models. There is no model
 * here: the answer restates the last user message of the request, so a caller sees that its
 * question went through; when the request offers tools and the user's message names one, the
 * answer is a call of that tool. A system message that asks for a JSON array of steps, or for a
 * list in the form of its examples, is answered in that form, and so is a prompt that ends in a
 * JSON example of the answer (a judge's: see judged), and a system message that does, over a
 * request listing candidates (see picked); a user message ending with the
 * thinking switch (/think, /no_think) gets a thinking block first. Azure paths
 * (/openai/deployments/{model}/chat/completions?api-version=...) are answered alike. Point an LLM config's base URL at http://localhost:PORT/v1.
 */
public class LlmServer {

    static final String[] MODELS = {"stand-in-chat", "stand-in-reasoner"};

    private final HttpServer server;

    public LlmServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith("/models")) {
            JSONArray data = new JSONArray();
            for (String model : MODELS) {
                data.add(JSONObject.of("id", model, "object", "model", "owned_by", "stand-in"));
            }
            Http.json(exchange, 200, JSONObject.of("object", "list", "data", data));
            return;
        }
        if (!path.endsWith("/chat/completions")) {
            Http.json(exchange, 404, JSONObject.of("error", JSONObject.of("message", "no such path: " + path)));
            return;
        }
        JSONObject request = JSON.parseObject(Http.body(exchange));
        String model = request.getString("model") == null ? deployment(path) : request.getString("model");
        JSONObject toolCall = toolCall(request.getJSONArray("messages"), request.getJSONArray("tools"));
        String answer = toolCall != null ? "" : answer(request.getJSONArray("messages"));
        String id = "chatcmpl-" + UUID.randomUUID();
        long created = System.currentTimeMillis() / 1000;
        JSONObject usage = JSONObject.of("prompt_tokens", tokens(request.getJSONArray("messages").toString()),
                "completion_tokens", tokens(answer));
        usage.put("total_tokens", usage.getIntValue("prompt_tokens") + usage.getIntValue("completion_tokens"));
        if (request.getBooleanValue("stream")) {
            exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                if (toolCall != null) {
                    JSONObject call = toolCall.clone();
                    call.put("index", 0);
                    event(out, chunk(id, created, model, JSONObject.of("role", "assistant", "tool_calls", JSONArray.of(call)), null));
                }
                String[] words = toolCall != null ? new String[0] : answer.split("(?<= )|(?<=<think>)|(?=</think>)|(?<=</think>)");
                for (String word : words) {
                    JSONObject delta = JSONObject.of("role", "assistant", "content", word);
                    event(out, chunk(id, created, model, delta, null));
                }
                JSONObject last = chunk(id, created, model, new JSONObject(), toolCall != null ? "tool_calls" : "stop");
                last.put("usage", usage);
                event(out, last);
                out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        JSONObject message = JSONObject.of("role", "assistant", "content", toolCall != null ? null : answer);
        if (toolCall != null) {
            message.put("tool_calls", JSONArray.of(toolCall));
        }
        JSONObject choice = JSONObject.of("index", 0, "message", message, "finish_reason", toolCall != null ? "tool_calls" : "stop");
        JSONObject response = JSONObject.of("id", id, "object", "chat.completion", "created", created, "model", model);
        response.put("choices", JSONArray.of(choice));
        response.put("usage", usage);
        Http.json(exchange, 200, response);
    }

    /**
     * The model of an Azure deployment path (/openai/deployments/{model}/chat/completions), else
     * the first model of the list.
     */
    static String deployment(String path) {
        int at = path.indexOf("/deployments/");
        if (at < 0) {
            return MODELS[0];
        }
        String rest = path.substring(at + "/deployments/".length());
        return rest.contains("/") ? rest.substring(0, rest.indexOf('/')) : rest;
    }

    /**
     * A call of the tool whose name the last user message mentions (underscores read as spaces),
     * when the request offers tools and the last message is the user's; its required arguments
     * carry the user's text. Null when no tool is asked for.
     */
    static JSONObject toolCall(JSONArray messages, JSONArray tools) {
        if (tools == null || messages == null || messages.isEmpty()
                || !"user".equals(messages.getJSONObject(messages.size() - 1).getString("role"))) {
            return null;
        }
        Object content = messages.getJSONObject(messages.size() - 1).get("content");
        String question = (content instanceof JSONArray ? text((JSONArray) content) : String.valueOf(content)).trim();
        String lower = question.toLowerCase();
        for (int i = 0; i < tools.size(); i++) {
            JSONObject function = tools.getJSONObject(i).getJSONObject("function");
            String name = function == null ? null : function.getString("name");
            if (name == null || !(lower.contains(name.toLowerCase()) || lower.contains(name.replace('_', ' ').toLowerCase()))) {
                continue;
            }
            JSONObject arguments = new JSONObject();
            JSONObject parameters = function.getJSONObject("parameters");
            JSONArray required = parameters == null ? null : parameters.getJSONArray("required");
            for (int r = 0; required != null && r < required.size(); r++) {
                arguments.put(required.getString(r), question);
            }
            return JSONObject.of("id", "call_" + UUID.randomUUID().toString().replace("-", ""), "type", "function",
                    "function", JSONObject.of("name", name, "arguments", arguments.toJSONString()));
        }
        return null;
    }

    /**
     * The reply: the last user message, restated, with the tool's result when the last message is
     * one; or the option asked for when the message asks for one of a few options.
     */
    static String answer(JSONArray messages) {
        String reply = reply(messages);
        Matcher thinkSwitch = Pattern.compile("/(no_)?think\\s*$").matcher(lastUserText(messages));
        if (!thinkSwitch.find()) {
            return reply;
        }
        // the thinking switch appended to a user message: the reply opens with a thinking block,
        // an empty one for "/no_think"
        return "<think>" + (thinkSwitch.group(1) == null ? reply : "") + "</think>\n\n" + reply;
    }

    private static String lastUserText(JSONArray messages) {
        String question = "";
        for (int i = 0; messages != null && i < messages.size(); i++) {
            JSONObject message = messages.getJSONObject(i);
            if ("user".equals(message.getString("role"))) {
                Object content = message.get("content");
                question = content instanceof JSONArray ? text((JSONArray) content) : String.valueOf(content);
            }
        }
        return question.trim();
    }

    private static String reply(JSONArray messages) {
        String question = lastUserText(messages).replaceAll("\\s*/(no_)?think\\s*$", "");
        Matcher options = Pattern.compile("one of \\[([^\\]]+)\\]").matcher(question);
        if (options.find()) {
            return choice(options.group(1).split(",\\s*"), messages);
        }
        int json = question.indexOf("You must answer strictly in the following JSON format:");
        if (json >= 0) {
            return jsonAnswer(question.substring(0, json).trim(), question.substring(json), messages);
        }
        String system = system(messages);
        if (system.contains("JSON数组") && system.contains("\n- ")) {
            return stepsAnswer(question.trim(), system);
        }
        String[] systemLines = system.trim().split("\\R");
        String label = systemLines[systemLines.length - 1].trim();
        if (label.endsWith(":") && system.contains(label + " [\"")) {
            // the form that the system message's examples give ("label: ["...", ...]"): the
            // question, restated, as the one item
            String input = question.contains("：") ? question.substring(question.indexOf('：') + 1).trim() : question.trim();
            return JSONArray.of(input).toJSONString();
        }
        int example = exampleStart(question.trim());
        if (example >= 0) {
            return judged(question.trim().substring(0, example), JSON.parseObject(question.trim().substring(example)));
        }
        int closing = exampleStart(system.trim());
        List<String> candidates = closing < 0 ? List.of() : candidates(question.trim());
        if (!candidates.isEmpty()) {
            return picked(question.trim(), candidates, JSON.parseObject(system.trim().substring(closing)));
        }
        JSONObject last = messages == null || messages.isEmpty() ? null : messages.getJSONObject(messages.size() - 1);
        if (last != null && "tool".equals(last.getString("role"))) {
            return "You asked: " + question.trim() + " The tool answered: " + last.getString("content");
        }
        return "You asked: " + question.trim();
    }

    /**
     * An answer asked for in a fixed format ("one of [a, b]"): the option that the system message
     * names, else the first.
     */
    private static String choice(String[] options, JSONArray messages) {
        for (int i = 0; i < messages.size(); i++) {
            JSONObject message = messages.getJSONObject(i);
            if ("system".equals(message.getString("role"))) {
                String system = String.valueOf(message.get("content")).toLowerCase();
                for (String option : options) {
                    if (system.contains(option.trim().toLowerCase())) {
                        return option.trim();
                    }
                }
            }
        }
        return options[0].trim();
    }

    /**
     * An answer asked for as a JSON object ("JSON format: {"key": (type), ...}"): each key gets a
     * value of its type, a text being the question before the format line, a number the first
     * number that the system message names (else 0), a list one such value.
     */
    private static String jsonAnswer(String question, String format, JSONArray messages) {
        String system = "";
        for (int i = 0; i < messages.size(); i++) {
            if ("system".equals(messages.getJSONObject(i).getString("role"))) {
                system = String.valueOf(messages.getJSONObject(i).get("content"));
            }
        }
        Matcher number = Pattern.compile("\\d+").matcher(system);
        long firstNumber = number.find() ? Long.parseLong(number.group()) : 0;
        String firstLine = question.split("\\R", 2)[0].trim();
        JSONObject answer = new JSONObject();
        Matcher field = Pattern.compile("\"(\\w+)\": \\(([^)]*)\\)").matcher(format);
        while (field.find()) {
            // "(type: array of int)", or "(its description; type: string)"
            String description = field.group(2);
            int typeAt = description.lastIndexOf("type: ");
            String type = typeAt < 0 ? description : description.substring(typeAt + "type: ".length());
            boolean list = type.startsWith("array of ");
            String itemType = list ? type.substring("array of ".length()) : type;
            Object value = itemType.matches("(?i)(integer|int|long|short|byte|double|float|number).*") ? firstNumber
                    : itemType.startsWith("boolean") ? Boolean.FALSE : firstLine;
            answer.put(field.group(1), list ? JSONArray.of(value) : value);
        }
        return answer.toJSONString();
    }

    /** Where the JSON object that ends the text (an example of the answer asked for) starts, or -1. */
    private static int exampleStart(String text) {
        if (!text.endsWith("}")) {
            return -1;
        }
        for (int at = text.lastIndexOf('{'); at >= 0; at = text.lastIndexOf('{', at - 1)) {
            if (JSON.isValidObject(text.substring(at))) {
                return at;
            }
        }
        return -1;
    }

    /**
     * An answer in the form of the example that ends the prompt, judged from the JSON input that
     * the prompt holds before it: a number is the share (0 to 100) of the words of the input's
     * expected... values that its actual... values hold; a boolean whether that share reaches the
     * bar the prompt names (">= N"), else all of it; a text says which words were found and
     * missed; a list holds the words found.
     */
    private static String judged(String prompt, JSONObject example) {
        JSONObject input = null;
        for (int start = prompt.indexOf('{'); start >= 0 && input == null; start = prompt.indexOf('{', start + 1)) {
            for (int end = prompt.lastIndexOf('}'); end > start && input == null; end = prompt.lastIndexOf('}', end - 1)) {
                if (JSON.isValidObject(prompt.substring(start, end + 1))) {
                    input = JSON.parseObject(prompt.substring(start, end + 1));
                }
            }
        }
        StringBuilder expected = new StringBuilder();
        StringBuilder actual = new StringBuilder();
        for (Map.Entry<String, Object> entry : input == null ? Map.<String, Object>of().entrySet() : input.entrySet()) {
            String key = entry.getKey().toLowerCase();
            if (key.startsWith("expected")) {
                expected.append(JSON.toJSONString(entry.getValue())).append(' ');
            } else if (key.startsWith("actual")) {
                actual.append(JSON.toJSONString(entry.getValue())).append(' ');
            }
        }
        Set<String> words = words(expected.toString().replace("\\n", " "));
        String held = actual.toString().toLowerCase();
        JSONArray found = new JSONArray();
        List<String> missed = new ArrayList<>();
        for (String each : words) {
            if (held.contains(each)) {
                found.add(each);
            } else {
                missed.add(each);
            }
        }
        long score = words.isEmpty() ? 0 : Math.round(100.0 * found.size() / words.size());
        Matcher bar = Pattern.compile(">=\\s*(\\d+)").matcher(prompt);
        boolean reached = score >= (bar.find() ? Long.parseLong(bar.group(1)) : 100);
        String reason = found.size() + " of " + words.size() + " expected words are in the actual result"
                + (missed.isEmpty() ? "" : "; missing: " + String.join(", ", missed));
        JSONObject answer = new JSONObject();
        example.forEach((key, value) -> answer.put(key, value instanceof Number ? (Object) score : value instanceof Boolean ? (Object) reached
                : value instanceof JSONArray ? found : value instanceof String ? reason : new JSONObject()));
        return answer.toJSONString();
    }

    /**
     * The candidates that a request asks to choose among: its sections headed "候选 N" (each up to
     * its first blank line), else its first list of "- " lines, one candidate a line.
     */
    private static List<String> candidates(String text) {
        List<String> blocks = new ArrayList<>();
        String[] sections = text.split("(?m)^(?=候选 \\d+)");
        for (int i = 1; i < sections.length; i++) {
            blocks.add(sections[i].split("\\R\\s*\\R", 2)[0]);
        }
        for (String line : blocks.isEmpty() ? text.split("\\R") : new String[0]) {
            if (line.startsWith("- ")) {
                blocks.add(line.substring(2).trim());
            } else if (!blocks.isEmpty()) {
                break;
            }
        }
        return blocks;
    }

    /**
     * A choice among the candidates, in the form of the example that closes the system message.
     * The question is the request's first line, after its label; its telling words are those that
     * some candidates hold and others don't (all that a lone candidate holds). The candidate holding
     * most of them is chosen: an integer is its number (from 1), a list its first word (its id), a
     * decimal the confidence, the share of the telling words it holds, a text the reason naming it.
     * A tie or no telling word held chooses none: confidence 0, number 0, an empty list, and a
     * boolean (asking the user) true, else false.
     */
    private static String picked(String question, List<String> candidates, JSONObject example) {
        String firstLine = question.split("\\R", 2)[0];
        Set<String> telling = new LinkedHashSet<>();
        for (String each : words(firstLine.substring(firstLine.indexOf('：') + 1))) {
            long holding = candidates.stream().filter(candidate -> candidate.toLowerCase().contains(each)).count();
            if (holding > 0 && (holding < candidates.size() || candidates.size() == 1)) {
                telling.add(each);
            }
        }
        List<List<String>> held = candidates.stream().map(String::toLowerCase)
                .map(candidate -> telling.stream().filter(candidate::contains).collect(Collectors.toList())).collect(Collectors.toList());
        int most = held.stream().mapToInt(List::size).max().orElse(0);
        int best = held.stream().map(List::size).collect(Collectors.toList()).indexOf(most);
        boolean chosen = most > 0 && held.stream().filter(words -> words.size() == most).count() == 1;
        String[] lines = candidates.get(best).split("\\R");
        String name = lines[0].replaceAll("：$", "") + Arrays.stream(lines).skip(1)
                .filter(line -> chosen && line.toLowerCase().contains(held.get(best).get(0))).findFirst().map(line -> " (" + line.trim() + ")").orElse("");
        String reason = chosen ? name + " holds most of the question's words: " + String.join(", ", held.get(best))
                : most == 0 ? "no candidate holds the question's words" : "no candidate holds more of the question's words than another";
        double confidence = chosen ? Math.round(100.0 * most / telling.size()) / 100.0 : 0;
        JSONObject answer = new JSONObject();
        example.forEach((key, value) -> answer.put(key, value instanceof Integer || value instanceof Long ? (Object) (chosen ? best + 1 : 0)
                : value instanceof Number ? (Object) confidence : value instanceof Boolean ? (Object) !chosen
                : value instanceof JSONArray ? (chosen ? JSONArray.of(lines[0].split("[\\s|]+")[0]) : new JSONArray())
                : value instanceof String ? reason : new JSONObject()));
        return answer.toJSONString();
    }

    /**
     * The words of a text, lower case, each once, in their order.
     */
    static Set<String> words(String text) {
        Set<String> words = new LinkedHashSet<>();
        Matcher word = Pattern.compile("[\\p{L}\\p{N}_]+").matcher(text.toLowerCase());
        while (word.find()) {
            words.add(word.group());
        }
        return words;
    }

    private static String system(JSONArray messages) {
        for (int i = 0; messages != null && i < messages.size(); i++) {
            if ("system".equals(messages.getJSONObject(i).getString("role"))) {
                return String.valueOf(messages.getJSONObject(i).get("content"));
            }
        }
        return "";
    }

    /**
     * A plan asked for as a JSON array of steps whose fields the system message lists ("- name："):
     * one step on each function of the <Functions> block (name=...) that the question names, in the
     * question's order, else one on its first function; a step's "input" is the question, any other
     * field its name numbered by the step.
     */
    private static String stepsAnswer(String question, String system) {
        int functionsAt = system.indexOf("<Functions>");
        String functions = functionsAt < 0 ? "" : system.substring(functionsAt);
        Matcher function = Pattern.compile("name=([^,)\\]]+)").matcher(functions);
        String first = function.find() ? function.group(1).trim() : "";
        String input = question.contains("：") ? question.substring(question.indexOf('：') + 1).trim() : question;
        List<String> named = new ArrayList<>();
        Matcher listed = Pattern.compile("(?:\\[|, )\\w+\\(name=([^,)\\]]+)").matcher(functions);
        while (listed.find()) {
            if (input.contains(listed.group(1).trim())) {
                named.add(listed.group(1).trim());
            }
        }
        named.sort((a, b) -> input.indexOf(a) - input.indexOf(b));
        JSONArray steps = new JSONArray();
        for (String name : named.isEmpty() ? List.of(first) : named) {
            JSONObject step = new JSONObject();
            Matcher field = Pattern.compile("(?m)^\\s*- (\\w+)：").matcher(system);
            while (field.find()) {
                String key = field.group(1);
                step.put(key, "name".equals(key) ? name : "input".equals(key) ? input : key + (steps.size() + 1));
            }
            steps.add(step);
        }
        return steps.toJSONString();
    }

    private static String text(JSONArray parts) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            Object part = parts.get(i);
            if (part instanceof JSONObject && ((JSONObject) part).containsKey("text")) {
                text.append(((JSONObject) part).getString("text"));
            }
        }
        return text.toString();
    }

    private static int tokens(String text) {
        return text.isBlank() ? 0 : text.trim().split("\\s+").length;
    }

    private static JSONObject chunk(String id, long created, String model, JSONObject delta, String finish) {
        JSONObject choice = JSONObject.of("index", 0, "delta", delta);
        choice.put("finish_reason", finish);
        JSONObject chunk = JSONObject.of("id", id, "object", "chat.completion.chunk", "created", created, "model", model);
        chunk.put("choices", JSONArray.of(choice));
        return chunk;
    }

    private static void event(OutputStream out, JSONObject data) throws IOException {
        out.write(("data: " + data.toJSONString() + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
