/*
 * Turns a user message into a streaming OpenAI-style chat request for a FastGPT endpoint and
 * relays the server-sent reply. buildRequestBody produces a body with a single user message and
 * streaming turned on, and validateConfig requires an API token. processStreamResponse reads the
 * already opened response line by line and parses each data: payload as an OpenAIResponse. It
 * forwards reasoning and text as thinking and PROCESSING events on the SseEmitter, and ends with a
 * SUCCESS event on [DONE] or a finish_reason. collectMessagesForTest reads the same format but
 * only gathers text into a builder, then signals a latch when it stops.
 */
package com.solberix.plugin.conversation.service.provider.impl;

import com.solberix.plugin.ai.base.dto.reponse.RetrievalResponseDTO;
import com.solberix.plugin.ai.base.dto.reponse.RetrievalThinkingResponseDTO;
import com.solberix.plugin.ai.base.dto.reponse.StageResponseDTO;
import com.solberix.plugin.chat.dashboard.dto.retrieval.TaskStatus;
import com.solberix.plugin.conversation.bean.agent.AgentConfigItem;
import com.solberix.plugin.conversation.bean.response.OpenAIResponse;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.service.provider.AgentProvider;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.solberix.plugin.copilot.CopilotUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

/**
 * FastGPT Agent Provider（AUTO BIND）
 * 
 * FastGPT使用OpenAI兼容的API格式。
 * 注意：FastGPT的API地址需要用户配置。
 */
@AutoBind
public class FastGptAgentProvider implements AgentProvider {
    
    private static final String PROVIDER_NAME = "fastgpt";
    /**
     * Thirty minutes in milliseconds (30 × 60 × 1000 = 1,800,000), measured from the start time
     * passed to processStreamResponse.
     */
    private static final long SSE_CONNECTED_TIMEOUT = 30 * 60 * 1000;
    
    @Override
    public String getProviderName() {
        return PROVIDER_NAME;
    }
    
    @Override
    public Object buildRequestBody(AgentConfigItem agentConfig, String message, String username, String conversationId) {
        FastGptApiRequestDTO fastGptRequest = new FastGptApiRequestDTO();
        fastGptRequest.setModel("gpt-3.5-turbo");
        fastGptRequest.setStream(true);
        
        List<FastGptMessageDTO> messages = new ArrayList<>();
        FastGptMessageDTO userMessage = new FastGptMessageDTO();
        userMessage.setRole("user");
        userMessage.setContent(message);
        messages.add(userMessage);
        
        fastGptRequest.setMessages(messages);
        return fastGptRequest;
    }
    
    @Override
    public String getDefaultApiUrl() {
        // Null means this provider offers no built-in endpoint address.
        return null;
    }
    
    @Override
    public boolean validateConfig(AgentConfigItem agentConfig, Consumer<String> errorHandler) {
        // An empty or null token is reported through errorHandler and returns false; no other
        // field is checked here.
        if (StringUtils.isEmpty(agentConfig.getApiToken())) {
            errorHandler.accept("Agent API token is not configured");
            return false;
        }
        return true;
    }
    
    @Override
    public void processStreamResponse(SseEmitter sseEmitter, BufferedReader reader, 
                                      long start, String queryId, String provider) throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            // The limit is checked only when a line arrives, by comparing elapsed time against
            // start. Past 30 minutes an IOException leaves the method without completing the
            // emitter here.
            if (System.currentTimeMillis() - start > SSE_CONNECTED_TIMEOUT) {
                throw new IOException("SSE connected timeout");
            }
            
            // Blank lines and lines without the data: prefix, such as event names or SSE comments,
            // are skipped.
            if (!StringUtils.isEmpty(line) && line.startsWith("data:")) {
                String dataContent = line.substring("data:".length()).trim();
                
                // [DONE] sends a SUCCESS event with null content and the end flag set, then
                // completes the emitter.
                if ("[DONE]".equals(dataContent)) {
                    StageResponseDTO endResponse = StageResponseDTO.buildDataResponse(
                            queryId, provider, TaskStatus.SUCCESS,
                            RetrievalResponseDTO.buildStreamStringData(null, RetrievalResponseDTO.Type.STRING, true),
                            null);
                    sseEmitter.send(SseEmitter.event()
                            .data(CopilotUtils.write(endResponse))
                            .id(UUID.randomUUID().toString()));
                    sseEmitter.complete();
                    return;
                }
                
                // parsed tells a failure in reading the JSON apart from a failure while sending.
                // Once parsing has succeeded, an IOException comes from the emitter and is
                // rethrown, while malformed JSON is only logged and the line skipped.
                boolean parsed = false;
                try {
                    OpenAIResponse openAIResponse = ConversationMapper.read(dataContent, OpenAIResponse.class);
                    parsed = true;
                    if (openAIResponse != null && openAIResponse.getChoices() != null && !openAIResponse.getChoices().isEmpty()) {
                        // Only the first choice is used; any further choices in the chunk are
                        // ignored.
                        OpenAIResponse.Choice choice = openAIResponse.getChoices().get(0);
                        
                        if (choice.getDelta() != null) {
                            String content = choice.getDelta().getContent();
                            String reasoningContent = choice.getDelta().getReasoning_content();
                            // 优先处理reasoning_content（思考内容）
                            if (StringUtils.isNotEmpty(reasoningContent)) {
                                StageResponseDTO thinkingResponse = StageResponseDTO.buildThinking(
                                        provider, queryId,
                                        RetrievalThinkingResponseDTO.buildStreamThinking(reasoningContent, false),
                                        null);
                                sseEmitter.send(SseEmitter.event()
                                        .data(CopilotUtils.write(thinkingResponse))
                                        .id(UUID.randomUUID().toString()));
                            }
                            // When one chunk carries both reasoning and text, the thinking event
                            // goes out first, then a PROCESSING event. For example, delta
                            // {content: "Hi"} with no reasoning sends only a PROCESSING event
                            // carrying Hi.
                            if (StringUtils.isNotEmpty(content)) {
                                StageResponseDTO responseDTO = StageResponseDTO.buildDataResponse(
                                        queryId, provider, TaskStatus.PROCESSING,
                                        RetrievalResponseDTO.buildStreamStringData(content, RetrievalResponseDTO.Type.STRING, false),
                                        null);
                                sseEmitter.send(SseEmitter.event()
                                        .data(CopilotUtils.write(responseDTO))
                                        .id(UUID.randomUUID().toString()));
                            }
                        }
                        
                        // A non-empty finish_reason ends the stream the same way as [DONE], so any
                        // lines after it are never read. Content from the same chunk has already
                        // been sent above.
                        if (StringUtils.isNotEmpty(choice.getFinish_reason())) {
                            StageResponseDTO endResponse = StageResponseDTO.buildDataResponse(
                                    queryId, provider, TaskStatus.SUCCESS,
                                    RetrievalResponseDTO.buildStreamStringData(null, RetrievalResponseDTO.Type.STRING, true),
                                    null);
                            sseEmitter.send(SseEmitter.event()
                                    .data(CopilotUtils.write(endResponse))
                                    .id(UUID.randomUUID().toString()));
                            sseEmitter.complete();
                            return;
                        }
                    }
                } catch (Exception e) {
                    if (parsed && e instanceof IOException) {
                        throw (IOException) e;
                    }
                    FineLoggerFactory.getLogger().debug("Failed to parse OpenAI response", e);
                }
            }
        }
        // Reaching end of input without [DONE] or a finish_reason completes the emitter without
        // sending a SUCCESS event.
        sseEmitter.complete();
    }
    
    /**
     * Reads until collectDurationMs have passed since start, [DONE], a finish_reason or end of
     * input, and counts the latch down in each of these cases so a waiting thread can read
     * contentBuilder. The time check runs before a line is handled, so a line arriving at or past
     * the limit is dropped.
     */
    @Override
    public void collectMessagesForTest(BufferedReader reader, StringBuilder contentBuilder, 
                                      long start, long collectDurationMs, CountDownLatch latch) throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            if (System.currentTimeMillis() - start >= collectDurationMs) {
                latch.countDown();
                return;
            }
            if (!StringUtils.isEmpty(line) && line.startsWith("data:")) {
                String dataContent = line.substring("data:".length()).trim();
                if ("[DONE]".equals(dataContent)) {
                    latch.countDown();
                    return;
                }
                // Any exception while parsing or appending is logged at debug level and the line
                // is skipped; nothing is rethrown.
                try {
                    OpenAIResponse openAIResponse = ConversationMapper.read(dataContent, OpenAIResponse.class);
                    if (openAIResponse != null && openAIResponse.getChoices() != null && !openAIResponse.getChoices().isEmpty()) {
                        OpenAIResponse.Choice choice = openAIResponse.getChoices().get(0);
                        if (choice.getDelta() != null) {
                            String content = choice.getDelta().getContent();
                            String reasoningContent = choice.getDelta().getReasoning_content();
                            // 优先取正文，如果正文为空再取思考内容
                            if (StringUtils.isNotEmpty(content)) {
                                // For a chunk with content "A" and reasoning "r", only A is
                                // appended.
                                contentBuilder.append(content);
                            } else if (StringUtils.isNotEmpty(reasoningContent)) {
                                contentBuilder.append(reasoningContent);
                            }
                        }
                        if (StringUtils.isNotEmpty(choice.getFinish_reason())) {
                            latch.countDown();
                            return;
                        }
                    }
                } catch (Exception e) {
                    FineLoggerFactory.getLogger().debug("Failed to parse OpenAI response", e);
                }
            }
        }
        latch.countDown();
    }
    
    /**
     * FastGPT API请求体（OpenAI兼容格式）
     */
    @EqualsAndHashCode
    @ToString
    private static class FastGptApiRequestDTO {
        @Getter
        @Setter
        private String model;
        
        @Getter
        @Setter
        private List<FastGptMessageDTO> messages;
        
        @Getter
        @Setter
        private boolean stream;
    }
    
    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    private static class FastGptMessageDTO {
        private String role;
        private String content;
    }
}
