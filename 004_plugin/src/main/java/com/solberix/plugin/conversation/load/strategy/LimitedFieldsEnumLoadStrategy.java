/*
 * Builds field data for fields with limited pre-loading. Fields with no plan, or whose plan turns
 * enum loading on, are fetched in one adapter call with admin authority. Fields whose plan turns
 * it off are wrapped from their field info. Both sets are then trimmed to values of at most 20
 * characters, with the fetched fields first in the result.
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
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class LimitedFieldsEnumLoadStrategy implements FieldsEnumLoadStrategy {

    /**
     * Fixed maximum string length for kept values; this strategy never reads the field plan's own
     * length limit.
     */
    public static final int DATA_LENGTH = 20;
    private final BIFieldDataAdapter biFieldDataAdapter = BIFieldDataAdapter.getAdapter();
    @Override
    public List<TableFieldData> load(List<TableFieldInfo> dimensionFieldsToLoad, TableLoadPlan loadPlan) {

        final List<TableFieldInfo> unloadedDimensionList = new ArrayList<>();
        // The filter also fills unloadedDimensionList as a side effect. collect finishes before
        // that list is read below, so the split is complete by then.
        final List<TableFieldInfo> willLoadDimension = dimensionFieldsToLoad.stream().filter(f -> {
            final Optional<FieldLoadPlan> fieldLoadPlan = loadPlan.getFieldLoadPlan(f.getId());
            if (fieldLoadPlan.isPresent()) {
               final boolean willLoadEnum= fieldLoadPlan.get().willLoadEnum();
                if (!willLoadEnum) {
                    unloadedDimensionList.add(f);
                }
                return willLoadEnum;
            } else {
               return true;
            }
        }).collect(Collectors.toList());
        final List<TableFieldData> tableFields = biFieldDataAdapter.getTableFields(loadPlan.getTableId(), willLoadDimension,
                UserAuthorityUtil.constructAdminAuthority());
        final List<TableFieldData> noLoadDimensionDataList = unloadedDimensionList.stream().map(TableFieldData::new).collect(Collectors.toList());
        // addAll changes the list the adapter returned, so that list must be modifiable.
        tableFields.addAll(noLoadDimensionDataList);
        return limitDataLength(tableFields);
    }

    @Override
    public FieldPreLoadType getPreLoadType() {
        return FieldPreLoadType.LIMIT;
    }

    @NotNull
    private static List<TableFieldData> limitDataLength(List<TableFieldData> dimensionFieldDataList) {
        return dimensionFieldDataList.stream()
                .map(f -> {
                    List<Object> data = f.getData();
                    // Null data becomes an empty list rather than being passed on.
                    if (data == null) {
                        return new TableFieldData(f.getField(), Collections.emptyList());
                    } else {
                        List<Object> dimensionEnums = data.stream()
                                .filter(o -> {
                                    // A 21-character value is dropped while a 20-character one
                                    // stays. A null element becomes "null" (4 characters) and so
                                    // is kept.
                                    String str = String.valueOf(o);
                                    return str.length() <= DATA_LENGTH;
                                }).collect(Collectors.toList());

                        return new TableFieldData(f.getField(), dimensionEnums);
                    }
                })
                .collect(Collectors.toList());
    }
}
