/*
 * Manages a user's conversation history: listing sessions, deleting and updating them in batch,
 * fetching per-query snapshots, listing a session's query ids, and tracking read status. Each
 * endpoint binds its JSON body to a small nested DTO, calls ConversationSessionHistoryService
 * inside the shared ExceptionHandler, and wraps the result in Response.ok or Response.success.
 * Endpoints scoped to a user build a UserAuthority from the request first; the others pass on only
 * the ids they receive. The snapshot endpoint alone returns a DeferredResult, so its work
 * completes off the request thread.
 */
package com.solberix.plugin.conversation;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.annotation.ConversationVisitRefer;
import com.solberix.plugin.conversation.async.DeferredResultExecutor;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.history.SessionHistoryInfoDTO;
import com.solberix.plugin.conversation.dto.history.SessionHistoryRoundDTO;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.service.ConversationSessionHistoryService;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.fr.decision.webservice.Response;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PathVariable;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;
import com.fr.third.springframework.web.context.request.async.DeferredResult;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.jetbrains.annotations.Nullable;

/**
 * 会话历史管理
 */
@RestController
@ConversationVisitRefer(refer = "plugin-bi-intelligent-qa")
@RequestMapping("/ai/conversation/history")
public class ConversationSessionHistoryController {
    /**
     * Both beans come from ConversationContext during construction, so the context has to hold
     * them before this controller is created.
     */
    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);
    private final ConversationSessionHistoryService sessionHistoryService = ConversationContext.getBean(ConversationSessionHistoryService.class);

    /**
     * 获取会话列表信息
     */
    @GetMapping("/session/list")
    public Response getSessionHistoryItems(HttpServletRequest request) {
        // Uses handleException, which takes only the work and a message, with no fallback
        // supplier.
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            return Response.ok(sessionHistoryService.getHistoryItemsInfoByUserId(userAuthority));
        }, "Get session history list error");
    }

    /**
     * 删除会话信息
     */
    @PostMapping("/session/list/delete")
    public Response deleteSessionHistoryItem(HttpServletRequest request, @RequestBody SessionHistoryIdsRequestDTO sessionHistoryIdsRequestDTO) {
        return aiExceptionHandler.handleException(() -> {
            // Only the ids from the body are passed, with no user authority, and the flag is set
            // to true.
            sessionHistoryService.deleteHistoryItems(sessionHistoryIdsRequestDTO.getSessionIds(), true);
            return Response.success();
        }, "Delete session history item error");
    }

    /**
     * 批量更新历史会话信息
     */
    @PostMapping("/session/list/update")
    public Response updateSessionHistoryItemInfo(HttpServletRequest request, @RequestBody SessionHistoryInfoUpdateRequestDTO sessionHistoryInfoUpdateRequestDTO) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            // The whole list is applied in a single call, together with the caller's authority.
            sessionHistoryService.updateHistoryItemInfo(sessionHistoryInfoUpdateRequestDTO.getSessionInfoList(), userAuthority);
            return Response.success();
        }, "Update session history item info error");
    }

    /**
     * 通过queryIds获取会话中对应的历史聊天消息快照
     */
    @PostMapping("/session/snapshot")
    public DeferredResult<Response> getSessionHistorySnapshot(HttpServletRequest request, @RequestBody SessionHistorySnapshotRequestDTO sessionHistorySnapshotRequestDTO) {
        // The route string labels the task for DeferredResultExecutor. The handler runs inside the
        // deferred task, so exceptions from the service are handled within that task.
        return DeferredResultExecutor.execute("/session/snapshot", () -> aiExceptionHandler.handleException(() -> {
            List<SessionHistoryRoundDTO> sessionHistoryRoundDTOS = sessionHistoryService
                    .getHistoryRoundSnapshots(sessionHistorySnapshotRequestDTO.getSessionId(), sessionHistorySnapshotRequestDTO.getQueryIds());
            // The rounds are wrapped so the JSON body carries them under historySnapshots.
            return Response.ok(new SessionHistoryRoundsResponseDTO(sessionHistoryRoundDTOS));
        }, "Get session history rounds snapshot error"));
    }

    /**
     * 获取会话的历史query对话ID
     */
    @GetMapping("/session/query/ids/{sessionId}")
    public Response getSessionHistoryQueryIds(HttpServletRequest request, @PathVariable String sessionId) {
        return aiExceptionHandler.handleException(() -> {
            // The ids are wrapped as queryIds in a response object rather than returned as a bare
            // array.
            List<String> queryIds = sessionHistoryService.getHistoryQueryIds(sessionId);
            SessionHistoryQueryIdsResponseDTO responseDTO = new SessionHistoryQueryIdsResponseDTO(queryIds);
            return Response.ok(responseDTO);
        }, "Get session history query ids error");
    }

    /**
     * 确认会话中对话消息已读
     */
    @PostMapping("/session/read/status/confirm")
    public Response updateSessionHistoryReadStatus(HttpServletRequest request, @RequestBody SessionHistoryReadStatusRequestDTO sessionHistoryReadStatusRequestDTO) {
        return aiExceptionHandler.handleException(() -> {
            // queryId may be null, since its DTO field is marked @Nullable; both values are passed
            // on unchecked.
            sessionHistoryService.confirmHistoryReadStatus(sessionHistoryReadStatusRequestDTO.getSessionId(), sessionHistoryReadStatusRequestDTO.getQueryId());
            return Response.success();
        }, "Confirm session read status error");
    }

    /**
     * 获取所有会话的已读状态
     */
    @GetMapping("/session/read/status/list")
    public Response getSessionHistoryReadStatus(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            // Read states for all of the caller's sessions, looked up by the authority built from
            // the request.
            return Response.ok(sessionHistoryService.getAllHistorySessionReadStatus(userAuthority));
        }, "Get session read status list error");
    }

    @Data
    private static class SessionHistoryIdsRequestDTO {
        private List<String> sessionIds;
    }

    @Data
    private static class SessionHistorySnapshotRequestDTO {
        /**
         * The session the requested snapshots belong to; queryIds picks which rounds to return.
         */
        private String sessionId;
        private List<String> queryIds;
    }

    @Data
    private static class SessionHistoryReadStatusRequestDTO {
        private String sessionId;
        /**
         * May be absent from the request body.
         */
        @Nullable
        private String queryId;
    }

    @Data
    private static class SessionHistoryInfoUpdateRequestDTO {
        private List<SessionHistoryInfoDTO> sessionInfoList;
    }

    /**
     * Its all-args constructor lets the controller build this response straight from the id list.
     */
    @Data
    @AllArgsConstructor
    private static class SessionHistoryQueryIdsResponseDTO {
        private List<String> queryIds;
    }

    /**
     * Public, unlike the other nested DTOs; serves as the snapshot endpoint's response body.
     */
    @Data
    @AllArgsConstructor
    public static class SessionHistoryRoundsResponseDTO {
        private List<SessionHistoryRoundDTO> historySnapshots;

    }

}
