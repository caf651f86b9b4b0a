/*
 * Maps each SessionBuildType to one strategy instance created in the constructor. The same
 * instances are returned on every call, so all requests share them. All five current build types
 * are registered. A type without an entry, or a null argument, yields null from the HashMap
 * lookup.
 */
package com.solberix.plugin.conversation.session.builder.strategy;

import com.solberix.plugin.conversation.context.AutoBind;

import java.util.HashMap;
import java.util.Map;

@AutoBind
public class FineSessionBuildStrategyManager implements SessionBuildStrategyManager {
    private final Map<SessionBuildType, SessionBuildStrategy> BUILD_STRATEGY_MAPPER = new HashMap<>();

    public FineSessionBuildStrategyManager() {
        BUILD_STRATEGY_MAPPER.put(SessionBuildType.QUERY, new SessionBuildByQueryStrategy());
        BUILD_STRATEGY_MAPPER.put(SessionBuildType.SUBJECT_ID, new SessionBuildBySubjectIdStrategy());
        BUILD_STRATEGY_MAPPER.put(SessionBuildType.SUBJECT_ID_API, new APISessionBuildBySubjectIdStrategy());
        BUILD_STRATEGY_MAPPER.put(SessionBuildType.TAG_ID, new SessionBuildByTagIdStrategy());
        BUILD_STRATEGY_MAPPER.put(SessionBuildType.DC, new SessionBuildByDCStrategy());
    }

    @Override
    public SessionBuildStrategy getSessionBuildStrategy(SessionBuildType sessionBuildType) {
        return BUILD_STRATEGY_MAPPER.get(sessionBuildType);
    }
}
