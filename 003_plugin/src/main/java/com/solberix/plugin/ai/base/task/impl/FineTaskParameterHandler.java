/*
 * Rewrites request parameters with the parser registered for the request's type, using parsers
 * fetched once when the handler is built; with no matching parser, the same params map is returned
 * unchanged.
 */
package com.solberix.plugin.ai.base.task.impl;

import com.solberix.plugin.ai.base.dto.reponse.ChatRequestType;
import com.solberix.plugin.ai.base.task.TaskParameterHandler;
import com.solberix.plugin.ai.base.task.TaskParameterParser;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;

import java.util.List;
import java.util.Map;
import java.util.Optional;

@AutoBind
public class FineTaskParameterHandler implements TaskParameterHandler {

    private final List<TaskParameterParser> parsers = ConversationContext.getBeans(TaskParameterParser.class);

    @Override
    public Map<String, Object> handle(ChatRequestType chatRequestType, Map<String, Object> params) {
        // findAny makes no promise about which parser wins when several share a retrieval type.
        Optional<TaskParameterParser> optionalTaskParameterParser = parsers.stream().filter(parser -> parser.getRetrievalType() == chatRequestType).findAny();
        if (optionalTaskParameterParser.isPresent()) {
            return optionalTaskParameterParser.get().apply(params);
        }
        return params;
    }
}
