/*
 * Looks up the session build strategy registered for a build type.
 */
package com.solberix.plugin.conversation.session.builder.strategy;

public interface SessionBuildStrategyManager {
    SessionBuildStrategy getSessionBuildStrategy(SessionBuildType sessionBuildType);
}
