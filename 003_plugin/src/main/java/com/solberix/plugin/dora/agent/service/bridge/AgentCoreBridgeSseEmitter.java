package com.solberix.plugin.dora.agent.service.bridge;

import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeSseEvent;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * 适配器输出抽象。
 *
 * <p>适配器只关心事件语义，具体如何写入 SseEmitter 由实现类决定。</p>
 */
public interface AgentCoreBridgeSseEmitter {
    /**
     * 输出一条事件。
     */
    void send(AgentCoreBridgeSseEvent chunk);

    /**
     * 将后续等待和输出切换到新的 SseEmitter。
     */
    void reload(SseEmitter sseEmitter);

    /**
     * 补充当前轮次的 sessionId、queryId、runId 和 lastEventId，供错误事件携带定位信息。
     */
    default void updateTraceContext(String sessionId, String queryId, String runId, String lastEventId) {
    }

    /**
     * 结束当前 SSE 输出。
     */
    void complete();

    /**
     * 以异常结束当前 SSE 输出。
     */
    void completeWithError(Throwable ex);
}
