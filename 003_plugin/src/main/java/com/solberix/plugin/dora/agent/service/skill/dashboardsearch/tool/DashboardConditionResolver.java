/*
 * Turns tool condition arguments into a flat map of filter values for one dashboard.
 * parseConditions converts the raw "conditions" argument into QueryCondition objects. resolve
 * gives those to ControllerResultParser together with the dashboard metadata. Only when that
 * produces an empty map does it fall back to raw control values keyed by widget id, matched
 * against the metadata's filter list. Malformed entries are skipped instead of causing an error.
 */
package com.solberix.plugin.dora.agent.service.skill.dashboardsearch.tool;

import com.solberix.plugin.chat.dashboard.api.searching.query.QueryCondition;
import com.solberix.plugin.chat.dashboard.meta.SubjectResourceMetaInfo;
import com.solberix.plugin.chat.dashboard.render.ControllerResultParser;
import com.solberix.plugin.chat.dashboard.render.DashboardBIInfoHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

final class DashboardConditionResolver {
    private DashboardConditionResolver() {
    }

    static Map<String, Object> resolve(SubjectResourceMetaInfo metaInfo,
                                       List<QueryCondition> queryConditions,
                                       Object controlValuesRaw) {
        // Parsed conditions take priority. Control values are used only when the parser returns
        // nothing, and the two are never merged.
        Map<String, Object> conditions = new ControllerResultParser(metaInfo).parse(queryConditions);
        if (conditions.isEmpty() && controlValuesRaw != null) {
            conditions = buildConditionsFromControlValues(controlValuesRaw, metaInfo);
        }
        return conditions;
    }

    static List<QueryCondition> parseConditions(Map<String, Object> args) {
        // Null args, a missing key or a non-list value all give an empty list, and list elements
        // that are not maps are filtered out.
        Object v = args == null ? null : args.get("conditions");
        if (!(v instanceof List)) {
            return Collections.emptyList();
        }
        return ((List<?>) v).stream()
                .filter(item -> item instanceof Map)
                .map(DashboardConditionResolver::toQueryCondition)
                .collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private static QueryCondition toQueryCondition(Object item) {
        Map<String, Object> map = (Map<String, Object>) item;
        QueryCondition condition = new QueryCondition();
        condition.setConditionName(stringValue(map.get("conditionName")));
        condition.setNormalValue(nullableListStringValue(map.get("normalValue")));
        condition.setRangeValue(nullableListStringValue(map.get("rangeValue")));
        // Only a Boolean true sets range; the string "true" or a missing key leaves it false.
        condition.setRange(Boolean.TRUE.equals(map.get("range")));
        return condition;
    }

    private static Map<String, Object> buildConditionsFromControlValues(Object raw, SubjectResourceMetaInfo metaInfo) {
        Map<String, List<String>> widgetId2Values = buildWidgetIdValues(raw);
        Map<String, Object> conditions = new HashMap<>();
        // Filters with no values for their id are skipped, so the result holds only filters that
        // the control values cover.
        metaInfo.getFilterInfos().forEach(filter -> {
            List<String> values = widgetId2Values.get(filter.getId());
            if (values == null || values.isEmpty()) {
                return;
            }
            // The key is the filter name with HTML tags removed.
            String name = DashboardBIInfoHelper.removeHtmlTags(filter.getName());
            // A range filter with at least two values splits into start and end keys: "Price" with
            // ["10","20"] gives Price_s=10 and Price_e=20, and any extra values are ignored.
            // Otherwise the values are comma-joined, so ["A","B"] gives "A,B". A range filter with
            // a single value also takes this branch.
            if (filter.isRange() && values.size() > 1) {
                conditions.put(name + "_s", values.get(0));
                conditions.put(name + "_e", values.get(1));
            } else {
                conditions.put(name, String.join(",", values));
            }
        });
        return conditions;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, List<String>> buildWidgetIdValues(Object raw) {
        if (!(raw instanceof List)) {
            return Collections.emptyMap();
        }
        Map<String, List<String>> widgetId2Values = new HashMap<>();
        // A later item with the same widget id overwrites an earlier one. Ids are stored as
        // strings through String.valueOf.
        for (Object item : (List<?>) raw) {
            if (!(item instanceof Map)) {
                continue;
            }
            Map<?, ?> itemMap = (Map<?, ?>) item;
            Object widgetId = itemMap.get("widgetId");
            List<String> values = toStringList(itemMap.get("values"));
            if (widgetId != null && !values.isEmpty()) {
                widgetId2Values.put(String.valueOf(widgetId), values);
            }
        }
        return widgetId2Values;
    }

    @SuppressWarnings("unchecked")
    private static List<String> toStringList(Object raw) {
        if (!(raw instanceof List)) {
            return Collections.emptyList();
        }
        List<String> values = new ArrayList<>();
        for (Object value : (List<?>) raw) {
            // Null elements are dropped and every other value is converted to a string.
            if (value != null) {
                values.add(String.valueOf(value));
            }
        }
        return values;
    }

    @SuppressWarnings("unchecked")
    private static List<String> nullableListStringValue(Object v) {
        // Unlike toStringList, a null element becomes the text "null" here, and a non-list input
        // gives null rather than an empty list.
        if (v instanceof List) {
            return ((List<Object>) v).stream()
                    .map(String::valueOf)
                    .collect(Collectors.toList());
        }
        return null;
    }

    private static String stringValue(Object v) {
        return v != null ? String.valueOf(v) : null;
    }
}
