package com.solberix.plugin.conversation.service.benchmark;

import com.solberix.plugin.conversation.service.SyncSseCollector;

/**
 * 基准测试专用 SSE 收集器
 * <p>
 * @deprecated 建议直接使用 {@link SyncSseCollector} 替代
 * 继承 {@link SyncSseCollector}，用于同步捕获 SSE 事件
 */
@Deprecated
public class BenchmarkSseCollector extends SyncSseCollector {

    /**
     * The timeout in milliseconds is passed to SyncSseCollector unchanged.
     */
    public BenchmarkSseCollector(long timeoutMs) {
        super(timeoutMs);
    }
}
