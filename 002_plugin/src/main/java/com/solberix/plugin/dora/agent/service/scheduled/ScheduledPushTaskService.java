/*
 * Declares the operations on scheduled push tasks, split between agent pushes managed by admins
 * and subscriptions owned by users. Each mutating method takes the acting user as a UserAuthority.
 * Those that create or update a task also take a Locale, while delete, activate and deactivate
 * need only a task id and that user. Reads return ScheduledPushTaskDTO values, and the filtered
 * admin listing returns a paged ScheduledPushTaskPageDTO.
 */
package com.solberix.plugin.dora.agent.service.scheduled;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.dora.agent.bean.ScheduledPushTaskBean;
import com.solberix.plugin.dora.agent.service.scheduled.dto.ScheduledPushTaskDTO;
import com.solberix.plugin.dora.agent.service.scheduled.dto.ScheduledPushTaskPageDTO;

import java.util.List;
import java.util.Locale;

public interface ScheduledPushTaskService {

    /**
     * The task arrives as a bean, so ids and fields set by the caller are part of the input.
     */
    void createAgentPush(ScheduledPushTaskBean taskBean, UserAuthority operator, Locale locale);

    void updateAdminTask(ScheduledPushTaskBean taskBean, UserAuthority operator, Locale locale);

    void deleteAdminTask(String taskId, UserAuthority operator);

    void deactivateScheduleTask(String taskId, UserAuthority operator);

    void activateScheduleTask(String taskId, UserAuthority operator);

    void createUserSubscription(ScheduledPushTaskBean taskBean, UserAuthority user, Locale locale);

    /**
     * Unlike createUserSubscription, this variant binds the subscription to a conversation id and
     * returns the created task as a DTO.
     */
    ScheduledPushTaskDTO createConversationUserSubscription(ScheduledPushTaskBean taskBean,
                                                            String conversationId,
                                                            UserAuthority user,
                                                            Locale locale);

    void updateUserSubscription(ScheduledPushTaskBean taskBean, UserAuthority user, Locale locale);

    void deleteUserSubscription(String taskId, UserAuthority user);

    void deactivateUserSubscription(String taskId, UserAuthority user);

    void activateUserSubscription(String taskId, UserAuthority user);

    /**
     * Here agentId is the last parameter, while queryUserTasks takes it second.
     */
    List<ScheduledPushTaskDTO> queryConversationUserSubscriptions(UserAuthority user,
                                                                  Locale locale,
                                                                  String agentId);

    /**
     * Changes only whether this user receives the task's pushes; the schedule state is set through
     * the activate and deactivate methods.
     */
    void toggleUserReceivePreference(String taskId, boolean receiveEnabled, UserAuthority user);

    /**
     * Passes null as agentId, so implementations of the four-argument overload must accept
     * null there.
     */
    default List<ScheduledPushTaskDTO> queryUserTasks(String taskSource,
                                                      UserAuthority user,
                                                      Locale locale) {
        return queryUserTasks(taskSource, null, user, locale);
    }

    /**
     * agentId may be null, as the three-argument default shows.
     */
    List<ScheduledPushTaskDTO> queryUserTasks(String taskSource,
                                              String agentId,
                                              UserAuthority user,
                                              Locale locale);

    /**
     * The operator and locale are passed alongside the task id.
     */
    ScheduledPushTaskDTO getTaskDetail(String taskId, UserAuthority operator, Locale locale);

    /**
     * Takes only an agent id, with no user or locale, unlike the other queries.
     */
    List<ScheduledPushTaskDTO> findAgentPushTasksByAgentId(String agentId);

    /**
     * Paged variant for admins, filtered by agent id, task name and task type.
     */
    ScheduledPushTaskPageDTO queryAdminTasks(String agentId,
                                             String taskName,
                                             String taskType,
                                             int page,
                                             int pageSize,
                                             UserAuthority admin,
                                             Locale locale);
}
