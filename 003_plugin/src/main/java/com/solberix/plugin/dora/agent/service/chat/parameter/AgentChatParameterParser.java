/*
 * Contract for a parser bound to one variable key, which converts that key's value.
 */
package com.solberix.plugin.dora.agent.service.chat.parameter;

public interface AgentChatParameterParser<T> {
    String getKey();

    Object parse(T value);
}
