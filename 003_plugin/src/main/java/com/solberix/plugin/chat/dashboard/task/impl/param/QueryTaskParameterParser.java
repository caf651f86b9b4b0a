/*
 * Parser for query requests that needs no conversion: apply returns the very map it receives, so
 * callers see their own parameters and no copy is made.
 */
package com.solberix.plugin.chat.dashboard.task.impl.param;

import com.solberix.plugin.ai.base.dto.reponse.ChatRequestType;
import com.solberix.plugin.ai.base.task.TaskParameterParser;
import com.solberix.plugin.conversation.context.AutoBind;

import java.util.Map;

@AutoBind
public class QueryTaskParameterParser implements TaskParameterParser {
    @Override
    public ChatRequestType getRetrievalType() {
        return ChatRequestType.QUERY;
    }

    @Override
    public Map<String, Object> apply(Map<String, Object> params) {
        return params;
    }
}
