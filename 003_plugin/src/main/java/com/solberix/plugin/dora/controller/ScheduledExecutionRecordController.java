/*
 * Serves read-only lookups of scheduled-push execution history: a paged list of records for one
 * task, and the detail of a single record. Both endpoints check two function points and build the
 * caller's authority from the request before delegating to the execution record service. The
 * service's result becomes the response payload.
 */
package com.solberix.plugin.dora.controller;

import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.service.scheduled.ScheduledPushExecutionRecordService;
import com.solberix.plugin.dora.auth.annotation.DoraPermission;
import com.solberix.plugin.dora.lic.DoraFunctionPoint;
import com.fr.decision.webservice.Response;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PathVariable;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RequestParam;
import com.fr.third.springframework.web.bind.annotation.RestController;

import javax.servlet.http.HttpServletRequest;

/**
 * 任务历史记录控制器
 */
@RestController
@RequestMapping("/ai/agent/scheduled/execution/records")
@DoraPermission
public class ScheduledExecutionRecordController {

    private final ScheduledPushExecutionRecordService executionRecordService = ConversationContext.getBean(ScheduledPushExecutionRecordService.class);

    /**
     * 分页查询历史记录
     */
    @GetMapping("/{taskId}")
    public Response queryRecords(@PathVariable String taskId,
                                 @RequestParam(defaultValue = "1") int page,
                                 @RequestParam(defaultValue = "20") int size,
                                 HttpServletRequest httpRequest) {
        // The function-point check runs before the authority is built and before any record is
        // read.
        checkFunctionPoint();
        UserAuthorityUtil.constructUser(httpRequest);
        // Omitted page and size default to 1 and 20 and are passed through unchanged, so paging
        // bounds are left to the service. The query is keyed only by taskId.
        return Response.ok(executionRecordService.queryExecutionRecords(taskId, page, size));
    }

    /**
     * 获取历史记录详情
     */
    @GetMapping("/detail/{recordId}")
    public Response getRecordDetail(@PathVariable String recordId,
                                    HttpServletRequest httpRequest) {
        checkFunctionPoint();
        UserAuthorityUtil.constructUser(httpRequest);
        return Response.ok(executionRecordService.getExecutionRecord(recordId));
    }

    /**
     * Shared by both endpoints; checks ALERT_SCHEDULED_TASK and then SKILL_CONVERSATION_SUB, in
     * that order.
     */
    private void checkFunctionPoint() {
        DoraFunctionPoint.ALERT_SCHEDULED_TASK.checkSupport();
        DoraFunctionPoint.SKILL_CONVERSATION_SUB.checkSupport();
    }
}
