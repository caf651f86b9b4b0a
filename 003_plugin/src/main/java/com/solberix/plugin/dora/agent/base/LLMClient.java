/*
 * Contract for sending a message list plus tool definitions to a language model and receiving an
 * LLMResponse.
 */
package com.solberix.plugin.dora.agent.base;

import java.util.List;
import java.util.Map;

public interface LLMClient {

    LLMResponse chat(List<LLMMessage> messages, List<Map<String, Object>> tools);

    /**
     * The default drops toolChoice and calls the two-argument chat; implementations override it to
     * apply a choice.
     */
    default LLMResponse chat(List<LLMMessage> messages, List<Map<String, Object>> tools,
                             Map<String, Object> toolChoice) {
        return chat(messages, tools);
    }

}
