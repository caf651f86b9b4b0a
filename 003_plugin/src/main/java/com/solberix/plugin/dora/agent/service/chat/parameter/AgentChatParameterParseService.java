/*
 * Contract for turning a map of chat variables into a map of parsed values.
 */
package com.solberix.plugin.dora.agent.service.chat.parameter;

import java.util.Map;

public interface AgentChatParameterParseService {
    Map<String, Object> parse(Map<String, Object> variables);
}
