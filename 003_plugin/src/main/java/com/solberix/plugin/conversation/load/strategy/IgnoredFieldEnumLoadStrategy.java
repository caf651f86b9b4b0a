/*
 * Turns every requested dimension field into a bare TableFieldData, ignoring the load plan and
 * never fetching enum values. The output has one entry per input field, in the same order, and the
 * strategy reports the IGNORE preload type.
 */
package com.solberix.plugin.conversation.load.strategy;

import com.solberix.plugin.ai.base.schema.TableFieldData;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.conversation.load.plan.TableLoadPlan;
import com.solberix.plugin.conversation.type.FieldPreLoadType;

import java.util.List;
import java.util.stream.Collectors;

public class IgnoredFieldEnumLoadStrategy implements FieldsEnumLoadStrategy {

    @Override
    public List<TableFieldData> load(List<TableFieldInfo> dimensionFieldsToLoad, TableLoadPlan loadPlan) {
        // 对于忽略加载策略，不需要加载枚举数据
        return dimensionFieldsToLoad.stream()
                .map(TableFieldData::new)
                .collect(Collectors.toList());
    }

    @Override
    public FieldPreLoadType getPreLoadType() {
        return FieldPreLoadType.IGNORE;
    }
}
