package com.solberix.mem.model;

import com.fr.third.org.apache.lucene.util.RamUsageEstimator;

/**
 * Host stand-in: the BI platform's SizeOfEstimator, with only the members the plug-in calls.
 */
public class SizeOfEstimator {
    /**
     * The deep size in bytes, measured with Lucene's RamUsageEstimator. Where the JVM refuses the
     * reflective walk, the shallow size of the object itself is given instead.
     */
    public static Estimate sizeOf(Object object) {
        if (object == null) {
            return new Estimate(0L);
        }
        try {
            return new Estimate(RamUsageEstimator.sizeOf(object));
        } catch (RuntimeException e) {
            return new Estimate(RamUsageEstimator.shallowSizeOf(object));
        }
    }

    public static final class Estimate {
        private final long value;

        private Estimate(long value) {
            this.value = value;
        }

        public long value() {
            return value;
        }
    }
}
