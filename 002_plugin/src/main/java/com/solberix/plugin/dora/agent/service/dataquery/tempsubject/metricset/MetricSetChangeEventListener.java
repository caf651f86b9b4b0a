package com.solberix.plugin.dora.agent.service.dataquery.tempsubject.metricset;

/**
 * Listens for metric set changes while the plug-in runs. Optional: the starter registers it on
 * start and unregisters it on stop only when an implementation is bound.
 */
public interface MetricSetChangeEventListener {

    void register();

    void unregister();
}
