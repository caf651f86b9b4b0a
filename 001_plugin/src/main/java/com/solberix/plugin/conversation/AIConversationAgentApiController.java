/*
 * Exposes two login-protected HTTP endpoints that let an agent open a conversation session and
 * then chat over a server-sent event stream. Its four services are looked up once in the
 * constructor from ConversationContext and shared by all requests. openSession acts with an admin
 * authority, takes the first data tag that authority can see, opens a session on it and returns
 * the new chat session id. The chat endpoint converts the snake_case request DTO into an
 * AgentRequestBean. It hands that bean, the session id read from the request and an SseEmitter to
 * ChatService.agentChat, then returns the emitter.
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

import javax.servlet.http.HttpServletRequest;

@RestController
@LoginStatusChecker(required = true)
@RequestMapping("/v1/ai/conversation/agent/api")
public class AIConversationAgentApiController {
    /**
     * Emitter timeout in milliseconds: 600000 ms is ten minutes.
     */
    public static final long SSE_TIMEOUT = 600000L;
    private final ChatService chatService;
    private final ConversationDataTagService dataTagService;
    private final ExceptionHandler aiExceptionHandler;
    private final ConversationSessionService sessionService;

    /**
     * Beans are resolved eagerly here, so ConversationContext must already hold them when the
     * controller is instantiated.
     */
    public AIConversationAgentApiController() {
        this.chatService = ConversationContext.getBean(ChatService.class);
        this.dataTagService = ConversationContext.getBean(ConversationDataTagService.class);
        this.aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);
        this.sessionService = ConversationContext.getBean(ConversationSessionService.class);
    }

    @PostMapping(value = "/open/session")
    public Response openSession(@RequestBody String userName) {
        return this.aiExceptionHandler.handleException(() -> {
            try {
                // The authority is the constructed admin one, not one derived from the caller.
                UserAuthority userAuthority = UserAuthorityUtil.constructAdminAuthority();
                List<DataTagDTO> dataTagDTOList = this.dataTagService.getAllDataTagWithAuth(userAuthority);
                // Takes the first element of the tag list, so the list's order decides which tag
                // is used; an empty list makes get(0) throw inside the lambda handed to
                // handleException.
                SessionDTO sessionDTO = this.sessionService.openSessionByTagId((dataTagDTOList.get(0)).getTagId(),
                        userAuthority);
                OpenSessionResponse openSessionResponse = OpenSessionResponse.fromSessionDTO(sessionDTO);
                return Response.ok(openSessionResponse.getChatSessionId());
            } finally {
                // The finally block clears thread-local state on both success and failure, before
                // control returns to handleException.
                BIThreadLocalCleaner.clean();
            }
        }, "open session error");
    }

    @PostMapping(value = "/chat", produces = {"text/event-stream"})
    public SseEmitter getAgentStreamReport(@RequestBody AgentRequestDTO agentRequestDTO,
                                           HttpServletRequest request) {
        SseEmitter emitter = new SseEmitter(SSE_TIMEOUT);
        // The session id comes from the HTTP request itself; conversation_id in the body is
        // carried separately as the bean's queryId.
        String chatSessionId = RequestUtils.getChatSessionId(request);
        UserAuthority userAuthority = UserAuthorityUtil.constructAdminAuthority();
        AgentRequestBean agentRequestBean = convertToBean(agentRequestDTO);
        // The emitter is given to agentChat before it is returned, so events are written to it by
        // the chat service rather than by this method.
        this.chatService.agentChat(agentRequestBean, chatSessionId,
                userAuthority,
                emitter);
        return emitter;
    }

    /**
     * Copies fields one by one, renaming name_en to userName and conversation_id to queryId; a
     * null DTO yields a null bean.
     */
    private static AgentRequestBean convertToBean(AgentRequestDTO dto) {
        if (dto == null) {
            return null;
        }
        AgentRequestBean bean = new AgentRequestBean();
        bean.setModel(dto.getModel());
        bean.setUserName(dto.getName_en());
        bean.setMessage(convertMessage(dto.getMessage()));
        // A null messages list leaves the bean's list unset rather than empty, and null elements
        // inside it become null entries through convertMessage.
        if (dto.getMessages() != null) {
            List<AgentRequestBean.Message> messageList = new ArrayList<AgentRequestBean.Message>();
            for (AIConversationAgentApiController.Message m : dto.getMessages()) {
                messageList.add(convertMessage(m));
            }
            bean.setMessages(messageList);
        }
        bean.setQueryId(dto.getConversation_id());
        bean.setStream(dto.isStream());
        bean.setThink(dto.isThink());
        bean.setOnline(dto.isOnline());
        return bean;
    }

    /**
     * Maps role and content directly and reasoning_content to reasoningContent; a null input
     * returns null.
     */
    private static AgentRequestBean.Message convertMessage(AIConversationAgentApiController.Message m) {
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
        /*
         * 模型id.
         * */
        private String model;
        /*
         * 用户名
         * */
        private String name_en;
        /*
         * 请求的消息内容.
         * */
        private AIConversationAgentApiController.Message message;
        /**
         * 聊天消息中的所有上下文.
         */
        private List<AIConversationAgentApiController.Message> messages;
        /**
         * 对话id.
         */
        private String conversation_id;
        /**
         * 是否流式展示.
         */
        private boolean stream;
        /**
         * 是否启用模型的深度思考模式.
         */
        private boolean think;
        /**
         * 是否启用联网搜索.
         */
        private boolean online;
    }

    @Data
    public static class Message {
        /*
         * content 的来源. user消息有user和system, 助手消息是assistant.
         * * */
        private String role;
        private String content;
        private String reasoning_content;
    }
}
