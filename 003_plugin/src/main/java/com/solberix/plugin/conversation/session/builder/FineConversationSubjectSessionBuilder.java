package com.solberix.plugin.conversation.session.builder;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.thread.ConversationThreadPoolManager;
import com.solberix.plugin.conversation.util.ConcurrentUtils;

import java.util.List;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;

public class FineConversationSubjectSessionBuilder extends AbstractConversationSessionBuilder {


    public FineConversationSubjectSessionBuilder(List<String> availableSubjectIds, @NotNull UserAuthority userAuthority, String sessionId) {
        super(availableSubjectIds, userAuthority, sessionId);
    }

    public FineConversationSubjectSessionBuilder(List<String> availableSubjectIds, @NotNull UserAuthority userAuthority, AIFunction aiFunction) {
        super(availableSubjectIds, userAuthority, aiFunction);
    }


    @Override
    public ConversationChatSession buildSession() {
        // The steps run on the session builder pool while the caller waits with a timeout. Memory
        // is checked both before and after the AI session opens. buildSubjectInfos depends on the
        // open session's id, and generateUserProfile depends on the subject infos. A step failing
        // after the AI session opens unregisters and closes that session.
        Future<ConversationChatSession> future = ConversationThreadPoolManager.SESSION_BUILDER.getConversationTreadPool().submit(() -> {
            checkMemoryLimit();
            openAIChatSession();
            try {
                checkMemoryLimit();
                buildSubjectInfos();
                getPredictable();
                generateUserProfile();
                return buildConversationSession();
            } catch (RuntimeException | Error e) {
                closeAIChatSession();
                throw e;
            }
        });
        return ConcurrentUtils.futureGetWithTimeout(future);
    }

}
