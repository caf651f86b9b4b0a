/*
 * Builds the named filter conditions for a dashboard query from two sources. One is the
 * controlValues list produced by the parameter parser, matched to the subject's filter infos by
 * widget id. The other is the query conditions parsed from tool arguments by parseConditions.
 * resolve starts from the control-derived conditions. For each named query condition it first
 * removes base entries under the plain name and its "_s"/"_e" suffixes, then adds
 * ControllerResultParser's output, so a query condition replaces a control value even when one is
 * a range and the other is not.
 */
package com.solberix.plugin.dora.agent.service.skill.dashboardsearch.tool;

import com.solberix.plugin.chat.dashboard.api.searching.query.QueryCondition;
import com.solberix.plugin.chat.dashboard.meta.SubjectResourceMetaInfo;
import com.solberix.plugin.chat.dashboard.render.ControllerResultParser;
import com.solberix.plugin.chat.dashboard.render.DashboardBIInfoHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

final class DashboardConditionResolver {

    private DashboardConditionResolver() {
    }

    /**
     * 以前端 controlValues 构建的条件为基础；
     * queryConditions 非空时，其同名条件覆盖基础条件。
     */
    static Map<String, Object> resolve(SubjectResourceMetaInfo metaInfo,
                                       List<QueryCondition> queryConditions,
                                       Object controlValuesRaw) {
        // The base map is a HashMap, so insertion order is only kept from this copy onward.
        Map<String, Object> merged = new LinkedHashMap<>(buildConditionsFromControlValues(controlValuesRaw, metaInfo));

        if (queryConditions != null && !queryConditions.isEmpty()) {
            for (QueryCondition condition : queryConditions) {
                if (condition == null || condition.getConditionName() == null) {
                    continue;
                }
                // Removing before putAll is required. Without it, a range control's
                // "Region_s"/"Region_e" would survive next to a plain "Region" set by the query,
                // giving the query two competing values.
                removeConditionEntries(merged, condition.getConditionName());
            }
            // The parser receives the whole list, including null or unnamed conditions skipped in
            // the loop above.
            merged.putAll(new ControllerResultParser(metaInfo).parse(queryConditions));
        }

        return merged;
    }

    private static void removeConditionEntries(Map<String, Object> conditions, String conditionName) {
        conditions.remove(conditionName);
        // These suffixes match the keys that buildConditionsFromControlValues writes for range
        // filters.
        conditions.remove(conditionName + "_s");
        conditions.remove(conditionName + "_e");
    }

    static List<QueryCondition> parseConditions(Map<String, Object> args) {
        Object v = args == null ? null : args.get("conditions");
        // A missing or non-list "conditions" argument gives no conditions. Non-map items in the
        // list are dropped without notice.
        if (!(v instanceof List)) {
            return Collections.emptyList();
        }
        return ((List<?>) v).stream()
                .filter(item -> item instanceof Map)
                .map(DashboardConditionResolver::toQueryCondition)
                .collect(Collectors.toList());
    }

    private static QueryCondition toQueryCondition(Object item) {
        Map<?, ?> m = (Map<?, ?>) item;
        QueryCondition c = new QueryCondition();
        c.setConditionName(stringValue(m.get("conditionName")));
        c.setNormalValue(nullableListStringValue(m.get("normalValue")));
        c.setRangeValue(nullableListStringValue(m.get("rangeValue")));
        // Only an actual Boolean true sets range. The string "true" or a missing key gives false.
        c.setRange(Boolean.TRUE.equals(m.get("range")));
        return c;
    }

    private static Map<String, Object> buildConditionsFromControlValues(Object raw, SubjectResourceMetaInfo metaInfo) {
        Map<String, List<String>> widgetId2Values = buildWidgetIdValues(raw);
        Map<String, Object> conditions = new HashMap<>();

        metaInfo.getFilterInfos().forEach(filter -> {
            // Filters are matched to control values by filter id equal to widgetId. Filters
            // without values add nothing.
            List<String> values = widgetId2Values.get(filter.getId());
            if (values == null || values.isEmpty()) {
                return;
            }

            String name = DashboardBIInfoHelper.removeHtmlTags(filter.getName());
            // A range filter with at least two values maps the first two to start and end, so
            // values ["10","20"] on "Amount" give Amount_s=10 and Amount_e=20, and any extras are
            // ignored. A range with one value, or a non-range filter, gets a comma join, so
            // ["a","b"] gives "a,b".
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
        // If a widgetId repeats, the later entry replaces the earlier one. Entries with no id or
        // only null values are skipped.
        for (Object item : (List<Object>) raw) {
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
        for (Object value : (List<Object>) raw) {
            if (value != null) {
                values.add(String.valueOf(value));
            }
        }
        return values;
    }

    @SuppressWarnings("unchecked")
    private static List<String> nullableListStringValue(Object v) {
        if (v instanceof List) {
            return ((List<Object>) v).stream().map(String::valueOf).collect(Collectors.toList());
        }
        return null;
    }

    private static String stringValue(Object v) {
        return v != null ? String.valueOf(v) : null;
    }
}
