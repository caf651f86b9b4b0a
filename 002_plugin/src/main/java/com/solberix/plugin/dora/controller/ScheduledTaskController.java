/*
 * Exposes HTTP endpoints under /ai/agent/scheduled for scheduled push tasks, split into a user
 * subscription side and an admin push side. Every endpoint first runs
 * checkScheduledTaskFunctionPoint, then builds a UserAuthority from the servlet request, and most
 * of them also resolve a Locale for that user before delegating to ScheduledPushTaskService.
 * Request bodies are copied into ScheduledPushTaskBean by the private converters, and only the
 * admin push beans carry target user ids. Create, update and activate calls run inside
 * ExceptionHandler.handleException with a failure message, while delete, deactivate and preference
 * toggles call the service directly and then return Response.success().
 */
package com.solberix.plugin.dora.controller;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.bean.ScheduledPushTaskBean;
import com.solberix.plugin.dora.agent.service.language.UserLanguageConfigService;
import com.solberix.plugin.dora.agent.service.scheduled.ScheduledPushTaskService;
import com.solberix.plugin.dora.auth.annotation.DoraPermission;
import com.solberix.plugin.dora.auth.enums.DoraPermissionCode;
import com.solberix.plugin.dora.controller.request.CreateAgentPushRequest;
import com.solberix.plugin.dora.controller.request.CreateUserSubscriptionRequest;
import com.solberix.plugin.dora.controller.request.ScheduledPushUserRequest;
import com.solberix.plugin.dora.controller.request.ToggleReceivePreferenceRequest;
import com.solberix.plugin.dora.controller.request.UpdateAgentPushRequest;
import com.solberix.plugin.dora.controller.request.UpdateUserSubscriptionRequest;
import com.solberix.plugin.dora.lic.DoraFunctionPoint;
import com.fr.decision.webservice.Response;
import com.fr.third.springframework.web.bind.annotation.DeleteMapping;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PathVariable;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.PutMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RequestParam;
import com.fr.third.springframework.web.bind.annotation.RestController;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * 计划任务统一管理接口
 * <p>
 * 路径规范：
 * - /user-tasks         : 用户视角查询任务
 * - /task/detail/{id}   : 查看单个任务详情
 * - /subscription/{id}  : 用户订阅任务（deactivate/activate）
 * - /user-preference/{id}: 用户接收偏好开关
 * - /task               : 管理员推送任务（创建/更新/删除）
 * - /task/{id}/deactivate|activate : 管理员任务激活停用
 * - /admin/tasks        : 管理员查询全部任务（分页）
 */
@RestController
@RequestMapping("/ai/agent/scheduled")
@DoraPermission
public class ScheduledTaskController {

    /**
     * The three collaborators are looked up from ConversationContext once, when the controller
     * instance is constructed, and every request this instance serves shares them.
     */
    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);
    private final ScheduledPushTaskService taskService = ConversationContext.getBean(ScheduledPushTaskService.class);
    private final UserLanguageConfigService languageService = ConversationContext.getBean(UserLanguageConfigService.class);

    // ========================= 用户订阅视角 =========================

    /**
     * 查询当前用户的计划任务列表，可按 source 和 agentId 过滤
     */
    @GetMapping("/user-tasks")
    public Response queryUserTasks(@RequestParam(required = false) String source,
                                   @RequestParam(required = false) String agentId,
                                   HttpServletRequest httpRequest) {
        // The function point check runs before any user or locale work and outside any
        // handleException wrapper, so anything it throws leaves the method directly.
        checkScheduledTaskFunctionPoint();
        // The locale below is resolved from this same UserAuthority, so the user identity and the
        // language both come from this one request.
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
        // source and agentId are optional and are passed on as null when absent; the filtering
        // itself happens in the service.
        return Response.ok(taskService.queryUserTasks(source, agentId, userAuthority,
                languageService.resolveLocale(userAuthority, httpRequest)));
    }

    /**
     * 查看单个计划任务详情
     */
    @GetMapping("/task/detail/{taskId}")
    public Response getTaskDetail(@PathVariable String taskId,
                                  HttpServletRequest httpRequest) {
        // Same order as the list query: function point check, then user, then a locale resolved
        // inline in the service call.
        checkScheduledTaskFunctionPoint();
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
        // The path task id goes straight to the service; no existence or ownership check is made
        // in this controller.
        return Response.ok(taskService.getTaskDetail(taskId, userAuthority,
                languageService.resolveLocale(userAuthority, httpRequest)));
    }

    @PostMapping("/subscription")
    public Response createUserSubscription(@RequestBody CreateUserSubscriptionRequest request,
                                           HttpServletRequest httpRequest) {
        checkScheduledTaskFunctionPoint();
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
        // The locale is resolved before handleException is entered, so an exception thrown while
        // resolving it is raised before the wrapper is called.
        Locale locale = languageService.resolveLocale(userAuthority, httpRequest);
        return aiExceptionHandler.handleException(() -> {
            // The request is converted inside the lambda, giving a bean with a null id and no user
            // id list; the caller's UserAuthority is passed separately.
            taskService.createUserSubscription(toSubscriptionBean(request), userAuthority, locale);
            return Response.success();
        }, "create user subscription scheduled task failed.");
    }

    @PutMapping("/subscription/{taskId}")
    public Response updateUserSubscription(@PathVariable String taskId,
                                           @RequestBody UpdateUserSubscriptionRequest request,
                                           HttpServletRequest httpRequest) {
        // Same check, user and locale sequence as the create endpoint.
        checkScheduledTaskFunctionPoint();
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
        Locale locale = languageService.resolveLocale(userAuthority, httpRequest);
        return aiExceptionHandler.handleException(() -> {
            // The task id comes from the path, not the body, and toSubscriptionBean writes it onto
            // the bean.
            taskService.updateUserSubscription(toSubscriptionBean(request, taskId), userAuthority, locale);
            return Response.success();
        }, "update user subscription scheduled task failed.");
    }

    @DeleteMapping("/subscription/{taskId}")
    public Response deleteUserSubscription(@PathVariable String taskId,
                                           HttpServletRequest httpRequest) {
        // Delete needs no locale, so none is resolved here.
        checkScheduledTaskFunctionPoint();
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
        // This call is not wrapped in handleException, so any exception from the service
        // propagates out of this method as thrown; the response is success whenever the call
        // returns.
        taskService.deleteUserSubscription(taskId, userAuthority);
        return Response.success();
    }

    @PutMapping("/subscription/{taskId}/deactivate")
    public Response deactivateUserSubscription(@PathVariable String taskId,
                                               HttpServletRequest httpRequest) {
        // Like delete, deactivation needs no locale.
        checkScheduledTaskFunctionPoint();
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
        // Deactivation calls the service directly; of the subscription state changes, only
        // activation below goes through handleException.
        taskService.deactivateUserSubscription(taskId, userAuthority);
        return Response.success();
    }

    @PutMapping("/subscription/{taskId}/activate")
    public Response activateUserSubscription(@PathVariable String taskId,
                                             HttpServletRequest httpRequest) {
        checkScheduledTaskFunctionPoint();
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
        // Activation is wrapped, so a service exception is passed to handleException with the
        // activate message instead of leaving the method directly.
        return aiExceptionHandler.handleException(() -> {
            taskService.activateUserSubscription(taskId, userAuthority);
            return Response.success();
        }, "activate user subscription scheduled task failed.");
    }

    /**
     * 用户切换推送任务的接收偏好
     */
    @PutMapping("/user-preference/{taskId}")
    public Response toggleUserPreference(@PathVariable String taskId,
                                         @RequestBody ToggleReceivePreferenceRequest request,
                                         HttpServletRequest httpRequest) {
        // Only the receiveEnabled flag from the body is used, and no locale is resolved for this
        // endpoint.
        checkScheduledTaskFunctionPoint();
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
        taskService.toggleUserReceivePreference(taskId, request.isReceiveEnabled(), userAuthority);
        return Response.success();
    }

    // ========================= 管理员推送视角 =========================

    @PostMapping("/task")
    @DoraPermission(DoraPermissionCode.AGENT_MANAGE_EDIT)
    public Response createAgentPush(@RequestBody CreateAgentPushRequest request,
                                    HttpServletRequest httpRequest) {
        checkScheduledTaskFunctionPoint();
        // Admin endpoints follow the same sequence as the user ones, but each also carries
        // AGENT_MANAGE_EDIT on top of the class-level DoraPermission.
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
        Locale locale = languageService.resolveLocale(userAuthority, httpRequest);
        return aiExceptionHandler.handleException(() -> {
            // toAgentPushBean also resolves the target users, so a null or empty users field
            // yields an empty id list rather than null.
            taskService.createAgentPush(toAgentPushBean(request), userAuthority, locale);
            return Response.success();
        }, "create agent scheduled push task failed.");
    }

    /**
     * 更新智能体推送配置
     */
    @PutMapping("/task")
    @DoraPermission(DoraPermissionCode.AGENT_MANAGE_EDIT)
    public Response updateAgentPush(@RequestBody UpdateAgentPushRequest request,
                                    HttpServletRequest httpRequest) {
        // Same check, user and locale sequence as createAgentPush.
        checkScheduledTaskFunctionPoint();
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
        Locale locale = languageService.resolveLocale(userAuthority, httpRequest);
        return aiExceptionHandler.handleException(() -> {
            // Unlike the subscription update, the task id is read from the request body through
            // getTaskId(), because this mapping has no path variable; the bean then goes to
            // updateAdminTask.
            taskService.updateAdminTask(toAgentPushBean(request, request.getTaskId()), userAuthority, locale);
            return Response.success();
        }, "update agent scheduled push task failed.");
    }

    /**
     * 停用管理员推送计划任务
     */
    @PutMapping("/task/{taskId}/deactivate")
    @DoraPermission(DoraPermissionCode.AGENT_MANAGE_EDIT)
    public Response deactivateSchedulePush(@PathVariable String taskId,
                                           HttpServletRequest httpRequest) {
        // Deactivation needs no locale.
        checkScheduledTaskFunctionPoint();
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
        // Not wrapped in handleException, so exceptions from the service propagate as thrown.
        taskService.deactivateScheduleTask(taskId, userAuthority);
        return Response.success();
    }

    @PutMapping("/task/{taskId}/activate")
    @DoraPermission(DoraPermissionCode.AGENT_MANAGE_EDIT)
    public Response activateSchedulePush(@PathVariable String taskId,
                                         HttpServletRequest httpRequest) {
        // Activation needs no locale either.
        checkScheduledTaskFunctionPoint();
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
        return aiExceptionHandler.handleException(() -> {
            // Wrapped like the subscription activation, with its own failure message.
            taskService.activateScheduleTask(taskId, userAuthority);
            return Response.success();
        }, "activate agent scheduled push task failed.");
    }

    @DeleteMapping("/task")
    @DoraPermission(DoraPermissionCode.AGENT_MANAGE_EDIT)
    public Response deleteAgentPush(@RequestParam String taskId,
                                    HttpServletRequest httpRequest) {
        checkScheduledTaskFunctionPoint();
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
        // Not wrapped in handleException; the response is success whenever the service call
        // returns.
        taskService.deleteAdminTask(taskId, userAuthority);
        return Response.success();
    }

    /**
     * page and size default to 1 and 20 when absent; as int parameters, a non-numeric value fails
     * Spring's binding before the method body runs. Both are passed on as given, with no range
     * check here.
     */
    @GetMapping("/admin/tasks")
    @DoraPermission(DoraPermissionCode.AGENT_MANAGE_EDIT)
    public Response queryAdminTasks(@RequestParam(required = false) String agentId,
                                    @RequestParam(required = false) String taskName,
                                    @RequestParam(required = false) String type,
                                    @RequestParam(defaultValue = "1") int page,
                                    @RequestParam(defaultValue = "20") int size,
                                    HttpServletRequest httpRequest) {
        // Same check and user sequence as the user-side list query.
        checkScheduledTaskFunctionPoint();
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
        return Response.ok(taskService.queryAdminTasks(agentId, taskName, type, page, size, userAuthority,
                languageService.resolveLocale(userAuthority, httpRequest)));
    }

    // ========================= 私有转换方法 =========================

    private ScheduledPushTaskBean toAgentPushBean(CreateAgentPushRequest request) {
        // Copies the create request field by field; the id is set to null explicitly, as the
        // create request carries no task id.
        ScheduledPushTaskBean bean = new ScheduledPushTaskBean();
        bean.setId(null);
        bean.setAgentId(request.getAgentId());
        bean.setTaskName(request.getTaskName());
        bean.setTaskPrompt(request.getTaskPrompt());
        bean.setPushFrequency(request.getPushFrequency());
        bean.setCronExpression(request.getCronExpression());
        bean.setIntervalValue(request.getIntervalValue());
        bean.setIntervalUnit(request.getIntervalUnit());
        bean.setStatus(request.getStatus());
        bean.setChannels(request.getChannels());
        // Target users are reduced to their ids through resolveUserIds.
        bean.setUserIds(resolveUserIds(request.getUsers()));
        return bean;
    }

    /**
     * Mirrors the create converter except that the id is the given taskId; when a field is added,
     * both converters need the same change.
     */
    private ScheduledPushTaskBean toAgentPushBean(UpdateAgentPushRequest request, String taskId) {
        ScheduledPushTaskBean bean = new ScheduledPushTaskBean();
        bean.setId(taskId);
        bean.setAgentId(request.getAgentId());
        bean.setTaskName(request.getTaskName());
        bean.setTaskPrompt(request.getTaskPrompt());
        bean.setPushFrequency(request.getPushFrequency());
        bean.setCronExpression(request.getCronExpression());
        bean.setIntervalValue(request.getIntervalValue());
        bean.setIntervalUnit(request.getIntervalUnit());
        bean.setStatus(request.getStatus());
        bean.setChannels(request.getChannels());
        bean.setUserIds(resolveUserIds(request.getUsers()));
        return bean;
    }

    /**
     * Flattens request users into ids. Null or empty input returns a new empty list, never null,
     * and null entries are skipped; each remaining user's id is added as is, so duplicate and null
     * ids are kept. For example, users with ids "a" and "b" and a null entry between them give
     * ["a", "b"].
     */
    private List<String> resolveUserIds(List<ScheduledPushUserRequest> users) {
        List<String> userIds = new ArrayList<>();
        if (users == null || users.isEmpty()) {
            return userIds;
        }
        for (ScheduledPushUserRequest user : users) {
            if (user == null) {
                continue;
            }
            userIds.add(user.getUserId());
        }
        return userIds;
    }

    /**
     * Same copy as toAgentPushBean(CreateAgentPushRequest) but without user ids; the id is again
     * set to null explicitly.
     */
    private ScheduledPushTaskBean toSubscriptionBean(CreateUserSubscriptionRequest request) {
        ScheduledPushTaskBean bean = new ScheduledPushTaskBean();
        bean.setId(null);
        bean.setAgentId(request.getAgentId());
        bean.setTaskName(request.getTaskName());
        bean.setTaskPrompt(request.getTaskPrompt());
        bean.setPushFrequency(request.getPushFrequency());
        bean.setCronExpression(request.getCronExpression());
        bean.setIntervalValue(request.getIntervalValue());
        bean.setIntervalUnit(request.getIntervalUnit());
        bean.setStatus(request.getStatus());
        bean.setChannels(request.getChannels());
        return bean;
    }

    /**
     * Update variant; the id is the path variable passed in by updateUserSubscription.
     */
    private ScheduledPushTaskBean toSubscriptionBean(UpdateUserSubscriptionRequest request, String taskId) {
        ScheduledPushTaskBean bean = new ScheduledPushTaskBean();
        bean.setId(taskId);
        bean.setAgentId(request.getAgentId());
        bean.setTaskName(request.getTaskName());
        bean.setTaskPrompt(request.getTaskPrompt());
        bean.setPushFrequency(request.getPushFrequency());
        bean.setCronExpression(request.getCronExpression());
        bean.setIntervalValue(request.getIntervalValue());
        bean.setIntervalUnit(request.getIntervalUnit());
        bean.setStatus(request.getStatus());
        bean.setChannels(request.getChannels());
        return bean;
    }

    /**
     * Checks support for two function points, the scheduled task one first and then the skill
     * conversation subscription one; every endpoint in this controller calls this before any other
     * step.
     */
    private void checkScheduledTaskFunctionPoint() {
        DoraFunctionPoint.ALERT_SCHEDULED_TASK.checkSupport();
        DoraFunctionPoint.SKILL_CONVERSATION_SUB.checkSupport();
    }
}
