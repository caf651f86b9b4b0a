/*
 * Persists monitor contexts through save, update and abort operations.
 */
package com.solberix.plugin.dora.agent.core.monitor;

/**
 * 监控日志持久化器。
 */
public interface MonitorRecorder {

    void save(MonitorContext context);

    void update(MonitorContext context);

    void abort(MonitorContext context);
}
