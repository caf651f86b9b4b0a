/*
 * Base for agent tasks that holds the shared task context and pushes events to the client over a
 * server-sent event stream. Each payload is wrapped in a map together with its event kind and
 * conversation id.
 */
package com.solberix.plugin.conversation.session.agent.task;

import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractAgentTask<R extends AgentTaskResult<?>> implements AgentTask<R> {

    protected AgentTaskContext context;

    protected AbstractAgentTask(AgentTaskContext context) {
        this.context = context;
    }

    protected void sendEvent(SseEmitter emitter, String conversationId, String event, Object data) {
        try {
            // The IOException is rethrown unchecked, so a failed send aborts the calling task.
            emitter.send(buildSseEvent(event, conversationId, data));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    protected SseEmitter.SseEventBuilder buildSseEvent(String event, String conversationId, Object data) {
        Map<String, Object> KnowHowSseEventFormat = new HashMap<>();
        KnowHowSseEventFormat.put("event", event);
        KnowHowSseEventFormat.put("conversationId", conversationId);
        KnowHowSseEventFormat.put("data", data);
        // Every event goes out under the name "message"; clients tell events apart by the "event"
        // key in the body.
        return SseEmitter.event()
                .name("message")
                .data(KnowHowSseEventFormat);

    }


}
