/*
 * Parses the "dashboardSearch" chat parameter into the selected values of the dashboard's control
 * widgets. parse reads the raw "widgetBeans" entry and converts it into WidgetBean objects through
 * a JSON round trip. It keeps only widgets that have an id and at least one selected value. The
 * result has the form {"controlValues": [{"widgetId": ..., "values": [...]}]}. A missing entry or
 * any failure gives an empty map.
 */
package com.solberix.plugin.dora.agent.service.skill.dashboardsearch;

import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.plugin.chat.dashboard.bi.helper.ControlWidgetSelectedValueExtractor;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.dora.agent.service.chat.parameter.AgentChatParameterParser;
import com.fr.log.FineLoggerFactory;
import com.fr.third.fasterxml.jackson.core.type.TypeReference;
import com.fr.third.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 助手参数注入服务，用于解析 dashboardSearch 参数
 */
@AutoBind
public class DashboardSearchParameterParser implements AgentChatParameterParser<Map> {

    public static final String KEY = "dashboardSearch";
    private static final String KEY_WIDGET_BEANS = "widgetBeans";
    private static final String KEY_CONTROL_VALUES = "controlValues";
    private static final String KEY_WIDGET_ID = "widgetId";
    private static final String KEY_VALUES = "values";

    /**
     * One ObjectMapper is created per parser and reused for every conversion.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    public Object parse(Map value) {
        Object widgetBeansRaw = value.get(KEY_WIDGET_BEANS);
        // If there is no widgetBeans entry, the result is an empty map, not a map with an empty
        // controlValues list.
        if (widgetBeansRaw == null) {
            return Collections.emptyMap();
        }
        // Any exception during conversion or extraction is logged as a warning with only its
        // message, and the result is an empty map, so one malformed widget discards the whole
        // parameter.
        try {
            List<WidgetBean> widgetBeans = deserializeWidgetBeans(widgetBeansRaw);
            Map<String, Object> result = new LinkedHashMap<>();
            result.put(KEY_CONTROL_VALUES, buildControlValues(widgetBeans));
            return result;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().warn("[DashboardSearchParameterParser] parse widgetBeans failed: {}", e.getMessage());
            return Collections.emptyMap();
        }
    }

    private List<WidgetBean> deserializeWidgetBeans(Object raw) throws Exception {
        // The raw value arrives as generic maps and lists. Writing it back to JSON and reading it
        // as List<WidgetBean> lets Jackson map it onto the typed beans.
        String json = objectMapper.writeValueAsString(raw);
        return objectMapper.readValue(json, new TypeReference<List<WidgetBean>>() {
        });
    }

    private List<Map<String, Object>> buildControlValues(List<WidgetBean> widgetBeans) {
        // Widgets for which buildControlValue returns null are dropped, and the remaining widgets
        // keep their input order.
        return widgetBeans.stream()
                .map(this::buildControlValue)
                .filter(item -> item != null)
                .collect(Collectors.toList());
    }

    private Map<String, Object> buildControlValue(WidgetBean widgetBean) {
        if (widgetBean == null || widgetBean.getWid() == null) {
            return null;
        }
        // The extractor visitor returns the widget's currently selected values. A null or empty
        // result means the widget contributes nothing.
        List<String> values = widgetBean.accept(new ControlWidgetSelectedValueExtractor());
        if (values == null || values.isEmpty()) {
            return null;
        }
        Map<String, Object> item = new LinkedHashMap<>();
        item.put(KEY_WIDGET_ID, widgetBean.getWid());
        item.put(KEY_VALUES, values);
        return item;
    }
}
