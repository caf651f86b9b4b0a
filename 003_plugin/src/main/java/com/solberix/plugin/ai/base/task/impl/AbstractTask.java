/*
 * Provides the shared run cycle for pipeline tasks that stream their progress to a client as
 * server-sent events. execute records the start time, sends a START event through beforeExecute,
 * runs the subclass's realExecute, and on success sends a SUCCESS event with the task's total time
 * through afterExecute. On failure, a query request reports the error into conversation history
 * and monitoring, and any other request fails the stream and clears the task queue. The helper
 * methods turn model stream chunks, thinking text and errors into serialized StageResponseDTO
 * strings. Every helper tags its output with this task's id and type and sends it through the
 * context's emitter.
 */
package com.solberix.plugin.ai.base.task.impl;

import com.alibaba.fastjson2.JSONObject;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.provider.ProviderFactory;
import com.solberix.common.exception.conf.field.FineFieldNoAuthException;
import com.solberix.plugin.ai.base.dto.reponse.ChatRequestType;
import com.solberix.plugin.ai.base.dto.reponse.RetrievalResponseDTO;
import com.solberix.plugin.ai.base.dto.reponse.RetrievalThinkingResponseDTO;
import com.solberix.plugin.ai.base.dto.reponse.StageResponseDTO;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.session.HistoryRound;
import com.solberix.plugin.ai.base.session.QueryStatus;
import com.solberix.plugin.ai.base.task.Task;
import com.solberix.plugin.ai.base.task.TaskContext;
import com.solberix.plugin.ai.base.task.TaskRecorder;
import com.solberix.plugin.chat.dashboard.dto.retrieval.TaskStatus;
import com.solberix.plugin.conversation.connector.bean.StreamReportBuffer;
import com.solberix.plugin.conversation.connector.bean.StreamResponse;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.common.ConversationWebErrorInfoDTO;
import com.solberix.plugin.conversation.dto.task.TaskErrorMessageDTO;
import com.solberix.plugin.conversation.exception.ColumnNotFoundException;
import com.solberix.plugin.conversation.i18n.config.ConversationLanguageConfig;
import com.solberix.plugin.conversation.service.ConversationSessionHistoryService;
import com.solberix.plugin.conversation.service.ConversationSessionService;
import com.solberix.plugin.conversation.service.SubjectMonitorPersistenceService;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.history.ConversationHistoryRound;
import com.solberix.plugin.conversation.session.history.ConversationHistorySubjectStatus;
import com.solberix.plugin.conversation.type.ConversationQueryType;
import com.solberix.plugin.conversation.util.ConversationErrorUtil;
import com.solberix.plugin.copilot.CopilotUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.third.apache.logging.log4j.util.Strings;
import com.fr.third.org.apache.commons.lang3.StringUtils;
import com.fr.third.org.apache.commons.lang3.exception.ExceptionUtils;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.Nullable;

/**
 * 任务抽象类
 * 所有任务类抽象基类的实现类均需要直接或间接地继承自该类，以利用其所定义的公共逻辑和功能支撑
 */
public abstract class AbstractTask implements Task {
    /**
     * 任务ID
     */
    protected final String taskId = UUID.randomUUID().toString();

    /**
     * 监控信息持久化服务
     */
    private static final SubjectMonitorPersistenceService subjectMonitorPersistenceService = ConversationContext.getBean(SubjectMonitorPersistenceService.class);
    /**
     * Like the field above, these beans are resolved once when the class is initialized, so
     * ConversationContext must be able to supply them before any task class loads. Within this
     * class they are used only by the query failure path in execute.
     */
    private static final ConversationSessionHistoryService sessionHistoryService = ConversationContext.getBean(ConversationSessionHistoryService.class);
    private static final ConversationSessionService sessionService = ConversationContext.getBean(ConversationSessionService.class);

    @Override
    public void execute(TaskContext context) throws Exception {
        // The id is stored before anything else so that code running later in the flow can read
        // the current task under the taskId key. Each task run overwrites the previous task's
        // value.
        context.putContextValue("taskId", getTaskId());
        // 记录任务开始时间
        context.getTimingRecorder().startTask(getTaskId(), getType());
        // beforeExecute runs outside the try. An IOException while sending START therefore
        // propagates to the caller without the error reporting below and without endTask.
        beforeExecute(context);
        try {
            // The sentence entry is optional, and when it is absent the log shows an empty query.
            // A value of any other type stored under this key would fail the cast here.
            QuerySentence querySentence = (QuerySentence) context.getContextValue("sentence").orElse(null);
            FineLoggerFactory.getLogger().info("Start execute task {}, query is: {}", getType(), querySentence == null ? "" : querySentence.getQuery());
            realExecute(context);
        } catch (Exception e) {
            // Only QUERY requests get the history-aware error handling. Every other request type
            // takes the else branch.
            if (context.getRequestType() == ChatRequestType.QUERY) {
                FineLoggerFactory.getLogger().error(e.getMessage(), e);
                // Unwraps to the root cause so the error code reflects the underlying failure. For
                // example, a FineFieldNoAuthException wrapped in a RuntimeException becomes a
                // ColumnNotFoundException.
                Exception specificException = getSpecificException(e);
                ConversationWebErrorInfoDTO errorInfo = ConversationErrorUtil.getWebErrorInfoFromException(specificException);
                String errorMsg = String.format("问答失败，错误码：%s，错误详情：%s", errorInfo.getErrorCode(), errorInfo.getErrorMessage());
                // The user-facing message uses the unwrapped exception's code and detail, but the
                // stack trace attached to the DTO is from the original exception e.
                String stackTrace = ExceptionUtils.getStackTrace(e);
                TaskErrorMessageDTO errorMessageDTO = new TaskErrorMessageDTO(errorMsg, stackTrace);
                // The FAIL event carries no duration. The SUCCESS event in afterExecute is the
                // only event from this class that includes timing.
                context.getSseEmitter().send(SseEmitter.event()
                        .id(UUID.randomUUID().toString())
                        .data(buildTaskDataResponse(context.getQueryId(), TaskStatus.FAIL,
                                RetrievalResponseDTO.buildDataResponse(errorMessageDTO, RetrievalResponseDTO.Type.ERROR_MESSAGE))));
                UserAuthority userAuthority = context.getUserAuthority();
                QuerySentence question = (QuerySentence) context.getContextValue("sentence").orElse(null);
                ConversationChatSession conversationSession = (ConversationChatSession) context.getSession();
                // Records the failed query for monitoring as a DataQuery stamped with the current
                // time. It uses the session held by the context, before the cache lookup below.
                subjectMonitorPersistenceService.recordErrorMonitorQuery(question, userAuthority, context.getQueryId(), ConversationQueryType.DataQuery.name(), conversationSession,
                        errorInfo.getErrorCode(), errorInfo.getErrorMessage(), System.currentTimeMillis());
                // The cached session instance is used when one exists, so the status and history
                // updates below land on that object. Otherwise the context's own session is
                // updated.
                ConversationChatSession sessionInCache = sessionService.getConversationChatSession(conversationSession.getSessionId());
                if (sessionInCache != null) {
                    conversationSession = sessionInCache;
                }
                // If the session has a round for this query id, that round's subject status is set
                // back to NORMAL. If it has none, nothing changes.
                conversationSession.getHistoryRoundByQueryId(context.getQueryId()).ifPresent(conversationHistoryRound -> {
                    conversationHistoryRound.setSubjectStatus(ConversationHistorySubjectStatus.NORMAL);
                });
                HistoryRound currentRound = context.getCurrentRound();
                // Only ConversationHistoryRound rounds are marked as failed. Other HistoryRound
                // types are left unchanged.
                if(currentRound instanceof ConversationHistoryRound) {
                    ((ConversationHistoryRound) currentRound).completeWithFailure(errorInfo.getErrorCode(), errorInfo.getErrorMessage());
                }
                // Persists the error into the session history, then marks this query FAILED in the
                // chat session's read-status record.
                sessionHistoryService.saveSessionContextAndHistoryResultError(conversationSession,
                        context.getQueryId(), errorInfo.getErrorCode(), errorInfo.getErrorMessage());
                sessionHistoryService.addOrUpdateHistoryReadStatus(conversationSession.getChatSessionId(), context.getQueryId(), QueryStatus.FAILED, true, userAuthority);
                // The emitter is completed normally after the error event, and afterExecute is
                // skipped.
                context.getSseEmitter().complete();
            } else {
                // A non-query request ends the stream with the exception and empties the pending
                // queue, so no later task in this flow starts.
                FineLoggerFactory.getLogger().error("Dashboard Task {} execute error: {}", getType(), e.getMessage(), e);
                context.getSseEmitter().completeWithError(e);
                context.interruptAllTasks();
            }
            // Returning from inside catch still runs the finally block, so endTask is recorded,
            // but afterExecute is skipped.
            return;
        } finally {
            // 记录任务结束时间
            context.getTimingRecorder().endTask(getTaskId());
        }
        // Reached only when realExecute succeeds, so the SUCCESS event with the duration is sent
        // only then.
        afterExecute(context);
    }

    @Override
    public String getTaskId() {
        return taskId;
    }

    /**
     * 实际执行任务逻辑
     *
     * @param context 任务上下文
     */
    protected abstract void realExecute(TaskContext context) throws Exception;

    /**
     * 开始一个新的步骤计时
     *
     * @param context  任务上下文
     * @param stepName 步骤名称
     * @return StepTimer对象，用于结束计时
     */
    protected TaskRecorder.StepTimer startStepTiming(TaskContext context, String stepName) {
        // Delegates to the context's recorder under this task's id, so step timings are grouped
        // with the task's own start and end records from execute.
        return context.getTimingRecorder().startStep(getTaskId(), stepName);
    }

    protected void beforeExecute(TaskContext context) throws IOException {
        // execute calls this before the try. An override replaces the START event completely,
        // including the null string data sent here.
        FineLoggerFactory.getLogger().info(getType() + " start execute.");
        context.getSseEmitter().send(SseEmitter.event()
                .id(UUID.randomUUID().toString())
                .data(buildTaskDataResponse(context.getQueryId(), TaskStatus.START, RetrievalResponseDTO.buildStringData(null))));
    }

    protected void afterExecute(TaskContext context) throws IOException {
        // 启用刷新模式
        CompletableFuture<Void> flushFuture = context.getSseEmitter().enableFlushMode();
        // Waits for flush mode before sending SUCCESS. A failure or interruption is only logged,
        // and the SUCCESS event is still sent.
        try {
            flushFuture.get(); // 等待启用完成
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Error waiting for flush mode", e);
        }
        // endTask has already run in execute's finally block, so this total spans both
        // beforeExecute and realExecute.
        long taskTotalTime = context.getTimingRecorder().getTaskTotalTime(getTaskId());
        context.getSseEmitter().send(SseEmitter.event()
                .id(UUID.randomUUID().toString())
                .data(buildTaskDataResponse(context.getQueryId(), TaskStatus.SUCCESS, taskTotalTime, RetrievalResponseDTO.buildStringData(null))));
        // 重置刷新模式
        CompletableFuture<Void> resetFuture = context.getSseEmitter().resetFlushModeAfterSend();
        // Waits for the reset after SUCCESS has been sent. As above, failures are logged and not
        // rethrown.
        try {
            resetFuture.get(); // 等待重置完成
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Error waiting for reset flush mode", e);
        }

        FineLoggerFactory.getLogger().info(getType() + " finish execute.");
    }

    protected void thinking(TaskContext context, List<String> chunks) throws IOException {
        // 逐个片段推送思考过程
        for (String chunk : chunks) {
            context.getSseEmitter().send(SseEmitter.event()
                    .id(UUID.randomUUID().toString())
                    .data(buildTaskThinkingResponse(context.getQueryId(), RetrievalThinkingResponseDTO.buildStreamThinking(chunk, true))));
        }
    }

    protected void thinking(TaskContext context, String wholeText) throws IOException {
        // Reports the text under this task's own type as the stage.
        thinking(context, wholeText, getType());
    }

    protected void thinking(TaskContext context, String wholeText, String stage) throws IOException {
        // Splitting on the empty pattern gives one string per UTF-16 char, so the text streams one
        // character per event. For "ab" the events are "a" with finish false, then "b" with finish
        // true. The stage argument lets a caller report under a name other than getType().
        Iterator<String> iterator = Arrays.stream(wholeText.split("")).iterator();
        while (iterator.hasNext()) {
            String s = iterator.next();
            // 发送思路片段
            // 最后一个元素，发送模拟结束标识
            context.getSseEmitter().send(SseEmitter.event()
                    .id(UUID.randomUUID().toString())
                    .data(buildTaskThinkingResponse(context.getQueryId(),
                            RetrievalThinkingResponseDTO.buildStreamThinking(s, !iterator.hasNext()), stage)));
        }
    }

    /**
     * 发送大模型接口流式输出
     *
     * @param streamResponse 响应结果
     * @param context        流程上下文
     */
    protected void emitStreamResponse(StreamResponse streamResponse, TaskContext context) {
        // Any failure, from processResponse or from the send, is rethrown unchecked. When this is
        // called from within realExecute, that exception reaches the catch in execute.
        try {
            SseEmitter sseEmitter = context.getSseEmitter();
            sseEmitter.send(SseEmitter.event()
                    .data(processResponse(streamResponse, context.getQueryId()))
                    .id(UUID.randomUUID().toString()));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 发送思考结果信息
     *
     * @param context  流程上下文
     * @param response 流式响应
     */
    protected void emitThinkingResult(TaskContext context, StreamResponse response) {
        try {
            // 是否结束标识
            Optional<StreamResponse.StreamResponseData> streamResponseData = Optional.ofNullable(response).map(StreamResponse::getData);
            // finish is true only when the chunk carries a non-empty finish reason. A null
            // response, data or delta gives finish false and empty content.
            boolean finish = streamResponseData.map(StreamResponse.StreamResponseData::getFinishReason).filter(Strings::isNotEmpty).isPresent();
            Optional<String> content = streamResponseData.map(StreamResponse.StreamResponseData::getDelta).map(StreamResponse.Delta::getContent);
            context.getSseEmitter().send(SseEmitter.event()
                    .id(UUID.randomUUID().toString())
                    .data(buildTaskThinkingResponse(context.getQueryId(), RetrievalThinkingResponseDTO.buildStreamThinking(content.orElse(""), finish))));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Parses one raw JSON line of the model stream. Content with no reasoning is pushed as text.
     * Otherwise, a non-empty finish_reason sends a finished marker with null text. Otherwise,
     * reasoning content sends an empty text chunk. A line with none of these gives a FAIL
     * response. For example, content "hi" with reasoning_content "x" and no finish_reason takes
     * the reasoning branch and sends "".
     */
    protected String processResponse(String line, String queryId, @Nullable StreamReportBuffer buffer) {
        try {
            // 解析JSON响应
            JSONObject jsonObject = JSONObject.parseObject(line);

            // 检查请求状态
            if (!"success".equals(jsonObject.getString("status"))) {
                // This exception is caught and wrapped again below, so callers get a
                // RuntimeException whose message and cause both contain the line.
                throw new RuntimeException("Failed to process response: " + line);
            }

            JSONObject choices = jsonObject.getJSONObject("data");
            JSONObject deltaJson = choices.getJSONObject("delta");
            String content = deltaJson.getString("content");
            String reasoningContent = deltaJson.getString("reasoning_content");

            // The buffer is filled before the branching, so it receives both content and reasoning
            // even when only one of them is streamed to the client.
            cacheBufferIfNecessary(buffer, content, reasoningContent, choices);

            // reasoning_content为空且content非空时，推送content内容
            if (StringUtils.isEmpty(reasoningContent) && StringUtils.isNotEmpty(content)) {
                return buildTaskDataResponse(queryId, TaskStatus.PROCESSING, RetrievalResponseDTO.buildStreamStringData(content, RetrievalResponseDTO.Type.STRING, false));
            }
            // finish_reason非空，表示输出结束
            if (StringUtils.isNotEmpty(choices.getString("finish_reason"))) {
                return buildTaskDataResponse(queryId, TaskStatus.PROCESSING, RetrievalResponseDTO.buildStreamStringData(null, RetrievalResponseDTO.Type.STRING, true));
            } else if (StringUtils.isNotEmpty(reasoningContent)) {
                // 思路中
                return buildTaskDataResponse(queryId, TaskStatus.PROCESSING, RetrievalResponseDTO.buildStreamStringData("", RetrievalResponseDTO.Type.STRING, false));
            } else {
                return processError(line, queryId);
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to process response: " + line, e);
        }
    }

    private static void cacheBufferIfNecessary(@Nullable StreamReportBuffer buffer, String content, String reasoningContent, JSONObject choices) {
        if(buffer != null){
            // Only non-null pieces are appended. The finish reason is overwritten on every call,
            // so it holds the last chunk's value, even when that value is null.
            Optional.ofNullable(content).ifPresent(buffer.getContent()::append);
            Optional.ofNullable(reasoningContent).ifPresent(buffer.getReasoningContent()::append);
            buffer.setFinishReason(choices.getString("finish_reason"));
        }
    }

    protected String processResponse(String line, String queryId) {
        // Same parsing as the buffered version, without accumulating the raw stream.
        return processResponse(line, queryId, null);
    }

    /**
     * 处理流式响应
     *
     * @param streamResponse 流式响应
     * @param queryId        查询ID
     * @return 解析后的内容
     */
    protected String processResponse(StreamResponse streamResponse, String queryId) {
        // Applies the same decision order as the JSON-line version to an already parsed
        // StreamResponse, but without buffering. It builds the FAIL response inline, with the same
        // message format as processError.
        try {
            // 检查请求状态
            if (!"success".equals(streamResponse.getStatus())) {
                throw new RuntimeException("Failed to process response: " + streamResponse);
            }
            // A missing data or delta object raises a NullPointerException here, which the catch
            // wraps together with the response text.
            StreamResponse.StreamResponseData data = streamResponse.getData();
            StreamResponse.Delta delta = data.getDelta();
            String content = delta.getContent();
            String reasoningContent = delta.getReasoningContent();

            // reasoning_content为空且content非空时，推送content内容
            if (StringUtils.isEmpty(reasoningContent) && StringUtils.isNotEmpty(content)) {
                return buildTaskDataResponse(queryId, TaskStatus.PROCESSING, RetrievalResponseDTO.buildStreamStringData(content, RetrievalResponseDTO.Type.STRING, false));
            }
            // finish_reason非空，表示输出结束
            if (StringUtils.isNotEmpty(data.getFinishReason())) {
                return buildTaskDataResponse(queryId, TaskStatus.PROCESSING, RetrievalResponseDTO.buildStreamStringData(null, RetrievalResponseDTO.Type.STRING, true));
            } else if (StringUtils.isNotEmpty(reasoningContent)) {
                // 思路中
                return buildTaskDataResponse(queryId, TaskStatus.PROCESSING, RetrievalResponseDTO.buildStreamStringData("", RetrievalResponseDTO.Type.STRING, false));
            } else {
                return buildTaskDataResponse(queryId, TaskStatus.FAIL, RetrievalResponseDTO.buildStringData("[" + getClass().getSimpleName() + "] unexpected response: " + streamResponse));
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to process response: " + streamResponse, e);
        }
    }

    protected String processError(Exception e, String queryId) {
        // The FAIL text is prefixed with the concrete subclass's simple name in brackets, so the
        // client can tell which task produced the failure.
        return buildTaskDataResponse(queryId, TaskStatus.FAIL, RetrievalResponseDTO.buildStringData("[" + getClass().getSimpleName() + "] unexpected response: " + e));
    }

    protected String processError(String line, String queryId) {
        return buildTaskDataResponse(queryId, TaskStatus.FAIL, RetrievalResponseDTO.buildStringData("[" + getClass().getSimpleName() + "] unexpected response: " + line));
    }

    /**
     * 构建任务结果（不含耗时）
     * 耗时在整体任务结束时才统计返回
     *
     * @param queryId 查询ID
     * @param status  任务状态
     * @param data    结果数据
     * @return 序列化后的响应
     */
    protected String buildTaskDataResponse(String queryId, TaskStatus status, RetrievalResponseDTO data) {
        // The null duration is set on the response as is. Only afterExecute supplies a value.
        return buildTaskDataResponse(queryId, status, null, data);
    }

    /**
     * 构建任务结果（含耗时）
     *
     * @param queryId  查询ID
     * @param status   任务状态
     * @param duration 耗时
     * @param data     结果数据
     * @return 序列化后的响应
     */
    protected String buildTaskDataResponse(String queryId, TaskStatus status, Long duration, RetrievalResponseDTO data) {
        // The stage is always this task's getType() and the id is this instance's taskId, so every
        // data event from one task instance carries the same pair.
        StageResponseDTO response = StageResponseDTO.buildDataResponse(queryId, getType(), status, data, this.taskId);
        response.setDuration(duration);
        return CopilotUtils.write(response);
    }

    /**
     * 构建思考过程
     *
     * @param queryId  查询ID
     * @param thinking 思考内容
     * @return 序列化后的响应
     */
    protected String buildTaskThinkingResponse(String queryId, RetrievalThinkingResponseDTO thinking) {
        // Thinking events are always PROCESSING and are stamped with the time they are built. The
        // stage here is this task's type.
        StageResponseDTO response = new StageResponseDTO();
        response.setThinking(thinking);
        response.setStage(getType());
        response.setStatus(TaskStatus.PROCESSING);
        response.setTimestamp(System.currentTimeMillis());
        response.setQueryId(queryId);
        response.setTaskId(this.taskId);
        return CopilotUtils.write(response);
    }

    /**
     * Same as the method above, but with a caller-chosen stage. The three-argument thinking
     * overload uses it.
     */
    protected String buildTaskThinkingResponse(String queryId, RetrievalThinkingResponseDTO thinking, String stage) {
        StageResponseDTO response = new StageResponseDTO();
        response.setThinking(thinking);
        response.setStage(stage);
        response.setStatus(TaskStatus.PROCESSING);
        response.setTimestamp(System.currentTimeMillis());
        response.setQueryId(queryId);
        response.setTaskId(this.taskId);
        return CopilotUtils.write(response);
    }

    protected String getLocalText(Locale locale, String localKey, String... params) {
        // Looks up the text through the platform's international provider using the given locale.
        // getLocalTextByDefault below uses the configured default language rather than a request
        // locale.
        return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(locale, localKey, params);
    }

    protected String getLocalTextByDefault(String localKey, String... params) {
        return getLocalText(ConversationLanguageConfig.getInstance().getDefaultLanguageLocale(), localKey, params);
    }

    private Exception getSpecificException(Exception e) {
        Throwable rootCause = ConversationErrorUtil.getRootCause(e);
        // If the root cause is an Error or another non-Exception Throwable, the original exception
        // is kept instead.
        Exception specificException = rootCause instanceof Exception ? (Exception) rootCause : e;
        // A field permission failure is reported to the client as a missing column, keeping the
        // original message.
        if (specificException instanceof FineFieldNoAuthException) {
            // 列不存在，无权限
            return new ColumnNotFoundException(specificException.getMessage());
        } else {
            return specificException;
        }
    }
}
