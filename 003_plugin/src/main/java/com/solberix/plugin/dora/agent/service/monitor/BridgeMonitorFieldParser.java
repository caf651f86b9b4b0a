/*
 * Static helpers that turn a MonitorLogEntity's JSON columns of detected tool names and SQL
 * statements back into collections through HistoryObjectMapper. A null entity, null or empty JSON,
 * and a null parse result all become empty collections.
 */
package com.solberix.plugin.dora.agent.service.monitor;

import com.solberix.plugin.conversation.entity.monitor.MonitorLogEntity;
import com.solberix.plugin.conversation.util.HistoryObjectMapper;
import com.fr.third.fasterxml.jackson.core.type.TypeReference;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class BridgeMonitorFieldParser {

    private BridgeMonitorFieldParser() {
    }

    public static Set<String> parseDetectedTools(MonitorLogEntity entity) {
        if (entity == null || entity.getDetectedToolsJson() == null || entity.getDetectedToolsJson().isEmpty()) {
            return Collections.emptySet();
        }
        List<String> tools = HistoryObjectMapper.readList(entity.getDetectedToolsJson(), new TypeReference<List<String>>() {
        });
        // LinkedHashSet drops repeated tool names and keeps first-seen order, so ["a","b","a"]
        // becomes {a, b}.
        return new LinkedHashSet<>(tools == null ? Collections.emptyList() : tools);
    }

    public static List<String> parseDetectedSqlList(MonitorLogEntity entity) {
        if (entity == null || entity.getDetectedSqlJson() == null || entity.getDetectedSqlJson().isEmpty()) {
            return Collections.emptyList();
        }
        List<String> sqlList = HistoryObjectMapper.readList(entity.getDetectedSqlJson(), new TypeReference<List<String>>() {
        });
        // SQL stays a list, so duplicates and stored order are kept, and the parsed list is
        // returned as is.
        return sqlList == null ? Collections.emptyList() : sqlList;
    }
}
