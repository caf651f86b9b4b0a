package com.solberix.plugin.dora.agent.service.datacenter;

import java.util.Collection;

/**
 * Dashboard 索引学习队列服务
 * 管理看板索引学习任务的队列调度
 */
public interface DashboardIndexLearnQueueService {

    /**
     * 提交索引学习任务
     *
     * @param dashboardIds 看板ID列表
     */
    void enqueue(Collection<String> dashboardIds);

    /**
     * 取消索引学习任务
     *
     * @param dashboardIds 看板ID列表
     */
    void cancel(Collection<String> dashboardIds);
}
