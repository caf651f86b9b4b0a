package servers;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Part of the agent core server stand-in (AgentCoreServer): the FineAI service's custom skill
 * library and its staged skills, behind FineSkillCustomService and FineSkillStagingService.
 * /api/skills/custom: list (by creator, with the common ones), upload (a Base64 zip), import (a zip
 * fetched from a URL), meta, tree, file, enabled, download (zip) and delete. A skill is a folder
 * with a SKILL.md whose front matter gives its name and description. /api/skills/staging: the
 * skills that a thread's artifacts hold (folders with a SKILL.md), with tree, file, download,
 * delete and save into the library; install(...) takes a thread's skill archive (AgentCoreServer).
 * Nothing is scanned: the moderation LLM config is ignored.
 */
final class SkillLibrary {

    private static final String COMMON_CREATOR = "COMMON_CUSTOM_SKILL";

    private static final class Skill {
        final String id = UUID.randomUUID().toString();
        String name;
        String description;
        String creatorId;
        boolean enabled = true;
        long createdAt = System.currentTimeMillis();
        long updatedAt = createdAt;
        Map<String, byte[]> files = new TreeMap<>();

        JSONObject meta() {
            return JSONObject.of("id", id, "name", name, "description", description, "creatorId", creatorId,
                    "enabled", enabled, "createdAt", createdAt, "updatedAt", updatedAt);
        }
    }

    private final Map<String, Skill> skills = new ConcurrentHashMap<>();

    /** A thread's artifacts (path to text), or null for an unknown thread; guarded by the map itself. */
    private final Function<String, Map<String, String>> threadArtifacts;

    SkillLibrary(Function<String, Map<String, String>> threadArtifacts) {
        this.threadArtifacts = threadArtifacts;
    }

    /**
     * Answers a path below /api/skills/ (rest), e.g. "custom/upload" or "staging/ID/tree".
     */
    void handle(HttpExchange exchange, String method, String rest) throws IOException {
        String[] parts = rest.split("/");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = URLDecoder.decode(parts[i], StandardCharsets.UTF_8);
        }
        Map<String, String> query = query(exchange);
        boolean staging = parts[0].equals("staging");
        if (parts.length == 1 && staging) {
            JSONArray list = new JSONArray();
            // A staged skill is listed under its staging id, by which it is asked for.
            stagedSkills(query.get("sessionId")).forEach((id, skill) -> list.add(skill.meta().fluentPut("id", id)));
            Http.json(exchange, 200, JSONObject.of("data", JSONObject.of("skills", list)));
        } else if (parts.length == 1) {
            String creatorId = query.get("creatorId");
            JSONArray list = new JSONArray();
            skills.values().stream()
                    .filter(skill -> creatorId == null || creatorId.equals(skill.creatorId) || COMMON_CREATOR.equals(skill.creatorId))
                    .sorted((a, b) -> Long.compare(b.updatedAt, a.updatedAt))
                    .forEach(skill -> list.add(skill.meta()));
            Http.json(exchange, 200, JSONObject.of("skills", list));
        } else if (!staging && (parts[1].equals("upload") || parts[1].equals("import"))) {
            JSONObject body = JSON.parseObject(Http.body(exchange));
            byte[] zip = parts[1].equals("upload") ? Base64.getDecoder().decode(body.getString("content")) : fetch(body.getString("url"));
            Skill skill = new Skill();
            skill.files = unzip(zip);
            install(exchange, skill, body);
        } else {
            Skill skill = staging ? stagedSkills(parts[1].split("\\|", 2)[0]).get(parts[1]) : skills.get(parts[1]);
            String action = parts.length > 2 ? parts[2] : "";
            if (skill == null) {
                Http.json(exchange, 404, JSONObject.of("detail", "skill not found: " + parts[1]));
            } else if (action.equals("tree")) {
                Http.json(exchange, 200, JSONObject.of("data", tree(skill)));
            } else if (action.equals("file")) {
                byte[] file = skill.files.get(query.get("path"));
                if (file == null) {
                    Http.json(exchange, 404, JSONObject.of("detail", "file not found: " + query.get("path")));
                } else {
                    bytes(exchange, file);
                }
            } else if (action.equals("download")) {
                bytes(exchange, zip(skill));
            } else if (action.equals("enabled") && !staging) {
                skill.enabled = Boolean.TRUE.equals(JSON.parseObject(Http.body(exchange)).getBoolean("enabled"));
                skill.updatedAt = System.currentTimeMillis();
                Http.json(exchange, 200, JSONObject.of("data", skill.meta()));
            } else if (action.equals("save") && staging) {
                Skill saved = new Skill();
                saved.files = new TreeMap<>(skill.files);
                install(exchange, saved, JSON.parseObject(Http.body(exchange)));
            } else if (method.equals("DELETE")) {
                if (staging) {
                    Map<String, String> artifacts = threadArtifacts.apply(parts[1].split("\\|", 2)[0]);
                    String folder = new String(Base64.getUrlDecoder().decode(parts[1].split("\\|", 2)[1]), StandardCharsets.UTF_8) + "/";
                    synchronized (artifacts) {
                        artifacts.keySet().removeIf(path -> path.startsWith(folder));
                    }
                } else {
                    skills.remove(skill.id);
                }
                Http.json(exchange, 200, JSONObject.of("data", true));
            } else {
                Http.json(exchange, 200, JSONObject.of("data", skill.meta()));
            }
        }
    }

    /** Installs a skill archive (a zip of the skill's folder) as an upload of it is. */
    void install(HttpExchange exchange, byte[] zip, JSONObject body) throws IOException {
        Skill skill = new Skill();
        skill.files = unzip(zip);
        install(exchange, skill, body);
    }

    /**
     * Reads name and description from SKILL.md and adds the skill under body.creatorId; a skill of
     * that name and creator is replaced only with body.overwrite.
     */
    private void install(HttpExchange exchange, Skill skill, JSONObject body) throws IOException {
        byte[] skillMd = skill.files.get("SKILL.md");
        if (skillMd == null) {
            Http.json(exchange, 400, JSONObject.of("errorCode", "SKILL_MD_MISSING", "errorMsg", "The skill has no SKILL.md"));
            return;
        }
        String text = new String(skillMd, StandardCharsets.UTF_8);
        skill.name = frontMatter(text, "name");
        skill.description = frontMatter(text, "description");
        skill.creatorId = body.getString("creatorId");
        if (body.getString("name") != null) {
            skill.name = body.getString("name");
        }
        if (skill.name == null || skill.name.isEmpty()) {
            Http.json(exchange, 400, JSONObject.of("errorCode", "SKILL_NAME_MISSING", "errorMsg", "SKILL.md names no skill"));
            return;
        }
        Skill existing = skills.values().stream()
                .filter(each -> each.name.equals(skill.name) && String.valueOf(each.creatorId).equals(String.valueOf(skill.creatorId)))
                .findFirst().orElse(null);
        if (existing != null && !Boolean.TRUE.equals(body.getBoolean("overwrite"))) {
            Http.json(exchange, 409, JSONObject.of("errorCode", "SKILL_EXISTS", "errorMsg", "A skill named " + skill.name + " exists"));
            return;
        }
        if (existing != null) {
            skills.remove(existing.id);
        }
        skills.put(skill.id, skill);
        Http.json(exchange, 200, JSONObject.of("data", skill.meta()));
    }

    /**
     * The thread's staged skills by staging id (thread id, "|", folder in URL-safe Base64): each folder of its
     * artifacts that holds a SKILL.md, with the files below it.
     */
    private Map<String, Skill> stagedSkills(String threadId) {
        Map<String, Skill> staged = new LinkedHashMap<>();
        Map<String, String> artifacts = threadId == null ? null : threadArtifacts.apply(threadId);
        if (artifacts == null) {
            return staged;
        }
        synchronized (artifacts) {
            for (String path : artifacts.keySet()) {
                if (!path.endsWith("/SKILL.md")) {
                    continue;
                }
                String folder = path.substring(0, path.length() - "/SKILL.md".length());
                Skill skill = new Skill();
                artifacts.forEach((file, content) -> {
                    if (file.startsWith(folder + "/")) {
                        skill.files.put(file.substring(folder.length() + 1), content.getBytes(StandardCharsets.UTF_8));
                    }
                });
                String text = artifacts.get(path);
                skill.name = frontMatter(text, "name") != null ? frontMatter(text, "name") : folder.substring(folder.lastIndexOf('/') + 1);
                skill.description = frontMatter(text, "description");
                // The folder is in URL-safe Base64, so the staging id fits in one path segment.
                staged.put(threadId + "|" + Base64.getUrlEncoder().withoutPadding().encodeToString(folder.getBytes(StandardCharsets.UTF_8)), skill);
            }
        }
        return staged;
    }

    private static String frontMatter(String text, String key) {
        if (!text.startsWith("---")) {
            return null;
        }
        int end = text.indexOf("\n---", 3);
        for (String line : text.substring(3, end < 0 ? text.length() : end).split("\n")) {
            if (line.startsWith(key + ":")) {
                return line.substring(key.length() + 1).trim();
            }
        }
        return null;
    }

    /**
     * The zip's files by path; a single top folder that holds everything is taken off.
     */
    private static Map<String, byte[]> unzip(byte[] zip) throws IOException {
        Map<String, byte[]> files = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                if (!entry.isDirectory()) {
                    files.put(entry.getName().replace('\\', '/'), in.readAllBytes());
                }
            }
        }
        String first = files.isEmpty() ? "" : files.keySet().iterator().next();
        String top = first.contains("/") ? first.substring(0, first.indexOf('/') + 1) : "";
        if (!top.isEmpty() && files.keySet().stream().allMatch(path -> path.startsWith(top))) {
            Map<String, byte[]> inner = new TreeMap<>();
            files.forEach((path, bytes) -> inner.put(path.substring(top.length()), bytes));
            return inner;
        }
        return files;
    }

    private static byte[] zip(Skill skill) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> file : skill.files.entrySet()) {
                zip.putNextEntry(new ZipEntry(skill.name + "/" + file.getKey()));
                zip.write(file.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private static JSONObject tree(Skill skill) {
        JSONObject root = JSONObject.of("name", skill.name, "path", "", "type", "directory", "children", new JSONArray());
        for (String path : skill.files.keySet()) {
            JSONObject folder = root;
            String[] names = path.split("/");
            for (int i = 0; i < names.length; i++) {
                JSONArray children = folder.getJSONArray("children");
                String childPath = String.join("/", java.util.Arrays.copyOfRange(names, 0, i + 1));
                JSONObject child = null;
                for (int j = 0; j < children.size(); j++) {
                    if (children.getJSONObject(j).getString("path").equals(childPath)) {
                        child = children.getJSONObject(j);
                    }
                }
                if (child == null) {
                    boolean file = i == names.length - 1;
                    child = JSONObject.of("name", names[i], "path", childPath, "type", file ? "file" : "directory");
                    if (!file) {
                        child.put("children", new JSONArray());
                    }
                    children.add(child);
                }
                folder = child;
            }
        }
        return root;
    }

    private static byte[] fetch(String url) throws IOException {
        try {
            HttpResponse<byte[]> response = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
                    .send(HttpRequest.newBuilder(URI.create(url)).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
            if (response.statusCode() != 200) {
                throw new IOException("fetch " + url + " answered " + response.statusCode());
            }
            return response.body();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    private static void bytes(HttpExchange exchange, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }
}
