package com.solberix.plugin.dora.agent.service.bridge;

import com.solberix.plugin.dora.agent.bean.AgentBean;
import com.solberix.plugin.dora.agent.core.session.AgentContext;
import com.solberix.plugin.dora.agent.core.session.AgentInput;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeSseEvent;

import java.io.IOException;

/**
 * Bridge 协议适配器。
 *
 * <p>负责把 Bridge 风格事件翻译为工作台既有的 SSE 增量事件。</p>
 */
public interface AgentCoreBridgeProtocolAdaptor {
    /**
     * 处理当前请求下的 Bridge 运行事件。
     */
    void handleBridgeEvent(AgentCoreBridgeSseEvent sourceEvent,
                            AgentInput agentInput,
                            AgentContext agentContext,
                            AgentBean agentBean,
                            AgentCoreBridgeSseEmitter sseEmitter) throws IOException;
}
