/*
 * When a chat session closes, finds the history rounds whose task is still waiting in the task
 * executor and records each one as an interrupted query. For each such round it marks the round
 * FAILED and switches to the cached copy of the session if there is one. It then resets that
 * round's subject status to NORMAL, saves an empty result list and stores a FAILED read status
 * flagged true. Last, it logs an error-monitor entry with a fixed code and message. Rounds without
 * a task context or a taskId are skipped.
 */
package com.solberix.plugin.conversation.session.listener;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.session.ChatSession;
import com.solberix.plugin.ai.base.session.QueryStatus;
import com.solberix.plugin.ai.base.task.Task;
import com.solberix.plugin.ai.base.task.TaskContext;
import com.solberix.plugin.ai.base.task.TaskExecutor;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.service.ConversationSessionHistoryService;
import com.solberix.plugin.conversation.service.ConversationSessionService;
import com.solberix.plugin.conversation.service.SubjectMonitorPersistenceService;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.history.ConversationHistoryRound;
import com.solberix.plugin.conversation.session.history.ConversationHistorySubjectStatus;
import com.solberix.plugin.conversation.type.ConversationQueryType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Description: 关闭会话时，更新会话状态
 *
 */
public class UpdateSessionStatusListener implements SessionListener {

    /**
     * An instance field, unlike the three static services below, which are resolved once when the
     * class is initialised.
     */
    private final TaskExecutor taskExecutor = ConversationContext.getBean(TaskExecutor.class);

    private static final ConversationSessionHistoryService sessionHistoryService = ConversationContext.getBean(ConversationSessionHistoryService.class);

    private static final SubjectMonitorPersistenceService subjectMonitorPersistenceService = ConversationContext.getBean(SubjectMonitorPersistenceService.class);

    private static final ConversationSessionService sessionService = ConversationContext.getBean(ConversationSessionService.class);

    @Override
    public void onClose(ChatSession chatSession) {
        // Fetched once before the loop; its keys are task ids as strings.
        Map<String, Task> waitingTasks = taskExecutor.getWaitingTasks();
        // The cast expects the closing session to be a ConversationChatSession.
        ConversationChatSession conversationSession = (ConversationChatSession) chatSession;
        List<ConversationHistoryRound> rounds = conversationSession.getSessionHistory().getRounds();
        for (ConversationHistoryRound round : rounds) {
            TaskContext taskContext = round.getTaskContext();
            if (taskContext == null) {
                continue;
            }
            UserAuthority userAuthority = taskContext.getUserAuthority();
            Object taskId = taskContext.getContextValue("taskId").orElse(null);
            if (taskId != null) {
                // The taskId is compared through String.valueOf, so a taskId stored as the Long 42
                // matches the key "42".
                if (waitingTasks.containsKey(String.valueOf(taskId))) {
                    // Only a round whose task is still waiting is interrupted, and marked FAILED.
                    round.setStatus(QueryStatus.FAILED);
                    // 会话中断时，更新会话缓存中的状态
                    ConversationChatSession sessionInCache = sessionService.getConversationChatSession(conversationSession.getSessionId());
                    // Once reassigned, conversationSession stays on the cached instance for later
                    // rounds too, while the rounds themselves still come from the list read before
                    // the loop.
                    if (sessionInCache != null) {
                        conversationSession = sessionInCache;
                    }
                    // The round is looked up again by query id in the session object now in use,
                    // so the status change lands on the instance saved next; if no round matches,
                    // nothing changes.
                    conversationSession.getHistoryRoundByQueryId(taskContext.getQueryId())
                            .ifPresent(conversationHistoryRound -> conversationHistoryRound.setSubjectStatus(ConversationHistorySubjectStatus.NORMAL));
                    // 保存空的问答结果
                    sessionHistoryService.saveSessionContextAndHistoryResult(conversationSession, taskContext.getQueryId(), new ArrayList<>());
                    // Keyed by the chat session id and query id, with the user authority taken
                    // from this round's own task context.
                    sessionHistoryService.addOrUpdateHistoryReadStatus(conversationSession.getChatSessionId(), taskContext.getQueryId(),
                            QueryStatus.FAILED, true, userAuthority);
                    // 记录问答中断情况
                    QuerySentence question = (QuerySentence) taskContext.getContextValue("sentence").orElse(null);
                    // The question is null when the task context holds no sentence, and it is
                    // passed on as is.
                    subjectMonitorPersistenceService.recordErrorMonitorQuery(question, userAuthority, taskContext.getQueryId(),
                            ConversationQueryType.DataQuery.name(), conversationSession,
                            "81200002", "\u95ee\u7b54\u4e2d\u65ad", System.currentTimeMillis());
                }
            }
        }
    }
}
