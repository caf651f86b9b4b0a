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
     * sessionId may be null. The export is written through the servlet response, which can throw
     * IOException.
     */
    void export(String vizEntryId, String designId, @Nullable String sessionId, String displayData, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws IOException;

    /**
     * Fetches a finished export by name. Callers must handle a general Exception.
     */
    void downloadExport(HttpServletResponse httpServletResponse, String name) throws Exception;

}
