/*
 * Turns the "dashboardSearch" chat parameter into a map whose "controlValues" entry lists one
 * {widgetId, values} map per widget that has selected values. parse reads the "widgetBeans" entry
 * and normalizes it to a collection. For each element it first tries the typed path: the element
 * as a WidgetBean, deserialized through JSON if needed, with values read by
 * ControlWidgetSelectedValueExtractor. If that path yields nothing, it falls back to reading the
 * element's own "value" and id keys. Elements with no id or no values are dropped, and an
 * exception that escapes the pass is logged and gives an empty map instead of partial results.
 */
package com.solberix.plugin.dora.agent.service.skill.dashboardsearch;

import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.plugin.chat.dashboard.bi.helper.ControlWidgetSelectedValueExtractor;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.dora.agent.service.chat.parameter.AgentChatParameterParser;
import com.fr.log.FineLoggerFactory;
import com.fr.third.fasterxml.jackson.core.type.TypeReference;
import com.fr.third.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@AutoBind
public class DashboardSearchParameterParser implements AgentChatParameterParser<Map> {

    public static final String KEY = "dashboardSearch";
    private static final String KEY_WIDGET_BEANS = "widgetBeans";
    private static final String KEY_CONTROL_VALUES = "controlValues";
    private static final String KEY_WIDGET_ID = "widgetId";
    private static final String KEY_VALUES = "values";
    private static final String KEY_VALUE = "value";
    private static final String KEY_WID = "wid";
    private static final String KEY_W_ID = "wId";
    private static final String KEY_ID = "id";

    /**
     * One mapper serves both the list normalization and the per-element WidgetBean conversion. Any
     * element it cannot turn into a WidgetBean goes to the raw-map path.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    public Object parse(Map value) {
        Object widgetBeansRaw = value.get(KEY_WIDGET_BEANS);
        // A missing "widgetBeans" entry gives a map with no "controlValues" key at all, not one
        // holding an empty list.
        if (widgetBeansRaw == null) {
            return Collections.emptyMap();
        }
        try {
            Map<String, Object> result = new LinkedHashMap<>();
            // Only list-level failures reach the catch below. Per-element deserialization errors
            // are caught inside buildControlValue.
            result.put(KEY_CONTROL_VALUES, buildControlValues(widgetBeansRaw));
            return result;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[DashboardSearchParameterParser] parse widgetBeans failed: {}", e.getMessage());
            return Collections.emptyMap();
        }
    }

    @SuppressWarnings("unchecked")
    private WidgetBean deserializeWidgetBean(Object raw) throws Exception {
        // 先转成 JSON，再用 ObjectMapper 反序列化为 WidgetBean
        return objectMapper.readValue(objectMapper.writeValueAsString(raw), WidgetBean.class);
    }

    private List<Map<String, Object>> buildControlValues(Object widgetBeansRaw) throws Exception {
        List<Map<String, Object>> controlValues = new ArrayList<>();

        // Output keeps the input order, minus the elements that yield nothing.
        for (Object widgetBeanRaw : toWidgetBeanRawList(widgetBeansRaw)) {
            Map<String, Object> controlValue = buildControlValue(widgetBeanRaw);
            if (controlValue != null) {
                controlValues.add(controlValue);
            }
        }

        return controlValues;
    }

    private Collection<?> toWidgetBeanRawList(Object widgetBeansRaw) throws Exception {
        // A collection is used as is. Any other value is round-tripped through JSON as a list, so
        // a value whose JSON form is not an array makes readValue throw and parse returns an empty
        // map.
        if (widgetBeansRaw instanceof Collection) {
            return (Collection<?>) widgetBeansRaw;
        }

        String json = objectMapper.writeValueAsString(widgetBeansRaw);
        return objectMapper.readValue(json, new TypeReference<List<Object>>() {
        });
    }

    private Map<String, Object> buildControlValue(Object widgetBeanRaw) {
        // Elements that are already typed beans never reach the raw-map fallback. A bean with no
        // wid or no selected values is simply dropped.
        if (widgetBeanRaw instanceof WidgetBean) {
            return buildControlValue((WidgetBean) widgetBeanRaw);
        }

        try {
            // A bean that deserializes but gives no values still falls through to the raw-map
            // reading below. A failed conversion is only logged at info level.
            Map<String, Object> controlValue = buildControlValue(deserializeWidgetBean(widgetBeanRaw));
            if (controlValue != null) {
                return controlValue;
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger()
                    .info("[DashboardSearchParameterParser] skip widgetBean, parse failed: {}", e.getMessage());
        }

        return buildRawControlValue(widgetBeanRaw);
    }

    private Map<String, Object> buildControlValue(WidgetBean widgetBean) {
        if (widgetBean == null || widgetBean.getWid() == null) {
            return null;
        }

        // The extractor visits the bean and returns its selected values. A null or empty result
        // means the widget contributes nothing.
        List<String> values = widgetBean.accept(new ControlWidgetSelectedValueExtractor());
        if (values == null || values.isEmpty()) {
            return null;
        }

        Map<String, Object> item = new LinkedHashMap<>();
        item.put(KEY_WIDGET_ID, widgetBean.getWid());
        item.put(KEY_VALUES, values);
        return item;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> buildRawControlValue(Object widgetBeanRaw) {
        if (!(widgetBeanRaw instanceof Map)) {
            return null;
        }

        Map<String, Object> rawWidgetBean = (Map<String, Object>) widgetBeanRaw;
        // The "value" key must be present, even if its value is null. A null value then gives an
        // empty list, and the element is dropped.
        if (!rawWidgetBean.containsKey(KEY_VALUE)) {
            return null;
        }

        String widgetId = extractWidgetId(rawWidgetBean);
        if (widgetId == null) {
            return null;
        }

        List<String> values = extractRawSelectedValues(rawWidgetBean.get(KEY_VALUE));
        if (values.isEmpty()) {
            return null;
        }

        Map<String, Object> item = new LinkedHashMap<>();
        item.put(KEY_WIDGET_ID, widgetId);
        item.put(KEY_VALUES, values);
        return item;
    }

    private String extractWidgetId(Map<String, Object> rawWidgetBean) {
        // The id keys are tried in the order "wid", "wId", "id", and the first non-null one wins.
        // A numeric id such as 12 becomes "12".
        Object widgetId = rawWidgetBean.get(KEY_WID);
        if (widgetId == null) {
            widgetId = rawWidgetBean.get(KEY_W_ID);
        }
        if (widgetId == null) {
            widgetId = rawWidgetBean.get(KEY_ID);
        }
        return widgetId == null ? null : String.valueOf(widgetId);
    }

    @SuppressWarnings("unchecked")
    private List<String> extractRawSelectedValues(Object rawValue) {
        if (rawValue == null) {
            return Collections.emptyList();
        }

        if (rawValue instanceof Map) {
            Map<String, Object> rawValueMap = (Map<String, Object>) rawValue;
            if (!rawValueMap.containsKey(KEY_VALUE)) {
                return Collections.emptyList();
            }
            return extractRawSelectedValues(rawValueMap.get(KEY_VALUE));
        }

        if (rawValue instanceof Collection) {
            List<String> values = new ArrayList<>();
            for (Object value : (Collection<Object>) rawValue) {
                if (value != null) {
                    values.add(String.valueOf(value));
                }
            }
            return values;
        }

        return Collections.singletonList(String.valueOf(rawValue));
    }
}
