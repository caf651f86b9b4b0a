/*
 * Tracks the estimated bytes held by conversation sessions against a budget of one tenth of the
 * JVM's maximum heap. Adds and removals change the running total under the write lock, and an add
 * that would pass the budget is undone before PreloadMemoryException is thrown. The check and
 * query methods read the total under the read lock and never change it, so they can run together
 * but never interleave with an update.
 */
package com.solberix.plugin.conversation.session.memory;

import com.solberix.mem.MemoryManagerRestriction;
import com.solberix.mem.MemoryManagerRestrictionFactory;
import com.solberix.mem.model.KnownSizeEstimation;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.PreloadMemoryException;

import java.util.concurrent.atomic.LongAdder;
import java.util.concurrent.locks.ReentrantReadWriteLock;

@AutoBind
public class FineConversationMemoryManager implements ConversationMemoryManager {

    /**
     * Budget fraction of Runtime.maxMemory(): with a 4 GiB heap (4294967296 bytes) the cap is
     * 429496729.6 bytes, compared as a double.
     */
    private final double XMX_AVAILABLE_MEMORY_FACTOR = 0.1;

    /**
     * Running total of counted bytes; every change to it happens under the write lock below.
     */
    private final MemorySizeWrapper usedMemorySizeStatistician = new MemorySizeWrapper();

    private final ConversationMemoryChecker memoryChecker = ConversationContext.getBean(ConversationMemoryChecker.class);
    private final ReentrantReadWriteLock memoryReadWriteLock = new ReentrantReadWriteLock();

    @Override
    public void restrictive(Object object) {
        // The restriction is released in finally, so it is freed even when
        // restrictiveWithException throws.
        MemoryManagerRestriction memoryRestriction = MemoryManagerRestrictionFactory.createMemoryRestriction();
        try {
            MemorySizeWrapper memorySizeWrapper = new MemorySizeWrapper();
            memoryRestriction.restrictiveWithException(memorySizeWrapper);
        } finally {
            memoryRestriction.release();
        }
    }

    @Override
    public void addUsedMemory(long deltaMemory) {
        try {
            memoryReadWriteLock.writeLock().lock();
            // Add first, then test: with a 4 GiB heap, 400000000 used and a delta of 50000000 give
            // 450000000, above the cap, so the delta is taken back and the exception reports
            // 450000000, 400000000 and 429496729.
            long totalMemory = usedMemorySizeStatistician.addMemoryAndGet(deltaMemory);
            if (totalMemory > Runtime.getRuntime().maxMemory() * XMX_AVAILABLE_MEMORY_FACTOR) {
                usedMemorySizeStatistician.removeMemory(deltaMemory);
                long usedMemory = usedMemorySizeStatistician.estimatedSize();
                throw new PreloadMemoryException(totalMemory, usedMemory, (long) (Runtime.getRuntime().maxMemory() * XMX_AVAILABLE_MEMORY_FACTOR));
            }
        } finally {
            memoryReadWriteLock.writeLock().unlock();
        }
    }

    @Override
    public void removeUsedMemory(long deltaMemory) {
        try {
            memoryReadWriteLock.writeLock().lock();
            // There is no floor at zero, so removing more than was added leaves the total
            // negative.
            usedMemorySizeStatistician.addMemoryAndGet(-deltaMemory);
        } finally {
            memoryReadWriteLock.writeLock().unlock();
        }
    }

    @Override
    public void resetUsedMemory() {
        try {
            memoryReadWriteLock.writeLock().lock();
            usedMemorySizeStatistician.reset();
        } finally {
            memoryReadWriteLock.writeLock().unlock();
        }
    }

    @Override
    public long getUsedMemory() {
        try {
            // The read lock is reentrant, so the check methods below can call this while already
            // holding it.
            memoryReadWriteLock.readLock().lock();
            return usedMemorySizeStatistician.estimatedSize();
        } finally {
            memoryReadWriteLock.readLock().unlock();
        }
    }

    /**
     * check expected memory size can be add to used memory
     */
    @Override
    public void checkUsedMemory(long expectedMemory) {
        try {
            memoryReadWriteLock.readLock().lock();
            // Runs first, so a heap-load overload throws AIMemoryHighLoadException before the
            // budget is looked at.
            memoryChecker.checkMemoryLimit();
            long maxMemory = Runtime.getRuntime().maxMemory();
            long usedMemory = getUsedMemory();
            // Only exceeding the cap fails: 100000000 expected plus 300000000 used is 400000000,
            // under 429496729.6, and passes; the total is not changed either way.
            if (expectedMemory + usedMemory > maxMemory * XMX_AVAILABLE_MEMORY_FACTOR) {
                throw new PreloadMemoryException(expectedMemory, usedMemory, (long) (maxMemory * XMX_AVAILABLE_MEMORY_FACTOR));
            }
        } finally {
            memoryReadWriteLock.readLock().unlock();
        }
    }

    @Override
    public boolean checkExpectedMemory(long objectSize, double totalMemoryFactor, double estimatedMemoryFactor) {
        try {
            memoryReadWriteLock.readLock().lock();
            // Scales the size by the caller's factor, e.g. 100000000 bytes at 1.5 expect
            // 150000000; true only when strictly under the cap, and unlike checkUsedMemory it
            // returns false instead of throwing and skips the load check.
            double expectedMemory = objectSize * estimatedMemoryFactor;
            long residentMemory = getUsedMemory();
            long maxMemory = Runtime.getRuntime().maxMemory();
            return expectedMemory + residentMemory < maxMemory * XMX_AVAILABLE_MEMORY_FACTOR;
        } finally {
            memoryReadWriteLock.readLock().unlock();
        }
    }

    @Override
    public long getAvailableMemory(double totalMemoryFactor) {
        try {
            memoryReadWriteLock.readLock().lock();
            long residentMemory = getUsedMemory();
            long maxMemory = Runtime.getRuntime().maxMemory();
            // With 400000000 used under a 429496729.6 cap this is 29496729.6, truncated to
            // 29496729 by the cast.
            double availableXMXMemory = maxMemory * XMX_AVAILABLE_MEMORY_FACTOR - residentMemory;
            return (long) availableXMXMemory;
        } finally {
            memoryReadWriteLock.readLock().unlock();
        }
    }

    private static class MemorySizeWrapper implements KnownSizeEstimation {
        private final LongAdder memorySize = new LongAdder();

        /**
         * The add and the read are separate steps, so the returned sum reflects just this delta
         * only because callers hold the write lock.
         */
        public long addMemoryAndGet(long deltaMemorySize) {
            memorySize.add(deltaMemorySize);
            return memorySize.longValue();
        }

        public void reset() {
            memorySize.reset();
        }

        @Override
        public long estimatedSize() {
            return memorySize.longValue();
        }

        public void removeMemory(long deltaMemorySize) {
            memorySize.add(-deltaMemorySize);
        }
    }
}
