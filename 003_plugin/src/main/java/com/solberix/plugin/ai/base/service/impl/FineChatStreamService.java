/*
 * Runs chat requests off the caller's thread. chat records non-query requests with the monitor
 * service, then on a thread pool checks that the requested function is supported, builds a task
 * context carrying the SSE emitter and hands it to the task executor. Query requests use
 * conversation sessions and history rounds, and every other type uses dashboard ones. An exception
 * in chat's pooled work ends the emitter with that error, while confirm only forwards to the
 * executor on the same pool.
 */
package com.solberix.plugin.ai.base.service.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.dto.reponse.ChatRequestType;
import com.solberix.plugin.ai.base.dto.reponse.ChatStreamRequestDTO;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.service.ChatStreamService;
import com.solberix.plugin.ai.base.session.ChatSession;
import com.solberix.plugin.ai.base.session.HistoryRound;
import com.solberix.plugin.ai.base.session.QueryStatus;
import com.solberix.plugin.ai.base.task.Task;
import com.solberix.plugin.ai.base.task.TaskContext;
import com.solberix.plugin.ai.base.task.TaskExecutor;
import com.solberix.plugin.ai.base.task.TaskParameterHandler;
import com.solberix.plugin.ai.base.task.TaskPlanner;
import com.solberix.plugin.ai.base.task.impl.FineTaskContext;
import com.solberix.plugin.chat.dashboard.service.DashboardMonitorService;
import com.solberix.plugin.chat.dashboard.service.DashboardSessionService;
import com.solberix.plugin.chat.dashboard.session.FineDashboardHistoryRound;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.AIFunctionNotSupportException;
import com.solberix.plugin.conversation.i18n.utils.ConversationI18nUtils;
import com.solberix.plugin.conversation.lic.VT4QA;
import com.solberix.plugin.conversation.service.ConversationSessionService;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.history.ConversationHistoryRound;
import com.solberix.plugin.conversation.thread.ConversationThreadPool;
import com.solberix.plugin.conversation.thread.ConversationThreadPoolManager;
import com.solberix.plugin.conversation.type.ResponseStrategy;
import com.fr.log.FineLoggerFactory;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

@AutoBind
public class FineChatStreamService implements ChatStreamService {

    /**
     * Collaborators are looked up once, when the instance is built, so ConversationContext must
     * already provide these beans at that point; all requests share them.
     */
    private final ConversationThreadPool threadPool = ConversationThreadPoolManager.ASSET_RETRIEVAL.getConversationTreadPool();

    private final TaskPlanner taskPlanner = ConversationContext.getBean(TaskPlanner.class);

    private final DashboardMonitorService monitorService = ConversationContext.getBean(DashboardMonitorService.class);

    private final TaskExecutor taskExecutor = ConversationContext.getBean(TaskExecutor.class);

    private final TaskParameterHandler taskParameterHandler = ConversationContext.getBean(TaskParameterHandler.class);

    private final ConversationSessionService conversationSessionService = ConversationContext.getBean(ConversationSessionService.class);

    private final DashboardSessionService dashboardSessionService = ConversationContext.getBean(DashboardSessionService.class);

    @Override
    public void chat(ChatStreamRequestDTO request, String queryId, UserAuthority userAuthority, SseEmitter sseEmitter) {
        // Saved synchronously before the pooled work starts, so a request later rejected by
        // checkFunctionPoint is still recorded; query-type requests are not recorded here.
        if (request.getType() != ChatRequestType.QUERY) {
            monitorService.save(request.getQuery(), System.currentTimeMillis(), userAuthority.getUserId(), queryId);
        }
        // chat returns once the work is queued; results and failures reach the client only through
        // the emitter.
        threadPool.execute(() -> {
            try {
                checkFunctionPoint(request.getType());
                // A missing params map is replaced by an empty one so buildContext can add the
                // query entry.
                TaskContext taskContext = buildContext(request, userAuthority, sseEmitter, queryId, request.getParams() == null ? new HashMap<>() : request.getParams());
                taskExecutor.execute(taskContext);
                FineLoggerFactory.getLogger().info("[FineDashboardChatService] chat execute end");
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("[FineDashboardChatService] chat execute error", e);
                // Covers unsupported functions from checkFunctionPoint as well as failures while
                // building the context or executing tasks.
                sseEmitter.completeWithError(e);
            }
        });
    }

    @Override
    public void confirm(Map<String, Object> params, String queryId, String taskId) {
        // Runs asynchronously like chat, so confirm returns before the task executor has handled
        // the confirmation.
        threadPool.execute(() -> {
            taskExecutor.confirmTask(queryId, taskId, params);
            FineLoggerFactory.getLogger().info("[FineDashboardChatService] confirm execute end");
        });
    }

    /**
     * Assembles the context in order: planned tasks for the request type, the session, a history
     * round that depends on that session, then the handled parameters after the query has been
     * added.
     */
    private TaskContext buildContext(ChatStreamRequestDTO request, UserAuthority userAuthority, SseEmitter sseEmitter, String queryId, Map<String, Object> params) {
        ChatRequestType type = request.getType() == null ? ChatRequestType.QUERY : request.getType();
        List<Task> originalTasks = taskPlanner.generateTasks(type);
        ChatSession chatSession = getChatSession(request,userAuthority);
        HistoryRound historyRound = getHistoryRound(request, queryId,chatSession);
        // When the request carried its own params map, this is that same map, so the query entry
        // is also written into the request.
        params.put("query", request.getQuery());
        Map<String, Object> contextParams = taskParameterHandler.handle(request.getType(), params);
        return new FineTaskContext(queryId, sseEmitter, historyRound, userAuthority, chatSession, originalTasks, contextParams, ConversationI18nUtils.getLanguage(userAuthority.getUserId()), request.getType());
    }

    /**
     * For QUERY requests, params must hold a responseStrategy string naming a ResponseStrategy
     * constant, otherwise valueOf throws, and may hold a QuerySentence under sentence; the session
     * must be a ConversationChatSession, which getChatSession supplies for this type. Other types
     * get a dashboard round built from the raw query text, stamped with the current time and
     * marked PROCESSING.
     */
    @NotNull
    private static HistoryRound getHistoryRound(ChatStreamRequestDTO request, String queryId,ChatSession chatSession) {
        HistoryRound historyRound = null;
        if (request.getType() == ChatRequestType.QUERY) {
            String responseStrategy = (String) request.getParams().get("responseStrategy");
            QuerySentence sentence = (QuerySentence) request.getParams().get("sentence");
            historyRound = new ConversationHistoryRound(queryId, sentence, ((ConversationChatSession)chatSession).getConversationMode(), ResponseStrategy.valueOf(responseStrategy));
        } else {
            historyRound = new FineDashboardHistoryRound(queryId,QuerySentence.createSimpleSentence(request.getQuery()),System.currentTimeMillis(),null, QueryStatus.PROCESSING);
        }
        return historyRound;
    }

    /**
     * Picks the session store by request type: conversation sessions for QUERY, dashboard sessions
     * for every other type, both looked up by the request's session id.
     */
    private ChatSession getChatSession(ChatStreamRequestDTO request,UserAuthority userAuthority) {
        ChatSession chatSession=null;
        if(request.getType()==ChatRequestType.QUERY){
           chatSession=conversationSessionService.getConversationChatSession(request.getSessionId());
        }else{
           chatSession=dashboardSessionService.getSession(request.getSessionId());
        }
        return chatSession;
    }

    /**
     * Dashboard search and dashboard report each require their own VT4QA function to be supported,
     * otherwise an exception carrying that function's locale key is thrown; all other types pass.
     */
    private void checkFunctionPoint(ChatRequestType type) {
        switch (type) {
            case DASHBOARD_SEARCH: {
                if (!VT4QA.QA_DASHBOARD_SEARCH.isSupport()) {
                    throw new AIFunctionNotSupportException(VT4QA.QA_DASHBOARD_SEARCH.getLocaleKey());
                }
                break;
            }
            case DASHBOARD_REPORT: {
                if (!VT4QA.QA_INTELLIGENT_REPORT.isSupport()) {
                    throw new AIFunctionNotSupportException(VT4QA.QA_INTELLIGENT_REPORT.getLocaleKey());
                }
                break;
            }
            default: {
                break;
            }
        }
    }

}
