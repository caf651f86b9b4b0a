/*
 * A cache item holding a ConversationUserAuthorityHelper. It goes idle under the superclass's
 * rule, or once the authority cache version it was created with is no longer valid.
 */
package com.solberix.plugin.conversation.auth.delegate;

import com.solberix.common.api.cell.user.session.UserAuthorityCacheVersionFactory;
import com.solberix.foundation.session.impl.cache.DefaultReadableCacheItem;

public class ConversationUserAuthorityHelperCacheItem extends DefaultReadableCacheItem<ConversationUserAuthorityHelper>  {

    /**
     * Captured at construction, so any later change that makes this version invalid makes isIdle
     * return true.
     */
    private final long currentVersion = UserAuthorityCacheVersionFactory.get().getCurrentVersion();

    public ConversationUserAuthorityHelperCacheItem(ConversationUserAuthorityHelper value, long timeout) {
        super(value, timeout);
    }

    @Override
    public boolean isIdle() {
        return super.isIdle() || !UserAuthorityCacheVersionFactory.get().isVersionValid(currentVersion);
    }
}
