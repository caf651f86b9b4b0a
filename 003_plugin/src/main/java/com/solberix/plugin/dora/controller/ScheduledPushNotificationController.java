/*
 * Runs a per-user server-sent-event notification stream for scheduled pushes, plus an unread count
 * and a mark-as-read action. Connecting registers an emitter with the SSE service under the user
 * id and a connection id and returns it at once. A background task then sends an sse_connected
 * event carrying that id before pushing unread notifications. The close endpoint takes the same id
 * back as clientId. Every endpoint first checks two function points and builds the caller's
 * authority.
 */
package com.solberix.plugin.dora.controller;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.service.scheduled.ScheduledPushNotificationService;
import com.solberix.plugin.dora.agent.service.scheduled.ScheduledPushSseService;
import com.solberix.plugin.dora.auth.annotation.DoraPermission;
import com.solberix.plugin.dora.lic.DoraFunctionPoint;
import com.fr.decision.webservice.Response;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RequestParam;
import com.fr.third.springframework.web.bind.annotation.RestController;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 定时推送通知SSE控制器
 */
@RestController
@RequestMapping("/ai/agent/scheduled/notification")
@DoraPermission
public class ScheduledPushNotificationController {

    private final ScheduledPushSseService sseManager = ConversationContext.getBean(ScheduledPushSseService.class);

    private final ScheduledPushNotificationService notificationService = ConversationContext.getBean(ScheduledPushNotificationService.class);

    /**
     * 建立通知流
     */
    @PostMapping("/sse")
    public SseEmitter connect(HttpServletRequest httpRequest,
                              HttpServletResponse httpResponse,
                              @RequestParam(value = "clientId", required = false) String clientId) {
        checkFunctionPoint();
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
        setSseHeaders(httpResponse);
        // A null, empty or whitespace-only clientId falls back to a random UUID, while a supplied
        // id is reused as is.
        String connectionId = StringUtils.defaultIfBlank(clientId, UUID.randomUUID().toString());
        // The third argument is 30 × 60 × 1000 = 1,800,000 ms, which is 30 minutes.
        SseEmitter emitter = sseManager.register(userAuthority.getUserId(), connectionId, 30 * 60 * 1000L);
        // runAsync without an executor uses the common ForkJoinPool, and the emitter is returned
        // without waiting for these sends. Failures in sendConnectedEvent are caught, so the
        // unread push still runs afterwards.
        CompletableFuture.runAsync(new Runnable() {
            @Override
            public void run() {
                sendConnectedEvent(emitter, connectionId);
                notificationService.pushUnreadNotifications(userAuthority);
            }
        });
        return emitter;
    }

    /**
     * 查询未读数量
     */
    @GetMapping("/unread-count")
    public Response countUnread(HttpServletRequest httpRequest) {
        checkFunctionPoint();
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
        return Response.ok(notificationService.countUnread(userAuthority.getUserId()));
    }

    /**
     * 将 wrapped 智能体标记为已读
     */
    @PostMapping("/wrapped/read")
    public Response markWrappedAgentRead(HttpServletRequest httpRequest) {
        checkFunctionPoint();
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
        return Response.ok(notificationService.markWrappedAgentRead(userAuthority.getUserId()));
    }

    /**
     * 关闭通知流
     */
    @PostMapping("/sse/close")
    public Response close(HttpServletRequest httpRequest, @RequestParam("clientId") String clientId) {
        checkFunctionPoint();
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
        // clientId is required here; it is the connection id chosen at connect time and announced
        // in the sse_connected event.
        return Response.ok(sseManager.close(userAuthority.getUserId(), clientId));
    }

    /**
     * A failed send is logged at info level and completes the emitter, which ends the stream. The
     * exception is not rethrown.
     */
    private void sendConnectedEvent(SseEmitter emitter, String connectionId) {
        try {
            emitter.send(SseEmitter.event()
                    .name("sse_connected")
                    .data(connectionId));
        } catch (Exception ex) {
            FineLoggerFactory.getLogger().info("Scheduled push SSE connected event failed, connectionId={}", connectionId);
            emitter.complete();
        }
    }

    private void setSseHeaders(HttpServletResponse response) {
        // X-Accel-Buffering: no tells an nginx proxy not to buffer the stream, and no-cache keeps
        // intermediaries from storing it, so events reach the client as they are sent.
        response.setContentType("text/event-stream");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Connection", "keep-alive");
        response.setHeader("X-Accel-Buffering", "no");
    }

    private void checkFunctionPoint() {
        DoraFunctionPoint.ALERT_SCHEDULED_TASK.checkSupport();
        DoraFunctionPoint.SKILL_CONVERSATION_SUB.checkSupport();
    }
}
