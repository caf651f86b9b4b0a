/*
 * Writes a preview failure to an HTTP response as a JSON object with code, fileName and detail,
 * using the HTTP status carried by the AgentArtifactPreviewException. The constants pair each
 * error code with a detail key, and AgentArtifactExcelPreviewService builds its exceptions from
 * these pairs.
 */
package com.solberix.plugin.dora.agent.service.artifact;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

/**
 * Writes Excel preview error payloads as JSON.
 */
public final class AgentArtifactExcelPreviewErrorHelper {

    /**
     * Also used by the preview service as the content type of successful previews, so success and
     * error bodies declare the same type.
     */
    public static final String JSON_CONTENT_TYPE = "application/json;charset=UTF-8";
    public static final String EXCEL_PREVIEW_UNSUPPORTED_CODE = "excel_preview_unsupported";
    public static final String EXCEL_PREVIEW_PARSE_FAILED_CODE = "excel_preview_parse_failed";
    public static final String EXCEL_PREVIEW_FILE_TOO_LARGE_CODE = "excel_preview_file_too_large";
    public static final String EXCEL_PREVIEW_UNSUPPORTED_DETAIL = "Fine-Plugin-Dora_Excel_Preview_Unsupported";
    public static final String EXCEL_PREVIEW_PARSE_FAILED_DETAIL = "Fine-Plugin-Dora_Excel_Preview_Parse_Failed";
    public static final String EXCEL_PREVIEW_FILE_TOO_LARGE_DETAIL = "Fine-Plugin-Dora_Excel_Preview_File_Too_Large";

    private AgentArtifactExcelPreviewErrorHelper() {
    }

    /**
     * Status and content type are set before the body is written, and the body is encoded as UTF-8
     * to match the declared charset. The output stream is flushed but not closed.
     */
    public static void writeErrorResponse(HttpServletResponse response,
                                          String fileName,
                                          AgentArtifactPreviewException exception) throws IOException {
        JSONObject payload = new JSONObject();
        payload.put("code", exception.getCode());
        payload.put("fileName", fileName);
        payload.put("detail", exception.getMessage());
        response.setStatus(exception.getStatus());
        response.setContentType(JSON_CONTENT_TYPE);
        response.getOutputStream().write(JSON.toJSONString(payload).getBytes(StandardCharsets.UTF_8));
        response.getOutputStream().flush();
    }
}
