/*
 * Strategy contract: load turns a group of dimension fields into field data using the table plan,
 * and getPreLoadType reports which pre-load type the strategy serves.
 */
package com.solberix.plugin.conversation.load.strategy;

import com.solberix.plugin.conversation.bean.subject.TableFieldData;
import com.solberix.plugin.conversation.bean.subject.TableFieldInfo;
import com.solberix.plugin.conversation.load.plan.TableLoadPlan;
import com.solberix.plugin.conversation.type.FieldPreLoadType;

import java.util.List;

/**
 * 枚举字段数据加载策略
 *
 */
public interface FieldsEnumLoadStrategy {

    List<TableFieldData> load(List<TableFieldInfo> dimensionFieldsToLoad, TableLoadPlan loadPlan);

    FieldPreLoadType getPreLoadType();
}
