/*
 * Renews the word-index cache entries of subjects that still have open sessions, and leaves
 * subjects with a zero reference count to expire on their own.
 */
package com.solberix.plugin.conversation.session.cache;

import com.fr.log.FineLoggerFactory;

/**
 * A job class responsible for renewing session index caches based on active sessions.
 *
 */
public class SessionIndexCacheScheduleJob implements Runnable {

    @Override
    public void run() {
        for (String subjectId : ConversationSessionCacheManager.INDEX.getCache().getCacheKeySet()) {
            if (SessionCacheStatisticianManager.INDEX.getStatistician().getReferenceCount(subjectId).get() > 0) {
                // Reading the entry counts as access under the cache's expire-after-access policy,
                // restarting its 30-minute timer.
                ConversationSessionCacheManager.INDEX.getCache().getSessionCache(subjectId);
                FineLoggerFactory.getLogger().info("[Conversation Scheduler] Update session index cache expire time : " + subjectId);
            }
        }
    }

}
