package com.solberix.plugin.conversation.service;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.Nullable;

/**
 * 图表导出服务
 */
public interface WidgetExportService {

    /**
     * base64 may be null. The export is written through the servlet response, which can throw
     * IOException.
     */
    void export(String chatSessionId, String queryId, @Nullable String base64, String operationId, HttpServletRequest request, HttpServletResponse response) throws IOException;

    /**
     * Fetches a finished export by operation id. Callers must handle a general Exception.
     */
    void downloadExport(HttpServletResponse response, String operationId) throws Exception;

}
