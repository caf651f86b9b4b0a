/*
 * Runs a conversation session's listeners at open, close and subject refresh. It keeps its own
 * copy of the listener list and calls the listeners in order, passing the same ChatSession each
 * time. Each listener call is wrapped separately, so an exception is logged and the remaining
 * listeners still run. Listeners can be added without duplicates, removed, or read as a snapshot.
 */
package com.solberix.plugin.conversation.session;

import com.solberix.plugin.ai.base.session.ChatSession;
import com.solberix.plugin.ai.base.session.SessionLifeCycle;
import com.solberix.plugin.conversation.session.listener.SessionListener;
import com.fr.log.FineLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class ConversationSessionLifeCycle implements SessionLifeCycle {

    private final List<SessionListener> chatSessionListeners = new ArrayList<>();
    private final ChatSession chatSession;

    public ConversationSessionLifeCycle(ChatSession chatSession,
                                        List<SessionListener> chatSessionListeners) {
        this.chatSession = chatSession;

        if (chatSessionListeners != null) {
            // The caller's list is copied, so later changes to it do not affect this lifecycle,
            // and duplicates it contains are kept as given.
            this.chatSessionListeners.addAll(chatSessionListeners);
        }
    }

    @Override
    public void open() {
        this.chatSessionListeners.forEach(listener -> {
            try {
                listener.onOpened(this.chatSession);
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("chat session listener " + listener.getClass().getName() + " onOpened error", e);
            }
        });
    }

    @Override
    public void close() {
        FineLoggerFactory.getLogger().info("[ConversationSessionLifeCycle]session closed: " + this.chatSession.getSessionId());
        this.chatSessionListeners.forEach(listener -> {
            try {
                listener.onClose(this.chatSession);
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("chat session listener " + listener.getClass().getName() + " onClosed error", e);
            }
        });
    }

    public void refreshSubjects() {
        this.chatSessionListeners.forEach(listener -> {
            try {
                listener.onRefreshSubject(this.chatSession);
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("chat session listener " + listener.getClass().getName() + " onSubjectRefreshed error", e);
            }
        });
    }

    public void addChatSessionListener(SessionListener listener) {
        // Duplicates are detected with equals, and a null listener is ignored.
        if (listener != null && !this.chatSessionListeners.contains(listener)) {
            this.chatSessionListeners.add(listener);
        }
    }

    public void removeChatSessionListener(SessionListener listener) {
        this.chatSessionListeners.remove(listener);
    }

    public List<SessionListener> getChatSessionListeners() {
        // Returns a copy, so callers cannot change the registered listeners through it.
        return new ArrayList<>(this.chatSessionListeners);
    }
}
