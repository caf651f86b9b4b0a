/*
 * Reacts to the platform's load-level events by logging each level and, once the level is above
 * HIGH, emptying the session manager's cache and the word index and subject schema session caches.
 */
package com.solberix.plugin.conversation.session.memory;

import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.session.ConversationSessionManager;
import com.solberix.plugin.conversation.session.cache.ConversationSessionCacheManager;
import com.solberix.plugin.conversation.session.cache.SessionSubjectSchemaCache;
import com.solberix.plugin.conversation.session.cache.SessionWordIndexCache;
import com.fr.decision.system.monitor.gc.load.LoadLevel;
import com.fr.decision.system.monitor.gc.load.LoadLevelWrapper;
import com.fr.event.Event;
import com.fr.event.Listener;
import com.fr.log.FineLoggerFactory;

public class SessionCacheMemoryTrigger extends Listener<LoadLevelWrapper> {

    private final ConversationSessionManager subjectSessionManager = ConversationContext.getBean(ConversationSessionManager.class);
    /**
     * The casts assume the INDEX and SCHEMA entries hold these concrete cache types; otherwise
     * construction fails with ClassCastException.
     */
    private final SessionWordIndexCache sessionWordIndexCache = (SessionWordIndexCache) ConversationSessionCacheManager.INDEX.getCache();
    private final SessionSubjectSchemaCache sessionSubjectSchemaCache = (SessionSubjectSchemaCache) ConversationSessionCacheManager.SCHEMA.getCache();


    public SessionCacheMemoryTrigger() {
        super(Integer.MAX_VALUE);
    }

    @Override
    public void on(Event event, LoadLevelWrapper loadLevelWrapper) {
        LoadLevel loadLevel = loadLevelWrapper.getLoadLevel();
        FineLoggerFactory.getLogger().info("Query Kill Level {}", loadLevel);
        // Strictly above HIGH: a level equal to HIGH is only logged and nothing is cleared.
        if (loadLevel.isHigherThan(LoadLevel.HIGH)){
            FineLoggerFactory.getLogger().info("Remove all session cache");
            // If one clear throws, the caches after it in this order are left as they are.
            subjectSessionManager.clearSessionCache();
            sessionWordIndexCache.clearSessionCache();
            sessionSubjectSchemaCache.clearSessionCache();
        }
    }
}
