/*
 * Supplies ConversationUserAuthorityHelper instances for session use, so that authorities built
 * from the helper come out wrapped in ConversationUserAuthority.
 */
package com.solberix.plugin.conversation.auth.delegate;

import com.solberix.common.api.cell.user.authority.UserAuthorityHelper;
import com.solberix.common.impl.cell.user.session.AbstractUserAuthorityHelperSupplier;
import com.solberix.foundation.session.api.SessionProperties;
import com.solberix.foundation.session.api.cache.CacheItem;

public class ConversationUserAuthorityCacheItemSupplier extends AbstractUserAuthorityHelperSupplier {

    public CacheItem<UserAuthorityHelper> get(SessionProperties sessionProperties) {
        // The item also goes idle when the authority cache version changes; the -1 timeout is
        // passed through to DefaultReadableCacheItem as it stands.
        CacheItem cacheItem = new ConversationUserAuthorityHelperCacheItem(new ConversationUserAuthorityHelper(), -1);
        return cacheItem;
    }

    @Override
    public ConversationUserAuthorityHelper getNoCacheValue(SessionProperties sessionProperties) {
        // Returns a fresh helper on each call, with no cache item around it.
        return new ConversationUserAuthorityHelper();
    }
}
