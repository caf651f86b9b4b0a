/*
 * Every public operation builds a path under the custom-skill prefix and hands it to call, which
 * opens one HttpURLConnection to the configured AI base URL, sends an optional JSON body and
 * returns the raw bytes of a 2xx answer. Operations that expect JSON go through callJson, which
 * unwraps a "data" envelope, while file reads and downloads return the bytes untouched. Creator
 * ids pass through CustomSkillCreatorIdUtil.normalizeForAi before they are sent, and skill ids are
 * checked, trimmed and URL-encoded in skillPath. call, callJson and encode are package-private
 * statics, so the staging client in this package shares the same transport and error mapping.
 */
package com.solberix.plugin.dora.agent.service.skill.custom;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.copilot.config.FineAIConfigImpl;
import com.solberix.plugin.dora.agent.bean.enums.SkillType;
import com.solberix.plugin.dora.agent.service.dto.AvailableSkillDTO;
import com.solberix.plugin.dora.agent.service.skill.custom.exception.CustomSkillAiException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * 自定义技能库在 FineAI 服务上（按创建者分目录，见 CustomSkillCreatorIdUtil）；本服务是它的客户端：
 * /api/skills/custom 列出、上传（zip，Base64）、从 URL 导入、文件树、读文件、启停、下载和删除。
 * The AI server scans an uploaded skill with the given LLM config; a refusal comes back as
 * errorCode and errorMsg and is thrown as CustomSkillAiException.
 */
@AutoBind
public class FineSkillCustomService implements SkillCustomService {

    private static final String CUSTOM_PATH = "/api/skills/custom";

    @Override
    public List<AvailableSkillDTO> list(String creatorId) {
        // The answer is read through call rather than callJson, so no "data" envelope is removed
        // and the skills array is looked up at the top level; the creator id is normalized and
        // then URL-encoded into the query string.
        JSONObject data = JSON.parseObject(new String(call("GET", CUSTOM_PATH + "?creatorId="
                + encode(CustomSkillCreatorIdUtil.normalizeForAi(creatorId)), null), StandardCharsets.UTF_8));
        JSONArray skills = data.getJSONArray("skills");
        List<AvailableSkillDTO> result = new ArrayList<>();
        // A missing skills array yields an empty list instead of failing.
        for (int i = 0; skills != null && i < skills.size(); i++) {
            JSONObject skill = skills.getJSONObject(i);
            AvailableSkillDTO dto = new AvailableSkillDTO();
            dto.setId(skill.getString("id"));
            dto.setName(skill.getString("name"));
            dto.setDescription(skill.getString("description"));
            // Every entry is typed CUSTOM and marked editable and deletable here, whatever the AI
            // server sends.
            dto.setSkillType(SkillType.CUSTOM);
            dto.setCreatedBy(skill.getString("creatorId"));
            dto.setCreatedAt(skill.getLong("createdAt"));
            dto.setUpdatedAt(skill.getLong("updatedAt"));
            dto.setEditable(true);
            dto.setDeletable(true);
            result.add(dto);
        }
        return result;
    }

    @Override
    public JSONObject upload(String creatorId, boolean isCommon, byte[] zipBytes, String zipFilename, JSONObject options) {
        // The boolean second argument lands in the body's overwrite field, and options travel as
        // llmConfig.
        JSONObject body = request(creatorId, isCommon, options);
        body.put("filename", zipFilename);
        // The whole archive is Base64-encoded in memory, which grows it by a third: a 3 MB zip
        // becomes a 4 MB string inside the JSON body.
        body.put("content", Base64.getEncoder().encodeToString(zipBytes));
        return callJson("POST", CUSTOM_PATH + "/upload", body);
    }

    @Override
    public JSONObject importFromUrl(String creatorId, boolean isCommon, String url, JSONObject options) {
        JSONObject body = request(creatorId, isCommon, options);
        body.put("url", url);
        return callJson("POST", CUSTOM_PATH + "/import", body);
    }

    @Override
    public JSONObject getFileTree(String skillId) {
        // skillPath rejects a blank id with IllegalArgumentException before any request is made.
        return callJson("GET", skillPath(skillId) + "/tree", null);
    }

    @Override
    public byte[] readFile(String skillId, String filePath) {
        // The file path goes in the query string fully encoded, so "docs/a b.md" is sent as
        // "docs%2Fa%20b.md".
        return call("GET", skillPath(skillId) + "/file?path=" + encode(filePath), null);
    }

    @Override
    public JSONObject setEnabled(String skillId, boolean enabled) {
        // The body is a one-field object such as {"enabled":false}.
        return callJson("PUT", skillPath(skillId) + "/enabled", JSONObject.of("enabled", enabled));
    }

    @Override
    public byte[] download(String skillId) {
        return call("GET", skillPath(skillId) + "/download", null);
    }

    @Override
    public void delete(String skillId) {
        // The answer body is discarded; a non-2xx status still throws from call.
        call("DELETE", skillPath(skillId), null);
    }

    @Override
    public String resolveDownloadFilename(String skillId) {
        // Costs a separate metadata GET; a skill named "report" yields "report.zip".
        return callJson("GET", skillPath(skillId), null).getString("name") + ".zip";
    }

    /**
     * The overwrite flag that the controllers pass is sent as such; the moderation LLM config
     * goes along as llmConfig.
     */
    private static JSONObject request(String creatorId, boolean overwrite, JSONObject options) {
        // Builds the fields shared by upload and import; each caller then adds either filename and
        // content or url.
        JSONObject body = new JSONObject();
        body.put("creatorId", CustomSkillCreatorIdUtil.normalizeForAi(creatorId));
        body.put("overwrite", overwrite);
        body.put("llmConfig", options);
        return body;
    }

    private static String skillPath(String skillId) {
        // A blank or whitespace-only id fails here, so no request ever targets the bare collection
        // path.
        if (skillId == null || skillId.trim().isEmpty()) {
            throw new IllegalArgumentException("skill id cannot be empty");
        }
        // Encoding keeps the id inside one path segment: "a/b" becomes "a%2Fb".
        return CUSTOM_PATH + "/" + encode(skillId.trim());
    }

    static String encode(String value) {
        try {
            // URLEncoder uses form encoding and turns spaces into "+"; a literal plus is already
            // escaped as %2B, so the replace only touches spaces and "my skill+v2" becomes
            // "my%20skill%2Bv2". Null is encoded as the empty string.
            return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8.name()).replace("+", "%20");
        } catch (IOException e) {
            // Every Java platform must support UTF-8, so this branch only rewraps the checked
            // exception as unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The "data" of the JSON answer, or the whole answer when it has none.
     */
    static JSONObject callJson(String method, String path, JSONObject body) {
        // For {"data":{"id":"s1"}} the result is {"id":"s1"}; for {"id":"s1"} it is the whole
        // object.
        JSONObject response = JSON.parseObject(new String(call(method, path, body), StandardCharsets.UTF_8));
        JSONObject data = response == null ? null : response.getJSONObject("data");
        return data != null ? data : response;
    }

    /**
     * One request to the FineAI service; an answer carrying errorCode is thrown as
     * CustomSkillAiException, any other failure status as IllegalStateException.
     */
    static byte[] call(String method, String path, JSONObject body) {
        HttpURLConnection connection = null;
        try {
            String baseUrl = FineAIConfigImpl.getInstance().getLanguageNeutralFineAIUrl().replaceAll("/+$", "");
            connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            connection.setRequestMethod(method);
            // Only upload, import, setEnabled and the staging save send a body; GET and DELETE
            // calls pass null and write nothing.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8));
                }
            }
            // Asking for the status code is what sends the request and reads the response headers.
            int status = connection.getResponseCode();
            // For 4xx and 5xx the body comes from the error stream, which can be null; readAll
            // turns that into an empty array.
            byte[] response = readAll(status < 400 ? connection.getInputStream() : connection.getErrorStream());
            // Only 2xx counts as success; a 3xx answer falls through to the error handling below.
            if (status >= 200 && status < 300) {
                return response;
            }
            String text = new String(response, StandardCharsets.UTF_8);
            // Only a body whose very first character is "{" is parsed, so leading whitespace or an
            // HTML error page goes to the generic exception.
            JSONObject error = text.startsWith("{") ? JSON.parseObject(text) : null;
            // A JSON error body without errorCode is also reported generically, with the raw text
            // in the message.
            if (error != null && error.getString("errorCode") != null) {
                throw new CustomSkillAiException(error.getString("errorCode"), error.getString("errorMsg"));
            }
            throw new IllegalStateException("FineAI skill request failed, status=" + status + ", body=" + text);
        } catch (IOException e) {
            // Connection and stream failures are reported with the path only, not the base URL.
            throw new IllegalStateException("FineAI skill request failed: " + path, e);
        } finally {
            if (connection != null) {
                // Runs on every exit, including the thrown business and status exceptions.
                connection.disconnect();
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // A missing stream becomes an empty array, so callers get an empty body string instead of
        // a NullPointerException.
        if (in == null) {
            return new byte[0];
        }
        // try-with-resources closes the stream whether reading finishes or fails.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
