/*
 * Keeps the memory manager's used total in step with each session's resident size: open adds it,
 * close subtracts it, and a subject refresh subtracts the old size, recomputes it and adds the new
 * one. When that re-add is rejected the session is remembered as uncounted, so its next close or
 * refresh does not subtract bytes that were never added.
 */
package com.solberix.plugin.conversation.session.memory;

import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.session.ConversationSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.session.FineConversationSession;
import com.solberix.plugin.conversation.session.listener.SessionListener;
import com.fr.log.FineLoggerFactory;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class SessionMemoryListener implements SessionListener {

    private final ConversationMemoryManager conversationMemoryManager = ConversationContext.getBean(ConversationMemoryManager.class);

    /**
     * Sessions whose current resident size is not in the manager's total; a concurrent key set, so
     * add and remove need no extra locking.
     */
    private final Set<ConversationSession> uncountedSessions = ConcurrentHashMap.newKeySet();

    @Override
    public void onOpened(ConversationSession session) {
        FineLoggerFactory.getLogger().info("[MemoryStaticsAdd]SessionMemoryListener onOpened, session id is:{} , subject is {}, add used memory:{}", session.getChatSessionId(), session.getAvailableSubjectSessionInfos().stream().map(ConversationSubjectSessionInfo::getSubjectId).collect(Collectors.toList()), session.getResidentMemorySize());
        // If the size would pass the budget, addUsedMemory throws and the exception leaves this
        // callback.
        conversationMemoryManager.addUsedMemory(session.getResidentMemorySize());
    }

    @Override
    public void onClose(ConversationSession session) {
        FineLoggerFactory.getLogger().info("[MemoryStaticsRemove]SessionMemoryListener onClose, session id is:{} , subject is {}, remove used memory:{}", session.getChatSessionId(), session.getAvailableSubjectSessionInfos().stream().map(ConversationSubjectSessionInfo::getSubjectId).collect(Collectors.toList()), session.getResidentMemorySize());
        // remove both tests and clears the uncounted mark, so the subtraction is skipped once and
        // later calls behave normally.
        if (!uncountedSessions.remove(session)) {
            conversationMemoryManager.removeUsedMemory(session.getResidentMemorySize());
        }
    }

    @Override
    public void refreshSubject(ConversationSession session) {
        FineLoggerFactory.getLogger().info("[MemoryStaticsRemove]SessionMemoryListener refreshSubject, session id is:{} , subject is {}, remove used memory:{}", session.getChatSessionId(), session.getAvailableSubjectSessionInfos().stream().map(ConversationSubjectSessionInfo::getSubjectId).collect(Collectors.toList()), session.getResidentMemorySize());
        if (!uncountedSessions.remove(session)) {
            conversationMemoryManager.removeUsedMemory(session.getResidentMemorySize());
        }
        ((FineConversationSession) session).refreshResidentMemorySize();
        FineLoggerFactory.getLogger().info("[MemoryStaticsAdd]SessionMemoryListener refreshSubject, session id is:{} , subject is {}, add used memory:{}", session.getChatSessionId(), session.getAvailableSubjectSessionInfos().stream().map(ConversationSubjectSessionInfo::getSubjectId).collect(Collectors.toList()), session.getResidentMemorySize());
        // If addUsedMemory throws, added stays false, the session is marked uncounted in finally,
        // and the exception still propagates.
        boolean added = false;
        try {
            conversationMemoryManager.addUsedMemory(session.getResidentMemorySize());
            added = true;
        } finally {
            if (!added) {
                uncountedSessions.add(session);
            }
        }
    }
}
