package com.solberix.plugin.conversation.util;

import com.solberix.mem.model.SizeOfEstimator;
import com.fr.third.org.apache.lucene.util.RamUsageEstimator;

public class ConversationMemoryEstimator {

    /**
     * The threshold is 50 MiB, which is 52,428,800 bytes.
     */
    private static final double RECALCULATE_SIZE_THRESHOLD = 50 * 1024 * 1024;
    /**
     * 计算对象的内存大小
     *
     * @param object
     * @return
     */
    public static long calculateObjectSize(Object object) {

        // The fast estimate comes first, and only results above the threshold trigger a second
        // estimate from RamUsageEstimator.
        long estimatedObjectSize = SizeOfEstimator.sizeOf(object).value();
        if (estimatedObjectSize > RECALCULATE_SIZE_THRESHOLD) {
            // if the estimated size is larger than the threshold, we need to recalculate the size more precisely
            return RamUsageEstimator.sizeOf(object);
        }
        return estimatedObjectSize;
    }

    /**
     * native sizeOf函数，粗估
     *
     * @param object 预估的对象
     * @return byte 内存大小
     */
    public static long fastEstimateObjectSize(Object object) {
        return SizeOfEstimator.sizeOf(object).value();
    }

}
