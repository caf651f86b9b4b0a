/*
 * Static registry that returns the intention parser for an intention status. The two query
 * statuses each get their own query mapper instance, and attribution analysis gets the attribution
 * mapper.
 */
package com.solberix.plugin.conversation.mapper;

import com.solberix.plugin.conversation.bean.intention.IntentionStatus;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class IntentionMapperManager {
    private static final Map<IntentionStatus,IntentionParser> MAPPERS = new HashMap<>();

    static {
        MAPPERS.put(IntentionStatus.INTENT_PASS, new QueryIntentMapper());
        MAPPERS.put(IntentionStatus.INTENT_REWRITE, new QueryIntentMapper());
        MAPPERS.put(IntentionStatus.INTENTION_ATTRIBUTION_ANALYSIS, new AttributionIntentMapper());
    }

    @NotNull
    public static IntentionParser getMapper(IntentionStatus status){
        if(MAPPERS.containsKey(status)){
            return MAPPERS.get(status);
        }
        // Any status without an entry ends in a RuntimeException naming that status.
        throw new RuntimeException("Mapper not found, IntentionStatus :" + status.toString());
    }
}
