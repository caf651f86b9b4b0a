/*
 * Strategy that wraps every field in TableFieldData built from the field info alone, without
 * fetching values or reading the plan.
 */
package com.solberix.plugin.conversation.load.strategy;

import com.solberix.plugin.conversation.bean.subject.TableFieldData;
import com.solberix.plugin.conversation.bean.subject.TableFieldInfo;
import com.solberix.plugin.conversation.load.plan.TableLoadPlan;
import com.solberix.plugin.conversation.type.FieldPreLoadType;

import java.util.List;
import java.util.stream.Collectors;

public class IgnoredFieldEnumLoadStrategy implements FieldsEnumLoadStrategy {
    @Override
    public List<TableFieldData> load(List<TableFieldInfo> dimensionFieldsToLoad, TableLoadPlan loadPlan) {
        // Keeps the input's order and size. The loader also sends every group here when
        // table-level enum loading is off.
        return dimensionFieldsToLoad.stream().map(TableFieldData::new).collect(Collectors.toList());
    }

    @Override
    public FieldPreLoadType getPreLoadType() {
        return FieldPreLoadType.IGNORE;
    }
}
