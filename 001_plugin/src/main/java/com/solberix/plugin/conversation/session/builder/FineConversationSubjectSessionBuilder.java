package com.solberix.plugin.conversation.session.builder;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.session.ConversationSession;
import com.solberix.plugin.conversation.thread.ConversationThreadPoolManager;
import com.solberix.plugin.conversation.util.ConcurrentUtils;

import java.util.List;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;

/**
 * Builds a session over the caller's subject ids, using the base steps unchanged.
 */
public class FineConversationSubjectSessionBuilder extends AbstractConversationSessionBuilder {

    public FineConversationSubjectSessionBuilder(List<String> availableSubjectIds, @NotNull UserAuthority userAuthority) {
        super(availableSubjectIds, userAuthority);
    }

    public FineConversationSubjectSessionBuilder(List<String> availableSubjectIds, @NotNull UserAuthority userAuthority, AIFunction aiFunction) {
        super(availableSubjectIds, userAuthority, aiFunction);
    }

    @Override
    public ConversationSession buildSession() {
        // Memory is checked before and after opening the connector session. Subject infos need the
        // chat id, and the profile needs the infos. The caller blocks until the pooled task
        // finishes or the wait times out. A step failing after the connector session opens
        // unregisters and closes that session.
        Future<ConversationSession> future = ConversationThreadPoolManager.SESSION_BUILDER.getConversationTreadPool().submit(() -> {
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
