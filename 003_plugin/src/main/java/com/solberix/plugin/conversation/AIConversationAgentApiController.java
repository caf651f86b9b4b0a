/*
 * Exposes two login-checked endpoints for agent chat: one opens a conversation session and returns
 * its id, the other streams a reply as server-sent events. Both act under an authority from
 * UserAuthorityUtil.constructAdminAuthority. The chat body is read into AgentRequestDTO and
 * Message, then copied into an AgentRequestBean. ChatService.agentChat is then called with that
 * bean and the session id taken from the HTTP request.
 */
package com.solberix.plugin.conversation;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.api.response.OpenSessionResponse;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.SessionDTO;
import com.solberix.plugin.conversation.dto.datatag.DataTagDTO;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.service.ChatService;
import com.solberix.plugin.conversation.service.ConversationDataTagService;
import com.solberix.plugin.conversation.service.ConversationSessionService;
import com.solberix.plugin.conversation.session.BIThreadLocalCleaner;
import com.solberix.plugin.conversation.session.agent.request.AgentRequestBean;
import com.solberix.plugin.conversation.util.RequestUtils;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.fr.decision.webservice.Response;
import com.fr.decision.webservice.annotation.LoginStatusChecker;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

@RestController
@LoginStatusChecker(required = true)
@RequestMapping("/v1/ai/conversation/agent/api")
public class AIConversationAgentApiController {

    /**
     * Emitter timeout in milliseconds: 600 * 1000 = 600000, that is ten minutes for one streamed
     * reply.
     */
    public static final long SSE_TIMEOUT = 600 * 1000;

    /**
     * Resolved from ConversationContext when the controller is constructed, so these beans must
     * already be available at that point.
     */
    private final ChatService chatService = ConversationContext.getBean(ChatService.class);
    private final ConversationDataTagService dataTagService = ConversationContext.getBean(ConversationDataTagService.class);
    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);
    private final ConversationSessionService sessionService = ConversationContext.getBean(ConversationSessionService.class);

    /**
     * 开启会话接口，返回会话 ID
     * @param userName
     * @return
     */
    @PostMapping("/open/session")
    public Response openSession(@RequestBody String userName) {
        // Failures raised in the lambda go through aiExceptionHandler.handleException together
        // with the message "open session error".
        return aiExceptionHandler.handleException(() -> {
            try{
                UserAuthority userAuthority = UserAuthorityUtil.constructAdminAuthority();
                // Keeps only data tags whose name equals the fixed tag name exactly, including
                // case and whitespace.
                List<DataTagDTO> dataTagDTOList = dataTagService.getAllDataTagWithAuth(userAuthority).stream()
                        .filter(d -> d.getTagName().equals("KnowHow智能问数")).collect(Collectors.toList());
                // Uses the first matching tag; if none matched, get(0) throws
                // IndexOutOfBoundsException inside the handled lambda.
                SessionDTO sessionDTO = sessionService.openSessionByTagId(dataTagDTOList.get(0).getTagId(), userAuthority);
                OpenSessionResponse openSessionResponse = OpenSessionResponse.fromSessionDTO(sessionDTO);
                return Response.ok(openSessionResponse.getChatSessionId());
            }finally {
                // Runs whether the session opens or an exception propagates, so thread-local state
                // from this request is cleared before the handler returns.
                BIThreadLocalCleaner.clean();
            }
        }, "open session error");
    }

    @PostMapping(value = "/chat", produces = "text/event-stream")
    public SseEmitter getAgentStreamReport(@RequestBody AgentRequestDTO agentRequestDTO, HttpServletRequest request) {

        // Created first and passed into agentChat so events can be sent through it; returning it
        // keeps the response open for up to SSE_TIMEOUT.
        SseEmitter emitter = new SseEmitter(SSE_TIMEOUT);
        String chatSessionId = RequestUtils.getChatSessionId(request);
        UserAuthority userAuthority = UserAuthorityUtil.constructAdminAuthority();

        // A null request body converts to a null bean, which is passed on to agentChat as it is.
        AgentRequestBean agentRequestBean = convertToBean(agentRequestDTO);
        chatService.agentChat(agentRequestBean, chatSessionId, userAuthority, emitter);
        return emitter;
    }

    /**
     * Renames fields while copying: name_en becomes userName and conversation_id becomes queryId.
     * A null messages list leaves the bean's list unset, while null entries become null elements.
     */
    private static AgentRequestBean convertToBean(AgentRequestDTO dto) {
        if (dto == null) {
            return null;
        }
        AgentRequestBean bean = new AgentRequestBean();
        bean.setModel(dto.getModel());
        bean.setUserName(dto.getName_en());
        Message message = dto.getMessage();
        bean.setMessage(convertMessage(message));
        List<Message> messages = dto.getMessages();
        if (messages != null) {
            List<AgentRequestBean.Message> messageList = new ArrayList<>();
            for (Message m : messages) {
                messageList.add(convertMessage(m));
            }
            bean.setMessages(messageList);
        }
        bean.setQueryId(dto.getConversation_id());
        // These flags are primitives, so a request that omits them yields false.
        bean.setStream(dto.isStream());
        bean.setThink(dto.isThink());
        bean.setOnline(dto.isOnline());
        return bean;
    }

    private static AgentRequestBean.Message convertMessage(Message m) {
        if (m == null) {
            return null;
        }
        AgentRequestBean.Message beanMessage = new AgentRequestBean.Message();
        beanMessage.setRole(m.getRole());
        beanMessage.setContent(m.getContent());
        beanMessage.setReasoningContent(m.getReasoning_content());
        return beanMessage;
    }

    @Data
    public static class AgentRequestDTO {
        private String model;
        private String name_en;
        private Message message;
        private List<Message> messages;
        private String conversation_id;
        private boolean stream;
        private boolean think;
        private boolean online;
    }

    @Data
    public static class Message {
        private String role;
        private String content;
        private String reasoning_content;
    }

}
