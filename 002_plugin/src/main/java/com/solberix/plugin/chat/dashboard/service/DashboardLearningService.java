package com.solberix.plugin.chat.dashboard.service;

import java.util.List;

/**
 * mac dashboard index creation
 *
 */
public interface DashboardLearningService {

    /**
     * check ready status
     *
     * @throws com.solberix.plugin.conversation.exception.DataCenterDashboardEsNotReadyException 当ES不可用时抛出异常
     */
    void checkReady();

    /**
     * 全量重新学习
     * 删除原有学习资源，重新学习所有的主题资源
     * @param entityIds 需要重新学习的报表的Id列表
     * @return 重新学习的失败的报表的Id列表
     */
    List<String> relearn(List<String> entityIds);

    /**
     * 增量学习
     * 只学习指定的主题资源
     * @param newEntityIds 新增的报表的Id列表
     */
    void learn(List<String> newEntityIds);

    /**
     * 删除主题资源
     * @param toDeleteEntityIds 需要删除的主题的Id列表
     */
    void erase(List<String> toDeleteEntityIds);
}
