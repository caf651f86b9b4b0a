package com.fr.decision.system.monitor.gc.load;

/**
 * Host stand-in: the BI platform's LoadLevel, with only the members the plug-in calls.
 */
public enum LoadLevel {
    LOW,
    MEDIUM,
    HIGH,
    EXTREME;

    public boolean isHigherThan(LoadLevel other) {
        return compareTo(other) > 0;
    }
}
