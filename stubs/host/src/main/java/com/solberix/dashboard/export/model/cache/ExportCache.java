package com.solberix.dashboard.export.model.cache;

import com.solberix.dashboard.export.model.api.CachedExportHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Host stand-in: the BI platform's ExportCache, with only the members the plug-in calls.
 * Cached exports by operation id.
 */
public class ExportCache {
    private static final Map<String, CachedExportHandler> CACHE = new ConcurrentHashMap<>();

    public static CachedExportHandler getExportCache(String operationId) {
        return operationId == null ? null : CACHE.get(operationId);
    }

    public static void putExportCache(String operationId, CachedExportHandler handler) {
        CACHE.put(operationId, handler);
    }

    public static void invalidExportCache(String operationId) {
        if (operationId != null) {
            CACHE.remove(operationId);
        }
    }
}
