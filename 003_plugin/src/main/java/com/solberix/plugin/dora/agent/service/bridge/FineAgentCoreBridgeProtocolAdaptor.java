/*
 * Passes each bridge SSE event to BridgeRuntimeEventInterpreter to update monitoring state, then
 * forwards it unchanged to the emitter. The public constructor looks up the interpreter from
 * ConversationContext, while the package-private one takes it directly.
 */
package com.solberix.plugin.dora.agent.service.bridge;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.bean.AgentBean;
import com.solberix.plugin.dora.agent.core.session.AgentContext;
import com.solberix.plugin.dora.agent.core.session.AgentInput;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeSseEvent;

@AutoBind
public class FineAgentCoreBridgeProtocolAdaptor implements AgentCoreBridgeProtocolAdaptor {

    private final BridgeRuntimeEventInterpreter eventInterpreter;

    public FineAgentCoreBridgeProtocolAdaptor() {
        this(ConversationContext.getBean(BridgeRuntimeEventInterpreter.class));
    }

    FineAgentCoreBridgeProtocolAdaptor(BridgeRuntimeEventInterpreter eventInterpreter) {
        this.eventInterpreter = eventInterpreter;
    }

    @Override
    public void handleBridgeEvent(AgentCoreBridgeSseEvent event, AgentInput agentInput, AgentContext context,
                                  AgentBean agentBean, AgentCoreBridgeSseEmitter emitter) {
        // A null event or emitter skips both monitoring and sending.
        if (event == null || emitter == null) {
            return;
        }
        // Runs before send, and a null input or context is ignored inside handle, so the event is
        // still forwarded.
        eventInterpreter.handle(event, agentInput, context);
        emitter.send(event);
    }
}
