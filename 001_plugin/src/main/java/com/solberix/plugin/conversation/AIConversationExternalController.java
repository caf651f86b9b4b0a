/*
 * Exposes one POST endpoint, /ai/conversation/external/chat, that lets an outside caller ask a
 * question and get back text meant to be spoken. The raw body is parsed into the nested request
 * beans, and the user question and user name go to ChatExternalService. The reply is wrapped with
 * the play flag set to true. All of the work runs inside the shared ExceptionHandler with the
 * message "chat error".
 */
package com.solberix.plugin.conversation;

import com.solberix.plugin.conversation.annotation.ConversationVisitRefer;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.model.ModelUtils;
import com.solberix.plugin.conversation.service.ChatExternalService;
import com.solberix.plugin.conversation.util.RequestUtils;
import com.fr.decision.webservice.Response;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;
import lombok.Data;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

@RestController
@ConversationVisitRefer(refer = "plugin-bi-intelligent-qa-config")
@RequestMapping(value = "/ai/conversation/external")
public class AIConversationExternalController {

    private final ExceptionHandler aiExceptionHandler;

    private final ChatExternalService chatExternalService;

    /**
     * Both collaborators come from ConversationContext when the controller is constructed, so that
     * context must already hold an ExceptionHandler and a ChatExternalService at that point.
     */
    public AIConversationExternalController() {
        this.aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);
        this.chatExternalService = ConversationContext.getBean(ChatExternalService.class);
    }

    @PostMapping(value = "/chat")
    public Response chat(HttpServletRequest request) {
        return aiExceptionHandler.handleException(() -> {
            String requestBody = RequestUtils.getRequestBody(request);

            ChatRequestBean chatRequestBean = ModelUtils.readMapperValue(requestBody, ChatRequestBean.class);

            String userName = chatRequestBean.getUserName();

            // The question is taken from the nested inAimcNet object; a body without inAimcNet
            // gives null here, and the call throws inside the handler lambda.
            String playText = chatExternalService.chat(chatRequestBean.getInAimcNet().getUserQuestion(), userName);

            ExternalRequestBean externalRequestBean = new ExternalRequestBean();
            // The answer always goes back with playTTs set to true, so the caller is told to speak
            // playText.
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
        /**
         * 是否播放
         */
        private boolean playTTs;
    }
}
