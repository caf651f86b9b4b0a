/*
 * Thin wrappers over named locks from the FineCollections client, all in the group
 * conversation_lock, so a lock name needs to be unique only within this group. Every call fetches
 * the lock again by group and name.
 */
package com.solberix.plugin.conversation.util;

import com.fr.collections.FineCollections;

import java.util.concurrent.TimeUnit;

/**
 * 锁工具类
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
     * Passes the wait limit through and propagates InterruptedException from the underlying timed
     * tryLock.
     */
    public static boolean tryLock(String lockName, long time, TimeUnit unit) throws InterruptedException {
        return FineCollections.getInstance().getClient().getLock(LOCK_GROUP, lockName).tryLock(time, unit);
    }

}
