/*
 * Serves chat questions arriving from outside the web page on behalf of a named user. The question
 * is first pushed as a socket event to every open client registered under that user's alias, so
 * open pages can show it. The reply is then produced by the conversation replier. Any exception
 * along the way is logged and turned into the fixed ERROR_REPLY text instead of propagating.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.responser.ConversationReplier;
import com.solberix.plugin.conversation.service.ChatExternalService;
import com.fr.decision.webservice.utils.DecisionStatusService;
import com.fr.log.FineLoggerFactory;
import com.fr.web.socketio.WebSocketToolBox;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Set;

@AutoBind
public class FineChatExternalService implements ChatExternalService {
    public static final String ERROR_REPLY = "很抱歉，系统错误";
    private final ConversationReplier replier = ConversationContext.getBean(ConversationReplier.class);

    @Override
    public String chat(String question, String userName) {
        try {
            // When the user has no open clients the loop does nothing and the reply is still
            // produced.
            Set<String> clients = DecisionStatusService.webSocketService().keysOfSameAlias(userName);
            for (String client : clients) {
                FineLoggerFactory.getLogger().info("send message to client: " + client);
                WebSocketToolBox.sendEvent(client, "plugin-ai-conversation-input", new MessageBean(question));
            }
            // Reached only after every push succeeded; a failed send jumps to the catch, and no
            // reply is generated.
            return replier.reply(question, userName);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("chat external error:", e);
            return ERROR_REPLY;
        }
    }

    /**
     * Socket event payload carrying just the question text; Lombok supplies its accessors and both
     * constructors.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    private static class MessageBean {
        // 用户问题
        private String question;
    }
}
