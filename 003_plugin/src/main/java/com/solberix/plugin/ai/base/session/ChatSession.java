/*
 * Describes a chat session: its ids, editable title, type, context, feature profiler and typed
 * round history.
 */
package com.solberix.plugin.ai.base.session;

/**
 * 聊天会话接口
 */
public interface ChatSession {

    String getSessionId();

    String getUserId();

    void setTitle(String title);

    String getTitle();

    SessionType getType();

    SessionContext getSessionContext();

    SessionProfiler getSessionProfiler();

    SessionHistory<? extends HistoryRound> getSessionHistory();

}
