package com.solberix.common.impl.cell.user.session;

import com.solberix.common.api.cell.user.authority.UserAuthorityHelper;
import com.solberix.foundation.session.api.SessionProperties;
import com.solberix.foundation.session.api.cache.CacheItem;

/**
 * Host stand-in: the BI platform's AbstractUserAuthorityHelperSupplier, with only the members the plug-in calls.
 */
public abstract class AbstractUserAuthorityHelperSupplier {

    /**
     * The helper of a session, held in a cache item.
     */
    public abstract CacheItem<UserAuthorityHelper> get(SessionProperties sessionProperties);

    /**
     * A new helper, built without the cache.
     */
    public abstract UserAuthorityHelper getNoCacheValue(SessionProperties sessionProperties);
}
