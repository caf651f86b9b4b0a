/*
 * Buffers per-key access counts and latest access times in memory and writes them to
 * OpenClawKeyRepo in batches. A single scheduled thread flushes every 30 seconds, and shutdown
 * flushes once more. recordAccess adds to buckets under a read lock; flush swaps in an empty map
 * under the write lock, so every recorder that touched the old map has finished before that map is
 * read. The constructor publishes the buffer in INSTANCE so that shutdownIfCreated can reach it
 * statically.
 */
package com.solberix.plugin.dora.agent.service.integration;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.bean.key.OpenClawKeyAccessStatRecord;
import com.solberix.plugin.dora.agent.bean.key.PendingAccessStat;
import com.solberix.plugin.dora.agent.repository.OpenClawKeyRepo;
import com.fr.concurrent.FineExecutors;
import com.fr.concurrent.NamedThreadFactory;
import com.fr.log.FineLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.LongAdder;
import java.util.concurrent.locks.ReentrantReadWriteLock;

@AutoBind
public class OpenClawAccessStatBuffer {

    private static final long FLUSH_INTERVAL_SECONDS = 30L;
    /**
     * Holds the most recently constructed buffer; shutdown clears it only if it still points to
     * the buffer being shut down.
     */
    private static final AtomicReference<OpenClawAccessStatBuffer> INSTANCE = new AtomicReference<>();

    private final OpenClawKeyRepo openClawKeyRepo;
    private final ScheduledExecutorService scheduledExecutorService;
    private final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Each flush replaces this map instead of clearing it, so the swapped-out map is read with no
     * writers competing.
     */
    private final AtomicReference<ConcurrentHashMap<String, AccessBucket>> buckets = new AtomicReference<>(new ConcurrentHashMap<>());
    private final ReentrantReadWriteLock swapLock = new ReentrantReadWriteLock();

    public OpenClawAccessStatBuffer() {
        this(ConversationContext.getBean(OpenClawKeyRepo.class));
    }

    public OpenClawAccessStatBuffer(OpenClawKeyRepo openClawKeyRepo) {
        this.openClawKeyRepo = openClawKeyRepo;
        this.scheduledExecutorService = FineExecutors.newSingleThreadScheduledExecutor(
                new NamedThreadFactory("openclaw-key-access-stat-flush"));
        // The first flush runs 30 seconds after construction.
        this.scheduledExecutorService.scheduleAtFixedRate(this::flush,
                FLUSH_INTERVAL_SECONDS,
                FLUSH_INTERVAL_SECONDS,
                TimeUnit.SECONDS);
        INSTANCE.set(this);
    }

    public static void shutdownIfCreated() {
        OpenClawAccessStatBuffer buffer = INSTANCE.get();
        if (buffer != null) {
            buffer.shutdown();
        }
    }

    private void shutdown() {
        // The compare-and-set lets only the first caller run the final flush and the executor
        // shutdown.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        flush();
        scheduledExecutorService.shutdown();
        try {
            // Waits up to 5 seconds for a scheduled flush already in progress, and restores the
            // interrupt flag if the wait is interrupted.
            scheduledExecutorService.awaitTermination(5L, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } finally {
            INSTANCE.compareAndSet(this, null);
        }
    }

    /**
     * Ignored after shutdown or for a null key. The read lock is held across computeIfAbsent and
     * both updates, so they all land in one map generation.
     */
    public void recordAccess(String keyId, long accessTime) {
        if (closed.get()) {
            return;
        }
        if (keyId == null) {
            return;
        }
        swapLock.readLock().lock();
        try {
            ConcurrentHashMap<String, AccessBucket> currentBuckets = buckets.get();
            AccessBucket bucket = currentBuckets.computeIfAbsent(keyId, ignored -> new AccessBucket());
            bucket.usageCount.increment();
            bucket.updateLatestAccessTime(accessTime);
        } finally {
            swapLock.readLock().unlock();
        }
    }

    /**
     * Reads the current map without the lock, so counts already swapped out by a flush in progress
     * are not included. A null or unknown key gives an empty stat.
     */
    public PendingAccessStat getPendingAccessStat(String keyId) {
        if (keyId == null) {
            return PendingAccessStat.empty();
        }
        AccessBucket bucket = buckets.get().get(keyId);
        if (bucket == null) {
            return PendingAccessStat.empty();
        }
        return new PendingAccessStat(bucket.usageCount.sum(), bucket.latestAccessTime);
    }

    public void flush() {
        ConcurrentHashMap<String, AccessBucket> flushingBuckets;
        swapLock.writeLock().lock();
        try {
            flushingBuckets = buckets.getAndSet(new ConcurrentHashMap<>());
        } finally {
            swapLock.writeLock().unlock();
        }
        if (flushingBuckets.isEmpty()) {
            return;
        }
        List<OpenClawKeyAccessStatRecord> records = new ArrayList<>();
        for (Map.Entry<String, AccessBucket> entry : flushingBuckets.entrySet()) {
            long usageDelta = entry.getValue().usageCount.sum();
            // Buckets with a zero count produce no record.
            if (usageDelta <= 0L) {
                continue;
            }
            records.add(new OpenClawKeyAccessStatRecord(entry.getKey(), usageDelta, entry.getValue().latestAccessTime));
        }
        if (records.isEmpty()) {
            return;
        }
        // A failed batch is logged, and its counts are not re-queued because the swapped map is
        // dropped.
        try {
            openClawKeyRepo.batchUpdateAccessStats(records);
        } catch (Exception ex) {
            FineLoggerFactory.getLogger().error("Flush openclaw key access stats failed", ex);
        }
    }

    /**
     * LongAdder keeps concurrent increments cheap. The latest time is volatile so that
     * getPendingAccessStat sees it without a lock.
     */
    private static class AccessBucket {
        private final LongAdder usageCount = new LongAdder();
        private volatile long latestAccessTime;

        /**
         * Synchronized so the compare and the write act as one step; for example, times 1000 then
         * 900 leave 1000.
         */
        private synchronized void updateLatestAccessTime(long accessTime) {
            if (accessTime > latestAccessTime) {
                this.latestAccessTime = accessTime;
            }
        }
    }
}
