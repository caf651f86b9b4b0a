package com.solberix.plugin.conversation.load.strategy;

import com.solberix.plugin.ai.base.schema.TableFieldData;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.conversation.load.plan.TableLoadPlan;
import com.solberix.plugin.conversation.type.FieldPreLoadType;

import java.util.List;

/**
 * 表字段数据的加载策略。包括
 * 主要包括字段定义的加载策略。以及枚举的加载策略。
 */
public interface FieldsEnumLoadStrategy {

    /**
     * 加载字段数据
     *
     * @param dimensionFieldsToLoad 需要加载的维度字段
     * @param loadPlan              加载计划
     * @return 加载后的字段数据
     */
    List<TableFieldData> load(List<TableFieldInfo> dimensionFieldsToLoad, TableLoadPlan loadPlan);


    /**
     * 获取枚举字段数据的预加载类型
     *
     * @return 预加载类型
     */
    FieldPreLoadType getPreLoadType();
}
