/*
 * Declares one no-argument void operation that implementations run to pre-generate metrics.
 */
package com.solberix.plugin.conversation.metric.schedule;

public interface MetricScheduleGenerator {
    void generatePreloadDataFormatMetric();
}
