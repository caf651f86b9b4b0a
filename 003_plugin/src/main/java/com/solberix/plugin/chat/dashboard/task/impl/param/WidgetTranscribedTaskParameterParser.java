/*
 * Converts the untyped "widgetInfo" parameter of widget transcription requests into a WidgetInfo
 * object through a JSON round trip. It returns a copy of the parameters with only that entry
 * replaced.
 */
package com.solberix.plugin.chat.dashboard.task.impl.param;

import com.solberix.plugin.ai.base.dto.reponse.ChatRequestType;
import com.solberix.plugin.ai.base.task.TaskParameterParser;
import com.solberix.plugin.chat.dashboard.dto.retrieval.WidgetInfo;
import com.solberix.plugin.conversation.context.AutoBind;
import com.fr.third.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

@AutoBind
public class WidgetTranscribedTaskParameterParser implements TaskParameterParser {

    private final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public ChatRequestType getRetrievalType() {
        return ChatRequestType.WIDGET_TRANSCRIBED;
    }

    @Override
    public Map<String, Object> apply(Map<String, Object> params) {
        Map<String, Object> newParams = new HashMap<>(params);
        Object widgetInfo = newParams.get("widgetInfo");
        try {
            // Writing the value out and reading it back lets Jackson rebuild a WidgetInfo from
            // whatever map or bean structure the parameter currently holds.
            String jsonString = this.objectMapper.writeValueAsString(widgetInfo);
            WidgetInfo widgetBean = this.objectMapper.readValue(jsonString, WidgetInfo.class);
            newParams.put("widgetInfo", widgetBean);
            return newParams;
        } catch (Exception e) {
            // Failures surface unchecked, wrapping the original cause.
            throw new RuntimeException(e);
        }
    }
}
