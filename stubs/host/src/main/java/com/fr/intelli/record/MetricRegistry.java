package com.fr.intelli.record;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Host stand-in: the BI platform's MetricRegistry, with only the members the plug-in calls.
 */
public class MetricRegistry {
    private static final MetricRegistry METRIC = new MetricRegistry();

    private final List<FocusPoint> points = new CopyOnWriteArrayList<>();

    public static MetricRegistry getMetric() {
        return METRIC;
    }

    /**
     * Keeps the usage record in memory; the host would send it to its usage statistics.
     */
    public void submit(FocusPoint focusPoint) {
        points.add(focusPoint);
    }
}
