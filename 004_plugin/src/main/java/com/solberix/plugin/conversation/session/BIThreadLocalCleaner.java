/*
 * Clears per-thread state on the calling thread: the current session, the cached user authority
 * and every context held on ThreadLocalContextShelf. It logs the thread name before clearing.
 */
package com.solberix.plugin.conversation.session;

import com.solberix.common.impl.cell.user.cache.UserAuthorityThreadLocalCache;
import com.solberix.event.trace.utils.ThreadLocalContextShelf;
import com.solberix.foundation.session.api.SessionManager;
import com.fr.log.FineLoggerFactory;

public class BIThreadLocalCleaner {
    public static void clean() {

        FineLoggerFactory.getLogger().info("[AIConversation]BIThreadLocalCleaner clean " + Thread.currentThread().getName());
        // 清理sessionId
        SessionManager.removeCurrentThreadSession();

        UserAuthorityThreadLocalCache.INSTANCE.clear();

        ThreadLocalContextShelf.SHELF.releaseAll();
    }
}
