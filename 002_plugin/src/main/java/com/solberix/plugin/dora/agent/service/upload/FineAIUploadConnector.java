/*
 * Sends plain HttpURLConnection requests for upload, listing and deletion. Each public method
 * first builds its base path from a required, trimmed, URL-encoded id, then calls upload, list or
 * delete. Those all end in send, which opens a new connection, writes an optional body, reads the
 * reply as UTF-8 and throws IllegalStateException on a non-2xx status or an I/O error. Nothing is
 * shared between calls; the base address is read from FineAIConfigImpl on every request.
 */
package com.solberix.plugin.dora.agent.service.upload;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONReader;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.copilot.config.FineAIConfigImpl;
import com.solberix.plugin.dora.agent.service.dto.UploadFileListDTO;
import com.solberix.plugin.dora.agent.service.dto.UploadResultDTO;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Uploads, lists and deletes the files of a chat session (a thread) or of an agent on the agent
 * core, under /api/threads/{id}/uploads and /api/agents/{id}/uploads of the configured AI
 * address. Replies are JSON with snake_case keys.
 */
@AutoBind
public class FineAIUploadConnector {

    /**
     * The connect timeout is 10 s. The read timeout is 5 * 60 * 1000 = 300000 ms, the longest wait
     * for reply data before the read fails.
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 5 * 60 * 1000;

    public UploadResultDTO uploadFileBytes(String sessionId, String fileName, byte[] fileBytes, Locale locale) {
        return upload(threadUploadsPath(sessionId), fileName, fileBytes, locale);
    }

    public UploadFileListDTO listFiles(String sessionId, Locale locale) {
        return list(threadUploadsPath(sessionId), locale);
    }

    public void deleteFile(String sessionId, String fileName, Locale locale) {
        delete(threadUploadsPath(sessionId), fileName, locale);
    }

    public UploadResultDTO uploadAgentFileBytes(String agentId, String fileName, byte[] fileBytes, Locale locale) {
        return upload(agentUploadsPath(agentId), fileName, fileBytes, locale);
    }

    public UploadFileListDTO listAgentFiles(String agentId, Locale locale) {
        return list(agentUploadsPath(agentId), locale);
    }

    public void deleteAgentFile(String agentId, String fileName, Locale locale) {
        delete(agentUploadsPath(agentId), fileName, locale);
    }

    private UploadResultDTO upload(String path, String fileName, byte[] fileBytes, Locale locale) {
        // An empty or null file is refused before any connection is opened.
        if (fileBytes == null || fileBytes.length == 0) {
            throw new IllegalArgumentException("fileBytes is required");
        }
        // The same boundary string must go both between the body parts and into the Content-Type
        // header, so it is built once and passed to both.
        String boundary = "----FineAIUpload" + System.currentTimeMillis();
        byte[] body = buildMultipartBody(boundary, fileName, fileBytes);
        String response = send("POST", path, "multipart/form-data; boundary=" + boundary, body, locale);
        // Gives null when the server answers with an empty body.
        return parse(response, UploadResultDTO.class);
    }

    private UploadFileListDTO list(String path, Locale locale) {
        // For example, session abc lists files at /api/threads/abc/uploads/list.
        return parse(send("GET", path + "/list", null, null, locale), UploadFileListDTO.class);
    }

    private void delete(String path, String fileName, Locale locale) {
        // A blank name is refused. A valid name is encoded but not trimmed, unlike the ids passed
        // through require.
        if (fileName == null || fileName.trim().isEmpty()) {
            throw new IllegalArgumentException("fileName is required");
        }
        // The file name becomes one encoded path segment, for example "my file.txt" becomes
        // /uploads/my%20file.txt.
        send("DELETE", path + "/" + encode(fileName), null, null, locale);
    }

    private String send(String method, String path, String contentType, byte[] body, Locale locale) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(getUrl(path)).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json");
            // The header is sent only when a locale is given; Locale.SIMPLIFIED_CHINESE becomes
            // zh-CN.
            if (locale != null) {
                connection.setRequestProperty("Accept-Language", locale.toLanguageTag());
            }
            connection.setDoInput(true);
            // GET and DELETE pass a null body, so output is enabled and Content-Type and
            // Content-Length are set only for the multipart POST.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                connection.setRequestProperty("Content-Length", String.valueOf(body.length));
                try (OutputStream outputStream = connection.getOutputStream()) {
                    outputStream.write(body);
                }
            }
            // getResponseCode sends the request and blocks until the status line arrives or the
            // read timeout expires.
            int status = connection.getResponseCode();
            // The body is read before the status is checked, so a failure message carries the
            // server's reply text.
            String response = readResponse(connection, status);
            if (status < 200 || status >= 300) {
                throw new IllegalStateException("fine-ai upload request failed, method=" + method
                        + ", path=" + path + ", status=" + status + ", body=" + response);
            }
            return response;
        } catch (IOException e) {
            throw new IllegalStateException("fine-ai upload request failed, method=" + method + ", path=" + path, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static <T> T parse(String response, Class<T> type) {
        if (response == null || response.trim().isEmpty()) {
            return null;
        }
        // SupportSmartMatch lets snake_case keys such as file_name fill camelCase fields of the
        // DTO.
        return JSON.parseObject(response, type, JSONReader.Feature.SupportSmartMatch);
    }

    private static byte[] buildMultipartBody(String boundary, String fileName, byte[] fileBytes) {
        // Quotes, CR and LF would break the Content-Disposition line, so each becomes an
        // underscore: a"b.txt becomes a_b.txt. A null name becomes "file".
        String safeName = fileName == null ? "file" : fileName.replace("\"", "_").replace("\r", "_").replace("\n", "_");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The server reads the single part from the form field named "files".
        byte[] head = ("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"files\"; filename=\"" + safeName + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        // The leading CRLF ends the file data, and the trailing "--" marks the last part.
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        out.write(head, 0, head.length);
        out.write(fileBytes, 0, fileBytes.length);
        out.write(tail, 0, tail.length);
        return out.toByteArray();
    }

    private static String readResponse(HttpURLConnection connection, int status) throws IOException {
        // Statuses of 400 and above are read from the error stream, and all others from the input
        // stream. getErrorStream may return null, which yields an empty string.
        InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (stream == null) {
            return "";
        }
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // The reply is always decoded as UTF-8, whatever charset the server declares.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static String threadUploadsPath(String sessionId) {
        return "/api/threads/" + encode(require(sessionId, "sessionId")) + "/uploads";
    }

    private static String agentUploadsPath(String agentId) {
        return "/api/agents/" + encode(require(agentId, "agentId")) + "/uploads";
    }

    private static String require(String value, String name) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(name + " is required");
        }
        // The trimmed value is returned, so " abc " builds /api/threads/abc/uploads.
        return value.trim();
    }

    private static String encode(String value) {
        try {
            // URLEncoder uses form encoding, where a space becomes "+", so "+" is turned into %20
            // for a path. A "/" is encoded as %2F, so an id or name cannot add path segments.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String getUrl(String path) {
        String base = FineAIConfigImpl.getInstance().getLanguageNeutralFineAIUrl();
        String normalized = base == null ? "" : base.trim();
        // Every trailing slash is removed so that joining with a path that starts with "/" gives
        // exactly one slash; a base ending in "ai//" yields "ai/api/...".
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized + path;
    }
}
