/*
 * Builds streaming chat requests for an agent API, checks that a token and bot ID are configured,
 * and turns the API's server-sent-event text stream into JSON frames for the caller.
 * processStreamResponse and collectMessagesForTest both read the stream line by line. Each pairs
 * an "event:" line with the next "data:" line. The first sends each mapped StageResponseDTO frame
 * to an SseEmitter. The second only gathers assistant answer text into a StringBuilder and
 * releases a CountDownLatch when done. The instance holds no mutable state; the current event type
 * is a local per stream, so one provider can serve many streams.
 */
package com.solberix.plugin.conversation.service.provider.impl;

import com.solberix.plugin.ai.base.dto.reponse.RetrievalResponseDTO;
import com.solberix.plugin.ai.base.dto.reponse.StageResponseDTO;
import com.solberix.plugin.chat.dashboard.dto.retrieval.TaskStatus;
import com.solberix.plugin.conversation.bean.agent.AgentConfigItem;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.service.provider.AgentProvider;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.solberix.plugin.copilot.CopilotUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;
import lombok.Data;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

/**
 * Coze Agent Provider 实现
 */
@AutoBind
public class CozeAgentProvider implements AgentProvider {
    
    /**
     * Value returned by getProviderName, used to identify this provider.
     */
    private static final String PROVIDER_NAME = "coze";
    private static final String DEFAULT_API_URL = "https://api.coze.cn/v3/chat";
    /**
     * 30 minutes in milliseconds (30 * 60 * 1000 = 1,800,000). It is checked only when a new line
     * arrives, so a read that blocks with no data is not cut short by it.
     */
    private static final long SSE_CONNECTED_TIMEOUT = 30 * 60 * 1000L;
    
    @Override
    public String getProviderName() {
        return PROVIDER_NAME;
    }
    
    @Override
    public Object buildRequestBody(AgentConfigItem agentConfig, String message, String username, String conversationId) {
        AgentApiRequestDTO cozeRequest = new AgentApiRequestDTO();
        if (StringUtils.isNotEmpty(agentConfig.getBotId())) {
            cozeRequest.setBot_id(agentConfig.getBotId());
        }
        cozeRequest.setUser_id(username);
        cozeRequest.setStream(true);
        
        // 构建 additional_messages
        List<AgentMessageDTO> additionalMessages = new ArrayList<>();
        AgentMessageDTO cozeUserMessage = new AgentMessageDTO();
        cozeUserMessage.setContent(message);
        cozeUserMessage.setContent_type("text");
        cozeUserMessage.setRole("user");
        cozeUserMessage.setType("question");
        additionalMessages.add(cozeUserMessage);
        cozeRequest.setAdditional_messages(additionalMessages);
        // parameters is an empty map rather than null, so the request object always carries the
        // field.
        cozeRequest.setParameters(new HashMap<>());
        if (!StringUtils.isEmpty(conversationId)) {
            cozeRequest.setConversation_id(conversationId);
        }
        
        return cozeRequest;
    }
    
    @Override
    public String getDefaultApiUrl() {
        return DEFAULT_API_URL;
    }
    
    @Override
    public boolean validateConfig(AgentConfigItem agentConfig, Consumer<String> errorHandler) {
        if (StringUtils.isEmpty(agentConfig.getApiToken())) {
            errorHandler.accept("Agent API token is not configured");
            return false;
        }
        if (StringUtils.isEmpty(agentConfig.getBotId())) {
            errorHandler.accept("Agent Bot ID is not configured");
            return false;
        }
        return true;
    }
    
    @Override
    public void processStreamResponse(SseEmitter sseEmitter, BufferedReader reader, long start, 
                                     String queryId, String provider) throws IOException {
        String line;
        String eventType = null;
        
        while ((line = reader.readLine()) != null) {
            // The elapsed time is measured from the caller's start value, not from when this loop
            // began.
            if (System.currentTimeMillis() - start > SSE_CONNECTED_TIMEOUT) {
                throw new IOException("SSE connected timeout");
            }
            if (StringUtils.isEmpty(line)) {
                continue;
            }
            // 解析 SSE 格式: 先读取 event:，再读取 data:
            if (line.startsWith("event:")) {
                // Strips the six-character "event:" prefix and surrounding spaces, so "event:
                // conversation.message.delta" yields "conversation.message.delta".
                eventType = line.substring(6).trim();
                continue;
            }
            if (line.startsWith("data:")) {
                String dataContent = line.substring(5).trim();
                // A data line with no pending event line is dropped, but the reset below still
                // runs.
                if (eventType != null) {
                    // 处理事件并发送数据
                    String processedData = processAgentResponse(eventType, dataContent, queryId, provider);
                    if (processedData != null) {
                        // Each frame gets a fresh random id. Filtered events (null) send nothing.
                        sseEmitter.send(SseEmitter.event().data(processedData).id(UUID.randomUUID().toString()));
                    }
                }
                // Resetting makes one event line apply to exactly one data line, so a later stray
                // data line cannot reuse an old event type.
                eventType = null; // 重置事件类型
            }
        }
        // 流读取结束，关闭 SSE 连接
        sseEmitter.complete();
    }
    
    @Override
    public void collectMessagesForTest(BufferedReader reader, StringBuilder contentBuilder, long start, 
                                        long collectDurationMs, CountDownLatch latch) throws IOException {
        String line;
        String eventType = null;
        
        while ((line = reader.readLine()) != null) {
            long elapsed = System.currentTimeMillis() - start;
            // The limit is checked when a line arrives. With collectDurationMs 5000, a line read
            // at 5200 ms is discarded and the method returns without processing it.
            if (elapsed >= collectDurationMs) {
                latch.countDown();
                return;
            }
            if (StringUtils.isEmpty(line)) {
                continue;
            }
            // 解析 SSE 格式: 先读取 event:，再读取 data:
            if (line.startsWith("event:")) {
                eventType = line.substring(6).trim();
                continue;
            }
            if (line.startsWith("data:")) {
                String dataContent = line.substring(5).trim();
                if (eventType != null) {
                    // 处理事件并提取内容
                    String content = extractContentFromEvent(eventType, dataContent);
                    // Delta events with null content come back as "", and non-answer events come
                    // back as null; both are skipped here.
                    if (StringUtils.isNotEmpty(content)) {
                        contentBuilder.append(content);
                    }
                    // 检查是否是完成事件
                    if ("done".equals(eventType) || "error".equals(eventType) ||
                            "conversation.chat.completed".equals(eventType) || 
                            "conversation.chat.failed".equals(eventType)) {
                        // Terminal events end collection after any content from the same data line
                        // has been appended.
                        latch.countDown();
                        return;
                    }
                }
                eventType = null; // 重置事件类型
            }
        }
        latch.countDown();
    }
    
    /**
     * 处理 Agent 响应数据
     * 
     * @param eventType 事件类型
     * @param dataContent 数据内容
     * @param queryId 查询ID
     * @param provider 提供商名称
     * @return 处理后的 JSON 响应数据，如果事件应该被过滤则返回 null
     */
    private String processAgentResponse(String eventType, String dataContent, String queryId, String provider) {
        // Checks run in a fixed order: the "[DONE]" payload, then finish events, error events and
        // ignored lifecycle events. Only after those is the payload parsed as JSON for message
        // delta or completed events. Unknown events yield null.
        try {
            // 处理 [DONE] 消息（标准格式）
            if ("[DONE]".equals(dataContent)) {
                // "[DONE]" is matched on the data itself before any event check, so it produces a
                // success frame whatever event line came before it.
                StageResponseDTO response = StageResponseDTO.buildDataResponse(
                        queryId,
                        provider,
                        TaskStatus.SUCCESS,
                        RetrievalResponseDTO.buildStreamStringData(
                                null,
                                RetrievalResponseDTO.Type.STRING,
                                true
                        ),
                        null
                );
                return CopilotUtils.write(response);
            }
            
            // 处理完成事件
            if ("done".equals(eventType) || "conversation.chat.completed".equals(eventType)) {
                StageResponseDTO response = StageResponseDTO.buildDataResponse(
                        queryId,
                        provider,
                        TaskStatus.SUCCESS,
                        RetrievalResponseDTO.buildStreamStringData(
                                null,
                                RetrievalResponseDTO.Type.STRING,
                                true
                        ),
                        null
                );
                return CopilotUtils.write(response);
            }
            
            // 处理错误事件
            if ("error".equals(eventType) || "conversation.chat.failed".equals(eventType)) {
                // The failure frame carries a fixed message. The event's payload is not copied
                // into it.
                StageResponseDTO response = StageResponseDTO.buildDataResponse(
                        queryId,
                        provider,
                        TaskStatus.FAIL,
                        RetrievalResponseDTO.buildStringData("Agent API error"),
                        null
                );
                return CopilotUtils.write(response);
            }
            
            // 跳过 created 和 in_progress 事件
            if ("conversation.chat.created".equals(eventType) || 
                "conversation.chat.in_progress".equals(eventType)) {
                // These events are dropped before parsing, so their payloads are never read as
                // JSON.
                return null;
            }
            
            // 解析数据内容
            CozeStreamData data = ConversationMapper.read(dataContent, CozeStreamData.class);
            // A payload that maps to null is treated like an ignored event.
            if (data == null) {
                return null;
            }
            
            // 处理 delta 事件（增量内容）
            if ("conversation.message.delta".equals(eventType)) {
                // 只处理 assistant answer 类型的消息
                if ("assistant".equals(data.getRole()) && 
                    "answer".equals(data.getType())) {
                    String content = data.getContent();
                    if (StringUtils.isNotEmpty(content)) {
                        // 过滤 <| 和 |> 标记（分别处理左边和右边）
                        String filteredContent = filterCozeSpecialTokens(content);
                        if (StringUtils.isNotEmpty(filteredContent)) {
                            // Delta frames are PROCESSING with the finished flag false. Finish
                            // frames use SUCCESS and true with null text.
                            StageResponseDTO response = StageResponseDTO.buildDataResponse(
                                    queryId,
                                    provider,
                                    TaskStatus.PROCESSING,
                                    RetrievalResponseDTO.buildStreamStringData(
                                            filteredContent,
                                            RetrievalResponseDTO.Type.STRING,
                                            false
                                    ),
                                    null
                            );
                            return CopilotUtils.write(response);
                        }
                    }
                }
                return null;
            }
            
            // 处理 completed 事件（完整消息）
            if ("conversation.message.completed".equals(eventType)) {
                // 检查是否是 assistant answer（completed 事件）
                if ("assistant".equals(data.getRole()) && 
                    "answer".equals(data.getType())) {
                    // completed 事件只发送完成通知，不发送内容
                    StageResponseDTO response = StageResponseDTO.buildDataResponse(
                            queryId,
                            provider,
                            TaskStatus.SUCCESS,
                            RetrievalResponseDTO.buildStreamStringData(
                                    null,
                                    RetrievalResponseDTO.Type.STRING,
                                    true
                            ),
                            null
                    );
                    // A completed answer message sends only a finish signal, because its text
                    // already went out as deltas. A stream may therefore yield more than one
                    // success frame, for example here and again on conversation.chat.completed.
                    return CopilotUtils.write(response);
                }
                return null;
            }
            
            // 其他事件类型暂不处理
            return null;
        } catch (Exception e) {
            // 解析失败，记录日志但不中断流
            FineLoggerFactory.getLogger().error("Failed to process agent response, event: " + eventType + ", data: " + dataContent, e);
            // Any failure in parsing or serialising is logged with the event and raw data. It
            // returns null so the stream keeps going.
            return null;
        }
    }
    
    /**
     * 从事件数据中提取内容
     * 
     * @param eventType 事件类型
     * @param dataContent 数据内容
     * @return 提取的内容，如果应该被过滤则返回 null
     */
    private String extractContentFromEvent(String eventType, String dataContent) {
        // Returns the text only for assistant answer deltas, with null content mapped to "". All
        // other events give null, so completed messages do not duplicate text.
        try {
            // completed 事件携带完整消息，内容已由 delta 事件提供，不再重复提取
            if ("conversation.message.delta".equals(eventType)) {
                CozeStreamData data = ConversationMapper.read(dataContent, CozeStreamData.class);
                if (data != null && "assistant".equals(data.getRole()) && 
                    "answer".equals(data.getType())) {
                    String content = data.getContent();
                    return content != null ? content : "";
                }
            }
            return null;
        } catch (Exception e) {
            // 忽略解析错误
            FineLoggerFactory.getLogger().debug("Failed to extract content from event", e);
            // Parse errors are logged only at debug level, and the event then adds nothing.
            return null;
        }
    }
    
    /**
     * 过滤 Coze 特殊标记
     * Coze 使用 <| msg |> 格式，需要分别处理左边和右边的标记
     * 
     * @param content 原始内容
     * @return 过滤后的内容
     */
    private String filterCozeSpecialTokens(String content) {
        // Worked cases: "Hi<|x|> there" becomes "Hi there". "abc<|na" becomes "abc". "<|" alone
        // becomes "" through the trailing-fragment pattern. A lone "<" survives the patterns and
        // is caught by the trimmed check.
        if (StringUtils.isEmpty(content)) {
            return content;
        }
        
        // 先过滤完整的 <| msg |> 格式标记
        String filtered = content.replaceAll("<\\|[^|]*\\|>", "");
        
        // 再过滤末尾被截断的左边 <| 标记（如 <|na）
        // 匹配模式：<| 开头，后面跟着不含 | 的内容，直到字符串结束
        filtered = filtered.replaceAll("<\\|[^|]*$", "");
        
        // 如果内容为空或完全是 <| 或 <，则返回空字符串
        String trimmed = filtered.trim();
        // Whitespace-only results also return "", so the caller sends no frame for them.
        if (trimmed.equals("<") || trimmed.equals("<|") || trimmed.isEmpty()) {
            return "";
        }
        
        // Returns the untrimmed text, keeping spaces that separate words across delta chunks.
        return filtered;
    }
    
    /**
     * Coze API 请求 DTO
     */
    @Data
    private static class AgentApiRequestDTO {
        private String bot_id;
        private String user_id;
        private boolean stream;
        private List<AgentMessageDTO> additional_messages;
        private Map<String, Object> parameters;
        private String conversation_id;
    }
    
    /**
     * Agent 消息 DTO
     */
    @Data
    private static class AgentMessageDTO {
        /**
         * content_type is always "text" and type is always "question" in requests built here.
         */
        private String content;
        private String content_type;
        private String role;
        private String type;
    }
    
    /**
     * Coze 流式返回数据 DTO
     */
    @Data
    private static class CozeStreamData {
        /**
         * Only role, type and content are read by this class. The other fields just give the
         * mapper a target for the rest of the payload, and loosely shaped ones are typed as
         * Object.
         */
        private String bot_id;
        private String chat_id;
        private String content;
        private String content_type;
        private String conversation_id;
        private Long created_at;
        private String id;
        private Object meta_data;
        private String reasoning_content;
        private String role;
        private String section_id;
        private String type;
        private Long updated_at;
        private String status;
        private Object last_error;
        private Object usage;
        private Object time_cost;
    }
}
