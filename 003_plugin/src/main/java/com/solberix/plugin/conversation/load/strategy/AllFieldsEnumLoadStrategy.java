/*
 * Builds the field data for one table by walking the requested dimension fields in order and
 * checking the table's load plan for each one. Fields with no field plan are left out of the
 * result. A planned field either has its distinct values fetched through the adapter and trimmed
 * by the plan's length limit, or comes back as a bare field definition. The strategy reports the
 * ALL preload type.
 */
package com.solberix.plugin.conversation.load.strategy;

import com.solberix.plugin.ai.base.schema.TableFieldData;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.conversation.load.plan.FieldLoadPlan;
import com.solberix.plugin.conversation.load.plan.TableLoadPlan;
import com.solberix.plugin.conversation.type.FieldPreLoadType;
import com.solberix.plugin.conversation.util.BIFieldDataAdapter;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

public class AllFieldsEnumLoadStrategy implements FieldsEnumLoadStrategy {

    private final BIFieldDataAdapter biFieldDataAdapter = BIFieldDataAdapter.getAdapter();

    @Override
    public List<TableFieldData> load(List<TableFieldInfo> dimensionFieldsToLoad, TableLoadPlan loadPlan) {
        List<TableFieldData> loadedFields = new ArrayList<>();
        // 对于全量加载策略，只需要加载出全量的枚举数据即可
        for (TableFieldInfo tableFieldInfo : dimensionFieldsToLoad) {
            // A field without its own plan is skipped, so the result can be shorter than the
            // input.
            Optional<FieldLoadPlan> fieldLoadPlanOptional = loadPlan.getFieldLoadPlan(tableFieldInfo.getId());
            if (fieldLoadPlanOptional.isPresent()) {
                FieldLoadPlan fieldLoadPlan = fieldLoadPlanOptional.get();
                TableFieldData loadedFieldData;
                if (fieldLoadPlan.willLoadEnum()) {
                    // 需要加载枚举
                    loadedFieldData = biFieldDataAdapter.getFieldDistinctAndLimitData(loadPlan.getTableId(),
                            tableFieldInfo,
                            UserAuthorityUtil.constructNotDefaultAdminAuthority());
                    // 限制加载数据的长度
                    int dataLengthLimit = fieldLoadPlan.getDataLengthLimit();
                    // A null data list is replaced with an empty one so the stream below always
                    // has a source.
                    if (loadedFieldData.getData() == null) {
                        loadedFieldData.setData(Collections.emptyList());
                    }
                    // Nulls are dropped first, then any value whose String.valueOf text is longer
                    // than the plan's limit. With a limit of 5, "North" stays and "Northeast" is
                    // removed. The filtered list replaces the data on the fetched object itself.
                    List<Object> limitedDataList = loadedFieldData.getData().stream().filter(Objects::nonNull)
                            .filter(data -> {
                                String str = String.valueOf(data);
                                return str.length() <= dataLengthLimit;
                            }).collect(Collectors.toList());
                    loadedFieldData.setData(limitedDataList);
                } else {
                    // 只需要字段的定义，不需要加载枚举
                    loadedFieldData = new TableFieldData(tableFieldInfo);
                }
                loadedFields.add(loadedFieldData);
            }
        }
        return loadedFields;
    }

    @Override
    public FieldPreLoadType getPreLoadType() {
        return FieldPreLoadType.ALL;
    }
}
