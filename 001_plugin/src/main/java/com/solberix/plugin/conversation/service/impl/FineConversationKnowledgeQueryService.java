/*
 * Forwards a question to the knowledge service at the configured URL, either as one blocking JSON
 * POST or as a streamed POST relayed to an SseEmitter. Both paths first require the service to be
 * enabled with a non-empty URL, then build the same ordered JSON body of session id, user name,
 * query and stream flag. The blocking path adds the whole sentence object and parses the reply.
 * The streaming path runs on the common fork-join pool and ends the emitter either normally or
 * with the error.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.plugin.conversation.config.KnowledgeConfig;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.service.ConversationKnowledgeQueryService;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.third.springframework.http.HttpEntity;
import com.fr.third.springframework.http.HttpHeaders;
import com.fr.third.springframework.http.HttpMethod;
import com.fr.third.springframework.http.MediaType;
import com.fr.third.springframework.web.client.RestTemplate;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * 知识库问答：把问题交给 KnowledgeConfig 里配置的知识库服务（url）。
 * The callers pass the chat session id and the user's name before the question; the streamed
 * answer (text/event-stream, or plain lines) is relayed event by event to the emitter.
 */
@AutoBind
public class FineConversationKnowledgeQueryService implements ConversationKnowledgeQueryService {

    @Override
    public Object query(String chatSessionId, String userName, QuerySentence sentence) {
        // When the service is disabled the IllegalStateException goes straight to the caller;
        // unlike the streaming path, nothing is caught here.
        KnowledgeConfig config = enabledConfig();
        // A null sentence still sends a request, with both query and sentence null.
        Map<String, Object> request = request(chatSessionId, userName, sentence == null ? null : sentence.getQuery(), false);
        request.put("sentence", sentence);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        String body = new RestTemplate().exchange(config.getUrl(), HttpMethod.POST,
                new HttpEntity<>(ConversationMapper.write(request), headers), String.class).getBody();
        // A null or empty body gives null without attempting to parse.
        return StringUtils.isEmpty(body) ? null : ConversationMapper.read(body, Object.class);
    }

    @Override
    public void streamQuery(String chatSessionId, String userName, String query, SseEmitter emitter) {
        // Runs on another thread so this method returns at once; any failure inside, including a
        // disabled service, reaches the client through completeWithError.
        CompletableFuture.runAsync(() -> {
            try {
                KnowledgeConfig config = enabledConfig();
                String request = ConversationMapper.write(request(chatSessionId, userName, query, true));
                new RestTemplate().execute(config.getUrl(), HttpMethod.POST, clientRequest -> {
                    clientRequest.getHeaders().setContentType(MediaType.APPLICATION_JSON);
                    // Prefers an event stream but accepts any type, since a reply of plain lines
                    // is relayed too.
                    clientRequest.getHeaders().setAccept(Arrays.asList(MediaType.TEXT_EVENT_STREAM, MediaType.ALL));
                    clientRequest.getBody().write(request.getBytes(StandardCharsets.UTF_8));
                }, response -> {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(response.getBody(), StandardCharsets.UTF_8));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Skips blank separators, SSE comments and event or id fields; for example
                        // "data: {"a":1}" is sent as {"a":1}, and a line without a prefix is sent
                        // unchanged.
                        if (line.isEmpty() || line.startsWith(":") || line.startsWith("event:") || line.startsWith("id:")) {
                            continue;
                        }
                        emitter.send(line.startsWith("data:") ? line.substring("data:".length()).trim() : line);
                    }
                    // The extractor's result is not used; null just satisfies the callback's
                    // return type.
                    return null;
                });
                // Reached only after the whole response has been read, so completion follows the
                // last relayed line.
                emitter.complete();
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("Conversation knowledge stream query error:", e);
                emitter.completeWithError(e);
            }
        });
    }

    private static KnowledgeConfig enabledConfig() {
        KnowledgeConfig config = KnowledgeConfig.getInstance();
        if (!config.getEnable() || StringUtils.isEmpty(config.getUrl())) {
            throw new IllegalStateException("Knowledge service is disabled");
        }
        return config;
    }

    private static Map<String, Object> request(String chatSessionId, String userName, String query, boolean stream) {
        // LinkedHashMap keeps insertion order, so the JSON fields appear as sessionId, userName,
        // query, stream.
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("sessionId", chatSessionId);
        request.put("userName", userName);
        request.put("query", query);
        request.put("stream", stream);
        return request;
    }
}
