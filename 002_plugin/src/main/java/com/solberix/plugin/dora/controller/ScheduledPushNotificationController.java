/*
 * Serves scheduled push notifications to the logged-in user: it opens and closes SSE connections,
 * counts unread notifications and marks an agent's notifications as read. Every endpoint first
 * checks that two licensed function points are supported. connect registers an emitter under the
 * caller's user id and a connection id, then on a background thread sends an "sse_connected" event
 * carrying that id and pushes any unread notifications. close later takes the same user id and
 * client id pair to end the connection.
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
 * Scheduled push notification query and management APIs.
 */
@RestController
@RequestMapping("/ai/agent/scheduled/notification")
@DoraPermission
public class ScheduledPushNotificationController {

    /**
     * The same service registers emitters in connect and closes them in close, both keyed by the
     * caller's user id and a connection id.
     */
    private final ScheduledPushSseService sseManager =
            ConversationContext.getBean(ScheduledPushSseService.class);
    private final ScheduledPushNotificationService notificationService =
            ConversationContext.getBean(ScheduledPushNotificationService.class);

    @PostMapping("/sse")
    public SseEmitter connect(HttpServletRequest httpRequest,
                              HttpServletResponse httpResponse,
                              @RequestParam(value = "clientId", required = false) String clientId) {
        // The license check runs before the user is built or any header is set, so an unsupported
        // deployment does nothing else.
        checkFunctionPoint();
        final UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
        // The headers are set on the raw servlet response before the emitter is registered and
        // returned, so the stream is sent as text/event-stream without caching.
        setSseHeaders(httpResponse);

        // A client-supplied id is reused so the client can later close this connection with it; a
        // blank or missing id gets a random UUID, which the client learns from the connected
        // event.
        final String connectionId = StringUtils.defaultIfBlank(clientId, UUID.randomUUID().toString());
        // The timeout is in milliseconds: 1800000 ms is 30 minutes.
        final SseEmitter emitter = sseManager.register(userAuthority.getUserId(), connectionId, 1800000L);
        // runAsync uses the common ForkJoinPool, so the emitter is returned without waiting for
        // the first send; the returned future is not kept, so nothing observes its outcome.
        CompletableFuture.runAsync(new Runnable() {
            @Override
            public void run() {
                sendConnectedEvent(emitter, connectionId);
                // This runs on the same background thread, after the connected-event attempt.
                notificationService.pushUnreadNotifications(userAuthority);
            }
        });
        return emitter;
    }

    @GetMapping("/unread-count")
    public Response countUnread(HttpServletRequest httpRequest) {
        checkFunctionPoint();
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
        // Unread notifications are counted by the caller's user id only.
        return Response.ok(notificationService.countUnread(userAuthority.getUserId()));
    }

    @PostMapping("/read")
    public Response markAgentNotificationsRead(@RequestParam(value = "agentType", required = false) String agentType,
                                               @RequestParam(value = "agentId", required = false) String agentId,
                                               HttpServletRequest httpRequest) {
        checkFunctionPoint();
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
        // agentId is optional and may be null; the user id scopes the update to the caller, and
        // the third argument is passed as null.
        return Response.ok(notificationService.markAgentNotificationsRead(
                agentId,
                userAuthority.getUserId(),
                null
        ));
    }

    @PostMapping("/sse/close")
    public Response close(HttpServletRequest httpRequest, @RequestParam("clientId") String clientId) {
        checkFunctionPoint();
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpRequest);
        // The close call is scoped to the caller's user id together with the required clientId,
        // and whatever close returns is wrapped in the response.
        return Response.ok(sseManager.close(userAuthority.getUserId(), clientId));
    }

    /**
     * Sends a named "sse_connected" event whose data is the connection id. Any send failure is
     * caught, logged at info level and followed by emitter.complete(), which ends the stream. The
     * exception is not rethrown, since this runs on the async thread where nothing would observe
     * it.
     */
    private void sendConnectedEvent(SseEmitter emitter, String connectionId) {
        try {
            emitter.send(SseEmitter.event()
                    .name("sse_connected")
                    .data(connectionId));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().info(
                    "Scheduled push SSE connected event failed, connectionId={}",
                    connectionId
            );
            emitter.complete();
        }
    }

    /**
     * These are standard SSE response settings. X-Accel-Buffering "no" is a reverse-proxy header
     * that turns off response buffering, so events reach the client as they are sent.
     */
    private void setSseHeaders(HttpServletResponse response) {
        response.setContentType("text/event-stream");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Connection", "keep-alive");
        response.setHeader("X-Accel-Buffering", "no");
    }

    /**
     * Every public endpoint calls this first; both function points are checked, scheduled-task
     * alerting and then skill conversation, in that order.
     */
    private void checkFunctionPoint() {
        DoraFunctionPoint.ALERT_SCHEDULED_TASK.checkSupport();
        DoraFunctionPoint.SKILL_CONVERSATION_SUB.checkSupport();
    }
}
