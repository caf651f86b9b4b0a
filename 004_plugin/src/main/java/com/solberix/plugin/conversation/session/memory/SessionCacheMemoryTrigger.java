/*
 * Listens for load-level events and clears the session manager cache, the word index cache and the
 * schema cache when the reported level is higher than HIGH. All three targets are looked up once,
 * when the listener is constructed.
 */
package com.solberix.plugin.conversation.session.memory;

import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionManager;
import com.solberix.plugin.conversation.session.cache.ConversationSessionCacheManager;
import com.solberix.plugin.conversation.session.cache.SessionSubjectSchemaCache;
import com.solberix.plugin.conversation.session.cache.SessionWordIndexCache;
import com.fr.decision.system.monitor.gc.load.LoadLevel;
import com.fr.decision.system.monitor.gc.load.LoadLevelWrapper;
import com.fr.event.Event;
import com.fr.event.Listener;
import com.fr.log.FineLoggerFactory;

public class SessionCacheMemoryTrigger extends Listener<LoadLevelWrapper> {

    private final ConversationSubjectSessionManager subjectSessionManager = ConversationContext.getBean(ConversationSubjectSessionManager.class);

    /**
     * The casts assume these cache entries hold exactly these types, and a ClassCastException at
     * construction results otherwise.
     */
    private final SessionWordIndexCache sessionWordIndexCache = (SessionWordIndexCache) ConversationSessionCacheManager.INDEX.getCache();

    private final SessionSubjectSchemaCache sessionSubjectSchemaCache = (SessionSubjectSchemaCache) ConversationSessionCacheManager.SCHEMA.getCache();

    public SessionCacheMemoryTrigger() {
        super(Integer.MAX_VALUE);
    }

    @Override
    public void on(Event event, LoadLevelWrapper loadLevelWrapper) {
        LoadLevel loadLevel = loadLevelWrapper.getLoadLevel();
        // Every event is logged, including those that trigger no clearing.
        FineLoggerFactory.getLogger().info("Query Kill Level {}", new Object[]{loadLevel});
        // A level of exactly HIGH only logs, and clearing starts above it.
        if (loadLevel.isHigherThan(LoadLevel.HIGH)) {
            FineLoggerFactory.getLogger().info("Remove all session cache");
            // Clears the session manager cache first, then the index cache, then the schema cache.
            subjectSessionManager.clearSessionCache();
            sessionWordIndexCache.clearSessionCache();
            sessionSubjectSchemaCache.clearSessionCache();
        }
    }
}
