/*
 * Backs the question input of a chat session: recommend parses the POSTed body into QueryInputDTO
 * and asks ConversationInputService for word suggestions, while history returns earlier sentences
 * for the session and the current user. Both read the chat session id from the request through
 * RequestUtils and run inside the shared ExceptionHandler with an error label. The VisitRefer key
 * equals the system option id that ConversationAuthComponent registers.
 */
package com.solberix.plugin.conversation;

import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.input.QueryInputDTO;
import com.solberix.plugin.conversation.dto.input.QueryOutputDTO;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.model.ModelUtils;
import com.solberix.plugin.conversation.service.ConversationInputService;
import com.solberix.plugin.conversation.util.RequestUtils;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.fr.decision.webservice.Response;
import com.fr.decision.webservice.annotation.VisitRefer;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;

import javax.servlet.http.HttpServletRequest;

/**
 * 智能问答输入相关接口
 */
@RestController
@VisitRefer(refer = "plugin-bi-intelligent-qa")
@RequestMapping("/ai/conversation/session/input")
public class AIConversationInputController {

    private final ConversationInputService inputService = ConversationContext.getBean(ConversationInputService.class);

    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);

    @PostMapping(value = "/recommend")
    public Response recommend(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            final String requestBody = RequestUtils.getRequestBody(request);
            final String chatSessionId = RequestUtils.getChatSessionId(request);
            QueryInputDTO queryInputDTO = ModelUtils.readMapperValue(requestBody, QueryInputDTO.class);
            // The service receives the parsed input and the session id together, and its result
            // object becomes the response data unchanged.
            QueryOutputDTO queryTokenDTOS = inputService.recommendWords(queryInputDTO, chatSessionId);
            return Response.ok(queryTokenDTOS);
        }, "cut error");
    }

    @GetMapping(value = "/history")
    public Response getHistory(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            final String chatSessionId = RequestUtils.getChatSessionId(request);
            // The user is built from the same request, so the history lookup is keyed by both the
            // session and the user.
            return Response.ok(inputService.getHistorySentences(chatSessionId, UserAuthorityUtil.constructUser(request)));
        }, "cut error");
    }
}
