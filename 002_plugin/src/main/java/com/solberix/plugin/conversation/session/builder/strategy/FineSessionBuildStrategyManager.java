/*
 * Maps each SessionBuildType to one session-building strategy instance, created once in the
 * constructor, and returns that instance on lookup, so every caller asking for the same type gets
 * the same shared strategy object.
 */
package com.solberix.plugin.conversation.session.builder.strategy;

import com.solberix.plugin.conversation.context.AutoBind;

import java.util.HashMap;
import java.util.Map;

@AutoBind
public class FineSessionBuildStrategyManager implements SessionBuildStrategyManager {
    private final Map<SessionBuildType, SessionBuildStrategy> BUILD_STRATEGY_MAPPER = new HashMap<>();
    public FineSessionBuildStrategyManager() {
        // 初始化注册构造会话的策略，相同SessionBuildType的只保存一个
        BUILD_STRATEGY_MAPPER.put(SessionBuildType.QUERY, new SessionBuildByQueryStrategy());
        BUILD_STRATEGY_MAPPER.put(SessionBuildType.SUBJECT_ID, new SessionBuildBySubjectIdStrategy());
        BUILD_STRATEGY_MAPPER.put(SessionBuildType.SUBJECT_ID_API, new APISessionBuildBySubjectIdStrategy());
        BUILD_STRATEGY_MAPPER.put(SessionBuildType.TAG_ID, new SessionBuildByTagIdStrategy());
    }

    @Override
    public SessionBuildStrategy getSessionBuildStrategy(SessionBuildType sessionBuildType) {
        // All four enum constants are registered in the constructor, so only a null argument makes
        // HashMap.get return null here.
        return BUILD_STRATEGY_MAPPER.get(sessionBuildType);
    }
}
