package com.fr.decision.system.monitor.gc.load;

/**
 * Host stand-in: the BI platform's RuntimeMemoryLoad, with only the members the plug-in calls.
 */
public class RuntimeMemoryLoad {

    private static final RuntimeMemoryLoad INSTANCE = new RuntimeMemoryLoad();

    /**
     * Share of the maximum heap in use from which the load counts as high.
     */
    private static final double HIGH = 0.9;

    public static RuntimeMemoryLoad getInstance() {
        return INSTANCE;
    }

    /**
     * The JVM heap load, measured now.
     */
    public Level get() {
        Runtime runtime = Runtime.getRuntime();
        long used = runtime.totalMemory() - runtime.freeMemory();
        return used >= runtime.maxMemory() * HIGH ? Level.HIGH : Level.NORMAL;
    }

    public enum Level {
        NORMAL,
        HIGH;

        public boolean isHigh() {
            return this == HIGH;
        }
    }
}
