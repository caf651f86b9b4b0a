/*
 * Turns a table's dimension fields into field data by sorting each field into a pre-load type and
 * handing each group to the matching strategy. The type comes from the field's plan in the table
 * plan, and falls back to LIMIT when the field has no plan. When the table-wide enum switch is
 * off, every group goes to the IGNORE strategy instead. The strategies are created once, when this
 * class loads, and every call shares them.
 */
package com.solberix.plugin.conversation.load;

import com.solberix.plugin.conversation.bean.subject.TableFieldData;
import com.solberix.plugin.conversation.bean.subject.TableFieldInfo;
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
     * Holds exactly three strategies, keyed by hand rather than by each strategy's getPreLoadType,
     * so every group key that is looked up must be one of these three.
     */
    private static final Map<FieldPreLoadType, FieldsEnumLoadStrategy> FIELDS_ENUM_LOAD_STRATEGY_MAP = new HashMap<>();

    static {
        FIELDS_ENUM_LOAD_STRATEGY_MAP.put(FieldPreLoadType.ALL, new AllFieldsEnumLoadStrategy());
        FIELDS_ENUM_LOAD_STRATEGY_MAP.put(FieldPreLoadType.IGNORE, new IgnoredFieldEnumLoadStrategy());
        FIELDS_ENUM_LOAD_STRATEGY_MAP.put(FieldPreLoadType.LIMIT, new LimitedFieldsEnumLoadStrategy());
    }


    @Override
    public List<TableFieldData> load(TableLoadPlan tableLoadPlan, List<TableFieldInfo> dimensionFieldsToLoad) {

        /*
         * 根据预加载类型分组
         * */
        Map<FieldPreLoadType, List<TableFieldInfo>> loadTypeFieldDataMap =
                dimensionFieldsToLoad.stream().collect(Collectors.groupingBy(f -> {
                    Optional<FieldLoadPlan> fieldLoadPlan = tableLoadPlan.getFieldLoadPlan(f.getId());
                    return fieldLoadPlan.isPresent() ? fieldLoadPlan.get().getLoadPlan() : FieldPreLoadType.LIMIT;

                }));
        if (!tableLoadPlan.willLoadEnum()) {
            // Grouping still runs on this path, but the group key is not used. Results follow the
            // group map's iteration order, not the input order.
            return loadTypeFieldDataMap.entrySet().stream()
                    .flatMap(entry ->
                            FIELDS_ENUM_LOAD_STRATEGY_MAP.get(FieldPreLoadType.IGNORE).load(entry.getValue(), tableLoadPlan).stream())
                    .collect(Collectors.toList());
        }
        return loadTypeFieldDataMap.entrySet().stream()
                .flatMap(entry ->
                        FIELDS_ENUM_LOAD_STRATEGY_MAP.get(entry.getKey()).load(entry.getValue(), tableLoadPlan).stream())
                .collect(Collectors.toList());
    }
}
