/*
 * Loads enum values for a table's dimension fields. Fields are grouped by preload type and each
 * group goes to a matching strategy. The table plan supplies each field's type, and fields without
 * their own plan default to LIMIT. When the table plan disables enum loading, every group is
 * routed to the IGNORE strategy instead. The strategy instances are static and shared by all
 * loader instances.
 */
package com.solberix.plugin.conversation.load;

import com.solberix.plugin.ai.base.schema.TableFieldData;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.load.plan.FieldLoadPlan;
import com.solberix.plugin.conversation.load.plan.TableLoadPlan;
import com.solberix.plugin.conversation.load.strategy.AllFieldsEnumLoadStrategy;
import com.solberix.plugin.conversation.load.strategy.FieldsEnumLoadStrategy;
import com.solberix.plugin.conversation.load.strategy.IgnoredFieldEnumLoadStrategy;
import com.solberix.plugin.conversation.load.strategy.LimitedFieldsEnumLoadStrategy;
import com.solberix.plugin.conversation.type.FieldPreLoadType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

@AutoBind
public class FineTableFieldEnumLoader implements TableFieldEnumLoader {

    /**
     * Only ALL, IGNORE and LIMIT have entries, and the map is filled once at class initialisation.
     */
    private static final Map<FieldPreLoadType, FieldsEnumLoadStrategy> FIELDS_ENUM_LOAD_STRATEGY_MAP = new HashMap<>();

    static {
        FIELDS_ENUM_LOAD_STRATEGY_MAP.put(FieldPreLoadType.ALL, new AllFieldsEnumLoadStrategy());
        FIELDS_ENUM_LOAD_STRATEGY_MAP.put(FieldPreLoadType.IGNORE, new IgnoredFieldEnumLoadStrategy());
        FIELDS_ENUM_LOAD_STRATEGY_MAP.put(FieldPreLoadType.LIMIT, new LimitedFieldsEnumLoadStrategy());
    }

    @Override
    public List<TableFieldData> load(TableLoadPlan tableLoadPlan, List<TableFieldInfo> dimensionFieldsToLoad) {
        Map<FieldPreLoadType, List<TableFieldInfo>> loadTypeFieldDataMap = dimensionFieldsToLoad.stream()
                .collect(Collectors.groupingBy(
                        f -> {
                            Optional<FieldLoadPlan> fieldLoadPlan = tableLoadPlan.getFieldLoadPlan(f.getId());
                            // A field id with no FieldLoadPlan lands in the LIMIT group. A plan
                            // whose getLoadPlan returns null would make groupingBy throw, because
                            // null keys are rejected.
                            return fieldLoadPlan.isPresent() ? fieldLoadPlan.get().getLoadPlan() : FieldPreLoadType.LIMIT;
                        }
                ));
        // Grouping has already happened, so the same fields are returned through the IGNORE
        // strategy rather than dropped. Output order follows the groups in the map, not the input
        // order.
        if (!tableLoadPlan.willLoadEnum()) {
            return loadTypeFieldDataMap
                    .entrySet()
                    .stream()
                    .flatMap(entry -> FIELDS_ENUM_LOAD_STRATEGY_MAP.get(FieldPreLoadType.IGNORE).load(entry.getValue(), tableLoadPlan).stream())
                    .collect(Collectors.toList());
        }
        // Each group's results are concatenated. An empty field list yields an empty result
        // without calling any strategy.
        return loadTypeFieldDataMap
                .entrySet()
                .stream()
                .flatMap(entry -> FIELDS_ENUM_LOAD_STRATEGY_MAP.get(entry.getKey()).load(entry.getValue(), tableLoadPlan).stream())
                .collect(Collectors.toList());
    }


}
