package com.solberix.common.impl.cell.user.cache;

/**
 * Host stand-in: the BI platform's UserAuthorityThreadLocalCache, with only the members the plug-in calls.
 */
public class UserAuthorityThreadLocalCache {
}
