/*
 * Serves the input-side endpoints of a conversation session: word recommendations for a query
 * being typed, and the history of sentences a user has entered. Both read the chat session id from
 * the request through RequestUtils and run inside the shared ExceptionHandler with the message
 * "cut error". The history call additionally goes through DeferredResultExecutor.
 */
package com.solberix.plugin.conversation;

import com.solberix.plugin.conversation.annotation.ConversationVisitRefer;
import com.solberix.plugin.conversation.async.DeferredResultExecutor;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.input.QueryInputDTO;
import com.solberix.plugin.conversation.dto.input.QueryOutputDTO;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.model.ModelUtils;
import com.solberix.plugin.conversation.service.ConversationInputService;
import com.solberix.plugin.conversation.util.RequestUtils;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.fr.decision.webservice.Response;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;
import com.fr.third.springframework.web.context.request.async.DeferredResult;

import javax.servlet.http.HttpServletRequest;

/**
 * 智能问数输入类controller
 * 记录加工输入
 **/
@RestController
@ConversationVisitRefer(refer = "plugin-bi-intelligent-qa")
@RequestMapping(value = "/ai/conversation/session/input")
public class AIConversationInputController {
    private final ConversationInputService inputService;
    private final ExceptionHandler aiExceptionHandler;

    /**
     * Beans are fetched from ConversationContext at construction, so the context must be able to
     * supply them when this controller is created.
     */
    public AIConversationInputController() {
        this.inputService = ConversationContext.getBean(ConversationInputService.class);
        this.aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);
    }

    @PostMapping("/recommend")
    public Response recommend(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            String requestBody = RequestUtils.getRequestBody(request);
            String chatSessionId = RequestUtils.getChatSessionId(request);
            // The JSON body becomes a QueryInputDTO, while the session id comes from the request
            // separately, not from the body.
            QueryInputDTO queryInputDTO = ModelUtils.readMapperValue(requestBody, QueryInputDTO.class);
            QueryOutputDTO queryTokenDTOS = inputService.recommendWords(queryInputDTO, chatSessionId);
            return Response.ok(queryTokenDTOS);
        }, "cut error");
    }

    @GetMapping(value = "/history")
    public DeferredResult<Response> getHistory(HttpServletRequest request) {
        // Returning a Spring DeferredResult means the response is written when the result is set,
        // not when this method returns. The "/history" string is passed to the executor together
        // with the work to run.
        return DeferredResultExecutor.execute("/history", () -> aiExceptionHandler.handleException(() -> {
            String chatSessionId = RequestUtils.getChatSessionId(request);
            // The user handed to the service is built from the request by UserAuthorityUtil.
            return Response.ok(inputService.getHistorySentences(chatSessionId,
                    UserAuthorityUtil.constructUser(request)));
        }, "cut error"));
    }
}
