/*
 * Opens, counts, refreshes and closes conversation subject edit sessions through the platform's
 * subject session services. openEditSession either enters a full edit session by a given id or
 * creates a simple session, then queues an asynchronous refresh. Openings of each simple session
 * are counted under a per-session lock. At the limit the session is cleared and its counter reset,
 * except for virtual subjects, which get an AISessionReachLimitError instead.
 */
package com.solberix.plugin.conversation.session;

import com.solberix.burger.api.request.configuration.subject.SubjectExitRequestBean;
import com.solberix.burger.api.response.configuration.subject.SubjectEditEnterReponseBean;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.service.conf.FineSubjectEditSessionService;
import com.solberix.common.api.service.simple.FineSubjectSimpleSessionService;
import com.solberix.foundation.session.api.SessionManager;
import com.solberix.plugin.conversation.dto.EditSession;
import com.solberix.plugin.conversation.exception.AISessionReachLimitError;
import com.solberix.plugin.conversation.thread.ConversationThreadPool;
import com.solberix.plugin.conversation.thread.ConversationThreadPoolManager;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.plugin.conversation.util.LockUtil;
import com.solberix.service.StableManager;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.Nullable;

public class SubjectEditSessionManager {
    /**
     * Keyed by edit session id, not subject id; entries are never removed here, only reset to
     * zero.
     */
    private static final Map<String, AtomicInteger> SUBJECT_EDIT_COUNTER = new ConcurrentHashMap<>();
    /**
     * The counter value at which updateEditCount acts: the 300th opening of one simple session
     * triggers a clear or, for a virtual subject, the error.
     */
    private static final int MAX_SUBJECT_EDIT_COUNTER = 300;
    private static final ConversationThreadPool THREAD_POOL = ConversationThreadPoolManager.SUBJECT_EDIT.getConversationTreadPool();

    private static final String CONVERSATION_SUBJECT_EDIT_LOCK_PREFIX = "conversation_subject_edit_lock_";

    public static EditSession openEditSession(String subjectId, UserAuthority userAuthority, String sessionId) {
        String originalSubjectId = subjectId;
        // The session services see the mapped id; originalSubjectId is kept for the
        // virtual-subject checks and the context reset.
        subjectId = ConversationSubjectUtil.getEditSessionSubjectId(subjectId);
        String editSessionId = sessionId;
        String editKey = null;
        // Example: "abc" enters a full edit session under that id, while null, "" or "Simple1" all
        // create a new simple session instead.
        if (StringUtils.isNotEmpty(sessionId) && !sessionId.startsWith("Simple")) {
            try {
                FineSubjectEditSessionService fineSubjectEditSessionService = (FineSubjectEditSessionService) StableManager.getContext().getServiceBean(FineSubjectEditSessionService.class);
                fineSubjectEditSessionService.newEnterSubject(subjectId, sessionId, userAuthority.getUserId());
            } catch (Exception e) {
                // This branch neither counts nor sets context values, and its EditSession carries
                // a null edit key.
                throw new RuntimeException(e);
            }
        } else {
            SubjectEditEnterReponseBean conversationSubjectSession = createConversationSubjectSession(subjectId, userAuthority.getUserId(), sessionId);
            // Can throw AISessionReachLimitError, which ends the open before the context values
            // are set.
            updateEditCount(originalSubjectId, conversationSubjectSession.getSessionId());
            editSessionId = conversationSubjectSession.getSessionId();
            editKey = conversationSubjectSession.getEditKey();
            // 重新设置authorityHelperSupplier
            SessionManager.Current.setContextValue("authorityHelperSupplier", "conversation-authority");
            // 运行时虚拟主题恢复当前 subject
            resetRuntimeVirtualSubjectContext(originalSubjectId);
        }
        // Runs for both branches and does not wait for the refresh to finish.
        checkSubjectSessionAndCleanCacheIfNeeded(editSessionId);
        return new EditSession(editSessionId, editKey);
    }

    private static void resetRuntimeVirtualSubjectContext(String originalSubjectId) {
        // Only runtime virtual subjects get SUBJECT_ID set, and it is set to the id the caller
        // passed rather than the mapped one.
        if (ConversationSubjectUtil.isRuntimeVirtualSubjectId(originalSubjectId)) {
            SessionManager.Current.setContextValue("SUBJECT_ID", originalSubjectId);
        }
    }

    /**
     * Sends a non-forced exit to the simple session service, using the session id and edit key
     * from the EditSession and the given user id.
     */
    public static void closeEditSession(EditSession editSession, String userId, UserAuthority userAuthority) {
        SubjectExitRequestBean subjectExitRequestBean = new SubjectExitRequestBean();
        subjectExitRequestBean.setSubjectEditSessionId(editSession.getEditSessionId());
        subjectExitRequestBean.setForceClose(false);
        subjectExitRequestBean.setEditKeyId(editSession.getEditKeyId());
        subjectExitRequestBean.setUserId(userId);
        Objects.requireNonNull(StableManager.getContext().getBean(FineSubjectSimpleSessionService.class)).exit(subjectExitRequestBean, null);
    }


    private static SubjectEditEnterReponseBean createConversationSubjectSession(String subjectId, String userId, @Nullable String sessionId) {
        SubjectEditEnterReponseBean subjectEditEnterReponseBean;
        try {
            subjectEditEnterReponseBean = Objects.requireNonNull(StableManager.getContext().getBean(FineSubjectSimpleSessionService.class)).newEnterSubject(subjectId, userId);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("create edit session error", e);
            // Logs and then wraps any failure, so openEditSession fails with an unchecked
            // exception.
            throw new RuntimeException(e);
        }
        return subjectEditEnterReponseBean;
    }

    private static void updateEditCount(String subjectId, String subjectEditSessionId) {
        try {
            // The lock name includes the session id, so openings of different sessions don't block
            // each other.
            LockUtil.lock(CONVERSATION_SUBJECT_EDIT_LOCK_PREFIX + subjectEditSessionId);
            SUBJECT_EDIT_COUNTER.computeIfAbsent(subjectEditSessionId, k -> new AtomicInteger());
            SUBJECT_EDIT_COUNTER.get(subjectEditSessionId).incrementAndGet();
            if (SUBJECT_EDIT_COUNTER.get(subjectEditSessionId).get() >= MAX_SUBJECT_EDIT_COUNTER) {
                // Here the counter is not reset, so every later opening of the same session passes
                // 300 again and throws.
                if (ConversationSubjectUtil.isVirtualSubjectId(subjectId)) {
                    // 虚拟subject不进行清理，直接返回特定错误
                    throw new AISessionReachLimitError();
                }
                Objects.requireNonNull(StableManager.getContext().getBean(FineSubjectSimpleSessionService.class)).clear(subjectEditSessionId);
                // Reached only after a successful clear; if clear throws, the failure is logged
                // and the counter stays at or above the limit, so the next opening tries the clear
                // again.
                SUBJECT_EDIT_COUNTER.get(subjectEditSessionId).getAndSet(0);
            }
        } catch (AISessionReachLimitError e) {
            // Rethrown so the limit error reaches the caller instead of being logged and dropped
            // like the other failures below.
            throw e;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("clear edit session error", e);
        } finally {
            // Unlocks in finally so a thrown limit error or failed clear never leaves the lock
            // held.
            LockUtil.unlock(CONVERSATION_SUBJECT_EDIT_LOCK_PREFIX + subjectEditSessionId);
        }
    }

    public static void checkSubjectSessionAndCleanCacheIfNeeded(String editSessionId) {
        THREAD_POOL.execute(() -> {
            try {
                Objects.requireNonNull(StableManager.getContext().getBean(FineSubjectSimpleSessionService.class)).refreshSession(editSessionId);
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("checkSubjectSessionValid error", e);
            }
        });
    }

}
