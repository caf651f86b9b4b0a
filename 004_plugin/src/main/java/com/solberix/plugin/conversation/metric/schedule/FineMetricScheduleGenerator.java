/*
 * Implements the metric schedule generator contract and is marked AutoBind. It resolves its
 * MetricService once, at construction, from ConversationContext.
 */
package com.solberix.plugin.conversation.metric.schedule;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.service.MetricService;

@AutoBind
public class FineMetricScheduleGenerator implements MetricScheduleGenerator {
    private final MetricService metricService;

    public FineMetricScheduleGenerator() {
        // The bean is looked up when the object is built, so the context must be able to supply a
        // MetricService by then.
        this.metricService = ConversationContext.getBean(MetricService.class);
    }

    /**
     * 预生成问数格式的指标
     */
    @Override
    public void generatePreloadDataFormatMetric() {
    }
}
