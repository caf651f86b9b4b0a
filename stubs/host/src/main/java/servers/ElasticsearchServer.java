/*
 * Imitates an Elasticsearch HTTP endpoint in memory, keeping each index as a map from document id
 * to its source. The handle method routes each request by its path and method to index, document,
 * bulk or search handlers. Search walks every document, scores it with score and its bool and
 * nested helpers, and can then rescore it by cosine against a query vector.
 */
package servers;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Elasticsearch 8, as the dashboard search index calls it through the
 * elasticsearch-java client: ping (HEAD /), index create/delete/exists, _analyze, document
 * index/get, _bulk (index and delete) and _search with the queries the code builds (bool
 * should/filter/must, ids, nested with inner_hits and highlight, match, multi_match, term, and a
 * top-level knn by cosine). Indices and documents are kept in memory; text is cut into lower-case
 * words, each CJK character a word of its own, and a hit scores the boosted count of query words
 * that its fields hold. Point ESAddressConfig (ESHostName, ESPort) at localhost and this port.
 */
public class ElasticsearchServer {

    private final HttpServer server;
    private final Map<String, Map<String, JSONObject>> indices = new ConcurrentHashMap<>();
    private long sequence;
    private String searched;

    public ElasticsearchServer(int port) throws IOException {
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

    private synchronized void handle(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("X-Elastic-Product", "Elasticsearch");
        String method = exchange.getRequestMethod();
        String[] parts = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        String first = parts[0];
        try {
            if (first.isEmpty()) {
                if ("HEAD".equals(method)) {
                    exchange.sendResponseHeaders(200, -1);
                    exchange.close();
                    return;
                }
                // The version number is fixed in this stub, unlike Elasticsearch, which reports
                // the version it runs.
                Http.json(exchange, 200, JSONObject.of("name", "stand-in", "cluster_name", "stand-in",
                        "version", JSONObject.of("number", "8.17.0")));
            } else if ("_bulk".equals(first)) {
                bulk(exchange, null);
            } else if (parts.length == 1) {
                index(exchange, method, first);
            } else if ("_bulk".equals(parts[1])) {
                bulk(exchange, first);
            } else if ("_analyze".equals(parts[1])) {
                // Any analyzer, tokenizer or filter named in the request is ignored in this stub,
                // and the built-in word splitting is always used, unlike Elasticsearch, which
                // applies the named analysis.
                JSONObject request = JSON.parseObject(Http.body(exchange));
                Object text = request.get("text");
                String joined = text instanceof JSONArray ? String.join(" ", ((JSONArray) text).toJavaList(String.class)) : String.valueOf(text);
                JSONArray tokens = new JSONArray();
                int position = 0;
                for (int[] span : spans(joined)) {
                    tokens.add(JSONObject.of("token", joined.substring(span[0], span[1]).toLowerCase(Locale.ROOT),
                            "start_offset", span[0], "end_offset", span[1], "type", "word", "position", position++));
                }
                Http.json(exchange, 200, JSONObject.of("tokens", tokens));
            } else if ("_search".equals(parts[1])) {
                String body = Http.body(exchange);
                search(exchange, first, body.isEmpty() ? new JSONObject() : JSON.parseObject(body));
            } else if (("_doc".equals(parts[1]) || "_create".equals(parts[1])) && parts.length == 3) {
                document(exchange, method, first, parts[2]);
            } else {
                error(exchange, 400, "illegal_argument_exception", "no such path: " + exchange.getRequestURI());
            }
        } catch (RuntimeException e) {
            error(exchange, 400, "parsing_exception", String.valueOf(e.getMessage()));
        }
    }

    private void index(HttpExchange exchange, String method, String name) throws IOException {
        boolean exists = indices.containsKey(name);
        if ("HEAD".equals(method)) {
            exchange.sendResponseHeaders(exists ? 200 : 404, -1);
            exchange.close();
        } else if ("PUT".equals(method)) {
            if (exists) {
                error(exchange, 400, "resource_already_exists_exception", "index [" + name + "] already exists");
                return;
            }
            // Mappings and settings sent with the create request are ignored in this stub, unlike
            // Elasticsearch, which stores and applies them.
            indices.put(name, new LinkedHashMap<>());
            Http.json(exchange, 200, JSONObject.of("acknowledged", true, "shards_acknowledged", true, "index", name));
        } else if ("DELETE".equals(method)) {
            if (indices.remove(name) == null) {
                error(exchange, 404, "index_not_found_exception", "no such index [" + name + "]");
                return;
            }
            Http.json(exchange, 200, JSONObject.of("acknowledged", true));
        } else if (exists) {
            // Only an empty settings object is returned here, unlike Elasticsearch, which also
            // returns the index's mappings and aliases.
            Http.json(exchange, 200, JSONObject.of(name, JSONObject.of("settings", new JSONObject())));
        } else {
            error(exchange, 404, "index_not_found_exception", "no such index [" + name + "]");
        }
    }

    private void document(HttpExchange exchange, String method, String index, String id) throws IOException {
        Map<String, JSONObject> documents = indices.get(index);
        if ("GET".equals(method) || "HEAD".equals(method)) {
            JSONObject source = documents == null ? null : documents.get(id);
            if (documents == null) {
                error(exchange, 404, "index_not_found_exception", "no such index [" + index + "]");
                return;
            }
            JSONObject answer = JSONObject.of("_index", index, "_id", id, "found", source != null);
            if (source != null) {
                // Version, sequence number and primary term are fixed in this stub, unlike
                // Elasticsearch, which raises the version on each write.
                answer.put("_version", 1);
                answer.put("_seq_no", 0);
                answer.put("_primary_term", 1);
                answer.put("_source", source);
            }
            Http.json(exchange, source != null ? 200 : 404, answer);
        } else if ("DELETE".equals(method)) {
            JSONObject item = delete(index, id);
            Http.json(exchange, item.getIntValue("status"), item);
        } else {
            JSONObject item = put(index, id, JSON.parseObject(Http.body(exchange)));
            Http.json(exchange, item.getIntValue("status"), item);
        }
    }

    private JSONObject put(String index, String id, JSONObject source) {
        Map<String, JSONObject> documents = indices.computeIfAbsent(index, name -> new LinkedHashMap<>());
        String key = id == null ? Long.toHexString(System.nanoTime()) : id;
        // An existing id is overwritten here even for _create and bulk create, which report
        // updated, unlike Elasticsearch, which answers 409 with a version conflict.
        boolean created = documents.put(key, source) == null;
        return result(index, key, created ? "created" : "updated", created ? 201 : 200);
    }

    private JSONObject delete(String index, String id) {
        Map<String, JSONObject> documents = indices.get(index);
        boolean deleted = documents != null && documents.remove(id) != null;
        return result(index, id, deleted ? "deleted" : "not_found", deleted ? 200 : 404);
    }

    private JSONObject result(String index, String id, String result, int status) {
        return JSONObject.of("_index", index, "_id", id, "_version", 1, "result", result, "status", status,
                "_seq_no", sequence++, "_primary_term", 1,
                "_shards", JSONObject.of("total", 1, "successful", 1, "failed", 0));
    }

    /** The body is NDJSON: an action line, then the document line for index/create/update. */
    private void bulk(HttpExchange exchange, String defaultIndex) throws IOException {
        String[] lines = Http.body(exchange).split("\n");
        JSONArray items = new JSONArray();
        boolean errors = false;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].isBlank()) {
                continue;
            }
            JSONObject action = JSON.parseObject(lines[i]);
            String type = action.keySet().iterator().next();
            JSONObject meta = action.getJSONObject(type);
            String index = meta.getString("_index") == null ? defaultIndex : meta.getString("_index");
            JSONObject item;
            if ("delete".equals(type)) {
                item = delete(index, meta.getString("_id"));
            } else {
                JSONObject source = JSON.parseObject(lines[++i]);
                // An update of a missing document creates it from doc alone, and script and upsert
                // are ignored, unlike Elasticsearch, which fails with document_missing_exception
                // unless an upsert is given.
                if ("update".equals(type)) {
                    JSONObject old = indices.getOrDefault(index, Map.of()).get(meta.getString("_id"));
                    JSONObject merged = old == null ? new JSONObject() : old.clone();
                    merged.putAll(source.getJSONObject("doc") == null ? new JSONObject() : source.getJSONObject("doc"));
                    source = merged;
                }
                item = put(index, meta.getString("_id"), source);
            }
            errors |= item.getIntValue("status") >= 300 && !"delete".equals(type);
            items.add(JSONObject.of(type, item));
        }
        Http.json(exchange, 200, JSONObject.of("took", 1, "errors", errors, "items", items));
    }

    private void search(HttpExchange exchange, String index, JSONObject request) throws IOException {
        // The index name is looked up literally in this stub, unlike Elasticsearch, which also
        // resolves comma lists, wildcards and aliases.
        Map<String, JSONObject> documents = indices.get(index);
        if (documents == null) {
            error(exchange, 404, "index_not_found_exception", "no such index [" + index + "]");
            return;
        }
        searched = index;
        JSONObject query = request.getJSONObject("query");
        Object knnValue = request.get("knn");
        JSONObject knn = knnValue instanceof JSONArray ? ((JSONArray) knnValue).getJSONObject(0) : (JSONObject) knnValue;
        List<JSONObject> hits = new ArrayList<>();
        for (Map.Entry<String, JSONObject> document : documents.entrySet()) {
            JSONObject innerHits = new JSONObject();
            // Scores here are counts of matched query words times the boost, unlike the BM25
            // relevance that Elasticsearch computes.
            double score = query == null ? 1.0 : score(query, document.getValue(), document.getKey(), innerHits);
            if (score < 0) {
                continue;
            }
            if (knn != null) {
                Object vector = value(document.getValue(), knn.getString("field"));
                if (!(vector instanceof JSONArray)) {
                    continue;
                }
                // The knn similarity replaces the query score here, so the query only filters, and
                // every document is compared exactly, with the knn filter and num_candidates
                // ignored. Elasticsearch instead joins knn and query hits and sums their scores.
                score = (1 + cosine(knn.getJSONArray("query_vector"), (JSONArray) vector)) / 2;
            }
            JSONObject hit = JSONObject.of("_index", index, "_id", document.getKey(), "_score", score,
                    "_source", document.getValue());
            if (!innerHits.isEmpty()) {
                hit.put("inner_hits", innerHits);
            }
            hits.add(hit);
        }
        // Any sort in the request is ignored in this stub and hits always come by descending
        // score, with _source filtering also ignored, unlike Elasticsearch.
        hits.sort((a, b) -> Double.compare(b.getDoubleValue("_score"), a.getDoubleValue("_score")));
        int total = hits.size();
        if (knn != null && knn.containsKey("k")) {
            hits = hits.subList(0, Math.min(hits.size(), knn.getIntValue("k")));
            total = hits.size();
        }
        int from = request.getIntValue("from", 0);
        int size = request.getIntValue("size", 10);
        hits = hits.subList(Math.min(from, hits.size()), Math.min(from + size, hits.size()));
        Http.json(exchange, 200, JSONObject.of("took", 1, "timed_out", false,
                "_shards", JSONObject.of("total", 1, "successful", 1, "skipped", 0, "failed", 0),
                "hits", JSONObject.of("total", JSONObject.of("value", total, "relation", "eq"),
                        "max_score", hits.isEmpty() ? null : hits.get(0).get("_score"), "hits", hits)));
    }

    /** Score of a query against one object, or -1 when it does not match. */
    private double score(JSONObject query, JSONObject object, String id, JSONObject innerHits) {
        String type = query.keySet().iterator().next();
        JSONObject body = query.getJSONObject(type);
        switch (type) {
            case "match_all":
                return 1.0;
            case "ids":
                // A matching ids query scores 0 in this stub, unlike Elasticsearch, which gives it
                // a constant score of 1.
                return body.getJSONArray("values").contains(id) ? 0.0 : -1;
            case "term": {
                String field = body.keySet().iterator().next();
                Object wanted = body.get(field) instanceof JSONObject ? body.getJSONObject(field).get("value") : body.get(field);
                for (Object value : values(object, field)) {
                    if (String.valueOf(value).equals(String.valueOf(wanted))) {
                        return 1.0;
                    }
                }
                return -1;
            }
            case "match": {
                String field = body.keySet().iterator().next();
                JSONObject match = body.get(field) instanceof JSONObject ? body.getJSONObject(field) : JSONObject.of("query", body.get(field));
                double hits = matches(match.getString("query"), values(object, field));
                return hits > 0 ? hits * boost(match) : -1;
            }
            case "multi_match": {
                double best = 0;
                for (Object field : body.getJSONArray("fields")) {
                    // Field boosts after ^, the match type and the operator are dropped in this
                    // stub, unlike Elasticsearch, which applies them.
                    String name = String.valueOf(field).replaceAll("\\^.*$", "");
                    best = Math.max(best, matches(body.getString("query"), values(object, name)));
                }
                return best > 0 ? best * boost(body) : -1;
            }
            case "bool":
                return bool(body, object, id, innerHits);
            case "nested":
                return nested(body, object, id, innerHits);
            default:
                throw new IllegalArgumentException("unknown query [" + type + "]");
        }
    }

    private double bool(JSONObject body, JSONObject object, String id, JSONObject innerHits) {
        double total = 0;
        for (String clause : new String[]{"must", "filter"}) {
            for (JSONObject query : clauses(body.get(clause))) {
                double score = score(query, object, id, innerHits);
                if (score < 0) {
                    return -1;
                }
                total += "must".equals(clause) ? score : 0;
            }
        }
        for (JSONObject query : clauses(body.get("must_not"))) {
            if (score(query, object, id, new JSONObject()) >= 0) {
                return -1;
            }
        }
        List<JSONObject> should = clauses(body.get("should"));
        boolean onlyShould = clauses(body.get("must")).isEmpty() && clauses(body.get("filter")).isEmpty();
        // minimum_should_match is read as a plain count here, unlike Elasticsearch, which also
        // accepts percentages.
        int needed = body.containsKey("minimum_should_match") ? body.getIntValue("minimum_should_match")
                : (onlyShould && !should.isEmpty() ? 1 : 0);
        int matched = 0;
        for (JSONObject query : should) {
            double score = score(query, object, id, innerHits);
            if (score >= 0) {
                matched++;
                total += score;
            }
        }
        return matched >= needed ? total * boost(body) : -1;
    }

    /** Runs the query on each object under the path; matching ones become the inner hits. */
    private double nested(JSONObject body, JSONObject object, String id, JSONObject innerHits) {
        String path = body.getString("path");
        JSONObject query = body.getJSONObject("query");
        JSONArray hits = new JSONArray();
        double best = -1;
        List<Object> children = values(object, path);
        for (int offset = 0; offset < children.size(); offset++) {
            if (!(children.get(offset) instanceof JSONObject)) {
                continue;
            }
            JSONObject child = prefixed(path, (JSONObject) children.get(offset));
            double score = score(query, child, id, new JSONObject());
            if (score < 0) {
                continue;
            }
            // The parent takes the best child score in this stub, unlike Elasticsearch, whose
            // nested score_mode defaults to avg.
            best = Math.max(best, score);
            JSONObject hit = JSONObject.of("_index", searched, "_id", id, "_score", score,
                    "_nested", JSONObject.of("field", path, "offset", offset), "_source", children.get(offset));
            JSONObject highlight = highlight(body.getJSONObject("inner_hits"), query, child);
            if (!highlight.isEmpty()) {
                hit.put("highlight", highlight);
            }
            // Every matching child becomes an inner hit in this stub, unlike Elasticsearch, where
            // inner_hits returns 3 by default.
            hits.add(hit);
        }
        JSONObject inner = body.getJSONObject("inner_hits");
        if (inner != null && !hits.isEmpty()) {
            hits.sort((a, b) -> Double.compare(((JSONObject) b).getDoubleValue("_score"), ((JSONObject) a).getDoubleValue("_score")));
            innerHits.put(inner.getString("name") == null ? path : inner.getString("name"),
                    JSONObject.of("hits", JSONObject.of("total", JSONObject.of("value", hits.size(), "relation", "eq"),
                            "max_score", ((JSONObject) hits.get(0)).get("_score"), "hits", hits)));
        }
        return best;
    }

    /** The nested object under its full path, so that full field names resolve in it. */
    private static JSONObject prefixed(String path, JSONObject child) {
        JSONObject root = new JSONObject();
        JSONObject at = root;
        String[] names = path.split("\\.");
        for (int i = 0; i < names.length - 1; i++) {
            JSONObject next = new JSONObject();
            at.put(names[i], next);
            at = next;
        }
        at.put(names[names.length - 1], child);
        return root;
    }

    private JSONObject highlight(JSONObject innerHits, JSONObject query, JSONObject object) {
        JSONObject answer = new JSONObject();
        JSONObject spec = innerHits == null ? null : innerHits.getJSONObject("highlight");
        if (spec == null || spec.get("fields") == null) {
            return answer;
        }
        List<String> words = new ArrayList<>();
        collectWords(query, words);
        Object fieldsValue = spec.get("fields");
        List<JSONObject> fieldList = fieldsValue instanceof JSONArray
                ? ((JSONArray) fieldsValue).toJavaList(JSONObject.class) : List.of((JSONObject) fieldsValue);
        for (JSONObject fields : fieldList) {
            for (String field : fields.keySet()) {
                JSONObject options = fields.getJSONObject(field);
                String pre = first(options.get("pre_tags"), first(spec.get("pre_tags"), "<em>"));
                String post = first(options.get("post_tags"), first(spec.get("post_tags"), "</em>"));
                JSONArray fragments = new JSONArray();
                for (Object value : values(object, field)) {
                    String text = String.valueOf(value);
                    StringBuilder marked = new StringBuilder();
                    int last = 0;
                    boolean any = false;
                    for (int[] span : spans(text)) {
                        if (words.contains(text.substring(span[0], span[1]).toLowerCase(Locale.ROOT))) {
                            // The whole field value is returned with its marks in this stub,
                            // unlike Elasticsearch, which cuts highlights into sized fragments.
                            marked.append(text, last, span[0]).append(pre).append(text, span[0], span[1]).append(post);
                            last = span[1];
                            any = true;
                        }
                    }
                    if (any) {
                        fragments.add(marked.append(text.substring(last)).toString());
                    }
                }
                if (!fragments.isEmpty()) {
                    answer.put(field, fragments);
                }
            }
        }
        return answer;
    }

    private static double boost(JSONObject query) {
        return query.containsKey("boost") ? query.getDoubleValue("boost") : 1.0;
    }

    private static String first(Object tags, String fallback) {
        return tags instanceof JSONArray && !((JSONArray) tags).isEmpty() ? ((JSONArray) tags).getString(0) : fallback;
    }

    private static void collectWords(Object query, List<String> words) {
        if (query instanceof JSONObject) {
            JSONObject object = (JSONObject) query;
            if (object.get("query") instanceof String) {
                words.addAll(words(object.getString("query")));
            }
            object.values().forEach(value -> collectWords(value, words));
        } else if (query instanceof JSONArray) {
            ((JSONArray) query).forEach(value -> collectWords(value, words));
        }
    }

    private static List<JSONObject> clauses(Object value) {
        if (value instanceof JSONObject) {
            return List.of((JSONObject) value);
        }
        return value instanceof JSONArray ? ((JSONArray) value).toJavaList(JSONObject.class) : List.of();
    }

    private static Object value(JSONObject object, String path) {
        List<Object> values = values(object, path);
        return values.isEmpty() ? null : values.get(0);
    }

    /** Values at a dotted path; arrays on the way are walked through. */
    private static List<Object> values(Object at, String path) {
        List<Object> current = new ArrayList<>();
        current.add(at);
        for (String name : path.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object value : current) {
                if (value instanceof JSONObject && ((JSONObject) value).containsKey(name)) {
                    Object child = ((JSONObject) value).get(name);
                    if (child instanceof JSONArray && !((JSONArray) child).isEmpty() && !(((JSONArray) child).get(0) instanceof Number)) {
                        next.addAll((JSONArray) child);
                    } else if (child != null) {
                        next.add(child);
                    }
                }
            }
            current = next;
        }
        return current;
    }

    /** How many words of the query the values hold. */
    private static double matches(String query, List<Object> values) {
        List<String> held = new ArrayList<>();
        for (Object value : values) {
            held.addAll(words(String.valueOf(value)));
        }
        double count = 0;
        for (String word : words(query)) {
            if (held.contains(word)) {
                count++;
            }
        }
        return count;
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        if (text != null) {
            for (int[] span : spans(text)) {
                words.add(text.substring(span[0], span[1]).toLowerCase(Locale.ROOT));
            }
        }
        return words;
    }

    /** Start and end of each word: a run of letters or digits, or one CJK character. */
    private static List<int[]> spans(String text) {
        List<int[]> spans = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
                spans.add(new int[]{i, i + 1});
                i++;
            } else if (Character.isLetterOrDigit(c)) {
                int start = i;
                while (i < text.length() && Character.isLetterOrDigit(text.charAt(i))
                        && Character.UnicodeScript.of(text.charAt(i)) != Character.UnicodeScript.HAN) {
                    i++;
                }
                spans.add(new int[]{start, i});
            } else {
                i++;
            }
        }
        return spans;
    }

    private static double cosine(JSONArray a, JSONArray b) {
        double dot = 0;
        double na = 0;
        double nb = 0;
        for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
            double x = a.getDoubleValue(i);
            double y = b.getDoubleValue(i);
            dot += x * y;
            na += x * x;
            nb += y * y;
        }
        return na == 0 || nb == 0 ? 0 : dot / Math.sqrt(na * nb);
    }

    private static void error(HttpExchange exchange, int status, String type, String reason) throws IOException {
        Http.json(exchange, status, JSONObject.of("error", JSONObject.of("type", type, "reason", reason,
                "root_cause", JSONArray.of(JSONObject.of("type", type, "reason", reason))), "status", status));
    }
}
