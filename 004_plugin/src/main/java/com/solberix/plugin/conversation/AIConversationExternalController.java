/*
 * Serves a chat endpoint for outside systems: the raw POST body is parsed into ChatRequestBean,
 * the user name and the nested user question go to ChatExternalService, and the returned text is
 * wrapped in ExternalRequestBean with the speech flag set. The work runs in a lambda handed to the
 * shared ExceptionHandler together with an error label. Both collaborators are fetched from
 * ConversationContext when the controller is built, so that context must already hold them.
 */
package com.solberix.plugin.conversation;

import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.model.ModelUtils;
import com.solberix.plugin.conversation.service.ChatExternalService;
import com.solberix.plugin.conversation.util.RequestUtils;
import com.fr.decision.webservice.Response;
import com.fr.decision.webservice.annotation.VisitRefer;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;
import lombok.Data;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 供外部系统调用的智能问答接口
 */
@RestController
@VisitRefer(refer = "plugin-bi-intelligent-qa-config")
@RequestMapping("/ai/conversation/external")
public class AIConversationExternalController {

    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);

    private final ChatExternalService chatExternalService = ConversationContext.getBean(ChatExternalService.class);

    @PostMapping(value = "/chat")
    public Response chat(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            final String requestBody = RequestUtils.getRequestBody(request);
            ChatRequestBean chatRequestBean = ModelUtils.readMapperValue(requestBody, ChatRequestBean.class);

            final String userName = chatRequestBean.getUserName();
            // The body must carry an inAimcNet object; when it is absent, getInAimcNet() returns
            // null and this line throws inside the lambda.
            final String playText = chatExternalService.chat(chatRequestBean.getInAimcNet().getUserQuestion(), userName);
            ExternalRequestBean externalRequestBean = new ExternalRequestBean();
            // playTTs is set true for every reply from this endpoint, whatever the service
            // returned.
            externalRequestBean.setPlayTTs(true);
            externalRequestBean.setPlayText(playText);
            return Response.ok(externalRequestBean);
        }, "chat error");
    }


    @Data
    private static class ChatRequestBean {
        private String userName;
        private String callId;
        private String questionStd;
        private String promptTex;
        private InAimcNetBean inAimcNet;
    }

    @Data
    private static class InAimcNetBean {
        private Map<String, Object> slotParams;
        private String userQuestion;


    }

    @Data
    private static class ExternalRequestBean {
        private String playText;

        private boolean playTTs;
    }


}
