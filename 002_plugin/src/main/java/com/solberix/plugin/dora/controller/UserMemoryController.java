package com.solberix.plugin.dora.controller;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.service.memory.UserMemoryService;
import com.solberix.plugin.dora.auth.annotation.DoraPermission;
import com.solberix.plugin.dora.controller.request.UserMemoryFactCreateRequest;
import com.solberix.plugin.dora.controller.request.UserMemoryFactUpdateRequest;
import com.solberix.plugin.dora.controller.request.UserMemorySummariesUpdateRequest;
import com.solberix.plugin.dora.controller.request.UserMemorySummarySectionRequest;
import com.fr.decision.webservice.Response;
import com.fr.decision.webservice.annotation.LoginStatusChecker;
import com.fr.decision.webservice.v10.login.TokenResource;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PathVariable;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RequestParam;
import com.fr.third.springframework.web.bind.annotation.RestController;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 面向当前用户的全局用户级记忆接口。
 */
@RestController
@RequestMapping("/dora/agent/memories")
@LoginStatusChecker(tokenResource = TokenResource.COOKIE)
@DoraPermission
public class UserMemoryController {

    /**
     * 异常处理入口。
     */
    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);

    /**
     * 用户级记忆服务。
     */
    private final UserMemoryService userMemoryService = ConversationContext.getBean(UserMemoryService.class);

    /**
     * 开启或关闭记忆管理功能。
     *
     * @param request HTTP 请求
     * @param enabled true 时开启记忆管理，false 时关闭
     * @return 状态码
     */
    @GetMapping("/management")
    public Response updateMemoryManagement(HttpServletRequest request, @RequestParam("enabled") boolean enabled) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            userMemoryService.setMemoryManagementEnabled(userAuthority, enabled);
            return Response.success();
        }, "update memory management config error");
    }

    /**
     * 查询当前用户与指定 Agent 的全局用户级记忆快照。
     *
     * @param request HTTP 请求
     * @param agentId Agent 标识
     * @return facts 与 summaries 的聚合结果
     */
    @GetMapping("/agents/{agentId}")
    public Response getAgentMemory(HttpServletRequest request, @PathVariable String agentId) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            return Response.ok(userMemoryService.getAgentMemory(userAuthority, agentId));
        }, "get user agent memory error");
    }

    /**
     * 管理员查询指定用户与 Agent 的全局用户级记忆快照。
     *
     * @param request HTTP 请求
     * @param targetUserId 目标用户标识
     * @param agentId Agent 标识
     * @return facts 与 summaries 的聚合结果
     */
    @GetMapping("/admin/users/{userId}/agents/{agentId}")
    public Response getAdminAgentMemory(HttpServletRequest request,
                                        @PathVariable("userId") String targetUserId,
                                        @PathVariable String agentId) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            return Response.ok(userMemoryService.getAdminAgentMemory(userAuthority, targetUserId, agentId));
        }, "get admin user agent memory error");
    }

    /**
     * 为当前用户创建一条 fact 记忆。
     *
     * @param request HTTP 请求
     * @param agentId Agent 标识
     * @param body 创建请求
     * @return 最新 facts 列表
     */
    @PostMapping("/agents/{agentId}/facts")
    public Response createFact(HttpServletRequest request,
                               @PathVariable String agentId,
                               @RequestBody UserMemoryFactCreateRequest body) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            return Response.ok(userMemoryService.createFact(userAuthority, agentId,
                    body == null ? null : body.getContent(),
                    body == null ? null : body.getCategory(),
                    body == null ? null : body.getConfidence()));
        }, "create user memory fact error");
    }

    /**
     * 管理员为指定用户创建一条 fact 记忆。
     *
     * @param request HTTP 请求
     * @param targetUserId 目标用户标识
     * @param agentId Agent 标识
     * @param body 创建请求
     * @return 最新 facts 列表
     */
    @PostMapping("/admin/users/{userId}/agents/{agentId}/facts")
    public Response createAdminFact(HttpServletRequest request,
                                    @PathVariable("userId") String targetUserId,
                                    @PathVariable String agentId,
                                    @RequestBody UserMemoryFactCreateRequest body) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            return Response.ok(userMemoryService.createAdminFact(userAuthority, targetUserId, agentId,
                    body == null ? null : body.getContent(),
                    body == null ? null : body.getCategory(),
                    body == null ? null : body.getConfidence()));
        }, "create admin user memory fact error");
    }

    /**
     * 更新当前用户的一条 fact 记忆。
     *
     * @param request HTTP 请求
     * @param agentId Agent 标识
     * @param factId fact 标识
     * @param body 更新请求
     * @return 最新 facts 列表
     */
    @PostMapping("/agents/{agentId}/facts/{factId}")
    public Response updateFact(HttpServletRequest request,
                               @PathVariable String agentId,
                               @PathVariable String factId,
                               @RequestBody UserMemoryFactUpdateRequest body) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            return Response.ok(userMemoryService.updateFact(userAuthority, agentId, factId,
                    body == null ? null : body.getContent(),
                    body == null ? null : body.getCategory(),
                    body == null ? null : body.getConfidence()));
        }, "update user memory fact error");
    }

    /**
     * 管理员更新指定用户的一条 fact 记忆。
     *
     * @param request HTTP 请求
     * @param targetUserId 目标用户标识
     * @param agentId Agent 标识
     * @param factId fact 标识
     * @param body 更新请求
     * @return 最新 facts 列表
     */
    @PostMapping("/admin/users/{userId}/agents/{agentId}/facts/{factId}")
    public Response updateAdminFact(HttpServletRequest request,
                                    @PathVariable("userId") String targetUserId,
                                    @PathVariable String agentId,
                                    @PathVariable String factId,
                                    @RequestBody UserMemoryFactUpdateRequest body) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            return Response.ok(userMemoryService.updateAdminFact(userAuthority, targetUserId, agentId, factId,
                    body == null ? null : body.getContent(),
                    body == null ? null : body.getCategory(),
                    body == null ? null : body.getConfidence()));
        }, "update admin user memory fact error");
    }

    /**
     * 更新当前用户的 summary section。
     *
     * @param request HTTP 请求
     * @param agentId Agent 标识
     * @param body summary 更新请求
     * @return 最新 summaries 结果
     */
    @PostMapping("/agents/{agentId}/summaries")
    public Response updateSummaries(HttpServletRequest request,
                                    @PathVariable String agentId,
                                    @RequestBody UserMemorySummariesUpdateRequest body) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            return Response.ok(userMemoryService.updateSummaries(userAuthority, agentId,
                    toSummaryMap(body == null ? null : body.getUser()),
                    toSummaryMap(body == null ? null : body.getHistory())));
        }, "update user memory summaries error");
    }

    /**
     * 管理员更新指定用户的 summary section。
     *
     * @param request HTTP 请求
     * @param targetUserId 目标用户标识
     * @param agentId Agent 标识
     * @param body summary 更新请求
     * @return 最新 summaries 结果
     */
    @PostMapping("/admin/users/{userId}/agents/{agentId}/summaries")
    public Response updateAdminSummaries(HttpServletRequest request,
                                         @PathVariable("userId") String targetUserId,
                                         @PathVariable String agentId,
                                         @RequestBody UserMemorySummariesUpdateRequest body) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            return Response.ok(userMemoryService.updateAdminSummaries(userAuthority, targetUserId, agentId,
                    toSummaryMap(body == null ? null : body.getUser()),
                    toSummaryMap(body == null ? null : body.getHistory())));
        }, "update admin user memory summaries error");
    }

    /**
     * 删除当前用户的一条 fact 记忆。
     *
     * @param request HTTP 请求
     * @param agentId Agent 标识
     * @param factId fact 标识
     * @return 最新 facts 列表
     */
    @PostMapping("/agents/{agentId}/facts/{factId}/delete")
    public Response deleteFact(HttpServletRequest request,
                               @PathVariable String agentId,
                               @PathVariable String factId) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            return Response.ok(userMemoryService.deleteFact(userAuthority, agentId, factId));
        }, "delete user memory fact error");
    }

    /**
     * 管理员删除指定用户的一条 fact 记忆。
     *
     * @param request HTTP 请求
     * @param targetUserId 目标用户标识
     * @param agentId Agent 标识
     * @param factId fact 标识
     * @return 最新 facts 列表
     */
    @PostMapping("/admin/users/{userId}/agents/{agentId}/facts/{factId}/delete")
    public Response deleteAdminFact(HttpServletRequest request,
                                    @PathVariable("userId") String targetUserId,
                                    @PathVariable String agentId,
                                    @PathVariable String factId) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            return Response.ok(userMemoryService.deleteAdminFact(userAuthority, targetUserId, agentId, factId));
        }, "delete admin user memory fact error");
    }

    /**
     * 清空当前用户与指定 Agent 的全部全局用户级记忆。
     *
     * @param request HTTP 请求
     * @param agentId Agent 标识
     * @return 清理后的记忆快照
     */
    @PostMapping("/agents/{agentId}/clear")
    public Response clearAgentMemory(HttpServletRequest request, @PathVariable String agentId) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            return Response.ok(userMemoryService.clearAgentMemory(userAuthority, agentId));
        }, "clear user agent memory error");
    }

    /**
     * 管理员清空指定用户与 Agent 的全部全局用户级记忆。
     *
     * @param request HTTP 请求
     * @param targetUserId 目标用户标识
     * @param agentId Agent 标识
     * @return 清理后的记忆快照
     */
    @PostMapping("/admin/users/{userId}/agents/{agentId}/clear")
    public Response clearAdminAgentMemory(HttpServletRequest request,
                                          @PathVariable("userId") String targetUserId,
                                          @PathVariable String agentId) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            return Response.ok(userMemoryService.clearAdminAgentMemory(userAuthority, targetUserId, agentId));
        }, "clear admin user agent memory error");
    }

    /**
     * 清空当前用户在全部 Agent 下的全局用户级记忆。
     *
     * @param request HTTP 请求
     * @return 清理后的记忆快照列表
     */
    @PostMapping("/clear")
    public Response clearAllAgentMemories(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            return Response.ok(userMemoryService.clearAllAgentMemories(userAuthority));
        }, "clear all user memories error");
    }

    /**
     * 将 summary section 请求对象转换为 section 到文本的映射。
     *
     * @param source summary section 请求映射
     * @return section 到文本的映射
     */
    private Map<String, String> toSummaryMap(Map<String, UserMemorySummarySectionRequest> source) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        if (source == null) {
            return result;
        }
        for (Map.Entry<String, UserMemorySummarySectionRequest> entry : source.entrySet()) {
            result.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue().getSummary());
        }
        return result;
    }
}
