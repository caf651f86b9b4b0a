/*
 * Shared base for the session build strategies, holding the services they use.
 * executeWithActiveSessionCheck registers the new session as one of the user's active sessions,
 * then runs the build. If anything fails, it removes that registration again. Registration runs
 * under a per-user lock keyed by a prefix plus the user id, so concurrent opens for the same user
 * take turns. After adding the new session, any sessions the manager reports as needing cleanup
 * are removed from the active set and closed.
 */
package com.solberix.plugin.conversation.session.builder.strategy;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.connector.AIConnector;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.repository.PreloadSubjectRepo;
import com.solberix.plugin.conversation.service.ConversationDataTagService;
import com.solberix.plugin.conversation.service.ConversationSessionService;
import com.solberix.plugin.conversation.service.ConversationSubjectService;
import com.solberix.plugin.conversation.service.UserProfileService;
import com.solberix.plugin.conversation.session.manager.ConversationChatSessionManager;
import com.solberix.plugin.conversation.session.manager.SessionManagerFactory;
import com.solberix.plugin.conversation.util.LockUtil;
import com.fr.log.FineLoggerFactory;

import java.util.Set;
import java.util.function.Supplier;

public abstract class AbstractSessionBuildStrategy implements SessionBuildStrategy {
    private final String ACTIVE_SESSION_LOCK_PREFIX = "Conversation_Active_Session_";
    private final ConversationChatSessionManager sessionManager = SessionManagerFactory.getSessionManager(ConversationChatSessionManager.class);
    private final ConversationSessionService sessionService = ConversationContext.getBean(ConversationSessionService.class);
    protected final PreloadSubjectRepo preloadSubjectRepo = ConversationContext.getBean(PreloadSubjectRepo.class);
    protected final UserProfileService userProfileService = ConversationContext.getBean(UserProfileService.class);
    protected final ConversationSubjectService subjectService = ConversationContext.getBean(ConversationSubjectService.class);
    protected final ConversationDataTagService tagService = ConversationContext.getBean(ConversationDataTagService.class);
    protected final AIConnector aiConnector = ConversationContext.getBean(AIConnector.class);

    /**
     * Any exception, including one from registration, is logged. The new session's active entry is
     * removed if present, and the same exception is rethrown unchanged.
     */
    protected <T> T executeWithActiveSessionCheck(String sessionId, UserAuthority userAuthority, Supplier<T> operation) {
        try {
            checkAndAddActiveSession(sessionId, userAuthority);
            return operation.get();
        } catch (Exception e) {
            // 异常时清理活跃会话
            FineLoggerFactory.getLogger().error("failed to open session with active session check", e);
            if (sessionManager.checkActiveUserSessionExist(sessionId, userAuthority)) {
                sessionManager.cleanActiveUserSession(sessionId, userAuthority.getUserId());
            }
            throw e;
        }
    }

    private void checkAndAddActiveSession(String newSessionId, UserAuthority userAuthority) {
        String userId = userAuthority.getUserId();
        try {
            LockUtil.lock(ACTIVE_SESSION_LOCK_PREFIX + userId);
            // The new session is added before asking what to clean, so the manager decides with it
            // already counted.
            sessionManager.addActiveUserSession(newSessionId, userAuthority);
            Set<String> activeSessionToClean = sessionManager.checkAndGetActiveUserSessionToClean(userAuthority);
            for (String sessionId : activeSessionToClean) {
                sessionManager.cleanActiveUserSession(sessionId, userAuthority.getUserId());
                // Each chosen session is both dropped from the active set and closed through the
                // session service.
                sessionService.closeSession(sessionId);
                FineLoggerFactory.getLogger().info("active session: " + sessionId + " has been forced closed");
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("failed to check and add active session", e);
            // Wrapped as unchecked. The caller's catch then removes the new session's active
            // entry.
            throw new RuntimeException(e);
        } finally {
            // Unlocks with the same key string that was locked, built from the same prefix and
            // user id.
            LockUtil.unlock(ACTIVE_SESSION_LOCK_PREFIX + userId);
        }
    }
}
