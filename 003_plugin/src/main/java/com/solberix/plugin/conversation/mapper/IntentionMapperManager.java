/*
 * Static registry that picks the intention parser for an intention status. Six query-style
 * statuses share one QueryIntentMapper and the attribution status uses AttributionIntentMapper,
 * whose class scan therefore runs once when this class is initialized.
 */
package com.solberix.plugin.conversation.mapper;

import com.solberix.plugin.ai.base.mapper.IntentionParser;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class IntentionMapperManager {

    private static final Map<IntentionStatus, IntentionParser> MAPPERS = new HashMap<>();
    private static final QueryIntentMapper QUERY_INTENT_MAPPER = new QueryIntentMapper();
    private static final AttributionIntentMapper ATTRIBUTION_INTENT_MAPPER = new AttributionIntentMapper();

    static {
        MAPPERS.put(IntentionStatus.INTENT_PASS, QUERY_INTENT_MAPPER);
        MAPPERS.put(IntentionStatus.INTENT_REWRITE, QUERY_INTENT_MAPPER);
        MAPPERS.put(IntentionStatus.INTENT_ANALYSIS_BREAK, QUERY_INTENT_MAPPER);
        MAPPERS.put(IntentionStatus.INTENT_ANALYSIS_PLAN, QUERY_INTENT_MAPPER);
        MAPPERS.put(IntentionStatus.INTENT_SUB_QUERY, QUERY_INTENT_MAPPER);
        MAPPERS.put(IntentionStatus.DSL_TO_INTENT, QUERY_INTENT_MAPPER);
        MAPPERS.put(IntentionStatus.INTENTION_ATTRIBUTION_ANALYSIS, ATTRIBUTION_INTENT_MAPPER);
    }

    @NotNull
    public static IntentionParser getMapper(IntentionStatus status) {
        // Any status not registered above throws instead of returning null.
        if (MAPPERS.containsKey(status)) {
            return MAPPERS.get(status);
        } else {
            throw new RuntimeException("Mapper not found, IntentionStatus :" + status.toString());
        }
    }

}
