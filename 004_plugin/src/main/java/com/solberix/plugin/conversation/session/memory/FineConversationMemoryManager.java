/*
 * Keeps a running, thread-safe tally of resident conversation memory and checks requests against
 * three heap limits. Callers add and remove sizes as objects are loaded and dropped, and the
 * checks combine that tally with live Runtime figures. The resident cap is 10% of maxMemory, and
 * free-heap headroom is scaled by 0.8. restrictive separately passes a single object's fast size
 * estimate to the external restriction service.
 */
package com.solberix.plugin.conversation.session.memory;

import com.solberix.mem.MemoryManagerRestriction;
import com.solberix.mem.MemoryManagerRestrictionFactory;
import com.solberix.mem.model.KnownSizeEstimation;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.exception.PreloadMemoryException;
import com.solberix.plugin.conversation.util.ConversationMemoryEstimator;

import java.util.concurrent.atomic.LongAdder;

@AutoBind
public class FineConversationMemoryManager implements ConversationMemoryManager {

    /**
     * 常驻内存最多可占用 xmx 的比例
     */
    private final double XMX_AVAILABLE_MEMORY_FACTOR = 0.1;
    /**
     * 自由内存factor
     */
    private final double TOTAL_FREE_MEMORY_FACTOR = 0.8;

    /**
     * A LongAdder-backed tally shared by add, remove, reset and get; it holds only what callers
     * reported.
     */
    private final MemorySizeWrapper usedMemorySizeStatistician = new MemorySizeWrapper();


    @Override
    public void restrictive(Object obj) {
        // A fresh restriction is created on each call and released in finally, even when
        // restrictiveWithException throws.
        MemoryManagerRestriction memoryRestriction = MemoryManagerRestrictionFactory.createMemoryRestriction();
        try {
            // A throwaway wrapper gives the restriction a known size for this one object, leaving
            // the shared tally untouched.
            MemorySizeWrapper memorySizeWrapper = new MemorySizeWrapper();
            memorySizeWrapper.addMem(ConversationMemoryEstimator.fastEstimateObjectSize(obj));
            memoryRestriction.restrictiveWithException(memorySizeWrapper);
        } finally {
            memoryRestriction.release();
        }
    }

    @Override
    public void addUsedMemory(long deltaMemory) {
        usedMemorySizeStatistician.addMem(deltaMemory);
    }

    @Override
    public void removeUsedMemory(long deltaMemory) {
        // Adds the negated amount, and nothing stops the tally from dropping below zero if more is
        // removed than was added.
        usedMemorySizeStatistician.addMem(-deltaMemory);
    }

    @Override
    public void resetUsedMemory() {
        usedMemorySizeStatistician.reset();
    }

    @Override
    public long getUsedMemory() {
        return usedMemorySizeStatistician.estimatedSize();
    }

    @Override
    public void checkUsedMemory(long expectedMemory) {
        long maxMemory = Runtime.getRuntime().maxMemory();
        long usedMemory = getUsedMemory();
        // With maxMemory of 4,000 MB the cap is 400 MB, so a tally of 350 plus 60 expected throws,
        // while an exact total of 400 passes.
        if (expectedMemory + usedMemory > (maxMemory * XMX_AVAILABLE_MEMORY_FACTOR)) {
            throw new PreloadMemoryException(expectedMemory, usedMemory, (long) (maxMemory * XMX_AVAILABLE_MEMORY_FACTOR));
        }
    }

    @Override
    public boolean checkExpectedMemory(long objectSize, double totalMemoryFactor, double estimatedMemoryFactor) {
        // Example: 100 MB with factor 3 expects 300 MB.
        double expectedMemory = objectSize * estimatedMemoryFactor;
        long residentMemory = getUsedMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();
        long totalMemory = Runtime.getRuntime().totalMemory();
        long maxMemory = Runtime.getRuntime().maxMemory();
        long usedMemory = totalMemory - freeMemory;
        long maxFreeMemory = maxMemory - usedMemory;


        // All three checks must hold: the resident tally plus the expected size stays under the
        // 10% cap, the expected size stays under 80% of unallocated heap, and live heap use plus
        // the expected size stays under maxMemory times totalMemoryFactor.
        return expectedMemory + residentMemory < (maxMemory * XMX_AVAILABLE_MEMORY_FACTOR) &&
                expectedMemory < maxFreeMemory * TOTAL_FREE_MEMORY_FACTOR &&
                (expectedMemory + usedMemory < maxMemory * totalMemoryFactor);
    }

    @Override
    public long getAvailableMemory(double totalMemoryFactor) {
        long residentMemory = getUsedMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();
        long totalMemory = Runtime.getRuntime().totalMemory();
        long maxMemory = Runtime.getRuntime().maxMemory();
        long usedMemory = totalMemory - freeMemory;
        long maxFreeMemory = maxMemory - usedMemory;

        // Each of the three headrooms matches one check in checkExpectedMemory; any of them can be
        // negative.
        double availableXMXMemory = (maxMemory * XMX_AVAILABLE_MEMORY_FACTOR) - residentMemory;
        double availableMaxFreeMemory = maxFreeMemory * TOTAL_FREE_MEMORY_FACTOR;
        double availableTotalMemory = (maxMemory * totalMemoryFactor) - usedMemory;
        // The smallest headroom wins, and the cast truncates any fraction.
        return (long) Math.min(availableXMXMemory, Math.min(availableMaxFreeMemory, availableTotalMemory));
    }

    /**
     * Implements KnownSizeEstimation so a plain byte count can be handed to
     * MemoryManagerRestriction.
     */
    private static class MemorySizeWrapper implements KnownSizeEstimation {

        private final LongAdder memorySize = new LongAdder();

        public MemorySizeWrapper() {
        }

        public MemorySizeWrapper(long memSize) {
            this.memorySize.add(memSize);
        }

        public void addMem(long deltaMemorySize) {
            memorySize.add(deltaMemorySize);
        }

        public void reset() {
            memorySize.reset();
        }

        @Override
        public long estimatedSize() {
            return memorySize.longValue();
        }
    }

}
