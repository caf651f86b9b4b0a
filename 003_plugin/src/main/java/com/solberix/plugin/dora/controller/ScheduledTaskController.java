/*
 * Exposes HTTP endpoints for scheduled push tasks. Users can read, create, edit, delete, pause and
 * resume their own subscriptions and set whether they receive a task. Management endpoints create,
 * update, delete and page through agent push tasks. Every handler first runs the same pair of
 * function-point checks, then builds the caller's UserAuthority from the servlet request and
 * passes it, often with a resolved locale, to the shared ScheduledPushTaskService. Request bodies
 * are copied field by field into ScheduledPushTaskBean: agent push beans carry recipient user IDs,
 * subscription beans carry none, and queries wrap the service result in Response.ok.
 */
package com.solberix.plugin.dora.controller;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.ConversationContext;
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

import javax.servlet.http.HttpServletRequest;

/**
 * The class-level DoraPermission covers every handler, and the four handlers under /task and
 * /admin/tasks also declare AGENT_MANAGE_EDIT.
 */
@RestController
@RequestMapping("/ai/agent/scheduled")
@DoraPermission
public class ScheduledTaskController {

    /**
     * Both services are looked up from ConversationContext once, when the controller instance is
     * constructed, and are then shared by every request it handles.
     */
    private final ScheduledPushTaskService taskService = ConversationContext.getBean(ScheduledPushTaskService.class);
    private final UserLanguageConfigService languageService =
            ConversationContext.getBean(UserLanguageConfigService.class);

    /**
     * Both filters are optional, so either may arrive as null and is forwarded unchanged. The
     * locale is resolved from the same authority and request, so the service gets the caller's
     * identity and language together.
     */
    @GetMapping("/user-tasks")
    public Response queryUserTasks(@RequestParam(required = false) String source,
                             @RequestParam(required = false) String agentId,
                             HttpServletRequest httpRequest) {
        checkScheduledTaskFunctionPoint();
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
        return Response.ok(taskService.queryUserTasks(
                source,
                agentId,
                userAuthority,
                languageService.resolveLocale(userAuthority, httpRequest)));
    }

    /**
     * The service receives the caller's authority together with the path taskId, so what a given
     * user may read is decided there, not in this handler.
     */
    @GetMapping("/task/detail/{taskId}")
    public Response getTaskDetail(@PathVariable String taskId,
                                  HttpServletRequest httpRequest) {
        checkScheduledTaskFunctionPoint();
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
        return Response.ok(taskService.getTaskDetail(
                taskId,
                userAuthority,
                languageService.resolveLocale(userAuthority, httpRequest)));
    }

    /**
     * The body becomes a bean with a null id, and no user IDs are copied onto it, unlike
     * createAgentPush.
     */
    @PostMapping("/subscription")
    public Response createUserSubscription(@RequestBody CreateUserSubscriptionRequest request,
                                          HttpServletRequest httpRequest) {
        checkScheduledTaskFunctionPoint();
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
        taskService.createUserSubscription(
                toSubscriptionBean(request),
                userAuthority,
                languageService.resolveLocale(userAuthority, httpRequest));
        return Response.success();
    }

    /**
     * The bean's id is taken from the path variable, not from the body, and the locale is resolved
     * just as for creation.
     */
    @PutMapping("/subscription/{taskId}")
    public Response updateUserSubscription(@PathVariable String taskId,
                                          @RequestBody UpdateUserSubscriptionRequest request,
                                          HttpServletRequest httpRequest) {
        checkScheduledTaskFunctionPoint();
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
        taskService.updateUserSubscription(
                toSubscriptionBean(request, taskId),
                userAuthority,
                languageService.resolveLocale(userAuthority, httpRequest));
        return Response.success();
    }

    /**
     * Deletion, deactivation and activation need only the id and the caller. No locale is resolved
     * because Response.success() returns no data.
     */
    @DeleteMapping("/subscription/{taskId}")
    public Response deleteUserSubscription(@PathVariable String taskId,
                                          HttpServletRequest httpRequest) {
        checkScheduledTaskFunctionPoint();
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
        taskService.deleteUserSubscription(taskId, userAuthority);
        return Response.success();
    }

    /**
     * Deactivate and activate are separate PUT endpoints rather than one toggle, so repeating
     * either call sends the same request to the service each time.
     */
    @PutMapping("/subscription/{taskId}/deactivate")
    public Response deactivateUserSubscription(@PathVariable String taskId,
                                              HttpServletRequest httpRequest) {
        checkScheduledTaskFunctionPoint();
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
        taskService.deactivateUserSubscription(taskId, userAuthority);
        return Response.success();
    }

    @PutMapping("/subscription/{taskId}/activate")
    public Response activateUserSubscription(@PathVariable String taskId,
                                              HttpServletRequest httpRequest) {
        checkScheduledTaskFunctionPoint();
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
        taskService.activateUserSubscription(taskId, userAuthority);
        return Response.success();
    }

    /**
     * Only the receiveEnabled flag is read from the body and passed through with the task id and
     * caller. The body must be present, since its flag is read directly.
     */
    @PutMapping("/user-preference/{taskId}")
    public Response toggleUserPreference(@PathVariable String taskId,
                                        @RequestBody ToggleReceivePreferenceRequest request,
                                        HttpServletRequest httpRequest) {
        checkScheduledTaskFunctionPoint();
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
        taskService.toggleUserReceivePreference(taskId, request.isReceiveEnabled(), userAuthority);
        return Response.success();
    }

    /**
     * Besides the class-level permission, this handler needs AGENT_MANAGE_EDIT. The bean gets a
     * null id and the recipient IDs extracted from the request's user objects.
     */
    @PostMapping("/task")
    @DoraPermission(DoraPermissionCode.AGENT_MANAGE_EDIT)
    public Response createAgentPush(@RequestBody CreateAgentPushRequest request,
                                   HttpServletRequest httpRequest) {
        checkScheduledTaskFunctionPoint();
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
        taskService.createAgentPush(
                toAgentPushBean(request),
                userAuthority,
                languageService.resolveLocale(userAuthority, httpRequest));
        return Response.success();
    }

    /**
     * Unlike the subscription update, the task id is read from the request body rather than the
     * path, and the service method called is updateAdminTask.
     */
    @PutMapping("/task")
    @DoraPermission(DoraPermissionCode.AGENT_MANAGE_EDIT)
    public Response updateAgentPush(@RequestBody UpdateAgentPushRequest request,
                                   HttpServletRequest httpRequest) {
        checkScheduledTaskFunctionPoint();
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
        taskService.updateAdminTask(
                toAgentPushBean(request, request.getTaskId()),
                userAuthority,
                languageService.resolveLocale(userAuthority, httpRequest));
        return Response.success();
    }

    /**
     * Here taskId is a query parameter. With Spring's default required=true, a request without it
     * is rejected before this handler runs.
     */
    @DeleteMapping("/task")
    @DoraPermission(DoraPermissionCode.AGENT_MANAGE_EDIT)
    public Response deleteAgentPush(@RequestParam String taskId,
                                   HttpServletRequest httpRequest) {
        checkScheduledTaskFunctionPoint();
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
        taskService.deleteAdminTask(taskId, userAuthority);
        return Response.success();
    }

    /**
     * Paging defaults to page 1 and size 20 when the parameters are absent. The three filters are
     * optional and forwarded as given, null included. Page and size are not range-checked here, so
     * whatever the client sends reaches the service unchanged.
     */
    @GetMapping("/admin/tasks")
    @DoraPermission(DoraPermissionCode.AGENT_MANAGE_EDIT)
    public Response queryAdminTasks(@RequestParam(required = false) String agentId,
                              @RequestParam(required = false) String taskName,
                              @RequestParam(required = false) String type,
                              @RequestParam(defaultValue = "1") int page,
                              @RequestParam(defaultValue = "20") int size,
                              HttpServletRequest httpRequest) {
        checkScheduledTaskFunctionPoint();
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
        return Response.ok(taskService.queryAdminTasks(
                agentId,
                taskName,
                type,
                page,
                size,
                userAuthority,
                languageService.resolveLocale(userAuthority, httpRequest)));
    }

    /**
     * Copies every scheduling field from the create request, leaves id explicitly null, and turns
     * the request's user objects into plain IDs through resolveUserIds.
     */
    private ScheduledPushTaskBean toAgentPushBean(CreateAgentPushRequest request) {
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
        bean.setUserIds(resolveUserIds(request.getUsers()));
        return bean;
    }

    /**
     * Same mapping as the create variant, except that id is set from the supplied taskId. The two
     * methods stay parallel, so a field added to one should also be added to the other.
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
     * Always returns a non-null, mutable list: a null or empty input gives an empty list, and null
     * entries are skipped. Example: users [A, null, B] yields the IDs of A and B, in that order.
     * Each remaining entry's getUserId() is added as returned, without deduplication.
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
     * Same field copy as toAgentPushBean but without user IDs; id is explicitly null for a new
     * subscription.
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
     * Update counterpart with id from the path variable; like the create variant, it sets no user
     * IDs.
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
     * Runs two function-point checks in sequence, ALERT_SCHEDULED_TASK then
     * SKILL_CONVERSATION_SUB. Every handler calls this first, before building the user, so a
     * request reaches the service only after both checks return.
     */
    private void checkScheduledTaskFunctionPoint() {
        DoraFunctionPoint.ALERT_SCHEDULED_TASK.checkSupport();
        DoraFunctionPoint.SKILL_CONVERSATION_SUB.checkSupport();
    }
}
