/*
 * Per-table load settings: subject and table ids, field plans looked up by field id, and a
 * table-wide switch that gates enum loading.
 */
package com.solberix.plugin.conversation.load.plan;

import java.util.Collection;
import java.util.Optional;

/**
 * 加载计划
 * 预加载选项设置不同会影响表字段枚举的加载策略，比如，全加载、限制加载。那么加载计划是用来提供各个字段的加载信息有多少数据，
 * 要不要枚举数据，以及对加载之后的数据进行一步操作
 */
public interface TableLoadPlan {

    String getSubjectId();

    String getTableId();

    Collection<FieldLoadPlan> getFieldLoadPlans();

    Optional<FieldLoadPlan> getFieldLoadPlan(String fieldId);

    boolean willLoadEnum();
}
