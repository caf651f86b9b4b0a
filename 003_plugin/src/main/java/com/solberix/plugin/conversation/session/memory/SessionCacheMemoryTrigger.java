/*
 * Reacts to system load-level events by logging each reported level and, when the level passes the
 * isHigherThan check against HIGH, dropping the cached session data held by the chat session
 * manager and by the subject schema cache so that memory can be reclaimed.
 */
package com.solberix.plugin.conversation.session.memory;

import com.solberix.plugin.conversation.session.cache.ConversationSessionCacheManager;
import com.solberix.plugin.conversation.session.cache.SessionSubjectSchemaCache;
import com.solberix.plugin.conversation.session.manager.ConversationChatSessionManager;
import com.solberix.plugin.conversation.session.manager.SessionManagerFactory;
import com.fr.decision.system.monitor.gc.load.LoadLevel;
import com.fr.decision.system.monitor.gc.load.LoadLevelWrapper;
import com.fr.event.Event;
import com.fr.event.Listener;
import com.fr.log.FineLoggerFactory;

public class SessionCacheMemoryTrigger extends Listener<LoadLevelWrapper> {

    /**
     * Both caches are looked up once when the listener is created, so every event clears the same
     * two instances.
     */
    private final ConversationChatSessionManager subjectSessionManager =
            SessionManagerFactory.getSessionManager(ConversationChatSessionManager.class);

    private final SessionSubjectSchemaCache sessionSubjectSchemaCache =
            (SessionSubjectSchemaCache) ConversationSessionCacheManager.SCHEMA.getCache();

    public SessionCacheMemoryTrigger() {
        super(Integer.MAX_VALUE);
    }

    @Override
    public void on(Event event, LoadLevelWrapper loadLevelWrapper) {
        final LoadLevel loadLevel = loadLevelWrapper.getLoadLevel();
        FineLoggerFactory.getLogger().info("Query Kill Level {}", loadLevel);
        // Any level that fails this check is only logged and leaves both caches untouched.
        if (loadLevel.isHigherThan(LoadLevel.HIGH)) {
            FineLoggerFactory.getLogger().info("Remove all session cache");
            subjectSessionManager.clearSessionCache();
            sessionSubjectSchemaCache.clearSessionCache();
        }
    }
}
