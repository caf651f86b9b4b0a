/*
 * Pairs the list of chart paging beans with a lookup by chart id and a per-context lock. Callers
 * wrap their read-then-update steps in withLock so the steps of one round are not interleaved.
 */
package com.solberix.plugin.conversation.data.bean;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 一轮问答中各图表的分页状态。读取并更新分页状态的步骤须在 withLock 中执行，
 * 同一轮的并发翻页请求因此逐个完成
 */
public class ChartDataInfoContext {

    /**
     * The list is stored as given, not copied, and getDataInfo hands out that same list.
     */
    private final List<ChartDataInfoBean> dataInfo;

    private final ReentrantLock lock = new ReentrantLock();

    public ChartDataInfoContext(List<ChartDataInfoBean> dataInfo) {
        this.dataInfo = dataInfo;
    }

    public List<ChartDataInfoBean> getDataInfo() {
        return dataInfo;
    }

    /**
     * 没有该图表时为 null
     */
    public ChartDataInfoBean getByChartId(String chartId) {
        // Scans in list order, and the first bean whose chart id equals chartId wins. Beans with a
        // null chart id are skipped, so a null chartId finds nothing.
        for (ChartDataInfoBean bean : dataInfo) {
            if (bean.getChartId() != null && bean.getChartId().equals(chartId)) {
                return bean;
            }
        }
        return null;
    }

    public void withLock(Runnable action) {
        // The lock is reentrant, so an action that calls withLock again on the same context does
        // not block itself. The finally block releases the lock even when the action throws.
        lock.lock();
        try {
            action.run();
        } finally {
            lock.unlock();
        }
    }
}
