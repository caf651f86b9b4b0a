/*
 * Normalizes the loosely typed "widgetBeans" parameter of dashboard report requests into a
 * List<WidgetBean> and leaves every other entry as is. The value is serialized to JSON and read
 * back with a generic type reference, so maps or other shapes left by request deserialization
 * become real widget beans.
 */
package com.solberix.plugin.chat.dashboard.task.impl.param;

import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.plugin.ai.base.dto.reponse.ChatRequestType;
import com.solberix.plugin.ai.base.task.TaskParameterParser;
import com.solberix.plugin.conversation.context.AutoBind;
import com.fr.third.fasterxml.jackson.core.type.TypeReference;
import com.fr.third.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@AutoBind
public class DashboardReportTaskParameterParser implements TaskParameterParser {

    private final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public ChatRequestType getRetrievalType() {
        return ChatRequestType.DASHBOARD_REPORT;
    }

    @Override
    public Map<String, Object> apply(Map<String, Object> params) {
        // Works on a copy so the caller's map stays unchanged; only the copy receives the typed
        // list.
        Map<String, Object> newParams = new HashMap<>(params);

        Object widgetBeans = newParams.get("widgetBeans");
        try {
            String jsonString = this.objectMapper
                    .writer().writeValueAsString(widgetBeans);
            List<WidgetBean> widgetBeanList = this.objectMapper.readValue(jsonString, new TypeReference<List<WidgetBean>>() {
            });
            newParams.put("widgetBeans", widgetBeanList);
            return newParams;
        } catch (Exception e) {
            // Any serialization or mapping failure aborts parsing as an unchecked exception that
            // wraps the original cause.
            throw new RuntimeException(e);
        }
    }
}
