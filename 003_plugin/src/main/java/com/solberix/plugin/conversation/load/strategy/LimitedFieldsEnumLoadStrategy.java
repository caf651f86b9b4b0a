/*
 * Loads enum values for a table's dimension fields in one batched adapter call, then caps each
 * value's text length at DATA_LENGTH. One pass over the input splits the fields. Those whose plan
 * says not to load enums go to a side list. The rest, including fields with no plan at all, go to
 * the adapter. The unloaded fields are appended after the loaded ones as bare definitions, so the
 * output lists loaded fields first rather than following input order.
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
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * 表字段部分加载策略
 * 按照数量限制加载字段枚举内容
 */
public class LimitedFieldsEnumLoadStrategy implements FieldsEnumLoadStrategy {

    /**
     * 加载的枚举数据长度限制
     */
    public static final int DATA_LENGTH = 20;

    private final BIFieldDataAdapter biFieldDataAdapter = BIFieldDataAdapter.getAdapter();

    @Override
    public List<TableFieldData> load(List<TableFieldInfo> dimensionFieldsToLoad, TableLoadPlan loadPlan) {
        List<TableFieldInfo> unloadedDimensionList = new ArrayList<>();
        // The filter both selects fields and, as a side effect, fills unloadedDimensionList. It
        // depends on this sequential stream being fully consumed by collect before that list is
        // read.
        List<TableFieldInfo> willLoadDimension = dimensionFieldsToLoad.stream().filter(f -> {
                    Optional<FieldLoadPlan> fieldLoadPlan = loadPlan.getFieldLoadPlan(f.getId());
                    if (fieldLoadPlan.isPresent()) {
                        boolean willLoadEnum = fieldLoadPlan.get().willLoadEnum();
                        // 需要加载枚举返回true，否则返回false
                        // 不需要加载则将该字段添加到集合中
                        if (!willLoadEnum) {
                            unloadedDimensionList.add(f);
                        }
                        return willLoadEnum;
                    } else {
                        // 如果没有加载计划，则默认加载
                        return true;
                    }
                }
        ).collect(Collectors.toList());
        // 加载需要加载的字段枚举表字段数据
        List<TableFieldData> tableFields = biFieldDataAdapter.getTableFields(loadPlan.getTableId(), willLoadDimension,
                UserAuthorityUtil.constructNotDefaultAdminAuthority());
        // 加载不需要加载的字段枚举表字段数据
        List<TableFieldData> noLoadDimensionDataList = unloadedDimensionList.stream()
                .map(TableFieldData::new)
                .collect(Collectors.toList());
        // The list returned by the adapter is extended in place here, so it must be modifiable.
        tableFields.addAll(noLoadDimensionDataList);
        return limitDataLength(tableFields);
    }

    @Override
    public FieldPreLoadType getPreLoadType() {
        return FieldPreLoadType.LIMIT;
    }

    /**
     * 限制数据长度
     *
     * @param dimensionFieldDataList 维度字段数据列表
     * @return 限制数据长度后的维度字段数据列表
     */
    @NotNull
    private static List<TableFieldData> limitDataLength(List<TableFieldData> dimensionFieldDataList) {
        // Each entry is rebuilt as a new TableFieldData rather than edited, and a null data list
        // becomes empty. A value is kept when its String.valueOf text is at most 20 characters, so
        // a null value stays as the 4-character text "null".
        return dimensionFieldDataList.stream()
                .map(f -> {
                    List<Object> data = f.getData();
                    if (data == null) {
                        return new TableFieldData(f.getField(), Collections.emptyList());
                    }
                    List<Object> dimensionEnums = data.stream()
                            .filter(o -> String.valueOf(o).length() <= DATA_LENGTH)
                            .collect(Collectors.toList());
                    return new TableFieldData(f.getField(), dimensionEnums);
                })
                .collect(Collectors.toList());
    }
}
