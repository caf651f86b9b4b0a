/*
 * Estimates object memory with a fast estimator and switches to a full Lucene RamUsageEstimator
 * measurement when the fast result is large.
 */
package com.solberix.plugin.conversation.util;

import com.solberix.mem.model.SizeOfEstimator;
import com.fr.third.org.apache.lucene.util.RamUsageEstimator;

public class ConversationMemoryEstimator {
    /**
     * 50 MiB, that is 52,428,800 bytes; only estimates above it are measured again.
     */
    private static final double RECALCULATE_SIZE_THRESHOLD = 50 * 1024 * 1024D;

    public static long calculateObjectSize(Object object) {
        long estimatedObjectSize = SizeOfEstimator.sizeOf(object).value();
        if (estimatedObjectSize> RECALCULATE_SIZE_THRESHOLD) {
            return RamUsageEstimator.sizeOf(object);
        }else {
            return estimatedObjectSize;
        }
    }
    public static long fastEstimateObjectSize(Object object) {
        return SizeOfEstimator.sizeOf(object).value();
    }
}
