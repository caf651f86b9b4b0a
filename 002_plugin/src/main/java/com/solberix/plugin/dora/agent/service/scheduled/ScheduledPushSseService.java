package com.solberix.plugin.dora.agent.service.scheduled;

import com.solberix.plugin.conversation.context.AutoBind;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the open scheduled push SSE connections, keyed by user id and then by connection id.
 */
@AutoBind
public class ScheduledPushSseService {

    private final Map<String, Map<String, SseEmitter>> emitters = new ConcurrentHashMap<>();

    /**
     * Opens an emitter for the connection; an older emitter under the same ids is completed first.
     * The emitter removes itself when it completes, times out or fails.
     */
    public SseEmitter register(String userId, String connectionId, long timeoutMillis) {
        SseEmitter emitter = new SseEmitter(timeoutMillis);
        Map<String, SseEmitter> userEmitters = emitters.computeIfAbsent(userId, k -> new ConcurrentHashMap<>());
        SseEmitter previous = userEmitters.put(connectionId, emitter);
        if (previous != null) {
            previous.complete();
        }
        Runnable remove = () -> remove(userId, connectionId, emitter);
        emitter.onCompletion(remove);
        emitter.onTimeout(remove);
        emitter.onError(e -> remove.run());
        return emitter;
    }

    /**
     * Completes the user's connection with the given id.
     *
     * @return true when such a connection was open
     */
    public boolean close(String userId, String connectionId) {
        Map<String, SseEmitter> userEmitters = emitters.get(userId);
        SseEmitter emitter = userEmitters == null ? null : userEmitters.remove(connectionId);
        if (emitter == null) {
            return false;
        }
        emitter.complete();
        return true;
    }

    /**
     * Sends the event to every open connection of the user; a connection that fails is completed.
     *
     * @return the number of connections that took the event
     */
    public int send(String userId, String eventName, Object data) {
        Map<String, SseEmitter> userEmitters = emitters.get(userId);
        if (userEmitters == null) {
            return 0;
        }
        int sent = 0;
        for (Map.Entry<String, SseEmitter> entry : userEmitters.entrySet()) {
            try {
                entry.getValue().send(SseEmitter.event().name(eventName).data(data));
                sent++;
            } catch (Exception e) {
                remove(userId, entry.getKey(), entry.getValue());
                entry.getValue().complete();
            }
        }
        return sent;
    }

    private void remove(String userId, String connectionId, SseEmitter emitter) {
        Map<String, SseEmitter> userEmitters = emitters.get(userId);
        if (userEmitters != null) {
            userEmitters.remove(connectionId, emitter);
        }
    }
}
