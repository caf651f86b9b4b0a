/*
 * Opens and closes subject edit sessions for conversations and counts how many times each session
 * is opened. openEditSession either joins an existing session through
 * FineSubjectEditSessionService or creates a new one through FineSubjectSimpleSessionService and
 * counts it under a per-session lock. Either way it then queues a refresh of the session to run in
 * the background. The static counter map is shared by all callers; when a count reaches the limit,
 * the session is cleared and its count reset, or an AISessionReachLimitError is thrown for DC
 * subject ids.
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
    // 存储每个会话的提问次数
    private static final Map<String, AtomicInteger> SUBJECT_EDIT_COUNTER = new ConcurrentHashMap<>();
    /**
     * Open count at which updateEditCount acts: the 300th open of one session triggers a clear or,
     * for a DC subject, the limit error.
     */
    private static final int MAX_SUBJECT_EDIT_COUNTER = 300;
    /**
     * Shared pool that runs the refreshes queued by checkSubjectSessionAndCleanCacheIfNeeded, so
     * callers do not wait for them.
     */
    private static final ConversationThreadPool THREAD_POOL = ConversationThreadPoolManager.SUBJECT_EDIT.getConversationTreadPool();
    private static final String CONVERSATION_SUBJECT_EDIT_LOCK_PREFIX = "conversation_subject_edit_lock_";

    public static EditSession openEditSession(String subjectId, UserAuthority userAuthority, String sessionId) {
        final String originalSubjectId = subjectId;

        if (ConversationSubjectUtil.isDCSubjectId(subjectId)) {
            // Keeps only the text after the last underscore, so "x_y_42" becomes "42";
            // originalSubjectId keeps the full id for the DC test in updateEditCount.
            subjectId = subjectId.substring(subjectId.lastIndexOf("_") + 1);
        }

        String editSessionId = sessionId;
        String editKey = null;
        // A non-empty id without the "Simple" prefix joins that existing session, so editKey stays
        // null and the open is not counted.
        if(StringUtils.isNotEmpty(sessionId) && !sessionId.startsWith("Simple")) {
            try {
                FineSubjectEditSessionService fineSubjectEditSessionService = (FineSubjectEditSessionService) StableManager.getContext().getServiceBean(FineSubjectEditSessionService.class);
                fineSubjectEditSessionService.newEnterSubject(subjectId, sessionId, userAuthority.getUserId());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            // Null, empty or "Simple"-prefixed ids get a new session, and the session id and edit
            // key returned by the service replace the caller's values.
            SubjectEditEnterReponseBean conversationSubjectSession = createConversationSubjectSession(subjectId, userAuthority.getUserId(), sessionId);
            updateEditCount(originalSubjectId, conversationSubjectSession.getSessionId());
            editSessionId = conversationSubjectSession.getSessionId();
            editKey = conversationSubjectSession.getEditKey();
            SessionManager.Current.setContextValue("authorityHelperSupplier", "conversation-authority");
        }

        checkSubjectSessionAndCleanCacheIfNeeded(editSessionId);

        return new EditSession(editSessionId, editKey);
    }

    /**
     * Sends a non-forced exit through the simple session service with the session's edit key,
     * which is null for sessions joined through the other branch of openEditSession.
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
        try {
            FineSubjectSimpleSessionService fineSubjectSimpleSessionService = Objects.requireNonNull(StableManager.getContext().getBean(FineSubjectSimpleSessionService.class));
            return fineSubjectSimpleSessionService.newEnterSubject(subjectId, userId);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("create edit session error", e);
            throw new RuntimeException(e);
        }
    }

    private static void updateEditCount(String subjectId, String subjectEditSessionId) {
        try {
            // The per-session lock makes the increment, the threshold test and the reset one step
            // when the same session is opened concurrently.
            LockUtil.lock(CONVERSATION_SUBJECT_EDIT_LOCK_PREFIX + subjectEditSessionId);
            SUBJECT_EDIT_COUNTER.computeIfAbsent(subjectEditSessionId, k -> new AtomicInteger()).incrementAndGet();

            // 检查是否达到清理条件
            if (SUBJECT_EDIT_COUNTER.get(subjectEditSessionId).get() >= MAX_SUBJECT_EDIT_COUNTER) {
                // Worked case: after 299 earlier opens, this call lifts the count to 300; for a DC
                // subject the limit error then escapes the catch below and reaches the caller of
                // openEditSession.
                if (ConversationSubjectUtil.isDCSubjectId(subjectId)) {
                    throw new AISessionReachLimitError();
                }
                FineSubjectSimpleSessionService fineSubjectSimpleSessionService = Objects.requireNonNull(StableManager.getContext().getBean(FineSubjectSimpleSessionService.class));
                fineSubjectSimpleSessionService.clear(subjectEditSessionId);
                // Restarting at zero means the next clear happens after another 300 opens.
                SUBJECT_EDIT_COUNTER.get(subjectEditSessionId).getAndSet(0);
            }
        } catch (AISessionReachLimitError e) {
            throw e;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("clear edit session error", e);
        } finally {
            LockUtil.unlock(CONVERSATION_SUBJECT_EDIT_LOCK_PREFIX + subjectEditSessionId);
        }
    }

    public static void checkSubjectSessionAndCleanCacheIfNeeded(String editSessionId) {
        // Runs later on the pool; refresh errors are logged and never reach openEditSession.
        THREAD_POOL.execute(() -> {
            try {
                Objects.requireNonNull(StableManager.getContext().getBean(FineSubjectSimpleSessionService.class)).refreshSession(editSessionId);
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("checkSubjectSessionValid error", e);
            }
        });
    }
}
