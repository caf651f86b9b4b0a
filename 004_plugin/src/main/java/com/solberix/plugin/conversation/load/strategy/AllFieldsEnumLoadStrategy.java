/*
 * Builds field data for fully pre-loaded fields. When a field's plan enables enum loading, its
 * distinct values are fetched through the adapter with admin authority. Null values, and values
 * whose string form exceeds the plan's length limit, are then dropped. Otherwise the field is
 * wrapped from its info alone.
 */
package com.solberix.plugin.conversation.load.strategy;

import com.solberix.plugin.conversation.bean.subject.TableFieldData;
import com.solberix.plugin.conversation.bean.subject.TableFieldInfo;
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
    /**
     * Fetched once per strategy instance; the loader builds its strategies in its static
     * initializer.
     */
    private final BIFieldDataAdapter biFieldDataAdapter = BIFieldDataAdapter.getAdapter();

    @Override
    public List<TableFieldData> load(List<TableFieldInfo> dimensionFieldsToLoad, TableLoadPlan loadPlan) {
        final List<TableFieldData> loadedFields = new ArrayList<>();
        for (TableFieldInfo tableFieldInfo : dimensionFieldsToLoad) {
            final Optional<FieldLoadPlan> fieldLoadPlanOptional = loadPlan.getFieldLoadPlan(tableFieldInfo.getId());

            // A field with no plan is skipped and left out of the result, so the output can be
            // shorter than the input.
            if (fieldLoadPlanOptional.isPresent()) {
                final FieldLoadPlan fieldLoadPlan = fieldLoadPlanOptional.get();
                final TableFieldData  loadedFieldData;
                if (fieldLoadPlan.willLoadEnum()) {
                    loadedFieldData = biFieldDataAdapter.getFieldDistinctAndLimitData(loadPlan.getTableId(),
                            tableFieldInfo, UserAuthorityUtil.constructAdminAuthority());
                    final int dataLengthLimit = fieldLoadPlan.getDataLengthLimit();
                    // Replacing a null data list keeps the stream below from failing on it.
                    if (loadedFieldData.getData() == null) {
                        loadedFieldData.setData(Collections.emptyList());
                    }
                    // Keeps values whose String.valueOf length is at most the limit: with a limit
                    // of 5, "abc" (3) stays and "abcdef" (6) goes. A negative limit empties the
                    // list.
                    final List<Object> limitedDataList = loadedFieldData.getData().stream().filter(Objects::nonNull).filter(data -> {
                        final String str = String.valueOf(data);
                        return str.length() <= dataLengthLimit;
                    }).collect(Collectors.toList());
                    loadedFieldData.setData(limitedDataList);
                } else {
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
