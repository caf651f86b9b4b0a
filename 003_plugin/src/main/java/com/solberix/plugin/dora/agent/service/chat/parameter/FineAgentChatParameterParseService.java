/*
 * Rewrites chat variables by passing each value through the parser registered for its key and
 * leaving every other value as it is. Parsers are gathered once, when the instance is built, from
 * the beans in the conversation context.
 */
package com.solberix.plugin.dora.agent.service.chat.parameter;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

@AutoBind
public class FineAgentChatParameterParseService implements AgentChatParameterParseService {
    /**
     * Filled at construction, so parsers added to the context afterwards are never seen.
     */
    private final Map<String, AgentChatParameterParser<?>> parserMap = buildParserMap();

    private Map<String, AgentChatParameterParser<?>> buildParserMap() {
        Map<String, AgentChatParameterParser<?>> result = new LinkedHashMap<>();
        for (Object bean : ConversationContext.getBeans(AgentChatParameterParser.class)) {
            AgentChatParameterParser<?> parser = (AgentChatParameterParser<?>) bean;
            // When several parsers share a key, the first one the context returns wins and later
            // ones are ignored.
            if (!result.containsKey(parser.getKey())) {
                result.put(parser.getKey(), parser);
            }
        }
        return result;
    }

    @Override
    public Map<String, Object> parse(Map<String, Object> variables) {
        // Null or empty input yields an immutable empty map.
        if (variables == null || variables.isEmpty()) {
            return Collections.emptyMap();
        }
        // The linked map keeps the caller's key order; e.g. {a:1, b:x} with a parser only for b
        // gives {a:1, b:parsed x}.
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : variables.entrySet()) {
            AgentChatParameterParser<?> parser = parserMap.get(entry.getKey());
            result.put(entry.getKey(), parser == null ? entry.getValue() : parse(parser, entry.getValue()));
        }
        return result;
    }

    /**
     * The cast is unchecked, so a value not of the parser's type fails only inside the parser.
     */
    private <T> Object parse(AgentChatParameterParser<T> parser, Object value) {
        return parser.parse((T) value);
    }
}
