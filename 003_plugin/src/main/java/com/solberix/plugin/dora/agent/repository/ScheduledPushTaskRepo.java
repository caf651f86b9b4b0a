/*
 * Stores scheduled push tasks and finds them by id, id list, agent, status, creator or platform
 * user, plus a paged search by agent, name and type.
 */
package com.solberix.plugin.dora.agent.repository;

import com.solberix.plugin.dora.agent.bean.ScheduledPushTaskBean;
import com.solberix.plugin.dora.agent.bean.enums.TaskStatus;

import java.util.List;

public interface ScheduledPushTaskRepo {

    void save(ScheduledPushTaskBean task);

    void update(ScheduledPushTaskBean task);

    void delete(String id);

    ScheduledPushTaskBean findById(String id);

    List<ScheduledPushTaskBean> findByIds(List<String> ids);

    List<ScheduledPushTaskBean> findByAgentId(String agentId);

    List<ScheduledPushTaskBean> findByStatus(TaskStatus status);

    List<ScheduledPushTaskBean> findByCreatedBy(String createdBy);

    /**
     * This overload adds an agent id, narrowing a creator's tasks to one agent.
     */
    List<ScheduledPushTaskBean> findByCreatedBy(String createdBy, String agentId);

    List<ScheduledPushTaskBean> findActiveByPlatformUserId(String platformUserId);

    /**
     * Same narrowing by agent for the platform user lookup; here the user parameter is named
     * userId.
     */
    List<ScheduledPushTaskBean> findActiveByPlatformUserId(String userId, String agentId);

    /**
     * Paged search by agent, task name and task type given as a string.
     */
    PageResult<ScheduledPushTaskBean> queryPage(String agentId, String taskName, String taskType, int page, int size);
}
