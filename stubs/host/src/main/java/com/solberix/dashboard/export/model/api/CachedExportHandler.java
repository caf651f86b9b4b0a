package com.solberix.dashboard.export.model.api;

import javax.servlet.http.HttpServletResponse;

/**
 * Host stand-in: the BI platform's CachedExportHandler, with only the members the plug-in calls.
 */
public interface CachedExportHandler {
    void export(HttpServletResponse response) throws Exception;
}
