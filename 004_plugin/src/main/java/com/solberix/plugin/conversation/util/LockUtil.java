package com.solberix.plugin.conversation.util;

import com.fr.collections.FineCollections;

import java.util.concurrent.TimeUnit;

/**
 * Thin wrappers that fetch a named lock in the conversation_lock group from the FineCollections
 * client on each call and forward to it. A caller must unlock with the same name it locked with.
 */
public class LockUtil {
    public static final String LOCK_GROUP = "conversation_lock";
    public static void lock(String lockName) {
        FineCollections.getInstance().getClient().getLock(LOCK_GROUP, lockName).lock();
    }

    public static void unlock(String lockName) {
        FineCollections.getInstance().getClient().getLock(LOCK_GROUP, lockName).unlock();
    }

    public static boolean isLocked(String lockName) {
        return FineCollections.getInstance().getClient().getLock(LOCK_GROUP, lockName).isLocked();
    }

    public static boolean tryLock(String lockName) {
        return FineCollections.getInstance().getClient().getLock(LOCK_GROUP, lockName).tryLock();
    }

    /**
     * Waits up to the given time and returns false if the lock was not acquired.
     */
    public static boolean tryLock(String lockName, long time, TimeUnit unit) throws InterruptedException {
        return FineCollections.getInstance().getClient().getLock(LOCK_GROUP, lockName).tryLock(time, unit);
    }
}
