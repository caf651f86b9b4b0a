package com.solberix.plugin.chat.dashboard.service;

import java.util.List;

/**
 * Keeps the learned index of published dashboards and widgets in step with entity ids.
 */
public interface DashboardLearningService {
    /**
     * 检查索引是否可用
     */
    void checkReady();
    
    /***
     * 全新学习option，全量
     * @param entityIds 需要学习的entityId
     */
    void relearn(List<String> entityIds);
    
    /***
     * 全新学习option，增量
     * @param newEntityIds 需要学习的新的entityId
     */
    void learn(List<String> newEntityIds);
    
    /***
     * 取消学习option
     * @param toDeleteEntityIds 需要被取消学习的entityId
     */
    void erase(List<String> toDeleteEntityIds);
}
