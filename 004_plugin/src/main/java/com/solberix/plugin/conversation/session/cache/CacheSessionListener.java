/*
 * Keeps the per-subject reference counts for the shared schema and index session caches in step
 * with session open and close, counting only the caches a session actually used.
 */
package com.solberix.plugin.conversation.session.cache;

import com.solberix.plugin.conversation.session.ConversationSubjectSession;

/**
 * 会话监听器，用于维护缓存会话的引用计数
 *
 */
public class CacheSessionListener implements ConversationSubjectSession.SessionListener {


    /**
     * Both statisticians are the shared enum instances, so the scheduled renewal jobs read the
     * counts changed here.
     */
    private final SessionCacheStatistician sessionCacheSchemaStatistician = SessionCacheStatisticianManager.SCHEMA.getStatistician();

    private final SessionCacheStatistician sessionCacheIndexStatistician = SessionCacheStatisticianManager.INDEX.getStatistician();

    @Override
    public void onOpened(ConversationSubjectSession session) {
        if (session.isSchemaSessionCacheUsed()) {
            sessionCacheSchemaStatistician.incrementReferenceCount(session.getSubjectId());
        }
        if (session.isIndexSessionCacheUsed()){
            sessionCacheIndexStatistician.incrementReferenceCount(session.getSubjectId());
        }
    }

    @Override
    public void onClose(ConversationSubjectSession session) {
        // The same flags are checked as in onOpened, so counts balance only if a session's flags
        // do not change between open and close.
        if (session.isSchemaSessionCacheUsed()) {
            sessionCacheSchemaStatistician.decrementReferenceCount(session.getSubjectId());
        }
        if (session.isIndexSessionCacheUsed()){
            sessionCacheIndexStatistician.decrementReferenceCount(session.getSubjectId());
        }
    }


}
