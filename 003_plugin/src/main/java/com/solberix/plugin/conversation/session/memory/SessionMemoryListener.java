/*
 * Keeps a shared memory tally in ConversationMemoryManager in step with each session's resident
 * memory size. Opening a session adds its size and closing removes it. Refreshing its subjects
 * removes the old size, recomputes it and adds the new one. A session whose refreshed size could
 * not be added is remembered in a concurrent set, so a later close or refresh skips subtracting
 * memory that was never counted. Every event is logged with the session id, its subject ids and
 * the size involved.
 */
package com.solberix.plugin.conversation.session.memory;

import com.solberix.plugin.ai.base.session.ChatSession;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.session.ConversationSessionContext;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.session.listener.SessionListener;
import com.fr.log.FineLoggerFactory;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class SessionMemoryListener implements SessionListener {

    private final ConversationMemoryManager conversationMemoryManager =
            ConversationContext.getBean(ConversationMemoryManager.class);

    /**
     * Holds sessions whose current size is missing from the tally; Set.remove both tests
     * membership and clears the mark in one step, so a session is skipped at most once per failed
     * addition.
     */
    private final Set<ChatSession> uncountedSessions = ConcurrentHashMap.newKeySet();

    @Override
    public void onOpened(ChatSession session) {
        ConversationSessionContext sessionContext = (ConversationSessionContext) session.getSessionContext();
        FineLoggerFactory.getLogger().info(
                "[MemoryStaticsAdd]SessionMemoryListener onOpened, session id is:{} , subject is {}, add used memory:{}",
                session.getSessionId(),
                sessionContext.getAvailableSubjectSessionInfos().stream()
                        .map(ConversationSubjectSessionInfo::getSubjectId)
                        .collect(Collectors.toList()),
                sessionContext.getResidentMemorySize()
        );
        // The size added here is what onClose later subtracts, unless a refresh in between
        // replaced it with a recomputed size.
        conversationMemoryManager.addUsedMemory(sessionContext.getResidentMemorySize());
    }

    @Override
    public void onClose(ChatSession session) {
        ConversationSessionContext sessionContext = (ConversationSessionContext) session.getSessionContext();
        FineLoggerFactory.getLogger().info(
                "[MemoryStaticsRemove]SessionMemoryListener onClose, session id is:{} , subject is {}, remove used " +
                        "memory:{}",
                session.getSessionId(),
                sessionContext.getAvailableSubjectSessionInfos().stream()
                        .map(ConversationSubjectSessionInfo::getSubjectId)
                        .collect(Collectors.toList()),
                sessionContext.getResidentMemorySize()
        );
        // Example: a session counted at 10 whose refresh to 15 failed to add sits in the set, so
        // closing it subtracts nothing instead of 15.
        if (!uncountedSessions.remove(session)) {
            conversationMemoryManager.removeUsedMemory(sessionContext.getResidentMemorySize());
        }
    }

    @Override
    public void onRefreshSubject(ChatSession session) {
        ConversationSessionContext sessionContext = (ConversationSessionContext) session.getSessionContext();
        FineLoggerFactory.getLogger().info(
                "[MemoryStaticsRemove]SessionMemoryListener refreshSubject, session id is:{} , subject is {}, remove " +
                        "used" +
                        " " +
                        "memory:{}",
                session.getSessionId(),
                sessionContext.getAvailableSubjectSessionInfos().stream()
                        .map(ConversationSubjectSessionInfo::getSubjectId)
                        .collect(Collectors.toList()),
                sessionContext.getResidentMemorySize()
        );
        // Subtract before refreshResidentMemorySize, because the removal must use the size that
        // was added earlier, not the recomputed one.
        if (!uncountedSessions.remove(session)) {
            conversationMemoryManager.removeUsedMemory(sessionContext.getResidentMemorySize());
        }
        sessionContext.refreshResidentMemorySize();
        FineLoggerFactory.getLogger().info(
                "[MemoryStaticsAdd]SessionMemoryListener refreshSubject, session id is:{} , subject is {}, add used " +
                        "memory:{}",
                session.getSessionId(),
                sessionContext.getAvailableSubjectSessionInfos().stream()
                        .map(ConversationSubjectSessionInfo::getSubjectId)
                        .collect(Collectors.toList()),
                sessionContext.getResidentMemorySize()
        );
        // If addUsedMemory throws, the finally block marks the session as uncounted and the
        // exception still propagates to the caller.
        boolean added = false;
        try {
            conversationMemoryManager.addUsedMemory(sessionContext.getResidentMemorySize());
            added = true;
        } finally {
            if (!added) {
                uncountedSessions.add(session);
            }
        }
    }
}
