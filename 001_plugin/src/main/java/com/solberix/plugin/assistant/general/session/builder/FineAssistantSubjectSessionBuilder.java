/*
 * Builds assistant sessions: the constructor fixes the AI function to AI_ASSISTANT and remembers a
 * subject session id. The overridden factory method then turns the state held by the base builder
 * into a FineAssistantSession carrying that id.
 */
package com.solberix.plugin.assistant.general.session.builder;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.assistant.general.session.FineAssistantSession;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.builder.FineConversationSubjectSessionBuilder;
import com.solberix.plugin.conversation.session.listener.FineSessionListenerManager;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class FineAssistantSubjectSessionBuilder extends FineConversationSubjectSessionBuilder {

    private final String subjectSessionId;

    public FineAssistantSubjectSessionBuilder(List<String> availableSubjectIds,
                                              @NotNull UserAuthority userAuthority,
                                              String subjectSessionId) {
        super(availableSubjectIds, userAuthority, AIFunction.AI_ASSISTANT);
        this.subjectSessionId = subjectSessionId;
    }

    @Override
    protected ConversationChatSession buildConversationSession() {
        // Every argument except the listener list and the subject session id is an inherited field
        // read at call time; the listeners come from the global listener manager as they stand
        // when the session is built.
        return new FineAssistantSession(aiChatSession.getChatSessionId(),
                userAuthority,
                FineSessionListenerManager.getListenerManager().getListeners(),
                analysisPlanTriggersBeans,
                conversationSessionUserProfileBean,
                availableSubjectInfos,
                enablePredictable,
                isPreload,
                residentMemorySize,
                subjectSessionId);
    }
}
