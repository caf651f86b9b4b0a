package com.solberix.common.api.cell.user.session;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Host stand-in: the BI platform's UserAuthorityCacheVersionFactory, with only the members the plug-in calls.
 */
public class UserAuthorityCacheVersionFactory {

    private static final Version VERSION = new Version();

    public static Version get() {
        return VERSION;
    }

    /**
     * The version of the users' authority data; cached authority made under an older version is
     * stale.
     */
    public static final class Version {
        private final AtomicLong current = new AtomicLong();

        public long getCurrentVersion() {
            return current.get();
        }

        public boolean isVersionValid(long version) {
            return version == current.get();
        }
    }
}
